/*
 * Draws a face-scan overlay over the camera preview: a darkening backdrop with a circle cut out of
 * it, a rounded guide frame, four wedge-shaped progress sectors and two curves that follow the
 * face pose. The view registers itself as a status listener on the shared FaceScanProgress. It
 * reads directional progress and the current face from that object on every draw. When the scan
 * moves from DETECTING to SCANNING, a timer thread raises mAlphaToScan step by step, which darkens
 * the backdrop and fades the guide frame out at the same time.
 */
package com.dralezo.facerecog.client.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;

import com.google.mlkit.vision.face.Face;
import com.dralezo.facerecog.client.scan.FaceScanProgress;
import com.dralezo.facerecog.client.scan.FaceUtil;
import com.dralezo.facerecog.client.scan.IScanStatusChangeListener;
import com.dralezo.facerecog.client.utils.Util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 本类可绘制从Camera脸部识别区域。
 */
public class FaceOverlayView extends View implements IScanStatusChangeListener {
    private Paint mPaint;
    private Paint mTextPaint;
    private Paint mDetectHelperPaint;
    private Paint mScanBackgroundPaint;//脸部识别背景
    private Bitmap mScanMaskSource;
    private Paint mScanMaskPaint;//背景上挖空圆形区域
    private Paint mScanProgressPaint;
    private Paint mCurvePaint;
    private Timer animationTimer;
    private int mOrientation;
    private int mDisplayOrientation;
    private FaceScanProgress mProgress;
    /**
     * Opacity of the black backdrop, from 5 up to 255; the guide frame uses 255 minus this value,
     * so the two change in opposite directions.
     */
    private int mAlphaToScan = 5;

    /**
     * Subtracted from the opacity of completed sectors and face curves; at 0 they are fully
     * opaque.
     */
    private int mAlphaToDone = 0;

    public FaceOverlayView(Context context, FaceScanProgress progress) {
        super(context);
        initialize();
        mProgress = progress;
        // Registering here lets onScanStatusChanged drive the fade animation and redraws.
        mProgress.addStatusChangeListener(this);
    }

    /**
     * 初始化画笔。
     */
    private void initialize() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.MAGENTA);//画笔颜色
        mPaint.setAlpha(128);//透明度
        mPaint.setStrokeWidth(5f);
        mPaint.setStrokeCap(Paint.Cap.ROUND);//线条端点样式
        mPaint.setStyle(Paint.Style.STROKE);//空心

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setDither(true);
        mTextPaint.setTextSize(35);
        mTextPaint.setColor(Color.MAGENTA);
        mTextPaint.setStyle(Paint.Style.FILL);

        //面部定位线
        mDetectHelperPaint = new Paint();
        mDetectHelperPaint.setAntiAlias(true);
        mDetectHelperPaint.setDither(true);
        mDetectHelperPaint.setColor(Color.WHITE);
        mDetectHelperPaint.setStrokeWidth(6f);
        mDetectHelperPaint.setStrokeCap(Paint.Cap.ROUND);
        mDetectHelperPaint.setStyle(Paint.Style.STROKE);

        //脸部识别背景
        mScanBackgroundPaint = new Paint();
        mScanBackgroundPaint.setAntiAlias(true);
        mScanBackgroundPaint.setDither(true);
        mScanBackgroundPaint.setColor(Color.BLACK);

        //背景上挖空圆形区域
        mScanMaskPaint = new Paint();
        mScanMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        //面部曲线
        mCurvePaint = new Paint();
        mCurvePaint.setAntiAlias(true);
        mCurvePaint.setDither(true);
        mCurvePaint.setColor(Color.CYAN);
        mCurvePaint.setStyle(Paint.Style.STROKE);
        mCurvePaint.setStrokeWidth(3f);

        //扫描进度
        mScanProgressPaint = new Paint();
        mScanProgressPaint.setAntiAlias(true);
        mScanProgressPaint.setDither(true);

    }

    //更新
    public void update() {
        invalidate();
    }

    //设置方向
    public void setOrientation(int orientation) {
        // Only stored, with no redraw; the new angle takes effect on the next onDraw.
        mOrientation = orientation;
    }

    //设置显示方向
    public void setDisplayOrientation(int displayOrientation) {
        mDisplayOrientation = displayOrientation;
        invalidate();
    }

    /**
     * 更新和画布时调用
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //准备矩阵
        Matrix matrix = new Matrix();
        Util.prepareMatrix(matrix, true, mDisplayOrientation, getWidth(), getHeight());
        matrix.postRotate(mOrientation);

        // Order matters: the backdrop must be drawn first so the mask can erase the circle from
        // it, and drawScanBackground also creates mScanMaskSource, which drawScanMask needs.
        drawScanBackground(canvas);
        drawScanMask(canvas);
        canvas.save();
        // Rotates the guide frame by the negative device orientation about the canvas origin; save
        // and restore keep the rotation away from the arcs and curves.
        canvas.rotate(-mOrientation);
        drawFaceDetectionHelper(canvas);
        canvas.restore();
        drawScanProgressArcs(canvas);
        drawFaceCurves(canvas);
    }

    /**
     * 绘制面部定位线
     */
    private void drawFaceDetectionHelper(Canvas canvas) {
        int top = getHeight() / 6;
        int bottom = getHeight() - top;
        int left = getWidth() / 6;
        int right = getWidth() - left;
        int curve = getWidth() / 20;
        // At the start of a scan this gives 250, so the frame is almost opaque; when mAlphaToScan
        // reaches 255 the frame becomes invisible.
        int alpha = 255 - mAlphaToScan;
        mDetectHelperPaint.setAlpha(alpha);
        canvas.drawRoundRect(left, top, right, bottom, curve, curve, mDetectHelperPaint);
    }

    private void drawScanBackground(Canvas canvas) {
        if (mScanMaskSource == null) {
            // Built once, at the first draw, from the view's size at that time; later draws reuse
            // it.
            mScanMaskSource = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

            Canvas transparentCanvas = new Canvas(mScanMaskSource);
            // The radius uses integer division before scaling, so a width of 1080 gives 360 * 1.2
            // = 432 pixels.
            transparentCanvas.drawCircle(getWidth() / 2, getHeight() / 2, (int) (getWidth() / 3 * 1.2), mScanBackgroundPaint);
        }
        // The backdrop is skipped only when the alpha is 0 or below.
        if (mAlphaToScan > 0) {
            mScanBackgroundPaint.setAlpha(mAlphaToScan);
            canvas.drawRect(0.0f, 0.0f, getWidth(), getHeight(), mScanBackgroundPaint);
        }
    }

    //在背景上挖空一个圆形区域
    private void drawScanMask(Canvas canvas) {
        // With DST_OUT, the pixels already drawn are erased where the bitmap's circle is opaque,
        // which leaves a clear round window in the backdrop.
        canvas.drawBitmap(mScanMaskSource, 0, 0, mScanMaskPaint);
    }

    //方向透明度
    private static int getScanProgressAlpha(float valueRatio) {
        // Maps a progress ratio to an alpha between 30 and 255: 0 gives 30, 0.5 gives 112 + 30 =
        // 142, and 1 gives 255.
        return (int) (valueRatio * 225) + 30;
    }

    //扫描方向进度画笔
    private Paint getScanProgressPaint(float valueRatio) {
        int alpha = getScanProgressAlpha(valueRatio);
        // An alpha of exactly 255 means the ratio reached 1, so the sector is drawn as done, in
        // blue.
        if (alpha == 255) {//完成
            mScanProgressPaint.setColor(Color.BLUE);
            mScanProgressPaint.setAlpha(255 - mAlphaToDone);
        } else {
            mScanProgressPaint.setColor(Color.MAGENTA);
            mScanProgressPaint.setAlpha(alpha);
        }
        return mScanProgressPaint;

    }

    //绘制扫描进度条弧形
    private void drawScanProgressArcs(Canvas canvas) {
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        // Slightly larger than the mask circle (1.3 instead of 1.2), so for a width of 1080 the
        // radius is 468 pixels.
        int radius = (int) (getWidth() / 3 * 1.3);
        RectF rect = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        int[] startAngles = {0, 180, 0, 90, 270};
        // Visits every direction whose ordinal lies strictly between CENTER and NONE, and uses the
        // ordinal to index startAngles.
        for (int i = FaceScanProgress.ScanDirection.CENTER.getValue() + 1; i < FaceScanProgress.ScanDirection.NONE.getValue(); ++i) {
            float valueRatio = mProgress.getScanDirectionalProgress(FaceScanProgress.ScanDirection.values()[i]);
            Paint paint = getScanProgressPaint(valueRatio);
            // Each sector sweeps 90 degrees from its start angle plus 45 and is filled to the
            // centre. Android measures angles clockwise from three o'clock, so 0 gives the bottom
            // sector (45 to 135), 90 the left, 180 the top and 270 the right.
            canvas.drawArc(rect, startAngles[i] + 45, 90, true, paint);
        }
    }

    //绘制面部曲线
    private void drawFaceCurves(Canvas canvas) {
        Face face = mProgress.getFace();
        if (face == null) {
            return;
        }
        // Per-axis face ratios from FaceUtil, scaled by the radius to move the control point of
        // both curves.
        float xoff = FaceUtil.getXAxisRatio(face);
        float yoff = FaceUtil.getYAxisRatio(face);
        Path path = new Path();
        int radius = (int) (getWidth() / 3 * 1.2);
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        mCurvePaint.setAlpha(255 - mAlphaToDone);
        path.moveTo(centerX - radius, centerY);
        // Quadratic curve across the circle from left to right; with both ratios at 0 the control
        // point is the centre and the curve is a straight line.
        path.quadTo(centerX - yoff * radius, centerY - xoff * radius, centerX + radius, centerY);
        canvas.drawPath(path, mCurvePaint);
        // The same path is extended with a vertical curve from top to bottom that shares the
        // control point, so the two curves bend together.
        path.moveTo(centerX, centerY - radius);
        path.quadTo(centerX - yoff * radius, centerY - xoff * radius, centerX, centerY + radius);
        canvas.drawPath(path, mCurvePaint);
    }

    @Override
    public void onScanStatusChanged(FaceScanProgress.ScanStatus oldStatus, FaceScanProgress.ScanStatus newStatus) {
        // Only the DETECTING to SCANNING transition starts the darkening; a return to INITIAL only
        // resets the backdrop to its faint starting opacity.
        if (newStatus == FaceScanProgress.ScanStatus.SCANNING && oldStatus == FaceScanProgress.ScanStatus.DETECTING) {
            animateToBlackScreen();
        } else if (newStatus == FaceScanProgress.ScanStatus.INITIAL) {
            mAlphaToScan = 5;
        }
        update();
    }

    //背景透明度逐步增加，渐变为黑屏
    private void animateToBlackScreen() {

        // Cancels any running fade, so that two timers never raise the alpha together.
        if(animationTimer != null){
            animationTimer.cancel();
            animationTimer = null;
        }
        animationTimer = new Timer();
        mAlphaToScan = 5;
        // Adds 5 every 10 ms, starting at once: going from 5 to 255 takes 50 ticks, about half a
        // second, after which the timer cancels itself.
        animationTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                mAlphaToScan += 5;
                if (mAlphaToScan >= 255) {
                    mAlphaToScan = 255;
                    animationTimer.cancel();
                    animationTimer = null;
                }
                // The timer runs off the UI thread.
                postInvalidate();
            }
        }, 0, 10);

    }
}

/*
 * Turns ML Kit face data into values the scan code uses: head Euler angles into ratios in [-1, 1],
 * landmark counts into a masked flag, and a stored camera frame into a cropped face bitmap.
 * getSnapshot reads the final frame and face that a FaceScanProgress kept for one direction,
 * converts the NV21 buffer to JPEG and back to a Bitmap, rotates it, then clamps and widens the
 * face box with clampX, clampY and extendRect before cropping. All methods are static and keep no
 * state.
 */
package com.dralezo.facerecog.client.scan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.util.Log;

import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceLandmark;

import java.io.ByteArrayOutputStream;

public class FaceUtil {
    /**
     * Fractions of the box size that extendRect adds, split over both sides.
     */
    private static final double x_margin = 0.2;
    private static final double y_margin = 0.5;



    /**
     * Negative pitch is scaled by 8 degrees and positive pitch by 15, so -4 gives -0.5 and 30
     * gives 2, clamped to 1.
     */
    public static float getXAxisRatio(Face face) {
        float fx = face.getHeadEulerAngleX();
        if (fx < 0) {
            fx = fx / 8;
        } else if (fx > 0) {
            fx = fx / 15;
        }
        if (fx < -1) fx = -1;
        if (fx > 1) fx = 1;
        return fx;
    }

    /**
     * Yaw is scaled by 20 degrees, so 10 gives 0.5 and 25 gives 1.25, clamped to 1.
     */
    public static float getYAxisRatio(Face face) {
        float fy = face.getHeadEulerAngleY() / 20;
        if (fy < -1) fy = -1;
        if (fy > 1) fy = 1;
        return fy;
    }

    /**
     * Requires that progress already holds both a final frame and a final face for direction,
     * since both are dereferenced without checks.
     */
    public static Bitmap getSnapshot(FaceScanProgress progress, FaceScanProgress.ScanDirection direction) {
        FaceFrame frame = progress.getFinalFrame(direction);
        Face face = progress.getFinalFace(direction);
        // width/height refer to the rotated image
        int width = frame.getHeight();
        int height = frame.getWidth();

        // The buffer is read as NV21 in the frame's own, unrotated dimensions.
        YuvImage yuvimage = new YuvImage(frame.getBuffer(), ImageFormat.NV21,
                height, width, null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG quality 80 is used only as an intermediate step to obtain a decodable Bitmap.
        yuvimage.compressToJpeg(new Rect(0, 0, height, width), 80, baos);
        byte[] jdata = baos.toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(jdata, 0, jdata.length);

        Matrix matrix = new Matrix();
        // Rotating by 270 degrees turns the image into the rotated orientation that width and
        // height describe, matching the face box coordinates.
        matrix.postRotate(270);
        Bitmap rotated_bitmap = Bitmap.createBitmap(bitmap, 0, 0, height, width, matrix, true);

        // Crop face
        Log.d("ContentValues", "[FaceRecog] face " + face.getBoundingBox().flattenToString());
          Rect face_rect = face.getBoundingBox();
          // Corners are clamped before widening so extendRect starts from a box inside the image.
          int x1 = clampX(face_rect.left, width, height);
          int y1 = clampY(face_rect.top, width, height);
          int x2 = clampX(face_rect.right, width, height);
          int y2 = clampY(face_rect.bottom, width, height);

          // The widened box is clamped again to the image, so the crop stays in bounds.
          Rect rect = extendRect(new Rect(x1, y1, x2, y2), width, height);
          Log.d("ContentValues", "[FaceRecog] rect " + rect.left + " " + rect.top + " " + rect.right + " " + rect.bottom);
          return Bitmap.createBitmap(rotated_bitmap, rect.left, rect.top, rect.width(), rect.height());
    }


    /**
     * Limits x to the range 0 to width - 1.
     */
    public static int clampX(int x, int width, int height) {
        int x_ = x;
        if (x_ < 0) {
            x_ = 0;
        }
        if (x_ >= width - 1) {
            x_ = width - 1;
        }
        return x_;
    }


    /**
     * Limits y to the range 0 to height - 1.
     */
    public static int clampY(int y, int width, int height) {
        int y_ = y;
        if (y_ < 0) {
            y_ = 0;
        }
        if (y_ >= height - 1) {
            y_ = height - 1;
        }
        return y_;
    }

    /**
     * Maps x from -1000..1000 onto 0..width - 1, so with width 640, x 0 gives 320 and x 1000 gives
     * 639 after clamping.
     */
    public static int convertX(int x, int width, int height) {
        int x_ = (x + 1000) * width / 2000;
        if (x_ < 0) {
            x_ = 0;
        }
        if (x_ >= width - 1) {
            x_ = width - 1;
        }
        return x_;
    }

    /**
     * Same mapping as convertX, applied along height.
     */
    public static int convertY(int y, int width, int height) {
        int y_ = (y + 1000) * height / 2000;
        if (y_ < 0) {
            y_ = 0;
        }
        if (y_ >= height - 1) {
            y_ = height - 1;
        }
        return y_;
    }

    /**
     * Widens by 10% of the width on each side and by 25% of the height in total, shifted upward; a
     * 100 by 200 box gives delta_x 10 and delta_y 50.
     */
    public static Rect extendRect(Rect rect, int width, int height) {
        int delta_x = (int)((rect.right - rect.left) * x_margin/2.0);
        int delta_y = (int)((rect.bottom - rect.top) * y_margin/2.0);

        int x1 = rect.left - delta_x;
        int x2 = rect.right + delta_x;
        // The top grows by 1.2 times delta_y and the bottom by 0.8 times, so with delta_y 50 the
        // box gains 60 above and 40 below.
        int y1 = (int)(rect.top - delta_y * 1.2);
        int y2 = (int)(rect.bottom + delta_y * 0.8);

        if (x1 < 0) x1 = 0;
        if (y1 < 0) y1 = 0;
        if (x2 >= width - 1) x2 = width - 1;
        if (y2 >= height - 1) y2 = height - 1;

        return new Rect(x1, y1, x2, y2);
    }

    /**
     * Truncates the float corners to ints, widens them, and converts back.
     */
    public static RectF extendRectF(RectF rect, int width, int height) {
        Rect nrect = extendRect(new Rect((int)rect.left, (int)rect.top, (int)rect.right, (int)rect.bottom) , width, height);
        return new RectF(nrect.left, nrect.top, nrect.right, nrect.bottom);
    }

    /**
     * Counts how many of six lower-face landmarks were detected.
     */
    public static boolean getMaskedStatus(Face face) {
        Integer[] landmarkIndices = new Integer[]
        {
            FaceLandmark.MOUTH_BOTTOM, FaceLandmark.LEFT_CHEEK,
            FaceLandmark.MOUTH_LEFT, FaceLandmark.NOSE_BASE, FaceLandmark.RIGHT_CHEEK, FaceLandmark.MOUTH_RIGHT
        };
        int founds = 0;
        for (Integer landmarkIndex : landmarkIndices) {
            FaceLandmark landmark = face.getLandmark(landmarkIndex);
            if (landmark != null) {
                founds ++;
            }
        }
        // The cut-off is (int)(6 * 0.6) = 3, so the face counts as masked when at most two
        // landmarks are found.
        return founds < (int)(landmarkIndices.length * 0.6);
    }
 }

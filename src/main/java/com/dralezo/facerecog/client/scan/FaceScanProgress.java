package com.dralezo.facerecog.client.scan;

import android.graphics.Rect;
import android.util.Log;

import com.google.mlkit.vision.face.Face;

import java.util.LinkedList;
import java.util.List;

/**
 * State machine fed one face per frame: INITIAL, DETECTING, SCANNING, DONE. Every change goes
 * through onStatusChanged, which notifies all listeners.
 */
public class FaceScanProgress {
    public enum ScanMode {
        IDENTIFICATION (0),
        VERIFICATION (1),
        REGISTER (2);
        private final int value;

        ScanMode(int value) { this.value = value; }

        public int getValue() { return value; }
    }
    public enum ScanStatus { INITIAL, DETECTING, SCANNING, DONE }

    // 얼굴 등록을 5방향에서 하는 것을 위한 방향 상수
    public enum ScanDirection {
        CENTER (0),     // 얼굴 인식 단계
        TOP (1),
        BOTTOM (2),
        LEFT (3),
        RIGHT (4),
        /**
         * NONE's value is the length of the per-direction arrays, so it must stay last and equal
         * the count of real directions.
         */
        NONE (5);
        private final int value;

        ScanDirection(int value) { this.value = value; }

        public int getValue() { return value; }
    }

    /**
     * DETECTING needs this many face frames to reach progress 1.0; it is static, so a change
     * affects every instance.
     */
    public static int maxFrames = 15;
    /**
     * Consecutive faceless frames tolerated in SCANNING before falling back to INITIAL.
     */
    private static int maxMissedFrames = 5;

    private ScanMode mScanMode;                 // 모드

    private ScanStatus mScanStatus = ScanStatus.INITIAL;    // 현재 상태

    private Face lastFace = null;                // 가장 최근에 검출한 얼굴
    private int mLastFrameNo = 0;
    private int detectFrames = 0;                   // 얼굴 인식 단계에서 인식된 frame 수
    private int scanningMissedFrames = 0;           // 얼굴로 인식안되는 프레임 수
    private int scanMaintainFrames = 0;             // 같은 방향을 scanMaintainFrames 번 프레임동안 유지
    /**
     * A direction starts counting only on the fourth consecutive frame in it, because a change of
     * direction resets the streak to 0.
     */
    private int scanMaintainThreshold = 3;

    private int[] scanDirectionalFrames = new int[ScanDirection.NONE.getValue()];    // 각 방향이 지금까지 몇 frame 유지됐는지
    private FaceFrame [] scanDirectionalFinalFrames = new FaceFrame[ScanDirection.NONE.getValue()];     // 각 방향에서 최종적으로 수집한 프레임
    private Face [] scanDirectionalFinalFaces = new Face[ScanDirection.NONE.getValue()];     // 각 방향에서 최종적으로 수집한 Face

    /**
     * In REGISTER mode, each of the five directions must reach this count.
     */
    private int scanProgressThreshold = 5;         // 각 방향에서 최대로 유지해야 될 frame 수
    /**
     * In other modes, only CENTER must reach this count.
     */
    private int scanSimpleProgressThreshold = 20;  // 인식모드시 정면에서 최대로 유지해야 할 frame 수
    private float faceMovementThreshold = 0.2f;     // frame 움직임 euler angle 의 표준편차 threshold

    private List<Float> movementAxisXWindow = new LinkedList<>();
    private List<Float> movementAxisYWindow = new LinkedList<>();

    // 이전 방향을 기억하는 변수
    private ScanDirection mLastDirection = ScanDirection.NONE;

    private List<IScanStatusChangeListener> mListeners = new LinkedList<>();

    public FaceScanProgress(ScanMode scanMode) {
        this.mScanMode = scanMode;
    }

    public ScanStatus getStatus() {
        return this.mScanStatus;
    }

    public ScanMode getScanMode() { return mScanMode; }

    public void addStatusChangeListener(IScanStatusChangeListener listener) {
        mListeners.add(listener);
    }

    //
    // Feeds the face once for every frame number elapsed since the last update
    //
    public void update(Face face, int frameNo, FaceFrame frame)
    {
        // Skipped frame numbers replay the same face. For example, last 10 and frameNo 13 feed it
        // three times, so gaps still count toward thresholds. A frameNo at or below the last feeds
        // nothing but still moves mLastFrameNo.
        for (int i = mLastFrameNo + 1; i <= frameNo; i++) {
            updateFrame(face, frame);
        }
        mLastFrameNo = frameNo;
    }

    private void updateFrame(Face face, FaceFrame frame) {

        // Discard detected face if it is located too closely to the image border
        if (face != null) {
          Rect faceRect = face.getBoundingBox();
          // A face touching the border counts as missing. right is compared with the frame height
          // and bottom with its width because the box is in rotated-image coordinates. frame must
          // be non-null whenever face is.
          if (faceRect.top <= 0 || faceRect.left <= 0 ||
              faceRect.right >= frame.getHeight() - 1 ||
              faceRect.bottom >= frame.getWidth() - 1) {
            face = null;
          }
        }

        // STEP 1. 이전 Status 가 INIT 상태일 때
        //   - 현재 face 가 있으면
        //      -> 환경 초기화
        //      -> Status 를 DETECTING 으로 전환
        if (mScanStatus == ScanStatus.INITIAL) {
            if (face != null) {
                movementAxisXWindow.clear();
                movementAxisYWindow.clear();
                onStatusChanged(ScanStatus.DETECTING);
            }
            // The frame that triggers DETECTING is not counted in detectFrames.
            lastFace = face;
            return;
        }
        // Without a face both ratios stay 0, and the movement windows only grow for real faces.
        float fx = 0.0f;
        float fy = 0;
        if (face != null) {
          fx = FaceUtil.getXAxisRatio(face);
          fy = FaceUtil.getYAxisRatio(face);
          movementAxisXWindow.add(fx);
          movementAxisYWindow.add(fy);
        }

        // STEP 2. 이전 Status 가 DETECTING 상태일 때
        //   - 현재 face 가 없으면
        //      -> 환경 초기화
        //      -> Status 를 INIT 으로 전환
        //   - 현재 face 가 있으면
        //      - 등록 모드가 아니면 센터에 해당하는 방향의 frame 수 + 1, 현재 face, frame 을 저장해둠.
        //      - 현재 Face, face 를 저장해둠
        //      - 프레임의 갯수가 maxFrames 에 도달하면
        //          -> Status 를 SCANNING 으로 바꿈
        if (mScanStatus == ScanStatus.DETECTING) {
            // Unlike SCANNING, a single missing frame here restarts detection.
            if (face == null) {
                // Face missing
                reset();
                lastFace = null;
                scanDirectionalFrames[ScanDirection.CENTER.getValue()] = 0;
                movementAxisXWindow.clear();
                movementAxisYWindow.clear();
                onStatusChanged(ScanStatus.INITIAL);
                return;
            }
            if (mScanMode != ScanMode.REGISTER) {
                scanDirectionalFinalFrames[ScanDirection.CENTER.getValue()] = frame;
                scanDirectionalFinalFaces[ScanDirection.CENTER.getValue()] = face;
                scanDirectionalFrames[ScanDirection.CENTER.getValue()]++;
                // Outside REGISTER mode, CENTER frames and the streak build up during detection.
                // SCANNING then counts CENTER at once: after 15 frames, 5 more finish the required
                // 20.
                scanMaintainFrames++;
            }
            detectFrames++;
            lastFace = face;

            if (getDetectingProgress() >= 1.0) {
                mLastDirection = ScanDirection.CENTER;
                if (mScanMode == ScanMode.REGISTER) {
                    // reset() leaves direction counts intact, so this discards counts from an
                    // earlier scan that fell back to INITIAL.
                    for (int i = 0; i < ScanDirection.NONE.getValue(); i++) {
                        scanDirectionalFrames[i] = 0;
                    }
                }
                onStatusChanged(ScanStatus.SCANNING);
            }
        }

        // STEP 3. 이전 Status 가 SCANNING 상태일 때
        //   - 현재 face 가 없으면
        //      - 얼굴을 놓친 프레임의 갯수가 maxMissedFrames 에 도달하면
        //        -> 상태를 INIT 상태로 되돌림
        //   - 현재 face 가 있으면
        //      - 현재 face 에 해당되는 방향을 계산
        //      - 현재 face 의 방향이 이전 방향과 일치하는 프레임 수를 셈
        //  - 현재 face 에 해당하는 방향의 프레임 수가 문턱값보다 작다면
        //      scanDirectionalFrames 를 늘리고 scanDirectionalFinalFrames, scanDirectionalFinalFaces 를 최신거로 저장
        //  - 필요한 모든 방향의 프레임 수가 문턱값보다 같거나 크다면,
        //        -> onStatusChanged(ScanStatus.DONE)

        if (mScanStatus == ScanStatus.SCANNING) {
            // This block also runs on the frame that just switched to SCANNING, because the status
            // checks are separate ifs rather than else-if.
            lastFace = face;
            if (face == null) {
                // Face missing
                scanningMissedFrames++;
                // Only consecutive misses count, since any face sets this back to 0. Direction
                // counts survive the fallback.
                if (scanningMissedFrames >= maxMissedFrames) {
                    scanningMissedFrames = 0;
                    reset();
                    movementAxisXWindow.clear();
                    movementAxisYWindow.clear();
                    onStatusChanged(ScanStatus.INITIAL);
                }
                return;
            } else {
                scanningMissedFrames = 0;
            }
            // Between 0.5 and 0.8 no direction applies in REGISTER mode, which breaks the streak.
            // For example, pitch must reach 12 degrees up or 6.4 down, and yaw 16 degrees, to
            // leave CENTER.
            float threshold = 0.8f;
            float inner_threshold = 0.5f;   // 방향이 바뀌는 문턱값

            boolean fx_centered = (fx >= -inner_threshold && fx <= inner_threshold);
            boolean fy_centered = (fy >= -inner_threshold && fy <= inner_threshold);

            boolean fx_up = (fx >= threshold);
            boolean fx_down = (fx <= -threshold);
            boolean fy_left = (fy >= threshold);
            boolean fy_right = (fy <= -threshold);

            ScanDirection curDirection = ScanDirection.NONE;
            // 등록이면 센터, 위쪽, 아래쪽, 왼쪽, 오른쪽 5방향으로 취급하고,
            if (mScanMode == ScanMode.REGISTER) {
                if (fx_centered && fy_centered) {
                    curDirection = ScanDirection.CENTER;
                }
                // Later checks overwrite earlier ones, so when both axes pass the threshold, LEFT
                // or RIGHT wins over TOP or BOTTOM.
                if (fx_up) {
                    curDirection = ScanDirection.TOP;
                }
                if (fx_down) {
                    curDirection = ScanDirection.BOTTOM;
                }
                if (fy_left) {
                    curDirection = ScanDirection.LEFT;
                }
                if (fy_right) {
                    curDirection = ScanDirection.RIGHT;
                }
            } else {
                // 인식,검증이면 센터방향으로 고정
                curDirection = ScanDirection.CENTER;
            }

            if (curDirection != ScanDirection.NONE && mLastDirection == curDirection) {
                scanMaintainFrames++;
            } else {
                scanMaintainFrames = 0;
                mLastDirection = curDirection;
            }
            if (scanMaintainFrames >= scanMaintainThreshold && curDirection != ScanDirection.NONE) {
                // Counts are capped at the threshold, so the stored frame and face are those of
                // the frame that reached the cap.
                if (scanDirectionalFrames[curDirection.getValue()] < getProgressThreshold()) {
                    scanDirectionalFrames[curDirection.getValue()]++;
                    scanDirectionalFinalFrames[curDirection.getValue()] = frame;
                    scanDirectionalFinalFaces[curDirection.getValue()] = face;
                }
            }

            // Check if the scanning should be finished
            boolean scanFinished = true;
            if (mScanMode == ScanMode.REGISTER) {
                // Starts at 1 to skip CENTER, which is checked below for every mode.
                for (int i = 1; i < ScanDirection.NONE.getValue(); i++) {
                    if (scanDirectionalFrames[i] < getProgressThreshold()) {
                        scanFinished = false;
                        break;
                    }
                }
            }
            if (scanDirectionalFrames[ScanDirection.CENTER.getValue()] < getProgressThreshold()) {
                scanFinished = false;
            }
            if (scanFinished) {
                if (isFake()) {
                    Log.e("TAG", "FAKE face");
                    // A rejected result zeroes every direction and announces SCANNING again, so
                    // listeners receive SCANNING to SCANNING.
                    for (int i = 0; i < ScanDirection.NONE.getValue(); i++) {
                      scanDirectionalFrames[i] = 0;
                    }
                    onStatusChanged(ScanStatus.SCANNING);
                } else {
                    // No branch handles DONE, so later updates change no scan state.
                    onStatusChanged(ScanStatus.DONE);
                  }
            }
        }
    }

    private int getProgressThreshold() {
        if (mScanMode == ScanMode.REGISTER) {
            return scanProgressThreshold;
        } else {
            return scanSimpleProgressThreshold;
        }
    }

    public boolean isFake() {
        return false;
    }

    /**
     * Returns null for a direction never collected; NONE's index 5 is out of range.
     */
    public FaceFrame getFinalFrame(ScanDirection direction) {
        return scanDirectionalFinalFrames[direction.getValue()];
    }

    public Face getFinalFace(ScanDirection direction) { return scanDirectionalFinalFaces[direction.getValue()]; }

    private static float getMean(List<Float> history) {
        // An empty history gives 0 rather than dividing by zero.
        if (history.isEmpty()) return 0.0f;
        float sum = 0.0f;
        for (float val : history) {
            sum += val;
        }
        return sum / history.size();
    }
    private static float getStdDev(List<Float> history) {
        // Fewer than two values give 0, where the N - 1 divisor would be zero.
        if (history.isEmpty() || history.size() == 1) {
            return 0.0f;
        }

        // sample standard deviation (divided by N - 1)
        float sum = 0.0f;
        float mean = getMean(history);
        for (float val : history) {
            sum += (val - mean) * (val - mean);
        }
        return (float) Math.sqrt(sum / (history.size() - 1));
    }

    /**
     * Notifies listeners synchronously, in registration order, even when the status is unchanged.
     */
    public void onStatusChanged(ScanStatus newStatus) {
        ScanStatus oldStatus = this.mScanStatus;
        this.mScanStatus = newStatus;
        for(IScanStatusChangeListener listener : mListeners) {
            listener.onScanStatusChanged(oldStatus, newStatus);
        }
    }

    /**
     * Clears only lastFace and detectFrames. Direction counts, final frames and the streak
     * survive, and callers clear the movement windows themselves.
     */
    private void reset() {
        // Clear last face
        lastFace = null;

        // Reset face frames
        detectFrames = 0;
    }

    public float getDetectingProgress() {
        // For example, 9 detected frames give 9 / 15 = 0.6.
        float progress = detectFrames * 1.0f / maxFrames;
        if (progress < 0.0f) progress = 0.0f;
        if (progress > 1.0f) progress = 1.0f;
        return progress;
    }

    public Face getFace() { return lastFace; }

    public float getScanDirectionalProgress(ScanDirection direction) {
        // NONE has no slot in the arrays, so it returns 0 instead of indexing.
        if (direction == ScanDirection.NONE) {
            return 0.0f;
        }

        float val = scanDirectionalFrames[direction.getValue()] * 1.0f / getProgressThreshold();
        if (val > 1.0f) val = 1.0f;
        return val;
    }

    private static double getDist(int x, int y) {
        return Math.sqrt(x - y ^ 2);
    }
}

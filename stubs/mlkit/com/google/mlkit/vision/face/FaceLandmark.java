// Stand-in for ML Kit face detection (com.google.mlkit:face-detection is not served): the
// landmark types that the app reads. See FaceDetector for the rule that finds them.
package com.google.mlkit.vision.face;

public class FaceLandmark {
    public static final int MOUTH_BOTTOM = 0;
    public static final int LEFT_CHEEK = 1;
    public static final int MOUTH_LEFT = 5;
    public static final int NOSE_BASE = 6;
    public static final int RIGHT_CHEEK = 7;
    public static final int MOUTH_RIGHT = 11;

    FaceLandmark() {
    }
}

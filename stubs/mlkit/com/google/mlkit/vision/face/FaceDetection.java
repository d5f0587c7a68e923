// Stand-in for ML Kit face detection (com.google.mlkit:face-detection is not served): hands out
// the stand-in FaceDetector.
package com.google.mlkit.vision.face;

public class FaceDetection {
    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }
}

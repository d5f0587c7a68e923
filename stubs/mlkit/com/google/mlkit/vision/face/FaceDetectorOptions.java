// Stand-in for ML Kit face detection (com.google.mlkit:face-detection is not served): detector
// options. Only the landmark mode changes what the stand-in reports; it has one speed, finds no
// contours and classifies nothing.
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {
    public static final int LANDMARK_MODE_NONE = 1;
    public static final int LANDMARK_MODE_ALL = 2;
    public static final int CONTOUR_MODE_NONE = 1;
    public static final int CLASSIFICATION_MODE_ALL = 2;
    public static final int PERFORMANCE_MODE_FAST = 1;

    final int landmarkMode;

    private FaceDetectorOptions(int landmarkMode) {
        this.landmarkMode = landmarkMode;
    }

    public static class Builder {
        private int landmarkMode = LANDMARK_MODE_NONE;

        public Builder setPerformanceMode(int performanceMode) { return this; }

        public Builder setContourMode(int contourMode) { return this; }

        public Builder setLandmarkMode(int landmarkMode) {
            this.landmarkMode = landmarkMode;
            return this;
        }

        public Builder setClassificationMode(int classificationMode) { return this; }

        public FaceDetectorOptions build() { return new FaceDetectorOptions(landmarkMode); }
    }
}

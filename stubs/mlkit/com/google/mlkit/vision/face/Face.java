// Stand-in for ML Kit face detection (com.google.mlkit:face-detection is not served): one face
// that FaceDetector found. See FaceDetector for the rule.
package com.google.mlkit.vision.face;

import android.graphics.Rect;
import android.util.SparseArray;

public class Face {
    private final Rect boundingBox;
    private final float headEulerAngleX;
    private final float headEulerAngleY;
    private final SparseArray<FaceLandmark> landmarks;

    Face(Rect boundingBox, float headEulerAngleX, float headEulerAngleY, SparseArray<FaceLandmark> landmarks) {
        this.boundingBox = boundingBox;
        this.headEulerAngleX = headEulerAngleX;
        this.headEulerAngleY = headEulerAngleY;
        this.landmarks = landmarks;
    }

    /** The face's box in the upright image. */
    public Rect getBoundingBox() { return boundingBox; }

    /** Pitch in degrees, positive when the face looks up. */
    public float getHeadEulerAngleX() { return headEulerAngleX; }

    /** Yaw in degrees, positive when the face turns toward the upright image's right. */
    public float getHeadEulerAngleY() { return headEulerAngleY; }

    /** The landmark of that type, or null where it was not found. */
    public FaceLandmark getLandmark(int landmarkType) { return landmarks.get(landmarkType); }
}

package com.dralezo.facerecog.client.utils;

import android.app.Activity;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.view.OrientationEventListener;
import android.view.Surface;

/**
 * Orientation helpers for the camera preview and the face overlay.
 */
public class Util {
    // An orientation must move this far past the middle between two quadrants to switch.
    private static final int ORIENTATION_HYSTERESIS = 5;

    /**
     * The display's rotation in degrees: 0, 90, 180 or 270.
     */
    public static int getDisplayRotation(Activity activity) {
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;
            default: return 0;
        }
    }

    /**
     * The clockwise rotation that shows the camera's preview upright on a display rotated by
     * degrees. A front camera's preview is mirrored, so its sensor orientation is added and the sum
     * turned back.
     */
    public static int getDisplayOrientation(int degrees, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Rounds a device orientation to a multiple of 90. The last rounded value is kept until the
     * orientation is more than 45 + ORIENTATION_HYSTERESIS degrees away from it.
     */
    public static int roundOrientation(int orientation, int orientationHistory) {
        boolean changeOrientation = orientationHistory == OrientationEventListener.ORIENTATION_UNKNOWN;
        if (!changeOrientation) {
            int dist = Math.abs(orientation - orientationHistory);
            dist = Math.min(dist, 360 - dist);
            changeOrientation = dist >= 45 + ORIENTATION_HYSTERESIS;
        }
        if (changeOrientation) {
            return ((orientation + 45) / 90 * 90) % 360;
        }
        return orientationHistory;
    }

    /**
     * Maps camera driver coordinates, -1000..1000 on both axes, to view coordinates.
     */
    public static void prepareMatrix(Matrix matrix, boolean mirror, int displayOrientation,
                                     int viewWidth, int viewHeight) {
        matrix.setScale(mirror ? -1 : 1, 1);
        matrix.postRotate(displayOrientation);
        matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
        matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
    }
}

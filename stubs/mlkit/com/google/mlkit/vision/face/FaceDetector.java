// Stand-in for ML Kit face detection (com.google.mlkit:face-detection is not served). It finds a
// face in the frame's pixels by this rule, which the synthetic camera frames are drawn to:
//
// 1. The image is the NV21 luma plane of the InputImage, turned clockwise by its rotation
//    degrees, so that boxes and positions are in the upright image.
// 2. A pixel is bright when its luma is at least BRIGHT (100). The face is the box of the rows and
//    columns that hold at least LINE_PIXELS (4) bright pixels; with fewer than two such rows or
//    columns there is no face.
// 3. The feature is the pixels inside the box darker than DARK (60). Its centre, as a share of
//    the box's half width and half height from the box's centre (dx, dy), gives the head angles:
//    yaw (Euler Y) = DEGREES (45) * dx, pitch (Euler X) = -DEGREES * dy. No feature gives 0, 0.
// 4. With LANDMARK_MODE_ALL, each of the six lower-face landmarks is found where the mean luma of
//    a square of a tenth of the box's width around its place is at least COVERED (0.8) times the
//    mean luma of the box's upper half; a mask over the lower face hides them. Places as shares
//    of the box (x, y): nose base (0.5, 0.62), cheeks (0.25 and 0.75, 0.68), mouth corners
//    (0.35 and 0.65, 0.78), mouth bottom (0.5, 0.86).
package com.google.mlkit.vision.face;

import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class FaceDetector {
    static final int BRIGHT = 100;
    static final int LINE_PIXELS = 4;
    static final int DARK = 60;
    static final float DEGREES = 45f;
    static final float COVERED = 0.8f;
    private static final float[][] LANDMARK_PLACES = {
            {FaceLandmark.NOSE_BASE, 0.5f, 0.62f},
            {FaceLandmark.LEFT_CHEEK, 0.25f, 0.68f},
            {FaceLandmark.RIGHT_CHEEK, 0.75f, 0.68f},
            {FaceLandmark.MOUTH_LEFT, 0.35f, 0.78f},
            {FaceLandmark.MOUTH_RIGHT, 0.65f, 0.78f},
            {FaceLandmark.MOUTH_BOTTOM, 0.5f, 0.86f},
    };

    private final FaceDetectorOptions options;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<Face>> process(InputImage image) {
        List<Face> faces = new ArrayList<>();
        Face face = detect(upright(image));
        if (face != null) {
            faces.add(face);
        }
        return Tasks.forResult(faces);
    }

    /** Detection holds no model or thread here, so there is nothing to free. */
    public void close() {
    }

    /** The luma plane turned upright, as rows of luma values. */
    private static int[][] upright(InputImage image) {
        ByteBuffer buffer = image.getByteBuffer();
        int w = image.getWidth();
        int h = image.getHeight();
        int rotation = image.getRotationDegrees();
        boolean turned = rotation == 90 || rotation == 270;
        int uw = turned ? h : w;
        int uh = turned ? w : h;
        int[][] luma = new int[uh][uw];
        for (int uy = 0; uy < uh; uy++) {
            for (int ux = 0; ux < uw; ux++) {
                int x = ux, y = uy;
                if (rotation == 90) { x = uy; y = h - 1 - ux; }
                else if (rotation == 180) { x = w - 1 - ux; y = h - 1 - uy; }
                else if (rotation == 270) { x = w - 1 - uy; y = ux; }
                luma[uy][ux] = buffer.get(buffer.position() + y * w + x) & 0xff;
            }
        }
        return luma;
    }

    private Face detect(int[][] luma) {
        int h = luma.length;
        int w = luma[0].length;
        int[] rowCounts = new int[h];
        int[] columnCounts = new int[w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (luma[y][x] >= BRIGHT) {
                    rowCounts[y]++;
                    columnCounts[x]++;
                }
            }
        }
        int top = first(rowCounts), bottom = last(rowCounts);
        int left = first(columnCounts), right = last(columnCounts);
        if (top < 0 || left < 0 || bottom <= top || right <= left) {
            return null;
        }
        Rect box = new Rect(left, top, right, bottom);

        long featureX = 0, featureY = 0, featurePixels = 0;
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                if (luma[y][x] < DARK) {
                    featureX += x;
                    featureY += y;
                    featurePixels++;
                }
            }
        }
        float yaw = 0, pitch = 0;
        if (featurePixels > 0) {
            float dx = (featureX / (float) featurePixels - box.exactCenterX()) / (box.width() / 2f);
            float dy = (featureY / (float) featurePixels - box.exactCenterY()) / (box.height() / 2f);
            yaw = DEGREES * dx;
            pitch = -DEGREES * dy;
        }

        SparseArray<FaceLandmark> landmarks = new SparseArray<>();
        if (options.landmarkMode == FaceDetectorOptions.LANDMARK_MODE_ALL) {
            float upper = mean(luma, left, top, right, top + box.height() / 2);
            int half = Math.max(1, box.width() / 20);
            for (float[] place : LANDMARK_PLACES) {
                int x = left + Math.round(place[1] * box.width());
                int y = top + Math.round(place[2] * box.height());
                if (mean(luma, x - half, y - half, x + half, y + half) >= COVERED * upper) {
                    landmarks.put((int) place[0], new FaceLandmark());
                }
            }
        }
        return new Face(box, pitch, yaw, landmarks);
    }

    private static int first(int[] counts) {
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] >= LINE_PIXELS) return i;
        }
        return -1;
    }

    private static int last(int[] counts) {
        for (int i = counts.length - 1; i >= 0; i--) {
            if (counts[i] >= LINE_PIXELS) return i;
        }
        return -1;
    }

    private static float mean(int[][] luma, int left, int top, int right, int bottom) {
        long sum = 0;
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                sum += luma[y][x];
            }
        }
        return sum / (float) ((bottom - top + 1) * (right - left + 1));
    }
}

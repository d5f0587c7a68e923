// Stand-in for a person in front of the phone's front camera: draws NV21 preview frames of a
// synthetic face to the rule that the face detection stand-in (FaceDetector) reads. The frame is
// drawn upright and stored as the front camera's sensor sees it, turned 270 degrees from upright.
// - Background: luma 30. Face: a box of 42% of the upright width and height, centred, luma 200.
// - The person: the box's upper half is a 6 x 3 grid of blocks whose lumas (150..250) come from
//   the person's name, so one person's frames match and another's differ.
// - The pose: a dark square (luma 16, a tenth of the box's width) placed off the box's centre by
//   yaw / 45 of the half width and -pitch / 45 of the half height.
// - A mask: luma 120 over the box's lower part from 58% of its height.
package com.dralezo.facerecog.stubs;

import java.util.Arrays;
import java.util.Random;

public final class SyntheticFace {

    /** A frame of the sensor's width and height showing the person's face. */
    public static byte[] frame(int width, int height, String person, float pitch, float yaw, boolean masked) {
        int uw = height, uh = width;
        int[][] upright = new int[uh][uw];
        for (int[] row : upright) Arrays.fill(row, 30);
        int fw = uw * 42 / 100, fh = uh * 42 / 100;
        int left = (uw - fw) / 2, top = (uh - fh) / 2;
        fill(upright, left, top, fw, fh, 200);
        Random random = new Random(person.hashCode());
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 6; column++) {
                fill(upright, left + column * fw / 6, top + row * fh / 6, fw / 6 + 1, fh / 6 + 1, 150 + random.nextInt(101));
            }
        }
        if (masked) {
            fill(upright, left, top + fh * 58 / 100, fw, fh - fh * 58 / 100, 120);
        }
        int size = fw / 10;
        int cx = Math.round(left + fw / 2f + yaw / 45f * fw / 2f);
        int cy = Math.round(top + fh / 2f - pitch / 45f * fh / 2f);
        fill(upright, cx - size / 2, cy - size / 2, size, size, 16);
        return toSensor(upright, width, height);
    }

    /** A frame of the sensor's width and height with nobody in it. */
    public static byte[] empty(int width, int height) {
        int[][] upright = new int[width][height];
        for (int[] row : upright) Arrays.fill(row, 30);
        return toSensor(upright, width, height);
    }

    private static void fill(int[][] image, int left, int top, int w, int h, int luma) {
        for (int y = top; y < top + h; y++) {
            Arrays.fill(image[y], left, left + w, luma);
        }
    }

    /** NV21 of the sensor's view: upright(ux, uy) lies at sensor(width - 1 - uy, ux); grey chroma. */
    private static byte[] toSensor(int[][] upright, int width, int height) {
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                nv21[y * width + x] = (byte) upright[width - 1 - x][y];
            }
        }
        return nv21;
    }
}

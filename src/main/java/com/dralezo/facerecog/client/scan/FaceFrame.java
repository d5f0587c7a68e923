package com.dralezo.facerecog.client.scan;

/**
 * One NV21 camera preview frame with the preview's own width and height (not rotated).
 */
public class FaceFrame {
    private final byte[] buffer;
    private final int width;
    private final int height;

    public FaceFrame(byte[] nv21, int width, int height) {
        this.buffer = nv21;
        this.width = width;
        this.height = height;
    }

    public byte[] getBuffer() { return buffer; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }
}

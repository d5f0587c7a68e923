package com.dralezo.facerecog;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Base64;

import com.dralezo.facerecog.stubs.Phone;
import com.dralezo.facerecog.stubs.SyntheticFace;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertTrue;

/**
 * Test helpers: upright photos of a synthetic person, Base64 JPEG as the scan screen sends them,
 * and waiting for a reply that arrives on the main thread.
 */
public final class Snapshots {

    public static String of(String person, boolean masked) {
        byte[] nv21 = SyntheticFace.frame(320, 240, person, 0, 0, masked);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        new YuvImage(nv21, ImageFormat.NV21, 320, 240, null).compressToJpeg(new Rect(0, 0, 320, 240), 80, jpeg);
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
        Matrix matrix = new Matrix();
        matrix.postRotate(270);
        Bitmap upright = Bitmap.createBitmap(frame, 0, 0, 320, 240, matrix, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        upright.compress(Bitmap.CompressFormat.JPEG, 35, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    public static <T> T await(AtomicReference<T> reply) throws InterruptedException {
        assertTrue("no reply", Phone.waitFor(() -> reply.get() != null));
        return reply.get();
    }
}

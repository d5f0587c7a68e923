package com.dralezo.facerecog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Base64;

import com.dralezo.facerecog.client.api.APIClient;
import com.dralezo.facerecog.client.api.APIClientFactory;
import com.dralezo.facerecog.client.model.UserPhoto;
import com.dralezo.facerecog.stubs.Phone;
import com.dralezo.facerecog.stubs.SyntheticFace;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Test helpers: photos of synthetic persons, users on the face server, replies that arrive on the
 * main thread, and activity results handed back as a phone hands them.
 */
public final class Helpers {

    /** An upright photo of the person, Base64 JPEG as the scan screen sends it. */
    public static String photo(String person, boolean masked) {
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

    /** Adds a user through the app's client; its numeric id, or -1 where refused. */
    public static long addUser(String name, String userId) throws InterruptedException {
        AtomicReference<Long> id = new AtomicReference<>();
        APIClientFactory.getApiClient().addUser(name, "010", userId, "addr", new APIClient.AddUserCallback() {
            public void success(long uid) { id.set(uid); }
            public void fail() { id.set(-2L); }
        });
        return await(id);
    }

    /** Uploads a photo of the person for the user, as the register screen does. */
    public static void upload(long id, String person) throws InterruptedException {
        UserPhoto photo = new UserPhoto();
        photo.id = String.valueOf(id);
        photo.imgData = photo(person, false);
        upload(photo);
    }

    /** Uploads the photo through the app's client, which must succeed. */
    public static void upload(UserPhoto photo) throws InterruptedException {
        AtomicReference<Boolean> done = new AtomicReference<>();
        APIClientFactory.getApiClient().uploadPhoto(photo, new APIClient.UploadPhotoCallback() {
            public void success() { done.set(true); }
            public void fail() { done.set(false); }
        });
        assertTrue(await(done));
    }

    public static <T> T await(AtomicReference<T> reply) throws InterruptedException {
        assertTrue("no reply", Phone.waitFor(() -> reply.get() != null));
        return reply.get();
    }

    /** The callee has finished: its result goes back to the caller that started it for one. */
    public static void deliverResult(Activity caller, Activity callee) throws InterruptedException {
        assertTrue("still open", Phone.waitFor(callee::isFinishing));
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    /** The next screen of that class that the app started, once it has been started. */
    public static Intent started(Class<? extends Activity> screen) throws InterruptedException {
        AtomicReference<Intent> found = new AtomicReference<>();
        assertTrue("not started: " + screen.getSimpleName(), Phone.waitFor(() -> {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                    found.set(intent);
                    return true;
                }
            }
            return false;
        }));
        return found.get();
    }
}

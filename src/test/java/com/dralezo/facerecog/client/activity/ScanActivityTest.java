/*
 * Tests the scan screen by feeding synthetic NV21 frames through the Phone stub. It also provides
 * open, show and registerScan, which the tests of other screens use. The intent extras choose the
 * mode: a NAME_KEY of -1 gives a registration scan that returns five Base64 JPEG snapshots.
 * NAME_KEY with AUTH_KEY is what VerificationActivity sends. With no extras, back returns an empty
 * string as RESULT instead of a boolean.
 */
package com.dralezo.facerecog.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.Base64;
import android.view.View;

import com.dralezo.facerecog.client.R;
import com.dralezo.facerecog.stubs.Phone;
import com.dralezo.facerecog.stubs.SyntheticFace;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    @Before
    public void setUp() throws Exception {
        Phone.start();
    }

    /** Opens the scan screen as the app does and lets the phone create its preview surface. */
    public static ScanActivity open(Intent intent) {
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        // The phone stub creates the screen's preview surface here, before any frame is fed.
        Phone.createSurface(scan);
        return scan;
    }

    /** The camera shows the person in that pose (or nobody, for a null person) for some frames. */
    public static void show(ScanActivity scan, int frames, String person, float pitch, float yaw, boolean masked) {
        // Frames are built at the camera's preview size, so each buffer matches the width and
        // height the screen reads.
        Camera.Size size = Phone.camera(scan).getParameters().getPreviewSize();
        // One buffer is built and fed repeatedly. An empty frame stands for no face in view.
        byte[] frame = person == null ? SyntheticFace.empty(size.width, size.height)
                : SyntheticFace.frame(size.width, size.height, person, pitch, yaw, masked);
        for (int i = 0; i < frames; i++) {
            Phone.frame(scan, frame);
        }
    }

    /** The person turns the head to each of the five directions in turn. */
    public static void registerScan(ScanActivity scan, String person) {
        // Sixteen straight-on frames come first, then eight frames for each pose. Each pose is a
        // pitch and yaw pair: {15, 0} tilts by 15 in pitch, and {0, -20} turns by -20 in yaw.
        show(scan, 16, person, 0, 0, false);
        float[][] poses = {{0, 0}, {15, 0}, {-10, 0}, {0, 20}, {0, -20}};
        for (float[] pose : poses) {
            show(scan, 8, person, pose[0], pose[1], false);
        }
    }

    @Test
    public void registerScanReturnsFiveSnapshotsOfTheFace() {
        ScanActivity scan = open(new Intent().putExtra("NAME_KEY", "-1"));
        show(scan, 16, "ann", 0, 0, false);
        // Sixteen straight-on frames alone do not finish a registration scan.
        assertFalse("four directions are still missing", scan.isFinishing());
        registerScan(scan, "ann");

        assertTrue(scan.isFinishing());
        Intent result = shadowOf(scan).getResultIntent();
        assertTrue(result.getBooleanExtra("RESULT", false));
        String[] snapshots = result.getStringArrayExtra("SNAPSHOT");
        assertEquals(5, snapshots.length);
        for (String snapshot : snapshots) {
            byte[] jpeg = Base64.decode(snapshot, Base64.DEFAULT);
            Bitmap face = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            // The face, upright, with a dark margin around it.
            assertTrue(face.getHeight() > face.getWidth());
            // The & 0xff mask keeps the blue channel of the ARGB pixel. The lower middle must be
            // bright, above 150, and the corner must be dark, below 60.
            assertTrue((face.getPixel(face.getWidth() / 2, face.getHeight() * 3 / 4) & 0xff) > 150);
            assertTrue((face.getPixel(1, 1) & 0xff) < 60);
        }
    }

    @Test
    public void aFaceLostWhileScanningFallsBackToTheStart() {
        ScanActivity scan = open(new Intent().putExtra("NAME_KEY", "-1"));
        View init = scan.findViewById(R.id.init_textview);
        // After 17 face frames, the status text is hidden by hand, so the check can see the screen
        // bring it back.
        show(scan, 17, "ann", 0, 0, false);
        init.setVisibility(View.INVISIBLE);
        show(scan, 4, null, 0, 0, false);
        assertEquals(View.INVISIBLE, init.getVisibility());
        // Four empty frames leave the text hidden, and the fifth shows it again. Five frames in a
        // row without a face therefore send the scan back to its start.
        show(scan, 1, null, 0, 0, false);
        assertEquals(View.VISIBLE, init.getVisibility());
    }

    @Test
    public void backReturnsTheResultOfItsMode() {
        Intent[] modes = {
                new Intent(),
                new Intent().putExtra("NAME_KEY", "user").putExtra("AUTH_KEY", "req"),
                new Intent().putExtra("NAME_KEY", "-1")};
        // The expected RESULT for each mode, in the same order as modes.
        Object[] results = {"", false, false};
        for (int i = 0; i < modes.length; i++) {
            ScanActivity scan = open(modes[i]);
            scan.onBackPressed();
            assertTrue(scan.isFinishing());
            // get compares the stored object, so the empty String and Boolean false also check its
            // type.
            assertEquals(results[i], shadowOf(scan).getResultIntent().getExtras().get("RESULT"));
        }
    }

    @Test
    public void closingTheScreenReleasesTheCameraAndWithoutOneItStillOpensAndCloses() {
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class, new Intent()).setup();
        Camera camera = Phone.camera(controller.get());
        controller.get().onBackPressed();
        // Destroying the screen after back must release the camera it opened.
        controller.destroy();
        assertTrue(shadowOf(camera).isReleased());

        // With the camera info cleared, the stub offers no camera, yet the screen must still open,
        // finish on back, and be destroyed.
        ShadowCamera.clearCameraInfo();
        controller = Robolectric.buildActivity(ScanActivity.class, new Intent()).setup();
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }
}

/*
 * Feeds FaceScanProgress a sequence of detected faces, or null for a frame without one. It checks
 * how the status moves from INITIAL through DETECTING and SCANNING to DONE. Faces come from face,
 * which builds an NV21 frame of "ann" at a given pitch and yaw, runs ML Kit face detection on it
 * and keeps the first face found; FaceUtilTest uses it too. feed numbers frames through the shared
 * frameNo counter. scanning resets that counter and brings a new progress into SCANNING, checking
 * the status on both sides of the detecting phase's end.
 */
package com.dralezo.facerecog.client.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;

import com.dralezo.facerecog.stubs.Phone;
import com.dralezo.facerecog.stubs.SyntheticFace;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FaceScanProgressTest {
    private static final int WIDTH = 320, HEIGHT = 240;
    /**
     * An empty byte array: update gets a frame with the right size but no pixels.
     */
    private final FaceFrame frame = new FaceFrame(new byte[0], WIDTH, HEIGHT);
    /**
     * The frame number given to update; feed advances it so each call sees a new, rising number.
     */
    private int frameNo;

    @Before
    public void setUp() throws Exception {
        Phone.start();
    }

    /** The face that the detector finds in a frame of the person in that pose. */
    public static Face face(float pitch, float yaw, boolean masked) throws Exception {
        byte[] nv21 = SyntheticFace.frame(WIDTH, HEIGHT, "ann", pitch, yaw, masked);
        InputImage image = InputImage.fromByteArray(nv21, WIDTH, HEIGHT, 270, ImageFormat.NV21);
        FaceDetectorOptions options = new FaceDetectorOptions.Builder()
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL).build();
        // getResult reads the task's result without waiting, so the test relies on detection
        // having completed by then.
        List<Face> faces = FaceDetection.getClient(options).process(image).getResult();
        // get(0) throws when the detector finds no face, so a pose it misses fails the test here.
        return faces.get(0);
    }

    private void feed(FaceScanProgress progress, Face face, int frames) {
        for (int i = 0; i < frames; i++) {
            progress.update(face, ++frameNo, frame);
        }
    }

    private FaceScanProgress scanning(FaceScanProgress.ScanMode mode, Face center) {
        FaceScanProgress progress = new FaceScanProgress(mode);
        frameNo = 0;
        feed(progress, center, 1);
        assertEquals(FaceScanProgress.ScanStatus.DETECTING, progress.getStatus());
        // After maxFrames frames in total the status is still DETECTING; the switch comes on frame
        // maxFrames + 1, so with maxFrames 10 it would be the eleventh.
        feed(progress, center, FaceScanProgress.maxFrames - 1);
        assertEquals(FaceScanProgress.ScanStatus.DETECTING, progress.getStatus());
        feed(progress, center, 1);
        assertEquals(FaceScanProgress.ScanStatus.SCANNING, progress.getStatus());
        return progress;
    }

    @Test
    public void detectingNeedsMaxFramesAndALostFaceRestartsAtOnce() throws Exception {
        Face center = face(0, 0, false);
        FaceScanProgress progress = new FaceScanProgress(FaceScanProgress.ScanMode.IDENTIFICATION);
        feed(progress, center, 10);
        // A single null frame during detecting drops straight back to INITIAL and clears the
        // detecting progress; no missed frame is tolerated in this phase.
        feed(progress, null, 1);
        assertEquals(FaceScanProgress.ScanStatus.INITIAL, progress.getStatus());
        assertEquals(0f, progress.getDetectingProgress(), 0f);
        scanning(FaceScanProgress.ScanMode.IDENTIFICATION, center);
    }

    @Test
    public void scanningToleratesMissedFramesUpToMaxMissedFrames() throws Exception {
        Face center = face(0, 0, false);
        FaceScanProgress progress = scanning(FaceScanProgress.ScanMode.REGISTER, center);
        // Four missed frames in a row are tolerated, and the fifth in a row further down drops the
        // scan to INITIAL.
        feed(progress, null, 4);
        assertEquals(FaceScanProgress.ScanStatus.SCANNING, progress.getStatus());
        feed(progress, center, 1);
        feed(progress, null, 4);
        assertEquals("a face resets the missed count", FaceScanProgress.ScanStatus.SCANNING, progress.getStatus());
        feed(progress, null, 1);
        assertEquals(FaceScanProgress.ScanStatus.INITIAL, progress.getStatus());
    }

    @Test
    public void aDirectionCountsOnlyAfterItsStreakAndRegisterNeedsAllFive() throws Exception {
        FaceScanProgress progress = scanning(FaceScanProgress.ScanMode.REGISTER, face(0, 0, false));
        Face top = face(15, 0, false);
        // Three TOP frames count for nothing. The fourth completes the streak and adds 0.2, one
        // fifth, since REGISTER needs five directions.
        feed(progress, top, 3);
        assertEquals(0f, progress.getScanDirectionalProgress(FaceScanProgress.ScanDirection.TOP), 0f);
        feed(progress, top, 1);
        assertEquals(0.2f, progress.getScanDirectionalProgress(FaceScanProgress.ScanDirection.TOP), 1e-6f);

        // Each pose gets eight frames, twice the streak of four: centre, TOP, pitch -10, yaw 20,
        // and finally yaw -20, which supplies RIGHT.
        feed(progress, face(0, 0, false), 8);
        feed(progress, top, 8);
        feed(progress, face(-10, 0, false), 8);
        feed(progress, face(0, 20, false), 8);
        assertEquals("RIGHT is missing", FaceScanProgress.ScanStatus.SCANNING, progress.getStatus());
        feed(progress, face(0, -20, false), 8);
        assertEquals(FaceScanProgress.ScanStatus.DONE, progress.getStatus());
        // The final face kept for RIGHT is a turned one: its measured yaw is beyond -16, where a
        // centre face would be near 0.
        assertTrue(progress.getFinalFace(FaceScanProgress.ScanDirection.RIGHT).getHeadEulerAngleY() < -16);
    }

    @Test
    public void otherModesAreDoneAfterTheCentreFrames() throws Exception {
        Face center = face(0, 0, false);
        FaceScanProgress progress = scanning(FaceScanProgress.ScanMode.VERIFICATION, center);
        // In VERIFICATION only the centre is needed: three more frames leave it SCANNING, and the
        // fourth, ending a streak of four, finishes it.
        feed(progress, center, 3);
        assertEquals(FaceScanProgress.ScanStatus.SCANNING, progress.getStatus());
        feed(progress, center, 1);
        assertEquals(FaceScanProgress.ScanStatus.DONE, progress.getStatus());
    }
}

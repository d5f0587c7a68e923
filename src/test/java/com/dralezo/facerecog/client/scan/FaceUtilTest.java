/*
 * Checks FaceUtil on faces built by FaceScanProgressTest.face: the pitch and yaw ratios and their
 * clamping to -1..1, the margins extendRect adds to a face box, and the mask check.
 */
package com.dralezo.facerecog.client.scan;

import static com.dralezo.facerecog.client.scan.FaceScanProgressTest.face;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.dralezo.facerecog.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaceUtilTest {

    @Before
    public void setUp() throws Exception {
        Phone.start();
    }

    @Test
    public void ratiosScalePitchAsymmetricallyAndClamp() throws Exception {
        // A pitch of -6 gives -0.75 but +6 gives only 0.4, so negative pitch is scaled more, and
        // 20 clamps to exactly 1. The 0.05 tolerance allows for angles measured by detection.
        assertEquals(-0.75f, FaceUtil.getXAxisRatio(face(-6, 0, false)), 0.05f);
        assertEquals(0.4f, FaceUtil.getXAxisRatio(face(6, 0, false)), 0.05f);
        assertEquals(1f, FaceUtil.getXAxisRatio(face(20, 0, false)), 0f);
        assertEquals(0.5f, FaceUtil.getYAxisRatio(face(0, 10, false)), 0.05f);
        assertEquals(-1f, FaceUtil.getYAxisRatio(face(0, -30, false)), 0f);
    }

    @Test
    public void extendRectAddsMarginsAndStaysInside() {
        // A 100 x 100 box grows 10 left and right, 30 up and 20 down. The second box, grown the
        // same way, is clamped to 0 and to width - 1 and height - 1.
        assertEquals(new Rect(90, 70, 210, 220), FaceUtil.extendRect(new Rect(100, 100, 200, 200), 300, 300));
        assertEquals(new Rect(0, 0, 99, 149), FaceUtil.extendRect(new Rect(5, 5, 95, 145), 100, 150));
    }

    @Test
    public void aMaskOverTheLowerFaceIsMasked() throws Exception {
        assertFalse(FaceUtil.getMaskedStatus(face(0, 0, false)));
        assertTrue(FaceUtil.getMaskedStatus(face(0, 0, true)));
    }
}

/*
 * Checks the home screen. On creation it asks for the camera permission, and each of its four
 * buttons starts its own screen. Its start-up check logs under the Result tag whether the server
 * knows one fixed user id, which changes once a user with that id is added.
 */
package com.dralezo.facerecog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.dralezo.facerecog.client.activity.ManageActivity;
import com.dralezo.facerecog.client.activity.RegisterActivity;
import com.dralezo.facerecog.client.activity.ScanActivity;
import com.dralezo.facerecog.client.activity.VerificationActivity;
import com.dralezo.facerecog.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        Phone.start();
    }

    @Test
    public void fourButtonsOpenTheFourScreensAndTheCameraIsAsked() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        assertTrue(Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.CAMERA));

        // buttons and screens are parallel arrays. Index i of one pairs with index i of the other,
        // so btn_manage at index 2 must open ManageActivity.
        int[] buttons = {R.id.btn_verification, R.id.btn_identification, R.id.btn_manage, R.id.btn_register};
        Class<?>[] screens = {VerificationActivity.class, ScanActivity.class, ManageActivity.class, RegisterActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            // getNextStartedActivity takes the intent off the queue, so each click is matched only
            // against the intent it started.
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    private static String startUpCheck() {
        // Clearing the log first makes entry 0 under Result the line written by this freshly set
        // up activity.
        ShadowLog.clear();
        Robolectric.setupActivity(MainActivity.class);
        return ShadowLog.getLogsForTag("Result").get(0).msg;
    }

    @Test
    public void startUpCheckAsksTheServerForItsUser() throws Exception {
        // Before the add, the fixed id is unknown, so the check reports not found. After a user is
        // added under that exact id, a new home screen reports it found.
        assertEquals("User not found.", startUpCheck());

        // A positive numeric id means the server accepted the user.
        assertTrue(Helpers.addUser("Home", "872a9b90-5e17-42a6-87a4-56df5ed7f7b9") > 0);
        assertEquals("User found.", startUpCheck());
    }
}

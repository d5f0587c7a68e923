/*
 * Drives the register screen, opened from home, through its field checks, a full registration
 * scan, and the two ways of leaving without adding a user. Results are handed back one step at a
 * time with deliverResult: first scan to register, then register to home, where the latest toast
 * reports the outcome. The stored user and its photos are read back through the same API client
 * that the app uses.
 */
package com.dralezo.facerecog.client.activity;

import static com.dralezo.facerecog.Helpers.await;
import static com.dralezo.facerecog.Helpers.deliverResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.dralezo.facerecog.MainActivity;
import com.dralezo.facerecog.client.R;
import com.dralezo.facerecog.client.api.APIClient;
import com.dralezo.facerecog.client.api.APIClientFactory;
import com.dralezo.facerecog.client.model.FaceUser;
import com.dralezo.facerecog.client.model.PhotoItem;
import com.dralezo.facerecog.client.model.User;
import com.dralezo.facerecog.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    private MainActivity home;
    private RegisterActivity register;

    @Before
    public void setUp() throws Exception {
        Phone.start();
        home = Robolectric.setupActivity(MainActivity.class);
        home.findViewById(R.id.btn_register).performClick();
        // The intent that the home button started is used, so the screen gets the extras home put
        // on it.
        register = Robolectric.buildActivity(RegisterActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    private void type(int field, String text) {
        ((TextView) register.findViewById(field)).setText(text);
    }

    /**
     * Returns the latest toast, which is the validation message when a required field is empty.
     */
    private String scanTapGives() {
        register.findViewById(R.id.btn_scan).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void anEmptyNamePhoneOrAddressStopsTheScan() {
        // Fields are checked in the order name, phone, address, and the first empty one gives the
        // message. The address starts filled from the intent, so it is cleared to reach its own
        // message.
        assertEquals("User name is empty", scanTapGives());
        type(R.id.editUserName, "Dana");
        assertEquals("Phone number is empty", scanTapGives());
        type(R.id.editPhoneNumber, "010-1234");
        type(R.id.editTtcAddress, "");
        assertEquals("TTCAddress is empty", scanTapGives());
        // The scan button staying enabled is taken as the sign that no scan was started.
        assertTrue("no scan was started", register.findViewById(R.id.btn_scan).isEnabled());
    }

    @Test
    public void registerAddsTheUserAndItsFivePhotos() throws Exception {
        Intent extras = register.getIntent();
        String userId = ((TextView) register.findViewById(R.id.editUserId)).getText().toString();
        // User id and address come prefilled from the USER_ID and TTC_ADDR extras.
        assertEquals(extras.getStringExtra("USER_ID"), userId);
        assertEquals(extras.getStringExtra("TTC_ADDR"), ((TextView) register.findViewById(R.id.editTtcAddress)).getText().toString());
        type(R.id.editUserName, "Dana");
        type(R.id.editPhoneNumber, "010-1234");

        register.findViewById(R.id.btn_scan).performClick();
        ScanActivity scan = ScanActivityTest.open(shadowOf(register).getNextStartedActivity());
        // Five head poses give the five snapshots that are uploaded as the user's photos.
        ScanActivityTest.registerScan(scan, "dan");
        // Order matters here: register must receive the scan's result before it can finish and
        // hand its own result to home.
        deliverResult(register, scan);
        deliverResult(home, register);
        assertEquals("User added.", ShadowToast.getTextOfLatestToast());

        APIClient api = APIClientFactory.getApiClient();
        AtomicReference<List<User>> users = new AtomicReference<>();
        api.getUserList(new APIClient.GetUserListCallback() {
            public void success(List<User> list) { users.set(list); }
            public void fail(String msg) { }
        });
        // The user is looked up by userId, because the list can also hold users added by other
        // tests.
        User user = await(users).stream().filter(u -> u.userId.equals(userId)).findFirst().get();
        assertEquals("Dana 010-1234 " + extras.getStringExtra("TTC_ADDR"), user.name + " " + user.phoneNumber + " " + user.ttcAddress);

        FaceUser faceUser = new FaceUser();
        // getPhotos takes a FaceUser keyed by the numeric id, which User carries as a string.
        faceUser.id = Long.parseLong(user.id);
        AtomicReference<List<PhotoItem>> photos = new AtomicReference<>();
        api.getPhotos(faceUser, new APIClient.GetPhotosCallback() {
            public void success(List<PhotoItem> items) { photos.set(items); }
            public void fail() { }
        });
        // One stored photo per snapshot, so five.
        assertEquals(5, await(photos).size());
    }

    @Test
    public void upReportsThatNoUserWasAdded() throws Exception {
        // Up in the action bar finishes register with no scan, so home reports failure.
        shadowOf(register).clickMenuItem(android.R.id.home);
        deliverResult(home, register);
        assertEquals("Failed to add user.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backOnTheScanAddsNoUser() throws Exception {
        String userId = ((TextView) register.findViewById(R.id.editUserId)).getText().toString();
        type(R.id.editUserName, "Dana");
        type(R.id.editPhoneNumber, "010-1234");
        register.findViewById(R.id.btn_scan).performClick();
        ScanActivity scan = ScanActivityTest.open(shadowOf(register).getNextStartedActivity());
        scan.onBackPressed();
        deliverResult(register, scan);
        deliverResult(home, register);
        assertEquals("Failed to add user.", ShadowToast.getTextOfLatestToast());
        // Back on the scan must leave no user on the server under the prefilled id.
        assertFalse(APIClientFactory.getApiClient().isUserExist(userId));
    }
}

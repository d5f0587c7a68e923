/*
 * Drives the verification flow end to end under Robolectric. Each test registers a fresh user with
 * a photo of "kim" and picks that user from the list on the verification screen. chooseUser then
 * returns the ScanActivity that the pick opens. The tests pass a person and a mask flag to
 * ScanActivityTest.show and read the outcome twice: from the text the scan screen shows and from
 * the boolean RESULT extra left as its activity result. The second test stops the server returned
 * by Phone.faceServer() and starts it again on the same port.
 */
package com.dralezo.facerecog.client.activity;

import static com.dralezo.facerecog.Helpers.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dralezo.facerecog.Helpers;
import com.dralezo.facerecog.MainActivity;
import com.dralezo.facerecog.client.R;
import com.dralezo.facerecog.client.model.User;
import com.dralezo.facerecog.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class VerificationActivityTest {
    private final String userId = UUID.randomUUID().toString();
    /**
     * The random userId makes the name unique, so the row search in chooseUser matches only this
     * test's user however many other users the list holds.
     */
    private final String name = "Kim " + userId;

    @Before
    public void setUp() throws Exception {
        Phone.start();
        Helpers.upload(Helpers.addUser(name, userId), "kim");
    }

    /** Verification of the user chosen from the home screen; the scan screen, once it knows the users. */
    private ScanActivity chooseUser() throws Exception {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        home.findViewById(R.id.btn_verification).performClick();
        // Robolectric records a started activity instead of launching it, so the verification
        // screen is built here from the intent that the click started.
        VerificationActivity verification = Robolectric.buildActivity(VerificationActivity.class, started(VerificationActivity.class)).setup().get();
        ListView users = verification.findViewById(R.id.user_list_view);
        // The rows can be read only once the adapter is set, hence the wait.
        assertTrue(Phone.waitFor(() -> users.getAdapter() != null));
        int row = 0;
        while (!users.getAdapter().getItem(row).equals(name)) row++;
        shadowOf(users).performItemClick(row);

        Intent intent = started(ScanActivity.class);
        // The NAME_KEY extra carries the userId, not the display name.
        assertEquals(userId, intent.getStringExtra("NAME_KEY"));
        assertFalse(intent.getStringExtra("AUTH_KEY").isEmpty());
        ScanActivity scan = ScanActivityTest.open(intent);
        // The private users field is read by reflection, and the scan is returned only once it has
        // loaded users.
        assertTrue(Phone.waitFor(() -> !ReflectionHelpers.<List<User>>getField(scan, "users").isEmpty()));
        return scan;
    }

    @Test
    public void theSamePersonIsVerifiedAndAnotherOrAMaskedOneIsNot() throws Exception {
        // Each row holds the person shown, the mask flag, the message expected in init_textview
        // and the expected RESULT as text. A masked kim is refused just as a stranger is.
        String[][] cases = {
                {"kim", "false", org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.recognition_success), "true"},
                {"lee", "false", "인증 실패", "false"},
                {"kim", "true", "마스크를 벗고 인증해주세요", "false"}};
        for (String[] c : cases) {
            // Each row gets a new user choice, since the previous row ended by backing out of its
            // scan.
            ScanActivity scan = chooseUser();
            ScanActivityTest.show(scan, 20, c[0], 0, 0, Boolean.parseBoolean(c[1]));
            TextView text = scan.findViewById(R.id.init_textview);
            assertTrue(c[0] + " shows " + text.getText(), Phone.waitFor(() -> text.getText().toString().equals(c[2])));
            scan.onBackPressed();
            // getBooleanExtra defaults to false, so the "false" rows also pass when no RESULT is
            // set; only the first row proves that the extra is written.
            assertEquals(c[3], String.valueOf(shadowOf(scan).getResultIntent().getBooleanExtra("RESULT", false)));
        }
    }

    @Test
    public void aNetworkFailureReturnsFalseAndClosesTheScan() throws Exception {
        ScanActivity scan = chooseUser();
        int port = Phone.faceServer().getPort();
        Phone.faceServer().stop();
        try {
            ScanActivityTest.show(scan, 20, "kim", 0, 0, false);
            // The scan must finish on its own once the call cannot reach the server.
            assertTrue(Phone.waitFor(scan::isFinishing));
        } finally {
            // Restarting on the recorded port lets later tests reach the server at the address
            // they already use, and the finally block does this even when the wait above fails.
            Phone.faceServer().start(port);
        }
        // The default is true here, so the assertion holds only if the scan set RESULT to false
        // explicitly.
        assertFalse(shadowOf(scan).getResultIntent().getBooleanExtra("RESULT", true));
    }
}

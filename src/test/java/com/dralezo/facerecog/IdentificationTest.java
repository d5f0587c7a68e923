/*
 * Runs identification end to end from the home screen against the Phone stubs. A registered person
 * is recognised, the wallet stub records a gate opened for their user id, and that id comes back
 * to the home screen as the result. An unknown face, a masked face and an unreachable wallet
 * service each end in their own status text on the scan screen.
 */
package com.dralezo.facerecog;

import static com.dralezo.facerecog.Helpers.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dralezo.facerecog.client.activity.ScanActivity;
import com.dralezo.facerecog.client.activity.ScanActivityTest;
import com.dralezo.facerecog.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class IdentificationTest {
    private MainActivity home;

    @Before
    public void setUp() throws Exception {
        Phone.start();
        home = Robolectric.setupActivity(MainActivity.class);
    }

    /** Identification of the person from the home screen; the scan screen and its status text. */
    private ScanActivity identify(String person, boolean masked, String status) throws Exception {
        home.findViewById(R.id.btn_identification).performClick();
        ScanActivity scan = ScanActivityTest.open(started(ScanActivity.class));
        // Twenty identical straight-on frames are fed in; the status is then polled, because the
        // replies arrive asynchronously.
        ScanActivityTest.show(scan, 20, person, 0, 0, masked);
        TextView text = scan.findViewById(R.id.init_textview);
        assertTrue("shows " + status + ", not " + text.getText(), Phone.waitFor(() -> text.getText().toString().equals(status)));
        return scan;
    }

    @Test
    public void aRegisteredPersonIsIdentifiedAndTheGateOpensForThem() throws Exception {
        // A random user id keeps this user distinct from any user already on the server.
        String userId = UUID.randomUUID().toString();
        Helpers.upload(Helpers.addUser("Ivy", userId), "ivy");

        ScanActivity scan = identify("ivy", false, "Gate opened for " + userId + ".");
        List<String> gates = Phone.wallet().getGatesOpened();
        // Only the most recent gate the wallet stub recorded is checked, so earlier openings do
        // not matter.
        assertEquals(userId, gates.get(gates.size() - 1));

        // The log is cleared so that entry 0 under the Result tag is the one written after back
        // hands the result to home.
        ShadowLog.clear();
        scan.onBackPressed();
        Helpers.deliverResult(home, scan);
        assertEquals(userId, ShadowLog.getLogsForTag("Result").get(0).msg);
    }

    @Test
    public void anUnknownOrMaskedFaceOrNoWalletServiceIsShown() throws Exception {
        Helpers.upload(Helpers.addUser("Jon", UUID.randomUUID().toString()), "jon");
        identify("stranger", false, home.getString(R.string.recognition_fail));
        identify("jon", true, home.getString(R.string.masked));

        String wallet = System.getProperty("facerecog.wallet.url");
        // Port 1 on the loopback address stands for a wallet URL where nothing answers.
        // RestfulAdapter reads this property on each call to getInstance, so the next request
        // fails.
        System.setProperty("facerecog.wallet.url", "http://127.0.0.1:1/");
        try {
            identify("jon", false, "응답이 없습니다.");
        } finally {
            // The earlier URL is put back so that later tests reach the same wallet service.
            System.setProperty("facerecog.wallet.url", wallet);
        }
    }
}

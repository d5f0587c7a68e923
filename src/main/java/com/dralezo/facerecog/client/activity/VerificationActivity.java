/*
 * Picking a user first asks apiClient for a fresh auth request id. ScanActivity is opened for a
 * result only when that request succeeds, carrying the user's id and that request id, so each
 * verification scan is tied to its own request.
 */
package com.dralezo.facerecog.client.activity;

import android.content.Intent;
import android.widget.Toast;

import com.dralezo.facerecog.client.api.APIClient;
import com.dralezo.facerecog.client.model.User;
import com.dralezo.facerecog.client.scan.FaceScanProgress;

/**
 * Lists the users as ManageActivity does. Tapping one asks for an auth request and starts a
 * verification scan of that user.
 */
public class VerificationActivity extends ManageActivity {

    @Override
    protected void onUserSelected(User user) {
        apiClient.genRequest(new APIClient.GenRequestCallback() {
            @Override
            public void success(String authReqId) {
                verifyUser(user.userId, authReqId);
            }

            @Override
            public void fail() {
                Toast.makeText(getApplicationContext(), "Failed to request verification.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends the user id as NAME_KEY and the request id as AUTH_KEY, and uses the VERIFICATION
     * mode's value as the request code.
     */
    private void verifyUser(String userId, String authReqId) {
        Intent intent = new Intent(this, ScanActivity.class);
        intent.putExtra("NAME_KEY", userId);
        intent.putExtra("AUTH_KEY", authReqId);
        startActivityForResult(intent, FaceScanProgress.ScanMode.VERIFICATION.getValue());
    }
}

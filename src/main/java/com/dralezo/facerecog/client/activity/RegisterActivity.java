/*
 * Registers a user from a form that holds name, phone, user id and TTC address, with the last two
 * prefilled from the launching intent. Tapping scan checks the fields, locks part of the form and
 * starts a face scan in REGISTER mode. A successful scan leads to an addUser call, and the uid it
 * returns keys a PhotoUploader run over the snapshots. The screen closes with a RESULT extra of
 * true only after the uploader finishes; every other path, including the up arrow, closes it with
 * false.
 */
package com.dralezo.facerecog.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dralezo.facerecog.client.R;
import com.dralezo.facerecog.client.api.APIClient;
import com.dralezo.facerecog.client.api.APIClientFactory;
import com.dralezo.facerecog.client.scan.FaceScanProgress;

public class RegisterActivity extends AppCompatActivity implements PhotoUploader.PhotoUploaderListener {
    // UI widgets
    private Button btn_scan;
    private TextView txt_username;
    private TextView txt_userId;
    private TextView txt_ttcAddress;
    private TextView txt_phoneNumber;
    private ProgressBar progressBar;

    private APIClient apiClient;
    private PhotoUploader photoUploader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        ActionBar actionBar = getSupportActionBar();
        // The up arrow comes back through onOptionsItemSelected, where it counts as a failed
        // registration.
        actionBar.setDisplayHomeAsUpEnabled(true);

        progressBar = findViewById(R.id.progressBar);

        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);

        apiClient = APIClientFactory.getApiClient();
        photoUploader = new PhotoUploader(this);

        // Get the references of views
        btn_scan = findViewById(R.id.btn_scan);
        txt_username = findViewById(R.id.editUserName);
        txt_phoneNumber = findViewById(R.id.editPhoneNumber);
        txt_userId = findViewById(R.id.editUserId);
        txt_ttcAddress = findViewById(R.id.editTtcAddress);

        // Without extras both fields start empty, and an empty TTC address then makes the scan
        // check below stop with a toast.
        String userId = "";
        String ttcAddr = "";
        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            userId = intent.getExtras().getString("USER_ID", "");
            ttcAddr = intent.getExtras().getString("TTC_ADDR", "");
        }

        txt_userId.setText(userId);
        txt_ttcAddress.setText(ttcAddr);

        btn_scan.setOnClickListener((view) -> {
            String username = txt_username.getText().toString();
            // Only name, phone and TTC address are checked. The user id is sent to addUser as
            // shown, even if empty.
            if (username.isEmpty()) {
                Toast.makeText(getApplicationContext(), "User name is empty", Toast.LENGTH_SHORT).show();
                return;
            }
            String phone = txt_phoneNumber.getText().toString();
            if (phone.isEmpty()) {
                Toast.makeText(getApplicationContext(), "Phone number is empty", Toast.LENGTH_SHORT).show();
                return;
            }

            String addr = txt_ttcAddress.getText().toString();
            if (addr.isEmpty()) {
                Toast.makeText(getApplicationContext(), "TTCAddress is empty", Toast.LENGTH_SHORT).show();
                return;
            }

            // Name and phone are disabled because addUser reads the fields again after the scan.
            // The button is disabled so only one scan starts.
            progressBar.setVisibility(View.VISIBLE);
            txt_username.setEnabled(false);
            txt_phoneNumber.setEnabled(false);
            btn_scan.setEnabled(false);
            Intent scanIntent = new Intent(this, ScanActivity.class);
            // This uses the same NAME_KEY value and REGISTER request code as the rescan in
            // UserDetailsActivity. The scan's result is read back as a String[] under SNAPSHOT.
            scanIntent.putExtra("NAME_KEY", "-1");
            startActivityForResult(scanIntent, FaceScanProgress.ScanMode.REGISTER.getValue());
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                addUserFailed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes fall through untouched.
        if (requestCode == FaceScanProgress.ScanMode.REGISTER.getValue()) {
            // Back on the scan screen returns RESULT false and no snapshots.
            if (data == null || !data.getBooleanExtra("RESULT", false)) {
                addUserFailed();
                return;
            }
            // PhotoUploader reads the length of this array, so SNAPSHOT must be present.
            String[] snapshots = data.getStringArrayExtra("SNAPSHOT");
            addUser(snapshots);
        }
    }

    private void addUser(String[] snapshots) {
        String username = txt_username.getText().toString();
        String phone = txt_phoneNumber.getText().toString();
        String userId = txt_userId.getText().toString();
        String addr = txt_ttcAddress.getText().toString();

        // Registration takes two steps: the user record is created first, and the uid it returns
        // keys the photo upload.
        apiClient.addUser(username, phone, userId, addr, new APIClient.AddUserCallback() {
            @Override
            public void success(long uid) {
                // -1 counts as failure. It is also PhotoUploader's marker for no uid, so passing
                // it would send the photos without an id.
                if (uid != -1) {
                    photoUploader.upload(uid, snapshots);
                } else {
                    addUserFailed();
                }
            }

            @Override
            public void fail() {
                addUserFailed();
            }
        });
    }

    @Override
    public void onFinish() {
        progressBar.setVisibility(View.INVISIBLE);
        addUserSuccess();
    }

    private void addUserSuccess() {
        Intent intent = new Intent();
        intent.putExtra("RESULT", true);
        // Both outcomes use the same result code. The RESULT extra carries the outcome, and
        // MainActivity turns it into a toast.
        this.setResult(RESULT_CANCELED, intent);
        this.finish();
    }

    /**
     * Reached from the up arrow, a cancelled or failed scan, a -1 uid and a failed addUser. Each
     * path returns RESULT false and closes the screen.
     */
    private void addUserFailed() {
        Intent intent = new Intent();
        intent.putExtra("RESULT", false);
        this.setResult(RESULT_CANCELED, intent);
        this.finish();
    }
}

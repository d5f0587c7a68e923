/*
 * Runs the home screen, where four buttons open the verification, identification, management and
 * registration screens. It also asks for camera permission and logs whether one fixed user id
 * exists, using a blocking API call. Scan and registration screens are started for a result, with
 * the ScanMode value as the request code. onActivityResult uses that code to choose how to read
 * the RESULT extra. The private helpers wrap API-client calls, and verifyUser starts a
 * verification scan whose outcome returns through that same dispatch.
 */
package com.dralezo.facerecog;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.dralezo.facerecog.client.activity.ManageActivity;
import com.dralezo.facerecog.client.activity.RegisterActivity;
import com.dralezo.facerecog.client.activity.ScanActivity;
import com.dralezo.facerecog.client.activity.VerificationActivity;
import com.dralezo.facerecog.client.api.APIClient;
import com.dralezo.facerecog.client.api.APIClientFactory;
import com.dralezo.facerecog.client.model.User;
import com.dralezo.facerecog.client.scan.FaceScanProgress;

import java.util.List;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {
    //相机权限请求码
    private static final int REQUEST_CAMERA_PERMISSION = 200;

    private Button btn_verification;
    private Button btn_identification;
    private Button btn_manage;
    private Button btn_register;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        addListenerOnButton();
        //申请相机权限
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);

        // isUserExist returns a boolean straight from the API client, so this runs during onCreate
        // and only logs the answer.
        isUserExist("872a9b90-5e17-42a6-87a4-56df5ed7f7b9");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void addListenerOnButton() {
        btn_verification = findViewById(R.id.btn_verification);
        btn_verification.setOnClickListener(view -> {
            Intent intent = new Intent(this, VerificationActivity.class);
            startActivity(intent);
        });

        btn_identification = findViewById(R.id.btn_identification);
        btn_identification.setOnClickListener(view -> {
            Intent intent = new Intent(this, ScanActivity.class);
            // The identification mode's value is the request code, so onActivityResult can tell
            // this flow apart; its result comes back as a user id String.
            startActivityForResult(intent, FaceScanProgress.ScanMode.IDENTIFICATION.getValue());
        });

        btn_manage = findViewById(R.id.btn_manage);
        btn_manage.setOnClickListener(view -> {
            Intent intent = new Intent(this, ManageActivity.class);
            startActivity(intent);
        });

        btn_register = findViewById(R.id.btn_register);
        btn_register.setOnClickListener(view -> {
            Intent intent = new Intent(this, RegisterActivity.class);
            // Each tap puts a new pair of random UUIDs into the extras, and RegisterActivity shows
            // them as the user id and TTC address.
            intent.putExtra("USER_ID", UUID.randomUUID().toString());
            intent.putExtra("TTC_ADDR", UUID.randomUUID().toString());
            startActivityForResult(intent, FaceScanProgress.ScanMode.REGISTER.getValue());
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An activity that finishes without setting a result delivers null data, which is logged
        // as aborted. No branch looks at resultCode.
        if (data == null) {
            Log.e("Result", "Aborted ...");
            return;
        }

        // The three request-code checks are separate ifs. Each reads RESULT with the type its flow
        // sends: a boolean for verification and registration, a String for identification.
        if (requestCode == FaceScanProgress.ScanMode.VERIFICATION.getValue()) {
            boolean verificationResult = data.getBooleanExtra("RESULT", false);
            Log.e("Result", String.valueOf(verificationResult));
        }

        if (requestCode == FaceScanProgress.ScanMode.IDENTIFICATION.getValue()) {
            String userId = data.getStringExtra("RESULT");
            // A missing extra gives null, which String.valueOf logs as "null".
            Log.e("Result", String.valueOf(userId));
        }

        if (requestCode == FaceScanProgress.ScanMode.REGISTER.getValue()) {
            boolean result = data.getBooleanExtra("RESULT", false);

            if (result) {
                Toast.makeText(getApplicationContext(), "User added.", Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(getApplicationContext(), "Failed to add user.", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Fetches the user list through a callback and, when the list is non-empty, reads the first
     * user's id into a local. An empty list or a failure changes nothing.
     */
    private void getUserList() {
        APIClient apiClient = APIClientFactory.getApiClient();
        apiClient.getUserList(new APIClient.GetUserListCallback() {
            @Override
            public void success(List<User> userList) {
                if (userList.size() > 0) {
                    User user = userList.get(0);
                    String userId = user.id;
                }
            }

            @Override
            public void fail(String message) {

            }
        });
    }

    private void isUserExist(String userId) {
        APIClient apiClient = APIClientFactory.getApiClient();
        boolean isExist = apiClient.isUserExist(userId);
        if (isExist)
            Log.e("Result", "User found.");
        else
            Log.e("Result", "User not found.");
    }

    /**
     * Asks the API client for an authentication request id. Both callbacks are empty, so the id is
     * not handed on, for example to verifyUser.
     */
    private void genRequest() {
        APIClient apiClient = APIClientFactory.getApiClient();
        apiClient.genRequest(new APIClient.GenRequestCallback() {
            @Override
            public void success(String authReqId) {

            }

            @Override
            public void fail() {

            }
        });
    }

    /**
     * Starts a scan for the given user and auth request id. Its boolean outcome arrives in
     * onActivityResult under the VERIFICATION request code.
     */
    private void verifyUser(String userId, String authReqId) {
        Intent intent = new Intent(this, ScanActivity.class);
        intent.putExtra("NAME_KEY", userId);
        intent.putExtra("AUTH_KEY", authReqId);
        startActivityForResult(intent, FaceScanProgress.ScanMode.VERIFICATION.getValue());
    }
}

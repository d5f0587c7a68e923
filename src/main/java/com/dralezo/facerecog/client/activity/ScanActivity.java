/*
 * Runs a front-camera face scan and then registers, verifies or identifies the person, depending
 * on the NAME_KEY and AUTH_KEY extras of the launching intent. Camera preview frames go to an ML
 * Kit face detector, one at a time; each result updates a FaceScanProgress and redraws the overlay
 * that reads it. When the progress reports DONE, finalizeScan takes the snapshots it collected and
 * returns them to the caller, uploads them, or sends one to the server. A successful
 * identification then fetches a secret key and sends a signed JWT to a gate endpoint. Every
 * message shown through initialize resets the scan to INITIAL one second later, so scanning starts
 * again.
 */
package com.dralezo.facerecog.client.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.dralezo.facerecog.client.R;
import com.dralezo.facerecog.client.api.APIClient;
import com.dralezo.facerecog.client.api.APIClientFactory;
import com.dralezo.facerecog.client.api.RestfulAdapter;
import com.dralezo.facerecog.client.model.AuthPhoto;
import com.dralezo.facerecog.client.model.User;
import com.dralezo.facerecog.client.model.UserPhoto;
import com.dralezo.facerecog.client.model.WalletPaymentModel;
import com.dralezo.facerecog.client.model.WalletSecretKeyModel;
import com.dralezo.facerecog.client.scan.FaceFrame;
import com.dralezo.facerecog.client.scan.FaceScanProgress;
import com.dralezo.facerecog.client.scan.FaceUtil;
import com.dralezo.facerecog.client.scan.IScanStatusChangeListener;
import com.dralezo.facerecog.client.utils.Util;
import com.dralezo.facerecog.client.view.CameraPreview;
import com.dralezo.facerecog.client.view.FaceOverlayView;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the listener for the preview surface, for FaceScanProgress status changes and for
 * PhotoUploader completion, so all three report back here.
 */
public class ScanActivity extends AppCompatActivity implements SurfaceHolder.Callback, IScanStatusChangeListener, PhotoUploader.PhotoUploaderListener
{
    private static final String TAG = "ContentValues";
    /**
     * Request code for the write permission; when that permission is granted,
     * onRequestPermissionsResult goes on to ask for the camera permission.
     */
    private static final int REQUEST_WRITE_PERMISSION = 0x14;

    /**
     * Built in onCreate only after a camera opened, and closed in onDestroy under the same
     * condition.
     */
    private FaceDetector faceDetector = null;
    /**
     * When true, the preview callback drops each frame before any detection is started.
     */
    private boolean faceDetectionFinished = false;

    private FaceOverlayView mFaceView;
    private FaceScanProgress mScanProgress;
    private PhotoUploader mPhotoUploader;
    private APIClient apiClient;

    private Camera mCamera;
    private CameraPreview mPreview;
    /**
     * Kept after setup because processFrame reads the preview size from it on every frame.
     */
    private Camera.Parameters mCameraParameters;
    /**
     * Both values are set in onCreate and set again in surfaceChanged from the current display
     * rotation.
     */
    private int mDisplayRotation;
    private int mDisplayOrientation;
    private OrientationEventListener mOrientationEventListener;
    // The device orientation in degrees.
    private int mOrientation;
    // The orientation compensation for the face bounds to match the video preview.
    private int mOrientationCompensation;

    private TextView success_textview;
    private TextView fail_textview;
    private TextView init_textview;
    private TextView move_textview;
    private TextView done_textview;
    private TextView fake_textview;
    private TextView masked_textview;
    private FrameLayout preview;
    private FrameLayout cameraPreviewAreaLayout;
    RelativeLayout rootLayout;

    /**
     * Cache of the server's user list, replaced as a whole by tryGetUsers and by the
     * identification lookup; getUidFromUserId reads it, so a lookup made before the list arrives
     * finds nothing.
     */
    private List<User> users = new LinkedList<>();
    /**
     * Returned by onBackPressed in identification mode; the delayed reset in initialize clears it
     * again.
     */
    String identifiedUserId = "";
    /**
     * Returned by onBackPressed in verification mode; set from the server's answer in verifyPhoto.
     */
    boolean verificationResult = false;

    /**
     * Must run after setContentView, since findViewById needs the inflated layout; the success and
     * fail texts start hidden.
     */
    private void initializeWidgets() {
        success_textview = findViewById(R.id.success_textview);
        fail_textview = findViewById(R.id.fail_textview);
        success_textview.setVisibility(View.INVISIBLE);
        fail_textview.setVisibility(View.INVISIBLE);
        init_textview = findViewById(R.id.init_textview);
        move_textview = findViewById(R.id.move_textview);
        done_textview = findViewById(R.id.done_textview);
        fake_textview = findViewById(R.id.fake_textview);
        masked_textview = findViewById(R.id.masked_textview);
        preview = findViewById(R.id.camera_preview);
        cameraPreviewAreaLayout = findViewById(R.id.camera_preview_area);
    }

    /**
     * Loads the user list in the background; a failure is ignored and the list keeps its previous
     * content, empty at first.
     */
    private void tryGetUsers() {
        apiClient.getUserList(new APIClient.GetUserListCallback() {
            @Override
            public void success(List<User> users_) {
                users = users_;
            }
            @Override
            public void fail(String message) {}
        });
    }

    /**
     * Runs after onCreate, so the CameraPreview built there already exists when its surface
     * callback is registered here.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Without a camera, onCreate made no preview.
        if (mPreview == null) {
            return;
        }

        SurfaceHolder holder = mPreview.getHolder();
        holder.addCallback(this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan);

        // Keep the screen on while scanning.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
        hideSystemUI();

        initializeWidgets();

        // Missing extras leave both ids empty, which selects identification mode.
        Intent intent = getIntent();
        String id = "";
        String auth_id = "";
        if (intent.getExtras() != null) {
            id = intent.getExtras().getString("NAME_KEY", "");
            auth_id = intent.getExtras().getString("AUTH_KEY", "");
        }

        // NAME_KEY set and AUTH_KEY empty gives REGISTER; both set gives VERIFICATION; an empty
        // NAME_KEY gives IDENTIFICATION whatever AUTH_KEY holds.
        FaceScanProgress.ScanMode scanMode = FaceScanProgress.ScanMode.IDENTIFICATION;
        if (!id.isEmpty() && auth_id.isEmpty()) {
            scanMode = FaceScanProgress.ScanMode.REGISTER;
        } else if (!id.isEmpty() && !auth_id.isEmpty()) {
            scanMode = FaceScanProgress.ScanMode.VERIFICATION;
        } else if (id.isEmpty()) {
            scanMode = FaceScanProgress.ScanMode.IDENTIFICATION;
        }

        // Fetched before tryGetUsers, which makes its request through this client.
        apiClient = APIClientFactory.getApiClient();

        mScanProgress = new FaceScanProgress(scanMode);
        mScanProgress.addStatusChangeListener(this);

        mPhotoUploader = new PhotoUploader(this);

        initializeResult();
        tryGetUsers();

        // With no front camera this returns early, so the preview, detector, overlay and
        // orientation listener stay null; onPostCreate and onDestroy check for that.
        mCamera = ScanActivity.getCameraInstance();
        if (mCamera == null) {
            return;
        }
        mCameraParameters = mCamera.getParameters();

        Camera.Size optimalSize = null;
        // Take the first supported preview size not wider than 1280, or the last one.
        List<Camera.Size> sizes = mCameraParameters.getSupportedPreviewSizes();
        // With supported sizes 1920x1080, 1280x720 and 640x480 in that order, the loop stops at
        // 1280x720.
        for (Camera.Size size : sizes) {
            optimalSize = size;
            if (size.width <= 1280)
                break;
        }
        Log.e("TAG", String.format("Optimal Size: [%d, %d]", optimalSize.width, optimalSize.height));

        mDisplayRotation = Util.getDisplayRotation(this);
        mDisplayOrientation = Util.getDisplayOrientation(mDisplayRotation, 0);
        // NV21 is also the format processFrame declares when it wraps each frame for the detector.
        mCameraParameters.setPreviewFormat(ImageFormat.NV21);
        mCameraParameters.setRotation(mDisplayRotation);
        mCameraParameters.setPreviewSize(optimalSize.width, optimalSize.height);
        mCameraParameters.setPreviewFrameRate(15);

        // The camera's display orientation comes from the current display rotation; surfaceChanged
        // repeats this when the surface changes.
        mCamera.setDisplayOrientation(mDisplayOrientation);
        mCamera.setParameters(mCameraParameters);

        // The preview view wraps the opened camera; onPostCreate registers this activity on its
        // holder.
        mPreview = new CameraPreview(this, mCamera);
        preview.addView(mPreview);

        move_textview.setVisibility(View.INVISIBLE);
        done_textview.setVisibility(View.INVISIBLE);
        fake_textview.setVisibility(View.INVISIBLE);
        masked_textview.setVisibility(View.INVISIBLE);


        // Fast mode, with all landmarks and classifications and no contours; the Face objects this
        // produces go to mScanProgress.update.
        FaceDetectorOptions options =
                new FaceDetectorOptions.Builder()
                        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                        .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
                        .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                        .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                        .build();
        faceDetector = FaceDetection.getClient(options);

        // The overlay draws from the same FaceScanProgress that the detection results update, and
        // sits on top of the preview area.
        mFaceView = new FaceOverlayView(this, mScanProgress);
        cameraPreviewAreaLayout.addView(mFaceView);

        // Pushes orientation changes to the overlay; disabled in onDestroy.
        mOrientationEventListener = new SimpleOrientationEventListener(this);
        mOrientationEventListener.enable();

        // A copy of each frame is passed on so the FaceFrame built from it keeps its own bytes
        // while detection runs asynchronously.
        mCamera.setPreviewCallback((data, camera) -> {
            if (faceDetectionFinished) {
                return;
            }
            processFrame(data.clone());
        });
    }

    // Make the activity full screen
    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
    }

    /**
     * Clears only the result field that belongs to the current mode.
     */
    private void initializeResult() {
        if (mScanProgress.getScanMode() == FaceScanProgress.ScanMode.VERIFICATION) {
            verificationResult = false;
        }
        if (mScanProgress.getScanMode() == FaceScanProgress.ScanMode.IDENTIFICATION) {
            identifiedUserId = "";
        }
    }

    /**
     * The toolbar home button goes through onBackPressed so the mode-specific result is still set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * The type of RESULT depends on the mode: a boolean for verification and for registration,
     * which always reports false here, and the identified user id string for identification, which
     * also carries an onBackPressed flag so the caller can tell this exit from another one.
     */
    @Override
    public void onBackPressed() {
        if (mScanProgress.getScanMode() == FaceScanProgress.ScanMode.VERIFICATION) {
            Intent intent = new Intent();
            intent.putExtra("RESULT", verificationResult);
            setResult(Activity.RESULT_OK, intent);
        }
        if (mScanProgress.getScanMode() == FaceScanProgress.ScanMode.IDENTIFICATION) {
            Intent intent = new Intent();
            intent.putExtra("RESULT", identifiedUserId);
            intent.putExtra("onBackPressed", true);
            setResult(Activity.RESULT_OK, intent);
        }
        if (mScanProgress.getScanMode() == FaceScanProgress.ScanMode.REGISTER) {
            Intent intent = new Intent();
            intent.putExtra("RESULT", false);
            setResult(Activity.RESULT_OK, intent);
        }

        finish();
        super.onBackPressed();
    }

    /**
     * The preview callback is cleared before release so no further frame reaches processFrame; the
     * listener and detector exist only when a camera opened, hence the shared check.
     */
    @Override
    protected void onDestroy() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mOrientationEventListener.disable();
            faceDetector.close();
        }
        super.onDestroy();
    }

    /**
     * Posted to the UI thread because the views below may only be changed there and this call can
     * come from any thread that updates the progress.
     */
    @Override
    public void onScanStatusChanged(FaceScanProgress.ScanStatus oldStatus, FaceScanProgress.ScanStatus newStatus) {
        runOnUiThread(() -> {
            if (newStatus == FaceScanProgress.ScanStatus.INITIAL) {
                move_textview.setVisibility(View.INVISIBLE);
                fake_textview.setVisibility(View.INVISIBLE);
                init_textview.setVisibility(View.VISIBLE);
            }
            if (newStatus == FaceScanProgress.ScanStatus.SCANNING) {
                // Coming back from DETECTING shows the initial prompt again; any other way into
                // SCANNING only hides the move and fake prompts.
                if (oldStatus == FaceScanProgress.ScanStatus.DETECTING) {
                    move_textview.setVisibility(View.INVISIBLE);
                    init_textview.setVisibility(View.VISIBLE);
                } else {
                    move_textview.setVisibility(View.INVISIBLE);
                    fake_textview.setVisibility(View.INVISIBLE);
                }
            }
            // DONE hands off to finalizeScan, which runs on the UI thread as part of this posted
            // block.
            if (newStatus == FaceScanProgress.ScanStatus.DONE) {
                move_textview.setVisibility(View.INVISIBLE);
                fake_textview.setVisibility(View.INVISIBLE);
                done_textview.setVisibility(View.INVISIBLE);

                finalizeScan();
            }
        });
    }

    /**
     * Called by PhotoUploader after a registration upload succeeds; the caller receives RESULT
     * true and the activity closes.
     */
    @Override
    public void onFinish() {
        Log.d(TAG, "[FaceRecog] Upload success");
        success_textview.setText("Upload success");
        success_textview.setVisibility(View.INVISIBLE);
        fail_textview.setVisibility(View.INVISIBLE);
        done_textview.setVisibility(View.INVISIBLE);

        Intent intent = new Intent();
        intent.putExtra("RESULT", true);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * The preview size is swapped into these two locals and swapped back in the calls below; for a
     * 1280x720 preview, imageWidth is 720 and imageHeight 1280, so the detector and FaceFrame
     * receive width 1280 and height 720, matching the NV21 buffer layout. The fixed rotation of
     * 270 tells the detector how to turn the frame upright.
     */
    private void processFrame(byte[] previewFrame) {
        int imageWidth = mCameraParameters.getPreviewSize().height;
        int imageHeight = mCameraParameters.getPreviewSize().width;
        int imageFormat = ImageFormat.NV21;

        InputImage image = InputImage.fromByteBuffer(
                ByteBuffer.wrap(previewFrame),
                imageHeight,
                imageWidth,
                /*rotationDegrees*/ 270,
                imageFormat);

        // Counts every preview frame, including those skipped below while a detection is still
        // running, and is passed to mScanProgress.update.
        frameNr++;

        // Keeps at most one detection running; the flag is cleared by the success listener or by
        // the failure listener below.
        if (onProgressingFrame) {
            return;
        }
        onProgressingFrame = true;
        if (faceDetector == null) {
            return;
        }
        faceDetector
                .process(image)
                .addOnSuccessListener(new FaceRecognitionSuccessListener(new FaceFrame(previewFrame, imageHeight, imageWidth)))
                .addOnFailureListener(e -> {
                    Log.e("tag", e.toString());
                    onProgressingFrame = false;
                });
    }
    boolean onProgressingFrame = false;
    int frameNr = 0;

    /**
     * Scales the snapshot so its longer side is at most 320 pixels, compresses it as JPEG at
     * quality 35, and Base64-encodes it; the DEFAULT flag puts line breaks into the output.
     */
    private static String convertSnapshotToString(Bitmap snapshot) {
        Bitmap scaleDown_bitmap = scaleDown(snapshot, 320f);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        scaleDown_bitmap.compress(Bitmap.CompressFormat.JPEG, 35, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Maps the userId field to the id field of the first matching cached user, and returns "-1"
     * when none matches, including when the list has not loaded yet.
     */
    private String getUidFromUserId(String userId) {
        for (User user_: users) {
            if (user_.userId.equals(userId)) {
                return user_.id;
            }
        }
        return "-1";
    }

    /**
     * Sends the user's mapped id, the authorization request id and the encoded centre snapshot;
     * verificationResult becomes true only for a verified face that is not masked.
     */
    private void verifyPhoto(String user_id, String auth_id, Bitmap snapshot) {
        String imageString = convertSnapshotToString(snapshot);
        String uid = getUidFromUserId(user_id);

        Log.d(TAG, "[FaceRecog] Verification requested");

        UserPhoto photo = new UserPhoto();
        photo.userId = uid;
        photo.authReqId = auth_id;
        photo.imgData = imageString;
        apiClient.verifyPhoto(photo, new APIClient.VerifyPhotoCallback() {
            @Override
            public void success(boolean verified, boolean isMasked) {
                verificationResult = verified && !isMasked;
                if (verified && !isMasked) {
                    Log.d(TAG, "[FaceRecog] Verification success");
                    success_textview.setText(getString(R.string.recognition_success));
                    success_textview.setVisibility(View.INVISIBLE);
                    fail_textview.setVisibility(View.INVISIBLE);
                    done_textview.setVisibility(View.INVISIBLE);
                    initialize(getString(R.string.recognition_success));
                } else {
                    Log.d(TAG, "[FaceRecog] Verification failed");
                    success_textview.setVisibility(View.INVISIBLE);
                    fail_textview.setVisibility(View.INVISIBLE);
                    done_textview.setVisibility(View.INVISIBLE);
                    initialize("인증 실패");
                }

                // TODO: message change
                if (isMasked) {
                    initialize("마스크를 벗고 인증해주세요");
                }
            }
            // A network failure does not restart the scan: it returns RESULT false and closes the
            // activity.
            @Override
            public void fail() {
                Log.d(TAG, "[FaceRecog] Verification failed -- network issue");
                success_textview.setVisibility(View.INVISIBLE);
                fail_textview.setVisibility(View.VISIBLE);
                done_textview.setVisibility(View.INVISIBLE);

                // result back!
                verificationResult = false;
                Intent intent = new Intent();
                intent.putExtra("RESULT", false);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * The server answers with a user's id field; the user list is fetched again so that id can be
     * matched to the user's userId, which is stored as the result and passed to openGate.
     */
    private void identifyPhoto(Bitmap snapshot) {
        Log.d(TAG, "identifyPhoto");
        String imageString = convertSnapshotToString(snapshot);

        AuthPhoto photo = new AuthPhoto();
        photo.imgData = imageString;
        apiClient.identifyPhoto(photo, new APIClient.IdentifyPhotoCallback() {
            @Override
            public void success(String userId, boolean isMasked) {
                // A masked face clears the result and restarts the scan without looking up the
                // user.
                if (isMasked) {
                    identifiedUserId = "";
                    fail_textview.setVisibility(View.INVISIBLE);
                    success_textview.setVisibility(View.INVISIBLE);
                    done_textview.setVisibility(View.INVISIBLE);
                    initialize(getString(R.string.masked));
                    return;
                }

                apiClient.getUserList(new APIClient.GetUserListCallback() {
                    @Override
                    public void success(List<User> users_) {
                        users = users_;
                        // On a match this path does not call initialize itself; the gate request
                        // callbacks do that, so the scan restarts only after the gate answers.
                        for (User user: users) {
                            if(user.id.equals(userId)) {
                                Log.d(TAG, "[FaceRecog] Identification success: " + user.name);
                                success_textview.setVisibility(View.INVISIBLE);
                                success_textview.setText("User: " + user.name);
                                fail_textview.setVisibility(View.INVISIBLE);
                                done_textview.setVisibility(View.INVISIBLE);

                                identifiedUserId = user.userId;
                                Log.d(TAG, "[FaceRecog] userId: " + identifiedUserId);
                                openGate(user.userId);
                                return;
                            }
                        }
                        // No user in the fresh list has the returned id, so it counts as a failed
                        // recognition and the scan restarts.
                        identifiedUserId = "";
                        Log.d(TAG, "[FaceRecog] Identification failed");
                        fail_textview.setVisibility(View.INVISIBLE);
                        success_textview.setVisibility(View.INVISIBLE);
                        done_textview.setVisibility(View.INVISIBLE);
                        initialize(getString(R.string.recognition_fail));
                    }
                    @Override
                    public void fail(String message) {
                        identifiedUserId = "";
                        Log.d(TAG, "[FaceRecog] Identification failed");
                        fail_textview.setVisibility(View.INVISIBLE);
                        success_textview.setVisibility(View.INVISIBLE);
                        done_textview.setVisibility(View.INVISIBLE);
                        initialize(getString(R.string.recognition_fail));
                    }
                });
            }
            @Override
            public void fail() {
                Log.d(TAG, "[FaceRecog] Identification failed -- network issue");
                fail_textview.setVisibility(View.INVISIBLE);
                success_textview.setVisibility(View.INVISIBLE);
                done_textview.setVisibility(View.INVISIBLE);
                initialize(getString(R.string.recognition_fail));
            }
        });
    }

    /**
     * Shows the message at once, then 1000 ms later clears it and identifiedUserId and sets the
     * status to INITIAL, which reaches onScanStatusChanged and starts a new scan. The no-argument
     * Handler uses the calling thread's Looper, so the delayed work is still posted to the UI
     * thread.
     */
    void initialize(String msg) {
        init_textview.setText(msg);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        init_textview.setText("");
                        identifiedUserId = "";
                        mScanProgress.onStatusChanged(FaceScanProgress.ScanStatus.INITIAL);
                    }
                });
            }
        }, 1000);
    }

    /**
     * Two chained requests: first the secret key for "gate", then the signed gate call made from
     * it; every outcome of either request ends in initialize, which restarts the scan.
     */
    void openGate(String userId) {
        Call<WalletSecretKeyModel> call = RestfulAdapter.getInstance("https://wallet.example")
                .getSecretKey("gate");

        call.enqueue(new Callback<WalletSecretKeyModel>() {
            @Override
            public void onResponse(Call<WalletSecretKeyModel> call, Response<WalletSecretKeyModel> response) {
                Log.d(TAG, "isSuccessful : " + response.isSuccessful());
                if (response.isSuccessful()) {
                    // The HTTP call can succeed while the body carries a code other than "200";
                    // the body's own message is then shown.
                    if (response.body().getCode().equals("200")) {
                        String secretKey = response.body().getData().getSkey();

                        String mac_addr = "b8:27:eb:70:74:76";
                        Uri.Builder builder = new Uri.Builder();
                        builder.appendQueryParameter("method", "solution_gate_facerecog")
                                .appendQueryParameter("mac_addr", mac_addr)
                                .appendQueryParameter("userkey", userId);
                        // Drop the leading '?' of the built query string
                        String query = builder.build().toString().substring(1);

                        String jwtToken = getJwt(query, secretKey);

                        solution_gate(jwtToken);

                    } else {
                        initialize(response.body().getMessage());
                    }
                } else {
                    // Uses the body's message when one was parsed and otherwise the HTTP status
                    // message.
                    initialize(response.body() != null ? response.body().getMessage() : response.message());
                }
            }

            @Override
            public void onFailure(Call<WalletSecretKeyModel> call, Throwable t) {
                Log.e("getSecretKey_onFailure", "getMessage : " + t.getMessage());
                initialize("응답이 없습니다.");
            }

            // Sends the signed token; success and failure alike show a message and restart the
            // scan through initialize.
            @SuppressLint("LongLogTag")
            void solution_gate(final String jwtToken) {
                Call<WalletPaymentModel> call = RestfulAdapter.getInstance("https://wallet.example")
                        .callWallet("gate", jwtToken);

                call.enqueue(new Callback<WalletPaymentModel>() {
                    @Override
                    public void onResponse(Call<WalletPaymentModel> call, Response<WalletPaymentModel> response) {
                        Log.d(TAG, "isSuccessful : " + response.isSuccessful());
                        initialize(response.body() != null ? response.body().getMessage() : response.message());
                    }

                    @Override
                    public void onFailure(Call<WalletPaymentModel> call, Throwable t) {
                        Log.e("solution_gate_onFailure", "getMessage : " + t.getMessage());
                        initialize("응답이 없습니다.");
                    }
                });
            }
        });
    }

    /**
     * The nonce is the current time in milliseconds as a string, the query claim holds the query
     * string from openGate, and the token is signed with HS256 using the secret key's bytes in the
     * platform default charset.
     */
    String getJwt(String query, String secretKey) {
        long id = System.currentTimeMillis();
        return Jwts.builder()
                .setHeaderParam("typ", "JWT")
                .claim("nonce", String.valueOf(id))
                .claim("query", query)
                .signWith(
                        SignatureAlgorithm.HS256,
                        secretKey.getBytes()
                )
                .compact();
    }

    /**
     * Collects snapshots from CENTER's value up to but not including NONE, in enum order, and
     * hands them to the caller as SNAPSHOT with RESULT true without uploading anything. The
     * counter indexes values(), so it relies on each direction's getValue equalling its position
     * in the enum.
     */
    private void finishRegisterScan() {
        List<String> cacheScans = new LinkedList<>();
        for (int i = FaceScanProgress.ScanDirection.CENTER.getValue(); i < FaceScanProgress.ScanDirection.NONE.getValue(); i++) {
            Bitmap snapshotBitmap = FaceUtil.getSnapshot(mScanProgress, FaceScanProgress.ScanDirection.values()[i]);
            String imageString = convertSnapshotToString(snapshotBitmap);
            cacheScans.add(imageString);
        }

        Intent intent = new Intent();
        intent.putExtra("RESULT", true);
        intent.putExtra("SNAPSHOT", cacheScans.toArray(new String[0]));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
    /**
     * Reads the extras again because the ids were local to onCreate.
     */
    private void finalizeScan() {
        Log.d(TAG, "finalizeScan");

        Intent intent = getIntent();
        String id = "";
        String auth_id = "";
        if (intent.getExtras() != null) {
            id = intent.getExtras().getString("NAME_KEY", "");
            auth_id = intent.getExtras().getString("AUTH_KEY", "");
        }

        if (mScanProgress.getScanMode() == FaceScanProgress.ScanMode.REGISTER) {
            // An id of "-1" returns the snapshots to the caller; any other id uploads them under
            // that id, and PhotoUploader then reports through onFinish.
            if (id.equals("-1")) {
                finishRegisterScan();
            } else {
                List<String> snapshots = new LinkedList<>();
                // Starts at index 0 rather than at CENTER's value and takes every direction before
                // NONE.
                for (int i = 0; i < FaceScanProgress.ScanDirection.NONE.getValue(); i++) {
                    Bitmap snapshot = FaceUtil.getSnapshot(mScanProgress, FaceScanProgress.ScanDirection.values()[i]);
                    String imageString = convertSnapshotToString(snapshot);
                    snapshots.add(imageString);
                }

                mPhotoUploader.upload(id, snapshots.toArray(new String[0]));
            }
        } else if (mScanProgress.getScanMode() == FaceScanProgress.ScanMode.VERIFICATION) {
            // Verification and identification each send only the CENTER snapshot.
            Bitmap snapshotBitmap = FaceUtil.getSnapshot(mScanProgress, FaceScanProgress.ScanDirection.CENTER);
            verifyPhoto(id, auth_id, snapshotBitmap);

        } else if (mScanProgress.getScanMode() == FaceScanProgress.ScanMode.IDENTIFICATION) {
            Bitmap snapshotBitmap = FaceUtil.getSnapshot(mScanProgress, FaceScanProgress.ScanDirection.CENTER);
            identifyPhoto(snapshotBitmap);
        }
    }

    /**
     * Keeps the aspect ratio and shrinks only; for 640x480 with a limit of 320 the ratio is
     * min(0.5, 0.667) = 0.5, giving 320x240, while an image that already fits is returned
     * unchanged.
     */
    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize) {
        float ratio = Math.min(
                maxImageSize / realImage.getWidth(),
                maxImageSize / realImage.getHeight());
        if (ratio >= 1.0)
            return realImage;
        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());

        return Bitmap.createScaledBitmap(realImage, width,
                height, true);
    }

    private static final int REQUEST_CAMERA_PERMISSION = 200;

    /**
     * A granted write permission leads to the camera permission request; a denied one shows a
     * toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        switch (requestCode) {
            case REQUEST_WRITE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[] {Manifest.permission.CAMERA},
                            REQUEST_CAMERA_PERMISSION);

                } else {
                    Toast.makeText(this, "Permission Denied!", Toast.LENGTH_SHORT)
                            .show();
                }
                break;

            case REQUEST_CAMERA_PERMISSION:
                if (grantResults.length > 0) {
                    boolean cameraAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                }
                break;
        }
    }

    /**
     * Opens a camera whose facing is CAMERA_FACING_FRONT and returns it; when none opens,
     * including when opening throws, null is returned.
     */
    public static Camera getCameraInstance() {
        Camera c = null;
        try {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            int cameraCount = Camera.getNumberOfCameras();
            for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
                Camera.getCameraInfo( camIdx, cameraInfo );
                if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
                    try {
                        c = Camera.open( camIdx );
                    } catch (RuntimeException e) {
                    }
                }
            }

        }
        catch (Exception e) {
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }

    // surface callbacks for camera preview

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
    }

    /**
     * Display rotation may have changed since onCreate, so the camera and overlay orientation are
     * derived again; the overlay is null when onCreate stopped early.
     */
    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
        if (holder.getSurface() == null){
            // preview surface does not exist
            return;
        }

        mDisplayRotation = Util.getDisplayRotation(this);
        mDisplayOrientation = Util.getDisplayOrientation(mDisplayRotation, 0);
        mCamera.setDisplayOrientation(mDisplayOrientation);
        if (mFaceView != null) {
            mFaceView.setDisplayOrientation(mDisplayOrientation);
        }
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {

    }

    /**
     * Tracks the device orientation and tells the overlay how far to rotate face bounds to match
     * the preview.
     */
    private class SimpleOrientationEventListener extends OrientationEventListener {
        public SimpleOrientationEventListener(Context context) {
            super(context, SensorManager.SENSOR_DELAY_NORMAL);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // ORIENTATION_UNKNOWN comes in when the device lies flat, and it is skipped so the
            // last known orientation stays.
            if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return;
            mOrientation = Util.roundOrientation(orientation, mOrientation);
            // When the screen is unlocked, display rotation may change. Always
            // calculate the up-to-date orientationCompensation.
            int orientationCompensation = mOrientation
                    + Util.getDisplayRotation(ScanActivity.this);
            // The overlay is updated only on change; for example, a device orientation of 90 with
            // display rotation 0 sends 90, and further readings that round to 90 send nothing.
            if (mOrientationCompensation != orientationCompensation) {
                mOrientationCompensation = orientationCompensation;
                mFaceView.setOrientation(mOrientationCompensation);
            }
        }
    }

    /**
     * Carries the frame that was sent to the detector, so the progress sees the faces together
     * with the exact bytes they came from.
     */
    class FaceRecognitionSuccessListener implements OnSuccessListener<List<Face>> {
        private FaceFrame mFrame;

        public FaceRecognitionSuccessListener(FaceFrame frame) {
            mFrame = frame;
        }

        @Override
        public void onSuccess(List<Face> faces) {
            // Only the first detected face is used; with no face, null still goes to update so the
            // progress can react to the face being gone.
            Face majorFace = null;
            if (faces.size() > 0) {
                majorFace = faces.get(0);
            }
            mScanProgress.update(majorFace, frameNr, mFrame);
            mFaceView.update();
            if (majorFace == null) {

                onProgressingFrame = false;
                return;
            }
            onProgressingFrame = false;
        }

    }
}

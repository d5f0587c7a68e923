// The host's part: what a phone gives the app and Robolectric lacks, set up where the app is
// started (StartApp and the tests). It starts the face server and wallet service stand-ins on
// this machine unless facerecog.server.url points elsewhere, gives Robolectric's shadow camera a
// front camera, runs ML Kit's init provider as a phone does at app start, creates the scan
// screen's preview surface and delivers camera frames to it.
package com.dralezo.facerecog.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.dralezo.facerecog.client.R;
import com.dralezo.facerecog.client.activity.ScanActivity;
import com.google.mlkit.common.internal.MlKitInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.function.BooleanSupplier;

public final class Phone {
    private static FaceServer faceServer;
    private static WalletService walletService;
    private static boolean mlKitStarted;

    /** Sets up the phone; call it before the app starts. */
    public static void start() throws IOException {
        if (System.getProperty("facerecog.server.url") == null) {
            faceServer = new FaceServer(0);
            walletService = new WalletService(0);
            System.setProperty("facerecog.server.url", "http://127.0.0.1:" + faceServer.getPort() + "/api/");
            System.setProperty("facerecog.wallet.url", "http://127.0.0.1:" + walletService.getPort() + "/");
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(0, info);
        // The provider runs once per process; Robolectric keeps ML Kit's state between tests.
        if (!mlKitStarted) {
            Robolectric.setupContentProvider(MlKitInitProvider.class, "com.dralezo.facerecog.mlkitinitprovider");
            mlKitStarted = true;
        }
    }

    /** The wallet service stand-in started here, or null where another one is used. */
    public static WalletService wallet() { return walletService; }

    /** The face server stand-in started here, or null where another one is used. */
    public static FaceServer faceServer() { return faceServer; }

    /** The window system creates the scan screen's preview surface, which starts the preview. */
    public static void createSurface(ScanActivity scan) {
        ViewGroup preview = scan.findViewById(R.id.camera_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) preview.getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(android.graphics.PixelFormat.OPAQUE, preview.getWidth(), preview.getHeight());
    }

    /** The scan screen's camera; its preview size is the frames' size. */
    public static Camera camera(ScanActivity scan) {
        return ReflectionHelpers.getField(scan, "mCamera");
    }

    /** The previewing camera delivers a frame, then the main thread runs what that posted. */
    public static void frame(ScanActivity scan, byte[] nv21) {
        Camera camera = camera(scan);
        if (shadowOf(camera).isPreviewing()) {
            shadowOf(camera).invokePreviewCallback(nv21);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds, for at most ten seconds. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        return false;
    }
}

package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.lansara.kids.toddlers.cuteKittenDaycare.R;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/** Opens the camera screen the way the game does, with Robolectric as the Android host. */
public final class CameraScreen {

    public static File writePng(File file, int width, int height) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A new ARGB_8888 bitmap of the given size is written as PNG; PNG is lossless, so the
            // quality of 100 has no effect, and try-with-resources closes the stream even if
            // compress throws.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The same file is returned so callers can pass the call straight on as a File.
        return file;
    }

    /** The game beneath, its Girl.png (200x100) when {@code girl}, two cameras, then CameraActivity. */
    public static ActivityController<CameraActivity> open(String fileName, boolean girl, boolean cameraGranted)
            throws IOException {
        // The game activity is set up first, so its onCreate has put it in Cocos2dxActivity.me
        // before CameraActivity starts.
        Robolectric.buildActivity(Cocos2dxActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();
        if (girl) {
            writePng(new File(app.getFilesDir(), "Girl.png"), 200, 100);
        }
        // Camera 0 faces back at 90 degrees and camera 1 faces front at 270; both must be
        // registered before CameraActivity's setup reads camera info.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // Without this grant the shadow application leaves CAMERA denied.
        if (cameraGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        Intent intent = new Intent(app, CameraActivity.class);
        // A null fileName adds no extra at all, rather than an empty one.
        if (fileName != null) {
            intent.putExtra("fileName", fileName);
        }
        // setup drives the activity through create, start and resume.
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        // what Android takes from the manifest's screenOrientation
        controller.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return controller;
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** The live preview, once the system has made its surface and given it the parent's size. */
    public static CameraPreview surfaceReady(CameraActivity activity) {
        // The preview is found by position: the first child of lay_main's first child, so
        // reordering that layout breaks the cast.
        ViewGroup cameraLayout = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.lay_main)).getChildAt(0);
        CameraPreview preview = (CameraPreview) cameraLayout.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Each callback registered on the fake holder is told the surface exists, as the system
        // would do.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The size passed is whatever the camera layout measures at this moment.
        holder.emitSurfaceChanged(PixelFormat.OPAQUE, cameraLayout.getWidth(), cameraLayout.getHeight());
        // Runs the main-thread work that the callbacks posted before the preview is handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return preview;
    }

    /** A button press, once the lock that the previous press put on the buttons (3 seconds) is over. */
    public static void tap(CameraActivity activity, int buttonId) {
        // Moves the main looper's clock forward and runs any delayed tasks that fall due; this
        // happens even before a first press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        activity.findViewById(buttonId).performClick();
    }

    /**
     * Private, so the class only serves its static helpers.
     */
    private CameraScreen() {
    }
}

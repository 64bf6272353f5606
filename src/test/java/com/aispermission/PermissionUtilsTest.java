/*
 * Checks the gallery and camera permission flows of the camera screen under Robolectric. The
 * permission prompt is answered by replying to the started request intent. The picker is
 * recognised by its pick intent, and a picked file is fed back as its result so the shown image
 * can be compared.
 */
package com.aispermission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.lansara.kids.toddlers.cuteKittenDaycare.R;

import org.cocos2dx.cpp.CameraActivity;
import org.cocos2dx.cpp.CameraScreen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {

    /**
     * The single storage permission that the requests and answers use.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE};

    /** The system's permission screen answers. */
    private static void answer(CameraActivity activity, int result) {
        // Robolectric records a requestPermissions call as a started activity carrying this
        // action.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        // Replying to that request with names and results delivers the answer to the activity as
        // the system would.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    private static Intent pickerStarted(CameraActivity activity) {
        // The gallery opens as a pick on external images, awaiting a result.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, started.intent.getData());
        return started.intent;
    }

    @Test
    public void galleryShowsThePickedImage() throws Exception {
        // Granted up front, so tapping the gallery opens the picker with no prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        CameraActivity activity = CameraScreen.open(null, true, true).get();
        CameraScreen.tap(activity, R.id.ivGallery);
        Intent picker = pickerStarted(activity);
        // Writes a 90x60 PNG to pick.
        File picked = CameraScreen.writePng(new File(activity.getFilesDir(), "picked.png"), 90, 60);
        // The picker's reply carries that file's URI.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        ImageView foreground = activity.findViewById(R.id.ivForeGround);
        // Waits up to 500 rounds of 10 ms, running posted main-thread work each round, until the
        // picture is shown.
        for (int i = 0; i < 500 && foreground.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The shown bitmap keeps the picked file's 90x60 size.
        assertEquals(90, ((BitmapDrawable) foreground.getDrawable()).getBitmap().getWidth());
        assertEquals(60, ((BitmapDrawable) foreground.getDrawable()).getBitmap().getHeight());
        // After a pick, the screen shows the picture and Done and hides Capture.
        assertEquals(View.VISIBLE, foreground.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivDone).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ivCapture).getVisibility());
    }

    @Test
    public void storageIsAskedForAndTheAnswerDecidesWhetherThePickerOpens() throws Exception {
        CameraActivity activity = CameraScreen.open(null, true, true).get();
        CameraScreen.tap(activity, R.id.ivGallery);
        // Storage isn't granted here, so the tap asks for it.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code that the answer is matched by.
        assertEquals(9, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);
        answer(activity, PackageManager.PERMISSION_DENIED);
        // After a denied answer, nothing is started, so no picker opens.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Still not granted, so the second tap asks again.
        CameraScreen.tap(activity, R.id.ivGallery);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        Intent picker = pickerStarted(activity);

        // a cancelled pick changes nothing
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, activity.findViewById(R.id.ivForeGround).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivCapture).getVisibility());
    }

    @Test
    public void cameraIsAskedForOnlyWhenMissing() throws Exception {
        // With the third argument false, the screen opens without the camera permission and
        // requests it.
        CameraActivity withoutCamera = CameraScreen.open(null, true, false).get();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(withoutCamera).getLastRequestedPermission().requestedPermissions);

        // With the camera granted, no request is made at all.
        CameraActivity withCamera = CameraScreen.open(null, true, true).get();
        assertNull(shadowOf(withCamera).getLastRequestedPermission());
    }
}

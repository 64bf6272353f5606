/*
 * Checks that the gallery button's storage-rationale dialog shows the message for the default
 * locale, with Italian expecting the English text. It also checks that the permission request is
 * sent only after OK, with request code 9. The default locale is changed inside the test and
 * restored after it.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.cocos2dx.cpp.CameraActivity;
import org.cocos2dx.cpp.CameraScreen;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AISMultiLanguageTest {

    /**
     * Captured when JUnit creates the test instance, before the test changes the default.
     */
    private final Locale deviceLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(deviceLocale);
    }

    @Test
    public void storageRationaleDialogSpeaksTheDeviceLanguage() throws Exception {
        // The screen opens with no fileName extra, with Girl.png written and with the camera
        // granted.
        CameraActivity activity = CameraScreen.open(null, true, true).get();
        shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        // Each row pairs a language tag with the string resource expected in the dialog.
        Object[][] cases = {{"en", R.string.message_english}, {"fr", R.string.message_french},
                {"ja", R.string.message_japanese}, {"it", R.string.message_english}};
        for (Object[] c : cases) {
            Locale.setDefault(new Locale((String) c[0]));
            // The last request is kept so later asserts can compare by identity whether a new
            // request was made.
            ShadowActivity.PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
            CameraScreen.tap(activity, com.lansara.kids.toddlers.cuteKittenDaycare.R.id.ivGallery);
            // The newest dialog is the one this loop's tap opened.
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString((Integer) c[1]), shadowOf(dialog).getMessage().toString());
            // the request waits for the dialog's OK
            assertSame(before, shadowOf(activity).getLastRequestedPermission());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the work posted by the OK click before the request is inspected.
            shadowOf(Looper.getMainLooper()).idle();
            assertNotSame(before, shadowOf(activity).getLastRequestedPermission());
            assertEquals(9, shadowOf(activity).getLastRequestedPermission().requestCode);
        }
    }
}

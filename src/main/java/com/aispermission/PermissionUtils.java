/*
 * Routes storage permission answers to per-request listeners and asks for the camera permission.
 * requestPermission answers at once when storage is already granted. Otherwise it stores the
 * listener under its request code and asks, after a rationale dialog when the system wants one.
 * The activity passes the system's answer to onRequestPermissionsResult, which removes the
 * listener and calls it.
 */
package com.aispermission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.SparseArray;

public class PermissionUtils {

    public interface OnRequestedPermissionListener {
        void onPermissionResult(int requestCode, boolean isPermissionGranted);
    }

    private static final int REQUEST_CAMERA = 1;
    /**
     * One pending listener per request code; asking again under the same code replaces the earlier
     * one.
     */
    private static final SparseArray<OnRequestedPermissionListener> listeners = new SparseArray<>();

    /** Asks for the storage permission that reading a picked image needs; the answer reaches {@code listener}. */
    public static void requestPermission(final Activity activity, final int requestCode, String message,
                                         OnRequestedPermissionListener listener) {
        final String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
        if (activity.checkSelfPermission(permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            // Called synchronously and nothing is stored, so no later result call is expected.
            listener.onPermissionResult(requestCode, true);
            return;
        }
        // Stored before asking, so the answer finds it whenever it arrives.
        listeners.put(requestCode, listener);
        if (activity.shouldShowRequestPermissionRationale(permissions[0])) {
            new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The system prompt follows only after the user confirms the
                            // explanation.
                            activity.requestPermissions(permissions, requestCode);
                        }
                    })
                    .show();
        } else {
            activity.requestPermissions(permissions, requestCode);
        }
    }

    /** Asks for the camera permission when it is not granted yet. */
    public static void verifyPermission(Activity activity) {
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    /** The activity hands the user's answer on here. */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        OnRequestedPermissionListener listener = listeners.get(requestCode);
        if (listener != null) {
            // Removed before the call, so each listener fires at most once.
            listeners.remove(requestCode);
            // An empty grantResults, as from a cancelled prompt, counts as denied.
            listener.onPermissionResult(requestCode,
                    grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }
}

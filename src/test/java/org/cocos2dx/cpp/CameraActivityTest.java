/*
 * Exercises the camera screen end to end under Robolectric, with shadowed cameras, media players,
 * toasts, logs and async tasks. Each test opens the screen through CameraScreen and waits for the
 * preview surface where the camera matters. It then presses buttons and checks the cameras, views,
 * saved PNG, AndroidJNI log entries and whether the activity finishes. Async tasks run inline or
 * on a joined thread, so a save completes before the assertions.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.lansara.kids.toddlers.cuteKittenDaycare.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    @After
    public void resetAsyncTasks() {
        // The executor override is static, so each test ends by restoring the default.
        ShadowPausedAsyncTask.reset();
    }

    /**
     * The cast holds only for views showing a BitmapDrawable.
     */
    private static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis, running what falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void opensWithPreviewOfCamera0AndGirlOverlay() throws Exception {
        // Opens with file name Kitty.png; the second argument true provides the 200x100 picture
        // checked below.
        CameraActivity activity = CameraScreen.open("Kitty.png", true, true).get();
        int[] ids = {R.id.lay_main, R.id.lay_image, R.id.customImageView, R.id.ivForeGround, R.id.lay_back_switch,
                R.id.lay_capture_gallery, R.id.lay_done, R.id.ivBack, R.id.ivSwitchCamera, R.id.ivGallery,
                R.id.ivCapture, R.id.ivDone, R.id.ivCam1, R.id.ivCam2, R.id.ivCam3};
        for (int id : ids) {
            assertNotNull(activity.findViewById(id));
        }
        // Returns the preview once its surface callbacks have run, so the camera is previewing.
        CameraPreview preview = CameraScreen.surfaceReady(activity);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(preview.mCamera).isPreviewing());
        assertEquals(90, shadowOf(preview.mCamera).getDisplayOrientation());
        View parent = (View) preview.getParent();
        // NoBlank: the preview is at least as large as its parent in both directions.
        assertTrue(preview.getWidth() >= parent.getWidth() && preview.getHeight() >= parent.getHeight());
        Bitmap girl = shown((ImageView) activity.findViewById(R.id.customImageView));
        assertEquals(200, girl.getWidth());
        assertEquals(100, girl.getHeight());
    }

    @Test
    public void opensWithoutGirlPng() throws Exception {
        CameraActivity activity = CameraScreen.open(null, false, true).get();
        assertNull(((ImageView) activity.findViewById(R.id.customImageView)).getDrawable());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noBlankCoversWideAndTallParents() throws Exception {
        CameraPreview preview = CameraScreen.surfaceReady(CameraScreen.open(null, true, true).get());
        // The preview size that surfaceChanged chose.
        Camera.Size size = preview.mCamera.getParameters().getPreviewSize();
        // portrait: the preview's width on screen is the camera's height
        float aspect = (float) size.height / size.width;
        int[][] parents = {{1000, 300}, {300, 1000}};
        for (int[] parent : parents) {
            // onMeasure reads only the sizes, so AT_MOST is handled here like an exact size.
            preview.measure(View.MeasureSpec.makeMeasureSpec(parent[0], View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(parent[1], View.MeasureSpec.AT_MOST));
            int width = preview.getMeasuredWidth();
            int height = preview.getMeasuredHeight();
            // The preview covers the parent, matches it exactly in one direction and overflows in
            // the other, e.g. 1000 wide in the 1000x300 parent.
            assertTrue(width >= parent[0] && height >= parent[1]);
            assertTrue(width == parent[0] || height == parent[1]);
            assertEquals(aspect, (float) width / height, 0.01f);
        }
    }

    @Test
    public void switchCameraTogglesBetween0And1() throws Exception {
        ActivityController<CameraActivity> controller = CameraScreen.open(null, true, true);
        CameraActivity activity = controller.get();
        // The back camera, previewing.
        Camera back = CameraScreen.surfaceReady(activity).mCamera;
        // Switching releases camera 0 and opens camera 1 in a preview, as the assertions below
        // check.
        activity.findViewById(R.id.ivSwitchCamera).performClick();
        CameraPreview front = CameraScreen.surfaceReady(activity);
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(front.mCamera).isPreviewing());
        assertEquals(90, shadowOf(front.mCamera).getDisplayOrientation());
        Camera frontCamera = front.mCamera;

        CameraScreen.tap(activity, R.id.ivSwitchCamera);
        CameraPreview backAgain = CameraScreen.surfaceReady(activity);
        assertTrue(shadowOf(frontCamera).isReleased());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // Switching back opens camera 0 as a new Camera object, not the released one.
        assertNotSame(back, backAgain.mCamera);
        Camera backAgainCamera = backAgain.mCamera;
        assertTrue(shadowOf(backAgainCamera).isPreviewing());

        // Pausing the activity releases the camera in use.
        controller.pause();
        assertTrue(shadowOf(backAgainCamera).isReleased());
    }

    private static CameraActivity captured(String fileName) throws Exception {
        CameraActivity activity = CameraScreen.open(fileName, true, true).get();
        CameraScreen.surfaceReady(activity);
        // the camera's frame: a 160x120 landscape picture
        ShadowBitmapFactory.provideWidthAndHeightHints(Uri.EMPTY, 160, 120);
        activity.findViewById(R.id.ivCapture).performClick();
        return activity;
    }

    @Test
    public void captureShowsRotatedPictureAndDoneButton() throws Exception {
        CameraActivity activity = captured(null);
        ImageView foreground = activity.findViewById(R.id.ivForeGround);
        assertEquals(View.VISIBLE, foreground.getVisibility());
        // The landscape 160x120 frame is shown turned to portrait, as 120x160.
        assertEquals(120, shown(foreground).getWidth());
        assertEquals(160, shown(foreground).getHeight());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivDone).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ivCapture).getVisibility());
        // While the shot is shown, Capture and Gallery are hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ivGallery).getVisibility());

        // a camera that couldn't open (permission denied): capture does nothing
        CameraActivity noCamera = CameraScreen.open(null, true, false).get();
        // Clearing mCamera after the surface is ready makes the capture find no camera.
        CameraScreen.surfaceReady(noCamera).mCamera = null;
        noCamera.findViewById(R.id.ivCapture).performClick();
        assertEquals(View.GONE, noCamera.findViewById(R.id.ivForeGround).getVisibility());
        assertEquals(View.VISIBLE, noCamera.findViewById(R.id.ivCapture).getVisibility());
    }

    @Test
    public void doneSavesTwoThirdsPngAndCallsTheGameBack() throws Exception {
        // Async tasks run inline on the calling thread, so the save finishes before idle returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Pairs of the file name given to the screen and the file expected; an empty or null name
        // falls back to Camera_Screen_Full_main.png.
        String[][] cases = {{"Kitty.png", "Kitty.png"}, {"", "Camera_Screen_Full_main.png"},
                {null, "Camera_Screen_Full_main.png"}};
        for (String[] c : cases) {
            // Logs are cleared for each case, so the count below sees only this case.
            ShadowLog.clear();
            CameraActivity activity = captured(c[0]);
            View main = activity.findViewById(R.id.lay_main);
            File saved = new File(activity.getFilesDir(), c[1]);
            // Removes a file from an earlier case, so a stale file can't pass the check.
            saved.delete();
            activity.findViewById(R.id.ivDone).performClick();
            // Runs what the save posts back to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            Bitmap png = BitmapFactory.decodeFile(saved.getPath());
            // The PNG is two thirds of lay_main in each direction, with integer division: 1080
            // gives 720.
            assertEquals(main.getWidth() * 2 / 3, png.getWidth());
            assertEquals(main.getHeight() * 2 / 3, png.getHeight());
            // Exactly one AndroidJNI log entry per save.
            assertEquals(1, ShadowLog.getLogsForTag("AndroidJNI").size());
            assertTrue(activity.isFinishing());
        }

        // a file that can't be written: the save runs on a thread of its own, as on a device
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread thread = new Thread(task);
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        ShadowLog.clear();
        // A folder that doesn't exist makes the write fail.
        CameraActivity activity = captured("no such folder/Kitty.png");
        activity.findViewById(R.id.ivDone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The failed write shows a toast, still logs once and still finishes the activity.
        assertEquals("device issue", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowLog.getLogsForTag("AndroidJNI").size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backButtonAndSystemBackCloseWithoutSaving() throws Exception {
        ShadowLog.clear();
        CameraActivity activity = CameraScreen.open(null, true, true).get();
        activity.findViewById(R.id.ivBack).performClick();
        assertTrue(activity.isFinishing());

        CameraActivity second = CameraScreen.open(null, true, true).get();
        // A full system back press: down, then up.
        second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(second.isFinishing());
        // Runs pending work, so any posted save would have taken place.
        shadowOf(Looper.getMainLooper()).idle();
        // Neither way of closing wrote the default PNG or logged to AndroidJNI.
        assertFalse(new File(activity.getFilesDir(), "Camera_Screen_Full_main.png").exists());
        assertTrue(ShadowLog.getLogsForTag("AndroidJNI").isEmpty());
    }

    @Test
    public void buttonPressPlaysTapSoundAndDisablesButtonFor3Seconds() throws Exception {
        List<DataSource> played = new ArrayList<>();
        List<MediaPlayer> players = new ArrayList<>();
        // Records each data source played and reports a 1000 ms clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        // Collects every MediaPlayer created, so its state can be read.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        CameraActivity activity = CameraScreen.open(null, true, true).get();
        View button = activity.findViewById(R.id.ivSwitchCamera);
        button.performClick();
        assertFalse(button.isEnabled());
        // One tap sound per press.
        assertEquals(1, played.size());
        // Lets the player start on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        // Still disabled after 2.9 s, and enabled once 3 s have passed.
        idle(2900);
        assertFalse(button.isEnabled());
        idle(100);
        assertTrue(button.isEnabled());
    }
}

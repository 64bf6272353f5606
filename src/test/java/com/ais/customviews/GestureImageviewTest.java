/*
 * Drives the gesture view on the opened camera screen with synthetic touch events and reads its
 * image matrix back. Helpers turn drags and pinches into event sequences and express scale as
 * zoom, the matrix scale divided by the fit scale. The tests check dragging, pinching, the zoom
 * limits, the refusal of moves that leave too little inside, and placement when the bitmap is
 * replaced.
 */
package com.ais.customviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.lansara.kids.toddlers.cuteKittenDaycare.R;

import org.cocos2dx.cpp.CameraScreen;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GestureImageviewTest {

    private GestureImageview view;
    private long time;

    @Before
    public void openScreen() throws Exception {
        view = CameraScreen.open(null, true, true).get().findViewById(R.id.customImageView);
    }

    /**
     * The nine matrix entries, read by Matrix index constants such as MTRANS_X.
     */
    private static float[] values(GestureImageview view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values;
    }

    /** 1 when the picture is fitted inside the view. */
    private static float zoom(GestureImageview view) {
        Drawable picture = view.getDrawable();
        float fit = Math.min(view.getWidth() / (float) picture.getIntrinsicWidth(),
                view.getHeight() / (float) picture.getIntrinsicHeight());
        // A fit of 2 and a matrix scale of 3 give zoom 1.5.
        return values(view)[Matrix.MSCALE_X] / fit;
    }

    private void touch(int action, float... xy) {
        // xy holds one x, y pair per finger; pointer ids are 0, 1, ... in that order.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Event times rise by 20 ms, so each event comes after the one before.
        time += 20;
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    private void drag(float dx, float dy) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        // DOWN records the start point, so the single MOVE is one translation by dx, dy.
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /** Two fingers about the view's centre, their distance going from {@code from} to {@code to}. */
    private void pinch(float from, float to) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        int shift = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The fingers start 40 closer than from, so the first MOVE already changes the span and
        // the scale is measured from span from; the second MOVE then scales by to / from, so 200
        // to 300 gives 1.5.
        touch(MotionEvent.ACTION_DOWN, x - from / 2 + 20, y);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << shift), x - from / 2 + 20, y, x + from / 2 - 20, y);
        touch(MotionEvent.ACTION_MOVE, x - from / 2, y, x + from / 2, y);
        touch(MotionEvent.ACTION_MOVE, x - to / 2, y, x + to / 2, y);
        // The second finger lifts first, leaving finger 0 as the view's drag finger.
        touch(MotionEvent.ACTION_POINTER_UP | (1 << shift), x - to / 2, y, x + to / 2, y);
        touch(MotionEvent.ACTION_UP, x - to / 2, y);
    }

    @Test
    public void oneFingerDragsAndTwoFingersZoomTheOverlay() {
        float[] start = values(view);
        // Opening places the picture fitted, so zoom starts at 1.
        assertEquals(1f, zoom(view), 0.001f);
        drag(30, 40);
        float[] moved = values(view);
        // Half a pixel of slack for float rounding.
        assertEquals(start[Matrix.MTRANS_X] + 30, moved[Matrix.MTRANS_X], 0.5f);
        assertEquals(start[Matrix.MTRANS_Y] + 40, moved[Matrix.MTRANS_Y], 0.5f);
        pinch(200, 300);
        assertEquals(1.5f, zoom(view), 0.01f);
    }

    @Test
    public void zoomStopsAtMinAndMax() {
        // Shrinking the span from 800 to 200 asks for zoom 0.25, which is held at the minimum of
        // 0.45.
        pinch(800, 200);
        assertEquals(0.45f, zoom(view), 0.001f);
        // Ratio 0, so no growth is refused before the maximum is reached.
        view.setValidationRatio(0f);
        // From 0.45, a tenfold span asks for 4.5, which is held at the maximum of 2.5.
        pinch(200, 2000);
        assertEquals(2.5f, zoom(view), 0.001f);
    }

    @Test
    public void moveLeavingLessThanHalfThePictureInsideIsRefused() {
        float[] start = values(view);
        // Width of the picture on screen, in pixels.
        float shown = view.getDrawable().getIntrinsicWidth() * start[Matrix.MSCALE_X];
        // Moving 60% of the width out leaves 40% inside, less than half, so the move is refused.
        drag(shown * 0.6f, 0);
        assertEquals(start[Matrix.MTRANS_X], values(view)[Matrix.MTRANS_X], 0.001f);
        // Moving 40% out leaves 60% inside, so the move is accepted.
        drag(shown * 0.4f, 0);
        assertEquals(start[Matrix.MTRANS_X] + shown * 0.4f, values(view)[Matrix.MTRANS_X], 0.5f);
        // fitted to the view's width, at zoom 2.5 only 1 / 2.5 of the picture's width could stay inside
        pinch(200, 500);
        assertEquals(1f, zoom(view), 0.001f);
    }

    @Test
    public void setImageBitmapPlacesAfreshOrKeepsThePlacement() {
        float[] start = values(view);
        // Moves the picture off its fitted position, so keeping and re-placing give different
        // results.
        drag(30, 0);
        Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // Without placing, the new 200x100 bitmap keeps the dragged offset.
        view.setImageBitmap(picture, false);
        assertEquals(start[Matrix.MTRANS_X] + 30, values(view)[Matrix.MTRANS_X], 0.5f);
        // Placing again centres the picture, back at the start offset.
        view.setImageBitmap(picture, true);
        assertEquals(start[Matrix.MTRANS_X], values(view)[Matrix.MTRANS_X], 0.001f);
        // With a null bitmap the drawable is cleared, and place returns early for lack of a
        // drawable.
        view.setImageBitmap(null, true);
        assertNull(view.getDrawable());
    }
}

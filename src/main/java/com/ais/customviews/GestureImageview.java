/*
 * Shows a picture through an image matrix that one finger translates and two fingers scale, with
 * zoom kept between the min and max limits. Placement fits the picture inside the view and centres
 * it; while the view has no size yet, placement waits for onSizeChanged. Each candidate move is
 * built on a copy of the current matrix and handed to apply, which commits it only when enough of
 * the picture stays inside. The zoom field changes only when a scale is committed, so it stays in
 * step with the matrix.
 */
package com.ais.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image the child moves with one finger and zooms with two. Zoom 1 is the picture fitted inside the view;
 * a move that would leave less than the validation ratio of the picture's area inside the view is refused.
 */
public class GestureImageview extends ImageView {

    /**
     * Both limits start at 1, so pinching changes nothing until the setters widen the range.
     */
    private float minZoom = 1f;
    private float maxZoom = 1f;
    /**
     * At the default 0, any placement that overlaps the view at all is accepted.
     */
    private float validationRatio;
    /**
     * Zoom is relative to the fitted scale, not the matrix's absolute scale.
     */
    private float zoom = 1f;
    /**
     * Set when a placement was asked for before the view had a size.
     */
    private boolean placePending;
    private float lastX;
    private float lastY;
    /**
     * The committed transform; candidates are copies, so a refused move leaves it untouched.
     */
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;

    public GestureImageview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamped target: zoom 2 with a factor of 1.5 and a max of 2.5 gives 2.5 rather
                // than 3.
                float newZoom = Math.max(minZoom, Math.min(maxZoom, zoom * detector.getScaleFactor()));
                Matrix moved = new Matrix(matrix);
                // The matrix already holds the old zoom, so only the ratio is applied, about the
                // fingers' focus: going from 2 to 2.5 scales by 1.25.
                moved.postScale(newZoom / zoom, newZoom / zoom, detector.getFocusX(), detector.getFocusY());
                if (apply(moved)) {
                    zoom = newZoom;
                }
                // Returning true has the detector measure the next factor from this event's span.
                return true;
            }
        });
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void setValidationRatio(float validationRatio) {
        this.validationRatio = validationRatio;
    }

    /** {@code place}: centre the picture at zoom 1; otherwise it keeps its placement. */
    public void setImageBitmap(Bitmap bitmap, boolean place) {
        setImageDrawable(bitmap == null ? null : new BitmapDrawable(getResources(), bitmap));
        if (place) {
            // Stays set if place returns early, so onSizeChanged places the picture once the view
            // is measured.
            placePending = true;
            place();
        } else {
            // The new drawable takes the old matrix unchanged, so a picture of another size keeps
            // the same scale and offset, not the same fit.
            setImageMatrix(matrix);
        }
    }

    private void place() {
        int width = getWidth();
        int height = getHeight();
        if (getDrawable() == null || width == 0 || height == 0) {
            return;
        }
        float drawableWidth = getDrawable().getIntrinsicWidth();
        float drawableHeight = getDrawable().getIntrinsicHeight();
        // A 400x300 view and a 200x100 picture give min(2, 3) = 2, so the picture is shown at
        // 400x200 and shifted down by 50.
        float fit = Math.min(width / drawableWidth, height / drawableHeight);
        matrix.setScale(fit, fit);
        matrix.postTranslate((width - drawableWidth * fit) / 2, (height - drawableHeight * fit) / 2);
        zoom = 1f;
        placePending = false;
        setImageMatrix(matrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (placePending) {
            place();
        }
    }

    private boolean apply(Matrix moved) {
        RectF picture = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        moved.mapRect(picture);
        // intersect shrinks this copy to its overlap with the view and returns false when there is
        // none.
        RectF inside = new RectF(picture);
        // With ratio 0.5, a 400x200 picture that keeps less than 40000 of its 80000 area inside is
        // refused.
        if (!inside.intersect(0, 0, getWidth(), getHeight())
                || inside.width() * inside.height() < validationRatio * picture.width() * picture.height()) {
            return false;
        }
        matrix.set(moved);
        setImageMatrix(matrix);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        // Index of the finger whose position is kept for the next move; the newest finger by
        // default.
        int last = event.getPointerCount() - 1;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // A drag happens only with one finger and no scale under way, so the two gestures
                // don't fight.
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    Matrix moved = new Matrix(matrix);
                    moved.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    // Even when the move is refused, lastX and lastY move on below, so the refused
                    // distance is dropped, not carried into the next move.
                    apply(moved);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // the finger that stays goes on dragging from where it is
                last = event.getActionIndex() == 0 ? 1 : 0;
                break;
        }
        // Recorded on every action, DOWN included, so a drag starts from the touch point.
        lastX = event.getX(last);
        lastY = event.getY(last);
        return true;
    }
}

/*
 * Opens one camera and shows its preview on a surface sized to cover the parent. The surface
 * callbacks drive the camera. Creation attaches the surface, and destruction releases the camera.
 * A change stops the preview, sets the display rotation and the largest supported preview size,
 * restarts the preview and asks for a new layout. onMeasure then scales that size, turned to the
 * display, so it fills the parent in both directions.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    public enum LayoutMode {
        NoBlank // covers the parent, keeping the preview's aspect ratio; the parent crops the overflow
    }

    /**
     * Null when opening failed or after stop; every callback checks it first.
     */
    public Camera mCamera;
    private Activity mActivity;
    private int mCameraId;
    private Camera.Size mPreviewSize;
    private int mDisplayOrientation;

    // NoBlank is the only layout mode: onMeasure applies it
    public CameraPreview(Activity activity, int cameraId, LayoutMode mode) {
        super(activity);
        mActivity = activity;
        mCameraId = cameraId;
        try {
            // Camera.open throws RuntimeException when the camera can't be opened; the view stays
            // usable without a camera.
            mCamera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.e("CameraPreview", "camera " + cameraId + " could not be opened", e);
        }
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.e("CameraPreview", "preview display not set", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera == null) {
            return;
        }
        // The preview size can't be changed while previewing, so the preview is stopped first.
        mCamera.stopPreview();
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        int degrees = mActivity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera is mirrored: orientation 270 at rotation 0 gives (360 - 270) % 360
            // = 90, while a back camera at 90 gives (90 - 0 + 360) % 360 = 90.
            mDisplayOrientation = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            mDisplayOrientation = (info.orientation - degrees + 360) % 360;
        }
        mCamera.setDisplayOrientation(mDisplayOrientation);

        Camera.Parameters parameters = mCamera.getParameters();
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            // The largest area wins; on a tie the size listed first stays.
            if (mPreviewSize == null || size.width * size.height > mPreviewSize.width * mPreviewSize.height) {
                mPreviewSize = size;
            }
        }
        parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        mCamera.setParameters(parameters);
        mCamera.startPreview();
        // Re-measures now that the preview size is known.
        requestLayout();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stop();
    }

    /**
     * Does nothing after the first call, since mCamera is then null.
     */
    public void stop() {
        if (mCamera == null) {
            return;
        }
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (mPreviewSize == null) {
            // Before a size is chosen, the view takes the parent's size.
            setMeasuredDimension(parentWidth, parentHeight);
            return;
        }
        boolean turned = mDisplayOrientation % 180 != 0;
        float previewWidth = turned ? mPreviewSize.height : mPreviewSize.width;
        float previewHeight = turned ? mPreviewSize.width : mPreviewSize.height;
        // The larger scale covers both directions: a 1000x300 parent and a turned 480x640 preview
        // give max(2.08, 0.47), so 1000x1333, overflowing in height.
        float scale = Math.max(parentWidth / previewWidth, parentHeight / previewHeight);
        setMeasuredDimension(Math.round(previewWidth * scale), Math.round(previewHeight * scale));
    }
}

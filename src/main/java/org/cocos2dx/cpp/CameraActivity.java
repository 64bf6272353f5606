/*
 * Runs a camera screen that puts a zoomable overlay picture, loaded from Girl.png in the app's
 * internal files folder, over a live camera preview or a photo picked from the gallery, then saves
 * the combined screen as a PNG. The preview lives in mLayout. onResume and SwitchCamera create a
 * new CameraPreview, and onPause stops it and clears mPreview, so the preview exists only between
 * those calls. A capture goes through jpegCallback and a gallery pick through onActivityResult.
 * Both put the photo into ivForeGround and switch the buttons to review mode. On Done, SaveImage
 * draws lay_main to a bitmap, writes it as a PNG, calls AndroidJNI.CamaraCallback and finishes the
 * activity.
 */
package org.cocos2dx.cpp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ais.customviews.GestureImageview;
import com.aispermission.PermissionUtils;
import com.atmarkplant.cocos2dx.jni.AndroidJNI;
import com.lansara.kids.toddlers.cuteKittenDaycare.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.cocos2dx.lib.AISMultiLanguage;
import org.cocos2dx.lib.Cocos2dxActivity;

public class CameraActivity extends Activity implements View.OnClickListener {

    /**
     * Asset file name of the tap sound that playBeep plays on every button click.
     */
    private static final String PLAYTAPSOUND = "Other button.mp3";
    private String fileName;
    LinearLayout lay_done;
    LinearLayout lay_back_switch;
    LinearLayout lay_capture_gallery;
    RelativeLayout lay_main;
    private RelativeLayout lay_image;
    GestureImageview customImageView;
    ImageView ivCapture;
    ImageView ivSwitchCamera;
    ImageView ivBack;
    ImageView ivGallery;
    ImageView ivDone;
    ImageView ivCam1;
    ImageView ivCam2;
    ImageView ivCam3;
    ImageView ivForeGround;
    private String babyImageFile;
    Bitmap bitmap;
    private RelativeLayout mLayout;
    private CameraPreview mPreview;
    /**
     * Holds 0 or 1 and is flipped by SwitchCamera. getRotatedBitmap treats 0 as rotate-only and
     * any other id as mirrored.
     */
    private int mCameraID = 0;
    /**
     * Request code that onActivityResult checks to recognise the gallery pick.
     */
    private int REQUEST_GALLERY = 6666;
    /**
     * The clicked capture button's position and size, recorded in onClick just before Capture().
     */
    int customIvX;
    int customIvY;
    int customIvWidth;
    int customIvHeight;
    MediaPlayer mediaPlayer;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The ImageLoader singleton must be set up before DefineViews, because DefineViews calls
		// loadImageSync.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		setContentView(R.layout.activity_camera);
		DefineViews();
		SetOnClickListenerViews();
	
	}

    /**
     * Makes a new MediaPlayer on every call and stops and releases the old one first only while it
     * is still playing. Any failure, such as a missing asset, is printed and ignored, so the click
     * goes on without sound.
     */
    public void playBeep() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying() == true) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            mediaPlayer = new MediaPlayer();
            AssetFileDescriptor descriptor = getAssets().openFd(PLAYTAPSOUND);
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            // setDataSource has already taken the descriptor's range, so the asset descriptor is
            // closed here.
            descriptor.close();

            mediaPlayer.prepare();
            mediaPlayer.setVolume(1f, 1f);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.start();
                }
            });

            // Releases the player and clears the field when playback ends, so the next playBeep
            // starts from null.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Binds the views and sets the overlay's zoom range to 0.45–2.5 with a validation ratio of
	 * 0.5. It also adds the empty preview container and loads the overlay picture.
	 */
	private void DefineViews()
	{
		lay_done = findViewById(R.id.lay_done);
		lay_back_switch = findViewById(R.id.lay_back_switch);
		lay_capture_gallery = findViewById(R.id.lay_capture_gallery);
		lay_main = findViewById(R.id.lay_main);
		lay_image = findViewById(R.id.lay_image);
		ivCapture = findViewById(R.id.ivCapture);
		ivSwitchCamera = findViewById(R.id.ivSwitchCamera);
		ivBack = findViewById(R.id.ivBack);
		ivGallery = findViewById(R.id.ivGallery);
		ivDone = findViewById(R.id.ivDone);
		ivCam1 = findViewById(R.id.ivCam1);
		ivCam2 = findViewById(R.id.ivCam2);
		ivCam3 = findViewById(R.id.ivCam3);
		customImageView = findViewById(R.id.customImageView);
		customImageView.setMinZoom(0.45f);
		customImageView.setMaxZoom(2.5f);
		customImageView.setValidationRatio(0.5f);
		customImageView.setVisibility(View.VISIBLE);
		customImageView.setImageBitmap(null,false);
		mLayout = new RelativeLayout(this);
		// Index 0 makes the preview container lay_main's first child, so it is drawn behind the
		// buttons and the overlay.
		lay_main.addView(mLayout, 0);
		ivForeGround = findViewById(R.id.ivForeGround);
		ivForeGround.setVisibility(View.GONE);
        	// SaveImage uses this as the output file name and falls back to a default when it is
        	// null or empty.
        	fileName = getIntent().getStringExtra("fileName");
		getIntent().getIntExtra("foreground",0);
		File f =  new File(getFilesDir(), "Girl.png");
		Bitmap bmp = ImageLoader.getInstance().loadImageSync("file://"+f.getAbsolutePath());
		customImageView.setImageBitmap(bmp,true);
	}

	/**
	 * Only these five buttons respond to clicks; ivCam1–ivCam3 get no listener.
	 */
	private void SetOnClickListenerViews()
	{
		ivCapture.setOnClickListener(this);
		ivGallery.setOnClickListener(this);
		ivSwitchCamera.setOnClickListener(this);
		ivBack.setOnClickListener(this);
		ivDone.setOnClickListener(this);
	}

	@SuppressLint("NewApi")
    @Override
	public void onClick(final View v)
	{
        // The clicked button is disabled for 3000 ms, so repeated taps within three seconds are
        // ignored. The Handler re-enables it on the main thread.
        v.setEnabled(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setEnabled(true);
            }
        }, 3000);
        playBeep();
        switch (v.getId())
		{
			case R.id.ivBack:
				Back();
				break;
			case R.id.ivCapture:
                customIvX = v.getLeft();
                customIvY = v.getTop();
                customIvWidth = v.getWidth();
                customIvHeight = v.getHeight();
				Capture();
				break;
			case R.id.ivGallery:
                    // Asks for permission with request code 9. The gallery opens only when the
                    // result arrives for code 9 with permission granted; a denial does nothing.
                    PermissionUtils.requestPermission(CameraActivity.this, 9,
                            AISMultiLanguage.getInstance(Cocos2dxActivity.me).getStorageRationaleMessage(),
                            new PermissionUtils.OnRequestedPermissionListener() {

                                @Override
                                public void onPermissionResult(int requestCode, boolean isPermissionGranted) {
                                    switch (requestCode) {
                                        case 9: {
                                            if (isPermissionGranted)
                                            {
                                                Gallery();
                                                return;
                                            }
                                            else
                                            {
                                                return;
                                            }
                                        }
                                    }
                                }
                            });
				break;
			case R.id.ivSwitchCamera:
				SwitchCamera();
				break;
			case R.id.ivDone:
				// SaveImage takes the snapshot on the UI thread before the file work moves to the
				// background.
				new SaveImage().execute();
				break;
		}
	}

	/**
	 * Puts the screen back into camera mode. Calling onPause then onResume throws away the current
	 * preview and builds a new one with the same camera id.
	 */
	private void Retake()
	{
		mLayout.setVisibility(View.VISIBLE);
		ivForeGround.setVisibility(View.GONE);
		ivSwitchCamera.setVisibility(View.VISIBLE);
		lay_capture_gallery.setVisibility(View.VISIBLE);
		ivGallery.setVisibility(View.VISIBLE);
		lay_done.setVisibility(View.GONE);
		ivDone.setVisibility(View.INVISIBLE);
		ivSwitchCamera.setVisibility(View.VISIBLE);
		ivCapture.setVisibility(View.VISIBLE);
		ivGallery.setVisibility(View.VISIBLE);
		ivDone.setVisibility(View.INVISIBLE);
		customImageView.setVisibility(View.VISIBLE);
		onPause();
		onResume();

	}

	private void Gallery()
	{
		Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(i, REQUEST_GALLERY);

	}

	/**
	 * Acts only on a successful gallery result. A cancel or any other request code leaves the
	 * screen in camera mode.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_GALLERY && resultCode == Activity.RESULT_OK)
		{

			Uri uri = data.getData();
			mLayout.setVisibility(View.GONE);
			customImageView.bringToFront();
			customImageView.setVisibility(View.VISIBLE);
			lay_capture_gallery.setVisibility(View.VISIBLE);
			lay_done.setVisibility(View.VISIBLE);
			ivSwitchCamera.setVisibility(View.INVISIBLE);
			ivCapture.setVisibility(View.INVISIBLE);
			ivGallery.setVisibility(View.VISIBLE);
			ivDone.setVisibility(View.VISIBLE);
			// FIT_CENTER keeps the picked photo's aspect ratio. The captured photo uses FIT_XY
			// instead, which stretches it to fill the view.
			ivForeGround.setScaleType(ImageView.ScaleType.FIT_CENTER);
			ivForeGround.setVisibility(View.VISIBLE);
			ivCam1.setVisibility(View.GONE);
			ivCam2.setVisibility(View.GONE);
			ivCam3.setVisibility(View.GONE);
			// ImageLoader loads the content URI asynchronously and sets the bitmap on ivForeGround
			// when it is ready.
			ImageLoader.getInstance().displayImage(uri.toString(), ivForeGround);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                }
            }, 1000);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Passes the result on to PermissionUtils so the listener registered in onClick gets
		// called.
		PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	private void Back()
	{
		finish();
	}

	private void Capture()
	{
		// Does nothing when the preview has no camera. Otherwise the JPEG bytes arrive later in
		// jpegCallback.
		if (mPreview.mCamera != null)
			mPreview.mCamera.takePicture(shutterCallback, rawCallback, jpegCallback);
	}

    /**
     * onPause tears down the current preview, the id flips between 0 and 1, and a new preview is
     * built for the new camera.
     */
    private void SwitchCamera() {
        onPause();
        if (mCameraID == 0) {
            mCameraID = 1;
        } else if (mCameraID == 1) {
            mCameraID = 0;
        }
        createCameraPreview();
    }

    /**
     * A fresh CameraPreview is made on every resume, which pairs with onPause discarding the old
     * one.
     */
    @Override
    protected void onResume() {
        super.onResume();
        createCameraPreview();
        PermissionUtils.verifyPermission(this);
    }

    /**
     * After this mPreview is null until createCameraPreview runs again, so Capture needs a resumed
     * activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mPreview.stop();
        mLayout.removeView(mPreview);
        mPreview = null;
    }


    private void createCameraPreview() {

        // Uses NoBlank layout and wrap_content size, and inserts at index 0 of mLayout.
        mPreview = new CameraPreview(this, mCameraID, CameraPreview.LayoutMode.NoBlank);
        RelativeLayout.LayoutParams previewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mLayout.addView(mPreview, 0, previewLayoutParams);
    }

    /**
     * Returns a new bitmap made by transforming the whole source. With camera 0 it rotates 90°
     * only in portrait and otherwise just copies.
     */
    private Bitmap getRotatedBitmap(int CameraID, Bitmap bitmap) {
        Bitmap rotatedBitmap;
        int width = bitmap.getWidth();
        Matrix m = new Matrix();
        if (CameraID == 0) {
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                m.preRotate(90);
            }
            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);

        } else {
            // Front camera: mirror the image before rotating
            m.preScale(1, -1);
            // preRotate multiplies on the right, so each point is rotated first, then flipped on
            // y, then shifted by width. Example in landscape: rotating 180° turns (x,y) into
            // (-x,-y), and the y flip gives (-x,y), a plain left-right mirror. In any other
            // orientation only the y flip applies.
            m.postTranslate(width, 0);
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                m.preRotate(90);
            } else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                m.preRotate(180);
            }
            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        }
        return rotatedBitmap;
    }

	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback()
	{
		@Override
		public void onShutter()
		{

		}
	};

	Camera.PictureCallback rawCallback = new Camera.PictureCallback()
	{

		@Override
		public void onPictureTaken(byte[] data, Camera camera)
		{

		}
	};

	/**
	 * Decodes the JPEG, turns it to match the camera, and shows it stretched in ivForeGround under
	 * the overlay. It then switches to review mode: capture and gallery are hidden, Done is shown,
	 * and switch-camera stays visible.
	 */
	Camera.PictureCallback jpegCallback = new Camera.PictureCallback()
	{
		@Override
		public void onPictureTaken(byte[] data, Camera camera)
		{
			Log.e("Data",""+data.length);
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			bitmap = getRotatedBitmap(mCameraID, bitmap);
			mLayout.setVisibility(View.GONE);
			ivForeGround.setScaleType(ImageView.ScaleType.FIT_XY);
			ivForeGround.setImageBitmap(bitmap);
			ivForeGround.setVisibility(View.VISIBLE);
			// bringToFront keeps the zoomable overlay above the newly shown photo.
			customImageView.bringToFront();
			customImageView.setVisibility(View.VISIBLE);
			ivSwitchCamera.setVisibility(View.VISIBLE);
			lay_capture_gallery.setVisibility(View.INVISIBLE);
			ivGallery.setVisibility(View.INVISIBLE);
			lay_done.setVisibility(View.VISIBLE);
			ivDone.setVisibility(View.VISIBLE);
			ivCam1.setVisibility(View.GONE);
			ivCam2.setVisibility(View.GONE);
			ivCam3.setVisibility(View.GONE);
			ivCapture.setVisibility(View.INVISIBLE);
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
				}
			}, 300);
		}
	};

	@Override
	public void onBackPressed()
	{
		Back();
	}
	/**
	 * Copies the file in 1024-byte chunks until read returns -1 at end of file. It then broadcasts
	 * a media-scanner intent so the destination file gets indexed.
	 */
	public void copyFile(File sourceFile, File destinationFile) throws IOException {
		InputStream in = new FileInputStream(sourceFile);
		OutputStream out = new FileOutputStream(destinationFile);

		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();

		// Tell the media scanner about the new file
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri = Uri.fromFile(destinationFile);
		mediaScanIntent.setData(contentUri);
		sendBroadcast(mediaScanIntent);
	}
	/**
	 * Draws the view's current content into an ARGB_8888 bitmap of the same size. A view that has
	 * not been laid out has width 0, and createBitmap throws on that size.
	 */
	public Bitmap getBitmapFromView(View view)
	{
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap;
	}

	/**
	 * Saves the composed screen. The snapshot is taken in onPreExecute on the UI thread, the file
	 * is written in doInBackground, and onPostExecute notifies the native side and closes the
	 * activity.
	 */
	public class SaveImage extends AsyncTask<Void, Void, Void>
	{
		ProgressDialog progressDialog;
		Bitmap bitmap = null;
		File file;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressDialog = ProgressDialog.show(CameraActivity.this, "", "");
			// Buttons are hidden before the snapshot so they are not drawn into the saved image.
			ivBack.setVisibility(View.INVISIBLE);
			ivDone.setVisibility(View.INVISIBLE);
			ivGallery.setVisibility(View.INVISIBLE);
			bitmap = getBitmapFromView(lay_main);
            if (bitmap == null) {
                Log.e("NUl Bitmap", "");
            }

		}

		@Override
		protected Void doInBackground(Void... params)
		{
			String fname;
            // For example, a null or "" extra saves to Camera_Screen_Full_main.png, while
            // "pic.png" saves to pic.png, both inside getFilesDir().
            if (null == fileName || fileName.isEmpty()) {
                fname = "Camera_Screen_Full_main.png";
                Log.e("Faillll", fname);
            } else {
                fname = fileName;
                Log.e("Fail", fname);
            }
            File file = new File(getFilesDir(), fname);
			// Deleting first makes the new PNG replace any file left from an earlier save.
			if (file.exists()) {
				file.delete();
			}
			FileOutputStream out = null;
			try
			{
				out = new FileOutputStream(file);
				// Scales to two thirds with integer division and no filtering. For example,
				// 1080x1920 becomes 720x1280, and a width of 1000 becomes 666.
				bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 2 / 3, bitmap.getHeight() * 2 / 3, false);
				// PNG is lossless, so the quality value of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				File dest = new File("/data/data/com.bestopgames.cuteKittenDaycare/files/Camera_Screen_Full_main.png" );
				File destfile = new File(dest,"Camera_Screen_Full_main.png");
				// Copies the written PNG to a second path. Any IOException from the copy ends up
				// in the catch below.
				copyFile(file,destfile);
				out.flush();
				out.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// The toast has to go through runOnUiThread because doInBackground runs off the main
			// thread.
			if (file.exists())
			{
				Log.e("Camera save", file.getAbsolutePath());
			}
			else
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(getBaseContext(), "device issue", Toast.LENGTH_SHORT).show();
					}
				});
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			// Runs on the UI thread once the write has finished, whether or not it succeeded.
			progressDialog.dismiss();
			AndroidJNI.CamaraCallback();
			finish();
		}
	}
}

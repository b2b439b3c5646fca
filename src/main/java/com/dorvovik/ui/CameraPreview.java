/*
 * Shows a live camera preview in a view group, takes a JPEG picture, and shows the captured image
 * in place of the preview until the preview is restarted. The constructor adds one child surface
 * view and opens the camera. The surface callbacks then attach the display, set sizes and
 * orientation and start the preview, and finally release the camera. The layout code, the
 * callbacks and the inner surface view class share previewCamera, imageData and the two state
 * flags. A non-null imageData means a picture is being held, and while it is set the preview is
 * not restarted on surface or size changes.
 */
package com.dorvovik.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dorvovik.Console;
import com.dorvovik.ReactorController;
import com.dorvovik.ui.controller.ImageInputViewController;

import java.util.List;

public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback, PictureCallback, CameraPreviewInterface {
	private ImageInputViewController previewCallback;
	Camera previewCamera;
	SurfaceView surfaceView;
	/**
	 * Last JPEG delivered to onPictureTaken; restartCamera sets it back to null.
	 */
	byte[] imageData;
	
	/**
	 * Stays null until startCamera succeeds, and until then onLayout fits the child to the view
	 * without any preview aspect ratio.
	 */
	List<Size> availableSizes = null;
	/**
	 * Written by startCamera from the display size, by onLayout from the view size and by
	 * surfaceChangedInternal from the picture size; surfaceChangedInternal reads it before
	 * overwriting it.
	 */
	Size previewSize = null;
	boolean cameraCurrentlyOpen = false;
	/**
	 * setCameraDisplayOrientation does nothing while this is true, so callers clear it after
	 * stopPreview and before changing orientation.
	 */
	boolean cameraCurrentlyPreviewing = false;
	
	private int previewFormat;
	private String previewFormatString;
	
	/**
	 * The camera is opened here, before the surface exists, so the later surfaceCreated call to
	 * startCamera finds it open and only attaches the display; any failure is logged and leaves
	 * the view without a camera.
	 */
	public CameraPreview(Context context, ImageInputViewController previewCallback) {
		super(context);
		this.previewCallback = previewCallback;
		try {
			surfaceView = new CameraSurfaceView(getContext());
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			addView(surfaceView);
			startCamera();
		} catch (Throwable t) {
			Console.println("Could not start camera", t);
		}
	}

	/**
	 * Picks the size with the smallest sum of width and height differences from the target,
	 * keeping the earlier entry on a tie; for a 1280x720 target, 1280x768 (distance 48) beats
	 * 1024x768 (distance 304). The list must not be empty, since the final log reads bestSize.
	 */
	public Size getBestPreviewSizeForSize(List<Size> sizes, int width, int height) {
		Size bestSize = null;
		for (int i = 0; i < sizes.size(); i++) {
			Size size = sizes.get(i);
			Console.println("Available preview size: " + size.width + "x" + size.height);
			
			if (bestSize == null) {
				bestSize = size;
				continue;
			}
			
			if ((Math.abs(size.width - width) + Math.abs(size.height - height)) <
					(Math.abs(bestSize.width - width) + Math.abs(bestSize.height - height))) {
				bestSize = size;
			}
		}
		
		Console.println("Best preview size: " + bestSize.width + "x" + bestSize.height);
		
		return bestSize;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Console.println("onSizeChanged: " + w + "x" + h + " " + oldw + "x" + oldh);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Console.println("onLayout1");
        // Only re-lays out the single child when the bounds actually changed.
        if (changed && getChildCount() > 0) {
            Console.println("onLayout2");
            final View child = getChildAt(0);
            
            final int width = r - l;
            final int height = b - t;
            int previewWidth = width;
            int previewHeight = height;
            
            if (availableSizes != null) {
	            previewSize = getBestPreviewSizeForSize(availableSizes, width, height);
            	previewWidth = previewSize.width;
            	previewHeight = previewSize.height;
            	
            	try {
    				int rotation = getCameraRotationAngle(android.os.Build.VERSION.SDK_INT);
    				// At 90 or 270 degrees the camera image is shown turned a quarter turn, so its
    				// width and height swap before the aspect ratio is fitted.
    				if (rotation == 90 || rotation == 270) {
    					previewWidth = previewSize.height;
    					previewHeight = previewSize.width;
    				}
    			} catch(Throwable ex) {
    				Console.println("Could not get rotation", ex);
    			}
            }
            
            // Using the smaller scale keeps the whole preview inside the view: a 1000x1000 view
            // with a 640x480 preview gives scales 1.5625 and 2.083, so the child is 1000x750 with
            // 125 left above and below.
            float scaleX = width / (float)previewWidth;
            float scaleY = height / (float)previewHeight;
            
            // Center the child SurfaceView within the parent.
            final int childWidth = (int) (previewWidth * Math.min(scaleX, scaleY));
            final int childHeight = (int) (previewHeight * Math.min(scaleX, scaleY));
            final int childLeft = (width - childWidth) / 2;
            final int childTop = (height - childHeight) / 2;

            child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
        }
	}

	/**
	 * Opens the camera only when none is held, so repeated calls do nothing; Camera.open() takes
	 * the first back-facing camera. It does not start the preview or attach the display.
	 */
	public void startCamera() {
		try {
			if (previewCamera == null) {
				Console.println("Opening camera");
				previewCamera = Camera.open();
				Camera.Parameters parameters = previewCamera.getParameters();
				availableSizes = parameters.getSupportedPreviewSizes();
				
				DisplayMetrics displayMetrics = new DisplayMetrics();
				WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
				wm.getDefaultDisplay().getMetrics(displayMetrics);
				
				previewSize = getBestPreviewSizeForSize(availableSizes, displayMetrics.widthPixels, displayMetrics.heightPixels);
				// Asks for a new layout so onLayout runs again now that availableSizes is set.
				requestLayout();
				
				cameraCurrentlyOpen = true;
			}
		} catch (Throwable t) {
			Console.println("Could not open camera", t);
		}
	}
	
	/**
	 * If stopPreview or release throws, the field and both flags keep their old values and the
	 * error is only logged.
	 */
	public void stopCamera()
	{
		try {
			if (previewCamera != null) {
				previewCamera.stopPreview();
				previewCamera.release();
			}
			previewCamera = null;
			cameraCurrentlyOpen = false;
			cameraCurrentlyPreviewing = false;
		} catch(Throwable t) {
			Console.println("Could not stop camera", t);
		}
	}
	
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		try {
			// The Surface has been created, acquire the camera and tell it where to draw.
			startCamera();
			Console.println("Setting camera preview display");
			// If startCamera failed, previewCamera is still null here and the resulting exception
			// is caught and logged below.
			previewCamera.setPreviewDisplay(surfaceHolder);
		} catch(Throwable t) {
			Console.println("Could not setPreviewDisplay on camera", t);
		}
	}

	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		// Surface will be destroyed when we return, so stop the preview.
		// Because the CameraDevice object is not a shared resource, it's very
		// important to release it when the activity is paused.
		stopCamera();
	}
	
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {
		try {
			Console.println("surfaceChanged to " + w + "x" + h);
			surfaceChangedInternal(surfaceHolder, format, w, h);
		} catch(Throwable t) {
			Console.println("Could not perform surfaceChanged", t);
		}
	}
	
	/**
	 * Needs an open camera and a previewSize already set; surfaceChanged catches anything thrown
	 * here.
	 */
	public void surfaceChangedInternal(SurfaceHolder surfaceHolder, int format, int w, int h) {
		Console.println("surfaceChanged: " + w + " " + h);
		Camera.Parameters parameters = previewCamera.getParameters();
		
		// Kept for getPreviewFormat and getPreviewFormatString.
		previewFormat = parameters.getPreviewFormat();
		previewFormatString = parameters.get("preview-format");
		
		parameters.setJpegQuality(75);
		parameters.setPictureFormat(ImageFormat.JPEG);
		
		// The picture size is the supported picture size nearest the current preview size. The
		// preview size then becomes the supported preview size nearest that picture size.
		Size bestPictureSize = getBestPreviewSizeForSize(parameters.getSupportedPictureSizes(), previewSize.width, previewSize.height);
		
		// On this one model, a chosen picture width under 640 is replaced by 640x480.
		if ("GT-S5830".equals(android.os.Build.MODEL) && bestPictureSize.width < 640) {
			parameters.setPictureSize(640, 480);
		} else {
			parameters.setPictureSize(bestPictureSize.width, bestPictureSize.height);
		}
		requestLayout();
		
		previewSize = getBestPreviewSizeForSize(parameters.getSupportedPreviewSizes(), bestPictureSize.width, bestPictureSize.height);
		// The preview size is only applied while no preview is running; otherwise the camera keeps
		// its current preview size.
		if (!cameraCurrentlyPreviewing) {
			parameters.setPreviewSize(previewSize.width, previewSize.height);
		}
		
		previewCamera.setParameters(parameters);
		
		// Orientation is set before startPreview because setCameraDisplayOrientation skips the
		// call once the preview flag is true.
		setCameraDisplayOrientation(previewCamera);
		// While a captured picture is held, the preview stays stopped and the captured image stays
		// visible.
		if (imageData == null) {
			if (previewCallback.getImagePreview() != null) {
				previewCallback.getImagePreview().setVisibility(View.GONE);
			}
			surfaceView.setVisibility(View.VISIBLE);
			previewCamera.startPreview();
			cameraCurrentlyPreviewing = true;
		}
	}
	
	public int getImageOrientationAngle() {
		return getCameraRotationAngle(android.os.Build.VERSION.SDK_INT);
	}
	
	public int getImageOrientationRotation() {
		return angleToRotation(getCameraRotationAngle(android.os.Build.VERSION.SDK_INT));
	}
	
	/**
	 * Returns the display rotation in degrees; above SDK 7 it reads getRotation, otherwise the
	 * older getOrientation. Both go through the global root activity's window manager.
	 */
	private int getDisplayAngle(int sdkVersion)
	{
		int display_rotation = 0;
		if (sdkVersion > 7) {
			display_rotation = rotationToAngle(ReactorController.reactorController.rootActivity.getWindowManager().getDefaultDisplay().getRotation());
		} else {
			display_rotation = rotationToAngle(ReactorController.reactorController.rootActivity.getWindowManager().getDefaultDisplay().getOrientation());
		}
		
		return display_rotation;
	}
	
	/**
	 * Works out the clockwise angle for the preview and captured image from the sensor mounting
	 * angle of camera 0 and the current display rotation.
	 */
	private int getCameraRotationAngle(int sdkVersion)
	{
		int display_rotation = getDisplayAngle(sdkVersion);
		
		Resources resources = getResources();
		int config_orientation = resources.getConfiguration().orientation;
		
		Console.println("getCameraRotationAngle() " 
				+ "SDK_VERSION=" + sdkVersion 
				+ " resources.config.orientation=" + config_orientation
				+ " display_rotation=" + display_rotation);
		
		int cameraFaceBack = 0;
		int cameraDefaultAngle = 90;
		// Below SDK 9, or if CameraInfo cannot be read, the sensor angle is assumed to be 90.
		if (sdkVersion >= 9) {
			
			try {
				CameraInfo cameraInfo = new CameraInfo();
				Camera.getCameraInfo(cameraFaceBack, cameraInfo);
				Console.println("CameraInfo facing=" + cameraInfo.facing + " orientation=" + cameraInfo.orientation);				
				cameraDefaultAngle = cameraInfo.orientation;
			}
			catch (Throwable erk) {
				Console.println("Can't get CameraInfo " + erk.getMessage());
			}
		}
		
		if (android.os.Build.MODEL.equals("HTC ChaCha A810e")	
				&& display_rotation == 0 
				&& config_orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Device-specific correction: this model reports no display rotation in landscape.
			display_rotation += 90;
		}
		
		// Adding 360 keeps the result non-negative: a sensor at 90 with the display at 270 gives
		// (90 - 270 + 360) % 360 = 180, and with the display at 90 it gives 0.
		int angle = (0 + cameraDefaultAngle - display_rotation + 360) % 360;
		
		
		return angle;
	}
	
	public void setCameraDisplayOrientation(Camera camera) {
		int sdkVersion = android.os.Build.VERSION.SDK_INT;

		if (cameraCurrentlyPreviewing) {
			Console.println("cannot set display orientation while previewing");
			return;
		}
		
		try {
			camera.setDisplayOrientation(getCameraRotationAngle(sdkVersion));
		} catch(Throwable t) {
			Console.println("Could not get rotation", t);
		}
	}

	/**
	 * The JPEG arrives at onPictureTaken because this object is passed as the JPEG callback; the
	 * shutter and raw callbacks are null.
	 */
	public void captureImage() {
		previewCamera.takePicture(null, null, this);
	}
	
	/**
	 * Freezes on the captured image: stops the preview, hides the surface, shows a scaled and
	 * rotated bitmap from the controller, then hands the data on.
	 */
	public void onPictureTaken(byte[] data, Camera camera) {
		previewCamera.stopPreview();
		Console.println("Picture data: " + data.length);
		imageData = data;
		surfaceView.setVisibility(View.GONE);
		previewCallback.getImagePreview().setImageBitmap(previewCallback.createScaledRotatedBitmap(data));
		previewCallback.getImagePreview().setVisibility(View.VISIBLE);
		previewCallback.onPictureTaken(data, camera);
	}
	
	/**
	 * Reverses onPictureTaken by showing the surface again and clearing imageData, so later
	 * surface changes may restart the preview.
	 */
	public void restartCamera() {
		if (previewCallback != null && surfaceView != null) {
			previewCallback.getImagePreview().setVisibility(View.GONE);
			surfaceView.setVisibility(View.VISIBLE);
		}
		
		if (previewCamera != null) {
			previewCamera.stopPreview();
			cameraCurrentlyPreviewing = false;
			// The flag was cleared first so this orientation update is not skipped.
			setCameraDisplayOrientation(previewCamera);
			previewCamera.startPreview();
			cameraCurrentlyPreviewing = true;
		} else {
			// With no camera, this only reopens it; startCamera does not start the preview.
			startCamera();
			previewCallback.getImagePreview().setVisibility(View.GONE);
			surfaceView.setVisibility(View.VISIBLE);
		}
		imageData = null;
	}
	
	public byte[] getImageData() {
		return imageData;
	}
	
	/**
	 * Converts a Surface rotation constant to degrees; any other value gives 0.
	 */
	public int rotationToAngle(int rotation) {
		switch(rotation) {
			case Surface.ROTATION_0: return 0;
			case Surface.ROTATION_90: return 90;
			case Surface.ROTATION_180: return 180;
			case Surface.ROTATION_270: return 270;
		}
		return 0;
	}
	
	/**
	 * Inverse of rotationToAngle; angles other than 0, 90, 180 or 270 give ROTATION_0.
	 */
	public int angleToRotation(int angle) {
		switch(angle) {
			case 0: return Surface.ROTATION_0;
			case 90: return Surface.ROTATION_90;
			case 180: return Surface.ROTATION_180;
			case 270: return Surface.ROTATION_270;
		}
		return Surface.ROTATION_0;
	}
	
	public Camera getPreviewCamera() {
		return previewCamera;
	}
	
	public int getPreviewFormat() {
		return previewFormat;
	}
	
	public String getPreviewFormatString() {
		return previewFormatString;
	}
	
	public boolean isCameraOpen() {
		return cameraCurrentlyOpen;
	}
	
	public class CameraSurfaceView extends SurfaceView {
		public CameraSurfaceView(Context context) {
			super(context);
		}

		@Override
		protected void onConfigurationChanged(Configuration newConfig) {
			// Forwards configuration changes only to the controller.
			previewCallback.onConfigurationChanged(newConfig);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// Restarts the preview so the orientation follows the new size, but only while no
			// captured picture is held; any error here is dropped.
			if (previewCamera != null && imageData == null) {
				try {
					previewCamera.stopPreview();
					cameraCurrentlyPreviewing = false;
					setCameraDisplayOrientation(previewCamera);
					previewCamera.startPreview();
					cameraCurrentlyPreviewing = true;
				} catch(Exception e) {
					// Discard
				}
			}
			Console.println("Surface onSizeChanged: " + w + "x" + h + " " + oldw + "x" + oldh);
			previewCallback.onCameraSurfaceViewSizeChanged(w, h, oldw, oldh);
		}
	}
}

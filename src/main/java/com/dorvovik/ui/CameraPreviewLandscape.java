/*
 * Shows a camera preview that fills its view group and takes a JPEG picture, without any rotation
 * handling. The constructor adds one surface view and opens the camera. The surface callbacks
 * attach the display, choose preview and picture sizes, start the preview and release the camera.
 * Captured data is stored and passed to the controller, while the preview surface stays visible.
 * Both orientation getters report 0.
 */
package com.dorvovik.ui;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import com.dorvovik.Console;
import com.dorvovik.ui.controller.ImageInputViewController;

public class CameraPreviewLandscape extends ViewGroup implements SurfaceHolder.Callback, PictureCallback, CameraPreviewInterface {
	private ImageInputViewController previewCallback;
	Camera previewCamera;
	SurfaceView surfaceView;
	byte[] imageData;
	boolean cameraCurrentlyOpen = false;
	
	private int previewFormat;
	private String previewFormatString;
	
	/**
	 * The camera is opened before the surface exists; startCamera logs any failure itself.
	 */
	public CameraPreviewLandscape(Context context, ImageInputViewController previewCallback) {
		super(context);
		this.previewCallback = previewCallback;
		
		surfaceView = new CameraSurfaceView(getContext());
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		addView(surfaceView);
		
		startCamera();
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
        // previewWidth and previewHeight equal the view size, so both scales are 1 and the child
        // always fills the whole view.
        if (changed && getChildCount() > 0) {
            Console.println("onLayout2");
            final View child = getChildAt(0);
            
            final int width = r - l;
            final int height = b - t;
            int previewWidth = width;
            int previewHeight = height;
            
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
	 * Opens the camera only when none is held; unlike CameraPreview it reads no parameters here.
	 */
	public void startCamera() {
		try {
			if (previewCamera == null) {
				Console.println("Opening camera");
				previewCamera = Camera.open();
				
				requestLayout();
				cameraCurrentlyOpen = true;
			}
		} catch (Throwable t) {
			Console.println("Could not open camera", t);
		}
	}
	
	public void stopCamera()
	{
		// The open flag is cleared before release, so it reads false even if release throws and
		// the camera field is kept.
		cameraCurrentlyOpen = false;
		try {
			if (previewCamera != null) {
				previewCamera.stopPreview();
				previewCamera.release();
			}
			previewCamera = null;
		} catch(Throwable t) {
			Console.println("Could not stop camera", t);
		}
	}
	
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		try {
			// The Surface has been created, acquire the camera and tell it where to draw.
			startCamera();
			Console.println("Setting camera preview display");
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
	 * The preview size is set to the supported size closest to the surface's w and h, and the picture
	 * size to the supported size closest to 400x300. If setParameters still throws, surfaceChanged logs the error.
	 */
	public void surfaceChangedInternal(SurfaceHolder surfaceHolder, int format, int w, int h) {
		Console.println("surfaceChanged: " + w + " " + h);
		Camera.Parameters parameters = previewCamera.getParameters();
		
		previewFormat = parameters.getPreviewFormat();
		previewFormatString = parameters.get("preview-format");
		
		// A null supported-size list makes closestSize return null, and the raw surface size is
		// then requested as is.
		Camera.Size previewSize = closestSize(parameters.getSupportedPreviewSizes(), w, h);
		if (previewSize != null) {
			parameters.setPreviewSize(previewSize.width, previewSize.height);
		} else {
			parameters.setPreviewSize(w, h);
		}
		
		Camera.Size pictureSize = closestSize(parameters.getSupportedPictureSizes(), 400, 300);
		if (pictureSize != null) {
			parameters.setPictureSize(pictureSize.width, pictureSize.height);
		} else {
			parameters.setPictureSize(400, 300);
		}
		requestLayout();
		
		previewCamera.setParameters(parameters);
		
		// Starts the preview on every surface change, whether or not a picture has been taken.
		previewCamera.startPreview();
	}
	
	/**
	 * Same distance rule as CameraPreview's chooser: smallest sum of width and height differences,
	 * earlier entry kept on a tie. A null or empty list gives null.
	 */
	private static Camera.Size closestSize(List<Camera.Size> sizes, int w, int h) {
		Camera.Size best = null;
		if (sizes == null) {
			return null;
		}
		for (Camera.Size s : sizes) {
			if (best == null || Math.abs(s.width - w) + Math.abs(s.height - h)
					< Math.abs(best.width - w) + Math.abs(best.height - h)) {
				best = s;
			}
		}
		return best;
	}
	
	public void captureImage() {
		previewCamera.takePicture(null, null, this);
	}
	
	/**
	 * Does not stop the preview or hide the surface; it only stores the data and notifies the
	 * controller.
	 */
	public void onPictureTaken(byte[] data, Camera camera) {
		Console.println("Picture data: " + data.length);
		imageData = data;
		previewCallback.onPictureTaken(data, camera);
	}
	
	/**
	 * Does not clear imageData, so getImageData still returns the last picture after a restart.
	 */
	public void restartCamera() {
		if (previewCamera != null) {
			previewCamera.startPreview();
		}
	}
	
	public byte[] getImageData() {
		return imageData;
	}
	
	public int getImageOrientationAngle() {
		return 0;
	}
	
	public int getImageOrientationRotation() {
		return 0;
	}
	
	public class CameraSurfaceView extends SurfaceView {
		public CameraSurfaceView(Context context) {
			super(context);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			Console.println("Surface onSizeChanged: " + w + "x" + h + " " + oldw + "x" + oldh);
		}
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
}

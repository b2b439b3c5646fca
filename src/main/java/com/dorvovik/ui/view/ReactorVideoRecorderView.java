/*
 * Shows a camera preview in a SurfaceView and records video with microphone audio as 3GPP/H.264
 * into a file in the app's private storage. The surface callbacks drive the lifecycle:
 * surfaceCreated opens the camera and prepares the MediaRecorder, and surfaceDestroyed stops
 * recording and releases both. initCamera picks the preview size closest to 640x480 and applies
 * the display rotation, which sets baseWidth and baseHeight; onLayout then fits the preview into
 * the view with that aspect ratio. startRecording and stopRecording move the recording flags, and
 * after a stop the file can be read back through getRecordedData or the static helpers.
 */
package com.dorvovik.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ReactorVideoRecorderView extends ViewGroup implements SurfaceHolder.Callback {

	/**
	 * Each prepare opens this file with MODE_PRIVATE and no append flag, so a new session replaces
	 * the previous recording.
	 */
	public static final String REC_DATA_FILENAME = "rec_video_tmp.3gp";

	private SurfaceHolder surfaceHolder;
	private SurfaceView surfaceView;
	
	private boolean isRecording = false;
	private boolean isRecordingFinished = false;
	private boolean centerCameraViewEnabled = true;
	private boolean frontFacingCameraEnabled;
	
	/**
	 * Preview size used only for layout; initCamera replaces it with the chosen preview size, and
	 * setUpSurfaceRatio may swap it for portrait.
	 */
	private int baseWidth = 640, baseHeight = 480;
	/**
	 * Passed to setVideoSize as the encoded size; it stays fixed whatever preview size is chosen.
	 */
	private int recordingWidth = 320, recordingHeight = 240;	
	
	private Camera currentCamera;
	private MediaRecorder mediaRecorder;
	private FileOutputStream recordingOutputStream;
	/**
	 * Last angle passed to setDisplayOrientation, returned by getVideoRotation.
	 */
	private int rotation=0;

	public ReactorVideoRecorderView(Context context, boolean frontFacingCameraEnabled) {
		super(context);
		this.frontFacingCameraEnabled = frontFacingCameraEnabled;
		
		createVideoSurface(context);
		addView(surfaceView);
	}
	
	public void createVideoSurface(Context context) {
		surfaceView = new SurfaceView(context);
		surfaceView.setKeepScreenOn(true);
        surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this); 
        // deprecated
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * Width and height are swapped only when the angle is 90 and the width is larger, so 640x480
	 * at 90 becomes 480x640 and a second call with 90 keeps it; any other angle leaves the current
	 * values.
	 */
	public void setUpSurfaceRatio(int angle) {
		int wBak=baseWidth;
		int hBak=baseHeight;

		Console.println("ReactorVideoRecorderView "+"setting up size from angle "+angle);
		if ((angle==90) && (wBak>hBak)) {
			baseHeight = wBak;
			baseWidth = hBak;
		}
		else {
			baseHeight = hBak;
			baseWidth = wBak;
		}
	}
	
	/**
	 * MediaRecorder needs its sources set before setOutputFormat and its encoders and size after
	 * it, and setCamera, done inside initCamera, must come before setVideoSource, so initCamera
	 * runs first. A failure to open the file or to prepare is only printed, after which
	 * startRecording returns false.
	 */
	public void createMediaRecorder() {
		mediaRecorder = new MediaRecorder();
		
		initCamera();

		// --- set audio parameters
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

		// --- set video parameters
		mediaRecorder.setVideoSource(0);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);	

		mediaRecorder.setVideoSize(recordingWidth, recordingHeight);	
		
		// --- set the file paths for temporary recorded files
		try {
			recordingOutputStream = Re4ctorApplication.currentApp.openFileOutput(REC_DATA_FILENAME, Context.MODE_PRIVATE);
			mediaRecorder.setOutputFile(recordingOutputStream.getFD());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// --- set the preview display
		mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());

		// A fresh recorder starts a new session, so both flags are cleared.
		isRecording = false;
		isRecordingFinished = false;
		
		try {
			mediaRecorder.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The camera was unlocked in initCamera; stopping first lets the recorder finish with it
	 * before both are released.
	 */
	public void destroyMediaRecorder() {
		stopRecording();
		if (currentCamera!=null) currentCamera.release();
		if (mediaRecorder!=null) mediaRecorder.release();
	}
	
	/**
	 * The recorder is prepared only here because setPreviewDisplay needs a surface that already
	 * exists.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		Console.println("surfaceCreated()");
		try {
			createMediaRecorder();
		}
		catch(Exception x) {
			x.printStackTrace();
		}
	}

	public void surfaceChanged(SurfaceHolder holder,int format, int width,	int height) {
		Console.println("surfaceChanged(holder,"+format+","+width+","+height+")");
	}
	
	public void surfaceDestroyed(SurfaceHolder holder) {
		Console.println("surfaceDestroyed()");
		// destroyMediaRecorder calls stopRecording again; that second call does nothing because
		// isRecording is already false.
		stopRecording();
		destroyMediaRecorder();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Console.println("ReactorVideoRecorderView.onLayout: "+changed+","+l+","+t+","+r+","+b);
		// Children are laid out in this view's own coordinates, not the parent's.
		r -= l; b -= t; l = 0; t = 0;

		Rect viewRect;
		View child;
		for (int i=0; i<getChildCount(); i++) {
			child = getChildAt(i);
			if (child==surfaceView) {
				viewRect = getVideoSurfacePosition(l, t, r, b);
				Console.println("Setting camera surface rect: "+viewRect.toShortString());
				child.layout(viewRect.left, viewRect.top, viewRect.right, viewRect.bottom);
			}
		}
	}
	
	/**
	 * Scales the preview to fit inside the box. With a 1080x1920 box and a 480x640 base: scaleX is
	 * 2.25 and scaleY is 3.0, so the scale is 2.25 and the result is 1080x1440; when centering is
	 * on, t gains (1920-1440)/2 = 240.
	 */
	public Rect getVideoSurfacePosition(int l, int t, int r, int b) {
		float scaleX, scaleY, scale;
		int newWidth, newHeight;
		float cameraPreviewDisplayWidth = baseWidth;
		float cameraPreviewDisplayHeight = baseHeight;
		
		float boxWidth = (r-l),	boxHeight = (b-t);
		scaleX = boxWidth/cameraPreviewDisplayWidth;
		scaleY = boxHeight/cameraPreviewDisplayHeight;

		scale = Math.min(scaleX, scaleY);
		newWidth = (int)(cameraPreviewDisplayWidth*scale);
		newHeight = (int)(cameraPreviewDisplayHeight*scale); 

		if (centerCameraViewEnabled) {
			l += ((int)boxWidth-newWidth)/2; // center to H
			t += ((int)boxHeight-newHeight)/2; // center to V
		}

		return new Rect(l, t, l+newWidth, t+newHeight);
	}
	

	/**
	 * Opens the camera selected by frontFacingCameraEnabled, sizes and orients the preview, then
	 * unlocks the camera and hands it to the recorder; mediaRecorder must already exist.
	 */
	public void initCamera() {
		Camera.Size cameraSize;
		if (frontFacingCameraEnabled) {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			int numberOfCameras = Camera.getNumberOfCameras();
			// The first front-facing camera found is opened and used as currentCamera.
			for (int i=0; i<numberOfCameras; i++) {
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraInfo.facing==Camera.CameraInfo.CAMERA_FACING_FRONT) {
					currentCamera = Camera.open(i);
					Camera.Parameters parameters = currentCamera.getParameters();
					currentCamera.setParameters(parameters);
					break;
				}
			}
		}
		else {
			currentCamera = Camera.open();
		}
		// The size with the smallest sum of width and height differences from 640x480 is chosen.
		cameraSize = getBestPreviewSizeForSize(currentCamera.getParameters().getSupportedPreviewSizes(), 640, 480);
		
		baseWidth = cameraSize.width;
		baseHeight = cameraSize.height;

		setCameraDisplayOrientation(currentCamera);

		currentCamera.getParameters();
		
		// The Camera API requires an unlock before MediaRecorder can take the camera over.
		currentCamera.unlock();
		mediaRecorder.setCamera(currentCamera);
		
		requestLayout(); // required to reconfigure layout regarding preview width, height
	}
	
	/**
	 * The stream is set to null even when close fails, so later calls do nothing.
	 */
	public void closeOutputFile() {
		try {
			if (recordingOutputStream!=null) {
				recordingOutputStream.close();
			}
			recordingOutputStream=null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Succeeds only on a prepared recorder; on failure the flags stay as they were and false is
	 * returned.
	 */
	public boolean startRecording() {
		Console.println("startRecording()");
		try {
			if (mediaRecorder==null) {
				Console.w("Cannot start recording, mediaRecorder is null");
			}
			else {
				mediaRecorder.start();
				isRecording = true;
				isRecordingFinished = false;
				return true;
			}
		} catch (Exception e) {
			Console.println("Could not start recording", e);
		}
		return false;
	}

	/**
	 * The isRecording guard makes calls while idle, and repeated calls, do nothing; a failed stop
	 * still goes on to close the output file.
	 */
	public void stopRecording() {
		Console.println("stopRecording()");
		if (isRecording) {
			isRecording = false;
			isRecordingFinished = true;

			try {
				mediaRecorder.stop();
			} catch (Exception e) {
				Console.println("Could not stop recording", e);
			}

			try {
				closeOutputFile();
			} catch (Exception e) {
				Console.println("Could not close recording output file", e);
			}
		}
	}
	
	
	/**
	 * Opens the file from the last prepare; throws FileNotFoundException if none was written.
	 */
	public static FileInputStream getRecordedDataInputStream() throws FileNotFoundException {
		return Re4ctorApplication.currentApp.openFileInput(REC_DATA_FILENAME);
	}
	
	/**
	 * Any failure during deletion is ignored.
	 */
	public static void deleteTempFiles() {
		try {
			Re4ctorApplication.currentApp.deleteFile(REC_DATA_FILENAME);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Reads the whole recording into memory in 4 KB chunks.
	 */
	public byte[] getRecordedData() throws IOException {
		byte[] buffer = new byte[4096];
		int n = 0;
		FileInputStream fileInputStream;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		fileInputStream=getRecordedDataInputStream();
		while ((n=fileInputStream.read(buffer))!=-1) {
			baos.write(buffer,0,n);
		}
		return baos.toByteArray();
	}

	public int getImageOrientationAngle() {
		return getCameraRotationAngle(Build.VERSION.SDK_INT);
	}

	public int getImageOrientationRotation() {
		return angleToRotation(getCameraRotationAngle(Build.VERSION.SDK_INT));
	}

	
	/**
	 * The display rotation comes from getRotation above SDK 7 and from getOrientation otherwise.
	 * The sensor orientation defaults to 90 when CameraInfo is unavailable, below SDK 9 or when
	 * the lookup throws.
	 */
	private int getCameraRotationAngle(int androidSDKVersion) {
		int rotation = 0;
		int cameraInfoOrientation = 90;
		
		if (androidSDKVersion>7) {
			rotation = rotationToAngle(ReactorController.reactorController.rootActivity.getWindowManager().getDefaultDisplay().getRotation());
		}
		else {
			rotation = rotationToAngle(ReactorController.reactorController.rootActivity.getWindowManager().getDefaultDisplay().getOrientation());
		}


		if (androidSDKVersion>=9) {
			try {
				Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
				// Reads the info for the first camera facing the selected way, which is the one
				// initCamera opens, so the result follows that camera's orientation.
				int wantedFacing = frontFacingCameraEnabled ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
				for (int i=0; i<Camera.getNumberOfCameras(); i++) {
					Camera.getCameraInfo(i, info);
					if (info.facing==wantedFacing) {
						Console.println("CameraInfo facing="+info.facing+" orientation="+info.orientation);
						cameraInfoOrientation = info.orientation;
						break;
					}
				}
			} catch (Throwable tt) {
				Console.println("Can't get CameraInfo "+tt.getMessage());
			}
		}

		// A front camera adds the display rotation to the sensor orientation, then takes the
		// inverse within 0..359 to undo the mirror: a sensor at 270 with the display at 90 gives
		// (270+90)%360=0, then 0. A back camera subtracts it: a sensor at 90 with the display at 0
		// gives 90.
		if (frontFacingCameraEnabled) {
			rotation = (cameraInfoOrientation+rotation)%360;
			rotation = (360-rotation)%360;
		}
		else {
			rotation = (cameraInfoOrientation-rotation+360)%360;
		}

		return rotation;
	}
	
	
	/**
	 * Skipped while recording. An angle of 90 or 270 swaps the preview base size to portrait
	 * before the camera is told the angle.
	 */
	public void setCameraDisplayOrientation(Camera camera) {
		if (this.isRecording) {
			Console.println("cannot set display orientation while recording");
			return;
		}
		try {
			int result = getCameraRotationAngle(Build.VERSION.SDK_INT);
			Console.println("setting rotation to "+result);
			rotation = result;  
			if ((result==90) || (result==270)) {
				this.setUpSurfaceRatio(90); 
			}
			else {
				this.setUpSurfaceRatio(0);
			}
			camera.setDisplayOrientation(result);
		}
		catch(Throwable tt) {
			Console.println("Could not get rotation", tt);
		}
	}
	

	/**
	 * The distance is the sum of the absolute width and height differences. For 640x480, 720x480
	 * scores 80 and 640x360 scores 120, so 720x480 wins; on a tie the earlier entry is kept.
	 */
	public Camera.Size getBestPreviewSizeForSize(List<Camera.Size> cameraSizeList, int width, int height) {
		Camera.Size bestSize = null;

		for (int i=0; i<cameraSizeList.size(); i++) {
			Camera.Size cameraSize = cameraSizeList.get(i);
			Console.println("Available preview size: "+(cameraSize.width)+"x"+(cameraSize.height));
			if (bestSize==null || 
				((Math.abs(cameraSize.width-width) + Math.abs(cameraSize.height-height))<(Math.abs(bestSize.width-width)+Math.abs(bestSize.height-height)))) {
				bestSize = cameraSize;
			}
		}
		Console.println("Best preview size: "+bestSize.width+"x"+bestSize.height);
		return bestSize;
	}


	public static String getOutputFormat() {
		return "video/3gpp";
	}

	/**
	 * Any angle other than 0, 90, 180 or 270 maps to ROTATION_0.
	 */
	public int angleToRotation(int angle) {
		switch(angle) {
			case 180:
				return Surface.ROTATION_180;
			case 90:
				return Surface.ROTATION_90;
			case 0:
				return Surface.ROTATION_0;
			case 270:
				return Surface.ROTATION_270;
			default:
				return Surface.ROTATION_0;
		}
	}

	/**
	 * Unknown values fall through to 0 along with ROTATION_0.
	 */
	public int rotationToAngle(int rotation) {
		switch (rotation) {
			case Surface.ROTATION_270:
				return 270;
			case Surface.ROTATION_180:
				return 180;
			case Surface.ROTATION_90:
				return 90;
			case Surface.ROTATION_0:
			default:
				return 0;
		}
	}

	
	///////////////////
	// G e t t e r s
	///////////////////
	
    /**
     * Get the width of the video
     * @return width on int
     */
    public int getVideoWidth() {
        return recordingWidth;
    }
    
    /**
     * Get the height of the video
     * @return height on int
     */
    public int getVideoHeight() {
        return recordingHeight;
    }

    /**
     * Get the camera being used
     * @return the camera
     */
    public Camera getCurrentCamera() {
        return currentCamera;
    }
    
    public int getVideoRotation() {
    	return rotation;
    }

    /**
     * Get recording state
     * @return boolean
     */
    public boolean isRecording() {
        return isRecording;
    }

    /**
     * Get recording finished state
     * @return boolean
     */
    public boolean isRecordingFinished() {
        // True only after stopRecording has ended an active recording; createMediaRecorder and
        // startRecording clear it.
        return isRecordingFinished;
    }

    public boolean isCenterCameraViewEnabled() {
		return centerCameraViewEnabled;
	}

	public boolean isFrontFacingCameraEnabled() {
		return frontFacingCameraEnabled;
	}

	
	///////////////////
	// S e t t e r s
	///////////////////

    public void setCenterCameraViewEnabled(boolean centerCameraViewEnabled) {
		// Read at the next layout pass by getVideoSurfacePosition; no new layout is requested
		// here.
		this.centerCameraViewEnabled = centerCameraViewEnabled;
	}

	/**
	 * Read by initCamera and getCameraRotationAngle, so it affects only the next camera setup and
	 * angle calculation; an open camera is not switched.
	 */
	public void setFrontFacingCameraEnabled(boolean frontFacingCameraEnabled) {
		this.frontFacingCameraEnabled = frontFacingCameraEnabled;
	}

}

/*
 * Shows a live camera preview in a child SurfaceView and records camera video with microphone
 * audio through MediaRecorder into a file obtained from the controller's answer storage. Surface
 * callbacks drive the camera: creation opens and configures it and starts the preview, a change
 * reapplies the display orientation, and destruction releases the recorder and then the camera.
 * setRecordStarting builds, prepares and starts a recorder, and stopRecording finalises it and
 * promotes the temporary file to the recorded one. Camera, recorder, recording flags and the two
 * file names are shared across these steps. setController must run before recording, since
 * createMediaRecorder asks that controller for the output file.
 */
package com.dorvovik.ui.view;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.MediaRecorder.OnInfoListener;
import android.net.Uri;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.ui.controller.PreviewVideoInputController;
import com.dorvovik.ui.controller.Re4ctorViewController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class VideoCaptureMediaRecorderView extends ViewGroup implements SurfaceHolder.Callback, OnInfoListener
{
    public static final String REC_DATA_FILENAME_EXT = ".3gp";
    
    /**
     * Read once when the class loads and passed to getCameraRotationAngle, which uses it to choose
     * between API-dependent calls.
     */
    private static final int sdkVersion = android.os.Build.VERSION.SDK_INT;
    
    private MediaRecorder mediaRecorder; 
    private Camera originalCamera;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private String videoRecordedFileName;
    /**
     * Name of the file the current recorder writes to; it becomes videoRecordedFileName after a
     * successful stop.
     */
    private String tempFileName;
    private FileOutputStream recordingOutputStream;

    private PreviewVideoInputController reactorViewController;
    
    /** 120 seconds.*/
    private int videoDuration = 120;
    
    private boolean isRecording = false;
    private boolean isRecordingFinished = false;
    
    private boolean centerCameraViewEnabled = true;
    private boolean cameraCurrentlyPreviewing = false;
    
    /**
     * Last angle from getCameraRotationAngle; it is applied to the preview and reused by
     * prepareMediaRecorder as the recording's orientation hint.
     */
    private int cameraDegrees = 0;
    
    /**
     * Used as the preview size, the recorder's video size and the aspect ratio that rescaleFrame
     * fits into the view.
     */
    private int recordingWidth = 320;
    private int recordingHeight = 240;
    
    private boolean frontFacingCameraEnabled;
    
    /**
     * 
     * @param context
     * @param frontFacingCameraEnabled Use the front facing camera on the device.
     */
    public VideoCaptureMediaRecorderView(Context context, boolean frontFacingCameraEnabled)
    {
        super(context);
        this.frontFacingCameraEnabled = frontFacingCameraEnabled;
        createVideoSurface(context);
        // The surface view is the only child added here, so rescaleFrame lays out child 0.
        addView(surfaceView);
        
    }
    
    public void createVideoSurface( Context context )
    {
        surfaceView = new SurfaceView(context);
        surfaceView.setKeepScreenOn(true);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }
    
    public void createMediaRecorder()
    {
        // standard media recorder stuff
        if (originalCamera == null)
            return;
        // The camera must be unlocked before MediaRecorder can take it over; destroyPreviewCamera
        // locks it again before releasing it.
        originalCamera.unlock();
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setCamera(originalCamera);
        // Sources are set before the profile because setProfile also sets the output format and
        // encoders, which MediaRecorder accepts only after its sources.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
        mediaRecorder.setProfile(camcorderProfile);
        
        try
        {
        	// Deletes the previous unfinished temp file so that only one exists at a time.
        	if ( tempFileName != null )
        		deleteTempFile();
            File temp = reactorViewController.getSection().getReactorController().getAnswerStorage().getNewVideoAnswerFile(reactorViewController.getObject().getObjectId());
            // Only the file name is kept; later deletes and lookups resolve it in the app's files
            // directory.
            tempFileName = temp.getName();
            mediaRecorder.setOutputFile(temp.toString());
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Overrides the profile's frame size, 320x240 by default; setMaxDuration takes
        // milliseconds, so 120 seconds becomes 120000.
        mediaRecorder.setVideoSize(recordingWidth, recordingHeight);
        mediaRecorder.setOnInfoListener(this);
        mediaRecorder.setMaxDuration( videoDuration * 1000);
        isRecording = false;
        isRecordingFinished = false;
        
        mediaRecorder.setPreviewDisplay(this.surfaceHolder.getSurface());
    }

    public void openCamera()
    {
        // Returns early while a camera is held, so repeated calls, including one on every onLayout
        // pass, do nothing, and the facing choice applies only after the camera is released.
        if (originalCamera != null)
            return;
        
    	setOrientationLock(frontFacingCameraEnabled);
        if (this.frontFacingCameraEnabled)
        {
            // Search for the front facing camera
            CameraInfo cameraInfo = new CameraInfo();
            // The first front-facing camera wins; if none exists originalCamera stays null, and
            // the methods that check it return early.
            int cameraCount = Camera.getNumberOfCameras();
            Console.println("cameraCount " + cameraCount);
            for ( int i = 0 ; i < cameraCount ; i++ )
            {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT)
                {
                	this.originalCamera = Camera.open(i);
                	break;
                }
            }
        }
        else
        {
            // Camera.open() without an index opens the first back-facing camera.
            this.originalCamera = Camera.open();
        }
    }
    
    public void initCamera()
    {
        if (originalCamera == null)
            return;
        
        Camera.Parameters parameters;
        try
        {
            parameters = originalCamera.getParameters();
            
            // setParameters throws if the camera does not support this preview size;
            // surfaceCreated catches that.
            parameters.setPreviewSize(recordingWidth, recordingHeight);
            originalCamera.setParameters(parameters);
            originalCamera.setPreviewDisplay(surfaceHolder);
        }
        catch (IOException exception)
        {
            exception.printStackTrace();
        }
    }
    
    public void startCameraPreview()
    {
        if (originalCamera != null)
        {
            originalCamera.startPreview();
            cameraCurrentlyPreviewing = true;
        }
    }

    public void stopCameraPreview()
    {
        if (this.originalCamera != null)
        {
            this.originalCamera.stopPreview();
        }
        cameraCurrentlyPreviewing = false;
    }

    public void prepareMediaRecorder()
    {
        try {
        	
            // For the front camera 90 and 270 are swapped (cameraDegrees 90 gives hint 270), and 0
            // or 180 sets no hint; the back camera uses cameraDegrees directly.
            if ( frontFacingCameraEnabled )
            {
            	if ( cameraDegrees == 90 )
            	{
            		mediaRecorder.setOrientationHint(270);
            	}
            	else if ( cameraDegrees == 270 )
            	{
            		mediaRecorder.setOrientationHint(90);
            	}
            }
            else
            {
                mediaRecorder.setOrientationHint(cameraDegrees);
            }
            
            // Failures are only printed; MediaRecorder.start on an unprepared recorder then
            // throws, and startRecording returns false.
            mediaRecorder.prepare();
            
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    
    @Override
    public void onInfo(MediaRecorder mr, int what, int extra)
    {
        // Fires when the setMaxDuration limit elapses; the controller gets the stop target first
        // and the limit notice second.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
        {
            Console.println("Maximum Duration Reached");
            this.reactorViewController.invokeTarget("__stop");
            this.reactorViewController.invokeTarget("video_capture_max_duration_reach");
        }
    }

    // DESTROYERS
    public void destroyPreviewCamera()
    {
        Console.println("destroyPreviewCamera()");
        
        // Recording stops before the camera is locked and released; locking reclaims the camera
        // that createMediaRecorder unlocked.
        stopRecording();
        
        if (originalCamera != null)
        {
            this.originalCamera.lock();
            this.originalCamera.release();
        }
        
        releaseOrientationLock();
        originalCamera = null;
    }
    
    public void destroyMediaRecorder()
    {
        Console.println("destroyMediaRecorder()");
        stopRecording();
        if (mediaRecorder != null)
            mediaRecorder.release();

        releaseOrientationLock();
        
        mediaRecorder = null;
    }

    
    public void surfaceCreated(SurfaceHolder holder)
    {
        Console.println("media surfaceCreated()");
        try
        {
            // Order matters: open, set the preview size and surface, set the orientation, then
            // start the preview.
            openCamera();
            initCamera();
            setCameraDisplayOrientation(originalCamera);
            startCameraPreview();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }
    
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        Console.println("media surfaceChanged(holder," +  format + "," + width + "," + height + ")");
        try
        {
            // The preview is stopped while the orientation is reapplied, then restarted;
            // setCameraDisplayOrientation does nothing during a recording.
            stopCameraPreview();
            setCameraDisplayOrientation(originalCamera);
            startCameraPreview();
        } 
        catch (Exception exception) 
        {
            exception.printStackTrace();
        }
    }
    
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Console.println("media surfaceDestroyed()");
        // The recorder is released before the camera because createMediaRecorder handed it that
        // camera.
        destroyMediaRecorder();
        destroyPreviewCamera();
    }
    
    private void rescaleFrame(int l, int t, int r, int b)
    {
        if(this.getChildCount() < 0)
            return;
        
        // Child 0 is the surface view; coordinates are relative to this view, derived from r - l
        // and b - t.
        View view = this.getChildAt(0);
        
        final int width = r - l;
        final int height = b - t;

        // Calculate the scale factor for the frame in order to fit it correctly.
        int previewWidth = recordingWidth;
        int previewHeight = recordingHeight;

        try
        {
            int rotation = getCameraRotationAngle(sdkVersion);
            // the aspect ratio is swapped when the camera is rotated by 90 or 270 degrees.
            if(rotation == 90 || rotation == 270)
            {
                previewWidth = recordingHeight;
                previewHeight = recordingWidth;
            }
        }
        catch (Throwable e)
        {
            Console.println("Could not get rotation", e);
        }
        
        // Example: an 800x480 view with rotation 0 gives scale min(2.5, 2.0) = 2.0, a 640x480
        // frame at x 80, y 0, laid out at 80,0,720,480. With rotation 90 the preview is 240x320,
        // the scale 1.5, the frame 360x480 and x 220.
        final float scale = Math.min(width / (float) previewWidth, height / (float) previewHeight);

        // Calculate the new size based on the scale factor.
        final int frameWidth = (int)(previewWidth * scale);
        final int frameHeight = (int)(previewHeight * scale);


        // Center the frame in the middle of the surface.
        final int x = (width - frameWidth) / 2;
        final int y = (height - frameHeight) / 2;

        view.layout(x, y, (width + frameWidth) / 2, (height + frameHeight) / 2);
    }
    
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        openCamera();
        
        // The frame is resized only when the bounds changed, while the camera open is tried on
        // every pass.
        if (!changed)
            return;
        
        rescaleFrame(l,t,r,b);
    }
    
    public void closeOutputFile()
    {
        try
        {
            if ( null != recordingOutputStream )
                recordingOutputStream.close();
            recordingOutputStream = null;
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }
    
    public void setRecordStarting()
    {
        // Order is create, prepare, start. createMediaRecorder clears isRecording again, and
        // startRecording sets it back once start succeeds; on failure the recorder is released.
        isRecording = true;
        isRecordingFinished = false;
        
        createMediaRecorder();
        prepareMediaRecorder();
        if (!startRecording())
        {
        	isRecording = false;
        	destroyMediaRecorder();
        }
    }
    
    public boolean startRecording()
    {
        Console.println("startRecording()");
        try
        {
        	// The recorder is null when no camera was open during createMediaRecorder, or after
        	// destroyMediaRecorder.
        	if (mediaRecorder == null) {
        		Console.w("Cannot start recording, mediaRecorder is null");
        		return false;
        	}
            
            mediaRecorder.start();
            isRecording = true;        
            isRecordingFinished = false;
            
            return true;
        }
        catch (Exception e)
        {
            Console.println("Could not start recording", e);
            return false;
        }
    }
    
    public void stopRecording()
    {
        Console.println("stopRecording()");
        // Flags change before stop so the view counts as finished even if stop throws;
        // MediaRecorder.stop throws when no valid data was captured, such as right after start.
        if (isRecording) {
            releaseOrientationLock();
            
            isRecording = false;
            isRecordingFinished = true;
            boolean stopped = false;
            try {
                mediaRecorder.stop();
                stopped = true;
            }
            catch (Exception e) {
                Console.println("Could not stop recording", e);
            }
            
            try {
                closeOutputFile();
            }
            catch (Exception e) {
                Console.println("Could not close recording output file", e);
            }
            
            // Only the latest recording is kept. After a successful stop the previous finished
            // file is deleted and the temp file becomes the recorded file; a failed stop drops the
            // temp file instead.
            if (stopped) {
                if (videoRecordedFileName != null) {
                    Re4ctorApplication.currentApp.deleteFile(videoRecordedFileName);
                }
                videoRecordedFileName = tempFileName;
            } else if (tempFileName != null) {
                deleteTempFile();
            }
            tempFileName = null;
        }
    }
    
    public boolean isRecording()
    {
        Console.println("isRecording " + isRecording);
        return isRecording;
    }
    
    public boolean isRecordingFinished()
    {
        Console.println("isRecordingFinished " + isRecordingFinished);
        return isRecordingFinished;
    }
    
    public boolean isRecordedFileFound()
    {
        File fs = null;
        try
        {
        	fs = getFilePath();
        }
        catch (FileNotFoundException e)
        {
        	fs = null;
        }
        // True only when a name is set and that file exists with at least one byte.
        return (null != fs && fs.exists() && fs.length() > 0);
    }

    public File getFilePath() throws FileNotFoundException
    {
    	if ( null == videoRecordedFileName )
    		throw new FileNotFoundException("Video not recorded yet!");
        // getFileStreamPath resolves the name inside the app's private files directory.
        return Re4ctorApplication.currentApp.getFileStreamPath(videoRecordedFileName);
    }
    
    public void deleteTempFile()
    {
    	try
    	{
    		// Failures are ignored; a missing file just makes deleteFile return false.
    		Re4ctorApplication.currentApp.deleteFile( tempFileName );
    	}
    	catch ( Exception e )
    	{ 
    		// silently fail
    	}
    }
    
    public byte[] getRecordedData() throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The whole recorded file is read into memory in 4096-byte chunks.
        byte[] buf = new byte[4096];
        
        FileInputStream fis = Re4ctorApplication.currentApp.openFileInput(videoRecordedFileName);
        
        int read = 0;
        while ((read = fis.read(buf)) != -1)
        {
            baos.write(buf, 0, read);    
        }
        
        return baos.toByteArray();
    }
    
    private int getCameraRotationAngle(int SDK_VERSION)
    {
        int rotationAngle = 0;
        
        int resources_config_orientation = getResources().getConfiguration().orientation;
        int display_rotation =0;

        // getRotation exists from API 8, and older versions use getOrientation; both give a
        // Surface rotation constant, which is converted to degrees.
        if (SDK_VERSION > 7)
        {
            display_rotation = ReactorController.reactorController.rootActivity.getWindowManager().getDefaultDisplay().getRotation();
            display_rotation = rotationToAngle(display_rotation);
        }
        else
        {
            display_rotation = ReactorController.reactorController.rootActivity.getWindowManager().getDefaultDisplay().getOrientation();
            display_rotation = rotationToAngle(display_rotation);
        }
        
        Console.println("getCameraRotationAngle() SDK_VERSION=" + SDK_VERSION + " resources.config.orientation=" + resources_config_orientation + " display_rotation=" + display_rotation);
        
        // assume the camera orientation is 90
        int cameraOrientation = 90;
        // and try to get it
        if (SDK_VERSION >= 9)
        {
            try
            {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(0, info); // assume the back camera is always 0
                
                Console.println("CameraInfo facing=" + info.facing + " orientation=" + info.orientation);
                
                cameraOrientation = info.orientation;
            } 
            catch (Throwable t)
            {
                Console.println("Can't get CameraInfo " + t.getMessage());
            }
        }
        // When that one model reports rotation 0 under a landscape configuration, 90 is added
        // before the formula below.
        if (Build.MODEL.equals("HTC ChaCha A810e") && display_rotation == 0 && resources_config_orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
                                // this model reports its landscape display as unrotated
                                display_rotation += 90;
        }
        // Example: camera 90 with display 0 gives 90, with display 90 gives 0, and with display
        // 270 gives (90 - 270 + 360) % 360 = 180; adding 360 keeps the dividend non-negative.
        rotationAngle = (cameraOrientation - display_rotation + 360 ) % 360;
        
        return rotationAngle;
    }
    
    public void setCameraDisplayOrientation()
    {
        setCameraDisplayOrientation(originalCamera);
    }
    
    public void setCameraDisplayOrientation(Camera camera)
    {
        // Skipped while recording so that cameraDegrees keeps the value the recorder's hint was
        // built from; a null camera throws inside the try and is only logged.
        if (this.isRecording == true)
        {
            Console.println("cannot set display orientation while recording");
            return;
        }
        
        try
        {
            cameraDegrees = getCameraRotationAngle(sdkVersion);
            camera.setDisplayOrientation(cameraDegrees);
        }
        catch (Throwable t)
        {
            Console.println("Could not get rotation", t);
        }
    }

    
    private Size getBestPreviewSize(List<Size> sizes, int width, int height)
    {
        // Among sizes no larger than width x height in both dimensions, keeps the one whose aspect
        // ratio is nearest the target; ties keep the earlier size, and null means none fits.
        // Example for 320x240 (1.333): 176x144 is off by 0.111 and 320x240 by 0, while 640x480 is
        // too large, so 320x240 wins.
        float target_aspect_ratio = (float)width / (float)height;
        Size optimalSize = null;
        float minDiff = Float.MAX_VALUE;
        
        for (Size size : sizes)
        {
            float size_aspect_ratio = (float)size.width / (float)size.height;
            float diff = size_aspect_ratio - target_aspect_ratio;
            if (Math.abs(diff) < minDiff && size.width <= width && size.height <= height)
            {
                optimalSize = size;
                minDiff = Math.abs(diff);
            }
        }

        return optimalSize;
    }
    
    public Size getBestPreviewSizeForSize(List<Size> previewSizes, int width, int height)
    {
        Size optSize = getBestPreviewSize(previewSizes, width, height);
        if (null != optSize)
            return optSize;
        
        // we really need some size
        optSize = null;
        // Fallback takes the smallest sum of width and height differences: for 320x240, 352x288
        // (80) beats 640x480 (560). The list must hold at least one size for the log line below.
        for (int i=0;i<previewSizes.size();i++)
        {
            Size size = previewSizes.get(i);
            if (optSize == null || ( Math.abs(size.width - width) + Math.abs(size.height - height) < Math.abs(optSize.width - width) + Math.abs(optSize.height - height)))
            {
                optSize = size;
            }
        }
        
        Console.println("Best preview size: " + optSize.width + "x" + optSize.height);
        
        return optSize;
    }
    
    public void setController(Re4ctorViewController c)
    {
        // Other controller types are ignored and leave the current one in place.
        if (c instanceof PreviewVideoInputController)
            reactorViewController = (PreviewVideoInputController)c;
    }
    
    public Uri getVideoUri()
    {
        return Uri.fromFile( Re4ctorApplication.currentApp.getFileStreamPath( this.videoRecordedFileName) );
    }
    
   
    public void setOrientationLock(int orientation)
    {
        ReactorController.reactorController.getRootActivity().setRequestedOrientation(orientation);
    }
    
    public void setOrientationLock(boolean forceLandscape)
    {
        if (forceLandscape)
            ReactorController.reactorController.getRootActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            ReactorController.reactorController.getRootActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
    
    public void releaseOrientationLock()
    {
        // Undoes setOrientationLock. stopRecording and both destroy methods call it, so it can run
        // several times per session.
        ReactorController.reactorController.getRootActivity().resetToInitialRequestedOrientation();
    }
    
    public int angleToRotation(int angle)
    {
        // Inverse of rotationToAngle; any angle other than 90, 180 or 270, such as 45, maps to
        // ROTATION_0.
        switch (angle)
        {
            case 90:
            {
                return Surface.ROTATION_90;
            }
            case 180:
            {
                return Surface.ROTATION_180;
            }
            case 270:
            {
                return Surface.ROTATION_270;
            }
            case 0:
            default:
            {
                return Surface.ROTATION_0;
            }
        }
    }
    
    public int rotationToAngle(int rotation)
    {
        switch (rotation)
        {
            case Surface.ROTATION_90:
                return 90;

            case Surface.ROTATION_180:
                return 180;

            case Surface.ROTATION_270:
                return 270;

            case Surface.ROTATION_0:
            default:
                return 0;
        }
    }

    public String getOutputFormat()
    {
        return "video/3gpp";
    }

    public String getVideoRecordedFileName() {
        return videoRecordedFileName;
    }
    
    public boolean isCenterCameraViewEnabled()
    {
        return centerCameraViewEnabled;
    }

    public boolean isFrontFacingCameraEnabled()
    {
        return frontFacingCameraEnabled;
    }
    
    public void reset()
    {
        // Clears the flags only; the recorder, camera and file names are left as they are.
        isRecording = false;
        isRecordingFinished = false;
    }
    
    public void setCenterCameraViewEnabled(boolean centerCameraViewEnabled)
    {
        this.centerCameraViewEnabled = centerCameraViewEnabled;
    }

    public void setFrontFacingCameraEnabled(boolean frontFacingCameraEnabled)
    {
        this.frontFacingCameraEnabled = frontFacingCameraEnabled;
    }

    public void setPreviewStarting()
    {
        isRecording = false;
        isRecordingFinished = false;
    }
    
    
    public void setVideoDuration(int duration)
    {
        // Value is in seconds and is read by createMediaRecorder, so it applies from the next
        // recording.
        videoDuration = duration;
    }
    
    public void setVideoRecordedFileName( String fname )
    {
        this.videoRecordedFileName = fname;
    }
    
    public void switchCamera()
    {
        // Only flips the flag; it takes effect at the next openCamera after destroyPreviewCamera
        // has released the current camera.
        frontFacingCameraEnabled = !frontFacingCameraEnabled;
    }

}

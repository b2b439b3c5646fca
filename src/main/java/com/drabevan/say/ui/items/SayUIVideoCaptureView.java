/*
 * Shows a live camera preview in a single SurfaceView child and records microphone audio plus
 * camera video with MediaRecorder into a file resolved by name through the application's private
 * file storage. Surface callbacks open, configure, orient and start the camera preview;
 * setRecordStarting then unlocks that camera, builds and prepares a recorder on it and starts it,
 * and stopRecording finalises the take and promotes its temporary file name to the recorded file
 * name. The rotation angle computed for the preview is stored in cameraDegrees and reused as the
 * recorder's orientation hint, so the display orientation must be set before recording starts. On
 * surface teardown the recorder is released before the camera, and layout centres the preview at
 * the recording aspect ratio.
 */
package com.drabevan.say.ui.items;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.drabevan.say.ui.contentmodels.SayUIVideoInputReactorModel;
import com.drabevan.say.ui.controllers.SayUIVideoInputViewController;
import com.drabevan.say.ui.interfaces.SayUIVideoInputInterface;
import com.dorvovik.Console;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class SayUIVideoCaptureView extends ViewGroup implements SurfaceHolder.Callback, android.media.MediaRecorder.OnInfoListener
{
    public final static String REC_DATA_FILENAME_EXT = ".3gp";
    /**
     * Read once per class load and passed to getCameraRotationAngle to choose between the older
     * and newer display and camera APIs.
     */
    private final static int sdkVersion = android.os.Build.VERSION.SDK_INT;
    private SayUIVideoInputInterface model;
    private SayUIVideoInputViewController vc;
    private Camera currentCamera;
    /**
     * Stays 0 unless openCamera picks a front-facing camera; createMediaRecorder uses it to look
     * up per-camera camcorder profiles.
     */
    private int currentCameraId;
    /**
     * Set by setCameraDisplayOrientation and read again in prepareMediaRecorder, so preview and
     * recorded file use the same rotation.
     */
    private int cameraDegrees = 0;
    private FileOutputStream recordingOutputStream;
    private MediaRecorder mediaRecorder;
    /**
     * Maximum recording length in seconds; createMediaRecorder turns it into milliseconds, so the
     * default of 120 gives a 120000 ms limit.
     */
    private int videoDuration = 120;
    /**
     * Name of the file the current or last recorder writes to, kept apart from the last
     * successfully stopped take until stopRecording promotes it.
     */
    private String tempFileName;
    private String videoRecordedFileName;
    private boolean isRecording = false;
    private boolean isRecordingFinished = false;
    private boolean frontFacingCameraEnabled = false;
    /**
     * Set only when no camcorder profile exists at all; it forces the front camera in openCamera
     * and selects the front-camera formula in getCameraRotationAngle.
     */
    private boolean forceFrontFacingCamera = false;
    private boolean centerCameraViewEnabled = true;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * Start as 320x240 and are replaced by the chosen profile's frame size; they drive the preview
     * size, the recorder's video size and the layout aspect ratio.
     */
    private int recordingWidth = 320;
    private int recordingHeight = 240;
    private boolean cameraCurrentlyPreviewing = false;


    public SayUIVideoCaptureView(Context context, boolean isFrontFacing,
            SayUIVideoInputInterface model, SayUIVideoInputViewController vc)
    {
        super(context);
        this.model = model;
        this.vc = vc;
        CamcorderProfile camcorderProfile = null;
        // The profile here is only used to learn a frame size; the recorder gets its own
        // per-camera profile in createMediaRecorder.
        if (model.getVideoQualityType().equalsIgnoreCase(SayUIVideoInputReactorModel.VIDEO_QUALITY_TYPE_HIGH))
        {
            camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
        } else if (model.getVideoQualityType().equalsIgnoreCase(SayUIVideoInputReactorModel.VIDEO_QUALITY_TYPE_MEDIUM))
        {
            camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
        } else
        {
            camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
        }
        if (camcorderProfile == null)
        {
            //use low as fallback
            camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
        }
        // Reached only when even the low-quality profile is missing, in which case a fixed 320x240
        // size is used with the front camera.
        if (camcorderProfile == null)
        {
            recordingWidth = 320;
            recordingHeight = 240;
            forceFrontFacingCamera = true;
        } else
        {
            recordingWidth = camcorderProfile.videoFrameWidth;
            recordingHeight = camcorderProfile.videoFrameHeight;
        }
        // Must be stored before the surface exists, because surfaceCreated reads it through
        // openCamera.
        this.frontFacingCameraEnabled = isFrontFacing;
        createVideoSurface(context);
        this.addView(surfaceView);
    }

    /**
     * This method generates a video surface using the given context
     * 
     * @param context
     */
    public void createVideoSurface(Context context)
    {
        // set up the camera surface view
        surfaceView = new SurfaceView(context);
        // keep screen on while it is in the current activity
        surfaceView.setKeepScreenOn(true);
        // get the surface holder
        surfaceHolder = surfaceView.getHolder();
        // add call back listener
        surfaceHolder.addCallback(this);
        // set the surface type
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * This method initializes the media recorder
     */
    public void createMediaRecorder()
    {
        // Without an open camera no recorder is built, and a recorder left over from an earlier
        // call stays in the field.
        if (currentCamera == null)
            return;
        // this call stops the preview apparently
        currentCamera.unlock();
        // The calls below follow MediaRecorder's required order: sources first, then the profile
        // (which sets format and encoders), then the output file, size and limits, and prepare
        // comes later in prepareMediaRecorder.
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setCamera(currentCamera);
        // set audio source as microphone and video source as camera
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        if (model.getVideoQualityType().equalsIgnoreCase(SayUIVideoInputReactorModel.VIDEO_QUALITY_TYPE_HIGH))
        {
            CamcorderProfile camcorderProfile = CamcorderProfile.get(currentCameraId, CamcorderProfile.QUALITY_720P);
            if (camcorderProfile == null)
                camcorderProfile = CamcorderProfile.get(currentCameraId, CamcorderProfile.QUALITY_LOW);
            mediaRecorder.setProfile(camcorderProfile);
            // Overrides the profile's bit rate with 1024 * 1000 = 1,024,000 bit/s for high
            // quality.
            mediaRecorder.setVideoEncodingBitRate(1024 * 1000); // bit/sec
        } else if (model.getVideoQualityType().equalsIgnoreCase(SayUIVideoInputReactorModel.VIDEO_QUALITY_TYPE_MEDIUM))
        {
            CamcorderProfile camcorderProfile = CamcorderProfile.get(currentCameraId, CamcorderProfile.QUALITY_480P);
            if (camcorderProfile == null)
                camcorderProfile = CamcorderProfile.get(currentCameraId, CamcorderProfile.QUALITY_LOW);
            mediaRecorder.setProfile(camcorderProfile);
            // Overrides the profile's bit rate with 512 * 1000 = 512,000 bit/s for medium quality.
            mediaRecorder.setVideoEncodingBitRate(512 * 1000); //bit/sec
        } else
        {
            //use low
            CamcorderProfile camcorderProfile = CamcorderProfile.get(currentCameraId, CamcorderProfile.QUALITY_LOW);
            mediaRecorder.setProfile(camcorderProfile);
        }
        try
        {
            // A previous temporary file that was never promoted is deleted before a new one is
            // requested, so abandoned takes do not pile up.
            if (tempFileName != null)
                deleteTempFile();
            File outputFile = model.getNewVideoAnswerFile();
            // Only the bare name is kept; deleteFile, getFileStreamPath and openFileInput later
            // resolve it inside the application's private files directory.
            tempFileName = outputFile.getName();
            mediaRecorder.setOutputFile(outputFile.toString());
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        // Set after the profile so the recording size chosen in the constructor replaces the
        // profile's own frame size.
        mediaRecorder.setVideoSize(recordingWidth, recordingHeight);
        mediaRecorder.setOnInfoListener(this);
        mediaRecorder.setMaxDuration(videoDuration * 1000);
        // Resets both flags while building; setRecordStarting sets them again only through a
        // successful startRecording.
        isRecording = false;
        isRecordingFinished = false;
        // set the preview to the surface
        mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
    }

    public void openCamera()
    {
        if (currentCamera != null)
            return; // already opened
        // Both overloads with a boolean request landscape, so the activity is held in landscape
        // while the camera is open.
        setOrientationLock(frontFacingCameraEnabled);
        // The first front-facing camera found is used; if the device has none, currentCamera stays
        // null and later camera methods return early.
        if (frontFacingCameraEnabled || forceFrontFacingCamera)
        {
            CameraInfo cameraInfo = new CameraInfo();
            int cameraCount = Camera.getNumberOfCameras();
            Console.println("cameraCount " + cameraCount);
            for (int camIdx = 0; camIdx < cameraCount; camIdx++)
            {
                Camera.getCameraInfo(camIdx, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                {
                    currentCameraId = camIdx;
                    currentCamera = Camera.open(camIdx);
                    break;
                }
            }
        } else
        {
            // The no-argument open uses the first back-facing camera and leaves currentCameraId at
            // its previous value.
            currentCamera = Camera.open(); // this opens the back camera
        }
    }

    public void initCamera()
    {
        if (currentCamera == null)
            return;
        try
        {
            Camera.Parameters parameters = currentCamera.getParameters();
            // The preview uses the recording size so the preview matches the recorded frame.
            parameters.setPreviewSize(recordingWidth, recordingHeight); //set camera preview size to recording video size
            currentCamera.setParameters(parameters);
            currentCamera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void startCameraPreview()
    {
        if (currentCamera != null)
        {
            currentCamera.startPreview();
            // This flag is set here and cleared in stopCameraPreview.
            cameraCurrentlyPreviewing = true;
        }
    }

    public void stopCameraPreview()
    {
        if (currentCamera != null)
        {
            currentCamera.stopPreview();
        }
        cameraCurrentlyPreviewing = false;
    }

    public void prepareMediaRecorder()
    {
        try
        {
            // Front-camera images are mirrored, so 90 and 270 degrees are swapped; for 0 or 180 no
            // hint is set and the recorder keeps its default.
            if (!frontFacingCameraEnabled && !forceFrontFacingCamera)
            {
                mediaRecorder.setOrientationHint(cameraDegrees);
            } else
            {
                //front camera is mirrored
                if (cameraDegrees == 90)
                {
                    mediaRecorder.setOrientationHint(270);
                } else if (cameraDegrees == 270)
                {
                    mediaRecorder.setOrientationHint(90);
                }
            }
            // A failed prepare is only logged; mediaRecorder.start then throws, startRecording
            // returns false, and setRecordStarting releases the recorder.
            mediaRecorder.prepare(); // prepare to capture media
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra)
    {
        // The limit comes from setMaxDuration in createMediaRecorder; when it is reached, the
        // controller's stopCapture is called.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
        {
            // stop the recording
            Console.println("Maximum Duration Reached");
            vc.stopCapture();
        }
    }

    public void destroyPreviewCamera()
    {
        Console.println("destroyPreviewCamera()");
        // Finishes any active take first, because the recorder holds the camera until it stops.
        stopRecording();
        if (currentCamera != null)
        {
            // lock takes the camera back from MediaRecorder after the unlock in
            // createMediaRecorder, before it is released.
            currentCamera.lock();
            currentCamera.release();
        }
        currentCamera = null;
    }

    public void destroyMediaRecorder()
    {
        Console.println("destroyMediaRecorder()");
        // stop must run while the recorder still exists; once the recorder is released and nulled,
        // stopRecording can no longer finalise the file.
        stopRecording();
        if (mediaRecorder != null)
            mediaRecorder.release();
        mediaRecorder = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        Console.println("media surfaceCreated()");
        try
        {
            // Camera must be opened, sized and given the surface before its orientation is set and
            // its preview starts.
            openCamera();
            initCamera();
            setCameraDisplayOrientation(currentCamera);
            startCameraPreview();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        Console.println("media surfaceChanged(holder," + format + "," + width + "," + height + ")");
        try
        {
            // The preview is stopped before the orientation changes and then restarted.
            stopCameraPreview();
            setCameraDisplayOrientation(currentCamera);
            startCameraPreview();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Console.println("media surfaceDestroyed()");
        // The recorder goes first so the recording is stopped before the camera is relocked and
        // released.
        destroyMediaRecorder();
        destroyPreviewCamera();
    }

    private void rescaleFrame(int l, int t, int r, int b)
    {
        if (getChildCount() < 0)
            return;
        View child = getChildAt(0);
        // Sizes are taken from the view's own bounds, and the child is placed in this view's local
        // coordinates.
        final int measuredWidth = r - l;
        final int measuredHeight = b - t;
        // determine camera aspect ratio
        int cameraAspectWidth = recordingWidth;
        int cameraAspectHeight = recordingHeight;
        try
        {
            int rotation = getCameraRotationAngle(sdkVersion);
            // In portrait-style rotations the camera frame is upright, so width and height swap;
            // for example 640x480 becomes 480x640.
            if (rotation == 90 || rotation == 270)
            {
                cameraAspectWidth = recordingHeight;
                cameraAspectHeight = recordingWidth;
            }
        } catch (Throwable t1)
        {
            Console.println("Could not get rotation", t1);
        }
        // determine ratio of camera aspect compared constraints
        float ratio = Math.min(measuredWidth / (float) cameraAspectWidth, measuredHeight / (float) cameraAspectHeight);
        // determine scaled camera aspect
        int scaledCameraAspectWidth = (int) (cameraAspectWidth * ratio);
        int scaledCameraAspectHeight = (int) (cameraAspectHeight * ratio);
        // compute a frame that is centered and scaled to fit in the constraints
        final int dl = (measuredWidth - scaledCameraAspectWidth) / 2;
        final int dr = (measuredWidth + scaledCameraAspectWidth) / 2;
        final int dt = (measuredHeight - scaledCameraAspectHeight) / 2;
        final int db = (measuredHeight + scaledCameraAspectHeight) / 2;
        child.layout(dl, dt, dr, db);
    }

    @Override
    protected void onLayout(boolean isDimensionChange, int l, int t, int r, int b)
    {
        // Called on every layout pass; openCamera returns at once when a camera is already open.
        openCamera();
        // Rescaling only when the bounds changed keeps the child's frame stable across repeated
        // layout passes.
        if (isDimensionChange)
            rescaleFrame(l, t, r, b);
    }

    /**
     * Closes the output file
     */
    public void closeOutputFile()
    {
        try
        {
            // After a successful close the field is nulled, so a second call does nothing.
            if (recordingOutputStream != null)
                recordingOutputStream.close();
            recordingOutputStream = null;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * This method calls the relevant methods for starting the recording
     */
    public void setRecordStarting()
    {
        // createMediaRecorder clears these flags again, so after this method isRecording is true
        // only if startRecording succeeded.
        isRecording = true;
        isRecordingFinished = false;
        createMediaRecorder();
        prepareMediaRecorder();
        // On failure isRecording is already false, so destroyMediaRecorder skips stopRecording and
        // just releases the recorder.
        if (!startRecording())
        {
            destroyMediaRecorder();
        }
    }

    /**
     * This method starts the recording
     * 
     * @return true if recording didn't throw an exception
     */
    public boolean startRecording()
    {
        Console.println("startRecording()");
        try
        {
            if (mediaRecorder == null)
            {
                Console.w("Cannot start recording, mediaRecorder is null");
                return false;
            }
            mediaRecorder.start();
            // Both flags are set only after start succeeds, so stopRecording will try to finalise
            // this take.
            isRecording = true;
            isRecordingFinished = false;
            return true;
        } catch (Exception e)
        {
            Console.println("Could not start recording", e);
        }
        return false;
    }

    /**
     * This method releases the orientation lock and stops recording
     */
    public void stopRecording()
    {
        Console.println("stopRecording()");
        // Does nothing unless a take is running, so repeated calls from destroyPreviewCamera and
        // destroyMediaRecorder are harmless.
        if (isRecording)
        {
            // reset the orientation lock
            releaseOrientationLock();
            // set is recording to false
            isRecording = false;
            // The take counts as finished even if stop fails below.
            isRecordingFinished = true;
            // try and stop the media recorder
            boolean stopped = false;
            try
            {
                mediaRecorder.stop();
                stopped = true;
            } catch (Exception e)
            {
                Console.println("Could not stop recording", e);
            }
            try
            {
                closeOutputFile();
            } catch (Exception e)
            {
                Console.println("Could not close recording output file", e);
            }
            // A cleanly stopped take replaces the earlier one, whose file is deleted; a failed
            // stop deletes the new temporary file and keeps the earlier take.
            if (stopped)
            {
                if (videoRecordedFileName != null)
                    model.getCurrentApplication().deleteFile(videoRecordedFileName);
                videoRecordedFileName = tempFileName;
            } else if (tempFileName != null)
            {
                deleteTempFile();
            }
            // Cleared so the next createMediaRecorder won't delete a file that is now the recorded
            // take.
            tempFileName = null;
        }
    }

    /**
     * This method returns isRecording
     * 
     * @return isRecording
     */
    public boolean isRecording()
    {
        Console.println("isRecording " + isRecording);
        return isRecording;
    }

    /**
     * This method returns isRecordingFinished
     * 
     * @return isRecordingFinished
     */
    public boolean isRecordingFinished()
    {
        Console.println("isRecordingFinished " + isRecordingFinished);
        return isRecordingFinished;
    }

    public boolean isRecordedFileFound()
    {
        File file = null;
        try
        {
            file = getFilePath();
        } catch (FileNotFoundException e)
        {
        }
        // A missing name, a missing file and a zero-length file all count as not found.
        return (file != null && file.exists() && file.length() > 0);
    }

    public File getFilePath() throws FileNotFoundException
    {
        if (videoRecordedFileName == null)
            throw new FileNotFoundException("Video not recorded yet!");
        // The name is resolved inside the application's private files directory.
        return model.getCurrentApplication().getFileStreamPath(videoRecordedFileName);
    }

    public void deleteTempFile()
    {
        try
        {
            // Failures while deleting are ignored so cleanup never interrupts recording flow.
            model.getCurrentApplication().deleteFile(tempFileName);
        } catch (Exception e)
        {
            //ignore
        }
    }

    public byte[] getRecordedData() throws IOException
    {
        ByteArrayOutputStream streamBuffer = new ByteArrayOutputStream();
        // The whole file is copied into memory in 4096-byte chunks until read returns -1.
        byte[] data = new byte[4096];
        FileInputStream fis = model.getCurrentApplication().openFileInput(videoRecordedFileName);
        int bytesRead = 0;
        while ((bytesRead = fis.read(data)) != -1)
        {
            streamBuffer.write(data, 0, bytesRead);
        }
        return streamBuffer.toByteArray();
    }

    private int getCameraRotationAngle(int sdk_version)
    {
        int orientation = getResources().getConfiguration().orientation;
        int rotation;
        // Both branches produce a Surface rotation constant that rotationToAngle turns into 0, 90,
        // 180 or 270.
        if (sdk_version >= android.os.Build.VERSION_CODES.FROYO)
        {
            rotation = model.getRootActivity().getWindowManager().getDefaultDisplay().getRotation();
            rotation = rotationToAngle(rotation);
        } else
        {
            rotation = model.getRootActivity().getWindowManager().getDefaultDisplay().getOrientation();
            rotation = rotationToAngle(rotation);
        }
        // 90 is assumed when camera information cannot be read or the API level lacks it;
        // otherwise camera 0's sensor orientation is used.
        int camera_orientation = 90;
        Console.println("getCameraRotationAngle() SDK_VERSION=" + sdk_version + " resources.config.orientation="
                + orientation + " display_rotation=" + rotation);
        if (sdk_version >= android.os.Build.VERSION_CODES.GINGERBREAD)
        {
            try
            {
                CameraInfo cameraInfo = new CameraInfo();
                Camera.getCameraInfo(0, cameraInfo);
                Console.println("CameraInfo facing=" + cameraInfo.facing + " orientation=" + cameraInfo.orientation);
                camera_orientation = cameraInfo.orientation;
            } catch (Throwable t)
            {
                Console.println("Can't get CameraInfo " + t.getMessage());
            }
        }
        // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE; for this one device model, a
        // landscape configuration with display rotation 0 is treated as rotation 90.
        if ((Build.MODEL.equals("HTC ChaCha A810e") && orientation == 2) && rotation == 0)
        {
            //special handling for this single and rare phone
            rotation += 90;
        }
        // Example with sensor 90 and display rotation 90: the front formula gives (90 + 90 + 360)
        // % 360 = 180, the back formula gives (90 - 90 + 360) % 360 = 0.
        if (forceFrontFacingCamera)
        {
            return (camera_orientation + rotation + 360) % 360;
        } else
        {
            return (camera_orientation - rotation + 360) % 360;
        }
    }

    public void setCameraDisplayOrientation()
    {
        setCameraDisplayOrientation(currentCamera);
    }

    public void setCameraDisplayOrientation(Camera camera)
    {
        // Rotation is locked during a take so cameraDegrees, already used as the recorder's
        // orientation hint, stays consistent with the file.
        if (isRecording)
        {
            Console.println("cannot set display orientation while recording");
            return;
        }
        try
        {
            // A null camera throws here and is only logged, leaving the previous cameraDegrees in
            // place.
            this.cameraDegrees = getCameraRotationAngle(sdkVersion);
            camera.setDisplayOrientation(this.cameraDegrees);
        } catch (Throwable t)
        {
            Console.println("Could not get rotation", t);
        }
    }

    private Camera.Size getBestPreviewSize(List<Camera.Size> previewSizes, int w, int h)
    {
        float bestDiff = Float.MAX_VALUE;
        // Picks the size with the closest aspect ratio that fits within w x h; on equal difference
        // the earlier size wins.
        float targetRatio = (w / (float) h);
        Camera.Size bestSize = null;

        Iterator<Camera.Size> itr = previewSizes.iterator();
        while (itr.hasNext())
        {
            Camera.Size nextSize = itr.next();
            float ratio = (float) nextSize.width / nextSize.height;
            float diff = (ratio - targetRatio);

            if (Math.abs(diff) < bestDiff)
            {
                // Oversized candidates are skipped even when their ratio matches exactly; example
                // for 640x480: 1280x720 is skipped, 352x288 (diff 0.111) loses to 320x240 (diff
                // 0).
                if (nextSize.width <= w && nextSize.height <= h)
                {
                    bestDiff = Math.abs(diff);
                    bestSize = nextSize;
                }
            }
        }
        return bestSize;
    }

    public Camera.Size getBestPreviewSizeForSize(List<Camera.Size> previewSizes, int w, int h)
    {
        Size bestSize = getBestPreviewSize(previewSizes, w, h);
        // If nothing fits, falls back to the size with the smallest sum of width and height
        // differences; for 320x240, 352x288 (32 + 48 = 80) beats 640x480 (320 + 240 = 560).
        if (bestSize == null)
        {
            for (int i = 0; i < previewSizes.size(); i++)
            {
                Size pSize = previewSizes.get(i);
                if (bestSize == null || Math.abs(pSize.width - w) + Math.abs(pSize.height - h) < Math.abs(bestSize.width
                        - w)
                        + Math.abs(bestSize.height - h))
                    bestSize = pSize;
            }
            Console.println("Best preview size: " + bestSize.width + "x" + bestSize.height);
        }
        return bestSize;
    }

    public void switchCamera()
    {
        // Only flips the flag; it affects the next openCamera after the current camera is
        // released, since openCamera returns early while one is open.
        frontFacingCameraEnabled = !frontFacingCameraEnabled;
    }

    public int angleToRotation(int angle)
    {
        // Angles other than 90, 180 or 270, such as 45, map to ROTATION_0.
        switch (angle)
        {
         case 90:
             return Surface.ROTATION_90;
         case 180:
             return Surface.ROTATION_180;
         case 270:
             return Surface.ROTATION_270;
        }
        return Surface.ROTATION_0;
    }

    public int rotationToAngle(int rotation)
    {
        // Unknown rotation values map to 0 degrees.
        switch (rotation)
        {
         case Surface.ROTATION_90:
             return 90;
         case Surface.ROTATION_180:
             return 180;
         case Surface.ROTATION_270:
             return 270;
        }
        return 0;
    }

    public Uri getVideoUri()
    {
        // A file URI for the last promoted take in the application's private files directory.
        return Uri.fromFile(model.getCurrentApplication().getFileStreamPath(videoRecordedFileName));
    }

    // set the orientation of the activity
    public void setOrientationLock(int orientation)
    {
        // Takes an ActivityInfo screen orientation constant and applies it directly to the root
        // activity.
        model.getRootActivity().setRequestedOrientation(orientation);
    }

    public void setOrientationLock(boolean isLandscape)
    {
        // Both branches request SCREEN_ORIENTATION_LANDSCAPE, so the result is the same for either
        // argument.
        if (isLandscape)
        {
            model.getRootActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else
        {
            model.getRootActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * This method resets the activity to its initially requested orientation.
     */
    public void releaseOrientationLock()
    {
        // reset the activity requested orientation
        model.resetActivityToInitialRequestedOrientation();
    }

    /**
     * This method returns the output format of the recorded video
     * 
     * @return 3GPP video format
     */
    public String getOutputFormat()
    {
        // MIME type matching the .3gp file extension constant.
        return "video/3gpp";
    }

    public String getVideoRecordedFileName()
    {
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
        // Clears both flags without touching the recorder or any files.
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

    /**
     * This method sets booleans is Recording and isRecordingFinished for
     * starting preview
     */
    public void setPreviewStarting()
    {
        // Same flag reset as reset, used before showing the preview again.
        isRecording = false;
        isRecordingFinished = false;
    }

    public void setVideoDuration(int videoDuration)
    {
        // In seconds; it takes effect the next time createMediaRecorder sets the recorder's
        // maximum duration.
        this.videoDuration = videoDuration;
    }

    public void setVideoRecordedFileName(String videoRecordedFileName)
    {
        // The name is resolved in the application's files directory, and that file is deleted when
        // a later take stops cleanly.
        this.videoRecordedFileName = videoRecordedFileName;
    }
}

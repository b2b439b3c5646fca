/*
 * Opens the default camera, picks a preview size from its supported list by comparing against the
 * screen size, and shows the live preview in a child SurfaceView that this ViewGroup lays out. The
 * surface callbacks drive the lifecycle: surfaceCreated opens the camera and attaches the holder,
 * surfaceChanged applies JPEG picture settings and starts the preview, and surfaceDestroyed stops
 * and releases the camera. captureImage hands this object to takePicture, and onPictureTaken stops
 * the preview, keeps the JPEG bytes and swaps the surface for the callback's image view;
 * restartCamera reverses that swap. A non-null imageData is the shared signal that a still is on
 * screen, so size and surface changes leave the preview stopped. Orientation comes from the
 * display rotation combined with camera 0's mounting angle.
 */
package com.drabevan.say.ui.items;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.drabevan.say.ui.interfaces.SayUICameraPreviewCallback;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.dorvovik.Console;

import java.util.List;

/**
 * A simple wrapper around a Camera and a SurfaceView that renders a camera preview to the screen.
 */
public class SayUICameraPreview extends ViewGroup implements SurfaceHolder.Callback, Camera.PictureCallback {
    public Camera previewCamera;
    SurfaceView surfaceView;
    /**
     * JPEG bytes from the last capture; while non-null the preview stays stopped, and
     * restartCamera clears it.
     */
    byte[] imageData;
    /**
     * Filled by startCamera; onLayout uses the real preview size only when this and previewCamera
     * are both set.
     */
    List<Camera.Size> availableSizes = null;
    Camera.Size previewSize = null;
    boolean cameraCurrentlyOpen = false;
    /**
     * setCameraDisplayOrientation does nothing while this is true, so callers clear it after
     * stopPreview and before reorienting.
     */
    boolean cameraCurrentlyPreviewing = false;
    private SayUICameraPreviewCallback previewCallback;
    private int previewFormat;
    private String previewFormatString;
    private SayUIInterface model;

    public SayUICameraPreview(Context context, SayUICameraPreviewCallback previewCallback, SayUIInterface model) {
        super(context);

        this.previewCallback = previewCallback;
        this.model = model;


        try {
            surfaceView = new CameraSurfaceView(this.getContext());

            surfaceView.getHolder().addCallback(this);

            addView(surfaceView);

            startCamera();
        } catch (Throwable e) {
            Console.println("Could not start camera", e);
        }
    }

    /**
     * Picks the size with the smallest summed width and height distance from the request; the
     * strict comparison keeps the earlier size on ties. For a 1080x1920 request, 1920x1080 scores
     * 840+840=1680 and 1280x720 scores 200+1200=1400, so 1280x720 wins. An empty list leaves
     * best_size null, and the log line then throws.
     */
    public Camera.Size getPreviewSizeForCamera(List<Camera.Size> availableSizes, int width, int height) {
         Camera.Size best_size = null;

        for (int i=0; i<availableSizes.size(); i++) {
           Camera.Size current_size = availableSizes.get(i);
           Console.println("Available preview size: "+current_size.width+"x"+current_size.height);
           if (best_size == null || Math.abs(current_size.width-width)+Math.abs(current_size.height-height) < Math.abs(best_size.width-width)+Math.abs(best_size.height-height)) {
               best_size = current_size;
           }
        }
        Console.println("Best preview size: "+best_size.width+"x"+best_size.height);
        return best_size;
    }

    /**
     * The first size seeds the choice. A later size replaces it only if its aspect ratio is
     * strictly closer to width/height and its width is no larger than the requested height, or if
     * its ratio is equally close and its width equals the requested width. For a 1080x1920 screen
     * (ratio 0.5625) with sizes 1920x1080 (ratio 1.778, diff 1.215) and 640x480 (ratio 1.333, diff
     * 0.771), 640x480 is chosen because 640 <= 1920.
     */
    public Camera.Size getBestPreviewSizeForCamera(List<Camera.Size> availableSizes, int width, int height) {
        Camera.Size best_size = null;
        Console.println("Requested: "+width+"x"+height);

        float desired_aspect_ratio = (float)width/(float)height;

        Console.println("suitable aspect ratio:"+desired_aspect_ratio);

        for (int i=0; i<availableSizes.size(); i++) {
            Camera.Size current_size = availableSizes.get(i);
            Console.println("Available preview size: "+current_size.width+"x"+current_size.height);
            if (best_size == null) {
                best_size = current_size;
            } else {
                float aspect_ratio = (float)current_size.width/(float)current_size.height;
                float best_aspect_ratio = (float)best_size.width / (float)best_size.height;
                float diff = Math.abs(desired_aspect_ratio-aspect_ratio);
                float best_diff = Math.abs(desired_aspect_ratio-best_aspect_ratio);
                Console.println("aspect_ratio:"+aspect_ratio+", diff: "+diff+", best_diff: "+best_diff);
                 if (diff < best_diff && (current_size.width <= height)) {
                     Console.println("selected");
                     best_size = current_size;
                } else if (diff == best_diff && current_size.width == width) {
                    Console.println("selected");
                    best_size = current_size;
                }
            }
        }
        Console.println("Best preview size: "+best_size.width+"x"+best_size.height);
        return best_size;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        Console.println("onSizeChanged: " + w + "x" + h+" "+oldw+"x"+oldh);
    }

    /**
     * Acts only when the bounds changed and the surface child exists. The child keeps the full
     * width, and its height is width times the preview's height/width ratio.
     */
    @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            Console.println("onLayout1");
            if (changed && getChildCount() > 0) {
                Console.println("onLayout2");

            Console.println("view dimensions: ("+l+","+t+")-("+r+","+b+")");
            final View child = getChildAt(0);

            final int width = r - l;
            final int height = b - t;

            int preview_width = width;
            int preview_height = height;
            // Without an open camera this ratio comes from the view itself, so the child's height
            // equals the view's height.
            float aspect_ratio = (float)height/(float)width;
            if( availableSizes != null && previewCamera != null ) {
                int sdk_version = Build.VERSION.SDK_INT;

                Camera.Parameters parameters = previewCamera.getParameters();

                preview_width = parameters.getPreviewSize().width;
                preview_height = parameters.getPreviewSize().height;

                try {
                    int rotation = getCameraRotationAngle(sdk_version);

                    // Camera sizes are in sensor orientation, so at 90 or 270 degrees the sides
                    // are swapped. For example, a 1280x720 preview at 90 becomes 720x1280, a ratio
                    // of 1.778, which gives a 1080-wide view a 1920 child height.
                    if (rotation == 90 || rotation == 270) {
                        preview_width = parameters.getPreviewSize().height;
                        preview_height = parameters.getPreviewSize().width;
                    }
                } catch (Throwable e) {
                    // If the rotation lookup throws, the unswapped sensor dimensions are used.
                    Console.println("Could not get rotation", e);
                }

                aspect_ratio = (float)preview_height/(float)preview_width;
            }

            Console.println("aspect ratio:" + aspect_ratio+", preview dim: "+preview_width+"x"+preview_height);

            int new_width = width;
            int new_height = (int)(aspect_ratio*(float)new_width);

            Console.println("new view dimensions: (0,0)-("+new_width+","+new_height+")");

            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager window = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = window.getDefaultDisplay();
            display.getMetrics(metrics);

            int top_offset = 0;
            // The offset is computed from the full display height rather than this view's height.
            // For example, a 2160 display with a 1920 child gives (2160-1920)/2 = 120.
            if ((float) metrics.heightPixels / (float) new_height > 1.0f) {
                top_offset = (metrics.heightPixels - new_height) / 2;
            }

            // Center the child surface vertically within the screen
            child.layout(0,top_offset, width, top_offset+new_height);
        }
    }

    /**
     * Does nothing once previewCamera is set, so the calls from the constructor and from
     * surfaceCreated open the camera only once. The aspect-matched size is tried first. If that
     * size is not also a supported picture size, the nearest-dimension size is used instead,
     * because surfaceChangedInternal reuses previewSize as the picture size. requestLayout lets
     * onLayout recompute the child with the new size.
     */
    public void startCamera() {

        try {
            if (previewCamera == null) {
                Console.println("Opening camera");
                previewCamera = Camera.open();
                setCameraDisplayOrientation(previewCamera);

                Camera.Parameters parameters = previewCamera.getParameters();
                availableSizes = parameters.getSupportedPreviewSizes();

                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager window = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
                Display display = window.getDefaultDisplay();
                display.getMetrics(metrics);
                int screen_width = metrics.widthPixels;
                int screen_height = metrics.heightPixels;

                previewSize = getBestPreviewSizeForCamera(availableSizes, screen_width, screen_height);

                if (!isPreviewSizeInSupportedPictureSize(previewSize)) {
                    previewSize = getPreviewSizeForCamera(availableSizes, screen_width, screen_height);
                }

                parameters.setPreviewSize(previewSize.width, previewSize.height);
                previewCamera.setParameters(parameters);
                requestLayout();

                cameraCurrentlyOpen = true;
            }
        } catch (Throwable e) {
            Console.println("Could not open camera", e);
        }
    }

    /**
     * Requires an exact match on both width and height against the current camera's picture sizes.
     */
    private boolean isPreviewSizeInSupportedPictureSize(Camera.Size previewSize) {
        for( Camera.Size size : previewCamera.getParameters().getSupportedPictureSizes() ) {
            if (previewSize.height==size.height && previewSize.width==size.width) return true;
        }
        return false;
    }

    /**
     * Nulls the reference and clears both flags even when no camera was open, so the next
     * startCamera opens a fresh one.
     */
    public void stopCamera() {
        try {
            if( previewCamera != null) {
                previewCamera.stopPreview();
                previewCamera.release();
            }

            previewCamera = null;
            cameraCurrentlyOpen=false;
            cameraCurrentlyPreviewing=false;
        } catch (Throwable e) {
            Console.println("Could not stop camera", e);
        }
    }


    /**
     * The holder must be attached before surfaceChangedInternal calls startPreview.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            startCamera();

            Console.println("Setting camera preview display");
            previewCamera.setPreviewDisplay(holder);
        } catch (Throwable e) {
            Console.println("Could not setPreviewDisplay on camera", e);
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    	stopCamera();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	     try {
             Console.println("surfaceChanged to "+w+"x"+h);
             surfaceChangedInternal(holder, format, w, h);
        } catch (Throwable e) {
	         Console.println("Could not perform surfaceChanged", e);
        }
    }

    /**
     * The w and h arguments are ignored; previewSize chosen in startCamera serves as both the JPEG
     * picture size and the preview size, at quality 75. The preview format is stored as an int and
     * as the raw "preview-format" parameter string for the getters. This throws if no camera is
     * open, and surfaceChanged catches it.
     */
    public void surfaceChangedInternal(SurfaceHolder holder, int format, int w, int h) {

        Console.println("surfaceChanged: " + w + " " + h);

        Camera.Parameters parameters = previewCamera.getParameters();

        previewFormat = parameters.getPreviewFormat();
        String preview_format_str = parameters.get("preview-format");
        previewFormatString = preview_format_str;

        parameters.setJpegQuality(75);

        Camera.Size best_size = previewSize;

        parameters.setPictureFormat(ImageFormat.JPEG);
        parameters.setPictureSize(best_size.width, best_size.height);

        requestLayout();

        previewSize = best_size;
        parameters.setPreviewSize(previewSize.width, previewSize.height);

        previewCamera.setParameters(parameters);

        // Orientation is applied before startPreview, while the previewing flag is still false
        // from stopCamera or the initial state.
        setCameraDisplayOrientation(previewCamera);

        //pre-emptive check: if there's already an imageData there, then the camera is stopped
        //so don't restart preview
        if (imageData==null) {
        	
        	if (previewCallback.getImagePreview() != null) {
        		previewCallback.getImagePreview().setVisibility(View.GONE);
        	}

        	surfaceView.setVisibility(View.VISIBLE);
        
        	previewCamera.startPreview();
        	cameraCurrentlyPreviewing = true;
        }
    }
    
    /**
     * Returns the clockwise display orientation in degrees (0, 90, 180 or 270) as computed by
     * getCameraRotationAngle.
     */
    public int getImageOrientationAngle() { 
    	int image_orientation = 0; 
    	int sdk_version = Build.VERSION.SDK_INT; 
    	image_orientation = getCameraRotationAngle(sdk_version); 
    	return image_orientation; 
    }

    /**
     * Same angle, converted to a 0 to 3 rotation index; for example, 90 becomes 1.
     */
    public int getImageOrientationRotation(){
        int image_orientation = 0;
        int sdk_version = Build.VERSION.SDK_INT;
        image_orientation = getCameraRotationAngle(sdk_version);
        return angleToRotation(image_orientation);
    }

    /**
     * Computes (cameraOrientation - displayAngle + 360) % 360. With a sensor mounted at 90, a
     * display at rotation 0 gives 90, and at rotation 1 (90 degrees) it gives 0. sdk_version is
     * only logged.
     */
    private int getCameraRotationAngle(int sdk_version) {
        int angle = 0;

        int orientation = getResources().getConfiguration().orientation;
        int display_rotation = rotationToAngle(model.getRootActivity().getWindowManager().getDefaultDisplay().getRotation());

        angle = display_rotation;

        Console.println("getCameraRotationAngle() SDK_VERSION="+sdk_version+" resources.config.orientation="+orientation+" display_rotation="+display_rotation);

        int cameraOrientation;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            Console.println("CameraInfo facing="+info.facing+" orientation="+info.orientation);
            cameraOrientation = info.orientation;

        } catch (Throwable ex) {
            Console.println("Can't get CameraInfo "+ex.getMessage());
            // Camera 0's info is read, and 90 is assumed if that fails.
            cameraOrientation = 90;
        }
        // HTC ChaCha A810e: add 90 degrees in landscape when the display reports no rotation
        int min_angle = 0;
        // For one device model, 90 is added when the display reports no rotation while the
        // configuration is landscape.
        if (Build.MODEL.equals("HTC ChaCha A810e")) {
            if ((angle == 0) && (orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                min_angle = 90;
                angle+=min_angle;
            }
        }

        // Adding 360 keeps the left operand non-negative before the modulo, so the result stays in
        // 0 to 359.
        angle = (cameraOrientation - angle + 360) % 360 ;

        return angle;
    }

    public void setCameraDisplayOrientation(Camera camera) {
        int sdk_version = Build.VERSION.SDK_INT;

        if (cameraCurrentlyPreviewing) {
            Console.println("cannot set display orientation while previewing");
            return;
        }

        try {
            camera.setDisplayOrientation(getCameraRotationAngle(sdk_version));
        } catch (Throwable e) {
            Console.println("Could not get rotation", e);
        }
    }

    /**
     * No shutter or raw callbacks are passed; only the JPEG reaches onPictureTaken.
     */
    public void captureImage() {
    	previewCamera.takePicture(null, null, this);
    }
    
    /**
     * Stops the preview and stores the bytes before swapping views. The stored data is what stops
     * surfaceChangedInternal and CameraSurfaceView.onSizeChanged from restarting the preview. The
     * callback builds the displayed bitmap and is then notified.
     */
    public void onPictureTaken(byte[] data, Camera camera)
    {
        previewCamera.stopPreview();
        
        Console.println("Picture data: "+data.length);
        this.imageData = data;

        surfaceView.setVisibility(View.GONE);
        previewCallback.getImagePreview().setImageBitmap(previewCallback.createScaledRotatedBitmap(data));
        previewCallback.getImagePreview().setVisibility(View.VISIBLE);
        previewCallback.onPictureTaken(data, camera);
    }

    /**
     * With an open camera, stops, reorients and restarts the preview; otherwise it reopens the
     * camera through startCamera. imageData is cleared last, so later size changes restart the
     * preview again.
     */
    public void restartCamera() {
        if (previewCallback!=null && surfaceView!=null) {
        	previewCallback.getImagePreview().setVisibility(View.GONE);
        	surfaceView.setVisibility(View.VISIBLE);
        }
        
        if (previewCamera!=null) {
        	previewCamera.stopPreview();
        	cameraCurrentlyPreviewing = false;
        	
        	setCameraDisplayOrientation(previewCamera); 
        	
        	previewCamera.startPreview();
        	cameraCurrentlyPreviewing = true;
        } else {
            startCamera();

            previewCallback.getImagePreview().setVisibility(View.GONE);
            surfaceView.setVisibility(View.VISIBLE);
        }
        
        imageData = null;
    }

    /**
     * Values other than the four right angles map to 0.
     */
    public int angleToRotation(int angle) {
        switch (angle) {
            case 0:
                return 0;
            case 90:
                return 1;
            case 180:
                return 2;
            case 270:
                return 3;
        }
        return 0;
    }

    /**
     * Maps a 0 to 3 display rotation index to degrees; unknown values give 0.
     */
    public int rotationToAngle(int rotation) {
        switch (rotation) {
            case 0:
                return 0;
            case 1:
                return 90;
            case 2:
                return 180;
            case 3:
                return 270;
        }
        return 0;
    }

    public byte[] getImageData() {
    	return imageData;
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

    /**
     * The surface child; it forwards configuration and size changes to the preview callback.
     */
    public class CameraSurfaceView extends SurfaceView {
        public CameraSurfaceView(Context context) {
            super(context);
        }

        @Override
        protected void onConfigurationChanged(Configuration newConfig) {
            previewCallback.onConfigurationChanged(newConfig);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            //use pre-emptive check: if there's already an imageData there, then the camera is stopped
            // - as per comment in surfaceChangedInternal()
            if( previewCamera != null && imageData == null ) {
                try {
                    previewCamera.stopPreview();
                    cameraCurrentlyPreviewing=false;

                    setCameraDisplayOrientation(previewCamera);

                    previewCamera.startPreview();
                    cameraCurrentlyPreviewing=true;
                }
                catch(Exception ex) {
                }
            }

            Console.println("Surface onSizeChanged: " + w + "x" + h + " " + oldw + "x" + oldh);
            previewCallback.onCameraSurfaceViewSizeChanged(w, h, oldw, oldh);
        }
    }
}

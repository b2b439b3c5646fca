/*
 * Opens the device camera, shows its preview in a SurfaceView and decodes barcodes from preview
 * frames with a ZXing reader limited to a fixed set of formats. startBarcodeScanner starts the
 * preview and, when scanning is requested, registers a one-shot frame callback. onPreviewFrame
 * rotates each frame for portrait and tries to decode it, then either stores the result and raises
 * a barcodeScannerResult hook on the UI thread or asks for the next frame. The inner preview
 * shares the scanForBarcode flag and restarts the preview and scanning when its surface is created
 * or changes.
 */
package com.privanix.zxingbarcodelib;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.dorvovik.Console;
import com.dorvovik.ReactorController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class ZXingBarcodeScanner implements Camera.AutoFocusCallback, Camera.PreviewCallback {
    private static final String TAG = "ZXingBarcodeScanner";
    private Context currentContext;
    private Camera mCamera;
    /**
     * Kept in step with mCamera: set true only when a camera was obtained, and every release path
     * clears both together.
     */
    private boolean mCameraOpen;
    private ZXingCameraPreview mPreview;
    /**
     * Set on each start; read by onPreviewFrame and the preview's surface callbacks to decide
     * whether to request another frame.
     */
    private boolean scanForBarcode;
    private String scannedBarcodeFormat;
    /**
     * Written only by a successful decode and never cleared, so it keeps the last barcode across
     * pauses and restarts of this instance.
     */
    private String scannedBarcodeText;
    private MultiFormatReader multiFormatReader = null;

    public ZXingBarcodeScanner(Context context) {
        this.multiFormatReader = new MultiFormatReader();
        this.multiFormatReader.setHints(createHints());
        this.currentContext = context;
        initCamera();
        initPreview();
    }

    public Hashtable<DecodeHintType, Object> createHints() {
        Hashtable<DecodeHintType, Object> hashtable = new Hashtable<>(3);
        // Restricting POSSIBLE_FORMATS to these eleven formats keeps the reader from trying its
        // other decoders on each frame.
        Vector vector = new Vector();
        vector.add(BarcodeFormat.UPC_A);
        vector.add(BarcodeFormat.UPC_E);
        vector.add(BarcodeFormat.EAN_13);
        vector.add(BarcodeFormat.EAN_8);
        vector.add(BarcodeFormat.RSS_14);
        vector.add(BarcodeFormat.CODE_39);
        vector.add(BarcodeFormat.CODE_93);
        vector.add(BarcodeFormat.CODE_128);
        vector.add(BarcodeFormat.ITF);
        vector.add(BarcodeFormat.QR_CODE);
        vector.add(BarcodeFormat.UPC_EAN_EXTENSION);
        hashtable.put(DecodeHintType.POSSIBLE_FORMATS, vector);
        return hashtable;
    }

    public void initCamera() {
        this.mCamera = getCameraInstance();
        // A failed open leaves mCamera null, so the camera is marked not open and
        // startBarcodeScanner will try to open it again.
        this.mCameraOpen = this.mCamera != null;
    }

    /**
     * Returns null if opening or configuring the camera throws, for example when the camera is in
     * use. Callers then leave the camera marked as not open.
     */
    public static Camera getCameraInstance() {
        Camera camera = null;
        try {
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            // A 90 degree display rotation shows the sensor image upright in portrait; it does not
            // change the bytes handed to onPreviewFrame, which rotates them itself.
            camera.setDisplayOrientation(90);
            parameters.set("orientation", "portrait");
            camera.setParameters(parameters);
            return camera;
        } catch (Exception e) {
            Console.println("Could not start camera", e);
            // If open succeeded and a later step threw, the opened camera is returned without the
            // remaining settings.
            return camera;
        }
    }

    public void initAutoFocus() {
        // Runs once, one second after the call, on a new Timer thread; if the camera was released
        // in that second the null and open check skips the update, and camera exceptions are only
        // logged.
        new Timer().schedule(new TimerTask() {
            @Override // java.util.TimerTask, java.lang.Runnable
            public void run() {
                try {
                    if (ZXingBarcodeScanner.this.mCamera != null && ZXingBarcodeScanner.this.mCameraOpen) {
                        Camera.Parameters parameters = ZXingBarcodeScanner.this.mCamera.getParameters();
                        List<String> supportedFocusModes = parameters.getSupportedFocusModes();
                        // Continuous picture focus is preferred, continuous video is the fallback,
                        // and with neither the focus mode is left unchanged.
                        if (supportedFocusModes.contains("continuous-picture")) {
                            parameters.setFocusMode("continuous-picture");
                        } else if (supportedFocusModes.contains("continuous-video")) {
                            parameters.setFocusMode("continuous-video");
                        }
                        if (parameters.getMaxNumFocusAreas() > 0) {
                            ArrayList<Camera.Area> arrayList = new ArrayList<>();
                            // Camera area coordinates span -1000 to 1000 on each axis, so this
                            // centred rectangle covers 80 percent of the width and 20 percent of
                            // the height, with weight 100.
                            Rect rect = new Rect(-800, -200, 800, 200);
                            arrayList.add(new Camera.Area(rect, 100));
                            parameters.setFocusAreas(arrayList);
                        }
                        ZXingBarcodeScanner.this.mCamera.setParameters(parameters);
                    }
                } catch (Exception e) {
                    Console.println("Trying to start auto focus failed", e);
                }
            }
        }, 1000L);
    }

    public void initPreview() {
        this.mPreview = new ZXingCameraPreview(this.currentContext, this.mCamera);
    }

    public void startBarcodeScanner(boolean scanForBarcode) {
        this.scanForBarcode = scanForBarcode;
        // Reopens the camera after a pause or stop released it and hands the new camera to the
        // existing preview so frames draw on the same surface.
        if (this.mCamera == null || !this.mCameraOpen) {
            initCamera();
            if (this.mPreview != null) {
                this.mPreview.setCamera(this.mCamera);
            }
        }
        if (this.mCamera == null) {
            return;
        }
        this.mCamera.startPreview();
        if (this.scanForBarcode) {
            // The callback fires for one frame only; onPreviewFrame renews it after each failed
            // decode, so scanning continues frame by frame until a barcode is found.
            this.mCamera.setOneShotPreviewCallback(this);
        }
        initAutoFocus();
    }

    public void stopBarcodeScanner() {
        releaseCameraAndPreview();
    }

    public void pauseBarcodeScanner() {
        // Unlike stop, pause stops the preview before releasing and leaves the preview holding its
        // old camera reference until the next start replaces it.
        releaseCamera();
    }

    public void releaseCamera() {
        if (this.mCamera != null) {
            this.mCamera.stopPreview();
            this.mCamera.release();
            this.mCamera = null;
            this.mCameraOpen = false;
        }
    }

    public void releaseCameraAndPreview() {
        // Camera release here depends on a preview existing; the preview is detached first so its
        // surface callbacks find no camera and leave the released one alone.
        if (this.mPreview != null) {
            this.mPreview.setCamera(null);
            if (this.mCamera != null) {
                this.mCamera.release();
                this.mCamera = null;
                this.mCameraOpen = false;
            }
        }
    }

    @Override // android.hardware.Camera.PreviewCallback
    public void onPreviewFrame(byte[] data, Camera camera) {
        Result result;
        if (this.mCamera == null || !this.mCameraOpen) {
            return;
        }
        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        int width = previewSize.width;
        int height = previewSize.height;
        // Rotate the luminance plane by 90 degrees to match the portrait orientation
        byte[] rotatedData = new byte[data.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Only the luminance plane, the first width*height bytes, is moved: pixel (x, y)
                // lands in row x, column height-1-y of a height-wide image. With width 4 and
                // height 2, (0,0) goes to index 1 and (3,1) to index 6.
                rotatedData[((x * height) + height) - y - 1] = data[(y * width) + x];
            }
        }
        // Width and height are swapped because the rotated image is height pixels wide and width
        // pixels tall; the crop covers the whole image with no horizontal flip.
        PlanarYUVLuminanceSource planarYUVLuminanceSource = new PlanarYUVLuminanceSource(rotatedData, height, width, 0, 0, height, width, false);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(planarYUVLuminanceSource));
        try {
            result = getMultiFormatReader().decodeWithState(binaryBitmap);
        } catch (NotFoundException e) {
            result = null;
        } finally {
            getMultiFormatReader().reset();
        }
        if (result != null) {
            this.scannedBarcodeText = result.getText();
            this.scannedBarcodeFormat = result.getBarcodeFormat().toString();
            // No new callback is registered after a success, so decoding pauses until
            // startBarcodeScanner or a surface callback requests a frame again.
            sendBarcodeHook();
        } else if (this.scanForBarcode) {
            this.mCamera.setOneShotPreviewCallback(this);
        }
    }

    public void sendBarcodeHook() {
        // The hook runs later on the UI thread and reads the fields at that moment, so it reports
        // whatever result is stored when it runs.
        ReactorController.reactorController.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("scanned_barcode_text", ZXingBarcodeScanner.this.scannedBarcodeText);
                hashMap.put("scanned_barcode_format", ZXingBarcodeScanner.this.scannedBarcodeFormat);
                ReactorController.reactorController.getHookManager().throwHook("barcodeScannerResult", hashMap);
            }
        });
    }

    @Override // android.hardware.Camera.AutoFocusCallback
    public void onAutoFocus(boolean success, Camera camera) {
    }

    public MultiFormatReader getMultiFormatReader() {
        return this.multiFormatReader;
    }

    public String getScannedBarcodeFormat() {
        return this.scannedBarcodeFormat;
    }

    public String getScannedBarcodeText() {
        return this.scannedBarcodeText;
    }

    public ZXingCameraPreview getZXingCamerPreview() {
        return this.mPreview;
    }

    public class ZXingCameraPreview extends SurfaceView implements SurfaceHolder.Callback {
        private Camera mCamera;
        private SurfaceHolder mHolder;

        @Override // android.view.SurfaceHolder.Callback
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        }

        public ZXingCameraPreview(Context context, Camera camera) {
            super(context);
            this.mCamera = camera;
            this.mHolder = getHolder();
            this.mHolder.addCallback(this);
        }

        /**
         * The reference is updated even when the holder or camera is null, so a null argument
         * detaches the preview without touching the surface.
         */
        public void setCamera(Camera camera) {
            this.mCamera = camera;
            try {
                if (this.mHolder == null || camera == null) {
                    return;
                }
                camera.setPreviewDisplay(this.mHolder);
            } catch (IOException e) {
                Log.d(ZXingBarcodeScanner.TAG, "Error setting camera preview: " + e.getMessage());
            }
        }

        @Override // android.view.SurfaceHolder.Callback
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            if (this.mCamera == null) {
                return;
            }
            try {
                this.mCamera.setPreviewDisplay(surfaceHolder);
                this.mCamera.startPreview();
                if (!ZXingBarcodeScanner.this.scanForBarcode) {
                    return;
                }
                this.mCamera.setOneShotPreviewCallback(ZXingBarcodeScanner.this);
            } catch (IOException e) {
                Log.d(ZXingBarcodeScanner.TAG, "Error setting camera preview: " + e.getMessage());
            }
        }

        @Override // android.view.SurfaceHolder.Callback
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            if (this.mHolder.getSurface() == null) {
                return;
            }
            if (this.mCamera != null) {
                try {
                    // A failure to stop is ignored so the orientation and display can still be
                    // reset before the preview restarts.
                    this.mCamera.stopPreview();
                } catch (Exception ignored) {
                }
                setCameraDisplayOrientation(this.mCamera);
                try {
                    this.mCamera.setPreviewDisplay(surfaceHolder);
                    this.mCamera.startPreview();
                    if (ZXingBarcodeScanner.this.scanForBarcode) {
                        this.mCamera.setOneShotPreviewCallback(ZXingBarcodeScanner.this);
                    }
                } catch (Exception e) {
                    Log.d(ZXingBarcodeScanner.TAG, "Error starting camera preview: " + e.getMessage());
                }
            }
            ZXingBarcodeScanner.this.initAutoFocus();
        }

        public void setCameraDisplayOrientation(Camera camera) {
            int displayOrientation;
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(getBackFacingCameraId(), cameraInfo);
            int rotation = ((WindowManager) ZXingBarcodeScanner.this.currentContext.getSystemService("window")).getDefaultDisplay().getRotation();
            int degrees = 0;
            if (rotation != 0) {
                if (rotation == 1) {
                    degrees = 90;
                } else if (rotation == 2) {
                    degrees = 180;
                } else if (rotation == 3) {
                    degrees = 270;
                }
            }
            if (cameraInfo.facing == 1) {
                // Front camera (facing 1): the result is mirrored, e.g. sensor orientation 270
                // with the display at 90 degrees gives (360 - 0) % 360 = 0.
                displayOrientation = (360 - ((cameraInfo.orientation + degrees) % 360)) % 360;
            } else {
                // Back camera: e.g. sensor orientation 90 with display rotation 0 gives (90 - 0 +
                // 360) % 360 = 90, matching the 90 set when the camera was opened.
                displayOrientation = ((cameraInfo.orientation - degrees) + 360) % 360;
            }
            camera.setDisplayOrientation(displayOrientation);
        }

        /**
         * Returns the index of the first camera facing back (facing 0), or -1 when there is none.
         */
        private int getBackFacingCameraId() {
            int numberOfCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == 0) {
                    return i;
                }
            }
            return -1;
        }
    }
}

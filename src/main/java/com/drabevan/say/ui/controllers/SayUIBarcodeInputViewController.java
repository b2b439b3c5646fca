package com.drabevan.say.ui.controllers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.contentmodels.SayUIBarcodeInputReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIReactorModel;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.items.SayUINavigationContainer;
import com.dorvovik.Console;
import com.dorvovik.ReactorController;

import java.util.HashMap;
import java.util.TimerTask;

/**
 * Camera barcode question. The scanner plugin is driven through hooks (initBarcode,
 * barcodeScannerStart/Stop/Pause); a scan arrives either through the "barcodeScannerResult" hook
 * (SayUILibPlugin calls barcodeScannerDidScan) or through the "getBarcode" hook, which is polled
 * on the model's timer while scanning. The first scan is answered and the survey moves on.
 */
public class SayUIBarcodeInputViewController extends SayUIViewController {

    private static final int PERMISSION_CAMERA_REQUEST_CODE = 1;
    private static final long BARCODE_POLL_INTERVAL_MS = 500;

    private SayUIBarcodeInputReactorModel barcodeInputReactorModel;
    private Context currentactivitycontext;
    private LinearLayout cameraLayout;
    private View barcodeView;
    private TimerTask barcodePollTask;

    private String lastSuccessfulResult;
    private String scannedBarcodeText;
    private String barcodeFormat;

    private LinearLayout resultLayout;
    private TextView resultText;

    public SayUIBarcodeInputViewController(Context context, SayUIBarcodeInputReactorModel model) {
        super(context);
        barcodeInputReactorModel = model;
        initViews(context, null);
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(
                barcodeInputReactorModel.getRootActivity(),
                Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean checkPermissions() {
        boolean ret = true;
        if (!hasCameraPermission()) {
            ret = false;
            ActivityCompat.requestPermissions(barcodeInputReactorModel.getRootActivity(), new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA_REQUEST_CODE);
        }
        return ret;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_CAMERA_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initBarcode();
                    createCameraViews();
                } else {
                    Console.println("Camera permission denied by user!");
                }
                break;
        }
    }

    ///////////////////////////
    // barcodeview functions //
    ///////////////////////////
    public void initBarcode() {
        HashMap<String, Object> moo = new HashMap<>();
        // The hook handler returns its preview under "barcode_view". When none is returned, the
        // preview shows the error text instead.
        ReactorController.reactorController.getHookManager().throwHook("initBarcode", moo);
        barcodeView = (View) moo.get("barcode_view");
    }

    /**
     * With false the preview restarts without scanning for a new barcode.
     */
    public void startBarcodeScanner(boolean state) {
        HashMap<String, Object> moo = new HashMap<>();
        moo.put("scan_for_barcode", state);
        ReactorController.reactorController.getHookManager().throwHook("barcodeScannerStart", moo);
        if (state) {
            startBarcodePolling();
        }
    }

    /**
     * Releases this question's camera. The plugin holds one scanner, which the next question's
     * initBarcode replaces, so this question throws no scanner hooks after its stop.
     */
    public void stopBarcodeScanner() {
        stopBarcodePolling();
        HashMap<String, Object> moo = new HashMap<>();
        ReactorController.reactorController.getHookManager().throwHook("barcodeScannerStop", moo);
        barcodeView = null;
    }

    public void pauseBarcodeScanner() {
        stopBarcodePolling();
        HashMap<String, Object> moo = new HashMap<>();
        ReactorController.reactorController.getHookManager().throwHook("barcodeScannerPause", moo);
    }

    /**
     * Asks the scanner plugin for its last result on the model's timer; a result is handed to
     * barcodeScannerDidScan on the UI thread.
     */
    private void startBarcodePolling() {
        stopBarcodePolling();
        barcodePollTask = new TimerTask() {
            @Override
            public void run() {
                HashMap<String, Object> moo = new HashMap<>();
                ReactorController.reactorController.getHookManager().throwHook("getBarcode", moo);
                final String text = (String) moo.get("scanned_barcode_text");
                final String format = (String) moo.get("scanned_barcode_format");
                if (text != null) {
                    ReactorController.reactorController.runOnUiThread(() -> barcodeScannerDidScan(text, format));
                }
            }
        };
        barcodeInputReactorModel.getTimer().schedule(barcodePollTask, BARCODE_POLL_INTERVAL_MS, BARCODE_POLL_INTERVAL_MS);
    }

    private void stopBarcodePolling() {
        if (barcodePollTask != null) {
            barcodePollTask.cancel();
            barcodePollTask = null;
        }
    }

    /**
     * interface
     */
    public void barcodeScannerDidScan(String result, String format) {
        // The same scan can come from both the result hook and the poll; only the first counts.
        if (lastSuccessfulResult != null) {
            return;
        }
        Console.println("RESULT = " + result);
        // stopped before the survey moves on, while the plugin's scanner is still this question's
        stopBarcodeScanner();
        lastSuccessfulResult = result;
        scannedBarcodeText = result;
        barcodeFormat = format;
        barcodeInputReactorModel.invokeNextButton(getAnswer(), null);
    }

    /////////////////
    ///// Views /////
    /////////////////
    protected void initViews(Context context, AttributeSet attrs) {
        this.currentactivitycontext = context;
        rootView = getNavigationContainer(context);
        cameraLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.say_ui_multitype_barcode_camera_layout, null, false);
        ((ViewGroup) rootView.findViewById(R.id.navigation_container_view)).addView(cameraLayout);

        TextView textLabel = (TextView) cameraLayout.findViewById(R.id.barcode_label);
        textLabel.setText(barcodeInputReactorModel.getHtmlQuestionText());
        setCustomFontForView(context, textLabel);
        textLabel.setTextColor(barcodeInputReactorModel.getColorForIdentifier("C2"));
        ((RelativeLayout) cameraLayout.findViewById(R.id.barcode_scandit)).setVisibility(View.GONE);

        createResultViews(context);

        // A stored answer is shown with a rescan button, and the camera then only previews.
        String[] initialValue = barcodeInputReactorModel.getInitialBarcodeValueFromAnswerPacket();
        if (initialValue != null) {
            lastSuccessfulResult = initialValue[0];
            scannedBarcodeText = initialValue[0];
            barcodeFormat = initialValue[1];
        }
        updateResultViews();

        if (hasCameraPermission()) {
            initBarcode();
            createCameraViews();
        }
        validateAnswer();
        // This runs last, so the permission dialog is requested after the views and the answer
        // state are set up.
        checkPermissions();
    }

    private void createResultViews(Context context) {
        int padding = getDpInPx(context, 10);
        resultLayout = new LinearLayout(context);
        resultLayout.setOrientation(LinearLayout.VERTICAL);
        resultLayout.setPadding(padding, padding, padding, padding);

        resultText = new TextView(context);
        resultText.setTextColor(barcodeInputReactorModel.getColorForIdentifier("C2"));
        setCustomFontForView(context, resultText);
        resultLayout.addView(resultText);

        Button rescanButton = new Button(context);
        rescanButton.setText(barcodeInputReactorModel.getStyleString(SayUIReactorModel.ATTRIBUTE_BARCODE_RESCAN, "Rescan"));
        setCustomFontForView(context, rescanButton);
        rescanButton.setOnClickListener(v -> rescan());
        resultLayout.addView(rescanButton);

        cameraLayout.addView(resultLayout);
    }

    private void updateResultViews() {
        if (lastSuccessfulResult != null) {
            resultText.setText(lastSuccessfulResult);
            resultLayout.setVisibility(View.VISIBLE);
        } else {
            resultLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Drops the shown result and scans again with a new scanner, since the old one keeps its
     * last result.
     */
    private void rescan() {
        lastSuccessfulResult = null;
        scannedBarcodeText = null;
        barcodeFormat = null;
        updateResultViews();
        if (hasCameraPermission()) {
            stopBarcodeScanner();
            initBarcode();
            createCameraViews();
        }
        validateAnswer();
    }

    private void createCameraViews() {
        FrameLayout cameraPreview = (FrameLayout) cameraLayout.findViewById(R.id.barcode_preview);
        // Existing children are cleared first so that repeated calls, such as the first build
        // followed by the permission callback, do not stack previews.
        cameraPreview.removeAllViews();
        View cameraPreviewLayout = getBarcodePreview(currentactivitycontext);
        LinearLayout.LayoutParams containerLamParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        cameraPreviewLayout.setLayoutParams(containerLamParams);
        cameraPreview.setBackgroundColor(Color.GRAY);
        cameraPreview.addView(cameraPreviewLayout);

        // Scan only while no result is held; otherwise just preview.
        startBarcodeScanner(lastSuccessfulResult == null);
        validateAnswer();
    }

    public View getBarcodePreview(Context context) {
        if (barcodeView != null) {
            RelativeLayout container = new RelativeLayout(context);
            RelativeLayout.LayoutParams containerLamParams = new RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            containerLamParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            container.addView(barcodeView, containerLamParams);
            return container;
        } else {
            // fallback if something went wrong
            TextView errorView = new TextView(context);
            errorView.setText("Could not get barcode scanner");
            setCustomFontForView(context, errorView);
            return errorView;
        }
    }

    @Override
    public void viewWillDisappear() {
        super.viewWillDisappear();
        // Scanning is halted whenever the screen leaves, so the camera does not keep running.
        if (barcodeView != null) {
            pauseBarcodeScanner();
        }
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        if (barcodeView != null) {
            pauseBarcodeScanner();
        }
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        if (barcodeView != null) {
            // restart the preview; scan again only if nothing has been scanned yet
            startBarcodeScanner(lastSuccessfulResult == null);
        }
    }

    /**
     * The answer for the held result, or null when nothing has been scanned (nothing is saved).
     */
    @Override
    public Object getAnswer() {
        if (scannedBarcodeText == null) {
            return null;
        }
        return barcodeInputReactorModel.getAnswer(scannedBarcodeText, barcodeFormat);
    }

    /**
     * Next once a barcode is held; without one, Skip for an optional question and Info otherwise.
     */
    private boolean validateAnswer() {
        if (scannedBarcodeText != null) {
            navigationContainer.updateNextButton(null, SayUINavigationContainer.NavigationState.StateNext);
            return true;
        } else if (barcodeInputReactorModel.isOptionalResponse()) {
            navigationContainer.updateNextButton(null, SayUINavigationContainer.NavigationState.StateSkip);
            return true;
        }
        navigationContainer.updateNextButton(null, SayUINavigationContainer.NavigationState.StateInfo);
        return false;
    }

    @Override
    public void invokeNextButton() {
        if (barcodeView != null) {
            stopBarcodeScanner();
        }
        super.invokeNextButton();
    }

    @Override
    public void invokePreviousButton() {
        if (barcodeView != null) {
            stopBarcodeScanner();
        }
        super.invokePreviousButton();
    }

    @Override
    public SayUIInterface getModel() {
        return barcodeInputReactorModel;
    }
}

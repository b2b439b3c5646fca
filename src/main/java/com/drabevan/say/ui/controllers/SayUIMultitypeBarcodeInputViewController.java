/*
 * Builds a barcode-entry screen whose tabs are camera scanning, a hardware "clicker" field, manual
 * typing, or info/redirect text, created from the model's item list. Camera work goes through hook
 * calls on the reactor's hook manager: each passes a HashMap, and the view or result is read back
 * from that map. The listener records the current tab id in inputType, while scans, keystrokes and
 * clicker entries write scannedBarcodeText. getAnswer packs both, with barcodeFormat, through the
 * model. validateAnswer relabels the navigation button, and scanner start, pause and stop follow
 * tab changes, activity pause/resume and navigation.
 */
package com.drabevan.say.ui.controllers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.contentmodels.SayUIMultitypeBarcodeInputReactorModel;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.items.SayUINavigationContainer;
import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class SayUIMultitypeBarcodeInputViewController extends SayUIViewController {

    /**
     * Filled by initScandit from the hook map; when non-null, the picker path is used instead of
     * barcodeView everywhere below.
     */
    private View scanditBarcodePicker = null;
    private boolean scanditScannerEnabled = false;
    private String scanditNotEnabledText = "";

    private LinearLayout cameraLayout;
    private SayUIMultitypeBarcodeInputReactorModel multitypeBarcodeInputReactorModel;

    private static final int PERMISSION_CAMERA_REQUEST_CODE = 1;

    private TabHost tabHost;
    /**
     * Holds the id of the current tab because the tab-change listener assigns it; getAnswer may
     * overwrite it with INPUTTYPE_NOBARCODE when no text exists.
     */
    private String inputType;
    private String initialState = "";
    /**
     * Maps the id of every tab added by addTab to true; getValidatedInitialStatus treats a missing
     * key as "no such tab".
     */
    private HashMap<String, Boolean> tabStatus;
    private String nobarcodeCmdText = "";
    private String okCmdText = "";
    /**
     * Last highlighted tab view, so the listener can restore its unselected colour on the next
     * change.
     */
    private View previousTab;
    //camera
    private View cameraPreviewLayout;
    private FramingRectView framingRectView;
    /**
     * Set only by barcodeScannerDidScan; while null, onActivityResume restarts the scanner with
     * scanning on.
     */
    private String lastSuccessfulResult;
    private String barcodeFormat;
    //manual
    private EditText manualInputView;
    //clicker
    private EditText clickerInputView;

    /**
     * Current answer text, written by scan callbacks, the manual TextWatcher and the clicker
     * editor action, and reset to "" on every tab change.
     */
    private String scannedBarcodeText;
    private boolean tabsSetup;
    private Context currentactivitycontext;
    private View barcodeView;

    /**
     * Model values are copied before initViews runs, because tab creation and the permission logic
     * read initialState and scanditScannerEnabled.
     */
    public SayUIMultitypeBarcodeInputViewController(Context context, SayUIMultitypeBarcodeInputReactorModel model) {
        super(context);
        multitypeBarcodeInputReactorModel = model;
        scannedBarcodeText = null;
        previousTab = null;
        tabHost = null;
        tabsSetup = false;
        tabStatus = new HashMap<String, Boolean>();
        inputType = initialState = multitypeBarcodeInputReactorModel.getInitialState();
        nobarcodeCmdText = multitypeBarcodeInputReactorModel.getNoBarcodeCmdText();
        okCmdText = multitypeBarcodeInputReactorModel.getOkCmdText();
        scanditNotEnabledText = multitypeBarcodeInputReactorModel.getScanditNotEnabledText();
        scanditScannerEnabled = multitypeBarcodeInputReactorModel.isScanditScannerEnabled();
        initViews(context, null);
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(
                multitypeBarcodeInputReactorModel.getRootActivity(),
                Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns false and asks for the camera permission when it is missing; the grant arrives in
     * onRequestPermissionsResult under PERMISSION_CAMERA_REQUEST_CODE.
     */
    private boolean checkPermissions() {
        boolean ret = true;
        if (!hasCameraPermission()) {
            ret = false;
            ActivityCompat.requestPermissions(multitypeBarcodeInputReactorModel.getRootActivity(), new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA_REQUEST_CODE);
        }
        return ret;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_CAMERA_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    // createCameraViews needs cameraLayout, which exists only once the camera tab
                    // content has been created.
                    if (cameraLayout != null) {
                        // Same choice as getCameraInputView: the camera tab was built without
                        // permission, so its scanner view is created now that the grant has
                        // arrived.
                        if (scanditScannerEnabled) {
                            initScandit();
                        } else {
                            initBarcode();
                        }
                        createCameraViews();
                    }
                } else {
                    // Permission denied.
                    Console.println("Camera permission denied by user!");
                }
                break;
        }
    }

    /////////////////////////
    // scandit functions ////
    /////////////////////////
    public void initScandit() {
        // The content object is handed to the hook, and the picker is read back from the same map;
        // it stays null if no handler stored one.
        HashMap<String, Object> moo = new HashMap<>();
        moo.put("content_object", multitypeBarcodeInputReactorModel.contentObject);
        ReactorController.reactorController.getHookManager().throwHook("initScandit", moo);
        scanditBarcodePicker = (View) moo.get("scandit_barcode_picker");
    }

    public void startScanditScanning() {
        // Ignored until initViews sets tabsSetup, because the tab-change listener can already fire
        // while addTabs is still adding tabs.
        if (tabsSetup) {
            HashMap<String, Object> moo = new HashMap<>();
            ReactorController.reactorController.getHookManager().throwHook("startScanditScanning", moo);
        }
    }

    public void stopScanditScanning() {
        if (tabsSetup) {
            HashMap<String, Object> moo = new HashMap<>();
            ReactorController.reactorController.getHookManager().throwHook("stopScanditScanning", moo);
        }
    }

    /**
     * Pulls the last text and format from the hook map; either becomes null if the handler did not
     * set its key.
     */
    public void getScanditBarcode() {
        HashMap<String, Object> moo = new HashMap<>();
        ReactorController.reactorController.getHookManager().throwHook("getScanditBarcode", moo);
        scannedBarcodeText = (String) moo.get("scanned_barcode_text");
        barcodeFormat = (String) moo.get("scanned_barcode_format");
    }

    /**
     * Submits at once through the model, so getAnswer sees this value and format instead of an
     * empty-text no-barcode answer.
     */
    public void scanditDidScanBarcode(String value, String format) {
        scannedBarcodeText = value;
        barcodeFormat = format;
        // finish as soon as a barcode is recognised
        multitypeBarcodeInputReactorModel.invokeNextButton(getAnswer(), null);
    }

    ///////////////////////////
    // barcodeview functions //
    ///////////////////////////
    public void initBarcode() {
        HashMap<String, Object> moo = new HashMap<>();
        // Reads the scanner view back from the map; if it stays null, getBarcodePreview shows an
        // error text and the barcodeView-guarded calls are skipped.
        ReactorController.reactorController.getHookManager().throwHook("initBarcode", moo);
        barcodeView = (View) moo.get("barcode_view");
    }

    /**
     * hook methods
     */
    public void startBarcodeScanner(boolean state) {
        // state is sent as "scan_for_barcode"; onActivityResume passes false once a result exists,
        // and the other callers pass true.
        HashMap<String, Object> moo = new HashMap<>();
        moo.put("scan_for_barcode", state);
        ReactorController.reactorController.getHookManager().throwHook("barcodeScannerStart", moo);
    }

    public void stopBarcodeScanner() {
        HashMap<String, Object> moo = new HashMap<>();
        ReactorController.reactorController.getHookManager().throwHook("barcodeScannerStop", moo);
    }

    /**
     * Pause is used when leaving the camera tab or the screen; stopBarcodeScanner is used only
     * when navigating away with next or previous.
     */
    public void pauseBarcodeScanner() {
        HashMap<String, Object> moo = new HashMap<>();
        ReactorController.reactorController.getHookManager().throwHook("barcodeScannerPause", moo);
    }

    /**
     * interface
     */
    public void barcodeScannerDidScan(String result, String format) {
        // lastSuccessfulResult is stored as well, so a later resume does not scan again; the
        // answer is then submitted through the model.
        Console.println("RESULT = " + result);
        lastSuccessfulResult = result;
        scannedBarcodeText = result;
        barcodeFormat = format;
        multitypeBarcodeInputReactorModel.invokeNextButton(getAnswer(), null);
    }

    /////////////////
    ///// Views /////
    /////////////////
    protected void initViews(Context context, AttributeSet attrs) {
        this.currentactivitycontext = context;
        // The inflated layout goes inside the navigation container's content view, and the TabHost
        // is looked up from rootView afterwards.
        rootView = getNavigationContainer(context);
        View v = LayoutInflater.from(context).inflate(R.layout.say_ui_multitype_barcode_layout, null);
        ((ViewGroup) rootView.findViewById(R.id.navigation_container_view)).addView(v);

        tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
        // setup must run before tabs are added; the listener is attached before addTabs, so adding
        // the first tab already updates inputType.
        tabHost.setup();
        tabHost.setOnTabChangedListener(onTabChangeListener);
        tabHost.getTabWidget().setBackgroundColor(multitypeBarcodeInputReactorModel.getColorForIdentifier("C8"));
        addTabs();
        // Set only after addTabs so the guarded picker start/stop hooks stay inert during tab
        // creation.
        tabsSetup = true;

        // Every tab indicator is first painted unselected; the tab made current below is then
        // repainted as selected. Label lookup uses id 1, assigned in getTabIndicatorView.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            tabHost.getTabWidget().getChildAt(i).setBackgroundColor(multitypeBarcodeInputReactorModel.getColorForIdentifier("C6")); //unselected
            ((TextView) tabHost.getTabWidget().getChildAt(i).findViewById(1)).setTextColor(multitypeBarcodeInputReactorModel.getColorForIdentifier("C8"));
        }

        // Null means neither initialState nor any camera, clicker or manual tab was added, so the
        // TabHost keeps whatever tab it already selected.
        if (getValidatedInitialStatus() != null) {
            tabHost.setCurrentTabByTag(getValidatedInitialStatus());
            tabHost.getCurrentTabView().setBackgroundColor(multitypeBarcodeInputReactorModel.getColorForIdentifier("C8")); //selected
            ((TextView) tabHost.getCurrentTabView().findViewById(1)).setTextColor(multitypeBarcodeInputReactorModel.getColorForIdentifier("C6"));
        }
        // Scanning starts here only for a camera tab with permission already granted; without
        // permission it starts later from onRequestPermissionsResult.
        if (inputType.equalsIgnoreCase(multitypeBarcodeInputReactorModel.INPUTTYPE_CAMERA) && hasCameraPermission()) {
            if (scanditBarcodePicker != null) {
                startScanditScanning();
            } else if (barcodeView != null) {
                startBarcodeScanner(true);
            }
        }
        // Sets the first button label and state before the permission prompt; checkPermissions
        // comes last so the dialog appears over a finished screen.
        validateAnswer();
        checkPermissions();
    }

    /**
     * Adds every item with "enabled" true, in list order.
     */
    private void addTabs() {
        boolean enabledTab = false;
        List<JSONObject> tabList = multitypeBarcodeInputReactorModel.getItemList();
        for (int i = 0; i < tabList.size(); i++) {
            JSONObject jsonObject = tabList.get(i);
            if (jsonObject.optBoolean("enabled")) {
                addTab(jsonObject);
                enabledTab = true;
            }
        }
        // If no item is enabled, each item whose id equals initialState is added, so duplicate ids
        // give duplicate tabs and no match gives no tab.
        if (!enabledTab) { // if no enabled tab was found, add the initial one
            for (int i = 0; i < tabList.size(); i++) {
                JSONObject jsonObject = tabList.get(i);
                if (jsonObject.optString("id").equals(initialState)) {
                    addTab(jsonObject);
                }
            }
        }
    }

    private void addTab(final JSONObject jsonObject) {
        // The id becomes the tab tag and picks the input kind, while "text" is shown as the
        // content label and "label" as the indicator.
        final String id = jsonObject.optString("id");
        final String text = jsonObject.optString("text");
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(id)
                .setIndicator(getTabIndicatorView(jsonObject.optString("label")))
                .setContent(new TabHost.TabContentFactory() {
                    @Override
                    public View createTabContent(String tag) {
                        // The factory runs when the TabHost first needs this tab's content, so
                        // views such as cameraLayout exist only after that tab has been created.
                        return createInputView(id, text);
                    }
                });
        // Marks the tab as present for getValidatedInitialStatus.
        tabStatus.put(id, true);
        tabHost.addTab(tabSpec);
    }

    private LinearLayout getTabIndicatorView(String label) {
        LinearLayout view = new LinearLayout(currentactivitycontext);
        // Indicator height is 50dp converted to pixels, e.g. 100px on a display with density 2.
        int sizeInPx = getDpInPx(currentactivitycontext, 50); //reference height of 50dp for an indicator
        view.setOrientation(LinearLayout.VERTICAL);
        view.setGravity(Gravity.CENTER);

        TextView textLabelView = new TextView(currentactivitycontext);
        textLabelView.setEllipsize(TextUtils.TruncateAt.END);
        textLabelView.setGravity(Gravity.CENTER_VERTICAL);
        textLabelView.setMinLines(1);
        textLabelView.setMaxLines(2);
        textLabelView.setText(label);
        textLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentactivitycontext.getResources().getDimension(R.dimen.text_size_normal));
        // Id 1 is how initViews and the tab listener find this label again to recolour it.
        textLabelView.setId(1);
        textLabelView.setGravity(Gravity.CENTER);
        setCustomFontForView(currentactivitycontext, textLabelView);
        textLabelView.setTextColor(multitypeBarcodeInputReactorModel.getColorForIdentifier("C8"));
        view.addView(textLabelView);
        view.setPadding(0, 0, 0, 0);

        // Zero width with weight 1 lets all indicators share the widget width equally, with a 1px
        // gap on each side.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, sizeInPx, 1);
        params.setMargins(1, 0, 1, 0);
        view.setLayoutParams(params);
        return view;
    }

    /**
     * The first argument is the tab id and picks the view, the second is shown as its label; info
     * and redirect share the plain text view, and any other id falls back to the manual view.
     */
    private View createInputView(String inputType, String id) {
        if (inputType.equals(multitypeBarcodeInputReactorModel.INPUTTYPE_CAMERA)) {
            return getCameraInputView(id);
        } else if (inputType.equals(multitypeBarcodeInputReactorModel.INPUTTYPE_CLICKER)) {
            return getClickerInputView(id);
        } else if (inputType.equals(multitypeBarcodeInputReactorModel.INPUTTYPE_MANUAL)) {
            return getManualInputView(id);
        } else if (inputType.equals(multitypeBarcodeInputReactorModel.INPUTTYPE_INFO)) {
            return getTextView(id);
        } else if (inputType.equals(multitypeBarcodeInputReactorModel.INPUTTYPE_REDIRECT)) {
            return getTextView(id);
        }
        return getManualInputView(id);
    }

    private View getTextView(String id) {
        // Text-only content with no input, so scannedBarcodeText stays as the listener left it.
        LinearLayout businessLayout = (LinearLayout) LayoutInflater.from(currentactivitycontext).inflate(R.layout.say_ui_multitype_barcode_text_layout, null, false);
        TextView textView = (TextView) businessLayout.findViewById(R.id.text_label);
        textView.setText(id);
        setCustomFontForView(currentactivitycontext, textView);
        textView.setTextColor(multitypeBarcodeInputReactorModel.getColorForIdentifier("C2"));
        return businessLayout;
    }

    private View getManualInputView(String id) {
        LinearLayout businessLayout = (LinearLayout) LayoutInflater.from(currentactivitycontext).inflate(R.layout.say_ui_multitype_barcode_manual_layout, null, false);
        TextView textLabel = (TextView) businessLayout.findViewById(R.id.text_label);
        textLabel.setText(id);
        setCustomFontForView(currentactivitycontext, textLabel);
        textLabel.setTextColor(multitypeBarcodeInputReactorModel.getColorForIdentifier("C2"));
        manualInputView = (EditText) businessLayout.findViewById(R.id.text_input);
        manualInputView.setTextColor(multitypeBarcodeInputReactorModel.getColorForIdentifier("C2"));
        setCustomFontForView(currentactivitycontext, manualInputView);
        // Every change, including the setText("") done by the tab listener, copies the text into
        // scannedBarcodeText and refreshes the button.
        manualInputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                scannedBarcodeText = s.toString();
                validateAnswer();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return businessLayout;
    }

    /**
     * Clicker Keyboard Input
     */
    private View getClickerInputView(String id) {
        LinearLayout businessLayout = (LinearLayout) LayoutInflater.from(currentactivitycontext).inflate(R.layout.say_ui_multitype_barcode_clicker_layout, null, false);
        TextView textLabel = (TextView) businessLayout.findViewById(R.id.text_label);
        textLabel.setText(id);
        setCustomFontForView(currentactivitycontext, textLabel);
        textLabel.setTextColor(multitypeBarcodeInputReactorModel.getColorForIdentifier("C2"));
        ImageView imageView = (ImageView) businessLayout.findViewById(R.id.clicker_image);
        Bitmap clickerIcon = multitypeBarcodeInputReactorModel.getClickerImage();
        if (clickerIcon != null) {
            imageView.setImageBitmap(clickerIcon);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
        clickerInputView = (EditText) businessLayout.findViewById(R.id.text_input);

        clickerInputView.setTextColor(multitypeBarcodeInputReactorModel.getColorForIdentifier("C2"));
        setCursorColor(clickerInputView, multitypeBarcodeInputReactorModel.getColorForIdentifier("C8"));
        setCustomFontForView(currentactivitycontext, clickerInputView);
        // Fires on the IME search or done actions, or on a hardware Enter key-down; && binds
        // tighter than ||, so the event checks form one alternative.
        clickerInputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || event != null
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // Shift+Enter is not consumed and falls through to return false; a plain Enter
                    // submits the field's text at once.
                    if (event == null || !event.isShiftPressed()) {
                        // the user is done typing.
                        scannedBarcodeText = clickerInputView.getText().toString();
                        multitypeBarcodeInputReactorModel.invokeNextButton(getAnswer(), null);
                        return true; // consume.
                    }
                }
                return false; // pass on to other listeners.
            }
        });
        // TYPE_NULL keeps the soft keyboard from editing the field, so text arrives through key
        // events such as those from a hardware clicker.
        clickerInputView.setInputType(InputType.TYPE_NULL);
        return businessLayout;
    }

    private View getCameraInputView(final String id) {
        // Kept in a field because onRequestPermissionsResult and createCameraViews fill it after
        // the tab content already exists.
        cameraLayout = (LinearLayout) LayoutInflater.from(currentactivitycontext).inflate(R.layout.say_ui_multitype_barcode_camera_layout, null, false);
        TextView textLabel = (TextView) cameraLayout.findViewById(R.id.barcode_label);
        textLabel.setText(id);
        setCustomFontForView(currentactivitycontext, textLabel);
        textLabel.setTextColor(multitypeBarcodeInputReactorModel.getColorForIdentifier("C2"));

        // set up the Scandit or the barcode scanner view if the camera may be used
        if (hasCameraPermission()) {
            if (scanditScannerEnabled) {
                initScandit();
            } else {
                initBarcode();
            }
            createCameraViews();
        }
        return cameraLayout;
    }

    /**
     * create ScanditView or CustomView
     */
    private void createCameraViews() {
        // Picker path: the custom container is hidden and the picker fills barcode_scandit.
        if (scanditBarcodePicker != null) {
            ((RelativeLayout) cameraLayout.findViewById(R.id.barcode_container)).setVisibility(View.GONE);
            RelativeLayout containerScandit = ((RelativeLayout) cameraLayout.findViewById(R.id.barcode_scandit));
            RelativeLayout.LayoutParams containerScanditLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
            containerScanditLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            containerScanditLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            containerScandit.addView(scanditBarcodePicker, containerScanditLayoutParams);
        } else {
            ((RelativeLayout) cameraLayout.findViewById(R.id.barcode_scandit)).setVisibility(View.GONE);
            // Both frames are cleared first so a second call, for example after a permission
            // grant, does not stack previews or overlays.
            FrameLayout cameraPreview = (FrameLayout) cameraLayout.findViewById(R.id.barcode_preview);
            cameraPreview.removeAllViews();
            cameraPreviewLayout = getBarcodePreview(currentactivitycontext);
            LinearLayout.LayoutParams containerLamParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            cameraPreviewLayout.setLayoutParams(containerLamParams);
            cameraPreview.setBackgroundColor(Color.GRAY);

            FrameLayout cameraPreviewRect = (FrameLayout) cameraLayout.findViewById(R.id.barcode_rect);
            cameraPreviewRect.removeAllViews();
            View framingRect = getFramingRectView(currentactivitycontext);
            cameraPreview.addView(cameraPreviewLayout);
            cameraPreviewRect.addView(framingRect);

            // The custom path starts scanning here and refreshes the button; the picker path does
            // not start anything here.
            startBarcodeScanner(true);
            validateAnswer();
        }
    }

    public View getBarcodePreview(Context context) {
        // Wraps the hook-provided view in a RelativeLayout centred in its parent, or returns an
        // error label when initBarcode produced nothing.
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

    /**
     * Priority order is initialState, then camera, clicker and manual; e.g. with initialState
     * "info" and no info tab but a clicker tab, the clicker id is returned.
     */
    public String getValidatedInitialStatus() {
        if (tabStatus.get(initialState) != null && tabStatus.get(initialState)) {
            return initialState;
        } else if (tabStatus.get(multitypeBarcodeInputReactorModel.INPUTTYPE_CAMERA) != null && tabStatus.get(multitypeBarcodeInputReactorModel.INPUTTYPE_CAMERA)) {
            return multitypeBarcodeInputReactorModel.INPUTTYPE_CAMERA;
        } else if (tabStatus.get(multitypeBarcodeInputReactorModel.INPUTTYPE_CLICKER) != null && tabStatus.get(multitypeBarcodeInputReactorModel.INPUTTYPE_CLICKER)) {
            return multitypeBarcodeInputReactorModel.INPUTTYPE_CLICKER;
        } else if (tabStatus.get(multitypeBarcodeInputReactorModel.INPUTTYPE_MANUAL) != null && tabStatus.get(multitypeBarcodeInputReactorModel.INPUTTYPE_MANUAL)) {
            return multitypeBarcodeInputReactorModel.INPUTTYPE_MANUAL;
        }
        return null;
    }

    @Override
    public void viewWillDisappear() {
        super.viewWillDisappear();
        // The keyboard is hidden before scanning is halted; the picker is stopped and barcodeView
        // only paused.
        InputMethodManager inputManager = (InputMethodManager) Re4ctorApplication.currentApp.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        if (scanditBarcodePicker != null) {
            stopScanditScanning();
        }
        if (barcodeView != null) {
            pauseBarcodeScanner();
        }
    }

    @Override
    public void viewDidAppear() {
        super.viewDidAppear();
        // Only the manual tab raises the keyboard; focus is cleared first and showSoftInput is
        // called on the field.
        if (inputType.equals(multitypeBarcodeInputReactorModel.INPUTTYPE_MANUAL) && manualInputView != null) {
            manualInputView.clearFocus();
            InputMethodManager inputManager2 = (InputMethodManager) Re4ctorApplication.currentApp.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager2.showSoftInput(manualInputView, 0);
        }
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        // Mirrors viewWillDisappear without touching the keyboard.
        if (scanditBarcodePicker != null) {
            stopScanditScanning();
        }
        if (barcodeView != null) {
            pauseBarcodeScanner();
        }
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        // Restarts only when the camera tab is current, so leaving the app from another tab does
        // not reopen the camera.
        if (inputType.equals(multitypeBarcodeInputReactorModel.INPUTTYPE_CAMERA)) {
            if (scanditBarcodePicker != null) {
                startScanditScanning();
            }
            if (barcodeView != null) {
                // restart the preview; scan again only if nothing has been scanned yet
                startBarcodeScanner(lastSuccessfulResult == null);
            }
        }
    }

    @Override
    public Object getAnswer() {
        // Empty or null text turns the type into INPUTTYPE_NOBARCODE and keeps it there, except on
        // a redirect tab; e.g. camera with nothing scanned gives a no-barcode packet.
        if (!inputType.equals(multitypeBarcodeInputReactorModel.INPUTTYPE_REDIRECT) && (scannedBarcodeText == null || "".equals(scannedBarcodeText))) {
            inputType = multitypeBarcodeInputReactorModel.INPUTTYPE_NOBARCODE;
        }
        return multitypeBarcodeInputReactorModel.getAnswerPacket(inputType, scannedBarcodeText, barcodeFormat);
    }

    /**
     * Always returns true; only the label and navigation state differ, so skipping stays possible
     * with no input.
     */
    private boolean validateAnswer() {
        boolean ret = true;
        String nextBtnLabel = multitypeBarcodeInputReactorModel.getToolbarText("NEXT");
        String skipBtnLabel;
        if (scannedBarcodeText == null || "".equals(scannedBarcodeText)) {
            // allow skipping the input if nothing has been entered
            ret = true;
            skipBtnLabel = nobarcodeCmdText;
            navigationContainer.updateNextButton(skipBtnLabel, SayUINavigationContainer.NavigationState.StateSkip);
        } else if (inputType.equals(multitypeBarcodeInputReactorModel.INPUTTYPE_MANUAL) && (scannedBarcodeText == null || !scannedBarcodeText.equals(""))) {
            ret = true;
            skipBtnLabel = okCmdText;
            navigationContainer.updateNextButton(skipBtnLabel, SayUINavigationContainer.NavigationState.StateNext);
        } else {
            ret = true;
            navigationContainer.updateNextButton(nextBtnLabel, SayUINavigationContainer.NavigationState.StateNext);
        }
        return ret;
    }

    // Centred framing rectangle: 75% of the width, half as high (at most the full height)
    public Rect getFramingRect(int left, int top, int width, int height) {
        // Example: width 400 and height 300 give fWidth 300, fHeight 150, offsets 50 and 75, so
        // the Rect is (50,75,350,225); with height 100 the height is capped at 100 and the top
        // offset is 0.
        int fWidth = (int) (width * 0.75f);
        int fHeight =  fWidth / 2;
        if (fHeight > height) {
            fHeight = height;
        }
        int init_w = (width - fWidth) / 2;
        int init_h = (height  - fHeight) / 2;
        left = left + init_w;
        top = top + init_h;
        int right = left + fWidth;
        int bottom = top + fHeight;
        Rect framingRect = new Rect();
        framingRect.set(left, top, right, bottom);
        return framingRect;
    }

    public View getFramingRectView(Context context) {
        // Kept so hideViews can hide the overlay before navigation.
        framingRectView = new FramingRectView(context, this);
        return framingRectView;
    }

    private void hideViews() {
        if (framingRectView != null) {
            framingRectView.setVisibility(View.GONE);
        }
    }

    @Override
    public void invokeNextButton() {
        // The overlay is hidden and the scanner stopped before the base class navigates.
        hideViews();
        if (barcodeView!= null) {
            stopBarcodeScanner();
        }
        super.invokeNextButton();
    }

    @Override
    public void invokePreviousButton() {
        // Same teardown as invokeNextButton, for backward navigation.
        hideViews();
        if (barcodeView!= null) {
            stopBarcodeScanner();
        }
        super.invokePreviousButton();
    }

    @Override
    public SayUIInterface getModel() {
        return multitypeBarcodeInputReactorModel;
    }

    /**
     * inner class
     */
    public class FramingRectView extends View {

        private ShapeDrawable framingShape;
        private ShapeDrawable backgroundShape;
        private Paint textPaint;
        private Paint textBkgPaint;

        public FramingRectView(Context context, SayUIViewController controller) {
            super(context);

            // The frame is drawn as a 4dp stroke in the model's "C7" colour.
            framingShape = new ShapeDrawable(new RectShape());
            framingShape.getPaint().setColor(controller.getModel().getColorForIdentifier("C7"));
            framingShape.getPaint().setStyle(Paint.Style.STROKE);
            framingShape.getPaint().setStrokeWidth(controller.getDpInPx(context, 4));

            textBkgPaint = new Paint();
            textBkgPaint.setColor(Color.TRANSPARENT);
            textBkgPaint.setStyle(Paint.Style.FILL);

            textPaint = new Paint();
            textPaint.setColor(Color.WHITE);
            textPaint.setAntiAlias(true);
            float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
            // Pixel size divided by scaledDensity, e.g. 60px at scaledDensity 2 gives a paint size
            // of 30.
            float textSize = getResources().getDimensionPixelSize(R.dimen.text_size_extra_extra_large) / scaledDensity;
            textPaint.setTextSize(textSize);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The framing rect is recomputed for the current view size on every draw, so it
            // follows layout changes.
            Rect framingRect = getFramingRect(0, 0, getWidth(), getHeight());
            framingShape.setBounds(framingRect);

            // draw the outer layer
            Path path = new Path();
            // The whole view and a slightly larger framing rectangle are added in opposite
            // directions, so under the default winding fill the inner area is left out and the
            // path forms a frame filled with textBkgPaint.
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            int left = (getWidth() - framingRect.width()) / 2;
            int top = (getHeight() - framingRect.height()) / 2;

            // The hole is 1px larger on each side than the framing rect, so the fill stops short
            // of the stroked frame.
            path.addRect(left - 1, top - 1,
                    left + framingRect.width() + 1,
                    top + framingRect.height() + 1,
                    Path.Direction.CCW);
            path.close();
            canvas.drawPath(path, textBkgPaint);

            framingShape.draw(canvas);

            if (lastSuccessfulResult == null) {
                float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
                float textSize = getResources().getDimensionPixelSize(R.dimen.text_size_extra_small) / scaledDensity;
                textPaint.setTextSize(textSize);
                float deltaTextY = textPaint.descent() + textPaint.ascent();
                textPaint.setTextScaleX(1f);
            }
            requestLayout();
        }
    }

    /**
     * Runs on every tab switch, including the first tab being made current while addTabs runs.
     */
    private TabHost.OnTabChangeListener onTabChangeListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            // All labels are reset to the unselected colour; then the new current tab is painted
            // selected and remembered.
            if (previousTab != null && previousTab.isEnabled()) {
                previousTab.setBackgroundColor(multitypeBarcodeInputReactorModel.getColorForIdentifier("C6"));
                for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
                    ((TextView) tabHost.getTabWidget().getChildAt(i).findViewById(1)).setTextColor(multitypeBarcodeInputReactorModel.getColorForIdentifier("C8"));
                }
            }
            tabHost.getCurrentTabView().setBackgroundColor(multitypeBarcodeInputReactorModel.getColorForIdentifier("C8")); //selected
            ((TextView) tabHost.getCurrentTabView().findViewById(1)).setTextColor(multitypeBarcodeInputReactorModel.getColorForIdentifier("C6"));
            previousTab = tabHost.getCurrentTabView();

            // Leaving the camera stops the picker or pauses the custom scanner.
            inputType = tabId;
            if (inputType.equals(multitypeBarcodeInputReactorModel.INPUTTYPE_CAMERA) == false) {
                if (scanditBarcodePicker != null) {
                    stopScanditScanning();
                } else if (barcodeView != null) {
                    pauseBarcodeScanner();
                }
            }
            // On any non-manual tab, manual text is cleared and the keyboard is hidden.
            if (inputType.equals(multitypeBarcodeInputReactorModel.INPUTTYPE_MANUAL) == false) {
                if (manualInputView != null) {
                    // Clearing the text also fires the manual TextWatcher, which empties
                    // scannedBarcodeText and refreshes the button.
                    manualInputView.setText("");
                }
                InputMethodManager inputManager = (InputMethodManager) Re4ctorApplication.currentApp.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(tabHost.getCurrentTabView().getWindowToken(), 0);

                // Camera scanning resumes only on the camera tab with permission, preferring the
                // picker over barcodeView.
                if (inputType.equals(multitypeBarcodeInputReactorModel.INPUTTYPE_CAMERA) && hasCameraPermission()) {
                    if (scanditBarcodePicker != null) {
                        startScanditScanning();
                    } else if (barcodeView != null) {
                        startBarcodeScanner(true);
                    }
                }
            }
            if (inputType.equals(multitypeBarcodeInputReactorModel.INPUTTYPE_MANUAL) && manualInputView != null) {
                multitypeBarcodeInputReactorModel.checkInputMethod(currentactivitycontext);
                setCursorColor(manualInputView, multitypeBarcodeInputReactorModel.getColorForIdentifier("C8"));
                InputMethodManager inputManager2 = (InputMethodManager) Re4ctorApplication.currentApp.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager2.showSoftInput(manualInputView, 0);
            }
            // A redirect tab submits at once; getAnswer leaves the redirect type unchanged even
            // though the text may be empty.
            if (inputType.equals(multitypeBarcodeInputReactorModel.INPUTTYPE_REDIRECT)) {
                multitypeBarcodeInputReactorModel.invokeNextButton(getAnswer(), null); // auto redirect
            }
            // Every tab switch discards the previous answer text, so a scan from another tab is
            // never submitted with the new type.
            scannedBarcodeText = "";
            validateAnswer();
        }
    };
}

/*
 * Builds a question screen whose answer is a recorded video, placed inside a navigation container
 * with a next button whose state follows the answer. Construction adds the question and subtitle
 * text and a tap area two-fifths of the screen tall. It also builds a hidden black capture layout
 * with a timer bar and two button columns, shows a thumbnail if the stored answer's file exists,
 * updates the next button and requests camera and audio permissions. A tap on the area calls
 * startCamera, either directly or from a play/record dialog; startCamera forces landscape and
 * reveals the capture views, and the record button toggles between startCapture and stopCapture.
 * stopCapture hides the capture views, restores navigation, stores the file path in the model and
 * shows the preview. The recorderOpen flag and the useCountDownTimer choice are shared across
 * these methods, and only the timer widget picked by useCountDownTimer is ever created, so every
 * branch checks that same flag.
 */
package com.drabevan.say.ui.controllers;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.interfaces.SayUIActivityResultListener;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.interfaces.SayUIVideoInputInterface;
import com.drabevan.say.ui.items.SayUINavigationContainer;
import com.drabevan.say.ui.items.SayUIVideoCaptureView;
import com.dorvovik.Console;
import com.dorvovik.ReactorController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class SayUIVideoInputViewController extends SayUIViewController implements SayUIActivityResultListener {
    /**
     * Request code passed to requestPermissions in checkPermissions and matched in
     * onRequestPermissionsResult; results arriving with any other code are ignored there.
     */
    private static final int VIDEO_CAPTURE_PERMISSIONS_REQUEST_CODE = 444;
    SayUIVideoInputInterface videoInputModel;

    private Context currentActivityContext;
    private RelativeLayout videorelativelayout = null;
    private ViewGroup rootVideoCaptureView = null;
    /**
     * Receives the value returned by startActivityWithListener in playVideo; it stays -1 until a
     * playback activity has been launched.
     */
    private int ACTION_PLAY_VIDEO = -1;
    /**
     * Self-reference passed to startActivityWithListener in playVideo so the launched activity is
     * tied to this controller as its listener.
     */
    public SayUIVideoInputViewController vivc = this;
    private SayUIVideoCaptureView videoCaptureView = null;
    private SayUIVideoPreview videoPreview;
    private RelativeLayout videocapturelayout = null;
    private Chronometer videoCaptureChron = null;
    private CountDownTimer videoCaptureCountDown = null;
    private LinearLayout rightButtonView = null;
    private LinearLayout leftButtonView = null;
    private ImageButton recordButton = null;
    private ImageButton switchCameraButton = null;
    private TextView countDownTimerTextView = null;
    /**
     * Whole seconds shown by the countdown; the VideoCountDownTimer constructor sets it from the
     * full duration and each tick overwrites it with the rounded remaining time.
     */
    private int secondsLeft = 0;
    /**
     * Tick period for the countdown: four ticks a second, so the rounded seconds value changes
     * soon after each half-second boundary.
     */
    private int countDownIntervalInMs = 250;
    private Drawable recordVideoIcon = null;
    private Drawable stopVideoIcon = null;
    private int buttonPadding = 5;
    /**
     * True from startCamera (and startCapture) until stopCapture; startCamera skips its setup
     * while it is set, and backSelected uses it to close the camera instead of leaving.
     */
    public boolean recorderOpen = false;
    /**
     * Fixed once in createVideoCaptureLayout; when true only countDownTimerTextView and
     * videoCaptureCountDown are created, otherwise only videoCaptureChron, and the other widgets
     * stay null.
     */
    private boolean useCountDownTimer = true;

    public SayUIVideoInputViewController(Context context, SayUIVideoInputInterface videoInputModel)
    {
        super(context);
        this.videoInputModel = videoInputModel;
        // No attribute set is available when the controller is built in code, so null is passed.
        initViews(context, null);
    }
    private void initViews(Context context, AttributeSet attrs)
    {

        currentActivityContext = context;
        // The inflated capture layout is added inside the container's navigation_container_view,
        // and every later findViewById call looks through rootView.
        rootView = getNavigationContainer(context);
        View topQuestionView = LayoutInflater.from(context).inflate(R.layout.say_ui_video_capture_layout, null);
        ViewGroup navigationContainerView = (ViewGroup) rootView.findViewById(R.id.navigation_container_view);
        navigationContainerView.addView(topQuestionView);

        rootVideoCaptureView = (ViewGroup) rootView.findViewById(R.id.video_capture_layout);
        LinearLayout textLayout = (LinearLayout) rootView.findViewById(R.id.text_layout);

        // 20 dp in pixels, used as padding on all sides of the question, on the subtitle's left
        // and right, and under the text block.
        int spacingInPixels = getDpInPx(context, 20);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(0, 0, 0, spacingInPixels);

        TextView questionText = getQuestionTextView(context, videoInputModel.getHtmlQuestionText(), videoInputModel.getColorForIdentifier("C2"));
        questionText.setPadding(spacingInPixels, spacingInPixels, spacingInPixels, spacingInPixels);
        linearLayout.addView(questionText);

        TextView subtitleText = getSubtitleTextView(context, videoInputModel.getMaxVideoLengthText(), videoInputModel.getColorForIdentifier("C9"));
        subtitleText.setPadding(spacingInPixels, 0, spacingInPixels, 0);
        linearLayout.addView(subtitleText);

        // Index 0 puts the question block before any children text_layout already holds.
        textLayout.addView(linearLayout, 0);

        videorelativelayout = (RelativeLayout) rootView.findViewById(R.id.video_capture_view);
        // Every tap on the capture area, including on the preview that displayPreview later puts
        // there, goes through VideoCaptureOnClickListener.
        videorelativelayout.setOnClickListener(new VideoCaptureOnClickListener());

        videorelativelayout.setBackgroundColor(videoInputModel.getColorForIdentifier("C7"));
        // Height is two-fifths of the screen height; for a 1920 px tall screen, 1920 * 2 / 5 = 768
        // px. displayPreview uses the same formula for the preview.
        LinearLayout.LayoutParams videoRelativeLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (SayUIViewController.getScreenSize(currentActivityContext).y * 2) / 5);
        videorelativelayout.setLayoutParams(videoRelativeLayoutParams);

        TextView tapToTakeText = (TextView) rootView.findViewById(R.id.tap_to_take_text);
        tapToTakeText.setText(videoInputModel.getStyleString("sayui-video-input-capture-txt", "Tap to take/upload"));
        tapToTakeText.setTextColor(videoInputModel.getColorForIdentifier("C5"));
        setCustomFontForView(context, tapToTakeText);

        ImageView tapToTakeImage = (ImageView) rootView.findViewById(R.id.tap_to_take_image);
        tapToTakeImage.getDrawable().setColorFilter(videoInputModel.getColorForIdentifier("C5"), PorterDuff.Mode.MULTIPLY);

        // Must exist before clearVideoData and createVideoCaptureLayout, both of which call into
        // it.
        videoCaptureView = new SayUIVideoCaptureView(context, false, videoInputModel, this);

        // Resets the capture view and deletes its temporary file so recording starts from an empty
        // state before any saved answer is restored.
        clearVideoData();

        createVideoCaptureLayout(context);

        // Created before the saved-answer check because displayPreview fills this object's layout.
        videoPreview = new SayUIVideoPreview(context);

        // The model supplies the file path from the stored answer; if that file exists, its name
        // is handed to the capture view so isRecordedFileFound and playVideo can find it, and its
        // thumbnail is shown.
        String videoFileName = videoInputModel.setInitialValueFromAnswerPacket();

        File fileCheck = new File(videoFileName);
        if (fileCheck.exists()) {
            videoCaptureView.setVideoRecordedFileName(fileCheck.getName());
            displayPreview(fileCheck);
        }

        // Validation runs after the restore so the next button reflects a restored file; the
        // permission check runs last because it may raise the system request dialog.
        validateAnswer();
        checkPermissions();
    }

    /**
     * Gathers whichever of CAMERA and RECORD_AUDIO are not granted, asks for all of them in one
     * request and returns false; it returns true only when both are already granted. The request
     * is answered asynchronously, so a tap that triggered it does not open the camera, and the
     * user must tap again.
     */
    private boolean checkPermissions() {
        List<String> listPermissionsNeeded = new ArrayList<>();
        int cameraPermission = ContextCompat.checkSelfPermission(videoInputModel.getRootActivity(), Manifest.permission.CAMERA);
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        int audioPermission = ContextCompat.checkSelfPermission(videoInputModel.getRootActivity(), Manifest.permission.RECORD_AUDIO);
        if (audioPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(videoInputModel.getRootActivity(), listPermissionsNeeded.toArray(new String[0]), VIDEO_CAPTURE_PERMISSIONS_REQUEST_CODE);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == VIDEO_CAPTURE_PERMISSIONS_REQUEST_CODE) {
            for (int i = 0; i < permissions.length; i++) {
                String perm = permissions[i];
                String state = grantResults[i] == PackageManager.PERMISSION_GRANTED ? "granted" : "denied";
                Console.println("Permission: " + perm + " " + state + " by the user!");
            }
        }
    }

    @Override
    public Object getAnswer() {
        File file = null;
        if (isRecordedFileFound()) {
            try {
                file = videoCaptureView.getFilePath();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (file == null)
            return null;
        return videoInputModel.getAnswer(file.toString(), videoCaptureView.getOutputFormat());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void handlePostDeserialize(SayUIViewController newViewController)
    {
    }

    @Override
    public SayUIInterface getModel()
    {
        return videoInputModel;
    }

    /**
     * Does nothing when the capture view has not been created yet.
     */
    private void clearVideoData() {
        if (videoCaptureView != null) {
            videoCaptureView.reset();
            videoCaptureView.deleteTempFile();
        }
    }

    /**
     * Builds the capture layout, timer bar and the right and left button columns, all hidden until
     * startCamera. It must run after videoCaptureView exists, because it passes it the duration
     * and hides it.
     */
    private void createVideoCaptureLayout(Context context) {
        videocapturelayout = new android.widget.RelativeLayout(context);
        videocapturelayout.setVisibility(View.GONE);

        // Style flag read with true as its second argument; the result is stored in the field so
        // every later branch uses the same widget.
        useCountDownTimer = videoInputModel.getStyleFlag("video-input-use-count-down-timer", true);
        if (useCountDownTimer) {
            countDownTimerTextView = new TextView(context);
            // Generated ids are needed because the RelativeLayout rules below place the capture
            // layout relative to these views by id.
            countDownTimerTextView.setId(View.generateViewId());
            countDownTimerTextView.setVisibility(View.GONE);
        } else {
            videoCaptureChron = new Chronometer(context);
            videoCaptureChron.setId(View.generateViewId());
            videoCaptureChron.setVisibility(View.GONE);
        }

        rightButtonView = new LinearLayout(context);
        rightButtonView.setId(View.generateViewId());
        rightButtonView.setVisibility(View.GONE);

        leftButtonView = new LinearLayout(context);
        leftButtonView.setId(View.generateViewId());
        leftButtonView.setVisibility(View.GONE);

        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        videocapturelayout.setBackgroundColor(Color.BLACK);
        if (useCountDownTimer) {
            // Places the capture layout above the timer bar and between the two button columns,
            // which are its siblings in rootVideoCaptureView.
            relativeParams.addRule(RelativeLayout.ABOVE, countDownTimerTextView.getId());
        } else {
            relativeParams.addRule(RelativeLayout.ABOVE, videoCaptureChron.getId());
        }
        relativeParams.addRule(RelativeLayout.LEFT_OF, rightButtonView.getId());
        relativeParams.addRule(RelativeLayout.RIGHT_OF, leftButtonView.getId());
        videocapturelayout.setGravity(Gravity.CENTER_HORIZONTAL);
        videocapturelayout.setLayoutParams(relativeParams);

        // The same duration is multiplied by 1000 for the countdown's milliseconds below, so it is
        // in seconds.
        videoCaptureView.setVideoDuration(videoInputModel.getVideoDuration());

        videoCaptureView.setVisibility(View.GONE);
        rootVideoCaptureView.addView(videocapturelayout);

        if (useCountDownTimer) {
            countDownTimerTextView.setBackgroundColor(Color.BLACK);
            countDownTimerTextView.setTextColor(Color.WHITE);
            countDownTimerTextView.setPadding(5, 2, 5, 2);
            countDownTimerTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            setCustomFontForView(context, countDownTimerTextView);
        } else {
            videoCaptureChron.setBackgroundColor(Color.BLACK);
            videoCaptureChron.setTextColor(Color.WHITE);
            videoCaptureChron.setPadding(5, 2, 5, 2);
            videoCaptureChron.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        // The timer bar takes the status bar's height; getStatusBarHeight returns 0 when the
        // platform dimension is not found, and WRAP_CONTENT is used then.
        int dynamicHeight = getStatusBarHeight(context);
        if (dynamicHeight == 0)
            dynamicHeight = RelativeLayout.LayoutParams.WRAP_CONTENT;
        android.widget.RelativeLayout.LayoutParams textParams = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, dynamicHeight);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        videocapturelayout.setBackgroundColor(Color.BLACK);
        if (useCountDownTimer) {
            countDownTimerTextView.setLayoutParams(textParams);
            rootVideoCaptureView.addView(countDownTimerTextView);
            // The VideoCountDownTimer constructor writes the start time into
            // countDownTimerTextView, so that view must be created first; startCamera replaces
            // this instance each time the camera opens.
            videoCaptureCountDown = new VideoCountDownTimer(videoInputModel.getVideoDuration() * 1000, countDownIntervalInMs);
        } else {
            videoCaptureChron.setLayoutParams(textParams);
            rootVideoCaptureView.addView(videoCaptureChron);
        }

        // 50 dp in pixels for both buttons; at density 2.0 that is 100 px, so each column's
        // minimum width becomes 100 + 5 + 5 = 110 px.
        int buttonDimensionInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());

        rightButtonView.setBackgroundColor(Color.BLACK);
        rightButtonView.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        rightButtonView.setGravity(Gravity.CENTER);
        rightButtonView.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams rightButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rightButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rightButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rightButtonView.setLayoutParams(rightButtonParams);
        rightButtonView.setMinimumWidth(buttonDimensionInPixels + buttonPadding + buttonPadding);

        recordButton = new ImageButton(context);
        // The style value names a drawable for the model to resolve; when the model returns null
        // the bundled record_icon is used instead. The stop and switch icons follow the same
        // fallback pattern.
        String recordIconValue = videoInputModel.getStyleValue("video-input-record-button-icon");
        recordVideoIcon = videoInputModel.getDrawable(recordIconValue);
        if (recordVideoIcon == null) {
            recordVideoIcon = context.getResources().getDrawable(R.drawable.record_icon);
        }
        // Gravity centres the bitmap inside the button's bounds instead of filling them.
        if (recordVideoIcon instanceof BitmapDrawable) {
            ((BitmapDrawable)recordVideoIcon).setGravity(Gravity.CENTER);
        }

        String stopIconValue = videoInputModel.getStyleValue("video-input-stop-button-icon");
        stopVideoIcon = videoInputModel.getDrawable(stopIconValue);
        if (stopVideoIcon == null) {
            stopVideoIcon = context.getResources().getDrawable(R.drawable.stop_icon);
        }
        if (stopVideoIcon instanceof BitmapDrawable) {
            ((BitmapDrawable)stopVideoIcon).setGravity(Gravity.CENTER);
        }

        recordButton.setImageDrawable(recordVideoIcon);

        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(buttonDimensionInPixels, buttonDimensionInPixels);
        recordButton.setLayoutParams(buttonLayoutParams);
        // The capture view's isRecording state decides the action, and the icon is switched to
        // show the next action: stop while recording, record otherwise.
        recordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (videoCaptureView.isRecording()) {
                    stopCapture();
                    recordButton.setImageDrawable(recordVideoIcon);
                } else {
                    startCapture();
                    recordButton.setImageDrawable(stopVideoIcon);
                }
            }
        });

        rightButtonView.addView(recordButton);

        switchCameraButton = new ImageButton(context);
        String switchIconValue = videoInputModel.getStyleValue("video-input-switch-button-icon");
        Drawable switchCameraIcon = videoInputModel.getDrawable(switchIconValue);
        if (switchCameraIcon == null) {
            switchCameraIcon = context.getResources().getDrawable(android.R.drawable.ic_menu_camera);
        }
        if (switchCameraIcon instanceof BitmapDrawable) {
            ((BitmapDrawable)switchCameraIcon).setGravity(Gravity.CENTER);
        }
        switchCameraButton.setImageDrawable(switchCameraIcon);

        LinearLayout.LayoutParams switchCamLayoutParams = new LinearLayout.LayoutParams(buttonDimensionInPixels, buttonDimensionInPixels);
        switchCameraButton.setLayoutParams(switchCamLayoutParams);
        // Taps are ignored while a recording is in progress, so the camera is only swapped between
        // recordings.
        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(!videoCaptureView.isRecording()){
                    switchCamera();
                }
            }
        });

        rightButtonView.addView(switchCameraButton);

        leftButtonView.setBackgroundColor(Color.BLACK);
        leftButtonView.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        leftButtonView.setGravity(Gravity.CENTER_HORIZONTAL);
        leftButtonView.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams leftButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        leftButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        leftButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        leftButtonView.setLayoutParams(leftButtonParams);
        leftButtonView.setMinimumWidth(buttonDimensionInPixels + buttonPadding + buttonPadding);

        rootVideoCaptureView.addView(rightButtonView);
        rootVideoCaptureView.addView(leftButtonView);
    }

    /**
     * Looks up the platform's status_bar_height dimension by name; getIdentifier returns 0 when
     * the name is unknown, and 0 is returned then.
     */
    public int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Starts the timer first, counting down from the full duration or a chronometer based at the
     * current time so it reads 00:00, and then asks the capture view to start recording.
     */
    public void startCapture() {
        recorderOpen = true;
        if (useCountDownTimer) {
            videoCaptureCountDown.start();
        } else {
            videoCaptureChron.setBase(SystemClock.elapsedRealtime());
            videoCaptureChron.start();
        }
        videoCaptureView.setRecordStarting();
    }

    @Override
    public boolean backSelected() {
        if (recorderOpen) {
            recordButton.setImageDrawable(recordVideoIcon);
            stopCapture();
            videoInputModel.resetActivityToInitialRequestedOrientation();
            return false;
        } else {
            videoInputModel.resetActivityToInitialRequestedOrientation();
            return true;
        }
    }
    /**
     * Restores the toolbar and next button, leaving the extended button invisible, and stops
     * recording before tearing down the capture views. Layout errors are only logged, and
     * validateAnswer still runs afterwards.
     */
    public void stopCapture() {
        navigationContainer.getNavigationToolbarView().setVisibility(View.VISIBLE);
        navigationContainer.getFabNextButton().show();
        navigationContainer.getExtendedFab().setVisibility(View.INVISIBLE);

        videoCaptureView.stopRecording();
        recorderOpen = false;
        switchCameraButton.setEnabled(true);
        try {
            // The capture view is in the layout only while the camera is open; startCamera adds it
            // again, and a view that still had a parent could not be added.
            videocapturelayout.removeView(videoCaptureView);
            videocapturelayout.setVisibility(View.GONE);
            if (useCountDownTimer) {
                countDownTimerTextView.setVisibility(View.GONE);
                videoCaptureCountDown.cancel();
            } else {
                videoCaptureChron.stop();
                videoCaptureChron.setVisibility(View.GONE);
            }
            rightButtonView.setVisibility(View.GONE);
            leftButtonView.setVisibility(View.GONE);
            videorelativelayout.setVisibility(View.VISIBLE);

            // Only an existing file is stored in the model as the current path and shown as a
            // thumbnail; otherwise the previous preview or tap prompt stays.
            if (isRecordedFileFound()) {
                File file = videoCaptureView.getFilePath();
                videoInputModel.setCurrentVideoPath(file.toString());
                displayPreview(file);
            }
        } catch (Exception e) {
            Console.w(e.getMessage());
            e.printStackTrace();
        }
        validateAnswer();
    }


    /**
     * Stops and releases the current camera preview, switches the camera, then opens, sets up,
     * orients and restarts the preview in that order, each step using the state left by the one
     * before.
     */
    public void switchCamera() {
        videoCaptureView.stopCameraPreview();
        videoCaptureView.destroyPreviewCamera();
        videoCaptureView.switchCamera();
        videoCaptureView.openCamera();
        videoCaptureView.initCamera();
        videoCaptureView.setCameraDisplayOrientation();
        videoCaptureView.startCameraPreview();
    }

    /**
     * Without both permissions the tap only triggers the permission request. With a recorded file
     * it offers play or re-record; without one it opens the back camera directly.
     */
    private class VideoCaptureOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (checkPermissions()) {
                if (isRecordedFileFound()) {
                    // The dialog is built on the root activity, and this field keeps that context,
                    // so playVideo and getVideoFileUri use it afterwards.
                    currentActivityContext = videoInputModel.getRootActivity();
                    AlertDialog.Builder builder = new AlertDialog.Builder(currentActivityContext);
                    List<String> optionsList = new ArrayList<>();
                    optionsList.add(videoInputModel.getStyleString("video-play-label", "Play Recorded Video"));
                    optionsList.add(videoInputModel.getStyleString("video-input-camera-label", "Record Video"));

                    builder.setItems(optionsList.toArray(new CharSequence[optionsList.size()]), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // Item indexes follow the order the options were added: 0 plays the
                            // existing video and 1 re-records.
                            if (item == 0)
                                playVideo();
                            if (item == 1) {
                                videoCaptureView.setFrontFacingCameraEnabled(false);
                                startCamera(false);
                            }
                        }
                    });
                    builder.setNegativeButton(videoInputModel.getStyleString("cmd-close-txt", "Cancel"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // Recording always starts on the back camera; the switch button is the only
                    // way to change it.
                    videoCaptureView.setFrontFacingCameraEnabled(false);
                    startCamera(false);
                }
            }
        }
    }

    /**
     * Resolves the recorded name in the app's private files directory, copies it to the app's
     * external DCIM directory under a new name, wraps that copy in a FileProvider URI and asks
     * another app to view it with the capture view's output format as MIME type.
     */
    private void playVideo() {
        if (videoCaptureView != null && videoCaptureView.getVideoRecordedFileName() != null) {
            File file = videoInputModel.getCurrentApplication().getFileStreamPath(videoCaptureView.getVideoRecordedFileName());
            // Names take the form video_<current millis>.3gp, so each playback writes a separate
            // copy.
            String fileName = "video_" + System.currentTimeMillis() + ".3gp";
            File externalFile = new File(currentActivityContext.getExternalFilesDir(Environment.DIRECTORY_DCIM), fileName);
            try {
                copyFile(file, externalFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
            Uri videoFileUri = getVideoFileUri(externalFile);
            if (videoFileUri != null) {
                Intent callOrientationIntent = new Intent(Intent.ACTION_VIEW);
                callOrientationIntent.setDataAndType(videoFileUri, videoCaptureView.getOutputFormat());
                // Lets the receiving app read the content URI without holding storage permissions
                // itself.
                callOrientationIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // resolveActivity returns null when no installed app can view the video, and only
                // a log line is written then.
                if (callOrientationIntent.resolveActivity(ReactorController.reactorController.rootActivity.getPackageManager()) != null) {
                    ACTION_PLAY_VIDEO = videoInputModel.startActivityWithListener(callOrientationIntent, this.vivc);
                } else {
                    Console.println("No app to handle Intent.ACTION_VIEW intent on this device.");
                }
            }
        }
    }

    private Uri getVideoFileUri(File file) {
        // FileProvider.getUriForFile accepts only the authority of a provider declared by the app
        // whose paths cover the file's directory; here that authority is the package name plus
        // ".provider".
        String authority = videoInputModel.getRootActivity().getPackageName() + ".provider";
        Uri uri = FileProvider.getUriForFile(currentActivityContext, authority, file);
        return uri;
    }

    /**
     * Creates missing parent directories and the destination file, then copies bytes from position
     * 0 up to the source's size through file channels; both channels are closed in finally, even
     * when opening or copying throws.
     */
    public static void copyFile(File source, File destination) throws IOException {
        if (!destination.getParentFile().exists()) {
            destination.getParentFile().mkdirs();
        }
        if (!destination.exists()) {
            destination.createNewFile();
        }

        FileChannel src = null;
        FileChannel dst = null;
        try {
            src = new FileInputStream(source).getChannel();
            dst = new FileOutputStream(destination).getChannel();
            dst.transferFrom(src, 0, src.size());
        } finally {
            if (src != null) {
                src.close();
            }
            if (dst != null) {
                dst.close();
            }
        }
    }


    /**
     * Three outcomes: an optional question with no recording gives the skip state; a failed model
     * validation gives the info state with the model's error text; anything else gives the next
     * state. An optional question with a recording still goes through model validation.
     */
    public void validateAnswer() {
        if (videoInputModel.isOptionalResponse() && !isRecordedFileFound()) {
            navigationContainer.updateNextButton(null, SayUINavigationContainer.NavigationState.StateSkip);
        } else if (!videoInputModel.validateAnswer()) {
            navigationContainer.updateNextButton(videoInputModel.getValidationErrorString(), SayUINavigationContainer.NavigationState.StateInfo);
        }else {
            navigationContainer.updateNextButton(null, SayUINavigationContainer.NavigationState.StateNext);
        }
    }
    /**
     * False until the capture view exists; otherwise the capture view decides.
     */
    public boolean isRecordedFileFound() {
        if (videoCaptureView != null) {
            return videoCaptureView.isRecordedFileFound();
        }
        return false;
    }

    /**
     * Displays the remaining recording time as mm:ss. The constructor shows the full time, e.g. 90
     * s gives secondsLeft 90, 90 % 60 = 30 and 90 / 60 = 1, so the text is 01:30. Minutes are
     * taken modulo 60, so whole hours are not shown.
     */
    public class VideoCountDownTimer extends CountDownTimer {
        public VideoCountDownTimer(long startTime, long interval) {
            super(startTime, interval);
            secondsLeft = (int)(startTime / 1000);
            int seconds = (int) (secondsLeft % 60);
            int minutes = (int) ((secondsLeft / 60) % 60);

            String secondString = String.valueOf(seconds);
            String minuteString = String.valueOf(minutes);
            if (secondString.length() < 2) {
                secondString = "0" + secondString;
            }
            if (minuteString.length() < 2) {
                minuteString = "0" + minuteString;
            }
            String textString = minuteString + ":" + secondString;
            countDownTimerTextView.setText(textString);
        }

        public void onFinish() {
            // The text comes from a style string, with 00:00 as the argument given when calling
            // it; nothing else happens when the countdown ends.
            countDownTimerTextView.setText(videoInputModel.getStyleString("video-input-recording-finished-txt", "00:00"));
        }

        public void onTick(long millisUntilFinished) {
            // Rounds to the nearest second: at 89760 ms left, 89.76 rounds to 90, so 01:30 stays
            // until less than 89.5 s remain.
            float seconds = millisUntilFinished / 1000.0f;
            if (Math.round(seconds) != secondsLeft) {
                secondsLeft = Math.round(seconds);
            }

            int s = secondsLeft % 60;
            int m = (secondsLeft / 60) % 60;

            String secondString = String.valueOf(s);
            String minuteString = String.valueOf(m);
            if (secondString.length() < 2) {
                secondString = "0" + secondString;
            }
            if (minuteString.length() < 2) {
                minuteString = "0" + minuteString;
            }
            String textString = minuteString + ":" + secondString;
            countDownTimerTextView.setText(textString);
        }
    }

    /**
     * Falls back to 1 when the camera query throws, which hides the switch button in startCamera.
     */
    private int getNumberOfCameras()
    {
        int numCameras = 1;
        try {
            numCameras = Camera.getNumberOfCameras();
        } catch (Exception e) {
            Console.println("Could not get number of cameras");
        }
        return numCameras;
    }
    /**
     * Hides the navigation controls and shows the switch button only with two or more cameras. The
     * rest runs only while the recorder is closed, so a second call does not add the capture view
     * twice.
     */
    private void startCamera(boolean frontFacing) {
        navigationContainer.getNavigationToolbarView().setVisibility(View.GONE);
        navigationContainer.getFabNextButton().hide();
        navigationContainer.getExtendedFab().setVisibility(View.GONE);

        if (getNumberOfCameras() < 2) {
            switchCameraButton.setVisibility(View.GONE);
        } else {
            switchCameraButton.setVisibility(View.VISIBLE);
            switchCameraButton.setEnabled(true);
        }
        if (!recorderOpen) {

            // Forces landscape while the camera is open; backSelected restores the activity's
            // original orientation.
            videoInputModel.getRootActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            videorelativelayout.setVisibility(View.GONE);
            videocapturelayout.addView(videoCaptureView);
            videocapturelayout.bringToFront();
            videocapturelayout.setVisibility(View.VISIBLE);
            recorderOpen = true;
            videoCaptureView.setPreviewStarting();
            videoCaptureView.setVisibility(View.VISIBLE);
            if (useCountDownTimer) {
                // A fresh countdown each time the camera opens puts the full duration back on
                // screen after an earlier recording.
                videoCaptureCountDown = new VideoCountDownTimer(videoInputModel.getVideoDuration() * 1000, countDownIntervalInMs);
                countDownTimerTextView.bringToFront();
                countDownTimerTextView.setVisibility(View.VISIBLE);
            } else {
                // Basing the chronometer at the current time makes it read 00:00 until
                // startCapture rebases and starts it.
                videoCaptureChron.setBase(SystemClock.elapsedRealtime());
                videoCaptureChron.bringToFront();
                videoCaptureChron.setVisibility(View.VISIBLE);
            }
            // Nothing is recording yet, so the button offers record.
            recordButton.setImageDrawable(recordVideoIcon);
            rightButtonView.setVisibility(View.VISIBLE);
            rightButtonView.bringToFront();
            leftButtonView.setVisibility(View.VISIBLE);
            leftButtonView.bringToFront();
        }
    }

    /**
     * Holds the preview views inflated once into a FrameLayout and reused by each displayPreview
     * call. An alpha of 127 out of 255 makes the retake bar's background about half transparent.
     */
    private class SayUIVideoPreview {
        public FrameLayout previewLayout;
        public LinearLayout retakeLayout;
        public TextView retakeText;
        public ImageView videoThumbnail;
        public SayUIVideoPreview(Context context) {
            previewLayout = new FrameLayout(context);
            LayoutInflater mInflater = LayoutInflater.from(context);
            mInflater.inflate(R.layout.say_ui_video_preview, previewLayout);
            retakeLayout = (LinearLayout) previewLayout.findViewById(R.id.retake_layout);
            retakeText = (TextView) previewLayout.findViewById(R.id.retake_text);
            setCustomFontForView(context, retakeText);
            retakeText.setText(videoInputModel.getStyleString("sayui-video-retake", "Play or re-take"));
            retakeLayout.getBackground().setAlpha(127);
            videoThumbnail = previewLayout.findViewById(R.id.video_thumbnail_view);
        }
    }

    /**
     * Replaces everything in the tap area, including the tap text and image, with the preview at
     * the same two-fifths height. ThumbnailUtils returns null when no frame can be extracted, and
     * the image is then left empty.
     */
    private void displayPreview(File file) {
        videorelativelayout.removeAllViews();
        videorelativelayout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        RelativeLayout.LayoutParams videoRelativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (SayUIViewController.getScreenSize(currentActivityContext).y * 2) / 5);
        videoPreview.previewLayout.setLayoutParams(videoRelativeLayoutParams);
        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(file.toString(), MediaStore.Video.Thumbnails.MINI_KIND);
        videoPreview.videoThumbnail.setImageBitmap(thumb);
        videorelativelayout.addView(videoPreview.previewLayout);
    }
}

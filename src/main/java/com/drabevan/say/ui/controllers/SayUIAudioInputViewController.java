/*
 * Records a spoken answer to a question and keeps the result as a single file in app storage. On
 * construction it builds the question header and a tappable capture area from the model's colours
 * and strings, restores any earlier answer, and asks for microphone permission. A tap starts
 * recording in a modal dialog or, once a recording exists, offers playback or re-recording. The
 * shared fields audioRecordFileName (the kept answer), tempAudioRecordFileName (the file being
 * written), mRecorder and isRecording carry state between startRecording, stopRecording and the
 * queries, and validateAnswer is re-run after each change to update the next button.
 */
package com.drabevan.say.ui.controllers;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.interfaces.SayUIActivityResultListener;
import com.drabevan.say.ui.interfaces.SayUIAudioInputInterface;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.items.SayUINavigationContainer;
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

/**
 * Registered as the recorder's info listener so reaching the model's maximum duration ends
 * recording the same way the stop button does.
 */
public class SayUIAudioInputViewController extends SayUIViewController implements SayUIActivityResultListener, MediaRecorder.OnInfoListener {

    private RelativeLayout audiorelativelayout = null;

    /**
     * Holds the value returned by startActivityWithListener when playback is launched; it stays -1
     * until then.
     */
    private int ACTION_PLAY_AUDIO = -1;
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int AUDIO_CAPTURE_PERMISSIONS_REQUEST_CODE = 333;
    private AlertDialog recordingAlertDialog;
    private MediaRecorder mRecorder = null;
    private boolean isRecording = false;
    private Chronometer audioCaptureChron = null;
    private AlertDialog audioOptionsDialog;
    public  SayUIAudioInputViewController aivc = this;
    SayUIAudioInputInterface audioInputModel;
    /**
     * A bare file name, not a path; getFilePath resolves it in the app's file stream directory.
     * Null means no answer has been kept.
     */
    private String audioRecordFileName;
    /**
     * Name of the file the active recorder writes to. It is cleared in stopRecording, either after
     * promotion to audioRecordFileName or after the file is deleted.
     */
    private String tempAudioRecordFileName;

    ImageView retakeImage = null;
    TextView tapToAddText = null;
    LinearLayout retakeLayout = null;
    ImageView tapToAddImage = null;

    /**
     * Starts as the constructor's context and is replaced by the model's root activity whenever a
     * dialog is built, so the AlertDialogs are created on an Activity.
     */
    private Context currentActivityContext;

    public SayUIAudioInputViewController(Context context, SayUIAudioInputInterface inputModel) {
        super(context);
        audioInputModel = inputModel;
        initViews(context, null);

    }
    /**
     * Builds the screen inside the navigation container and restores a previous answer. The
     * capture area is sized to two fifths of the screen height, so a 2000 px tall screen gives it
     * 800 px.
     */
    private void initViews(Context context, @Nullable AttributeSet attrs) {

        currentActivityContext = context;
        rootView = getNavigationContainer(context);
        View layoutView = LayoutInflater.from(context).inflate(R.layout.say_ui_audio_capture_layout, null);
        ViewGroup navContainer = rootView.findViewById(R.id.navigation_container_view);
        navContainer.addView(layoutView);

        LinearLayout topLayout = rootView.findViewById(R.id.text_layout);
        int margin = getDpInPx(context,20);
        LinearLayout layer = new LinearLayout(context);
        layer.setOrientation(LinearLayout.VERTICAL);
        layer.setPadding(0, 0, 0, margin);
        TextView questionTV = getQuestionTextView(context, audioInputModel.getHtmlQuestionText(), audioInputModel.getColorForIdentifier("C2"));
        questionTV.setPadding(margin,margin,margin,margin);
        layer.addView(questionTV);
        TextView subTitle = getSubtitleTextView(context, audioInputModel.getMaxAudioLengthText(), audioInputModel.getColorForIdentifier("C9"));
        subTitle.setPadding(margin,0,margin,0);
        layer.addView(subTitle);
        topLayout.addView(layer,0);

        audiorelativelayout = rootView.findViewById(R.id.audio_capture_view);
        audiorelativelayout.setBackgroundColor(audioInputModel.getColorForIdentifier("C7"));
        LinearLayout.LayoutParams params;
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                SayUIViewController.getScreenSize(currentActivityContext).y * 2 / 5);
        audiorelativelayout.setLayoutParams(params);

        retakeLayout = rootView.findViewById(R.id.retake_layout);
        // The retake background stays fully transparent until a recording exists, and is then
        // raised to 127.
        retakeLayout.getBackground().setAlpha(0);

        tapToAddText = rootView.findViewById(R.id.tap_to_take_text);
        tapToAddText.setText(audioInputModel.getStyleString("sayui-audio-input-capture-txt","Tap to record audio"));
        tapToAddText.setTextColor(audioInputModel.getColorForIdentifier("C5"));
        setCustomFontForView(context, tapToAddText);

        tapToAddImage = rootView.findViewById(R.id.tap_to_take_image);
        tapToAddImage.getDrawable().setColorFilter(audioInputModel.getColorForIdentifier("C5"), PorterDuff.Mode.MULTIPLY);

        retakeImage = rootView.findViewById(R.id.image_icon);
        retakeImage.getDrawable().setColorFilter(audioInputModel.getColorForIdentifier("C5"), PorterDuff.Mode.MULTIPLY);
        retakeImage.setVisibility(View.GONE);
        audiorelativelayout.setOnClickListener(new AudioOnClickListener());
        resetAudioData();
        // Only the name of the stored path is kept. A restored answer is therefore found only if
        // it lies in the app's file stream directory, because that is where getFilePath looks.
        File f = new File(audioInputModel.setInitialValueFromAnswerPacket());
        if (f.exists()) {
                audioRecordFileName = f.getName();
        }
        validateAnswer();
        if (isRecordedFileFound()) {
            tapToAddText.setText(audioInputModel.getStyleString("sayui-audio-recorded-txt", "Play or re-record"));
            tapToAddImage.setImageDrawable(currentActivityContext.getResources().getDrawable(R.drawable.play_video));
            tapToAddImage.getDrawable().setColorFilter(audioInputModel.getColorForIdentifier("C5"), PorterDuff.Mode.MULTIPLY);
            retakeLayout.getBackground().setAlpha(127); //50% alpha
        }

        // Asks for the permission early. The result is ignored here because every tap checks
        // again.
        checkPermissions();
    }

    /**
     * When the permission is missing, a tap only triggers the request, so the user has to tap
     * again after granting it. Without a kept recording, the tap goes straight to recording.
     */
    private class AudioOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if(checkPermissions()) {
                if(isRecordedFileFound()) {
                    currentActivityContext = audioInputModel.getRootActivity();
                    AlertDialog.Builder builder = new AlertDialog.Builder(currentActivityContext);
                    List<String> audioOptionLst = new ArrayList<>();
                    audioOptionLst.add(audioInputModel.getStyleString("audio-play-label","Play Recorded Audio"));
                    audioOptionLst.add(audioInputModel.getStyleString("audio-input-label","Record Audio"));
                    CharSequence[] audioOptionArray = audioOptionLst.toArray(new CharSequence[audioOptionLst.size()]);
                    builder.setItems(audioOptionArray, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The indices follow the order of audioOptionLst: 0 plays the
                            // recording and 1 records again.
                            if (which == 0) {
                                playAudio();
                            }
                            if (which == 1) {
                                audioOptionsDialog.dismiss();
                                showRecordingDialog();
                            }
                        }
                    });
                    builder.setNegativeButton(audioInputModel.getStyleString("cmd-close-txt","Cancel"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();
                        }
                    });
                    audioOptionsDialog = builder.create();
                    audioOptionsDialog.show();

                }
                else {
                    showRecordingDialog();
                }
            }
        }
    }

    /**
     * Returns true only when RECORD_AUDIO is already granted. Otherwise it fires an asynchronous
     * request and returns false, and the outcome arrives in onRequestPermissionsResult.
     */
    private boolean checkPermissions() {
        List<String> permissions = new ArrayList<String>();

        if (ContextCompat.checkSelfPermission(audioInputModel.getRootActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }

        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(audioInputModel.getRootActivity(), permissions.toArray(new String[0]), AUDIO_CAPTURE_PERMISSIONS_REQUEST_CODE);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == AUDIO_CAPTURE_PERMISSIONS_REQUEST_CODE) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                String statusText = "denied";
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    statusText = "granted";
                }
                Console.println("Permission: " + permission + " " + statusText + " by the user!");
            }
        }
    }

    /**
     * The dialog is built on first use and reused afterwards. It is non-cancelable, so it closes
     * only through the stop button or the max-duration handler, and both of those run
     * stopRecording.
     */
    private void showRecordingDialog() {
        currentActivityContext = audioInputModel.getRootActivity();
        if (recordingAlertDialog == null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(currentActivityContext);
            View currentAlertDialogView = LayoutInflater.from(currentActivityContext).inflate(R.layout.say_ui_audio_capture_dialog, null);
            audioCaptureChron = currentAlertDialogView.findViewById(R.id.audio_chronometer);
            TextView dialog_title = currentAlertDialogView.findViewById(R.id.audio_recording_title);
            dialog_title.setText(audioInputModel.getStyleString("sayui-audio-recording-txt","Recording..."));
            Button stop_recording = currentAlertDialogView.findViewById(R.id.done_button);
            stop_recording.setText(audioInputModel.getStyleString("sayui-audio-stop-recording-txt","Stop recording"));

            stop_recording.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopRecording();
                    audioCaptureChron.stop();
                    recordingAlertDialog.dismiss();
                }
            });
            dialogBuilder.setView(currentAlertDialogView);
            recordingAlertDialog = dialogBuilder.create();
            recordingAlertDialog.setCanceledOnTouchOutside(false);
            recordingAlertDialog.setCancelable(false);
        }
        recordingAlertDialog.show();
        // The window size is set after show(), once the dialog window exists, so the dialog spans
        // the full width.
        recordingAlertDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        startRecording();
        // The chronometer base is reset on every show, so a reused dialog counts from zero again.
        audioCaptureChron.setBase(SystemClock.elapsedRealtime());
        audioCaptureChron.start();
    }

    @Override
    public Object getAnswer()
    {
        File file = null;

        if (isRecordedFileFound())
        {
            try
            {
                file = getFilePath();
            } catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
        }
        if(file != null) {
            return audioInputModel.getAnswer(file.toString(), getOutputFormat());
        }
        return null;
    }

    /**
     * Clears the recording flag and any temp file. It does not touch the kept answer.
     */
    private void resetAudioData()
    {
        deleteTempFile();
        isRecording = false;
    }

    /**
     * Records from the microphone as 3GPP with AAC. The model's duration in seconds becomes
     * milliseconds, so 60 becomes 60000, and onInfo fires at that limit. Setting the model's
     * format here makes getOutputFormat return "audio/3gpp" for both playback and the answer.
     */
    public void startRecording() {
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        audioInputModel.setAudioFormat("audio/3gpp");
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        int millis = audioInputModel.getAudioDuration() * 1000;
        mRecorder.setMaxDuration(millis);
        mRecorder.setOnInfoListener(this);
        // Drops a temp file left by an earlier attempt before a new one is requested.
        if (tempAudioRecordFileName != null) {
            deleteTempFile();
        }
        File file = audioInputModel.getNewAudioAnswerFile();
        // Only the name is kept, so stopRecording finds the file through getFileStreamPath. The
        // model's new file has to be in that directory.
        tempAudioRecordFileName = file.getName();
        mRecorder.setOutputFile(file.toString());

        try {
            // A failed prepare is logged and the recorder is released without being started.
            mRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            mRecorder.release();
            mRecorder = null;
            return;
        }

        // isRecording is set only once start succeeds, and backSelected relies on it to decide
        // whether the back action stops a recording.
        mRecorder.start();
        isRecording = true;
    }

    /**
     * getUriForFile needs the authority "<package>.provider" to match a declared FileProvider
     * whose paths cover the file. Otherwise it throws IllegalArgumentException.
     */
    private Uri getAudioFileUri(File audioFile) {

        return FileProvider.getUriForFile(currentActivityContext, audioInputModel.getRootActivity().getPackageName() + ".provider", audioFile);
    }

    /**
     * Ends the recording, promotes the temp file when it holds data, and refreshes the UI and the
     * next button.
     */
    public void stopRecording()
    {
        try
        {
            // MediaRecorder.stop throws a RuntimeException when no valid data was captured, for
            // example when stop follows start at once. A null recorder left by a failed prepare
            // lands in the same catch.
            mRecorder.stop();
        } catch (Exception ex)
        {
            Console.println("Could not stop audio recording", ex);
        }
        if (mRecorder != null) {
            mRecorder.release();
        }
        mRecorder = null;
        isRecording = false;

        // Deletes the previously kept recording only when the new one holds data, so only one
        // answer file stays in app storage per question.
        File newFile = tempAudioRecordFileName != null
                ? audioInputModel.getCurrentApplication().getFileStreamPath(tempAudioRecordFileName) : null;
        if (newFile != null && newFile.length() > 0) {
            if (audioRecordFileName != null) {
                audioInputModel.getCurrentApplication().deleteFile(audioRecordFileName);
            }
            // The new recording replaces the previous answer only once the recorder has stopped;
            // the temp name is promoted and cleared to stop deleteTempFile from removing it.
            audioRecordFileName = tempAudioRecordFileName;
        } else {
            deleteTempFile();
        }
        tempAudioRecordFileName = null;

        // Once a non-empty answer exists, the model receives its absolute path and the capture
        // area switches to the play-or-re-record state.
        if (isRecordedFileFound()) {
            try {
                File file = getFilePath();
                audioInputModel.setCurrentAudioPath(file.toString());
            } catch (Exception e) {
                Console.w(e.getMessage());
                e.printStackTrace();
            }
            tapToAddText.setText(audioInputModel.getStyleString("sayui-audio-recorded-txt", "Play or re-record"));
            tapToAddImage.setImageDrawable(currentActivityContext.getResources().getDrawable(R.drawable.play_video));
            tapToAddImage.getDrawable().setColorFilter(audioInputModel.getColorForIdentifier("C5"), PorterDuff.Mode.MULTIPLY);
            retakeLayout.getBackground().setAlpha(127);
        }

        // Re-run so the next button reflects whether a recording now exists.
        validateAnswer();
    }

    @Override
    public boolean backSelected() {

        if (isRecording) {
            stopRecording();
            if (audioCaptureChron != null) {
                audioCaptureChron.stop();
            }
            validateAnswer();
            return false;
        }

        return true;
    }


    /**
     * Other apps cannot read internal app storage, so the kept file is first copied to the
     * external Documents directory as audio_<millis>.3gp. That copy is shared through the
     * FileProvider with read permission. Each play makes a new copy, and a failed copy is only
     * logged before the URI is built.
     */
    private void playAudio() {
        Uri audio_file_uri = null;

        File internalFile = audioInputModel.getCurrentApplication().getFileStreamPath(audioRecordFileName);
        String currentTimeMillis = String.valueOf(System.currentTimeMillis());
        String fileName = "audio_" + currentTimeMillis + ".3gp";
        File file = new File(currentActivityContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), fileName);
        try {
            copyFile(internalFile,file);
        } catch (IOException e) {
            e.printStackTrace();
        }

        audio_file_uri = getAudioFileUri(file);

        if(audio_file_uri != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setDataAndType(audio_file_uri, getOutputFormat());
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            PackageManager pm = ReactorController.reactorController.rootActivity.getPackageManager();
            // Checks for a handler first, because starting an ACTION_VIEW intent with no matching
            // app throws ActivityNotFoundException.
            if (intent.resolveActivity(pm) != null) {
                    ACTION_PLAY_AUDIO = audioInputModel.startActivityWithListener(intent, aivc);
            } else {
                Console.println("No app to handle Intent.ACTION_VIEW intent on this device.");
            }
        }
    }

    /**
     * Creates missing parent directories and an empty destination file, then transfers the source
     * from position 0 for its full size. Both channels are closed in finally, even when the
     * transfer fails.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        if (!destFile.getParentFile().exists())
            destFile.getParentFile().mkdirs();

        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    /**
     * Picks one of three next-button states. An optional question with no recording can be
     * skipped, a recording the model rejects shows the model's error text, and anything else
     * allows next. The optional check comes first so that an empty optional answer is not reported
     * as invalid.
     */
    public void validateAnswer()
    {
        if (audioInputModel.isOptionalResponse() &&  !isRecordedFileFound())
        {//Here the valid case is if this question is not required and we didn't capture an audio.
            navigationContainer.updateNextButton(null, SayUINavigationContainer.NavigationState.StateSkip);
        }
        else if (!audioInputModel.validateAnswer())
        {
            navigationContainer.updateNextButton(audioInputModel.getValidationErrorString(), SayUINavigationContainer.NavigationState.StateInfo);
        }
        else
        {
            navigationContainer.updateNextButton(null, SayUINavigationContainer.NavigationState.StateNext);
        }
    }

    /**
     * A kept file of zero length counts as no recording, as does a null name, which getFilePath
     * reports by throwing.
     */
    public boolean isRecordedFileFound()
    {
        File file = null;
        try
        {
            file = getFilePath();
            return (file != null && file.exists() && file.length() > 0);
        } catch (FileNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Callers catch the exception to treat a missing name as no answer. Otherwise the name is
     * resolved under the app's file stream directory.
     */
    public File getFilePath() throws FileNotFoundException
    {
        if (audioRecordFileName == null)
        {
            throw new FileNotFoundException("Audio not recorded yet!");
        }
        return audioInputModel.getCurrentApplication().getFileStreamPath(audioRecordFileName);
    }

    /**
     * Deletes by name and ignores any failure. The name is left unchanged, so callers that need it
     * cleared do so themselves.
     */
    public void deleteTempFile()
    {
        try
        {
            audioInputModel.getCurrentApplication().deleteFile(tempAudioRecordFileName);
        } catch (Exception fnfex)
        {
            // ignore errors while deleting the temporary file
        }
    }

    /**
     * The MIME type used for both the playback intent and the answer. startRecording sets it.
     */
    public String getOutputFormat()
    {
        return audioInputModel.getAudioFormat();
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            Console.println("Maximum audio duration reached");
            stopRecording();
            if (audioCaptureChron != null) {
                audioCaptureChron.stop();
            }
            if (recordingAlertDialog != null && recordingAlertDialog.isShowing()) {
                recordingAlertDialog.dismiss();
            }
        }
    }

    @Override
    public SayUIInterface getModel() {
        return audioInputModel;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Empty implementation
    }

    @Override
    public void handlePostDeserialize(SayUIViewController parent) {
        //nothing to do here
    }
}

/*
 * Runs one video-answer question. A tappable placeholder panel opens a camera recorder, or, when a
 * clip already exists, offers to record again or play it back, then shows the clip's thumbnail
 * once recording ends. createContentView builds both the placeholder and a hidden capture layer:
 * preview, timer bar and side button columns. startCamera reveals that layer and forces landscape,
 * invokeTarget dispatches the record, stop, switch, new and save targets, and handleRecordedVideo
 * takes the layer down again and installs the thumbnail. The recorderOpen flag and the recorder
 * view's recording and file state together decide which command buttons updateCommands shows, and
 * getAnswerPacket turns the recorded file into the answer.
 */
package com.dorvovik.ui.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvovik.ActivityResultListener;
import com.dorvovik.Console;
import com.dorvovik.FormFileStore;
import com.dorvovik.Re4ctorActivity;
import com.dorvovik.ReactorController;
import com.dorvovik.Script;
import com.dorvovik.content.VideoInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.MediaAnswerPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.view.InlineTitleView;
import com.dorvovik.ui.view.VideoCaptureMediaRecorderView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PreviewVideoInputController extends Re4ctorViewController implements InputViewController, ActivityResultListener {
	
	/**
	 * Holds the request code returned by startActivityWithListener when playback is launched. It
	 * stays -1 until then, and onActivityResult does not act on results.
	 */
	private int ACTION_PLAY_VIDEO = -1;
	/**
	 * Maximum clip length in seconds, used by getVideoDuration when the content object has no
	 * video_max_duration property.
	 */
	private int DEFAULT_VIDEO_DURATION_LIMIT = 120;
	/**
	 * Passed to startActivityWithListener in playVideo as the listener that receives the playback
	 * result.
	 */
	public PreviewVideoInputController nvivc = this;
	/**
	 * Pixel size of the placeholder panel, computed by setWidthAndHeight and recomputed on each
	 * configuration change.
	 */
	private int video_content_view_width = 0;
	private int video_content_view_height = 0;
	/**
	 * Set only in the placeholder's dialog path, from the clicked view's root. playVideo casts it
	 * to Re4ctorActivity, so playback must go through that path.
	 */
	private Context currentActivityContext;
	/**
	 * Hint shown above the placeholder only once a recorded file exists.
	 */
	private TextView tvchange;
	
	public static final String REC_START_ERROR = "Could not start video recorder";
	/**
	 * Placeholder panel. Once a recording exists, its children are replaced by a single thumbnail
	 * ImageView.
	 */
	private RelativeLayout videorelativelayout = null;
	/**
	 * Hosts the recorder view while the camera is open and is GONE otherwise.
	 */
	private RelativeLayout videocapturelayout = null;
	
	/**
	 * Created once in the constructor and reused across rebuilds of the content view. It is added
	 * to videocapturelayout on each open and removed again on each close.
	 */
	private VideoCaptureMediaRecorderView videoCaptureMediaRecorderView = null;
	/**
	 * Only one of these two timers is created, chosen by useCountDownTimer. The other stays null,
	 * so every use must branch on that same flag.
	 */
	private Chronometer videoCaptureChron = null;
	private CountDownTimer videoCaptureCountDown = null;	
	private LinearLayout rightButtonView = null;
	private LinearLayout leftButtonView = null;
	private ImageButton recordButton = null;
	private ImageButton switchCameraButton = null;
	private ImageView video_thumbnail_view = null;
	private TextView countDownTimerTextView = null;
	/**
	 * Shared between the VideoCountDownTimer constructor and onTick. It holds the whole seconds
	 * currently displayed.
	 */
	private int secondsLeft = 0;
	/**
	 * Countdown tick period. Four ticks per second keep the rounded display close to real time.
	 */
	private int countDownIntervalInMs = 250;
	private Drawable recordVideoIcon = null;
	private Drawable stopVideoIcon = null;
	/**
	 * Set when thumbnail creation returns null while the view is built. viewDidAppear clears it
	 * and tries once more.
	 */
	private boolean thumbNailFailed = false;
	private int buttonPadding = 5;
	
	/**
	 * True from startCamera or __start until __stop or back navigation. It stops startCamera from
	 * opening the recorder twice and drives which commands are shown.
	 */
	public boolean recorderOpen = false;
	
	/**
	 * When true, the capture layer, timer bar and button columns go into controllerView rather
	 * than the question layout, so they can cover the screen.
	 */
	private boolean useFullScreenCamera = true;
	/**
	 * Overwritten from the style flag each time createContentView runs.
	 */
	private boolean useCountDownTimer = true;
	
	
	/**
	 * Invisible view that exists only to receive onConfigurationChanged and resize the
	 * placeholder.
	 */
	private View orientationView = null;
	
	/**
	 * Builds the recorder view against the root activity and gives it a unique id. It also
	 * registers this controller with the recorder view so the two stay linked for the controller's
	 * lifetime.
	 */
	public PreviewVideoInputController(){
		super();
		videoCaptureMediaRecorderView = new VideoCaptureMediaRecorderView(ReactorController.reactorController.rootActivity, false);
		videoCaptureMediaRecorderView.setId(getNextUniqueViewId());
		videoCaptureMediaRecorderView.setController(this);
	}
	
    /**
     * Builds the question layout from top to bottom: optional inline title, change hint,
     * placeholder panel, then the capture layer and its controls. Any throwable during the build
     * is turned into a plain message view instead.
     */
    @Override
    public View createContentView() {
    	try {
			// Resets the recorder and deletes its temporary file, so each rebuild starts from the
			// recorder's reset state.
			clearVideoData();
			
			useCountDownTimer = this.reactorSection.getStyleFlag("video-input-use-count-down-timer", this.getStyleClass(), true);
			
			orientationView = new PreviewVideoInputOrientationView(this.getContext());
			orientationView.setVisibility(View.GONE);
			
			RelativeLayout viewInputLayout = new RelativeLayout(this.getContext());
			viewInputLayout.setId(this.getNextUniqueViewId());
			LayoutParams viewInputLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			viewInputLayout.setGravity(Gravity.CENTER);
			viewInputLayout.setLayoutParams(viewInputLayoutParams);
			
			// Must run before the placeholder's layout params below are built from
			// video_content_view_width and video_content_view_height.
			setWidthAndHeight();
			
			LayoutParams inlineTitleViewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			
			RelativeLayout.LayoutParams recordVideoButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams chooseVideoButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams chooseVideoTextParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(video_content_view_width, video_content_view_height);
			layoutParams.setMargins(0, 5, 0, 0);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, viewInputLayout.getId());
			
			// With an inline title, the hint is anchored below it. Without one, the hint sits at
			// the top of the layout.
			if(hasInlineTitle()){
				InlineTitleView inlineTitleView = super.createInlineTitleView();
				chooseVideoTextParams.addRule(RelativeLayout.BELOW, inlineTitleView.getId());
				viewInputLayout.addView(inlineTitleView, inlineTitleViewLayoutParams);
			}

			tvchange = new TextView(getContext());
			tvchange.setId(this.getNextUniqueViewId());
			TextProperties textProps = reactorSection.getStyleFont("subtitle-text-font", this.getStyleClass());
			textProps.setTextColor(reactorSection.getStyleColor("subtitle-text-clr", this.getStyleClass(), Color.parseColor("#EAEAEA")));
			textProps.setOnTextView(tvchange);
			tvchange.setText(reactorSection.getStyleString("video-input-tap-to-change-txt", this.getStyleClass(),"(tap to change video)"));
			tvchange.setGravity(Gravity.CENTER);
			// Hidden until a recorded file exists. handleRecordedVideo reveals it after a
			// recording.
			if(!this.isRecordedFileFound()){
				tvchange.setVisibility(View.GONE);
			}
			viewInputLayout.addView(tvchange, chooseVideoTextParams);
			// Places the placeholder panel below the hint, so the order stays title, hint, panel.
			layoutParams.addRule(RelativeLayout.BELOW, tvchange.getId());

			videorelativelayout = new RelativeLayout(this.getContext());
			videorelativelayout.setId(this.getNextUniqueViewId());
			videorelativelayout.setBackgroundColor(reactorSection.getStyleColor("video-input-layout-bkg-clr", this.getStyleClass(), Color.parseColor("#CDCDCD")));
			videorelativelayout.setPadding(5, 2, 5, 2);
			chooseVideoButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT, videorelativelayout.getId());

			ImageView iconView = new ImageView(this.getContext());
			iconView.setId(this.getNextUniqueViewId());
			
			// Uses the drawable named by the style, falling back to the platform camera icon when
			// the section has no drawable by that name.
			String videoIconDrawableName = reactorSection.getStyleValue("video-input-record-video-img", this.getStyleClass());
			Drawable tempLoad = this.getSection().getDrawable(videoIconDrawableName);
			if (tempLoad == null) {
				tempLoad = this.getContext().getResources().getDrawable(android.R.drawable.ic_menu_camera);
			}
			if(tempLoad instanceof BitmapDrawable){
				((BitmapDrawable)tempLoad).setGravity(Gravity.CENTER);
			}
			iconView.setImageDrawable(tempLoad);
			videorelativelayout.addView(iconView, chooseVideoButtonParams);
			
			TextView video_text_view = new TextView(this.getContext());
			video_text_view.setId(this.getNextUniqueViewId());
			TextProperties chooseVideoTextprop = reactorSection.getStyleFont("subtitle-text-font", this.getStyleClass());
			chooseVideoTextprop.setTextColor(reactorSection.getStyleColor("subtitle-text-clr", this.getStyleClass(), Color.parseColor("#1F1F1F")));
			chooseVideoTextprop.setOnTextView(video_text_view);
			video_text_view.setText(reactorSection.getStyleString("video-input-capture-txt", this.getStyleClass(),"Tap to record video (please hold the phone horizontally)"));
			video_text_view.setGravity(Gravity.CENTER);
			recordVideoButtonParams.addRule(RelativeLayout.BELOW, iconView.getId());
			recordVideoButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL, videorelativelayout.getId());
			
			// With an existing recording, a dialog offers item 0 to record again and item 1 to
			// play. Otherwise the tap opens the camera directly.
			videorelativelayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					if(isRecordedFileFound()){
				        currentActivityContext = v.getRootView().getContext();
						
				        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivityContext);
				        List<CharSequence> buttonsList = new ArrayList<CharSequence>();
				        buttonsList.add(reactorSection.getStyleString("video-input-camera-label", getStyleClass(), "Record Video"));
				        buttonsList.add(reactorSection.getStyleString("video-play-label", getStyleClass(), "Play Recorded Video"));
				        
				        
				        builder.setItems(buttonsList.toArray(new CharSequence[buttonsList.size()]), new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				                // The 'which' argument contains the index position
				                // of the selected item
				                
				            	if(which == 0){
				            		// Front-facing is turned off so that re-recording starts on
				            		// the rear camera.
				            		videoCaptureMediaRecorderView.setFrontFacingCameraEnabled(false);
				            		startCamera(false);
				            	}
				            	if(which == 1){
				            		playVideo();
				            	}
				            }
				        });
				        
				        builder.setNegativeButton(reactorSection.getStyleString("cmd-close-txt", getStyleClass(), "Cancel"), new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				            }
				        });
				        
				        AlertDialog dialog = builder.create();
				        
				        dialog.show();
				       
					}else{
						videoCaptureMediaRecorderView.setFrontFacingCameraEnabled(false);
						startCamera(false);
					}
					
				}
			});

			videorelativelayout.addView(video_text_view, recordVideoButtonParams);
			viewInputLayout.addView(videorelativelayout, layoutParams);
			
			// When recorderOpen is false this takes updateCommands' else branch. That branch only
			// toggles command buttons, so it does not need switchCameraButton, which is created
			// further down.
			updateCommands();
			
			videocapturelayout = new RelativeLayout(this.getContext());
			videocapturelayout.setId(getNextUniqueViewId());
			videocapturelayout.setVisibility(View.GONE);
			
			// Count down timer
			if(useCountDownTimer){
				countDownTimerTextView = new TextView(this.getContext());
				countDownTimerTextView.setId(getNextUniqueViewId());
				countDownTimerTextView.setVisibility(View.GONE);
			}else{
				videoCaptureChron = new Chronometer(this.getContext());
				videoCaptureChron.setId(getNextUniqueViewId());
				videoCaptureChron.setVisibility(View.GONE);
			}
			
			// Create controls for left and right side
			rightButtonView = new LinearLayout(this.getContext());
			rightButtonView.setId(getNextUniqueViewId());
			rightButtonView.setVisibility(View.GONE);
			
			leftButtonView = new LinearLayout(this.getContext());
			leftButtonView.setId(getNextUniqueViewId());
			leftButtonView.setVisibility(View.GONE);
			
			RelativeLayout.LayoutParams capturelayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			
			
			// In full screen the preview box is bounded by the timer bar below it and by the two
			// button columns at its sides. These rules refer to views by id before those views are
			// added to controllerView.
			if(useFullScreenCamera){
				// Using full screen
				capturelayoutParams 	 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				videocapturelayout.setBackgroundColor(Color.BLACK);
				if(useCountDownTimer){
					capturelayoutParams.addRule(RelativeLayout.ABOVE, countDownTimerTextView.getId());
				}else{
					capturelayoutParams.addRule(RelativeLayout.ABOVE, videoCaptureChron.getId());
				}
				capturelayoutParams.addRule(RelativeLayout.LEFT_OF, rightButtonView.getId());
				capturelayoutParams.addRule(RelativeLayout.RIGHT_OF, leftButtonView.getId());
			}else{
				capturelayoutParams.addRule(RelativeLayout.BELOW, videoCaptureChron.getId());
			}
			
			videocapturelayout.setGravity(Gravity.CENTER_HORIZONTAL);
			videocapturelayout.setLayoutParams(capturelayoutParams);

			// Gives the recorder the maximum length in seconds from getVideoDuration.
			videoCaptureMediaRecorderView.setVideoDuration(this.getVideoDuration());
			videoCaptureMediaRecorderView.setVisibility(View.GONE);

			
			// In full screen the capture layer goes into controllerView so it can be brought in
			// front of the question layout.
			if(useFullScreenCamera){
				controllerView.addView(videocapturelayout);
			}else{
				viewInputLayout.addView(videocapturelayout);
			}

			// START count down timer
			if(useCountDownTimer){
				countDownTimerTextView.setBackgroundColor(Color.BLACK);
				countDownTimerTextView.setTextColor(Color.WHITE);
				countDownTimerTextView.setPadding(5, 2, 5, 2);
				countDownTimerTextView.setGravity(Gravity.CENTER_HORIZONTAL);
			}else{
				videoCaptureChron.setBackgroundColor(Color.BLACK);
				videoCaptureChron.setTextColor(Color.WHITE);
				videoCaptureChron.setPadding(5, 2, 5, 2);
				videoCaptureChron.setGravity(Gravity.CENTER_HORIZONTAL);
			}
			
			RelativeLayout.LayoutParams recordingTextParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			
			if(useFullScreenCamera){
				// Timer bar is as high as the status bar
				int statusBarHeight = getStatusBarHeight();
				if(statusBarHeight == 0){
					statusBarHeight = LayoutParams.WRAP_CONTENT;
				}
				recordingTextParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, statusBarHeight);
				recordingTextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				videocapturelayout.setBackgroundColor(Color.BLACK);
			}
			
			if(useCountDownTimer){
				countDownTimerTextView.setLayoutParams(recordingTextParams);
			}else{
				videoCaptureChron.setLayoutParams(recordingTextParams);
			}
			
			if(useFullScreenCamera){
				if(useCountDownTimer){
					controllerView.addView(countDownTimerTextView);
					// Built from the duration in milliseconds: the default 120 s gives 120000 ms,
					// ticking every 250 ms. startCamera builds a fresh one on every open.
					videoCaptureCountDown = new VideoCountDownTimer((getVideoDuration() * 1000), countDownIntervalInMs);
				}else{
					controllerView.addView(videoCaptureChron);
				}
			}else{
				viewInputLayout.addView(videoCaptureChron);
			}

			// END count down timer
			
			
			
			// START buttons for record, stop and switch camera
			
			int buttonSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getContext().getResources().getDisplayMetrics());
			
			rightButtonView.setBackgroundColor(Color.BLACK);
			rightButtonView.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
			rightButtonView.setGravity(Gravity.CENTER);
			rightButtonView.setOrientation(LinearLayout.VERTICAL);
			RelativeLayout.LayoutParams rightButtonViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			rightButtonViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rightButtonViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
			rightButtonView.setLayoutParams(rightButtonViewParams);
			// Minimum width is the button plus padding on both sides. With 100 px buttons that is
			// 100 + 5 + 5 = 110 px.
			rightButtonView.setMinimumWidth((buttonSize + buttonPadding + buttonPadding));
			
			recordButton = new ImageButton(this.getContext());
			
			String recordVideoIconDrawableName = reactorSection.getStyleValue("video-input-record-button-icon", this.getStyleClass());
			recordVideoIcon = this.getSection().getDrawable(recordVideoIconDrawableName);
			if (recordVideoIcon == null) {
				recordVideoIcon = this.getContext().getResources().getDrawable(android.R.drawable.ic_media_play);
			}
			if(recordVideoIcon instanceof BitmapDrawable){
				((BitmapDrawable)recordVideoIcon).setGravity(Gravity.CENTER);
			}
			
			String stopVideoIconDrawableName = reactorSection.getStyleValue("video-input-stop-button-icon", this.getStyleClass());
			stopVideoIcon = this.getSection().getDrawable(stopVideoIconDrawableName);
			if (stopVideoIcon == null) {
				stopVideoIcon = this.getContext().getResources().getDrawable(android.R.drawable.ic_media_pause);
			}
			if(stopVideoIcon instanceof BitmapDrawable){
				((BitmapDrawable)stopVideoIcon).setGravity(Gravity.CENTER);
			}
			
			recordButton.setImageDrawable(recordVideoIcon);
			LinearLayout.LayoutParams recordButtonParams = new LinearLayout.LayoutParams((buttonSize), buttonSize);
			recordButton.setLayoutParams(recordButtonParams);
			// START button commands click listeners
			recordButton.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					if(videoCaptureMediaRecorderView.isRecording()){
						invokeTarget("__stop");
						recordButton.setImageDrawable(recordVideoIcon);
					}else{
						invokeTarget("__start");
						recordButton.setImageDrawable(stopVideoIcon);
					}
				
				}
			});
			rightButtonView.addView(recordButton);
			
			switchCameraButton = new ImageButton(this.getContext());
			String switchCameraIconDrawableName = reactorSection.getStyleValue("video-input-switch-button-icon", this.getStyleClass());
			Drawable tempLoad3 = this.getSection().getDrawable(switchCameraIconDrawableName);
			if (tempLoad3 == null) {
				tempLoad3 = this.getContext().getResources().getDrawable(android.R.drawable.ic_menu_camera);
			}
			if(tempLoad3 instanceof BitmapDrawable){
				((BitmapDrawable)tempLoad3).setGravity(Gravity.CENTER);
			}
			switchCameraButton.setImageDrawable(tempLoad3);
			LinearLayout.LayoutParams switchCameraButtonParams = new LinearLayout.LayoutParams((buttonSize), buttonSize);
			switchCameraButton.setLayoutParams(switchCameraButtonParams);
			// Goes through invokeTarget so the camera is torn down and reopened in the same order
			// as the command target.
			switchCameraButton.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					invokeTarget("__switch_camera");
				}
			});
			rightButtonView.addView(switchCameraButton);
			// END buttons for record, stop and switch camera
			
			// START left side button column
			leftButtonView.setBackgroundColor(Color.BLACK);
			leftButtonView.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
			leftButtonView.setGravity(Gravity.CENTER_HORIZONTAL);
			leftButtonView.setOrientation(LinearLayout.VERTICAL);
			RelativeLayout.LayoutParams leftButtonViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			leftButtonViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			leftButtonViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
			leftButtonView.setLayoutParams(leftButtonViewParams);
			leftButtonView.setMinimumWidth((buttonSize + buttonPadding + buttonPadding));

			if(useFullScreenCamera){
				controllerView.addView(rightButtonView);
				controllerView.addView(leftButtonView);
			}
			//END Create controls for left and right side
			
			if(this.isRecordedFileFound()){
				try{
					Bitmap video_thumbnail = ThumbnailUtils.createVideoThumbnail(videoCaptureMediaRecorderView.getFilePath().toString(), MediaStore.Video.Thumbnails.MINI_KIND);
					
					// A null bitmap still gets an empty ImageView installed. viewDidAppear retries
					// filling it.
					if(video_thumbnail == null){
						// Get thumbnail again on view did appear
						thumbNailFailed  = true;
					}
					
					videorelativelayout.removeAllViewsInLayout();
					videorelativelayout.setBackgroundColor(Color.TRANSPARENT);
					
					video_thumbnail_view = new ImageView(getContext());
					RelativeLayout.LayoutParams video_thumbnail_view_params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					
					video_thumbnail_view.setImageBitmap(video_thumbnail);
					videorelativelayout.addView(video_thumbnail_view, video_thumbnail_view_params);
				} catch (FileNotFoundException e) {
	 			}
			}
			
			// Added to the layout so that configuration changes dispatched through the hierarchy
			// reach it, even though it is GONE.
			viewInputLayout.addView(orientationView);
			
			return viewInputLayout;
		} catch (Throwable e) {
			e.printStackTrace();
			try {
				Console.println("e: " + e.getMessage());
				TextView errorView = new TextView(getContext());
				errorView.setText("Camera not supported on this device");
				return errorView;
			} catch (Throwable ne) {
				Console.println("e2: " + ne.getMessage());
				TextView errorView = new TextView(getContext());
				errorView.setText("Camera not supported on this device");
				return errorView;
			}
		}
   }
   
	/**
	 * Opens the recorded clip in an external viewer. It uses the recorder's URI as data and its
	 * output format as the MIME type, and does nothing when either the recorder or the URI is
	 * null.
	 */
	private void playVideo(){
		
		if(videoCaptureMediaRecorderView == null){
			return;
		}
		
		if(videoCaptureMediaRecorderView.getVideoUri() == null){
			return;
		}
		
		Intent activityIntent = new Intent(Intent.ACTION_VIEW);
		activityIntent.setDataAndType( videoCaptureMediaRecorderView.getVideoUri(), videoCaptureMediaRecorderView.getOutputFormat());
		
		// The returned request code is kept in ACTION_PLAY_VIDEO, and nvivc receives the result.
		ACTION_PLAY_VIDEO = ((Re4ctorActivity) currentActivityContext).startActivityWithListener(activityIntent, nvivc);
		
	}
   
	/**
	 * Shows the camera only when it is not already open. It locks the activity to landscape, hides
	 * the placeholder, attaches the recorder view and brings the capture controls in front.
	 */
	private void startCamera(boolean switchCamera){
		if(recorderOpen == false){
			
			ReactorController.reactorController.getRootActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

			videorelativelayout.setVisibility(View.GONE);
			// A view that already has a parent cannot be added again. The recorderOpen guard,
			// together with the removal in handleRecordedVideo, keeps the recorder view under at
			// most one parent.
			videocapturelayout.addView(videoCaptureMediaRecorderView);

			if(useFullScreenCamera){
				videocapturelayout.bringToFront();
			}
			videocapturelayout.setVisibility(LinearLayout.VISIBLE);
			
			// Set before updateCommands below so the full-screen branch hides next_cmd and
			// configures the switch button.
			recorderOpen = true;
			
			videoCaptureMediaRecorderView.setPreviewStarting();
			videoCaptureMediaRecorderView.setVisibility(View.VISIBLE);
			
			
			if(useFullScreenCamera){
				if(useCountDownTimer){
					// A new countdown on each open resets the displayed time to the full duration.
					// For example, 120 s shows 02:00 again.
					videoCaptureCountDown = new VideoCountDownTimer((getVideoDuration() * 1000), countDownIntervalInMs);
					countDownTimerTextView.bringToFront();
					countDownTimerTextView.setVisibility(View.VISIBLE);
				}else{
					videoCaptureChron.setBase(SystemClock.elapsedRealtime());
					videoCaptureChron.bringToFront();
					videoCaptureChron.setVisibility(View.VISIBLE);
				}
			}
			// Resets the icon in case a previous session ended while the stop icon was showing.
			recordButton.setImageDrawable(recordVideoIcon);
			
			if(useFullScreenCamera){
				rightButtonView.setVisibility(View.VISIBLE);
				rightButtonView.bringToFront();
				leftButtonView.setVisibility(View.VISIBLE);
				leftButtonView.bringToFront();
			}

			updateCommands();
		}
	}
	
	/**
	 * Counts more than one camera as having a front camera. It does not inspect which way each
	 * camera faces.
	 */
	private boolean isFrontCameraFound(){
		int numberOfCameras = Camera.getNumberOfCameras();
		return numberOfCameras > 1;
	}
	
	public boolean isRecordedFileFound(){
		if(videoCaptureMediaRecorderView == null){
			return false;
		}
		return videoCaptureMediaRecorderView.isRecordedFileFound();
	}
	/* Checks if external storage is available to at least read */
	public boolean isExternalStorageReadable() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state) ||
	        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        return true;
	    }
	    return false;
	}
  
	/**
	 * Playback results need no handling, so the callback is empty.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	/**
	 * Reads the maximum length in seconds from the content object's video_max_duration property,
	 * 120 when absent.
	 */
	private int getVideoDuration(){
		return this.getVideoInput().getPropertyInt("video_max_duration", DEFAULT_VIDEO_DURATION_LIMIT);
	}
	
	/**
	 * Skipped when the recorder view does not exist. Otherwise it resets the recorder and then
	 * deletes its temporary file.
	 */
	private void clearVideoData(){
		if(this.videoCaptureMediaRecorderView != null){
			this.videoCaptureMediaRecorderView.reset();
			this.videoCaptureMediaRecorderView.deleteTempFile();
		}
	}
	
	/**
	 * Adds this question's New and Skip button rules after the base command setup.
	 */
	@Override
	public void setupCommands(){
		super.setupCommands();
		setupNewButton();
		setupSkipCommand();
	}

	/**
	 * Skip is offered only when the question allows no response and the camera is neither open nor
	 * recording.
	 */
	public void setupSkipCommand(){
		boolean optionalResponse = getObject().getBooleanProperty("optional_response", false);
		Button skipButton = getSkipButton();
		if(skipButton != null){
			if(optionalResponse && recorderOpen == false && videoCaptureMediaRecorderView.isRecording() == false){
				skipButton.setEnabled(true);
				skipButton.setVisibility(View.VISIBLE);
			}else{
				skipButton.setEnabled(false);
				skipButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * New is offered when the camera is closed and a recorded file exists. Its __new target
	 * reopens the camera.
	 */
	public void setupNewButton(){
		
		Button newButton = getNewButton();
		if(newButton != null){
			if(recorderOpen == false && videoCaptureMediaRecorderView.isRecordedFileFound()){
				newButton.setEnabled(true);
				newButton.setVisibility(View.VISIBLE);
			}else{
				newButton.setEnabled(false);
				newButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Has two modes. With the full-screen camera open, next_cmd is hidden and only the on-screen
	 * switch button is managed; while recording, that button is disabled and the method returns
	 * early. Otherwise the command bar is set from state. For example, closed with a file and not
	 * recording shows next_cmd and hides __start, __stop and __switch_camera.
	 */
	public void updateCommands(){
		
		if(videoCaptureMediaRecorderView == null){
			return;
		}

		if(recorderOpen == true && useFullScreenCamera){
			setCommandVisible("next_cmd", false);
			
			if(videoCaptureMediaRecorderView.isRecording()){
				switchCameraButton.setEnabled(false);
				return;
			}
			// If only one camera found then hide toggle camera button
			if(getNumberOfCameras() < 2){
				switchCameraButton.setVisibility(View.GONE);
			}else{
				switchCameraButton.setVisibility(View.VISIBLE);
				switchCameraButton.setEnabled(true);
			}
		}else{
		
			setTargetCommandVisible("__start", recorderOpen == true && videoCaptureMediaRecorderView.isRecording() == false && videoCaptureMediaRecorderView.isRecordingFinished() == false);
			setTargetCommandVisible("__stop", recorderOpen == true && videoCaptureMediaRecorderView.isRecording() == true);
			setCommandVisible("next_cmd", recorderOpen == false && videoCaptureMediaRecorderView.isRecordedFileFound() && videoCaptureMediaRecorderView.isRecording() == false);
			setTargetCommandVisible("__switch_camera", recorderOpen == true && videoCaptureMediaRecorderView.isRecording() == false && isFrontCameraFound());
			
			setupSkipCommand();
			setupNewButton();
		}
	}
	
	/**
	 * Falls back to 1 if the camera count throws, so callers treat the device as having a single
	 * camera.
	 */
	private int getNumberOfCameras(){
		int numberOfCameras = 1;
		try{
			numberOfCameras = Camera.getNumberOfCameras();
		}catch(Exception e){
			Console.println("Could not get number of cameras");
		}
		return numberOfCameras;
	}
	
	/**
	 * Finds the button whose target contains the given string. A missing button is ignored.
	 */
	public void setTargetCommandVisible(String target, boolean visible){
		
		Button button = super.getCommandButtonContainingTarget(target);
		if(button != null){
			if(visible == true){
				button.setVisibility(View.VISIBLE);
			}else{
				button.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Looks the button up by command name rather than by target. A missing button is ignored.
	 */
	@Override
	public void setCommandVisible(String target, boolean visible){
		
		Button button = super.getCommandButton(target);
		if(button != null){
			if(visible == true){
				button.setVisibility(View.VISIBLE);
			}else{
				button.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Back navigation while the camera is open first stops recording and restores the placeholder.
	 * The target is then replaced by __null, so this call closes the recorder instead of leaving
	 * the question.
	 */
	@Override
	public void invokeTarget(String target){
		
		if((target.startsWith("back") || target.startsWith("__gotoprevious")) && recorderOpen){
			// reset back to the viewing state before leaving
			videoCaptureMediaRecorderView.stopRecording();
			recordButton.setImageDrawable(recordVideoIcon);
			recorderOpen = false;
			handleRecordedVideo();
		
			target = "__null";
		}
		
		if(target.startsWith("__start")){
			handlerStartRecord();
			recorderOpen = true;
			updateCommands();
		}else if(target.startsWith("__stop")){
			// recorderOpen is cleared before handleRecordedVideo, so its updateCommands call takes
			// the closed branch and shows next_cmd and New.
			videoCaptureMediaRecorderView.stopRecording();
			recorderOpen = false;
						
			handleRecordedVideo();
		}else if(target.startsWith("__gotonext") || target.startsWith("__gotoprevious")){
			super.invokeTarget(target);
		}else if(Script.isMacro(target, "saveform")){
			
			// Saves the form with up to three packets: a ClientStartTime stamp, FormSaveId only
			// when it is positive, and this question's answer. These are wrapped in one
			// AnswerPacket keyed by section id and the answer's id, and the same timestamp is
			// passed to FormFileStore.
			long saveTime = System.currentTimeMillis();
			
			// Save the current answer packet along with the form
			AnswerPacket answerPacket = this.getAnswerPacket();
			// Nothing to save until a clip has been recorded for this question
			if(answerPacket == null){
				return;
			}

			ReactorPacket [] formSaveRequestDatas;
			if(FormViewController.formSaveId > 0){
				formSaveRequestDatas = new ReactorPacket[]{ new AnswerPacket(this.getSection().getId(), "ClientStartTime", Long.toString(saveTime)),
															new AnswerPacket(this.getSection().getId(), "FormSaveId", Long.toString(FormViewController.formSaveId)),
															answerPacket};
			}else{
				formSaveRequestDatas = new ReactorPacket[]{ new AnswerPacket(this.getSection().getId(), "ClientStartTime", Long.toString(saveTime)),
															answerPacket};
			}
			
			AnswerPacket finalAnswerPacket = new AnswerPacket(	this.getSection().getId(),
																answerPacket.answerId,
																formSaveRequestDatas );
			
			
			FormFileStore.saveForm(finalAnswerPacket, saveTime);
			
		}else if(target.startsWith("__switch_camera")){
			
			videoCaptureMediaRecorderView.stopCameraPreview();
			videoCaptureMediaRecorderView.destroyPreviewCamera();
			videoCaptureMediaRecorderView.switchCamera();
			videoCaptureMediaRecorderView.openCamera();
			videoCaptureMediaRecorderView.initCamera();
			videoCaptureMediaRecorderView.setCameraDisplayOrientation();
			videoCaptureMediaRecorderView.startCameraPreview();
			
		}else if(target.startsWith("__new")){
			
			startCamera(false);
			
		}else{
			super.invokeTarget(target);
		}
		
	}
	  
	
	/**
	 * Only a MediaAnswerPacket restores state, and only the name part of its stored path is handed
	 * to the recorder. Other packets are ignored.
	 */
	@Override
	  public void setInitialValueFromAnswerPacket(AnswerPacket answerPacket) {
		Console.println("setInitialValueFromAnswerPacket");
		if (answerPacket instanceof MediaAnswerPacket) {
				MediaAnswerPacket ma = (MediaAnswerPacket) answerPacket;
				File file = new File(ma.getFilePath());
				videoCaptureMediaRecorderView.setVideoRecordedFileName(file.getName());
		} 
	  }
	  

	  @Override
	  public void revalidate() {
		 super.revalidate();
	  }
	  
	/**
	 * Casting contentObject throws ClassCastException if it is not a VideoInput.
	 */
	public VideoInput getVideoInput(){
		return (VideoInput)this.contentObject;
	}
	
	/**
	 * Returns null when no recorded file exists or its path lookup throws. Otherwise it wraps the
	 * file path and the recorder's output format in a MediaAnswerPacket for this section and
	 * object.
	 */
	@Override
	public AnswerPacket getAnswerPacket() {
		
		File videoFile = null;
		if(isRecordedFileFound()){
			
			try {
				videoFile = videoCaptureMediaRecorderView.getFilePath();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		if(videoFile != null){
			return new MediaAnswerPacket(35, this.getSection().getId(), this.getObject().getObjectId(), videoFile.toString(), videoCaptureMediaRecorderView.getOutputFormat());
		}
		return null;
	}

	@Override
	public void viewWillAppear() {
		super.viewWillAppear();
	}

	/**
	 * Retries a thumbnail that failed to build in createContentView. The flag is cleared first, so
	 * a second failure is not retried.
	 */
	@Override
	public void viewDidAppear() {
		Console.println("viewDidAppear " + this);
		super.viewDidAppear();
		
		if(video_thumbnail_view != null && thumbNailFailed){
			thumbNailFailed = false;
			if(isRecordedFileFound()){
				try{
					Bitmap video_thumbnail = ThumbnailUtils.createVideoThumbnail(videoCaptureMediaRecorderView.getFilePath().toString(), MediaStore.Video.Thumbnails.MINI_KIND);
					video_thumbnail_view.setImageBitmap(video_thumbnail);
				} catch (FileNotFoundException e) {
				}
			}
		}
	}

	@Override
	public void viewWillDisappear() {
		Console.println("Native Video input viewWillDisappear");
		super.viewWillDisappear();
	}

	/**
	 * Every state passes, including having no recording.
	 */
	@Override
	public boolean validateAnswer(boolean validateOptional) {
		return true;
	}
	
	public Button getNewButton(){
		return super.getCommandButtonContainingTarget("__new");
	}
	
	public Button getNextButton(){
		return super.getCommandButton("next_cmd");
	}
	
	public Button getSkipButton(){
		return getCommandButton("skip_cmd");
	}
	
	/**
	 * Starts the timer and then the recorder. On the countdown path it uses the countdown built by
	 * startCamera, so startCamera must run first.
	 */
	public void handlerStartRecord(){
		 if(useCountDownTimer){
			 videoCaptureCountDown.start();
		 }else{
			 videoCaptureChron.setBase(SystemClock.elapsedRealtime());
			 videoCaptureChron.start();
		 }
		 videoCaptureMediaRecorderView.setRecordStarting();
	}
	
	/**
	 * Returns the screen from capture to placeholder. Commands are updated, the recorder view is
	 * detached so startCamera can attach it again, timers and side columns are hidden, and a
	 * thumbnail replaces the placeholder contents when a file exists. Any exception is logged and
	 * swallowed, which can leave this sequence partly done.
	 */
	public void handleRecordedVideo(){

		try{
			updateCommands();
			
			videocapturelayout.removeView(videoCaptureMediaRecorderView);
			videocapturelayout.setVisibility(View.GONE);
			
			if(useCountDownTimer){
				countDownTimerTextView.setVisibility(View.GONE);
				// The countdown is cancelled here, so onFinish does not overwrite the text after
				// an early stop.
				videoCaptureCountDown.cancel();
			}else{
				videoCaptureChron.stop();
				videoCaptureChron.setVisibility(View.GONE);
			}
			
			rightButtonView.setVisibility(View.GONE);
			leftButtonView.setVisibility(View.GONE);
			
			
			videorelativelayout.setVisibility(View.VISIBLE);
			
			if(this.isRecordedFileFound()){
				tvchange.setVisibility(View.VISIBLE);
			}
		    
		    if(this.isRecordedFileFound()){
		    	Bitmap video_thumbnail = ThumbnailUtils.createVideoThumbnail(videoCaptureMediaRecorderView.getFilePath().toString(), MediaStore.Video.Thumbnails.MINI_KIND);
		    	videorelativelayout.removeAllViewsInLayout();
		    	videorelativelayout.setBackgroundColor(Color.TRANSPARENT);
		    	// This local ImageView is separate from the video_thumbnail_view field.
		    	// viewDidAppear's retry works only on the field.
		    	ImageView video_thumbnail_view = new ImageView(getContext());
			    RelativeLayout.LayoutParams video_thumbnail_view_params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			    video_thumbnail_view.setImageBitmap(video_thumbnail);
		    	videorelativelayout.addView(video_thumbnail_view, video_thumbnail_view_params);
		    }
		}catch(Exception e){
			Console.w(e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the remaining time as mm:ss into countDownTimerTextView and keeps secondsLeft in the
	 * outer controller. Minutes wrap at 60, so 3600 s would show 00:00.
	 */
	public class VideoCountDownTimer extends CountDownTimer{

		public VideoCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			// Preformats the full duration before the first tick. For example, 120000 ms gives
			// secondsLeft 120, which is 2 minutes and 0 seconds, shown as 02:00.
			secondsLeft = (int)(millisInFuture / 1000);
			
			int seconds = (secondsLeft % 60);					
			int minutes = (((secondsLeft / 60) % 60));
		    
			String secondString = String.valueOf(seconds);
			if(secondString.length() < 2){
				secondString = "0" + secondString;
			}
			
			String minuteString = String.valueOf(minutes);
			if(minuteString.length() < 2){
				minuteString = "0" + minuteString;
			}
			
			countDownTimerTextView.setText(minuteString + ":" + secondString);
			
		}

		/**
		 * Shows the styled finished text, which defaults to 00:00.
		 */
		@Override
		public void onFinish() {
			countDownTimerTextView.setText(reactorSection.getStyleString("video-input-recording-finished-txt", getStyleClass(), "00:00"));	
		}

		/**
		 * Rounds the remaining time to the nearest second. For example, 119600 ms rounds to 120
		 * and still shows 02:00, while 118400 ms rounds to 118 and shows 01:58.
		 */
		@Override
		public void onTick(long millisUntilFinished) {
		    float seconds = (float)millisUntilFinished / (float)1000;
		    int round_seconds = Math.round(seconds);
		    
		    if(round_seconds != secondsLeft){
		    	secondsLeft = round_seconds;
		    	
		    }
		    
		    int seconds2 = (secondsLeft % 60);
			int minutes = (((secondsLeft / 60) % 60));
		    
		    String secondString = String.valueOf(seconds2);
			if(secondString.length() < 2){
				secondString = "0" + secondString;
			}
			
			String minuteString = String.valueOf(minutes);
			if(minuteString.length() < 2){
				minuteString = "0" + minuteString;
			}
			
			countDownTimerTextView.setText(minuteString + ":" + secondString);
		}
	}
   
   /**
    * An invisible view whose only role is to forward configuration changes to
    * onOrientationChanged.
    */
   public class PreviewVideoInputOrientationView extends View{
	public PreviewVideoInputOrientationView(Context context){
		super(context); 
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		onOrientationChanged(newConfig);
	}
   }
   
   /**
    * Recomputes the placeholder size and writes it into the panel's existing layout params.
    */
   private void onOrientationChanged(Configuration newConfig){
	   
	   setWidthAndHeight();
	   videorelativelayout.getLayoutParams().width = video_content_view_width;
	   videorelativelayout.getLayoutParams().height = video_content_view_height;

   }
   
   /**
    * Width is the screen width minus 50. Height is the screen width minus 100, capped when it
    * exceeds the screen height. On a 1920x1080 landscape screen that gives 1870 and 1820, and
    * since 1820 > 1080 the height becomes 930. On a 1080x1920 portrait screen it gives 1030 by
    * 980.
    */
   private void setWidthAndHeight(){
	   video_content_view_width = getScreenWidth() - 50;
	   video_content_view_height = getScreenWidth() - 100;
	   if(video_content_view_height > getScreenHeight()){
		   video_content_view_height = getScreenHeight() - 150;
	   }
   }
   
   private int getScreenHeight() {
	   return getScreenDisplayMetrics().heightPixels;
   }
   
   private int getScreenWidth(){
	   return getScreenDisplayMetrics().widthPixels;
   }
   
   /**
    * Reads metrics from the default display, so values follow the current rotation.
    */
   private DisplayMetrics getScreenDisplayMetrics(){
	    DisplayMetrics displaymetrics = new DisplayMetrics();
	    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
	    display.getMetrics(displaymetrics);
	    return displaymetrics;
   }
   
   /**
    * Nothing is restored after deserialisation.
    */
   @Override
	public void handlePostDeserialize(Re4ctorViewController deserializedViewController) {
	}
   
		/**
		 * Because these hooks neither read nor write anything, none of this class's own fields are
		 * carried through Java serialisation.
		 */
		private void readObject(ObjectInputStream aInputStream) throws IOException, ClassNotFoundException{
		}

		private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
		}
	
		/**
		 * Looks up the platform's status_bar_height dimension and returns 0 when the resource is
		 * not found.
		 */
		public int getStatusBarHeight() { 
	      int result = 0;
	      int resourceId = getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
	      if (resourceId > 0) {
	          result = getContext().getResources().getDimensionPixelSize(resourceId);
	      } 
	      return result;
	}
	
}

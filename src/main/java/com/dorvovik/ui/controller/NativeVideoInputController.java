/*
 * Presents a video-capture question as a full-screen tappable panel. Tapping it opens a dialog
 * that records a video through the system camera app or plays back the recorded one, and once a
 * video exists the panel shows its thumbnail instead. The recorded file's Uri, its mime type and
 * the clean-out flag are static, so every instance shares them and they survive view recreation.
 * onActivityResult and handleRecordedVideo write them, createContentView and setupCommands read
 * them, and invokeTarget arms the flag when the page is left. getAnswerPacket reports the file
 * path as bytes, while setInitialValueFromAnswerPacket only decides whether the next view creation
 * keeps or deletes the stored video.
 */
package com.dorvovik.ui.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Video;
import android.provider.MediaStore.Video.Thumbnails;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvovik.ActivityResultListener;
import com.dorvovik.Console;
import com.dorvovik.FormFileStore;
import com.dorvovik.Re4ctorActivity;
import com.dorvovik.Script;
import com.dorvovik.content.VideoInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.view.InlineTitleView;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class NativeVideoInputController extends Re4ctorViewController implements InputViewController,ActivityResultListener {
	
	/* The static variable storing the Uri of the video which the user recorded. */
	private static Uri videoUri; 
	/* The current video */
	private static Uri currentVideo;
	/* Whether the current video is cleared when the content view is created */
	private static boolean doCleanOutVideo = true;
	/* The format (i.e. mimetype) of the recorded video */
	private static String videoFormat = "video/3gpp";

	/**
	 * Request codes returned by startActivityWithListener. They stay -1 until an activity is
	 * launched, and onActivityResult compares against ACTION_RECORD_VIDEO to recognise the capture
	 * result.
	 */
	private int ACTION_RECORD_VIDEO = -1;
	private int ACTION_PLAY_VIDEO = -1;
	
	/* The maximum number of seconds the user will be allowed to record a video */
	private int DEFAULT_VIDEO_DURATION_LIMIT = 120;
	 
	/* A reference to this object, passed as the activity result listener */
	public NativeVideoInputController nvivc = this;

	/* A reference to the current activity context */
	private Context currentActivityContext;
	
	/* Width and height of the video button */
	private int video_content_view_width = 0;
	/**
	 * Filled from the screen's pixel size by setWidthAndHeight, so the panel spans the whole
	 * display, e.g. 1080 by 1920 on a portrait 1080x1920 screen.
	 */
	private int video_content_view_height = 0;
	
	/* Next button */
	private Button next_btn = null;
	
	/**
	 * Hint shown above the panel only once a video exists; handleRecordedVideo makes it visible
	 * after a recording.
	 */
	private TextView tvchange;
	/**
	 * The tappable panel. Its children are replaced by a thumbnail when a video is present, and it
	 * is resized on orientation changes.
	 */
	private RelativeLayout videorelativelayout  = null;
	
	@Override
	public View createContentView() {
		try {
			// This is true unless setInitialValueFromAnswerPacket found a non-empty stored answer.
			// The reset below means later view creations keep the video until leaving the page
			// sets the flag again.
			if (doCleanOutVideo){
				/* Discard the previous video unless an answer is being restored */
				clearVideo(currentVideo);
				doCleanOutVideo = false;
			}

			// An invisible view added to the layout only so its onConfigurationChanged can resize
			// the panel after rotation.
			orientationView = new NativeVideoInputOrientationView(getContext());
			orientationView.setVisibility(View.GONE);

			RelativeLayout relativeLayout = new RelativeLayout(getContext());
			// IDs must be set before any addRule references them, and each view takes a fresh one
			// from getNextUniqueViewId.
			relativeLayout.setId(super.getNextUniqueViewId());
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			relativeLayout.setGravity(Gravity.CENTER);			
			relativeLayout.setLayoutParams(layoutParams);
			
			setWidthAndHeight();
		
			LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);

			RelativeLayout.LayoutParams rvmlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams rvmlp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams rcvmlp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

			// The panel is sized to the full screen and centred; later it is also placed below the
			// hint text.
			RelativeLayout.LayoutParams cvmlp = new RelativeLayout.LayoutParams(video_content_view_width, video_content_view_height);
			cvmlp.addRule(RelativeLayout.CENTER_IN_PARENT, relativeLayout.getId());


			/* The inline title above the content */
			if (super.hasInlineTitle())
			{
				InlineTitleView inlinetitle = super.createInlineTitleView();
				// When a title exists the hint sits below it; otherwise rcvmlp has no vertical
				// rule and the hint sits at the top.
				rcvmlp.addRule(RelativeLayout.BELOW, inlinetitle.getId()); 
				
				relativeLayout.addView(inlinetitle, mlp);
			}
			tvchange = new TextView(getContext());
			tvchange.setId(super.getNextUniqueViewId());
			
			TextProperties styleFont = reactorSection.getStyleFont("subtitle-text-font", getStyleClass());
			int defaultColor = Color.parseColor("#EAEAEA");
			styleFont.setTextColor(reactorSection.getStyleColor("subtitle-text-clr", getStyleClass(), defaultColor));
			styleFont.setOnTextView(tvchange);	
			tvchange.setText(reactorSection.getStyleString("video-input-tap-to-change-txt", getStyleClass(), "(tap to change video)"));
			tvchange.setGravity(Gravity.CENTER);
			
			// Hidden when no video is stored; handleRecordedVideo shows it after a successful
			// recording.
			if(currentVideo==null)
				tvchange.setVisibility(View.GONE);
			
			relativeLayout.addView(tvchange,rcvmlp);
			
			cvmlp.addRule(RelativeLayout.BELOW, tvchange.getId());			

			/* The video input button relativelayout */
			videorelativelayout = new RelativeLayout(getContext());
			videorelativelayout.setId(super.getNextUniqueViewId());			
			int videobackground_color = Color.parseColor("#CDCDCD");
			videorelativelayout.setBackgroundColor(reactorSection.getStyleColor("video-input-layout-bkg-clr", getStyleClass(), videobackground_color));
			videorelativelayout.setPadding(5, 2, 5, 2); 		
			rvmlp.addRule(RelativeLayout.CENTER_IN_PARENT, videorelativelayout.getId());

			/* The image button image */
			ImageView cameraimage = new ImageView(getContext());
			cameraimage.setId(super.getNextUniqueViewId());			
			String videocameraimage = reactorSection.getStyleValue("video-input-record-video-img", getStyleClass());
			// An image named by the style is used when the section supplies one, otherwise the
			// platform camera icon.
			Drawable d = this.getSection().getDrawable(videocameraimage);
			if (d==null){
				d = getContext().getResources().getDrawable(android.R.drawable.ic_menu_camera); 
			}
			if (d instanceof BitmapDrawable)
				((BitmapDrawable)d).setGravity(Gravity.CENTER);
			cameraimage.setImageDrawable(d);
			videorelativelayout.addView(cameraimage, rvmlp);

			/* The video input button label */
			TextView cameratext = new TextView(getContext());	
			cameratext.setId(super.getNextUniqueViewId());		
			styleFont = reactorSection.getStyleFont("subtitle-text-font", getStyleClass());
			styleFont.setTextColor(reactorSection.getStyleColor("subtitle-text-clr", getStyleClass(), Color.parseColor("#1F1F1F")));
			styleFont.setOnTextView(cameratext);	
			cameratext.setText(reactorSection.getStyleString("video-input-capture-txt", getStyleClass(), "Tap to record video"));		
			cameratext.setGravity(Gravity.CENTER);
			rvmlp1.addRule(RelativeLayout.BELOW, cameraimage.getId());
			rvmlp1.addRule(RelativeLayout.CENTER_HORIZONTAL, videorelativelayout.getId());
			
			videorelativelayout.setOnClickListener(new OnClickListener() { 	
				/* When the video button is pressed, bring up a menu to let the
				 * user begin recording a new video, or to play back the
				 * video that is in the video field.
				 */
				public void onClick(View view) {
					// The root view's context serves as the activity for the dialog and for
					// launching intents, so it must be a Re4ctorActivity. handleRecordedVideo
					// later reuses it for the content resolver.
					currentActivityContext = view.getRootView().getContext();
					
					AlertDialog.Builder builder = new AlertDialog.Builder(currentActivityContext);
					List<CharSequence> list = new ArrayList<CharSequence>();
					list.add(reactorSection.getStyleString("video-input-camera-label", getStyleClass(), "Record Video"));
					// The play item is offered only when a video exists, so which==1 can only
					// arrive then.
					if (currentVideo != null){
						list.add(reactorSection.getStyleString("video-play-label", getStyleClass(), "Play Recorded Video"));
					}
					CharSequence[] items = list.toArray(new CharSequence[list.size()]);
					builder.setItems(items,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
							if (which==0){
								Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
								// Asks the camera app to store into the shared video collection,
								// and 0 for EXTRA_VIDEO_QUALITY requests low quality. The duration
								// limit is in seconds, e.g. 120 when the object sets no
								// video_max_duration.
								intent.putExtra(MediaStore.EXTRA_OUTPUT, MediaStore.Video.Media.EXTERNAL_CONTENT_URI); 
								intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);			
								intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, getVideoDuration());	
								ActivityResultListener listener = nvivc; 
								// The returned request code is kept so onActivityResult can
								// recognise this result.
								ACTION_RECORD_VIDEO = ((Re4ctorActivity)currentActivityContext).startActivityWithListener(intent, listener);
							} else if (which==1){
								Intent intent = new Intent(Intent.ACTION_VIEW);
								// Playback opens an external viewer with the stored Uri and the
								// mime type derived in handleRecordedVideo, for example video/mp4.
								// Its result is not acted on.
								intent.setDataAndType(videoUri, videoFormat);
								ActivityResultListener listener = nvivc;
								ACTION_PLAY_VIDEO = ((Re4ctorActivity)currentActivityContext).startActivityWithListener(intent, listener);
							}  
						}
					});
					builder.setNegativeButton(
							reactorSection.getStyleString("cmd-close-txt", getStyleClass(), "Cancel"), 
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
					});
					AlertDialog alert = builder.create(); 					
					alert.show();					
 				}
			});
			
			videorelativelayout.addView(cameratext,rvmlp1);
			
			relativeLayout.addView(videorelativelayout, cvmlp);
			
			/* If there is a video set, display its thumbnail. */
			if (currentVideo != null) {					
				// The thumbnail is read from videoUri while the check above is on currentVideo.
				// Both are assigned together in handleRecordedVideo, and clearVideo nulls both.
				Bitmap currentThumbnail = ThumbnailUtils.createVideoThumbnail(videoUri.getPath(), Thumbnails.MINI_KIND);
				videorelativelayout.removeAllViewsInLayout();
				videorelativelayout.setBackgroundColor(0);
				ImageView iv = new ImageView(getContext());
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				iv.setImageBitmap(currentThumbnail);
				videorelativelayout.addView(iv, lp);
			}
			
			// Added last, after the panel exists, so onOrientationChanged can reach
			// videorelativelayout.
			relativeLayout.addView(orientationView);
			
			return relativeLayout;
		} 
		catch (Throwable e) {
			try {
				Console.println("e: "+e.getMessage());
				TextView messageView = new TextView(getContext());
				messageView.setText("Camera not supported on this device");
				return messageView;
			} catch (Throwable e2) {
				Console.println("e2: "+e2.getMessage());
				TextView messageView = new TextView(getContext());
				messageView.setText("Camera not supported on this device");
				return messageView;
			}
		}												
	}

	private void setWidthAndHeight() {
		// Each call queries the display anew, so after rotation the width and height swap.
		video_content_view_width = getScreenDisplayMetrics().widthPixels;
		video_content_view_height = getScreenDisplayMetrics().heightPixels;
	}
	
	private DisplayMetrics getScreenDisplayMetrics()
	{
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(dm);
		return dm;
	}
	
	/* Returns the maximum duration of a video that can be recorded. If none
	 * is specified, the DEFAULT_VIDEO_DURATION_LIMIT is returned.
	 */
	private int getVideoDuration(){
		// The object's video_max_duration property, or 120 seconds when it is absent.
		return getVideoInput().getPropertyInt("video_max_duration", DEFAULT_VIDEO_DURATION_LIMIT);
	}

	/* Deletes the video file, if there is one, and sets current video to null.
	 */
	public static void clearVideo(Uri video) {
		if (video != null) {
			// Only absolute Uris, those with a scheme, are mapped to a file and deleted.
			if (video.isAbsolute()) {
				try {
					File f = new File(new URI(video.toString()));
					if (f.exists()) {
						f.delete();
					}	
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				System.gc();
			}
		}
		// This reset happens even for a null or relative argument, so clearVideo(null) still
		// forgets any stored video; the rest of the class treats null as no video.
		currentVideo = null;
		videoUri = null;
	}

	@Override
	public void setupCommands() {
		super.setupCommands();
		// The generic new command is always hidden on this page.
		Button newbutton = this.getNewButton();
		if (null != newbutton){
			newbutton.setVisibility(View.GONE);
		}
		next_btn = this.getNextButton();
		// Next stays hidden until a video has been recorded, and also while a clean-out is
		// pending; handleRecordedVideo shows it again.
		if (null != next_btn && null==currentVideo) {
			next_btn.setVisibility(View.GONE);
		}
		if (null != next_btn && doCleanOutVideo) {
			next_btn.setVisibility(View.GONE);
		}
		// Skip is shown and enabled only for objects whose optional_response property is true.
		boolean optional_response = getObject().getBooleanProperty(
				"optional_response", false);
		Button skip_btn = this.getSkipButton();
		if (skip_btn != null) {
			if (optional_response) {
				skip_btn.setEnabled(true);
				skip_btn.setVisibility(View.VISIBLE);
			}
			else {
				skip_btn.setEnabled(false);
				skip_btn.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Shows or hides the command button whose target matches; a target with no button is ignored.
	 */
	public void setTargetCommandVisible(String targetName, boolean isVisible) {
		Button button = super.getCommandButtonContainingTarget(targetName);
		if (button!=null){
			if (isVisible){
				button.setVisibility(View.VISIBLE);
			}
			else{
				button.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
		// Only the capture result is handled. A cancelled recording or the playback result leaves
		// the stored video untouched.
		if (requestCode == ACTION_RECORD_VIDEO) {
			if (resultCode == Activity.RESULT_OK) {
				// The previous file is deleted before the new one is read, so at most one
				// recording is kept per page.
				clearVideo(currentVideo);
				currentVideo = null;
				handleRecordedVideo(dataIntent);
			}
		}
	}
	
	/* Marks the video to be cleared when navigating to the next or previous
	 * page, and saves the form when the saveform macro is invoked.
	 */
	@Override
	public void invokeTarget(String targetName){	
		// Leaving the page in either direction arms the flag, so the next createContentView
		// deletes this video before building.
		if (targetName.startsWith("__gotonext")){
			doCleanOutVideo = true;
			super.invokeTarget(targetName);
		} 
		else if (targetName.startsWith("__gotoprevious")){
			doCleanOutVideo = true;
			super.invokeTarget(targetName);
		}
		else if(Script.isMacro(targetName, "saveform")){
			// The same timestamp is written as ClientStartTime and passed to saveForm.
			long now = System.currentTimeMillis();
			AnswerPacket answer = getAnswerPacket();
			ReactorPacket[] embeddedPackets;
			// With a positive formSaveId that id is wrapped too, giving three embedded packets
			// instead of two.
			if (FormViewController.formSaveId > 0)
				embeddedPackets = new ReactorPacket[] {
					new AnswerPacket(getSection().getId(), "ClientStartTime", Long.toString(now)),
					new AnswerPacket(getSection().getId(), "FormSaveId", Long.toString(FormViewController.formSaveId)),
					answer
				};
			else
				embeddedPackets = new ReactorPacket[] {
					new AnswerPacket(getSection().getId(), "ClientStartTime", Long.toString(now)),
					answer
				};
			// enclose the actual answer with additional info in one packet:
			AnswerPacket packet = new AnswerPacket(getSection().getId(), answer.answerId, embeddedPackets);
			// save it to safe form storage:
			FormFileStore.saveForm(packet, now);
		}
		else {
			super.invokeTarget(targetName);
		}
	}

	@Override
	public void setInitialValueFromAnswerPacket(AnswerPacket answerPacket) {
		
		// Only the emptiness of the stored answer matters here. A non-empty path keeps the current
		// video through the next createContentView instead of deleting it.
		byte[] answer = answerPacket.getAnswerData();
		String uristring = null;
		try {
			uristring = new String(answer, "UTF_8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		boolean hasVideoData = false;
		if (uristring!=null && !uristring.isEmpty()) {
			hasVideoData = true;
		}
		
		if (hasVideoData ==true) {
			NativeVideoInputController.doCleanOutVideo = false;
		}
	}
	
	@Override
	public void revalidate() {
		super.revalidate();
	}
	
	public VideoInput getVideoInput(){
		return (VideoInput) contentObject;
	}
	
	@Override
	public AnswerPacket getAnswerPacket() {
		// With no video the answer is an empty byte array; otherwise it is the bytes of the file's
		// path.
		String uristring = "";
		if (videoUri!=null){
			uristring = videoUri.getPath();
		}
		byte[] data = null;
		try {
			data = uristring.getBytes("UTF_8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}		
		// The packet carries the mime type from handleRecordedVideo, which stays video/3gpp until
		// a recording changes it.
		AnswerPacket rtnPacket = new AnswerPacket(35,getSection().getId(), getObject().getObjectId(), data, videoFormat);
		return rtnPacket;
	}

	@Override
	public void handlePostDeserialize(Re4ctorViewController parentController) {}

	@Override
	public void viewWillAppear(){
		super.viewWillAppear();
	}
	
	@Override
	public void viewDidAppear() {
		Console.println("viewDidAppear "+this);
		super.viewDidAppear();
	}
	
	@Override
	public void viewWillDisappear() {
		Console.println("Native Video input viewWillDisappear");		
		super.viewWillDisappear();		
	}
	
	/* Serialization stores no state for this controller. */
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException { 
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
	}
	
	/**
	 * Assigned in createContentView.
	 */
	private View orientationView = null;
	
	/**
	 * Exists only to receive configuration changes and forward them to the controller.
	 */
	public class NativeVideoInputOrientationView extends View {

		public NativeVideoInputOrientationView(Context context) {
			super(context);
		}
		
		@Override
		protected void onConfigurationChanged(Configuration newConfig) {
			onOrientationChanged(newConfig);
		}

	}
	
	public Button getNewButton() {
		return super.getCommandButtonContainingTarget("__new");
	}
	public Button getNextButton() {
		return super.getCommandButton("next_cmd");
	}
	public Button getSkipButton() {
		return super.getCommandButton("skip_cmd");
	}
	
	/**
	 * Resolves the content Uri returned by the camera app to a file path through the DATA column,
	 * stores it as both static Uris and updates the visible panel.
	 */
	@SuppressWarnings("deprecation")
	/* Stores the URI of recorded video
	 */
	private void handleRecordedVideo(Intent dataIntent) {
		try{
			/* Query Video Content Provider to Find Video Just Recorded
			 */
			String[] projection = { Video.Media.DATA };
			ContentResolver cr = ((Re4ctorActivity) currentActivityContext).getContentResolver();
			cr.notifyChange(dataIntent.getData(), null);
			Cursor cursor = cr.query(
					dataIntent.getData(), 
					projection, null, null, null);

			// The first row's DATA column holds the file path. A null cursor or a missing column
			// throws and is caught below, leaving the state clearVideo set.
			int column_index = cursor.getColumnIndexOrThrow(Video.Media.DATA);
			cursor.moveToFirst();
			String tmp_filepath = cursor.getString(column_index); 

			// Writes the static field through instance syntax, so both Uris point at the same
			// file.
			this.videoUri = NativeVideoInputController.currentVideo = Uri.fromFile(new File(tmp_filepath));
			/* Determine video format
			 */
			videoFormat = "video/"+MimeTypeMap.getFileExtensionFromUrl(videoUri.toString());	
			
			/* Try to show thumbnail
			 */
			Bitmap currentThumbnail = ThumbnailUtils.createVideoThumbnail(videoUri.getPath(), Thumbnails.MINI_KIND);		
	
			// Always true after the assignment above. It shows Next and the hint and swaps the
			// panel content for the thumbnail.
			if (currentVideo != null) {
				if (next_btn != null) {
					next_btn.setVisibility(View.VISIBLE);
				}
				
				tvchange.setVisibility(View.VISIBLE);
				
				videorelativelayout.removeAllViewsInLayout();
				videorelativelayout.setBackgroundColor(0);
				ImageView iv = new ImageView(getContext());
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				iv.setImageBitmap(currentThumbnail);
				videorelativelayout.addView(iv, lp);
			} 
		}
		catch(Exception ex){
			Console.w(ex.getMessage());
		}	
	}
	
	private void onOrientationChanged(Configuration newConfig){
		// Re-reads the screen size and writes it into the panel's existing layout params, e.g.
		// 1080x1920 becomes 1920x1080 after rotating to landscape.
		setWidthAndHeight();
		videorelativelayout.getLayoutParams().width=video_content_view_width;
		videorelativelayout.getLayoutParams().height=video_content_view_height;
	}

	@Override
	public boolean validateAnswer(boolean reportInvalidAnswer) {
		// Every answer, including no video, is accepted; skipping is governed by setupCommands.
		boolean returnValue = true;

		return returnValue;
	}
}

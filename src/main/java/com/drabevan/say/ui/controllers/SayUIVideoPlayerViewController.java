/*
 * Shows a question screen with a video: question and instruction text, a preview thumbnail, and a
 * play image that switches to a full-screen landscape player. Finishing, backing out or an error
 * returns to the portrait question layout. startStopPausePlayer is the single switch between these
 * layouts, and it creates the video view on first use. The view reports back through
 * onVideoPlayerInitialized, onVideoFinished and onVideoPlayError. Completion is recorded on the
 * model, and validateBottomBar then sets the next button to either an info state carrying the
 * validation error or a plain next state.
 */
package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.contentmodels.SayUIVideoPlayerReactorModel;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.items.SayUINavigationContainer;
import com.dorvovik.Console;
import com.dorvovik.MidpResource;
import com.dorvovik.ReactorController;
import com.dorvovik.content.ResourceObject;
import com.dorvovik.content.VideoPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class SayUIVideoPlayerViewController extends SayUIViewController implements SayUIReactorVideoView.VideoViewCallback
{

	/**
	 * Supplies texts, colours and validation, the section used to look up resources, and the
	 * content object that getVideoPlayer casts.
	 */
	public SayUIVideoPlayerReactorModel videoPlayerModel;
	
	/**
	 * Stays null until startStopPausePlayer or createVideoView first runs, so backSelected has to
	 * check it before use.
	 */
	private SayUIReactorVideoView videoView;
	private FrameLayout imageFrameLayout;
	private FrameLayout imagePreviewFrameLayout;
	private TextView labelTxtView;
	private TextView subtitleTxtView;
	private LinearLayout mainLayout;
	
	/**
	 * Kept because the video view is built later, outside the constructor.
	 */
	private Context currentActivityContext;
	
	public SayUIVideoPlayerViewController (Context context, SayUIVideoPlayerReactorModel model)
	{
		super(context);
		videoPlayerModel = model;
		currentActivityContext = context;
		// Runs after videoPlayerModel is assigned, because building the views reads texts and
		// colours from the model.
		initViews (context, null);
	}
	
	private void initViews (Context context, AttributeSet aSet)
	{
        rootView = getNavigationContainer(context);
        
        // The inflated item layout goes inside the container's navigation_container_view, so the
        // ids looked up below are found through rootView.
        View itemView = LayoutInflater.from(context).inflate(R.layout.say_ui_video_player_layout, null);
        ((ViewGroup)rootView.findViewById(R.id.navigation_container_view)).addView(itemView);
        
        LinearLayout vp_scroll_layout = (LinearLayout)rootView.findViewById(R.id.vp_text_scroll_view_layout);
        
        labelTxtView = getQuestionTextView(context, videoPlayerModel.getHtmlQuestionText(), videoPlayerModel.getColorForIdentifier("C2"));
        int default_padding = getDpInPx(context, 20);
		labelTxtView.setPadding(default_padding, default_padding, default_padding, default_padding);
		setCustomFontForView(context, labelTxtView);
        vp_scroll_layout.addView(labelTxtView);
        
        subtitleTxtView = getSubtitleTextView(context, videoPlayerModel.getInstructionText(), videoPlayerModel.getColorForIdentifier("C9"));
		subtitleTxtView.setPadding(default_padding, 0, default_padding, default_padding);
        vp_scroll_layout.addView(subtitleTxtView);

		mainLayout = (LinearLayout)rootView.findViewById(R.id.vp_main_layout);
        imagePreviewFrameLayout = (FrameLayout)rootView.findViewById(R.id.preview_image_frame);
        ImageView previewImageView = (ImageView)imagePreviewFrameLayout.findViewById(R.id.preview_video);
        
        // Builds the thumbnail by writing the video to a temporary file; the result is null if the
        // resource or a frame is missing.
        Bitmap imageBitmap = getPreviewBitmapImage();
        previewImageView.setImageBitmap(getPreviewBitmapImage());
        
        if (imageBitmap != null)
        {
        int imageWidth = imageBitmap.getWidth();
        // Integer division truncates the factor: a 1080 px wide screen and a 512 px thumbnail give
        // 2, so a 384 px tall image makes the frame 768 px high.
        int scale = context.getResources().getDisplayMetrics().widthPixels / imageWidth;
        imagePreviewFrameLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, imageBitmap.getHeight() * scale));
        }
		
		imageFrameLayout = (FrameLayout)rootView.findViewById(R.id.play_image_frame);
		ImageView playImageView = (ImageView)imageFrameLayout.findViewById(R.id.play_video);
		playImageView.setOnClickListener (new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// The tap only starts playback while the model allows the play image.
					if (videoPlayerModel.shouldPlayImageBeActive ())
						startStopPausePlayer (0); // Play
				}
			});
			
		// A value restored from the answer packet counts as a previous full viewing, so validation
		// can pass without replaying the video.
		if (videoPlayerModel.setInitialValueFromAnswerPacket () != null)
		{
			videoPlayerModel.setPlayerCompletedOnce(true);
		}
		
		validateBottomBar();
	}
	
	/**
	 * Called after each change to completion state, so the next button reflects the current
	 * validateAnswer result.
	 */
	private void validateBottomBar ()
	{
		if (!videoPlayerModel.validateAnswer ())
			navigationContainer.updateNextButton( videoPlayerModel.getValidationErrorString(), SayUINavigationContainer.NavigationState.StateInfo);
		else
			navigationContainer.updateNextButton( null, SayUINavigationContainer.NavigationState.StateNext);
	}
	
	/**
	 * State codes are 0 play, 1 stop, 2 pause, 3 back, 4 error. The checks are independent ifs,
	 * and any other value only creates the view.
	 */
	public void startStopPausePlayer (int state)
	{
		if (videoView == null)
			createVideoView ();
			
		if (state == 0) // Play video
		{
			// Play hides the text, navigation, play image and preview, then forces full screen and
			// landscape on the root activity before starting playback.
			rootView.setBackgroundColor(Color.BLACK);
			mainLayout.addView(videoView);
			videoView.setBackgroundColor(Color.BLACK);
			videoView.setVisibility(View.VISIBLE);
			labelTxtView.setVisibility(View.GONE);
			subtitleTxtView.setVisibility(View.GONE);
			navigationContainer.getFabNextButton().hide();
			navigationContainer.getExtendedFab().setVisibility(View.GONE);
			navigationContainer.getNavigationToolbarView().setVisibility(View.GONE);
			imageFrameLayout.setVisibility(View.GONE);
			imagePreviewFrameLayout.setVisibility(View.GONE);
			ReactorController.reactorController.rootActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        	ReactorController.reactorController.rootActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			videoView.startVideoPlayer();
		}
		if (state == 1) // Stop video
		{
			// Stop reverses the play layout; the play image comes back only if the model still
			// allows it.
			rootView.setBackgroundColor(videoPlayerModel.getColorForIdentifier("C5"));
			mainLayout.removeView(videoView);
			videoView.setBackgroundColor(videoPlayerModel.getColorForIdentifier("C5"));
			videoView.setVisibility(View.GONE);
			labelTxtView.setVisibility(View.VISIBLE);
			subtitleTxtView.setVisibility(View.VISIBLE);
			navigationContainer.getFabNextButton().show();
			navigationContainer.getExtendedFab().setVisibility(View.INVISIBLE);
			navigationContainer.getNavigationToolbarView().setVisibility(View.VISIBLE);
			if (videoPlayerModel.shouldPlayImageBeActive ())
				imageFrameLayout.setVisibility(View.VISIBLE);
			else
				imageFrameLayout.setVisibility(View.GONE);
			imagePreviewFrameLayout.setVisibility(View.VISIBLE);
			ReactorController.reactorController.rootActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        	ReactorController.reactorController.rootActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			videoView.stopVideoPlayer();
		}
		if (state == 2) // Pause video
		{
			// Pause leaves the layout and orientation unchanged.
			videoView.pauseVideoPlayer();
		}
		if (state == 3) // Video View Back Pressed
		{
			// Back matches stop, except that the play image is always shown again.
			rootView.setBackgroundColor(videoPlayerModel.getColorForIdentifier("C5"));
			mainLayout.removeView(videoView);
			videoView.setBackgroundColor(videoPlayerModel.getColorForIdentifier("C5"));
			videoView.setVisibility(View.GONE);
			labelTxtView.setVisibility(View.VISIBLE);
			subtitleTxtView.setVisibility(View.VISIBLE);
			navigationContainer.getFabNextButton().show();
			navigationContainer.getExtendedFab().setVisibility(View.INVISIBLE);
			navigationContainer.getNavigationToolbarView().setVisibility(View.VISIBLE);
			imageFrameLayout.setVisibility(View.VISIBLE);
			imagePreviewFrameLayout.setVisibility(View.VISIBLE);
			ReactorController.reactorController.rootActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        	ReactorController.reactorController.rootActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			videoView.stopVideoPlayer();
		}
		if (state == 4) // Video View Error
		{
			// Error restores portrait but hides both the play image and the preview, and does not
			// call stopVideoPlayer.
			rootView.setBackgroundColor(videoPlayerModel.getColorForIdentifier("C5"));
			mainLayout.removeView(videoView);
			videoView.setBackgroundColor(videoPlayerModel.getColorForIdentifier("C5"));
			videoView.setVisibility(View.GONE);
			labelTxtView.setVisibility(View.VISIBLE);
			subtitleTxtView.setVisibility(View.VISIBLE);
			navigationContainer.getFabNextButton().show();
			navigationContainer.getExtendedFab().setVisibility(View.INVISIBLE);
			navigationContainer.getNavigationToolbarView().setVisibility(View.VISIBLE);
			imageFrameLayout.setVisibility(View.GONE);
			imagePreviewFrameLayout.setVisibility(View.GONE);
			ReactorController.reactorController.rootActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        	ReactorController.reactorController.rootActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	public VideoPlayer getVideoPlayer ()
	{
		// Throws ClassCastException if the model's content object is not a VideoPlayer.
		return (VideoPlayer)videoPlayerModel.contentObject;
	}
	
	public void viewWillDisappear()
	{
		super.viewWillDisappear();
	}

	public void viewWillAppear ()
	{
		super.viewWillAppear();
	}

	public void viewDidAppear()
	{
		super.viewDidAppear();
	}
	
	public void onLayoutChanged()
	{
		
	}
	
	public void setupVideoObject ()
	{
		// The lookup runs twice, so a missing video logs its warning twice.
		if (getVideoResource() != null)
			setVideoResource(getVideoResource());
	}

	/**
	 * Resolves name, then video object, then stored resource. A missing object or store returns
	 * null with a warning; an unavailable resource returns null without one.
	 */
	private MidpResource getVideoResource ()
	{
		String videoName = getVideoPlayer().playerVideo;
		ResourceObject videoObject = videoPlayerModel.reactorSection.getVideo(videoName);
		if (videoObject == null)
		{
			Console.w("Could not find video object for " + getVideoPlayer().getObjectId ());
			return null;
		}
		
		MidpResource resource = videoPlayerModel.reactorSection.getResourceStore(videoObject);
		if (resource == null)
		{
			Console.w("Could not find resource for video object " + videoObject.objectId);
			return null;
		}
		if (!resource.isAvailable ())
			return null;
		
		return resource;
	}

	public void setVideoResource (MidpResource res)
	{
		// Only a locator naming an existing file is used. Any exception is printed and swallowed,
		// leaving the view without a source.
		if (res.isAvailable () && res.getResourceLocator() != null) {
			try
			{
				File vFile = new File(res.getResourceLocator());
				if (vFile.exists()) {
					FileInputStream fis = new FileInputStream(vFile);
					String vidPath = fis.toString();
					Console.println("Setting data source using file descriptor " + vidPath);
					// Needs videoView to exist; it does on this path, which runs from the view's
					// initialization callback.
					videoView.setVideo(fis.getFD());
					fis.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public void onVideoPlayerInitialized (SayUIReactorVideoView view)
	{
		// The source is attached only after the view reports it is initialized.
		setupVideoObject ();
		
		if (videoPlayerModel.setInitialValueFromAnswerPacket () != null)
		{
			videoPlayerModel.setPlayerCompletedOnce(true);
		}
	}
	
	public void onVideoFinished (SayUIReactorVideoView view)
	{
		// The optional finish target runs before completion is recorded.
		String onFinsihedTarget = getVideoPlayer().getOnFinsihedTarget ();
		videoView.hideMediaController ();
		if (onFinsihedTarget != null)
			invokeTarget (onFinsihedTarget);
		// Completion is set before startStopPausePlayer(1) and validateBottomBar, so both read the
		// model after the flag changes.
		videoPlayerModel.setPlayerCompletedOnce(true);
		if (!videoPlayerModel.shouldPlayImageBeActive ())
		{
			hidePlayImage();
		}
		startStopPausePlayer (1); // Stops the video player
		validateBottomBar();
	}
	
	private void hidePlayImage ()
	{
		// Posted, so the play image is hidden on the view's message queue instead of immediately.
		imageFrameLayout.post(new Runnable() {
		    public void run() {
				ImageView playImageView = (ImageView)imageFrameLayout.findViewById(R.id.play_video);
				playImageView.setVisibility(View.INVISIBLE);
		    }
		});
	}
	
	public void onVideoPlayError (SayUIReactorVideoView view)
	{
		startStopPausePlayer (4); // Video player error
		validateBottomBar();
		// The player's on-error property is passed to the section as a target after the layout is
		// restored.
		videoPlayerModel.reactorSection.invokeTarget(getVideoPlayer().getProperty("on-error"));
	}
	
	public String getTempFilename ()
	{
		// One name per model id; for example, id 42 gives video42.mp4, which each thumbnail
		// request overwrites.
		return "video" + videoPlayerModel.getModelObjectId() + ".mp4";
	}

	public Bitmap getPreviewBitmapImage ()
	{
		MidpResource res = getVideoResource();
		if (res == null)
			return null;
		FileOutputStream fos;
		
		try
		{
			// The whole resource buffer is written to private app storage, because ThumbnailUtils
			// needs a file path rather than an in-memory buffer. If the write throws, the
			// exception is printed and no thumbnail is returned.
			fos = videoPlayerModel.getCurrentApplication().openFileOutput(getTempFilename(), Context.MODE_PRIVATE); 
			// Writes getResourceSize bytes from the start of the buffer, so the buffer must hold
			// at least that many.
			fos.write (res.getResourceBuffer(), 0, res.getResourceSize());
			fos.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
        // MINI_KIND asks for a small, reduced-size frame. ThumbnailUtils returns null when no
        // frame can be read, so the caller then skips the size calculation.
        Bitmap sourceBitmap = ThumbnailUtils.createVideoThumbnail (videoPlayerModel.getCurrentApplication().getFileStreamPath(getTempFilename()).getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
		return sourceBitmap;
	}

	public void invokeTarget (String target)
	{
			// Prefix matching means a target such as __startAgain also starts playback. Names
			// without the three prefixes go to the section. videoView must already exist here.
			if (target.startsWith ("__start"))
				videoView.startVideoPlayer ();
			else if (target.startsWith ("__pause"))
				videoView.pauseVideoPlayer ();
			else if (target.startsWith ("__stop"))
				videoView.stopVideoPlayer();
			else
				videoPlayerModel.reactorSection.invokeTarget(target);
	}
	
	public Object getAnswer ()
	{
		return videoPlayerModel.getAnswer();
	}
	
	/**
	 * Returns false when the press only leaves the full-screen player; otherwise it destroys any
	 * player and returns true so the caller handles the back press.
	 */
	public boolean backSelected()
	{
		if (videoView != null) {
			if (videoView.isPlayerFocused()) {
				startStopPausePlayer(3); // Back Selected for Video View
				validateBottomBar();
				return false;
			}
			else
				videoView.destroyVideoPlayer();
		}
		
        return true;
	}
	
	public void createVideoView ()
	{
		// Passing this registers the controller for the initialized, finished and error callbacks.
		videoView = new SayUIReactorVideoView (currentActivityContext, this);
		videoView.setMediaControllerAnchorView(mainLayout);
		// The media controller is enabled only when the model allows replay.
		videoView.setMediaControllerEnabled(videoPlayerModel.isAllowReplay());
		videoView.setBackgroundColor(videoPlayerModel.getColorForIdentifier("C5"));
		videoView.setLayoutParams(new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		videoView.setOnClickListener (new View.OnClickListener ()
			{
				public void onClick (View v)
				{
					// Taps toggle the media controller only while the player has focus.
					if (videoView.isPlayerFocused())
					{
						if (videoView.isMediaControllerShowing())
							videoView.hideMediaController();
						else
							videoView.popupMediaController();
					}
				}
			});
	}
	
	public SayUIInterface getModel()
	{
		return videoPlayerModel;
	}
	
}

/*
 * Hosts a MediaPlayer's video output on a SurfaceView and centers a message overlay on top of it,
 * with an optional recorder view placed above the video. The player is created when the surface is
 * created and released when it is destroyed. Before release, the playing state and position are
 * saved so the next prepare can restore them. A source is loaded through setVideo, but playback
 * begins only once both onPrepared and onVideoSizeChanged have fired, in either order. The class
 * also acts as the MediaPlayerControl for a MediaController and reports initialization, errors and
 * completion to its VideoViewCallback.
 */
package com.dorvovik.ui.view;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.dorvovik.Console;
import com.dorvovik.Re4ctorActivity;
import com.dorvovik.ReactorController;
import com.dorvovik.ui.TextProperties;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class ReactorVideoView extends ViewGroup implements SurfaceHolder.Callback, MediaController.MediaPlayerControl,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	private static final String LOAD_FAILED_TEXT = "Could not load video";
	private static final String LOADING_TEXT = "Loading...";

	private MediaPlayer mediaPlayer;
	private SurfaceView surfaceView;
	private ReactorVideoRecorderView videoRecorderView;
	private SurfaceHolder surfaceHolder;
	private View loadMessageView;
	private ReactorTextView loadMessageTextView;
	private MediaController mediaController;
	private View mediaControllerAnhorView;
	private boolean mediaControllerEnabled = true;
	private boolean autoStartEnabled = true;
	/**
	 * These player flags are reset for each new player in createVideoPlayer; isMediaPrepared gates
	 * every query to the player in the MediaPlayerControl methods.
	 */
	private boolean isMediaPrepared = false;
	private boolean isVideoSizeKnown = false;
	private boolean isPlayerRunning = false;
	private boolean isPlayerCompleted = false;
	private boolean isPlayerError = false;
	/**
	 * Filled in by surfaceDestroyed and consumed once by onPreparedAndVideoSizeKnown; a position
	 * of -1 means there is nothing to restore.
	 */
	boolean onDestroyVideoPlaying = false;
	int onDestroyMediaPosition = -1;
	private VideoViewCallback videoViewCallback;

	public ReactorVideoView(Context context, VideoViewCallback videoViewCallback) {
		super(context);

		this.videoViewCallback = videoViewCallback;
		createVideoSurface(context);
		// The surface is added before the message view, so the message, drawn later, appears over
		// the video.
		addView(surfaceView);

		loadMessageTextView = new ReactorTextView(context);
		loadMessageView = loadMessageTextView;
		loadMessageTextView.setText(LOADING_TEXT);
		loadMessageTextView.setBackgroundColor(0x80000040);
		loadMessageTextView.setPadding(8, 8, 8, 8);
		loadMessageTextView.setGravity(Gravity.CENTER);
		loadMessageTextView.setTextColor(0xffffffff);
		loadMessageTextView.setTextSize(TextProperties.DEFAULT_FONT_SIZE_LARGE);
		addView(loadMessageTextView);
	}

	public void createVideoSurface(Context context) {
		surfaceView = new SurfaceView(context);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * A player is built only when none exists; the callback is told afterwards so it can load a
	 * source into the new player. Any failure shows the load-failed message, which also reports an
	 * error to the callback.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		Console.println("surfaceCreated()");
		try {
			if (mediaPlayer == null) {
				createVideoPlayer();
				videoViewCallback.onVideoPlayerInitialized(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
			showLoadFailedMessage();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Console.println("surfaceChanged(holder," + format + "," + w + "," + h + ")");
		requestLayout();
	}

	/**
	 * State must be read before stopVideoPlayer, which rewinds to 0. A completed video is saved as
	 * position 0 rather than getCurrentPosition(), which would report the full duration, so a
	 * restored video starts again from the beginning.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		Console.println("surfaceDestroyed()");
		onDestroyVideoPlaying = isPlaying();
		if (isPlayerCompleted) {
			onDestroyMediaPosition = 0;
		} else {
			onDestroyMediaPosition = getCurrentPosition();
		}
		Console.println("setting onDestroyVideoPlaying=" + onDestroyVideoPlaying + " onDestroyMediaPosition="
				+ onDestroyMediaPosition);
		stopVideoPlayer();
		destroyVideoPlayer();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Console.println("ReactorVideoView.onLayout: " + changed + "," + l + "," + t + "," + r + "," + b);
		// Children are laid out in this view's own coordinates, not the parent's.
		r -= l; b -= t; l = 0; t = 0;
		for (int i = 0; i < getChildCount(); ++i) {
			View child = getChildAt(i);
			if (child == surfaceView) {
				Rect rect = getVideoSurfacePosition(l, t, r, b);
				Console.println("Setting video surface rect: " + rect.toShortString());
				child.layout(rect.left, rect.top, rect.right, rect.bottom);
			}
			if (child == loadMessageView) {
				// The message box is 70 px tall, 70% of the width, and centered; for a 1000x600
				// view it spans x 150..850 and y 265..335.
				final int msgheight = 70;
				int msgwidth = (int) ((r - l) * 0.70f);
				int msgx = ((r - l) - msgwidth) / 2 + l;
				int msgy = ((b - t) - msgheight) / 2 + t;
				loadMessageView.layout(msgx, msgy, msgx + msgwidth, msgy + msgheight);
			}
			if (videoRecorderView != null) {
				if (child == videoRecorderView) {
					// The recorder view fills the width with 5 px margins and ends 25 px above the
					// top of the video rectangle.
					videoRecorderView.layout(l + 5, t + 5, r - 5, getVideoSurfacePosition(l, t, r, b).top - 25);
				}
			}
		}
	}

	/**
	 * Letterboxes the video into the given box, keeping its aspect ratio, and falls back to
	 * 176x144 until the player reports a size. For an 800x600 box and a 176x144 video, the scales
	 * are 4.545 and 4.167, so the smaller one is used, the video becomes 733x600, and the result
	 * is Rect(33, 0, 766, 600).
	 */
	public Rect getVideoSurfacePosition(int l, int t, int r, int b) {
		float video_width = 176.0f;
		float video_height = 144.0f;
		if (mediaPlayer != null && mediaPlayer.getVideoWidth() > 0) {
			video_width = mediaPlayer.getVideoWidth();
			video_height = mediaPlayer.getVideoHeight();
		} else {
			Console.println("Mediaplayer not yet created - could not get actual video size");
		}
		Console.println("getVideoSurfacePosition() video width=" + video_width + " video_height=" + video_height);
		float scale_x = (float) (r - l) / video_width;
		float scale_y = (float) (b - t) / video_height;
		float min_scale = Math.min(scale_x, scale_y);
		float final_width = video_width * min_scale;
		float final_height = video_height * min_scale;
		int offset_x = l + ((int) (r - l) - (int) final_width) / 2;
		int offset_y = t + ((int) (b - t) - (int) final_height) / 2;
		return new Rect(offset_x, offset_y, offset_x + (int) final_width, offset_y + (int) final_height);
	}

	/**
	 * Binds the player to this view's surface and routes every player event back to this object.
	 * The media controller uses the root activity as its context and is anchored to the custom
	 * anchor view if one was set, otherwise to this view.
	 */
	public void createVideoPlayer() throws IllegalArgumentException, IllegalStateException, IOException {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setDisplay(surfaceHolder);
		mediaPlayer.setScreenOnWhilePlaying(true);
		mediaPlayer.setOnVideoSizeChangedListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		isMediaPrepared = false;
		isVideoSizeKnown = false;
		isPlayerRunning = false;
		isPlayerCompleted = false;
		isPlayerError = false;

		if (mediaControllerEnabled) {
			Re4ctorActivity activity = ReactorController.reactorController.rootActivity;
			createMediaController(activity, mediaControllerAnhorView == null ? this : mediaControllerAnhorView);
		}
	}

	public void createMediaController(Context context, View anchorView) {
		mediaController = new MediaController(context);
		mediaController.setAnchorView(anchorView);
		mediaController.setMediaPlayer(this);
	}

	public void popupMediaController() {
		// The controller is shown only if it exists, is enabled and is not already visible.
		if (mediaController != null && !mediaController.isShowing() && mediaControllerEnabled) {
			mediaController.show();
		}
	}

	public void destroyVideoPlayer() {
		Console.println("destroyVideoPlayer()");
		if (mediaPlayer != null) {
			mediaPlayer.release();
			// Nulling the field lets every other method detect that no player exists after
			// release.
			mediaPlayer = null;
			if (mediaController != null) {
				mediaController.hide();
			}
		}
	}

	/**
	 * Does nothing without a player or while already running. Recording starts just before
	 * playback, and clearing isPlayerCompleted lets isPlaying report true again after a finished
	 * video.
	 */
	public void startVideoPlayer() {
		if (mediaPlayer == null) {
			Console.w("Cannot start media, mediaPlayer is null");
			return;
		}
		if (isPlayerRunning) {
			return;
		}

		if (videoRecorderView != null) {
			videoRecorderView.startRecording();
		}

		mediaPlayer.start();
		isPlayerRunning = true;
		isPlayerCompleted = false;
		popupMediaController();
	}

	public void stopVideoPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
			try {
				// Any failure from the rewind is swallowed, so the recorder is still stopped and
				// the running flag is still cleared.
				mediaPlayer.seekTo(0);
			} catch (Exception e) {
			}
		}
		if (videoRecorderView != null) {
			videoRecorderView.stopRecording();
		}

		isPlayerRunning = false;
	}

	/**
	 * Unlike stopVideoPlayer, this keeps the current position.
	 */
	public void pauseVideoPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
		}
		if (videoRecorderView != null) {
			videoRecorderView.stopRecording();
		}

		isPlayerRunning = false;
	}

	public void setVideo(String data) {
		if (mediaPlayer == null) {
			Console.println("Cannot set video to " + data + " - no mediaPlayer");
			return;
		}
		Console.println("Setting video to " + data);
		try {
			showLoadingMessage();
			if (data.startsWith("file://")) {
				FileInputStream fis = new FileInputStream(data.substring(7));
				Console.println("Setting data source using file descriptor " + fis.toString());
				mediaPlayer.setDataSource(fis.getFD());
				fis.close();
			} else if (data.startsWith("videoinput://")) {
				FileInputStream fis = ReactorVideoRecorderView.getRecordedDataInputStream();
				mediaPlayer.setDataSource(fis.getFD());
				fis.close();
			} else {
				Re4ctorActivity re4ctor_activity = ReactorController.reactorController.rootActivity;
				mediaPlayer.setDataSource(re4ctor_activity, Uri.parse(data));
			}
			mediaPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			showLoadFailedMessage();
		}
	}

	public void setVideo(AssetFileDescriptor data) {
		try {
			Console.println("Setting data source using asset file descriptor");
			showLoadingMessage();
			// The offset and length select the asset's own slice of the file behind the
			// descriptor.
			mediaPlayer.setDataSource(data.getFileDescriptor(), data.getStartOffset(), data.getLength());
			mediaPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			showLoadFailedMessage();
		}
	}

	public void setVideo(FileDescriptor fd) {
		try {
			Console.println("Setting data source using file descriptor " + fd.toString());
			showLoadingMessage();
			mediaPlayer.setDataSource(fd);
			mediaPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			showLoadFailedMessage();
		}
	}

	public void showLoadingMessage() {
		loadMessageTextView.setText(LOADING_TEXT);
		loadMessageView.setVisibility(VISIBLE);
	}

	/**
	 * Shows progress in whole kilobytes; progress 5120 of 20480 bytes displays
	 * "Loading...\n5KB/20KB".
	 */
	public void updateLoadingMessage(int total, int progress) {
		loadMessageTextView.setText(LOADING_TEXT + "\n" + toKb(progress) + "/" + toKb(total));
	}

	public String toKb(int bytes) {
		// Integer division truncates, so 1023 bytes shows as 0KB.
		return Integer.toString(bytes / 1024) + "KB";
	}

	public void showLoadFailedMessage() {
		loadMessageTextView.setText(LOAD_FAILED_TEXT);
		loadMessageView.setVisibility(VISIBLE);
		// Setting the error flag makes a later onError for the same player return without
		// notifying the callback again.
		isPlayerError = true;
		videoViewCallback.onVideoPlayError(this);
	}

	public void hideMessage() {
		loadMessageView.setVisibility(GONE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Console.println("onMeasure: " + widthMeasureSpec + "x" + heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Console.println("onSizeChanged: " + w + "x" + h + " " + oldw + "x" + oldh);
	}

	// MediaPlayerControl

	public boolean canPause() {
		return true;
	}

	public boolean canSeekBackward() {
		return true;
	}

	public boolean canSeekForward() {
		return true;
	}

	public int getAudioSessionId() {
		return 0;
	}

	/**
	 * Computed from the playback position relative to the duration; 30000 ms of 120000 gives 25.
	 * The zero-duration check avoids dividing by zero.
	 */
	public int getBufferPercentage() {
		if (mediaPlayer != null && isMediaPrepared) {
			if (mediaPlayer.getDuration() == 0) {
				return 0;
			}
			return 100 * getCurrentPosition() / mediaPlayer.getDuration();
		}
		return 0;
	}

	public int getCurrentPosition() {
		if (mediaPlayer != null && isMediaPrepared) {
			// Once playback has completed, this reports the full duration.
			if (isPlayerCompleted) {
				return getDuration();
			}
			return mediaPlayer.getCurrentPosition();
		}
		return 0;
	}

	public int getDuration() {
		if (mediaPlayer != null && isMediaPrepared) {
			return mediaPlayer.getDuration();
		}
		return 0;
	}

	public boolean isPlaying() {
		// Derived from this view's own flags rather than asked of the player.
		return isPlayerRunning && !isPlayerCompleted;
	}

	public void pause() {
		pauseVideoPlayer();
	}

	public void seekTo(int pos) {
		if (mediaPlayer != null && isMediaPrepared) {
			mediaPlayer.seekTo(pos);
			// Completion is cleared only when the target is before the end, so seeking to the
			// duration leaves the video marked completed.
			if (pos < getDuration()) {
				isPlayerCompleted = false;
			}
		}
	}

	public void start() {
		startVideoPlayer();
	}

	// MediaPlayer.OnPreparedListener

	public void onPrepared(MediaPlayer mp) {
		Console.println("onPrepared() onDestroyVideoPlaying=" + onDestroyVideoPlaying + " onDestroyMediaPosition="
				+ onDestroyMediaPosition);
		// Whichever of this callback and onVideoSizeChanged arrives second triggers
		// onPreparedAndVideoSizeKnown.
		isMediaPrepared = true;

		if (isVideoSizeKnown) {
			onPreparedAndVideoSizeKnown();
		}
	}

	// MediaPlayer.OnVideoSizeChangedListener

	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Console.println("onVideoSizeChanged() " + width + "x" + height);
		isVideoSizeKnown = true;

		// After prepare, every later size change runs onPreparedAndVideoSizeKnown again.
		if (isMediaPrepared) {
			onPreparedAndVideoSizeKnown();
		}
	}

	// Called once the media is prepared and its video size is known; restores state saved on surface destruction

	public void onPreparedAndVideoSizeKnown() {
		hideMessage();
		requestLayout();
		// When a saved state exists, it takes priority over autostart. For example, a video
		// destroyed at 42000 ms while playing seeks back to 42000 and resumes. A saved position
		// beyond the new duration is not applied. Both markers are reset, so the restore happens
		// only once.
		if (onDestroyMediaPosition != -1) {
			if (onDestroyMediaPosition <= getDuration()) {
				seekTo(onDestroyMediaPosition);
			}
			if (onDestroyVideoPlaying) {
				startVideoPlayer();
			}
			onDestroyVideoPlaying = false;
			onDestroyMediaPosition = -1;
		} else if (autoStartEnabled) {
			startVideoPlayer();
		}
	}

	// MediaPlayer.OnCompletionListener

	public void onCompletion(MediaPlayer mp) {
		// The identity check ignores events from a released player, and the completed flag
		// prevents a second notification for the same finish.
		if (mp == mediaPlayer && !isPlayerCompleted) {
			if (videoRecorderView != null) {
				videoRecorderView.stopRecording();
			}
			isPlayerCompleted = true;
			isPlayerRunning = false;
			popupMediaController();
			videoViewCallback.onVideoFinished(this);
		}
	}

	// MediaPlayer.OnErrorListener

	public boolean onError(MediaPlayer mp, final int what, int extra) {
		// Returning true marks the error as handled, so MediaPlayer does not then call
		// onCompletion. A stale player or a repeated error returns false.
		if (mp == mediaPlayer && !isPlayerError) {
			if (videoRecorderView != null) {
				videoRecorderView.stopRecording();
			}
			isPlayerError = true;
			videoViewCallback.onVideoPlayError(this);
			return true;
		}
		return false;
	}

	/**
	 * Receives this view's lifecycle events: a player being created, a load or playback error, and
	 * playback reaching the end.
	 */
	public interface VideoViewCallback {

		public void onVideoPlayerInitialized(ReactorVideoView videoView);

		public void onVideoPlayError(ReactorVideoView videoView);

		public void onVideoFinished(ReactorVideoView videoView);
	}

	/**
	 * Replaces any earlier recorder view. The new one is added last, so it draws over the video,
	 * and onLayout places it above the video rectangle.
	 */
	public void setVideoRecorderView(ReactorVideoRecorderView videoRecorderView) {
		if (this.videoRecorderView != null) {
			removeView(this.videoRecorderView);
		}
		this.videoRecorderView = videoRecorderView;
		videoRecorderView.setCenterCameraViewEnabled(false);
		addView(this.videoRecorderView);
	}

	public SurfaceHolder getSurfaceHolder() {
		return surfaceHolder;
	}

	public View getMediaControllerAnchorView() {
		return mediaControllerAnhorView;
	}

	public ReactorVideoRecorderView getVideoRecorderView() {
		return videoRecorderView;
	}

	public boolean isAutoStartEnabled() {
		return autoStartEnabled;
	}

	public boolean isMediaControllerEnabled() {
		return mediaControllerEnabled;
	}

	public void setAutostart(boolean autoStartEnabled) {
		this.autoStartEnabled = autoStartEnabled;
	}

	public void setMediaControllerAnchorView(View mediaControllerAnhorView) {
		this.mediaControllerAnhorView = mediaControllerAnhorView;
	}

	public void setMediaControllerEnabled(boolean mediaControllerEnabled) {
		this.mediaControllerEnabled = mediaControllerEnabled;
	}
}

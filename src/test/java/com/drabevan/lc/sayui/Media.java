package com.drabevan.lc.sayui;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.drabevan.lc.AppHarness;
import com.drabevan.say.ui.controllers.SayUIReactorVideoView;
import com.drabevan.say.ui.controllers.SayUIViewController;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;


/** Test helpers for the media jobs. */
final class Media {

	private Media() {
	}

	/** Taps the image question's add tile, then this entry of its source dialog; returns the intent sent to the other app. */
	static Intent choose(AppHarness app, SayUIViewController screen, String entry) {
		// The user has allowed the camera and storage before.
		shadowOf(app.controller.get().getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
				android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO);
		View tile = clickable(screen.rootView.findViewById(com.drabevan.say.ui.R.id.photo_grid));
		tile.performClick();
		AppHarness.idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null || !dialog.isShowing()) { // a single source and no instructions: it opens at once
			return shadowOf(app.controller.get()).getNextStartedActivityForResult().intent;
		}
		android.widget.ListView list = dialog.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (entry.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				shadowOf(dialog).clickOnItem(i);
				AppHarness.idle();
				return shadowOf(app.controller.get()).getNextStartedActivityForResult().intent;
			}
		}
		throw new AssertionError("no dialog entry " + entry);
	}

	private static View clickable(View v) {
		if (v == null) return null;
		if (v.hasOnClickListeners()) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = clickable(((ViewGroup) v).getChildAt(i));
				if (f != null) return f;
			}
		}
		return null;
	}

	/** The media host of a video question (by object id): the thumbnail frame of the clip its screen writes, and a 1 s length. */
	static void clip(AppHarness app, String objectId) {
		String clip = app.controller.get().getFileStreamPath("video" + objectId + ".mp4").getAbsolutePath();
		ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
		ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
		ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
		ShadowMediaMetadataRetriever.addFrame(clip, 500000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/**
	 * Taps the video question's play control. If the player comes up, the system gives it its surface, the clip plays for
	 * its second, and the surface goes with the player the screen removes at the end. True if the tap played the clip to its end.
	 */
	static boolean playToEnd(SayUIViewController screen) {
		screen.rootView.findViewById(com.drabevan.say.ui.R.id.play_video).performClick();
		AppHarness.idle();
		SayUIReactorVideoView video = Screens.find(screen.rootView, SayUIReactorVideoView.class);
		if (video == null) return false;
		SurfaceView surface = Screens.find(video, SurfaceView.class);
		for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(surface.getHolder());
		boolean playing = video.isPlaying();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		if (video.getParent() != null) return false;
		for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) c.surfaceDestroyed(surface.getHolder());
		return playing;
	}
}

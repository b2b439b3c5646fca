package com.drabevan.lc.sayui;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.drabevan.lc.AppHarness;
import com.drabevan.say.ui.controllers.SayUIViewController;

import org.robolectric.shadows.ShadowAlertDialog;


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
}

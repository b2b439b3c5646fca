/*
 * Notifies a listener once an audio controller has stopped and measured a recording.
 */
package com.dorvovik.ui.controller;

public interface AudioInputCallback {
	public void onAudioCaptured(AudioInputViewController controller);
}

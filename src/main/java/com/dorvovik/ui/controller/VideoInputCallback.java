/*
 * Lets a listener react when a VideoInputController stops recording.
 */
package com.dorvovik.ui.controller;

public interface VideoInputCallback 
{
	public void onVideoRecorded(VideoInputController videoInputController);
}

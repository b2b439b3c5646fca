/*
 * Drives a video recorder view for a VideoInput content object through start, stop and upload
 * command targets. Only the commands that fit the recorder's current state are shown. Recording
 * state lives in the ReactorVideoRecorderView made in createContentView, and updateCommands
 * rereads it after each start or stop. While the view is shown, the screen orientation is locked
 * to landscape for the back camera or portrait for the front camera, and it is reset when the view
 * goes away. Recorded bytes are either sent directly through the section or wrapped in an
 * AnswerPacket by getAnswerPacket.
 */
package com.dorvovik.ui.controller;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dorvovik.Console;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.VideoInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.ui.view.ReactorVideoRecorderView;

public class VideoInputController extends Re4ctorViewController implements InputViewController
{
	private VideoInputCallback videoInputCallback;
	private ReactorVideoRecorderView videoView;

	public final static String REC_START_ERROR = "Could not start video recorder";
	public final static String UPLOAD_START_ERROR = "Could not start video upload";
	
	public VideoInputController()
	{
	}
	
	public View createContentView()
	{
		videoView = new ReactorVideoRecorderView(ReactorController.reactorController.rootActivity, getVideoInput().useFrontFacingCamera());
		updateCommands();
		
		return videoView;  
	}

	public VideoInput getVideoInput()
	{
		return (VideoInput)contentObject;
	}
	
	
	public void revalidate()
	{
		super.revalidate();
	}


	
	/**
	 * Targets are matched by prefix, so any target beginning with __start, __stop or __upload is
	 * handled here. A failed start only shows a toast, and command visibility is still refreshed
	 * afterwards.
	 */
	public void invokeTarget(String target) 
	{
		if (target.startsWith("__start"))
		{
			boolean started = videoView.startRecording();
			if (started == false)
			{
				Toast.makeText(getContext(), REC_START_ERROR, Toast.LENGTH_SHORT).show();
			}
			
			updateCommands();
		}
		else if (target.startsWith("__stop"))
		{
			videoView.stopRecording();
			// The callback runs after stopRecording has returned, so the recorder is already
			// stopped when the listener is told.
			if (videoInputCallback != null)
				videoInputCallback.onVideoRecorded(this);
			
			updateCommands();
		}
		else if (target.startsWith("__upload"))
		{
			// An ongoing recording is stopped first, so the data is read from a stopped recorder.
			if (videoView.isRecording())
				videoView.stopRecording();
			uploadData();
		}
		
		
		else
			super.invokeTarget(target);
		
	}
	

	public void viewWillAppear()
	{
		super.viewWillAppear();
		
		boolean frontFacingEnabled = videoView.isFrontFacingCameraEnabled();
		
		setOrientationLock(frontFacingEnabled);
	}
	
	public void viewWillDisappear()
	{
		super.viewWillDisappear();

		ReactorController.reactorController.getRootActivity().resetToInitialRequestedOrientation();
	}
	
	
	public static void setOrientationLock(boolean frontFacingEnabled)
	{
		// back camera locks to landscape, front camera to portrait
		if (frontFacingEnabled == false)
		{
			ReactorController.reactorController.getRootActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else
		{
			ReactorController.reactorController.getRootActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	public void setupCommands()
	{
		super.setupCommands();
	}
	
	public void updateCommands()
	{
		if (videoView != null)
		{
			// Start shows only when the recorder is neither recording nor finished, stop only
			// while recording, and upload only once a recording has finished. Start therefore
			// stays hidden while isRecordingFinished is true.
			setTargetCommandVisible("__start", !videoView.isRecording() && !videoView.isRecordingFinished());
			setTargetCommandVisible("__stop", videoView.isRecording());
			setTargetCommandVisible("__upload", videoView.isRecordingFinished());
		}
	}
	
	public void setTargetCommandVisible(String target, boolean visible)
	{
		// A target with no matching button is ignored. Hidden buttons use GONE, so they take no
		// layout space.
		Button button = super.getCommandButtonContainingTarget(target);
		if (button != null)
		{
			if (visible)
				button.setVisibility(View.VISIBLE);
			else
				button.setVisibility(View.GONE);
		}
	}	

	public void uploadData()
	{
		VideoInputController.uploadData(this.videoView, getContext(), this.reactorSection, getVideoInput());
	}
	
	/**
	 * Any exception from reading or sending the data is caught, printed and shown in a toast with
	 * its message, so a failed upload never propagates to the caller.
	 */
	public static void uploadData(ReactorVideoRecorderView recorderView, Context context, ReactorSection section, VideoInput inputObject)
	{
		try
		{
			byte[] data = recorderView.getRecordedData();
			
			Toast.makeText(context, "Uploading " + data.length + " bytes of video data", Toast.LENGTH_SHORT).show();
			if (data != null)
				section.sendAnswer(inputObject, data, "");
		}
		catch(Exception ioe)
		{
			ioe.printStackTrace();
			
			Toast.makeText(context, UPLOAD_START_ERROR + "\n" + ioe.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	

	/**
	 * Returns null when reading the recorded data throws, and getAnswerPacket then returns null as
	 * well.
	 */
	public byte[] getVideoData()
	{
		try
		{
			return videoView.getRecordedData();
		}
		catch (Exception e) 
		{
			Console.println("Could not get video data", e);
		}
		return null;
		
	}
	
	public static void deleteTempFiles()
	{
		ReactorVideoRecorderView.deleteTempFiles();
	}
	
	

	public AnswerPacket getAnswerPacket()
	{
		byte[] data = getVideoData();
		if (data != null)
		{
			// 35 is the video file answer type
			return new AnswerPacket(35, this.getSection().getId(), this.getObject().getObjectId(), data, ReactorVideoRecorderView.getOutputFormat());
		}
		
		return null;
	}
	
	/**
	 * Video answers are not restored, so this method does nothing.
	 */
	public void setInitialValueFromAnswerPacket(AnswerPacket answer)
	{
		
	}

	public void setVideoInputCallback(VideoInputCallback videoInputCallback) 
	{
		this.videoInputCallback = videoInputCallback;
	}

	public boolean validateAnswer(boolean notify) 
	{
		// Every recording is accepted without any check.
		return true;
	}
}

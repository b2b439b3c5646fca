/*
 * Records microphone audio into one fixed private app file as 3GPP with AMR-NB encoding, plays it
 * back, and sends its bytes as an answer. Two fields carry the state: a non-null mediaRecorder
 * means a recording is running, and recordedSize > 0 means a finished clip exists. invokeTarget
 * maps command targets ("__start", "__stop", "__upload", "__play", "__new") onto these steps.
 * After each step, updateCommands shows only the buttons that fit the current state, and
 * setInfoTextFromAttribute shows the matching styled status text. startRecording must come before
 * stopRecording, which closes the file, measures it and fires the optional AudioInputCallback. The
 * file name and the static helpers are shared by every instance.
 */
package com.dorvovik.ui.controller;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.content.AudioInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.view.ReactorTextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioInputViewController extends Re4ctorViewController {
	
	public static final String UPLOAD_START_ERROR = "Could not start audio upload";
	public static final String REC_START_ERROR = "Could not start audio recorder";
	public static final String REC_STOP_ERROR = "Could not stop audio recorder";
	/**
	 * Status line; its text comes from style attributes and may contain a "$size" placeholder.
	 */
	private ReactorTextView infoTextView;
	/**
	 * Opened with MODE_PRIVATE and no append flag, so each new recording replaces the previous
	 * clip in the app's files directory.
	 */
	public static final String REC_DATA_FILENAME = "rec_audio_tmp.3gp";
	/**
	 * Non-null only between a successful start and stop; isRecording relies on this.
	 */
	private MediaRecorder mediaRecorder;
	
	private MediaPlayer mediaPlayer;
	/**
	 * Kept open while playing because MediaPlayer reads through its file descriptor;
	 * stopMediaPlayer closes it.
	 */
	private FileInputStream mediaPlayerFileInputStream;
	private FileOutputStream recordingOutputStream;
	/**
	 * -1 means no clip; otherwise the file length in bytes after stopping. A zero-length file
	 * still counts as not finished.
	 */
	private long recordedSize = -1;
	private AudioInputCallback audioCallback = null;
	
	/**
	 * Builds a single text view styled from "txt-font" and "txt-clr". infoTextView must be
	 * assigned before setInfoTextFromAttribute runs, because setInfoText dereferences it.
	 */
	public View createContentView() {
		LinearLayout container = new LinearLayout(getContext());
		container.setOrientation(LinearLayout.VERTICAL);
		
		String styleClass = getStyleClass();
		ReactorTextView rtxt = new ReactorTextView(getContext());
		rtxt.setPadding(10, 10, 10, 10);
		
		TextProperties props = reactorSection.getStyleFont("txt-font", styleClass, new TextProperties());
		props.setTextColor(reactorSection.getStyleColor("txt-clr", styleClass, Color.BLACK));
		rtxt.setTextProperties(props);
		container.addView(rtxt);
			
	    infoTextView = rtxt;
	    setInfoTextFromAttribute("arec-ready-txt");
		updateCommands();
		return container;
	}
	
	
	public AudioInput getAudioInput() {
		return (AudioInput) contentObject;
	}

	
	public void revalidate() {
		super.revalidate();
	}
	
	/**
	 * Configures the recorder in the order MediaRecorder requires: source, format, encoder,
	 * output, prepare, start. On any failure it releases and nulls the recorder, so isRecording
	 * becomes false again, closes the file and returns false.
	 */
	public boolean startRecording() {
		
		Console.println("startRecording()");
		try {
			
			// Resets the size first so an earlier clip stops counting as finished while the new
			// one records.
			recordedSize = -1;
			recordingOutputStream = Re4ctorApplication.currentApp.openFileOutput(REC_DATA_FILENAME,Context.MODE_PRIVATE);
			
			mediaRecorder = new MediaRecorder();
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			// The recorder writes through this stream's descriptor, so the stream must stay open
			// until the recorder is stopped.
			mediaRecorder.setOutputFile(recordingOutputStream.getFD());
			mediaRecorder.prepare();
			mediaRecorder.start();
		}
		catch(Exception e) {
			Console.println("Could not start recording", e);
			if (mediaRecorder != null) {
				mediaRecorder.release();
				mediaRecorder = null;
			}
			closeOutputFile();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Does nothing unless a recording is running. The recorder is stopped and released before the
	 * stream is closed, so the file is complete when its length is read.
	 */
	public void stopRecording() {
		Console.println("stopRecording()");
		
		if (mediaRecorder == null) {
			return;
		}
		
		setInfoTextFromAttribute("arec-stopping-txt");
		try {
			mediaRecorder.stop();
			mediaRecorder.release();
			mediaRecorder = null;
			closeOutputFile();
			File recF = Re4ctorApplication.currentApp.getFileStreamPath(REC_DATA_FILENAME);
			Console.println("fileStreamPath: " + recF.getAbsolutePath());
			// If the file is missing, recordedSize stays -1 and no clip is considered finished.
			if (recF.exists()) {
				recordedSize = recF.length();
			}
			
			// Runs after recordedSize is set, so the listener already sees isRecordingFinished()
			// for a non-empty clip.
			if (audioCallback != null) {
				audioCallback.onAudioCaptured(this);
			}
			
			setInfoTextFromAttribute("arec-recorded-txt");
			
		}
		catch(Exception e) {
			// The recorder is released and nulled when stop() throws, so isRecording() is false
			// after this.
			Console.println("Could not stop recording", e);
			if (mediaRecorder != null) {
				mediaRecorder.release();
				mediaRecorder = null;
			}
			closeOutputFile();
			Toast t = Toast.makeText(getContext(), REC_STOP_ERROR, Toast.LENGTH_SHORT);
			t.show();
		}		
	}
	
	/**
	 * Can be called repeatedly; a null stream is skipped, and close errors are only printed.
	 */
	public void closeOutputFile() {
		try {
			if (recordingOutputStream != null) {
				recordingOutputStream.close();
			}
			recordingOutputStream = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Targets are matched by prefix, so "__start" also matches longer ids that begin with it.
	 * Every target except "__new" is also passed on to super.invokeTarget.
	 */
	public void invokeTarget(String targetId) {
		if (targetId.startsWith("__start")) {
			boolean started = startRecording();
			if (!started) {
				Toast t = Toast.makeText(getContext(), REC_START_ERROR, Toast.LENGTH_SHORT);
				t.show();
			}
			else {
				setInfoTextFromAttribute("arec-recording-txt");
			}
			updateCommands();
			
			
		}
		else if (targetId.startsWith("__stop")) {
			stopRecording();
			updateCommands();
		}
		else if (targetId.startsWith("__upload")) {
			// Stops a running recording first, so the file is complete and measured before its
			// bytes are read.
			if (isRecording()) {
				stopRecording();
			}
			
			stopMediaPlayer();
			
			uploadData();
			
			
		}
		
		// Plays only when a finished clip exists. Each play discards the previous player and opens
		// a fresh stream on the file; errors are only printed.
		if (targetId.startsWith("__play") && this.isRecordingFinished()) {
			try {
				stopMediaPlayer();
				if (mediaPlayer != null) {
					mediaPlayer.release();
					mediaPlayer = null;
				}
				mediaPlayerFileInputStream = getRecordedDataInputStream();
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(mediaPlayerFileInputStream.getFD());
				mediaPlayer.prepare();
				mediaPlayer.start();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		// Clears the finished state without deleting the file, so the commands return to the
		// "start" state.
		if (targetId.startsWith("__new")) {
			setInfoTextFromAttribute("arec-ready-txt");
			recordedSize = -1;
			stopMediaPlayer();
			updateCommands();
		}
		else {
			super.invokeTarget(targetId);
		}
		
		
	}
	
	
	/**
	 * Stops playback only if it is playing. The player is not released here; the next "__play"
	 * releases it. Errors from closing the stream are ignored.
	 */
	public void stopMediaPlayer() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		
		try {
			if (mediaPlayerFileInputStream != null) {
				mediaPlayerFileInputStream.close();
			}
			
		}
		catch(Exception e) {
			
		}
		
	}


	public void viewWillAppear() {
		super.viewWillAppear();
	}
	
	public void viewWillDisappear() {
		super.viewWillDisappear();
		// Playback stops when the view is hidden.
		stopMediaPlayer();
	}
	
	public void setupCommands() {
		super.setupCommands();
		
	}
	
	/**
	 * Resulting states: with no clip and no recording, only start shows; while recording, only
	 * stop shows; once a clip is finished, upload, new, play and "upload_cmd" show.
	 */
	public void updateCommands() {
		
		
		setTargetCommandVisible("__start", !isRecording() && !isRecordingFinished());
		setTargetCommandVisible("__stop", isRecording());
		setTargetCommandVisible("__upload", isRecordingFinished());
		setTargetCommandVisible("__new", isRecordingFinished());
		setTargetCommandVisible("__play", isRecordingFinished());
		setCommandVisible("upload_cmd", isRecordingFinished());
	}
	
	/**
	 * A target with no button is ignored. GONE also removes the button from the layout, not just
	 * from sight.
	 */
	public void setTargetCommandVisible(String target, boolean visible) {
		
		Button b = super.getCommandButtonContainingTarget(target);
		
		if (b != null) {
			if (visible) {
				b.setVisibility(View.VISIBLE);
			}
			else {
				b.setVisibility(View.GONE);
			}
		}
	}

	public void setInfoTextFromAttribute(String attribute) {
		String txt = getInfoTextAttribute(attribute);
		// The regex escapes "$" to match the literal "$size" and inserts whole kilobytes using
		// integer division. For example, 5000 bytes gives "4", and -1 gives "0".
		txt = txt.replaceAll("\\$size", Long.toString(recordedSize/1024));
		this.setInfoText(txt);
	}
	
	public void setInfoText(String txt) {
		infoTextView.setText(txt);
	}
	
	/**
	 * Each known attribute has a built-in default used when the style sets none; any other
	 * attribute defaults to "".
	 */
	private String getInfoTextAttribute(String attribute) {
		if (attribute.equals("arec-ready-txt")) {
			return reactorSection.getStyleString(attribute, this.getStyleClass(), "Press 'Record' to start recording");
		}
		
		if (attribute.equals("arec-recording-txt")) {
			return reactorSection.getStyleString(attribute, this.getStyleClass(), "Recording...");
		}
		
		if (attribute.equals("arec-stopping-txt")) {
			return reactorSection.getStyleString(attribute, this.getStyleClass(), "Stopping...");
		}
		
		if (attribute.equals("arec-recorded-txt")) {
			return reactorSection.getStyleString(attribute, this.getStyleClass(), "Audio clip recorded. ($sizeKB)");
		}
		
		if (attribute.equals("arec-playing-txt")) {
			return reactorSection.getStyleString(attribute, this.getStyleClass(), "Playing...");
		}
		
		if (attribute.equals("arec-uploading-txt")) {
			return reactorSection.getStyleString(attribute, this.getStyleClass(), "Uploading...");
		}
		
		return reactorSection.getStyleString(attribute, this.getStyleClass(), "");
	}
	
	/**
	 * Throws FileNotFoundException when no recording file exists yet.
	 */
	public static FileInputStream getRecordedDataInputStream() throws FileNotFoundException {
		return Re4ctorApplication.currentApp.openFileInput(REC_DATA_FILENAME);
	}
	
	/**
	 * Failures are ignored, so calling this with no file present has no effect.
	 */
	public static void deleteTempFiles() {
		try {
			Re4ctorApplication.currentApp.deleteFile(REC_DATA_FILENAME);
		}
		catch(Exception e) {
			
		}
	}

	
	/**
	 * Reads the whole file into memory in 4 KB chunks. For example, a 10,000-byte file takes reads
	 * of 4096, 4096 and 1808 bytes, then the loop ends on -1.
	 */
	public byte [] getRecordedData() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte [] buff = new byte[4096];
		FileInputStream fis = getRecordedDataInputStream();
		int read = 0;
		do {
			read = fis.read(buff);
			if (read != -1) {
				baos.write(buff, 0, read);
			}
		}
		while(read != -1);
		
		byte [] data = baos.toByteArray();
		return data;
	}
	
	public void uploadData() {
		try {
			byte [] data = getRecordedData();
			if (data != null) {
				// The section sends the bytes; the status then switches to the uploading text. A
				// read failure shows a toast that includes the exception message.
				reactorSection.sendAnswer(getAudioInput(), data, "");	
			}
		
			setInfoTextFromAttribute("arec-uploading-txt");
		}
		catch(Exception e) {
			e.printStackTrace();
			Toast t = Toast.makeText(this.getContext(), UPLOAD_START_ERROR+"\n"+e.getMessage(), Toast.LENGTH_SHORT);
			t.show();
		}
	}
	
	/**
	 * Wraps the recorded bytes with the section id, the object id and MIME type "audio/3gpp".
	 * Returns null if the file cannot be read.
	 */
	public AnswerPacket getAnswerPacket() {
		try {
			byte [] data = getRecordedData();
			if (data == null) return null;
			AnswerPacket ap = new AnswerPacket(36, getSection().getId(), getObject().getObjectId(), data, "audio/3gpp");
			return ap;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public boolean isRecording() {
		return mediaRecorder != null;
	}
	
	/**
	 * Requires a strictly positive byte count, so an empty file does not count as recorded.
	 */
	public boolean isRecordingFinished() {
		return (recordedSize > 0);
	}


	public void setAudioInputCallback(AudioInputCallback audioInputCallback) {
		audioCallback = audioInputCallback;
	}
	
}

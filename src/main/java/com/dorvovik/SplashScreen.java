/*
 * Tracks loading progress and a loading message for a splash screen, with static defaults for
 * delay, screen size and skipping; run calls loadController, and the other hooks have empty
 * bodies.
 */
package com.dorvovik;

import java.util.Timer;

public class SplashScreen {
	public static final int DEFAULT_SPLASH_SCREEN_DELAY = 500;
	public static final int UPDATE_DELAY = 200;

	private String loadingMessage;
	private int loadingProgress;
	private int timeoutCount;
	
	public static int screenWidth = 320;
	public static int screenHeight = 480;
	
	private Timer splashTimer = null;
	private boolean hasOfflineSection = false;
	private boolean isControllerLoaded = false;	
	
	/**
	 * Created when the class loads, and replaced by each later constructor call, so it always
	 * points at the newest instance.
	 */
	public static SplashScreen currentSplash = new SplashScreen();
	
	public SplashScreen() {
		currentSplash = this;
	}

	/**
	 * Progress only rises: at 40, setProgress(30) keeps 40 and setProgress(60) stores 60, and the
	 * message id is forwarded either way.
	 */
	public void setProgress(int progress, String messageId) {
		if(progress > loadingProgress)
			loadingProgress = progress;		
		
		setMessageById(messageId);
	}

	public void setProgress(int progress) {
		if(progress > loadingProgress)
			loadingProgress = progress;		
	}
	
	public void setMessageById(String messageId) {
		// can be overridden to update the message by id
	}
	
	/**
	 * Compares the new message with the previous one and counts two nulls as equal.
	 */
	public void setMessage(String message) {
		String oldMessage = loadingMessage;
		loadingMessage = message;
		
		if(oldMessage == null && message == null) return;

		if(oldMessage != null && message != null)
			if(oldMessage.equals(message)) return;		
	}
	
	public void timeout() {
		
	}
	
	public void run() {
		loadController();		
	}


	public void loadController() {
	}

	public void dispose() {         
	}

	public int getProgress() { 
		return loadingProgress;
	}
	
	public static boolean shouldSkipSplash() { 
		return false;
	}
	
	public static int getSplashTimeout() {
		return DEFAULT_SPLASH_SCREEN_DELAY;
	}
}

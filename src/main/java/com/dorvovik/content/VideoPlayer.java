/*
 * Reads a video player from the stream (commands, title, video, style, default command,
 * properties) and exposes its playback options through named properties. setField lets the title
 * and video be replaced after loading.
 */
package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

public class VideoPlayer extends DisplayableObject{
	public static final String PROPERTY_FULLSCREEN = "fullscreen";
	public static final String PROPERTY_AUTOSTART = "autostart";
	public static final String PROPERTY_ON_FINISHED_EVENT_TARGET = "on-finished";
	public static final String PROPERTY_SHOW_AFTER_FINISH = "show-after-finish";
	public static final String PROPERTY_MEDIACONTROLS = "mediacontrols";
	
	public static final String TARGET_MACRO_START = "__start";
	public static final String TARGET_MACRO_STOP = "__stop";
	public static final String TARGET_MACRO_PAUSE = "__pause";

	public String playerTitle;
	public String playerVideo;

	@Override
	public int getObjectType() {
		return 18;
	}

	public VideoPlayer(DataInputWrapper in) {
		super(in);

		super.readCommands(in);
		playerTitle = in.readUTF();
		playerVideo = in.readUTF();
		super.setStyle(in.readUTF());
		defaultCommand = in.readUTF();
		super.readPropertiesSafe(in);
	}
	
	/**
	 * Only the "video" and "title" keys update local fields, and a null value becomes the empty
	 * string; every key is passed to the superclass first.
	 */
	public void setField(String key, String val){
		super.setField(key, val);
		if( key.equals("video")){
			if(val == null)
				playerVideo = "";
			else
				playerVideo = val;
		}
		if( key.equals("title")){
			if(val == null)
				playerTitle = "";
			else
				playerTitle = val;
		}

	}
	
	/**
	 * Fullscreen is off unless the property enables it, while autostart and media controls below
	 * are on unless the property disables them.
	 */
	public boolean isFullscreenEnabled() {
		return getBooleanProperty(PROPERTY_FULLSCREEN, false);
	}
	
	public boolean isAutostartEnabled() {
		return getBooleanProperty(PROPERTY_AUTOSTART, true);
	}
	
	/**
	 * Returns the raw "on-finished" property as the target to fire when playback ends.
	 */
	public String getOnFinsihedTarget(){
		return getProperty(PROPERTY_ON_FINISHED_EVENT_TARGET);
	}
	/**
	 * Command ids listed in the "show-after-finish" property, returned as an array.
	 */
	public String[] getShowAfterFinishCommandIds(){
		return getPropertyArray(PROPERTY_SHOW_AFTER_FINISH);
	}
	public boolean isMediaControlsEnabled(){
		return getBooleanProperty(PROPERTY_MEDIACONTROLS, true);
	}
}

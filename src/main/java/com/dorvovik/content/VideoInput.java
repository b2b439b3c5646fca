/*
 * Reads a video capture input from the stream: commands, a label, a size limit, a primary media
 * locator and a counted list of alternative locators, then style, default command and properties.
 * The primary locator decides whether the front camera is used.
 */
package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

public class VideoInput extends DisplayableObject{
	public static final String MACRO_SKIP_CMD = "skip_cmd";
	public static final String MACRO_NEXT_CMD = "next_cmd";
	
	public static final String FRONT_CAMERA_IDENTIFIER = "capture://devcam1";
	
	
	public static final String TARGET_MACRO_START = "__start";
	public static final String TARGET_MACRO_STOP = "__stop";
	public static final String TARGET_MACRO_UPLOAD = "__upload";
	public static final String TARGET_MACRO_SWITCH_CAMERA = "__switch_camera";
	public static final String TARGET_MACRO_PREVIOUS = "__gotoprevious";
	public static final String TARGET_MACRO_NEXT = "__gotonext";
	public static final String TARGET_MACRO_NEW = "__new";


	public String inputLabel;
	public int sizeLimit;
	public String mediaLocator;
	public String altLocators[];



	
	@Override
	public int getObjectType() {
		return 16;
	}

	public VideoInput(DataInputWrapper in) {
		super(in);
		super.readCommands(in);
		// The label is stored in inputLabel and also set as the displayed title.
		setTitle(inputLabel = in.readUTF());
		sizeLimit = in.readInt();
		mediaLocator = in.readUTF();
		// The count is read as a short and the array is sized to it exactly; a count of 0 gives an
		// empty array.
		int altLocatorsCount = in.readShort();
		altLocators = new String[altLocatorsCount];
		for(int i=0; i<altLocators.length; i++){
			altLocators[i] = in.readUTF();
		}
		super.setStyle(in.readUTF());
		defaultCommand = in.readUTF();
		super.readPropertiesSafe(in);
	}
	
	public boolean useFrontFacingCamera(){
		// Substring match, so a locator that carries extra text around the front-camera identifier
		// still selects the front camera.
		return mediaLocator.contains(VideoInput.FRONT_CAMERA_IDENTIFIER);
	}
}

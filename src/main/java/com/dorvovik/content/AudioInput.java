/*
 * Reads an audio input object from the stream: commands, label, size limit, media locator, a
 * count-prefixed list of alternative locators, style, default command and optional properties, in
 * that order. The TARGET_MACRO constants name actions a script can run on it, and 19 is its object
 * type.
 */
package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

public class AudioInput extends DisplayableObject {
	public static final String	TARGET_MACRO_NEW	= "__new";
	public static final String	TARGET_MACRO_START	= "__start";
	public static final String	TARGET_MACRO_STOP	= "__stop";
	public static final String	TARGET_MACRO_UPLOAD	= "__upload";
	public static final String	TARGET_MACRO_PLAY	= "__play";

	public String		inputLabel;
	public int			sizeLimit;
	public String		mediaLocator;
	public String[]		altLocators;

	public AudioInput(final DataInputWrapper in) {
		super(in);

		super.readCommands(in);
		this.inputLabel = in.readUTF();
		this.sizeLimit = in.readInt();
		this.mediaLocator = in.readUTF();
		// A short count comes before the list, and a count of 0 gives an empty array.
		altLocators = new String[in.readShort()];
		for (int i = 0; i < altLocators.length; i++) {
			altLocators[i] = in.readUTF();
		}
		setStyle(in.readUTF());
		this.defaultCommand = in.readUTF();

		readPropertiesSafe(in);
	}

	@Override
	public int getObjectType() {
		return 19;
	}
}

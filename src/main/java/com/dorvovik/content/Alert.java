/*
 * Reads an alert from the server stream in the order title, text, type, timeout, image, commands,
 * default command; this order must match the sender. The type constants list the values alertType
 * is meant to take, and object type 22 identifies the class.
 */
package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

public class Alert extends DisplayableObject {
	public static final String ALERT_TYPE_CONFIRMATION = "confirmation";
	public static final String ALERT_TYPE_ERROR = "error";
	public static final String ALERT_TYPE_INFO = "info";
	public static final String ALERT_TYPE_WARNING = "warning";
	public static final String ALERT_TYPE_ALARM = "alarm";

	public int alertTimeout;
	public String alertTitle;
	public String alertText;
	public String alertType;
	public String alertImage;

	public Alert(DataInputWrapper in) {
		super(in);
		alertTitle = in.readUTF();
		alertText = in.readUTF();
		alertType = in.readUTF();
		alertTimeout = in.readInt();
		alertImage = in.readUTF();
		super.readCommands(in);
		defaultCommand = in.readUTF();
	}

	@Override
	public int getObjectType() {
		return 22;
	}

}

/*
 * Reads a countdown's date, texts, end target and hide timeout from a stream in a fixed order that
 * must match the writer.
 */
package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

public class Countdown extends ContentObject {
	public long countdownDate;
	public String countdownInfo;
	public String endInfo;
	public String infoDays;
	public String infoDay;
	public String endTarget;
	/**
	 * Not read from the stream; starts at Long.MAX_VALUE.
	 */
	public long lastUpdate = Long.MAX_VALUE;
	public int hideTimeout = -1;
	public Countdown(DataInputWrapper in) {
		super(in);
		countdownDate = in.readLong();
		countdownInfo = in.readUTF();
		endInfo = in.readUTF();
		infoDays = in.readUTF();
		infoDay = in.readUTF();
		endTarget = in.readUTF();
		hideTimeout = in.readInt();
	}
	public int getObjectType() {
		return ContentObject.TYPE_COUNTDOWN;
	}
}

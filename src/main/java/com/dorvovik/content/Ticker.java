/*
 * Reads a ticker (object type 23) from the stream: base content fields first, then its text and an
 * integer timeout.
 */
package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

public class Ticker extends ContentObject {
	public String tickerText;
	public int tickerTimeout;
	

	@Override
	public int getObjectType() {
		return 23;
	}

	public Ticker(DataInputWrapper in) {
		super(in);
		tickerText = in.readUTF();
		tickerTimeout = in.readInt();
	}
	

		
}

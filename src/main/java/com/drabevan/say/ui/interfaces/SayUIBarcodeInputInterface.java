/*
 * Barcode question contract: converts raw bytes into a scaled bitmap rotated by a degree value,
 * exposes a Timer, and returns initial barcode values as an array.
 */
package com.drabevan.say.ui.interfaces;

import android.graphics.Bitmap;

import java.util.Timer;

public interface SayUIBarcodeInputInterface  extends SayUIQuestionInterface{

	public Bitmap createScaledRotatedBitmap(byte[] data,float degree);

	public Timer getTimer();

	public Object getAnswer(String translated_question_text,
                String question_id);
	public String[] getInitialBarcodeValueFromAnswerPacket();
}

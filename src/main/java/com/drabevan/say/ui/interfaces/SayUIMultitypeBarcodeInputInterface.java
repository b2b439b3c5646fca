/*
 * Question contract combining multiple item types with barcode scanning. It exposes JSONObject
 * items, OK and no-barcode command texts, a Timer, and byte-to-rotated-bitmap conversion like
 * SayUIBarcodeInputInterface.
 */
package com.drabevan.say.ui.interfaces;

import android.graphics.Bitmap;

import java.util.List;
import java.util.Timer;

import org.json.JSONObject;

public interface SayUIMultitypeBarcodeInputInterface extends SayUIQuestionInterface{

	public String getInitialState();

    public List<JSONObject> getItemList();

    /**
     * Returns a String here, while SayUIInterface's getCompiledText returns a CharSequence.
     */
    public String getCompiledText(String orig_text);

    public String getOkCmdText();

    public Timer getTimer();

    public String getNoBarcodeCmdText();

    public boolean isOptionalResponse();

    public String getScanditNotEnabledText();

	public Bitmap createScaledRotatedBitmap(byte[] data, float degree);

}

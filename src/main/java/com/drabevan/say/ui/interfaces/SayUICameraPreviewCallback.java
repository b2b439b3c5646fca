/*
 * Callbacks from a camera preview: surface size changes, captured picture bytes from
 * android.hardware.Camera, configuration changes, and byte-to-bitmap conversion.
 */
package com.drabevan.say.ui.interfaces;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.widget.ImageView;

public interface SayUICameraPreviewCallback {

	public ImageView getImagePreview();
	/**
	 * Both size pairs list the height before the width.
	 */
	public void onCameraSurfaceViewSizeChanged(int old_height, int old_width, int new_height, int new_width);
	public void onPictureTaken(byte[] data, Camera camera);
	public void onConfigurationChanged(Configuration newConfig);
	public Bitmap createScaledRotatedBitmap(byte[] data); 
	
}

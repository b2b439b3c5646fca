/*
 * Camera preview operations implemented by CameraPreview and CameraPreviewLandscape, letting
 * callers drive either through one type.
 */
package com.dorvovik.ui;

import android.hardware.Camera;

public interface CameraPreviewInterface {
	Camera getPreviewCamera();

	int getPreviewFormat();
	String getPreviewFormatString();
	
	boolean isCameraOpen();
	
	void stopCamera();
	void captureImage();
	void restartCamera();
	byte[] getImageData();
	int getImageOrientationAngle();
	int getImageOrientationRotation();
}

/*
 * Drives a camera image question. createContentView builds a camera preview, falling back to a
 * landscape preview and then to a plain message, and the view lifecycle restarts and stops the
 * camera. Command targets beginning with __capture, __upload and __new step through capture, send
 * and retake. onPictureTaken switches which command buttons are visible, notifies the optional
 * callback and can chain another target. Captured bytes are fetched from the preview on demand,
 * scaled and rotated within the max-width/max-height limits, and re-encoded as JPEG. They are then
 * sent through the section, or wrapped in an answer packet, including for the saveform macro.
 */
package com.dorvovik.ui.controller;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvovik.Console;
import com.dorvovik.FormFileStore;
import com.dorvovik.Script;
import com.dorvovik.content.ImageInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.ui.CameraPreview;
import com.dorvovik.ui.CameraPreviewInterface;
import com.dorvovik.ui.CameraPreviewLandscape;

import java.io.ByteArrayOutputStream;

public class ImageInputViewController extends Re4ctorViewController implements InputViewController {
/**
 * Comma separated list of command names whose buttons are shown only after an image has been captured.
 */
public static final String PROPERTY_SHOW_AFTER_CAPTURE = "show-after-capture";
/**
 * Names a target that onPictureTaken passes to invokeTarget after every capture; for example,
 * "__upload" sends the picture at once.
 */
public static final String PROPERTY_ON_CAPTURE_TARGET = "on-capture-target";
/**
 * Optional listener, set through setImageInputCallback, told after each capture once the buttons
 * have been updated.
 */
private ImageInputCallback imageCallback = null;
CameraPreviewInterface cameraPreviewInterface;
ImageView imagePreview;
/**
 * Gates only the restart in viewWillAppear and the stop in viewWillDisappear; newImage restarts
 * the camera regardless.
 */
private boolean useCamera = true;

@Override
public View createContentView() {
	// Any failure while building this layout drops to the landscape preview, and a failure there
	// drops to a plain message.
	try {
		if(hasInlineTitle()){
			LinearLayout holder = new LinearLayout(getContext());
			holder.setOrientation(LinearLayout.VERTICAL);
			CameraPreview cp = new CameraPreview(getContext(), this);
			cameraPreviewInterface = cp;
            // The same params make both children fill the frame; the image view starts hidden, so
            // the live preview shows.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            FrameLayout fl = new FrameLayout(getContext());
            imagePreview = new ImageView(getContext());
            imagePreview.setVisibility(View.GONE);
            fl.addView(imagePreview,lp);
            // Added after the image view, so the preview is drawn on top of it within the frame.
            fl.addView(cp,lp);
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			holder.addView(createInlineTitleView(), lp1);
	        holder.addView(fl);
			return holder;
		}else{
            // Without an inline title, the holder keeps LinearLayout's default horizontal
            // orientation.
            LinearLayout holder = new LinearLayout(getContext());
            CameraPreview cp = new CameraPreview(getContext(), this);
            cameraPreviewInterface = cp;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            imagePreview = new ImageView(getContext());
            imagePreview.setVisibility(View.GONE);
            holder.addView(imagePreview, lp);
            holder.addView(cp, lp);
            return holder;
		}
	
	} catch (Throwable t) {
		try {
			// This fallback shows the landscape preview alone, with no title or image view added.
			CameraPreviewLandscape cp = new CameraPreviewLandscape(getContext(), this);
			cameraPreviewInterface = cp;
	        
	        return cp;		
		} catch (Throwable t1) {
			TextView tv = new TextView(getContext());
			tv.setText("Camera not supported on this device");
			return tv;			
		}

	}
}

public void setUseCamera(Boolean u) {
    this.useCamera = u;
}

public ImageInput getImageInput(){
    return ((ImageInput)contentObject);
}

@Override
public void revalidate() {
	super.revalidate();
}

public void viewWillAppear() {
	super.viewWillAppear();
	// Camera errors on restart are only logged, so showing the view does not fail on them.
	try {
        if (useCamera) {
            getCameraPreview().restartCamera();
        }
	} catch (Throwable t) {
		Console.println("Could not restart camera", t);
	}
}

public void viewDidAppear() {
	Console.println("viewDidAppear " + this);
	super.viewDidAppear();
}

public void startCamera() {
	Console.println("starting camera");
}

public void stopCamera() {
	Console.println("stopping camera");
	try {
		getCameraPreview().stopCamera();
	} catch (Throwable t) {
		Console.println("Could not stop camera", t);
	}
}


public void viewWillDisappear() {
	Console.println("Image input viewWillDisappear");
    // Stops the camera before the superclass handles the view disappearing.
    if (useCamera) {
        stopCamera();
    }
	super.viewWillDisappear();
}

public void onConfigurationChanged(Configuration configuration) {
}

/**
 * Sets the pre-capture button state. Without show-after-capture, the upload and new buttons are
 * hidden; otherwise each listed command is hidden. The skip button shows only when
 * optional_response is true.
 */
public void setupCommands() {
	super.setupCommands();

	String showAfterCapture = contentObject.getProperty(PROPERTY_SHOW_AFTER_CAPTURE);
	if (showAfterCapture == null) {
		Button upload = getUploadButton();
		if (upload != null) {
			upload.setVisibility(View.GONE);
		}
		Button newButton = getNewButton();
		if (newButton != null) {
			newButton.setVisibility(View.GONE);
		}
	}
	else {
		// Names are used exactly as split, so a space after a comma stays part of the following
		// name.
		String[] commandNames = showAfterCapture.split(",");
		for(String commandName : commandNames) {
			Button btn = getCommandButton(commandName);
			if (btn != null) {
				btn.setVisibility(View.GONE);
			}
		}
	}

	boolean optionalResponse = getObject().getBooleanProperty("optional_response", false);
	Button skipButton = getSkipButton();
	if (skipButton != null) {
		if (optionalResponse) {
			skipButton.setEnabled(true);
			skipButton.setVisibility(View.VISIBLE);

		}
		else {
			skipButton.setEnabled(false);
			skipButton.setVisibility(View.GONE);			
		}
	}
}

public Button getCaptureButton() {
	return super.getCommandButtonContainingTarget("__capture");
}

/**
 * Prefers a command named upload_cmd and falls back to the button found for the __upload target.
 */
public Button getUploadButton() {
	Button upload = getCommandButton("upload_cmd");
	if (upload != null) {
		return upload;
	}
	
	return super.getCommandButtonContainingTarget("__upload");
}

public Button getNewButton() {
	return super.getCommandButtonContainingTarget("__new");
}

public Button getSkipButton(){
	return getCommandButton("skip_cmd");
}

/**
 * Returns true in every case, so any capture state passes validation.
 */
public boolean validateAnswer(boolean force) {
	return true;
}


/**
 * Disables capture, and skip for optional questions, while the camera works, so a second capture
 * or a skip cannot start mid-shot. Both are re-enabled here only if the capture call throws;
 * success is handled in onPictureTaken.
 */
public void captureImage() {
	Button capture = getCaptureButton();
    if (capture != null) {
    	capture.setEnabled(false);        	
    }

	boolean optionalResponse = getObject().getBooleanProperty("optional_response", false);
	if (optionalResponse) {
		Button skipButton = getSkipButton();
		if (skipButton != null) {
			skipButton.setEnabled(false);
		}
	}

	try {
		getCameraPreview().captureImage();
	} catch (Throwable t) {
		Console.println("Could not capture image from camera", t);
		if (capture != null) {
			capture.setEnabled(true);
		}
		if (optionalResponse && getSkipButton() != null) {
			getSkipButton().setEnabled(true);
		}
	}
}


/**
 * Reads the raw bytes from the preview, scales and rotates them, and re-encodes them as JPEG at
 * quality 75. If that throws, the raw bytes are returned unchanged. Null raw bytes stay null,
 * because the decode step throws into the catch.
 */
public byte[] getProcessedImageData() {
	byte[] data = getCameraPreview().getImageData();
	try {
		Bitmap bm = createScaledRotatedBitmap(data);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 75, baos);
		data = baos.toByteArray();
		Console.println("new processed image size: " + data.length);
	} catch (Throwable t) {
		Console.println("Could not scale image");
	}
	return data;
}

public Bitmap createScaledRotatedBitmap(byte[] data)
{
	// Example: a 1600x1200 capture with both limits at 400 gives factors 0.25 and 0.33; the
	// minimum, 0.25, yields 400x300 before rotation. max-width defaults to max-height.
	int defaultTargetSize = getImageInput().getPropertyInt("max-height", 400); 
	int maxHeight = defaultTargetSize;
	int maxWidth = getImageInput().getPropertyInt("max-width", maxHeight);
	float angle = getCameraPreview().getImageOrientationAngle();

	Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);

	// Small unrotated images are returned as decoded. A nonzero angle forces the matrix path even
	// when no scaling is needed.
	if (image.getWidth() > maxWidth || image.getHeight() > maxHeight || angle != 0)
	{
		float sizeFactor = Math.min((float)maxWidth / image.getWidth(), (float)maxHeight / image.getHeight());
		// Capping at 1 means images are only shrunk, never enlarged.
		if (sizeFactor > 1)
		{
			sizeFactor = 1;
		}

		Matrix mat = new Matrix();
		mat.postScale(sizeFactor, sizeFactor);
		mat.postRotate(angle);
		return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), mat, true);
	}    		

	return image;
}

/**
 * Disables upload before sending so the same image is not sent again from that button; newImage
 * re-enables it. Failures are logged, not rethrown.
 */
public void uploadImage() {
	Button upload = getUploadButton();
	if (upload != null) {
		upload.setEnabled(false);        	
	}

	try {
		byte[] data = getProcessedImageData();
		if(data != null){
		    reactorSection.sendAnswer(getImageInput(), data, "image/jpeg");
		}
	} catch (Throwable t) {
		Console.println("Could not upload image data", t);
	}
}

/**
 * Returns the buttons to the pre-capture state. In the default branch, upload and new are hidden
 * but left enabled, ready for onPictureTaken to show them. Commands in a show-after-capture list
 * are disabled as well as hidden.
 */
public void newImage() {
	String showAfterCapture = contentObject.getProperty(PROPERTY_SHOW_AFTER_CAPTURE);
	if (showAfterCapture == null) {
		Button upload = getUploadButton();
		if (upload != null) {
			upload.setEnabled(true);
			upload.setVisibility(View.GONE);
		}
		Button capture = getCaptureButton();
		if (capture != null) {
			capture.setEnabled(true);
			capture.setVisibility(View.VISIBLE);
		}
		Button newButton = getNewButton();
		if (newButton != null) {
			newButton.setEnabled(true);
			newButton.setVisibility(View.GONE);
		}
		Button skipButton = getSkipButton();
		if (skipButton != null && getObject().getBooleanProperty("optional_response", false)) {
			skipButton.setEnabled(true);
		}
	}
	else {
		String[] commandNames = showAfterCapture.split(",");
		for(String commandName : commandNames) {
			Button btn = getCommandButton(commandName);
			if (btn != null) {
				btn.setEnabled(false);	
				btn.setVisibility(View.GONE);
			}
		}
		
		Button capture = getCaptureButton();
		if (capture != null) {
			capture.setEnabled(true);
			capture.setVisibility(View.VISIBLE);
		}

		
		boolean optionalResponse = getObject().getBooleanProperty("optional_response", false);
		Button skipButton = getSkipButton();
		if (skipButton != null) {
			if (optionalResponse) {
				skipButton.setEnabled(true);
				skipButton.setVisibility(View.VISIBLE);

			}
			else {
				skipButton.setEnabled(false);
				skipButton.setVisibility(View.GONE);			
			}
		}
		
	}
    // Restarting the camera brings back the live preview for the next shot.
    getCameraPreview().restartCamera();
}

public void invokeTarget(String target) {
	// Prefixes are tested in this order with startsWith, so a target such as "__capture_now" still
	// captures.
	if (target.startsWith("__capture")) {
		captureImage();
	}
	else if (target.startsWith("__upload")) {
		uploadImage();
	}
	else if (target.startsWith("__new")) {
		newImage();
	}
	else if (Script.isMacro(target, "saveform")) {
		long ts = System.currentTimeMillis();
		AnswerPacket ap = getAnswerPacket();
		// No image data means nothing is saved.
		if (ap == null) {
			return;
		}
    	ReactorPacket[] questionnairePackets;
    	
    	if (FormViewController.formSaveId > 0) {
    		questionnairePackets = new ReactorPacket[3];
    		questionnairePackets[0] = new AnswerPacket(getSection().getId(), "ClientStartTime", Long.toString(ts)); 
    		questionnairePackets[1] = new AnswerPacket(getSection().getId(), "FormSaveId", Long.toString(FormViewController.formSaveId));     		
    		questionnairePackets[2] = ap;
    	}
    	else {
    		questionnairePackets = new ReactorPacket[2];
    		questionnairePackets[0] = new AnswerPacket(getSection().getId(), "ClientStartTime", Long.toString(ts)); 
    		questionnairePackets[1] = ap;
    	}
    	FormFileStore.saveForm(new AnswerPacket(getSection().getId(), ap.answerId, questionnairePackets), ts);		
	}
	else {
		// Targets not handled here go to the superclass.
		super.invokeTarget(target);
	}
}

/**
 * Camera callback after a shot. It shows the post-capture buttons and hides capture, then notifies
 * the callback. on-capture-target runs last, so both the callback and the chained target see the
 * updated buttons.
 */
public void onPictureTaken(byte[] data, Camera c) {
	String showAfterCapture = contentObject.getProperty(PROPERTY_SHOW_AFTER_CAPTURE);
	if (showAfterCapture == null) {
		Button upload = getUploadButton();
		if (upload != null) {
			upload.setEnabled(true);
			upload.setVisibility(View.VISIBLE);
		}

		Button newButton = getNewButton();
		if (newButton != null) {
			newButton.setEnabled(true);
			newButton.setVisibility(View.VISIBLE);
		}
	}
	else {
		String[] commandNames = showAfterCapture.split(",");
		for(String commandName : commandNames) {
			Button btn = getCommandButton(commandName);
			if (btn != null) {
				btn.setEnabled(true);	
				btn.setVisibility(View.VISIBLE);
			}
		}

		// With a show-after-capture list, skipping is removed once a picture exists; the default
		// branch leaves the skip button as it was.
		Button skipButton = getSkipButton();
		if (skipButton != null) {
			skipButton.setEnabled(false);
			skipButton.setVisibility(View.GONE);
		}
	}

	Button capture = getCaptureButton();
	if (capture != null) {
		capture.setVisibility(View.GONE);
	}

	if (imageCallback != null) {
		imageCallback.onPictureTaken(this);
	}

	String captureTarget = contentObject.getProperty(PROPERTY_ON_CAPTURE_TARGET);
	if (captureTarget != null) {
		invokeTarget(captureTarget);
	}
}

@Override
public AnswerPacket getAnswerPacket() {
	// Processes the image on each call, so repeated calls re-scale and re-encode from the
	// preview's bytes.
	byte[] data = getProcessedImageData();
	if(data == null){
	    return null;
	}
	else {
		AnswerPacket answerPacket = new AnswerPacket(31, getSection().getId(), getObject().getObjectId(), data, "image/jpeg");
		return answerPacket;
	}
}

public CameraPreviewInterface getCameraPreview() {
	return cameraPreviewInterface;
}

public ImageView getImagePreview() {
	return imagePreview;
}

public void onCameraSurfaceViewSizeChanged(int w, int h, int ow, int oh) {
}

public void setImageInputCallback(ImageInputCallback ic){
	this.imageCallback = ic;
}

@Override
public void setInitialValueFromAnswerPacket(AnswerPacket ap) {
	
}
}

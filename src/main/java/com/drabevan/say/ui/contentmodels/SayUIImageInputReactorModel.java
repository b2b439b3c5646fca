/*
 * Backs an image-input question by keeping the ordered list of saved image file paths, which is
 * the state shared by its methods. saveImageFile copies or downsamples a picked image into answer
 * storage and appends its path. setInitialValueFromAnswerPacket refills the list from a stored
 * answer, and removeImage drops a path. validateAnswer checks the list size against the min_images
 * and max_images properties, and getAnswer turns the same list into answer packets.
 * invokeNextButton saves whatever packet it is handed and then advances the survey controller.
 */
package com.drabevan.say.ui.contentmodels;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import com.drabevan.say.ui.interfaces.SayUIImageInputInterface;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.evbevia.reactor.clientloglib.ClientLog;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.ImageInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.MediaAnswerPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.survey.SurveyController;
import com.dorvovik.survey.SurveyInstance;
import com.dorvovik.util.HtmlHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SayUIImageInputReactorModel extends SayUIReactorModel implements SayUIImageInputInterface, SayUIReactorInterface {

	private static final String	TAG 						= "SayUIImageInputReactorModel";

	/**
	 * Codes returned by getImageSource; IMAGE_SOURCE_ALL is the default when the "image-source"
	 * property is absent.
	 */
	public static final String	IMAGE_SOURCE_ALL 			= "0";
	public static final String	IMAGE_SOURCE_CAMERA 		= "1";
	public static final String	IMAGE_SOURCE_GALLERY 		= "2";

	/**
	 * Absolute paths in the order they were added; duplicates are possible, and the list size is
	 * the image count used by validation and getAnswer.
	 */
	private final List<String>	imageAnswerFilePaths 		= new ArrayList<String>();

	/**
	 * Empty until the first validateAnswer call, which overwrites it every time.
	 */
	private String 				validationErrorString 		= "";

	public SayUIImageInputReactorModel(ContentObject contentObject, ReactorSection reactorSection, SurveyController srvController) {
		this.reactorSection = reactorSection;
		this.srvController = srvController;
		this.contentObject = contentObject;
	}

	@Override
	public String getQuestionText() {
		// Content objects that are not ImageInput yield an empty string here and in the other text
		// getters.
		if(contentObject instanceof ImageInput) {
			ImageInput imageInput = (ImageInput) contentObject;
			return reactorSection.getCompiledText(imageInput.objectTitle).toString();
		}
		return "";
	}

	@Override
	public CharSequence getHtmlQuestionText(){
		if(contentObject instanceof ImageInput){
			String text = ((ImageInput) contentObject).objectTitle;
			// Keeps the default HTML tags before compiling, whereas getInstructionText strips all
			// HTML.
			text = HtmlHelper.removeAllHtmlExceptDefaults( text );
			return  reactorSection.getCompiledText(text);
		}
		return "";
	}

	@Override
	public CharSequence getHtmlAdditionalText(){
		if(contentObject instanceof ImageInput && contentObject.getProperty( "additional_text" )!=null){
			String text = contentObject.getProperty( "additional_text" );
			text = HtmlHelper.removeAllHtmlExceptDefaults( text );
			return  reactorSection.getCompiledText(text);
		}
		return "";
	}

	@Override
	public CharSequence getInstructionText(){
		if(contentObject instanceof ImageInput && contentObject.getProperty( "instruction_text" )!=null){
			String text = contentObject.getProperty( "instruction_text" );
			text = HtmlHelper.removeAllHtml( text );
			return  reactorSection.getCompiledText(text);
		}
		return "";
	}

	@Override
	public String getSubtitleInstructionText() {
		int minImages = getMinImages();
		int maxImages = getMaxImages();
		String instructionText = "";
		// A value of -1 means no limit; with the default template, min 2 and max 5 give "Please
		// add between 2 and 5 images".
		if ((minImages > -1) && (maxImages > -1)) {
			instructionText = getStyleString("sayui-toolbar-validate-add-image-min-max", "Please add between $min and $max images");
			instructionText = instructionText.replace("$min", "" + minImages);
			instructionText = instructionText.replace("$max", "" + maxImages);
		} else if (minImages > -1) {
			instructionText = getStyleString("sayui-toolbar-validate-add-image-min", "Please add minimum $min images");
			instructionText = instructionText.replace("$min", "" + minImages);
		} else if (maxImages > -1) {
			instructionText = getStyleString("sayui-toolbar-validate-add-image-max", "Please add maximum $max images");
			instructionText = instructionText.replace("$max", "" + maxImages);
		} else {
			instructionText = getStyleString("sayui-toolbar-validate-add-image", "Please add an image");
		}

		return instructionText;
	}

	@Override
	public void invokeMenuButton() {
		openSurveyOptionsMenu();
	}

	@Override
	public void invokePreviousButton() {
		srvController.previous(contentObject, false);
	}

	@Override
	public void invokeNextButton(Object answerObject, String actionAnswer) {
		// Throws ClassCastException unless answerObject is an AnswerPacket; the answer is saved
		// before any action variable is set and before advancing.
		AnswerPacket ansPacket = (AnswerPacket)answerObject;
		srvController.saveAnswer(ansPacket);
		if(actionAnswer!=null){

			// The suffix is the object id after its first dot, so "s1.q7" sets "actionanswerq7";
			// with no dot, indexOf gives -1 and the whole id is used.
			String varToSet = contentObject.objectId.substring(contentObject.objectId.indexOf(".")+1).trim();
			SurveyInstance survInst = getSurveyInstance();
			survInst.setVariable("actionanswer" + varToSet, actionAnswer, true);
		}

		srvController.next(contentObject);
	}

	@Override
	public String setInitialValueFromAnswerPacket() {
		if(srvController != null) {
			// Restores from the main answer of the currently showing question; the returned string
			// is always empty.
			AnswerPacket ansPacket = srvController.getCurrentlyShowingQuestion().getMainAnswer();
			if(ansPacket != null) {
				setInitialValueFromAnswerPacket(ansPacket);
			}
		}
		return "";
	}

	/**
	 * Callers must pass a non-null packet, which the no-argument overload checks; paths are
	 * appended without clearing, so restoring twice duplicates them.
	 */
	public void setInitialValueFromAnswerPacket(AnswerPacket ansPacket) {
		if (ansPacket instanceof MediaAnswerPacket) {
			MediaAnswerPacket mediaAnswerPacket = (MediaAnswerPacket) ansPacket;
			imageAnswerFilePaths.add(mediaAnswerPacket.getFilePath());
		}
		if (ansPacket.ansPackets != null) {
			for (ReactorPacket tmpAnsPacket : ansPacket.ansPackets) {
				if (tmpAnsPacket instanceof MediaAnswerPacket) {
					MediaAnswerPacket tmpMediaAnswerPacket = (MediaAnswerPacket) tmpAnsPacket;
					imageAnswerFilePaths.add(tmpMediaAnswerPacket.getFilePath());
				}
			}
		}
	}


	@Override
	public boolean isBackButtonDisabled() {
		// The content object's own property takes precedence over the controller's setting.
		if (contentObject.getBooleanProperty("disable_back_button", false)) {
			return true;
		}

		return srvController.isBackButtonDisabled();
	}

	@Override
	public String getImageSource() {
		String imageSource = contentObject.getPropertyString("image-source", IMAGE_SOURCE_ALL);
		return imageSource;
	}

	@Override
	public boolean isOptionalResponse() {
		boolean optionalResponse = contentObject.getBooleanProperty("optional_response", false);
		return optionalResponse;
	}

	@Override
	public int getMinImages() {
		int minImages = contentObject.getPropertyInt("min_images", -1);
		return minImages;
	}

	@Override
	public int getMaxImages() {
		int maxImages = contentObject.getPropertyInt("max_images", -1);
		return maxImages;
	}

	@Override
	public int getImageCount() {
		// Counts stored paths, including any whose file no longer exists.
		int imageCount = imageAnswerFilePaths.size();
		return imageCount;
	}

	@Override
	public void setImageViewed(boolean viewed) {
	}

	@Override
	public List<Uri> getCurrentImageUris() {
		List<Uri> resultList = new ArrayList<Uri>();
		for (String imagePath : imageAnswerFilePaths) {
			resultList.add(Uri.fromFile(new File(imagePath)));
		}

		return resultList;
	}

	@Override
	public boolean showFullImage() {
		return false;
	}

	@Override
	public Object getAnswer() {
		// With no images, a placeholder packet is returned. Without max_images, only the first
		// path is answered under the model object id. Otherwise a parent packet holds a "type" =
		// "image_input" packet plus one media packet per image; for "s1.q7" with two images their
		// ids are "q7.1" and "q7.2".
		int tempAnswerId = 1;
		final String keyType = "type";
		final String valueImage = "image_input";
		String rsObjectId = reactorSection.getId();
		String moObjectId = getModelObjectId();
		String varToSet = moObjectId.substring(moObjectId.indexOf(".") + 1).trim();
		int maxImages = getMaxImages();
		AnswerPacket result = null;

		if (imageAnswerFilePaths.isEmpty()) {
			AnswerPacket dummyPacket = new AnswerPacket(10, rsObjectId,	moObjectId, -1);
			result = dummyPacket;
		} else {
			List<ReactorPacket> tempResult = null;
			tempResult = new ArrayList<ReactorPacket>();
			// Set the special type property for the image answer
			ReactorPacket typeAnswerPacket = new AnswerPacket(rsObjectId, keyType, valueImage);
			tempResult.add(typeAnswerPacket);

			for (String answerFilePath : imageAnswerFilePaths) {
				File answerFile = new File(answerFilePath);
				// A missing or empty file is only logged, and a packet is still built for it.
				if (!answerFile.exists()) {
					ClientLog.warn(TAG, "getAnswer: " + moObjectId + " file " + answerFilePath + " does not exist");
				} else {
					if (answerFile.length() == 0) {
						ClientLog.warn(TAG, "getAnswer: " + moObjectId + " file " + answerFilePath + " is empty");
					}
				}
				int mimeType = 31;
				if (maxImages == -1) {
					// Without a maximum only the first image is answered
					return new MediaAnswerPacket(mimeType, rsObjectId, moObjectId, answerFilePath, "image/jpeg");
				}
				ReactorPacket response = new MediaAnswerPacket(mimeType, rsObjectId, varToSet + "." + tempAnswerId, answerFilePath, "image/jpeg");
				tempAnswerId++;
				tempResult.add(response);
			}
			AnswerPacket[] resultArray = tempResult.toArray(new AnswerPacket[tempResult.size()]);
			result = new AnswerPacket(rsObjectId, moObjectId, resultArray);
		}

		return result;
	}

	@Override
	public Uri saveImageFile(Uri imageUri, Context context) {

		// The larger of max-width and max-height bounds both sides (default 1280); only a
		// non-positive bound skips resizing and copies the raw bytes.
		int maxw = contentObject.getPropertyInt("max-width", 1280);
		int maxh = contentObject.getPropertyInt("max-height", 1280);

		Uri fileUri = null;
		int maxDimension = Math.max(maxw, maxh);
		// maxDimension has a positive value if resize is going to take place

		ContentResolver contentResolver = context.getContentResolver();
		// Each save gets a fresh file from answer storage keyed by the object id.
		File imageFile = reactorSection.getReactorController().getAnswerStorage().getNewImageAnswerFile(contentObject.objectId);
		String imageFilePath = imageFile.getAbsolutePath();
		BufferedOutputStream imageOutStream = null;
		InputStream imageInStream = null;
		try {
			imageInStream = contentResolver.openInputStream(imageUri);
			imageOutStream = new BufferedOutputStream(new FileOutputStream(imageFile));

			if (maxDimension <= 0) {
				// Stream the image to the answer storage
				byte[] imageBuffer = new byte[1024];
				int read = 0;
				// Copies the bytes unchanged, so the source EXIF data is kept as is.
				while ((read = imageInStream.read(imageBuffer)) > 0) {
					imageOutStream.write(imageBuffer, 0, read);
				}
			} else {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first pass reads only the dimensions; it consumes the stream, so the stream
				// is closed and reopened for the real decode.
				options.inJustDecodeBounds = true;

				BitmapFactory.decodeStream(imageInStream, null, options);
				imageInStream.close();

				int imageWidth = options.outWidth;
				int imageHeight = options.outHeight;

				imageInStream = contentResolver.openInputStream(imageUri);
				// Takes the smaller whole ratio of side to bound: 4000x3000 against 1280 gives
				// min(3, 2) = 2. BitmapFactory treats values of 1 or less as no subsampling and
				// rounds others down to a power of two.
				options.inSampleSize = Math.min(imageWidth / maxDimension, imageHeight / maxDimension);
				options.inJustDecodeBounds = false;

				Bitmap fullBitmap = BitmapFactory.decodeStream(imageInStream, null, options);
				imageInStream.close();

				// Resize the image if it is larger than the max allowed dimension
				float scaleFactor = 1f;
				// The factor comes from the original dimensions, not the subsampled ones;
				// 4000x3000 gives 1280/4000 = 0.32, so the result is 1280x960.
				if ((imageWidth > maxDimension) || (imageHeight > maxDimension)) {
					if (imageWidth > imageHeight) {
						scaleFactor = maxDimension / ((float) imageWidth);
					} else {
						scaleFactor = maxDimension / ((float) imageHeight);
					}
				}

				// Resize the image if required
				if (scaleFactor != 1) {
					imageWidth = (int) (scaleFactor * imageWidth);
					imageHeight = (int) (scaleFactor * imageHeight);
					fullBitmap = Bitmap.createScaledBitmap(fullBitmap, imageWidth, imageHeight, true);
				}

				// Compress the bitmap image to the image answer file
				int jpegCompressionRatio = Integer.parseInt(getStyleString("image-compression-ratio", "80"));
				fullBitmap.compress(Bitmap.CompressFormat.JPEG, jpegCompressionRatio, imageOutStream);
				imageOutStream.flush();

				// Determine the image orientation
				imageInStream = contentResolver.openInputStream(imageUri);
				ExifInterface imageExif = new ExifInterface(imageInStream);
				int imageOrientation = imageExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				imageInStream.close();
				// Save the image orientation in the Exif data for the resized
				// image
				ExifInterface newExif = new ExifInterface(imageFilePath);
				newExif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + imageOrientation);
				newExif.saveAttributes();
			}

			// Add the image file path to the image answer file paths
			imageAnswerFilePaths.add(imageFilePath);

			// The image is saved in the answer storage which is used as the Uri
			// result
			fileUri = Uri.fromFile(imageFile);
		} catch (Throwable e) {
			ClientLog.error(TAG, "Could not save the new image file.");
		} finally {
			if (imageOutStream != null) {
				try {
					imageOutStream.close();
				} catch (IOException ioe) {
					Log.w(TAG, "Could not close the buffered output stream.");
				}
			}
			if (imageInStream != null) {
				try {
					imageInStream.close();
				} catch (IOException ioe) {
					Log.w(TAG, "Could not close the image input stream.");
				}
			}
		}

		return fileUri;
	}

	@Override
	public boolean removeImage(String imageUri) {
		// Compares against the stored path strings and removes only the first equal entry; returns
		// false when nothing matches.
		return imageAnswerFilePaths.remove(imageUri);
	}

	@Override
	public boolean validateAnswer() {
		// Refreshed before the checks, so the message always reflects the current limits.
		validationErrorString = getSubtitleInstructionText();

		boolean valid = true;

		// The count must lie within the configured limits, and an empty list then fails even when
		// no minimum is set; isOptionalResponse is not consulted here.
		valid = valid && validateMinImages();
		if (!valid) {
			return false;
		}

		valid = valid && validateMaxImages();
		if (!valid) {
			return false;
		}

		if (imageAnswerFilePaths.isEmpty()) {
			return false;
		}
		String moObjectId = getModelObjectId();

		// As in getAnswer, missing or empty files are only logged and never fail validation.
		for (String answerFilePath : imageAnswerFilePaths) {
			File answerFile = new File(answerFilePath);
			if (!answerFile.exists()) {
				ClientLog.warn(TAG, "validateAnswer: " + moObjectId + " file " + answerFilePath + " does not exist");
			} else {
				if (answerFile.length() == 0) {
					ClientLog.warn(TAG, "validateAnswer: " + moObjectId + " file " + answerFilePath + " is empty");
				}
			}
		}

		return true;
	}

	@Override
	public boolean validateMinImages() {
		boolean validMinimum = true;
		int minImages = getMinImages();
		// For example, min_images 2 with one stored image gives false.
		if (minImages != -1) {
			int imageCount = getImageCount();
			validMinimum = (imageCount >= minImages);
		}

		return validMinimum;
	}

	@Override
	public boolean validateMaxImages() {
		boolean validMaximum = true;
		int maxImages = getMaxImages();
		if (maxImages != -1) {
			int imageCount = getImageCount();
			// For example, max_images 3 with four stored images gives false.
			validMaximum = (imageCount <= maxImages);
		}

		return validMaximum;
	}

	@Override
	public Bitmap getQuestionImage(Context context) {
		return null;
	}

	@Override
	public String getModelObjectId() {
		return contentObject.objectId;
	}

	@Override
    public String getValidationErrorString() {
		return validationErrorString;
	}

}

/*
 * Backs a barcode-entry screen using settings read from its content object, and hands answers back
 * to the survey controller. The view calls it to shrink and rotate captured images, to get the
 * item descriptors as JSON, and to get the starting input mode and button labels. When the user
 * moves on, the view builds a three-part answer with getAnswerPacket and passes it to
 * invokeNextButton, which saves it, records any action as a survey variable and advances. Every
 * method shares the contentObject, reactorSection and srvController set in the constructor.
 * getAnswerPacket casts contentObject to BarcodeInput, and getItemList returns items only when it
 * is one.
 */
package com.drabevan.say.ui.contentmodels;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.inputmethod.InputMethodManager;

import com.drabevan.say.ui.interfaces.SayUIMultitypeBarcodeInputInterface;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.BarcodeInput;
import com.dorvovik.content.BarcodeInputItem;
import com.dorvovik.content.ContentObject;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.survey.SurveyController;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class SayUIMultitypeBarcodeInputReactorModel extends SayUIReactorModel implements SayUIMultitypeBarcodeInputInterface, SayUIReactorInterface {
	
		    /**
		     * These are instance constants, not static ones, so they are read through a model
		     * instance.
		     */
		    public final String INPUTTYPE_CAMERA = "camera";
		    public final String INPUTTYPE_CLICKER = "clicker";
		    public final String INPUTTYPE_MANUAL = "manual";
		    public final String INPUTTYPE_NOBARCODE = "nobarcode";
		    public final String INPUTTYPE_INFO = "info";
		    public final String INPUTTYPE_REDIRECT = "redirect";

		    /**
		     * Stores the three collaborators without checking them, so a null argument only shows
		     * up as an exception when a method first uses it.
		     */
		    public SayUIMultitypeBarcodeInputReactorModel(ContentObject contentObject, ReactorSection reactorSection, SurveyController srvController) {
		        this.contentObject = contentObject;
		        this.reactorSection = reactorSection;
		        this.srvController = srvController;
		    }

		    /**
		     * Limits come from the content object: max-height defaults to 400, and max-width
		     * defaults to whatever max-height resolved to. Setting only max-height therefore gives
		     * a square bound.
		     */
		    @Override
		    public Bitmap createScaledRotatedBitmap(byte[] byteArray, float rotation){

		        int maxHeight = contentObject.getPropertyInt("max-height", 400);
		        int maxWidth = contentObject.getPropertyInt("max-width", maxHeight);

		        Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

		        // An image already within both bounds and not rotated is returned as decoded, with
		        // no extra copy.
		        boolean needsScaleOrRotate = (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight) || rotation != 0;

		        if(!needsScaleOrRotate){
		            return bitmap;
		        }else{

		            float scaleWidth = ((float) maxWidth) / bitmap.getWidth();
		            float scaleHeight = ((float) maxHeight) / bitmap.getHeight();

		            // The smaller ratio keeps the aspect ratio and fits both bounds; e.g. 800x600
		            // into 400x400 gives min(0.5, 0.667) = 0.5, a 400x300 result. Clamping to 1
		            // keeps a small image that only needs rotating from being enlarged.
		            float scalingValue = Math.min(scaleWidth, scaleHeight);
		            if(scalingValue > 1){
		                scalingValue = 1;
		            }

		            // Scaling is posted before rotation, so the rotation acts on the shrunk image.
		            // With filter true, createBitmap smooths the resampling, and its output size
		            // is the bounding box of both transforms.
		            Matrix matrix = new Matrix();
		            // resize the bit map
		            matrix.postScale(scalingValue, scalingValue);
		            // rotate the Bitmap
		            matrix.postRotate(rotation);

		            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

		        }

		    }

		    /**
		     * Returns the reactor controller's existing timer instead of a new one, so tasks
		     * scheduled on it share that timer's single thread.
		     */
		    @Override
		    public Timer getTimer(){
		        return reactorSection.getReactorController().getTimer();
		    }

		    @Override
		    public void invokeMenuButton() {
		        openSurveyOptionsMenu();
		    }

		    @Override
		    public void invokePreviousButton() {
		        srvController.previous(contentObject, false);
		    }

		    /**
		     * A non-null answerPackage must be an AnswerPacket or the cast throws. The answer and
		     * the action variable are both recorded before next is called. The variable name is
		     * actionanswer plus the object id after its first dot, trimmed; e.g. Q.scan1 gives
		     * actionanswerscan1, and an id with no dot is used whole because indexOf returns -1.
		     */
		    @Override
				public void invokeNextButton(Object answerPackage, String action) {

					if (answerPackage != null) {
						AnswerPacket answerPacket = (AnswerPacket) answerPackage;
						srvController.saveAnswer(answerPacket);
					}

					if (action != null) {
						String tid = this.contentObject.objectId
								.substring(this.contentObject.objectId.indexOf(".") + 1)
								.trim();
						this.getSurveyInstance().setVariable(
								"actionanswer" + tid,
								action,
								true);
					}
					this.srvController.next(this.contentObject);
				}

		    /**
		     * This screen supplies no question text or image of its own, so these methods return
		     * fixed null or false values.
		     */
		    @Override
		    public String getQuestionText() {
		        return null;
		    }

		    @Override
		    public CharSequence getHtmlQuestionText() {
		        return null;
		    }

		    @Override
		    public Bitmap getQuestionImage(Context c) {
		        return null;
		    }

		    @Override
		    public boolean showFullImage() {
		        return false;
		    }

		    @Override
		    public boolean isOptionalResponse() {
		        return contentObject.getBooleanProperty("optional_response", false);
		    }

		    /**
		     * The content object's flag can only turn the back button off; when the flag is false
		     * or absent, the controller's setting decides.
		     */
		    @Override
		    public boolean isBackButtonDisabled() {
		        if (contentObject.getBooleanProperty("disable_back_button", false)) {
		            return true;
		        } else {
		            return srvController.isBackButtonDisabled();
		        }
		    }

		    @Override
		    public String getModelObjectId() {
		        return contentObject.objectId;
		    }

		    /**
		     * Returns an empty list when the content object is not a BarcodeInput. If a
		     * JSONException occurs, the list keeps the items built before it.
		     */
		    @Override
		    public List<JSONObject> getItemList() {
		        List<JSONObject> barcodeInputItems = new ArrayList<JSONObject>();
		        try {

		            if (contentObject instanceof BarcodeInput) {
		                BarcodeInput barcodeInput = (BarcodeInput) contentObject;
		                BarcodeInputItem[] barcodeInputItemList = barcodeInput.getItems();

		                for (int i = 0; i < barcodeInputItemList.length; i++) {

		                    JSONObject barcodeInputItem = new JSONObject();
		                    barcodeInputItem.put("id", barcodeInputItemList[i].getId());
		                    barcodeInputItem.put("text", getCompiledText(barcodeInputItemList[i].getText()));
		                    barcodeInputItem.put("label", getCompiledText(barcodeInputItemList[i].getLabel()));
		                    // enabled is true only when the compiled status text equals "true",
		                    // ignoring case; any other text, including an empty string, gives
		                    // false.
		                    barcodeInputItem.put("enabled", Boolean.parseBoolean(getCompiledText(barcodeInputItemList[i].getStatus())));
		                    barcodeInputItems.add(barcodeInputItem);
		                }
		            }
		        } catch (JSONException ex) {
		            ex.printStackTrace();
		        }
		        return barcodeInputItems;
		    }

		    @Override
		    public String getCompiledText(String text) {
		        return reactorSection.getCompiledText(text).toString();
		    }

		    /**
		     * Reads initial_state (default camera) through getCompiledText. Any non-blank result
		     * is returned lower-cased without being checked against the known modes; e.g. Manual
		     * gives manual. A blank result leaves camera.
		     */
		    @Override
		    public String getInitialState() {
		        String state = "camera";
		        String savedMode = getCompiledText(contentObject.getPropertyString("initial_state", "camera")).toString();
		        if (savedMode != null && !savedMode.trim().equals("")) {
		            state = savedMode.toLowerCase();
		        } else {
		            if (savedMode != null && (savedMode == "camera" || savedMode == "clicker" || savedMode == "manual")) {
		                state = savedMode;
		            }
		        }

		        return state;

		    }

		    /**
		     * The button labels are read raw, without passing through getCompiledText as the item
		     * texts do.
		     */
		    @Override
		    public String getNoBarcodeCmdText() {
		        return contentObject.getPropertyString("nobarcode_cmd_txt", "No Barcode");
		    }

		    @Override
		    public String getOkCmdText() {
		        return contentObject.getPropertyString("ok_cmd_txt", "OK");
		    }

		    /**
		     * A null barcode is recorded as an empty string. Three packets are built under the
		     * section id: a fixed type of multitype_barcode, the BarcodeInput's own answer for the
		     * action and barcode, and the input type. Each answerId is cut to the text after its
		     * first dot (a.b becomes b), then the BarcodeInput wraps all three into one packet.
		     * contentObject must be a BarcodeInput, or the casts throw.
		     */
		    public Object getAnswerPacket(String inputType, String action, String barcodeAnswer) {

		        if (barcodeAnswer == null) {
		            barcodeAnswer = "";
		        }

		        AnswerPacket answerPacket[] = new AnswerPacket[3];
		        answerPacket[0] = new AnswerPacket(reactorSection.getId(), "type", "multitype_barcode");
		        answerPacket[1] = (((BarcodeInput) contentObject).getAnswer(reactorSection.getId(), action, barcodeAnswer));
		        answerPacket[2] = new AnswerPacket(reactorSection.getId(), "input_type", inputType);

		        for (int i = 0; i < answerPacket.length; i++) {
		            answerPacket[i].answerId = answerPacket[i].answerId.substring(answerPacket[i].answerId.indexOf(".") + 1).toString().trim();
		        }

		        return ((BarcodeInput) contentObject).getAnswer(reactorSection.getId(), answerPacket);
		    }

		    /**
		     * Off unless the content object sets the flag to true.
		     */
		    public boolean isScanditScannerEnabled() {
		        return contentObject.getBooleanProperty("scandit_scanner_enabled", false);
		    }

		    @Override
		    public String getScanditNotEnabledText() {
		        return getStyleString("sayui-scandit-txt-disabled", "Not available, scandit is disabled.");
		    }

		    @Override
		    public String setInitialValueFromAnswerPacket() {
		        return null;
		    }

		    @Override
		    public void setImageViewed(boolean flag) {

		    }

		    /**
		     * The style key has no default, so when it is unset, null is passed as the path to
		     * getBitmapImage.
		     */
		    public Bitmap getClickerImage() {
		        String clickerPath = getStyleString("clicker-choice-img", null);
		        return reactorSection.getBitmapImage(clickerPath);
		    }

		    /**
		     * Shows the system keyboard picker only when input-method-selection-flag parses to 1
		     * and a hardware keyboard is present and not hidden. A non-numeric flag throws
		     * NumberFormatException; that and any other exception are caught below, so the picker
		     * is simply not shown.
		     */
		    public void checkInputMethod(Context c) {
		        try {
		            if (Integer.valueOf(getStyleString("input-method-selection-flag", "0")) == 1) {
		                InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
		                if (imm != null) {
		                    Configuration config = c.getResources().getConfiguration();
		                    if (config != null && config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
		                        imm.showInputMethodPicker();
		                    }
		                }
		            }
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
		    }

	
}

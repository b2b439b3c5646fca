/*
 * Adapts a survey content object to the text-input screen; most accessors check that contentObject
 * is a TextInput and otherwise return a neutral default (empty string, false, -1 or null).
 * Validation and display share validationErrorString: validateAnswer writes a styled, compiled
 * message into it on failure, and getInstructionText and getValidationErrorString read it back.
 * Navigation hands control to srvController, and invokeNextButton saves an AnswerPacket built from
 * the typed text before advancing.
 */
package com.drabevan.say.ui.contentmodels;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.drabevan.say.ui.adapters.SayUICountryCode;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.drabevan.say.ui.interfaces.SayUITextInputInterface;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.content.TextInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.util.HtmlHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SayUITextInputReactorModel extends SayUIReactorModel implements
		SayUITextInputInterface, SayUIReactorInterface {

	/**
	 * Property key whose string value is the file name of the image shown with the question.
	 */
	private static final String PROPERTY_QUESTION_IMAGE = "qimg";

	/**
	 * Holds the message from the last failed validateAnswer call; a later successful call leaves
	 * it unchanged rather than resetting it.
	 */
	protected String validationErrorString = "";

	public SayUITextInputReactorModel() {
		super();
	}

	public String getModelObjectId() {
		return contentObject.objectId;
	}

	@Override
	public Bitmap getQuestionImage(Context ctx) {
		// A missing property yields null without touching reactorSection; otherwise the bitmap is
		// looked up by file name.
		String questionImgFileName = contentObject.getPropertyString(
				PROPERTY_QUESTION_IMAGE, null);
		if (questionImgFileName != null) {
			return reactorSection.getBitmapImage(questionImgFileName);
		}
		return null;
	}

	@Override
	public String getQuestionText() {
		if (contentObject instanceof TextInput) {
			TextInput thisItem = (TextInput) contentObject;
			return (reactorSection.getCompiledText(thisItem.objectTitle))
					.toString();
		}
		return "";
	}

	public CharSequence getHtmlQuestionText() {
		if (contentObject instanceof TextInput) {
			TextInput thisItem = (TextInput) contentObject;
			String questionPhrase;
			// HTML is stripped down to the default tags before compiling, so the CharSequence
			// result can keep basic formatting that getQuestionText's String would flatten.
			questionPhrase = HtmlHelper
					.removeAllHtmlExceptDefaults(thisItem.objectTitle);
			CharSequence returnVal = reactorSection
					.getCompiledText(questionPhrase);

			return returnVal;
		}
		return "";
	}

	public int getDecimalPlacesAllowed() {
		if (contentObject instanceof TextInput) {
			TextInput thisItem = (TextInput) contentObject;
			return thisItem.getDecimalPlacesAllowed();
		}
		return -1;
	}

	public boolean isPhoneNumber() {
		if (contentObject instanceof TextInput) {
			TextInput thisItem = (TextInput) contentObject;
			return thisItem.isPhoneNumber();
		}
		return false;
	}

	public List<SayUICountryCode> getCountryCodes() {
		if (contentObject instanceof TextInput) {

			// Expects a "phone" property holding a "countries" array of objects, each with "code"
			// and "name" strings.
			JSONObject countryCodeJSON = contentObject.getPropertyJSON("phone",
					null);
			List<SayUICountryCode> countryCodeList = new ArrayList<SayUICountryCode>();

			try {
				// Any missing key or wrong type inside the JSON throws JSONException, and the
				// method then returns null instead of a partial list.
				JSONArray countryCodeArray = countryCodeJSON
						.getJSONArray("countries");

				for (int i = 0; i < countryCodeArray.length(); ++i) {
					JSONObject countryCode = countryCodeArray
							.getJSONObject(i);

					String code = countryCode.getString("code");
					String name = countryCode.getString("name");

					// Long names are cut for display, e.g. a 40-character name becomes its first
					// 32 characters plus "...", 35 in all.
					if (name.length() > 32) {
						name = name.substring(0, 32) + "...";
					}

					// All whitespace is removed from the dialling code, so "+1 242" becomes
					// "+1242".
					code = code.replaceAll("\\s+", "");

					countryCodeList.add(new SayUICountryCode(name, code));
				}

			} catch (JSONException e) {
				return null;
			}

			return countryCodeList;
		}
		return null;
	}

	public boolean acceptNumbersOnly() {
		if (contentObject instanceof TextInput) {
			TextInput thisItem = (TextInput) contentObject;
			return thisItem.acceptNumbersOnly();
		}
		return false;
	}

	public boolean isPasswordField() {
		if (contentObject instanceof TextInput) {
			TextInput thisItem = (TextInput) contentObject;
			return thisItem.isPasswordField();
		}
		return false;
	}

	public boolean isEmailField() {
		if (contentObject instanceof TextInput) {
			TextInput thisItem = (TextInput) contentObject;
			return thisItem.isEmailField();
		}
		return false;
	}

	public boolean isDecimalField() {
		if (contentObject instanceof TextInput) {
			TextInput thisItem = (TextInput) contentObject;
			return thisItem.isDecimalField();
		}
		return false;
	}

	public boolean isNumericField() {
		// An object whose getObjectType() is 7 counts as numeric even when it is not a TextInput.
		if (contentObject.getObjectType() == 7) {
			return true;
		}

		if (contentObject instanceof TextInput) {
			TextInput thisItem = (TextInput) contentObject;
			return thisItem.isNumericField();
		}
		return false;
	}

	public void requestFocus(EditText textInput) {
		InputMethodManager imm = (InputMethodManager) Re4ctorApplication.currentApp
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Shows the soft keyboard with SHOW_FORCED through the application-wide input method
		// service.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	public void clearFocus(EditText textInput) {
		InputMethodManager imm = (InputMethodManager) Re4ctorApplication.currentApp
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hiding needs the field's window token, so the field must be attached to a window for
		// this to take effect.
		imm.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
	}

	public String setInitialValueFromAnswerPacket() {
		if (srvController == null)
			return "";
		// Callers always get a string: "" when there is no controller or no stored value.
		if (srvController.setInitialValueFromAnswerPacket() != null)
			return srvController.setInitialValueFromAnswerPacket();
		return "";
	}

	public boolean showFullImage() {
		boolean showFullImage = contentObject.getBooleanProperty(
				"show_full_image", false);

		if (showFullImage) {
			return true;
		}

		return false;
	}

	public void invokeMenuButton() {
		openSurveyOptionsMenu();
	}

	public void invokePreviousButton() {
		srvController.previous(this.contentObject, false);
	}

	public void invokeNextButton(Object textInput, String action) {

		// The answer is taken from textInput.toString() and saved before navigation, so the value
		// is stored even if next() moves elsewhere.
		AnswerPacket ansPkt = new AnswerPacket(reactorSection.getId(),
				contentObject.objectId, textInput.toString());
		srvController.saveAnswer(ansPkt);

		if (action != null) {
			// The action number is the text after the first "." of objectId with any trailing "tb"
			// removed, e.g. "q.12tb" gives variable "actionanswer12"; with no "." the whole id is
			// used, because indexOf returns -1.
			String actionNum = contentObject.objectId.substring(contentObject.objectId
					.indexOf(".") + 1).trim();
			if (actionNum.endsWith("tb"))
				actionNum = actionNum.substring(0, actionNum.length() - 2);
			getSurveyInstance().setVariable("actionanswer"+actionNum, action, true);
		}
		srvController.next(this.contentObject);

	}

	public String getInputMin() {

		if (contentObject instanceof TextInput) {
			TextInput thisItem = (TextInput) contentObject;

			try {
				// Returns the raw min_len string unparsed; validateAnswer and isOptionalResponse
				// parse it themselves.
				return thisItem.getProperty("min_len");
			} catch (NumberFormatException e1) {
				return null;
			}
		}

		return null;
	}

	public int getInputMinSize() {

		int inputMin = 0;

		if (contentObject instanceof TextInput) {
			TextInput thisItem = (TextInput) contentObject;

			// Prefer property min_len over deprecated TextInput inputMin
			// attribute
			try {
				// Integer.parseInt throws NumberFormatException on null or non-numeric text, so a
				// missing or invalid min_len falls back to the inputMin field, e.g. "5" gives 5.
				inputMin = Integer.parseInt(thisItem.getProperty("min_len"));
			} catch (NumberFormatException e1) {
				inputMin = thisItem.inputMin;
			}

		}

		return inputMin;
	}

	public int getInputMaxSize() {
		if (contentObject instanceof TextInput) {
			TextInput thisItem = (TextInput) contentObject;
			// -1 means no maximum; the length checks only apply a limit when the value is >= 0.
			return thisItem.inputMaxSize;
		} else {
			return -1;
		}
	}

	@Override
	public boolean isBackButtonDisabled() {
		// The content property can disable the back button on its own; otherwise the controller
		// decides.
		boolean isDisabled = contentObject.getBooleanProperty(
				"disable_back_button", false);

		if (isDisabled) {
			return true;
		}

		return srvController.isBackButtonDisabled();
	}

	@Override
	public boolean isOptionalResponse() {
		// Only the min_len property is read in the final branch, not the inputMin fallback that
		// getInputMinSize uses.
		if (isDecimalField() || isNumericField()) {

			// Optional flag
			return contentObject.getBooleanProperty("optional_response", false);
		} else if (isEmailField()) {
			// Email
			return false;
		}  else if (isPhoneNumber()) {
			// Phone Number
			return false;
		} else {
			// Input minimum size
			return getInputMin() == null || Integer.parseInt(getInputMin()) <= 0;
		}
	}
	
	public String getInstructionText() {

		// Validates an empty answer to choose the text, which also overwrites
		// validationErrorString. For a plain field with no minimum and a maximum of 10, "" passes
		// and the max-length hint is returned; with min_len 3, "" fails and the minimum message
		// just written is returned.
		if (validateAnswer("") && !isDecimalField() && !isNumericField()) {
			int inputMaxSize = getInputMaxSize();

			if (isPhoneNumber()) {
				return validationErrorString;
			}

			if (inputMaxSize >= 0) {
				// There is a maximum number of characters so show the
				// message
				String validationMessage = getStyleString(
						"sayui-toolbar-validate-character-max",
						"Please enter maximum $max characters");
				// $max is substituted before compiling, so a style string must keep that
				// placeholder for the number to appear.
				validationMessage = validationMessage.replace("$max",
						Integer.toString(inputMaxSize));
				return reactorSection.getCompiledText(validationMessage)
						.toString();
			}

		}

		return validationErrorString;
	}
	
	public boolean validateAnswer(String answer) {
		// Email and phone format checks run first and return false at once, so a malformed value
		// never reaches the length checks.
		if (isEmailField()) {
			Pattern emailPattern = Pattern
					.compile(
							"^[a-zA-Z0-9_\\-\\$!#%&'*+\\\\/=?^`{|}~]+(\\.[a-zA-Z0-9_\\-\\$!#%&'*+\\\\/=?^`{|}~]+)*@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]+|[0-9]{1,3})(\\]?)$",
							Pattern.CASE_INSENSITIVE);

			Matcher emailMatcher = emailPattern.matcher(answer);
			if (!emailMatcher.matches()) {
				validationErrorString = getStyleString(
						"sayui-toolbar-validate-valid-email",
						"Please insert an email address");
				validationErrorString = reactorSection.getCompiledText(
						validationErrorString).toString();
				return false;
			}
		} else if (isPhoneNumber()) {
			// Accepts an optional "+", a first digit 1–9, then 4 to 14 digits (5–15 digits in
			// all): "+447911123456" passes, while "0123" fails on its leading zero.
			Pattern emailPattern = Pattern
					.compile("^\\+?[1-9][0-9]{4,14}$", Pattern.CASE_INSENSITIVE);

			Matcher emailMatcher = emailPattern.matcher(answer);
			if (!emailMatcher.matches()) {
				validationErrorString = getStyleString(
						"sayui-toolbar-validate-valid-phonenumber",
						"Please enter a valid phone number");
				validationErrorString = reactorSection.getCompiledText(
						validationErrorString).toString();
				return false;
			}
		}

		// Length limits apply only to non-numeric, non-decimal fields; -1 below stands for no
		// minimum.
		if (!isDecimalField() && !isNumericField()) {

			int inputMin = -1;

			if (this.getInputMin() != null)
				inputMin = Integer.parseInt(this.getInputMin());
			int inputMaxSize = getInputMaxSize();

			// Character limit
			int typedChars = answer.length();
			// Branch order decides the message: too short with a maximum set gives the combined
			// text, too short alone gives the minimum text, too long with a minimum gives the
			// combined text, and too long alone gives the maximum text. With min 3 and max 10,
			// "ab" yields "Please enter between 3 and 10 characters".
			if (inputMin > 0 && typedChars < inputMin && inputMaxSize >= 0) {
				// Min and max specified

				String validationMessage = getStyleString(
						"sayui-toolbar-validate-character-min-max",
						"Please enter between $min and $max characters");
				validationMessage = validationMessage.replace("$min",
						Integer.toString(inputMin));
				validationMessage = validationMessage.replace("$max",
						Integer.toString(inputMaxSize));
				validationErrorString = reactorSection.getCompiledText(
						validationMessage).toString();
				return false;
			} else if (inputMin > 0 && typedChars < inputMin) {

				String validationMessage = getStyleString(
						"sayui-toolbar-validate-character-min",
						"Please enter at least $min characters");
				validationMessage = validationMessage.replace("$min",
						Integer.toString(inputMin));
				validationErrorString = reactorSection.getCompiledText(
						validationMessage).toString();
				return false;
			} else if (inputMaxSize >= 0 && typedChars > inputMaxSize && inputMin > 0) {
				String validationMessage = getStyleString(
						"sayui-toolbar-validate-character-min-max",
						"Please enter between $min and $max characters");
				validationMessage = validationMessage.replace("$min",
						Integer.toString(inputMin));
				validationMessage = validationMessage.replace("$max",
						Integer.toString(inputMaxSize));
				validationErrorString = reactorSection.getCompiledText(
						validationMessage).toString();
				return false;
			} else if (inputMaxSize >= 0 && typedChars > inputMaxSize) {
				String validationMessage = getStyleString(
						"sayui-toolbar-validate-character-max",
						"Please enter maximum $max characters");
				validationMessage = validationMessage.replace("$max",
						Integer.toString(inputMaxSize));
				validationErrorString = reactorSection.getCompiledText(
						validationMessage).toString();
				return false;
			}
		}
		// Reached when format and length rules pass; validationErrorString keeps whatever it held
		// before.
		return true;
	}

	public String getValidationErrorString() {
		return validationErrorString;
	}

	@Override
	public void setImageViewed(boolean imageViewed) {
		// Method not implemented for TextInput
	}

}

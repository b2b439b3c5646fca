/*
 * Presents a single EditText for a TextInput content object, limits what it accepts, checks the
 * typed value and turns it into an AnswerPacket. createContentView fills the field from the
 * object's initial text, or from a value restored by setInitialValueFromAnswerPacket, which must
 * be called first for that value to show. The static setConstraints and validateAnswer take all
 * their inputs as parameters, so they do not depend on controller state. The soft keyboard is
 * shown when the view appears and hidden when it goes away, and an "answer" macro target sends the
 * packet through the section's reactor controller.
 */
package com.dorvovik.ui.controller;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorSection;
import com.dorvovik.Script;
import com.dorvovik.content.TextInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.ui.DecimalInputFilter;
import com.dorvovik.ui.TextProperties;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextInputController extends Re4ctorViewController implements InputViewController
{
	/**
	 * The field is created in createContentView. revalidate, viewDidAppear and viewWillDisappear
	 * dereference it, so the view must be built first.
	 */
	protected EditText inputView;
	/**
	 * Holds restored answer text; when it is non-null it replaces the initial text in
	 * createContentView.
	 */
	protected String initialValue;
	public static final int DEFAULT_TEXT_COLOR = 0xff000000;
	
	public TextInputController()
	{
	}
	
	public View createContentView()
	{
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(10, 10, 10, 10);

		inputView = new EditText(getContext());
		inputView.setText(getCompiledText(getTextInput().initialText).toString());
		inputView.setGravity(Gravity.TOP | Gravity.LEFT);
		inputView.setVerticalScrollBarEnabled(true);

		if (initialValue != null)
		{
			// setInitialValueFromAnswerPacket was called to override the default value
			inputView.setText(getCompiledText(initialValue));
		}

		setConstraints(inputView, getTextInput());

		layout.addView(inputView);
		
		return layout;  
	}

	/**
	 * Steps run in order, and later ones overwrite earlier ones because setInputType replaces the
	 * previous type: a password, phone or decimal setting overrides the numbers-only type. The
	 * length cap applies only to non-numeric fields, where inputMaxSize counts characters;
	 * validateAnswer uses the same field as an upper value bound for numeric fields.
	 */
	public static void setConstraints(EditText inputView, TextInput textInput)
	{
		// object type 7 is a numeric input
		if (textInput.inputMaxSize >= 0 && textInput.getObjectType() != 7 && !textInput.isDecimalField() && !textInput.isNumericField())
			inputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(textInput.inputMaxSize)});

		if (textInput.acceptNumbersOnly()) 
			inputView.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);

		
		if (textInput.isPasswordField())
		{
			Console.println("setting passwordtransformation method for " + textInput.objectId);
			inputView.setTransformationMethod(PasswordTransformationMethod.getInstance());
			inputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		
		if (textInput.isPhoneNumber())
		{
			inputView.setInputType(InputType.TYPE_CLASS_PHONE);
		}		
		if (textInput.isDecimalField())
		{
			int decimalPlacesAllowed = textInput.getDecimalPlacesAllowed();
			// With zero or fewer decimal places allowed, the field gets a signed integer keyboard
			// and no filter.
			if(decimalPlacesAllowed > 0) {
				inputView.setFilters(new InputFilter[]{new DecimalInputFilter(decimalPlacesAllowed)});
				inputView.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
			} else {
				inputView.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
			}
			
		}
	}

	public TextInput getTextInput()
	{
		return (TextInput)contentObject;
	}

	public void invokeTarget(String target) 
	{
		// The "answer" macro sends the current value straight away without running validateAnswer;
		// every other target goes to the base class.
		if (Script.isMacro(target, "answer"))
			getSection().getReactorController().sendPacket(getAnswerPacket());
		else
			super.invokeTarget(target);
	}
	
	public void viewWillDisappear()
	{
		super.viewWillDisappear();
		// Focus is cleared and the keyboard is hidden using the field's window token, so the
		// keyboard is dismissed as the view goes away.
		inputView.clearFocus();
		InputMethodManager imm = (InputMethodManager)
				Re4ctorApplication.currentApp.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
	}

	
	public void viewWillAppear()
	{
		super.viewWillAppear();
	}
	
	
	public void viewDidAppear()
	{
		super.viewDidAppear();
		
		// A disabled field is neither focused nor given a keyboard.
		if (inputView.isEnabled())
		{
			inputView.requestFocus();
			InputMethodManager imm = (InputMethodManager)
					Re4ctorApplication.currentApp.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(inputView, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public FrameLayout.LayoutParams getContentViewLayoutParams()
	{
		return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
	}
	
	public void revalidate()
	{
		super.revalidate();
		String styleClass = getStyleClass();
		
		inputView.setPadding(10, 10, 10, 10);
		TextProperties props = this.reactorSection.getStyleFont("txt-font", styleClass, new TextProperties());
		props.setTextColor(this.reactorSection.getStyleColor("txt-clr", styleClass, DEFAULT_TEXT_COLOR));
		props.setOnTextView(inputView);

	}
	

	public AnswerPacket getAnswerPacket()
	{
		return getAnswerPacket(this.reactorSection.getId());
	}
	
	public AnswerPacket getAnswerPacket(String reactorId)
	{
		TextInput textInput = getTextInput();
		
		// Numeric (type 7) inputs are sent as an integer through the content object. Text that
		// does not parse as an int, such as an empty field or "4.5", is sent as 0.
		if (textInput.getObjectType() == 7) 
		{
			int answer = 0;
			try
			{
				answer = Integer.parseInt(inputView.getText().toString());
			}catch(Exception e){}
			
			return textInput.getAnswer(reactorId, answer);
		}
		else
			return new AnswerPacket(reactorId, contentObject.objectId, inputView.getText().toString());
	}
	
	/**
	 * Only records the value for createContentView to use. A null packet, or a text answer whose
	 * inputAnswer is null, leaves any earlier value in place. For type 7, answerNumber is stored
	 * as text, so 42 becomes "42".
	 */
	public void setInitialValueFromAnswerPacket(AnswerPacket answer)
	{
		if (answer == null)
			return;

		if (getTextInput().getObjectType() == 7) 
		{
			initialValue = Integer.toString(answer.answerNumber);
		}
		else if (answer.inputAnswer != null)
		{
			initialValue = answer.inputAnswer;
		}
	}

	public boolean validateAnswer(boolean notify)
	{
		return validateAnswer(this.reactorSection, getTextInput(), inputView.getText().toString(), getStyleClass(), notify, getContext());
	}
	
	/**
	 * Runs the checks in a fixed order: email format, then minimum length, then numeric range. It
	 * returns false at the first failure and, when notify is true, shows a short toast at the
	 * style's toast-orientation gravity. Messages come from the style, with built-in English
	 * fallbacks.
	 */
	public static boolean validateAnswer(ReactorSection reactorSection, TextInput textInput, String inputViewText, String styleClass, boolean notify, Context context)
	{
		String inputText = inputViewText;
		
		
		if (textInput.isEmailField())
		{
			// email validation
			String emailAddressRegex = "^[a-zA-Z0-9_\\-\\$!#%&'*+\\\\/=?^`{|}~]+(\\.[a-zA-Z0-9_\\-\\$!#%&'*+\\\\/=?^`{|}~]+)*@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]+|[0-9]{1,3})(\\]?)$";
			// The match ignores case and must cover the whole text, so surrounding spaces make an
			// address fail.
			Pattern pattern = Pattern.compile(emailAddressRegex, Pattern.CASE_INSENSITIVE); 
			Matcher matcher = pattern.matcher(inputText);
			if (!matcher.matches()) 
			{
				if (notify)
				{
					Toast toast = Toast.makeText(context, reactorSection.getStyleString("textinput-email-invalid-txt", styleClass, "Please enter a valid e-mail address"), Toast.LENGTH_SHORT);
					toast.setGravity(reactorSection.getStyleGravity("toast-orientation", styleClass, Gravity.BOTTOM), 0, 0);
					toast.show();
				}
				return false; // Not a valid email
			}
		}
		
		if (textInput.getProperty("min_len") != null)
		{
			// min_len validation
			int minLen = Integer.parseInt(textInput.getProperty("min_len"));
			if (minLen > 0)
			{
				if (inputText.length() < minLen)
				{
					if (notify)
					{
						Toast toast = Toast.makeText(context, reactorSection.getStyleString("textinput-writemore-txt", styleClass, "Please enter at least $min_len characters").replace("$min_len", Integer.toString(minLen)), Toast.LENGTH_SHORT);
						toast.setGravity(reactorSection.getStyleGravity("toast-orientation", styleClass, Gravity.BOTTOM), 0, 0);
						toast.show();
					}
					return false; // Too short
				}
			}
		}
		
		
		// range check for numeric input
		if (textInput.getObjectType() == 7 || textInput.isDecimalField() || textInput.isNumericField())
		{
			int min = textInput.inputMin;
			// For numeric fields inputMaxSize serves as the upper value bound, and both bounds are
			// inclusive.
			int max = textInput.inputMaxSize;

			double input;
			// Text that is not a number, including an empty field, passes this check rather than
			// failing it.
			try
			{
				input = Double.parseDouble(inputText);
			}
			catch (Exception e)
			{
				Console.println("Could not parse double " + inputText);
				return true; // Skip check
			}


			// Example: with min 1 and max 10, input "12.5" fails with "Please enter a value
			// between 1 and 10", while "10" passes.
			if (input > max || input < min)
			{
				if (notify)
				{
					Toast toast = Toast.makeText(context, reactorSection.getStyleString("numinput-invalidnum-txt", styleClass, "Please enter a value between $min and $max").replace("$min", Integer.toString(min)).replace("$max", Integer.toString((int)max)), Toast.LENGTH_SHORT);
					toast.setGravity(reactorSection.getStyleGravity("toast-orientation", styleClass, Gravity.BOTTOM), 0, 0);
					toast.show();
				}
				return false;
			}
		}

		return true;
	}
}

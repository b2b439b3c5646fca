/*
 * Builds and drives a multi-line text entry screen for a TextInput content object.
 * createContentView stacks the inline title and an EditText in a vertical layout inside a
 * ScrollView, and setConstraints narrows the field's input type and filters from the object's
 * flags. A value stored by setInitialValueFromAnswerPacket must be set before createContentView
 * runs to replace the compiled initial text. revalidate applies padding, font and colour from the
 * section style, and validateAnswer checks e-mail form, minimum length and numeric range,
 * optionally showing a toast.
 */
package com.dorvovik.ui.controller;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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

public class MultiLineTextInputController extends Re4ctorViewController
		implements InputViewController {

	/**
	 * Created in createContentView; before that it is null, so revalidate, viewDidAppear and
	 * viewWillDisappear must only be called after the view exists.
	 */
	protected EditText inputView;
	/**
	 * When non-null, overrides the object's initial text the next time the content view is
	 * created.
	 */
	protected String initialValue;
	public static final int DEFAULT_TEXT_COLOR = Color.BLACK;
	
	@Override
	public View createContentView() {
		LinearLayout ll = new LinearLayout(getContext());
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(10, 10, 10, 10);
		inputView = new EditText(getContext());
		
		// The object's initial text is set first so a restored answer in initialValue can
		// overwrite it just below.
		inputView.setText(getCompiledText(getTextInput().initialText).toString());
		inputView.setGravity(Gravity.TOP | Gravity.LEFT);
		inputView.setVerticalScrollBarEnabled(false);
		// Set before setConstraints so that numeric, phone or decimal settings there replace this
		// plain multi-line type.
		inputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		inputView.setMinLines(4);
		
		if (initialValue!=null)
			inputView.setText(getCompiledText(initialValue));
		
		setConstraints(inputView, getTextInput());
		ScrollView sv = new ScrollView(getContext());
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);

		ll.addView(createInlineTitleView());
		ll.addView(inputView);

		sv.addView(ll,lp);
		return sv;
	}

	@Override
	public void viewWillDisappear() {
		super.viewWillDisappear();
		inputView.clearFocus();
		InputMethodManager imm = (InputMethodManager) Re4ctorApplication.currentApp.getSystemService(
	      Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
	}
	
	/**
	 * Later setInputType calls replace earlier ones, so a field flagged as several kinds ends with
	 * the last one applied: decimal over phone over numbers-only; e.g. a decimal field with 2
	 * places gets a DecimalInputFilter(2) and a signed decimal keyboard, while 0 places gives a
	 * signed integer keyboard.
	 */
	public static void setConstraints(EditText et, TextInput ti) {
		//config text field: max length applies to non-numeric input only
		if (ti.inputMaxSize>=0 && ti.getObjectType()!=7 && !ti.isDecimalField() && !ti.isNumericField())
			et.setFilters( new InputFilter[]{
					new InputFilter.LengthFilter(ti.inputMaxSize)
			});
		
		if (ti.acceptNumbersOnly())
			et.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED);
		
		if (ti.isPasswordField()) {
			Console.println("setting passwordtransformation method for "+ti.objectId);
			et.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		if (ti.isPhoneNumber())
			et.setInputType(InputType.TYPE_CLASS_PHONE);

		if (ti.isDecimalField()) {
			int dp = ti.getDecimalPlacesAllowed();
			if (dp > 0) {
				et.setFilters(new InputFilter[]{
					new DecimalInputFilter(dp)
				});
				et.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);
			} else {
				et.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED);
			}
		}
	}

	public TextInput getTextInput() {
		return (TextInput) contentObject;
	}
	
	public void invokeTarget(String tstr) {
		// The answer macro sends this field's packet through the section's reactor controller;
		// every other target goes to the superclass.
		if (Script.isMacro(tstr, "answer")) {
			getSection().getReactorController().sendPacket(getAnswerPacket());
		} else {
			super.invokeTarget(tstr);
		}
	}
	
	public void viewWillAppear() {
		super.viewWillAppear();
	}
	public void viewDidAppear() {
		super.viewDidAppear();
		// Focus and the soft keyboard are only requested for an enabled field, so a disabled input
		// opens no keyboard.
		if (inputView.isEnabled()) {
			inputView.requestFocus();
			InputMethodManager imm = (InputMethodManager) Re4ctorApplication.currentApp.getSystemService(
		      Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(inputView, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	@Override
	public FrameLayout.LayoutParams getContentViewLayoutParams() {
		return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT);
	}
	
	public void revalidate() {
		super.revalidate();
		String styleClass = getStyleClass();
		getInlineTitleView().setPadding(10, 10, 10, 20);
		inputView.setPadding(10, 10, 10, 10);
		
		// Falls back to a fresh TextProperties and black text when the style class defines no
		// txt-font or txt-clr.
		TextProperties tp = reactorSection.getStyleFont("txt-font", styleClass, new TextProperties());
		tp.setTextColor(reactorSection.getStyleColor("txt-clr", styleClass, DEFAULT_TEXT_COLOR));
		tp.setOnTextView(inputView);
	}
	
	public AnswerPacket getAnswerPacket() {
		return getAnswerPacket(reactorSection.getId());
		}
	
	public AnswerPacket getAnswerPacket(String sectionName) {
		TextInput ti = getTextInput();
		// Object type 7 is answered as an integer; text that does not parse, such as "" or "3.5",
		// leaves ans at 0 and is sent as 0.
		if(ti.getObjectType() == 7) {
			int ans = 0;
			try {
				ans = Integer.parseInt(inputView.getText().toString());
			}catch (Exception e) {
				
			}
			return ti.getAnswer(sectionName, ans);
		}
		// All other types send the raw text under the section name and object id.
		return new AnswerPacket(sectionName, contentObject.objectId, inputView.getText().toString());
	}

	public void setInitialValueFromAnswerPacket(AnswerPacket answerPacket) {
		if (answerPacket==null) return;
		// A null inputAnswer leaves any earlier initialValue in place rather than clearing it.
		if(getTextInput().getObjectType() == 7)
			initialValue = Integer.toString(answerPacket.answerNumber);
		else {
			if (answerPacket.inputAnswer!=null)
				initialValue = answerPacket.inputAnswer;
			}
	}
	
	/**
	 * Returns true while the view has not been created, so nothing blocks before the field exists.
	 */
	public boolean validateAnswer(boolean notif){
		if(inputView != null) {
			return validateAnswer(reactorSection, getTextInput(), inputView.getText().toString(), getStyleClass(), notif, getContext());
		}
		return true;	
	}

	/**
	 * Checks run in order e-mail, minimum length, numeric range, and the first failure returns
	 * false, so at most one toast is shown per call.
	 */
	public static boolean validateAnswer(ReactorSection section, TextInput ti, String text, String styleClass, boolean notif, Context context) {
		if(ti.isEmailField()) {
			String[] expression = {"^[a-zA-Z0-9_\\-\\$!#%&'*+\\\\/=?^`{|}~]+(\\.[a-zA-Z0-9_\\-\\$!#%&'*+\\\\/=?^`{|}~]+)*@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]+|[0-9]{1,3})(\\]?)$"};
			Pattern pattern = Pattern.compile(expression[0], Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(text);
			
			if(!matcher.matches()) {
				if(notif) {
					Toast toast = Toast.makeText(context, section.getStyleString("textinput-email-invalid-txt", styleClass, "Please enter a valid e-mail address"), Toast.LENGTH_SHORT);
					toast.setGravity(section.getStyleGravity("toast-orientation", styleClass, Gravity.BOTTOM), 0, 0);
					toast.show();
				}
				return false;
			}
		}
		
		if(ti.getProperty("min_len") != null) {
			String minlenstr = ti.getProperty("min_len");
			int minlen = Integer.parseInt(minlenstr);
			// A min_len of 0 or less disables the check; with min_len 5, "abc" has length 3,
			// fails, and the toast reads "Please enter at least 5 characters".
			if(minlen > 0 && text.length() < minlen) {
				if(notif) {
					String msg = section.getStyleString("textinput-writemore-txt", styleClass,"Please enter at least $min_len characters");
					msg = msg.replace("$min_len", Integer.toString(minlen));
					Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
					toast.setGravity(section.getStyleGravity("toast-orientation", styleClass, Gravity.BOTTOM), 0, 0);
					toast.show();
				}
				return false;
			}
		}
		
		
		// inputMaxSize doubles as the upper bound here; with inputMin 1 and inputMaxSize 10, "12"
		// fails with "between 1 and 10", while text that is not a number, including "", passes.
		if(ti.getObjectType() == 7 || ti.isDecimalField() || ti.isNumericField()) {
			int min = ti.inputMin;
			int max = ti.inputMaxSize;
			double val;
			try{
				val = Double.parseDouble(text);
			}catch(Exception e){
				Console.println("Could not parse double "+text);
				return true;
			}
			if(val > max || val < min) {
				if(notif) {
					String msg = section.getStyleString("numinput-invalidnum-txt", styleClass,"Please enter a value between $min and $max");
					msg = msg.replace("$min", Integer.toString(min));
					msg = msg.replace("$max", Integer.toString(max));
					Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
					toast.setGravity(section.getStyleGravity("toast-orientation", styleClass, Gravity.BOTTOM), 0, 0);
					toast.show();
				}
				return false;
			}
		}
		
		return true;
	}
}

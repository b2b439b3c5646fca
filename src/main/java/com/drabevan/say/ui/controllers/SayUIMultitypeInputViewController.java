/*
 * Builds a screen of mixed input rows (text labels, numeric fields and checkboxes) from the
 * model's item list, hosts it inside a navigation container and turns the entered values into an
 * answer packet. initViews loads the items, inflates the layout and restores stored values through
 * the model. createItems then adds one TableRow per visible item, each followed by a separator
 * row, and validateAnswer sets the first next-button state. Every input listener sets the shared
 * anyValueChanged flag and re-runs validateAnswer, so the button tracks the inputs. The chosen
 * action, either the custom next button or a multibutton label, is kept in action_answer and
 * passed with tableRows to the model when the answer is built.
 */
package com.drabevan.say.ui.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.contentmodels.SayUIMultitypeInputReactorModel;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.items.SayUINavigationContainer;
import com.dorvovik.ReactorController;
import com.dorvovik.ui.DecimalInputFilter;
import com.dorvovik.util.HtmlHelper;
import com.dorvovik.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SayUIMultitypeInputViewController extends SayUIViewController {

	/**
	 * Holds the label, numeric and boolean rows in creation order; separator rows are not added.
	 * The model receives this list both to validate and to build the answer.
	 */
	protected ArrayList<TableRow> tableRows = null;
	private TableLayout tableLayout = null;
	private EditText currentlyFocusedInput;
	/**
	 * Holds "button" when the custom next button is used, or the 1-based position of the picked
	 * multibutton label as a string; it stays null until one of these happens.
	 */
	private String action_answer = null;
	private final SayUIMultitypeInputReactorModel multitypeInputReactorModel;
	/**
	 * Becomes true on the first edit, check or restored answer and is never reset to false here;
	 * while false, a screen with only optional inputs offers Skip.
	 */
	boolean anyValueChanged = false;
	private List<JSONObject> items = null;

	/**
	 * Filled by initMultiButton from the last "button" item's label; a non-empty value makes a
	 * valid answer submit with action "button".
	 */
	private String customNextButtonText = null;
	private boolean usingCustomNextButton = false;
	private JSONArray actionLabels = null;


	public SayUIMultitypeInputViewController(Context context, SayUIMultitypeInputReactorModel multitypeInputReactorModel) {
		super(context);
		this.multitypeInputReactorModel = multitypeInputReactorModel;
		// Runs after the model field is assigned, because initViews reads everything from the
		// model.
		initViews(context, null);
	}

	protected void initViews(Context context, AttributeSet attrs) {
		// Must be set before initMultiButton, which scans this list.
		items = multitypeInputReactorModel.getItemList();
		tableRows = new ArrayList<TableRow>();
		//Navigation container setup
		rootView = getNavigationContainer(context);

		// Runs before validateAnswer at the end of setup, because validateAnswer reads
		// customNextButtonText.
		initMultiButton();

		//My inner root view
		View innerRootView = LayoutInflater.from(context).inflate(R.layout.say_ui_multitype_layout, null);
		ViewGroup navigationRootTarget = rootView.findViewById(R.id.navigation_container_view);
		navigationRootTarget.addView(innerRootView);

		//The actual layout that will host the view
		tableLayout = rootView.findViewById(R.id.multitypeLayout);

		// A non-null result from restoring the stored answer counts as a change, so a previously
		// answered all-optional screen does not fall back to Skip.
		Object srvController = multitypeInputReactorModel.setInitialValueFromAnswerPacket();
		if (srvController != null)
			anyValueChanged = true;
		// Runs before createItems, which leaves out any item marked isExcluded.
		checkAlternativeVisibility(multitypeInputReactorModel.srvController);
		createItems(context);
		validateAnswer(); //First time, it needs to be initialized
	}

	public void checkAlternativeVisibility(Object o) {
		multitypeInputReactorModel.checkAlternativeVisibility(o);
	}

	/**
	 * Only scans when the superclass has no actionButton. Items with a missing or empty type are
	 * ignored, and if several multibutton or button items exist, the last one wins.
	 */
	private void initMultiButton() {
		if (actionButton == null) {
			for (int x = 0; x < items.size(); x++) {
				JSONObject currentItem = items.get(x);
				if (!"".equals(currentItem.optString("type", ""))) {
					if (currentItem.optString("type").equalsIgnoreCase("multibutton"))
						actionLabels = currentItem.optJSONArray("action_labels");
					if (currentItem.optString("type").equalsIgnoreCase("button")) {
						customNextButtonText = currentItem.optString("label");
					}
				}
			}
		}
	}

	@Override
	public void invokeNextButton() {
		// usingCustomNextButton is true only after the latest validateAnswer found the answer
		// ready and a custom label set, so only then is the action recorded as "button".
		if (usingCustomNextButton)
			action_answer = "button";
		super.invokeNextButton();
	}

	@Override
	public void invokeCustomButton() {
		// Without an actionButton the multibutton labels drive the action. Zero labels does
		// nothing, one label submits at once, and more than one opens a picker dialog.
		if (actionButton != null)
			super.invokeCustomButton();
		else {
			// Empty labels are dropped from the dialog. Each dialog entry keeps its position in
			// actionLabels, so a pick maps back to the right action.
			if (actionLabels.length() > 1) {
				AlertDialog.Builder builder = new AlertDialog.Builder(multitypeInputReactorModel.getRootActivity());
				List<CharSequence> labelList = new ArrayList<>();
				List<Integer> labelIndexes = new ArrayList<>();
				// For example, labels ["A", "", "C"] give labelList [A, C] and labelIndexes [0,
				// 2].
				for (int i = 0; i < actionLabels.length(); i++) {
					if (!"".equals(actionLabels.optString(i))) {
						labelList.add(actionLabels.optString(i));
						labelIndexes.add(i);
					}
				}
				// which is the row in the shown list, so it is mapped through labelIndexes back to
				// the label's position; with the labels above, picking the second row (C) gives
				// position 2.
				builder.setItems(labelList.toArray(new CharSequence[0]), (dialog, which) -> {
					// The label at actionLabels position 0 is stored as "1", position 2 as "3", and so on.
					action_answer = String.valueOf(labelIndexes.get(which) + 1); //The index is 0 based
					anyValueChanged = true;
					// action_answer is assigned before getAnswer runs, because getAnswer embeds it
					// in the packet; the pick submits straight away.
					multitypeInputReactorModel.invokeNextButton(getAnswer(), action_answer);
				});
				builder.setNegativeButton(multitypeInputReactorModel.getStyleString("cmd-close-txt","Cancel"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			} else if (actionLabels.length() == 1) {
				// With a single label no dialog is shown; the answer is submitted with action "1".
				action_answer = "" + 1;
				anyValueChanged = true;
				multitypeInputReactorModel.invokeNextButton(getAnswer(), action_answer);
			}
		}
	}

	/**
	 * Reads the item list from the model again. Items with types other than label, numeric or
	 * boolean (including button and multibutton) get no row.
	 */
	public void createItems(Context context) {
		List<JSONObject> items = multitypeInputReactorModel.getItemList();

		for (int x = 0; x < items.size(); x++) {
			JSONObject currentItem = items.get(x);
			//Checks if the item is a alternative item and is supposed to be visible
			if (!currentItem.optBoolean("isExcluded", false)) {
				if (!"".equals(currentItem.optString("type", ""))) {
					if (currentItem.optString("type").equalsIgnoreCase("label")) {
						tableLayout.addView(createLabelView(currentItem, context));
						tableLayout.addView(getLineSeparator(context));
					} else if (currentItem.optString("type").equalsIgnoreCase("numeric")) {
						tableLayout.addView(createNumericInputView(currentItem, context));
						tableLayout.addView(getLineSeparator(context));
					} else if (currentItem.optString("type").equalsIgnoreCase("boolean")) {
						tableLayout.addView(createBooleanInputView(currentItem, context));
						tableLayout.addView(getLineSeparator(context));
					}
				}
			}
		}
	}

	/**
	 * Builds a row spanning both columns, 1dp tall and colored C6. It is not stored in tableRows,
	 * so validation and the answer never see it.
	 */
	private TableRow getLineSeparator(Context context) {
		int height = getDpInPx(context,1);
		TableRow tableRow = new TableRow(context);
		TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams();
		tableRowParams.span = 2;
		tableRowParams.height = height;
		tableRowParams.width = TableRow.LayoutParams.MATCH_PARENT;

		View layoutView = new View(context);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
		layoutView.setLayoutParams(layoutParams);
		int color = multitypeInputReactorModel.getColorForIdentifier("C6");
		layoutView.setBackgroundColor(color);

		tableRow.addView(layoutView, tableRowParams);

		return tableRow;
	}

	/**
	 * Strips HTML from the label except default tags and compiles the text through reactorSection
	 * before display. The row is tagged with the item id (empty when absent) and recorded in
	 * tableRows.
	 */
	private TableRow createLabelView(JSONObject jsonItem, Context context) {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.say_ui_multitype_text_item, null);
		TextView labelText = layout.findViewById(R.id.textItemLabel);
		int color = multitypeInputReactorModel.getColorForIdentifier("C9");
		labelText.setTextColor(color);
		String label = jsonItem.optString("label");
		label = HtmlHelper.removeAllHtmlExceptDefaults(label);
		label = multitypeInputReactorModel.reactorSection.getCompiledText(label).toString();
		labelText.setText(label);
		setCustomFontForView(context, labelText);
		color = multitypeInputReactorModel.getColorForIdentifier("C5");
		layout.setBackgroundColor(color);

		TableRow tableRow = new TableRow(context);
		TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams();
		tableRowParams.span = 2;
		tableRow.addView(layout, tableRowParams);

		tableRow.setPadding(10, 20, 10 ,20);
		tableRow.setTag(jsonItem.optString("id"));
		tableRows.add(tableRow);
		return tableRow;
	}

	private TableRow createNumericInputView(JSONObject jsonItem, Context context) {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.say_ui_multitype_numeric_item, null);
		TableRow tableRow = new TableRow(context);
		TextView labelText = layout.findViewById(R.id.numericTextLabel);
		int color = multitypeInputReactorModel.getColorForIdentifier("C9");
		labelText.setTextColor(color);
		setCustomFontForView(context, labelText);
		String label = jsonItem.optString("label");
		labelText.setText(multitypeInputReactorModel.getHtmlText(label));
		final EditText edit_text = layout.findViewById(R.id.numericTextInput);
		color = multitypeInputReactorModel.getColorForIdentifier("C2");
		edit_text.setTextColor(color);
		// An empty compiled default keeps the value 0 but leaves the field text empty. A
		// non-numeric default is also turned into empty text.
		String compiledText = multitypeInputReactorModel.getCompiledText(jsonItem.optString("default", ""));
		double defaultValue = 0; //No default means 0
		try {
			if (!"".equals(compiledText))
				defaultValue = Double.parseDouble(compiledText);
		} catch (NumberFormatException e) {
			compiledText = ""; //Because it's not a number, make empty
		}
		if (jsonItem.optString("input_type", "").equalsIgnoreCase("decimal")) {
			String decimalsFilter = jsonItem.optString("decimal_places_allowed", "");
			// A non-numeric decimal_places_allowed value leaves the field without a decimal filter.
			try {
				// A blank decimal_places_allowed leaves the field unfiltered; a value such as "2"
				// replaces the field's filters with DecimalInputFilter(2).
				if (!"".equals(decimalsFilter.trim()))
					edit_text.setFilters(new InputFilter[]{new DecimalInputFilter(Integer.parseInt(decimalsFilter))});
			} catch (NumberFormatException e) {
				// No filter is applied.
			}
			edit_text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			// Normalises the default to the decimal form, so "5" becomes "5.0".
			if (!"".equals(compiledText))
				compiledText = String.valueOf(defaultValue);
		} else {
			edit_text.setInputType(InputType.TYPE_CLASS_NUMBER);
			// Truncates through an int cast: "5.7" becomes "5" and "-2.9" becomes "-2". Values
			// beyond int range clamp to the int limits.
			if (!"".equals(compiledText))
				compiledText = String.valueOf((int)defaultValue);
		}

		// A stored initial value for this id takes precedence over the default text.
		if (multitypeInputReactorModel.getInitialValue(jsonItem.optString("id")) != null)
			edit_text.setText(multitypeInputReactorModel.getInitialValue(jsonItem.optString("id")));
		else
			edit_text.setText(compiledText);

		// Captured for the listeners. Touching a field that still shows the default clears it, and
		// leaving a blank field puts the default back.
		final String defaultText = compiledText;

		edit_text.setOnTouchListener((view, motionEvent) -> {
			EditText et = (EditText)view;
			if (et.getText().toString().equals(defaultText)) {
				et.setText("");
			}
			// Returning false leaves normal touch handling (focus, cursor placement) in place.
			return false;
		});
		// The focused field is remembered so viewWillDisappear can hide the keyboard for it. Any
		// non-empty text, whether focus is gained or lost, marks a change.
		edit_text.setOnFocusChangeListener((view, hasFocus) -> {
			EditText et = (EditText)view;
			if (hasFocus)
				currentlyFocusedInput = et;
			if (!hasFocus && et.getText().toString().equals("")) {
				et.setText(defaultText);
			} else if (!et.getText().toString().equals("")) {
				anyValueChanged = true; //If the text was not blank, then something changed
			}
			//re-validate the input
			validateAnswer();
		});
		edit_text.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String inputText = s.toString();
				if (!inputText.isEmpty()) {
					// Removing the watcher before setText keeps the rewrite from re-entering
					// afterTextChanged in a loop; the cursor is then moved to the end of the
					// reformatted text.
					edit_text.removeTextChangedListener(this);
					String formattedText = StringUtils.addGroupingSeparator(inputText);
					edit_text.setText(formattedText);
					edit_text.setSelection(formattedText.length());
					edit_text.addTextChangedListener(this);
				}
				// Runs for empty text as well, so clearing a field re-checks the answer.
				validateAnswer();
			}

			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
				// Only non-empty text marks a change; clearing a field never resets the flag.
				if (s.length() > 0)
					anyValueChanged = true; //If we get any change on the text, we say something changed
			}
		});

		color = multitypeInputReactorModel.getColorForIdentifier("C8");
		setCursorColor(edit_text, color);

		color = multitypeInputReactorModel.getColorForIdentifier("C2");
		int strokeColor = multitypeInputReactorModel.getColorForIdentifier("C5");

		// Gives the field a C2 fill with a 1-unit C5 stroke; the cursor was tinted C8 just before.
		setGradientColorsWithStroke(edit_text, 1, color, strokeColor);
		
		setCustomFontForView(context, edit_text);
		color = multitypeInputReactorModel.getColorForIdentifier("C5");
		layout.setBackgroundColor(color);

		TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams();
		tableRowParams.span = 2;
		tableRow.addView(layout,tableRowParams);
		tableRow.setPadding(10, 10, 10 ,10);
		tableRow.setTag(jsonItem.optString("id"));
		tableRows.add(tableRow);
		return tableRow;
	}

	/**
	 * Builds a checkbox row. A stored initial value of "1" means checked; any other stored value
	 * means unchecked. The checked state is tinted C7 and the unchecked state C9.
	 */
	private TableRow createBooleanInputView(JSONObject jsonItem, Context context) {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.say_ui_multitype_boolean_item, null);
		TableRow tableRow = new TableRow(context);
		TextView labelText = layout.findViewById(R.id.booleanItemLabel);
		int color = multitypeInputReactorModel.getColorForIdentifier("C9");
		labelText.setTextColor(color);
		setCustomFontForView(context, labelText);
		String label = jsonItem.optString("label");
		labelText.setText(multitypeInputReactorModel.getHtmlText(label));
		CheckBox checkBox = (CheckBox) layout.findViewById(R.id.booleanItemAccessoryView);
		Drawable drawable = context.getResources().getDrawable(R.drawable.checkbox_selector);
		drawable.setColorFilter(multitypeInputReactorModel.getColorForIdentifier("C9"), PorterDuff.Mode.MULTIPLY);
		drawable.mutate();
		checkBox.setButtonDrawable(drawable);
		// Sizes the checkbox to the drawable's minimum width.
		checkBox.getLayoutParams().width = drawable.getMinimumWidth();
		if (multitypeInputReactorModel.getInitialValue(jsonItem.optString("id")) != null) {
			checkBox.setChecked(multitypeInputReactorModel.getInitialValue(jsonItem.optString("id")).equals("1"));
			if (multitypeInputReactorModel.getInitialValue(jsonItem.optString("id")).equals("1")) {
				drawable.setColorFilter(multitypeInputReactorModel.getColorForIdentifier("C7"), PorterDuff.Mode.MULTIPLY);
				checkBox.setButtonDrawable(drawable);
			}
		}

		// Each toggle builds a fresh drawable from the root activity's resources with the tint for
		// the new state, then marks a change and re-validates.
		checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
			anyValueChanged = true;
			validateAnswer();
			Resources resources = ReactorController.reactorController.getRootActivity().getResources();
			Drawable innerDrawable = resources.getDrawable(R.drawable.checkbox_selector);
			if (isChecked) {
				innerDrawable.setColorFilter(multitypeInputReactorModel.getColorForIdentifier("C7"), PorterDuff.Mode.MULTIPLY);
			} else {
				innerDrawable.setColorFilter(multitypeInputReactorModel.getColorForIdentifier("C9"), PorterDuff.Mode.MULTIPLY);
			}
			innerDrawable.mutate();
			buttonView.setButtonDrawable(innerDrawable);
		});
		color = multitypeInputReactorModel.getColorForIdentifier("C5");
		layout.setBackgroundColor(color);

		TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams();
		tableRowParams.span = 2;
		tableRow.addView(layout,tableRowParams);
		tableRow.setPadding(10, 10, 10 ,10);
		tableRow.setTag(jsonItem.optString("id"));
		tableRows.add(tableRow);
		return tableRow;
	}

	/**
	 * Gives one of three outcomes: Skip when all inputs are optional and nothing changed
	 * (returning true), an info state with the model's error text when invalid, or Next otherwise.
	 * usingCustomNextButton is reset first so it reflects only the latest result.
	 */
	public boolean validateAnswer() {
		usingCustomNextButton = false;
		if (multitypeInputReactorModel.hasOnlyOptionalInputs() && !anyValueChanged) {
			navigationContainer.updateNextButton(null, SayUINavigationContainer.NavigationState.StateSkip);
			return true;
		}

		boolean readyToSubmit = multitypeInputReactorModel.validateAnswer(tableRows);
		if (!readyToSubmit) {
			navigationContainer.updateNextButton(multitypeInputReactorModel.getValidationErrorString(), SayUINavigationContainer.NavigationState.StateInfo);
		} else {
			if (customNextButtonText != null && !"".equals(customNextButtonText)) {
				usingCustomNextButton = true;
			}
			navigationContainer.updateNextButton(null, SayUINavigationContainer.NavigationState.StateNext);
		}
		return readyToSubmit;
	}

	/**
	 * Uses the superclass's actionAnswer when an actionButton exists, and this class's
	 * action_answer otherwise.
	 */
	@Override
	public Object getAnswer() {
		if (actionButton != null)
			return multitypeInputReactorModel.getAnswerPacket(tableRows, actionAnswer);
		else
			return multitypeInputReactorModel.getAnswerPacket(tableRows, action_answer);
	}

	@Override
	public void viewWillDisappear() {
		super.viewWillDisappear();

		// currentlyFocusedInput is not cleared on focus loss, so this targets the last numeric
		// field that had focus.
		if (currentlyFocusedInput != null) {
			currentlyFocusedInput.clearFocus();
			Context context = multitypeInputReactorModel.getCurrentApplication();
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(currentlyFocusedInput.getWindowToken(), 0);
		}
	}

	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
	}

	@Override
	public SayUIInterface getModel() {
		return multitypeInputReactorModel;
	}

}

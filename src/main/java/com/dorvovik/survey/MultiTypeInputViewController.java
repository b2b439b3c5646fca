/*
 * Builds a scrollable form screen from a Form's items and turns the user's input into an answer
 * packet. createContentView calls createItems, which makes a table row for each label, numeric or
 * boolean item and puts each button item into a bar pinned to the bottom. Numeric and boolean rows
 * are also kept in tableRows, which validateAnswer and getAnswerPacket later walk. Prior answers
 * must be stored through setInitialValue or setInitialValueFromAnswerPacket before the view is
 * built, because the row builders read them only once. Each bottom button records a choice in
 * action_answer and calls resolveAndInvokeTarget, which validates the form and then moves on to
 * the form's next_cmd target or shows a toast.
 */
package com.dorvovik.survey;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.dorvovik.Re4ctorApplication;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.StringItem;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.ui.DecimalInputFilter;
import com.dorvovik.ui.ReactorButton;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.controller.InputViewController;
import com.dorvovik.ui.controller.Re4ctorViewController;
import com.dorvovik.ui.view.ReactorTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MultiTypeInputViewController extends Re4ctorViewController implements InputViewController{
	/**
	 * Holds the form's items once createItems has run.
	 */
	private FormItem[] items = null;
	
	/**
	 * Bar that holds the button items; its id 3 is what the scroll view's ABOVE rule points to.
	 */
	private LinearLayout bottomButtonLayout = null;
	private RelativeLayout mainLayout = null;

	private Button otherButton = null;
	private Button barcodeButton = null;
	
	private TableLayout tableLayout = null;
	
	/**
	 * Numeric and boolean rows only, in form order. Child 0 is the text and child 1 is an EditText
	 * or a LinearLayout wrapping a CheckBox; validation and answer collection depend on that
	 * shape.
	 */
	protected ArrayList<TableRow> tableRows=null;
	/**
	 * Maps an action index string ("0", "1", ...) to its label text; createActionMenu replaces it
	 * for each multibutton.
	 */
	HashMap<String, String> action_labels = null;
	/**
	 * Maps an item's full object id to a prior answer string, which the row builders use in place
	 * of defaults.
	 */
	HashMap<String, String> initial_data_map = null;
	private ArrayList<String> actions = null;
	
	/**
	 * Set by a button click: "1" to "n" for a multibutton choice, counted from one, or "button"
	 * for a plain button. It stays null until a click and is sent as "" then.
	 */
	private String action_answer = null;
	
	/**
	 * Message from the last failed validation, or null when nothing has failed.
	 */
	private String toastText = null;
	
	/**
	 * Taken from the clicked view's root so the dialog is built on the window's context.
	 */
	private Context currentactivitycontext;
	
	/**
	 * Creates the collections that the row builders, createActionMenu and setInitialValue write
	 * into, so it must run before any of them.
	 */
	public void initController() {
	    super.initController();

	    tableRows = new ArrayList<TableRow>();
	    actions = new ArrayList<String>();
	    action_labels = new HashMap<String, String>();
	    initial_data_map = new HashMap<String, String>();
	}
	
	/**
	 * Ids 1 to 3 are set before the layout rules that refer to them. createItems fills both the
	 * table and the button bar before either is attached.
	 */
	public View createContentView() {
		ScrollView scroll = new ScrollView(this.getContext());
		scroll.setId(2);
		
		tableLayout = new TableLayout(this.getContext());
		tableLayout.setLayoutParams(new TableLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		tableLayout.setStretchAllColumns(true);
		tableLayout.setShrinkAllColumns(true);
		tableLayout.setScrollContainer(true);
		tableLayout.setVerticalScrollBarEnabled(true);
		
		bottomButtonLayout = new LinearLayout(getContext());
		bottomButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
		bottomButtonLayout.setId(3);
		
	    mainLayout = new RelativeLayout(this.getContext());
	    mainLayout.setBackgroundColor(getSection().getStyleColor("bkg-clr", getStyleClass(),
        		Color.argb(80, 244, 244, 244)));
	    mainLayout.setId(1);
	    
	    createItems();
	    
	    scroll.addView(tableLayout);
	    
	    RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(
	            RelativeLayout.LayoutParams.FILL_PARENT,
	            RelativeLayout.LayoutParams.WRAP_CONTENT);
	    // Keeps the scrolling rows from sliding under the button bar.
	    scrollParams.addRule(RelativeLayout.ABOVE, bottomButtonLayout.getId());
	    scrollParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, mainLayout.getId());
	    mainLayout.addView(scroll, scrollParams);
	    
	    
	    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
	            RelativeLayout.LayoutParams.FILL_PARENT,
	            RelativeLayout.LayoutParams.WRAP_CONTENT);
	    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, mainLayout.getId());
	    mainLayout.addView(bottomButtonLayout, layoutParams);
		
		
		return mainLayout;
	}
	
	/**
	 * Assumes the controller's content object is a Form; anything else fails the cast.
	 */
	public Form getForm(){
		return (Form)contentObject;
	}
	
	/**
	 * Looks up each form item in the section and skips it when the object is missing, is not a
	 * StringItem, or has no "type". Types are compared ignoring case, and an unknown type adds
	 * nothing. Button types go to the bottom bar, not the table.
	 */
	public void createItems(){
		items = new FormItem[getForm().formItems.length];
		items = getForm().formItems;
		
		TableLayout.LayoutParams tableLayoutParams =
				new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		for (FormItem item : items) {
			ContentObject obj = getSection().getObject(item.getItemObjectId());
			if ((obj != null) &&
				(obj instanceof StringItem) &&
				(obj.hasProperty("type"))) {
				StringItem local_item = (StringItem) obj;
				
				if (local_item.getProperty("type").equalsIgnoreCase("label")) {
					tableLayout.addView(createLabelViews(local_item), tableLayoutParams);
				}
				if (local_item.getProperty("type").equalsIgnoreCase("numeric")) {
					tableLayout.addView(createNumericInputViews(local_item), tableLayoutParams);
				}
				if (local_item.getProperty("type").equalsIgnoreCase("boolean")) {
					tableLayout.addView(createBooleanInputViews(local_item), tableLayoutParams);
				}
				if ((local_item.getProperty("type").equalsIgnoreCase("multibutton")) ||
					(local_item.getProperty("type").equalsIgnoreCase("button"))) {
					createButtonView(local_item);
				}
			}
		}
	}
	
	/**
	 * A label spans both columns. It is not added to tableRows, so it is never validated or
	 * answered.
	 */
	public TableRow createLabelViews(StringItem item){
		TableRow row = new TableRow(this.getContext());

		ReactorTextView mainText = new ReactorTextView(this.getContext());
		mainText.setText(getCompiledText(item.itemText));
		
		TableRow.LayoutParams params = new TableRow.LayoutParams();
	    params.span = 2;
	    mainText.setLayoutParams(params);

	    TextProperties txtProp = reactorSection.
	    		getStyleFont("txt-font", getStyleClass(), new TextProperties());
	    txtProp.setTextColor(getSection().getStyleColor("txt-clr", getStyleClass(), Color.BLACK));
	    txtProp.setOnTextView(mainText);
	    
	    row.addView(mainText, params);
	    row.setPadding(10, 20, 10, 20);
	    row.setTag(item.getObjectId());
	    
		return row;
	}
	
	/**
	 * Field text comes from the stored initial value if one exists, otherwise from the normalised
	 * default. A decimal default "5" becomes "5.0", and an integer default "7.9" becomes "7".
	 */
	public TableRow createNumericInputViews(StringItem item){
		
		TableRow row = new TableRow(this.getContext());

		ReactorTextView mainText = new ReactorTextView(this.getContext());
		mainText.setText(getCompiledText(item.itemText));
		
		TextProperties txtProp = reactorSection.
	    		getStyleFont("txt-font", getStyleClass(), new TextProperties());
	    txtProp.setTextColor(getSection().getStyleColor("txt-clr", getStyleClass(), Color.BLACK));
	    txtProp.setOnTextView(mainText);
	    mainText.setGravity(Gravity.CENTER_VERTICAL);
		
		final EditText inputAnswer = new EditText(this.getContext());
		final String final_default_value;
		// An empty result means the item has no default.
		String temp_default_val = getCompiledText(item.getPropertyString("default", "")).toString();
		
		
		if(item.getPropertyString("input_type", "").equalsIgnoreCase("decimal")){
			String decimalPlaces = item.getPropertyString("decimal_places_allowed", "");
			if(!(decimalPlaces.trim().equals(""))){
				// The filter is applied only when a place count is given. A count that is not an
				// integer string leaves the field without a filter.
				try{
					inputAnswer.setFilters(new InputFilter[]{new DecimalInputFilter(Integer.parseInt(decimalPlaces))});
				}catch(NumberFormatException e){
				}
			}
			inputAnswer.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

			if(!temp_default_val.equals("")){
				// For example, "3" becomes "3.0", so a later comparison against the field text
				// matches this exact form.
				temp_default_val = String.valueOf((Double.parseDouble(temp_default_val)));
			}
		}else{
			inputAnswer.setInputType(InputType.TYPE_CLASS_NUMBER);

			if(!temp_default_val.equals("")){
				// The int cast drops the fraction toward zero, so "-2.7" becomes "-2".
				temp_default_val = String.valueOf(((int)Double.parseDouble(temp_default_val)));
			}			
		}
		final_default_value = temp_default_val;

		if(getInitialValue(item.getObjectId()) != null){
			inputAnswer.setText(getInitialValue(item.getObjectId()));
		}else{
			inputAnswer.setText(final_default_value);
		}

		// clear the default value as soon as the field is touched
		inputAnswer.setOnTouchListener(new View.OnTouchListener() {
			// Returning false lets the EditText still handle the touch, so the cursor and keyboard
			// behave normally. An initial value equal to the default is cleared too.
			public boolean onTouch(View v, MotionEvent event) {
				EditText temp = (EditText)v;
				if(temp.getText().toString().equals(final_default_value)){
					((EditText) v).setText("");
				}
			return false;
		}});
		// restore the default value if the field is left empty
		inputAnswer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			// Only an empty field is refilled. With an empty default this just sets "" again.
			public void onFocusChange(View v, boolean hasFocus) {
				EditText temp = (EditText)v;
				if (!hasFocus && temp.getText().toString().equals("")) {
					((EditText) v).setText(final_default_value);
				}
		    }
		});
		
		inputAnswer.setGravity(Gravity.CENTER_VERTICAL);

	    // Zero widths with weights 0.75 and 0.25 split the row three to one between text and
	    // field.
	    row.addView(mainText, new TableRow.LayoutParams(0, LayoutParams.FILL_PARENT, 0.75f));
	    row.addView(inputAnswer, new TableRow.LayoutParams(0, LayoutParams.FILL_PARENT, 0.25f));

	    row.setPadding(10, 10, 10, 10);
	    // The tag is the object id; validation looks the item up by it and answers use it as their
	    // id.
	    row.setTag(item.getObjectId());
		
	    tableRows.add(row);
	    
		return row;
	}
	
	/**
	 * The checkbox starts checked only when the stored initial value is exactly "1"; any other
	 * value or no value leaves it unchecked. It sits in a centred LinearLayout, which
	 * getAnswerPacket scans to find it.
	 */
	public TableRow createBooleanInputViews(StringItem item){
		TableRow row = new TableRow(this.getContext());

		ReactorTextView mainText = new ReactorTextView(this.getContext());
		mainText.setText(getCompiledText(item.itemText));
		mainText.setGravity(Gravity.CENTER_VERTICAL);

		TextProperties txtProp = reactorSection.
	    		getStyleFont("txt-font", getStyleClass(), new TextProperties());
	    txtProp.setTextColor(getSection().getStyleColor("txt-clr", getStyleClass(), Color.BLACK));
	    txtProp.setOnTextView(mainText);
	    
	    final CheckBox cb = new CheckBox(this.getContext());
	    if(getInitialValue(item.getObjectId()) != null){
			cb.setChecked((getInitialValue(item.getObjectId()).equals(String.valueOf(1))));
	    }
	    LinearLayout cb_layout = new LinearLayout(this.getContext());
	    
	    cb_layout.setGravity(Gravity.CENTER);
	    cb_layout.addView(cb);
	    
	    TableRow.LayoutParams params = new TableRow.LayoutParams(0, LayoutParams.FILL_PARENT, 0.25f);
	    
	    row.addView(mainText, new TableRow.LayoutParams(0, LayoutParams.FILL_PARENT, 0.75f));
	    row.addView(cb_layout, params);


	    row.setPadding(10, 10, 10, 10);
	    row.setTag(item.getObjectId());
	    
	    tableRows.add(row);
	    
	    return row;
	}
	
	/**
	 * Weight 1 with width 0 makes every bottom button share the bar equally. A multibutton with
	 * two or more actions opens a choice dialog, one action relabels the button and answers "1",
	 * and no actions just resolves the target with action_answer unchanged.
	 */
	public void createButtonView(StringItem item){
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		layoutParams.weight = 1;
		layoutParams.width = 0;
		
		if(item.getProperty("type").equalsIgnoreCase("multibutton")){
			
			otherButton = new ReactorButton(this.getContext());
			otherButton.setText(getCompiledText(item.itemText));
			otherButton.setTextColor(getSection().getStyleColor("cmd-txt-clr", getStyleClass(), Color.BLACK));
			
			otherButton.setLayoutParams(layoutParams);
			bottomButtonLayout.addView(otherButton);
			
			//find and process the actions for the button
			
			createActionMenu(item);
			// createActionMenu assigns new collections on every call, so these captures keep this
			// button's actions even if a later multibutton is built.
			final List<String> button_actions = actions;
			final HashMap<String, String> button_labels = action_labels;
			
			if(!actions.isEmpty() && (actions.size() > 1)){
				otherButton.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	currentactivitycontext = v.getRootView().getContext();
		            	
		            	AlertDialog.Builder builder = new AlertDialog.Builder(currentactivitycontext);
		            	List<String> s = new ArrayList<String>();
		        		
		            	// Labels are listed in action order, so a dialog position matches the
		            	// action index.
		            	for(String action : button_actions){
		            		if(button_labels.get(action) != null){
		            			s.add(getCompiledText(button_labels.get(action)).toString());
		            		}
		            	}
		            	
		            	builder.setItems(s.toArray(new CharSequence[s.size()]), new DialogInterface.OnClickListener() {
		            	           public void onClick(DialogInterface dialog, int which) {
		            	               // which counts from zero and is stored counting from one:
		            	               // choosing the first entry gives "1".
		            	               action_answer = String.valueOf((which + 1));
		            	               resolveAndInvokeTarget(null);
		            	           }
		            	});
		            	
		            	// Cancelling closes the dialog without setting action_answer or
		            	// navigating.
		            	builder.setNegativeButton(reactorSection.getStyleString("cmd-close-txt", getStyleClass(), "Cancel"), new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int id) {
		                         dialog.cancel();
		                    }
		                });
		            	AlertDialog alert = builder.create();
		                alert.show();
		            }
		        });
			}else if(!actions.isEmpty()){
				// With a single action the item's own text is replaced by the label of action 0.
				otherButton.setText(getCompiledText(action_labels.get("0")));
				otherButton.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	action_answer = String.valueOf((1));
		               resolveAndInvokeTarget(null);
		            }
		        });
			}else{
				otherButton.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	resolveAndInvokeTarget(null);
		            }
		        });
			}
			
		}else if(item.getProperty("type").equalsIgnoreCase("button")){
			
			
			barcodeButton = new ReactorButton(this.getContext());
			barcodeButton.setText(getCompiledText(item.itemText));
			barcodeButton.setTextColor(getSection().getStyleColor("cmd-txt-clr", getStyleClass(), Color.BLACK));
			
			barcodeButton.setLayoutParams(layoutParams);
			barcodeButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	action_answer = "button";
	                resolveAndInvokeTarget(null);
	            }
	        });
			
			bottomButtonLayout.addView(barcodeButton);
		}
	}
	
	/**
	 * Takes "id_action_N" only when N equals the number found so far, matching ignoring case, and
	 * reads its label from "label_action_N", default "". The actions count only if their names
	 * come in order: [id_action_0, label_action_0, id_action_1] gives ["0","1"], but [id_action_1,
	 * id_action_0] keeps only "0".
	 */
	public void createActionMenu(StringItem item){
		String[] namesList = item.getPropertyNames();
		int actionNumbers = 0;
		actions = new ArrayList<String>();
		action_labels = new HashMap<String, String>();
		for(String name : namesList){
			if(name.contains("_action_")){
				String a = "id_action_" + actionNumbers;
				if(name.equalsIgnoreCase(a)){
					actions.add(String.valueOf(actionNumbers));
					action_labels.put(String.valueOf(actionNumbers), item.getPropertyString("label_action_" + actionNumbers, ""));
					actionNumbers++;
				}
			}
		}
	}
	
    /**
     * A null target means the form's "next_cmd" target. Nothing is invoked when validation fails;
     * the toast appears only if a message was set.
     */
    public void resolveAndInvokeTarget(String targetobjectid) {
    	if(validateAnswer()){
	    	if(targetobjectid == null){
	    		super.invokeTarget(getForm().getCommandTarget("next_cmd"));
	    	}else
	    		super.invokeTarget(targetobjectid);
    	}else if(toastText != null){
            Toast toast = Toast.makeText(getContext(), toastText, Toast.LENGTH_SHORT);
            
            // The vertical offset is the bar's top position within its parent.
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, bottomButtonLayout.getTop());
            toast.show();
    	}
    }
    
    /**
     * Only rows whose second child is an EditText are checked, which means numeric rows. Checkbox
     * rows and labels always pass. Fields are checked only when optional_response is explicitly
     * false. Checking stops at the first failing row, which leaves its message in toastText.
     * Parsing assumes min and max hold numbers; a field that is not a number counts as empty.
     */
    public boolean validateAnswer(){
    	// Cleared first so a message from an earlier attempt is not shown again.
    	toastText = null;
    	
		for(TableRow row : tableRows){
			if(row.getChildAt(1) instanceof EditText){
				
				ContentObject obj = getSection().getObject(row.getTag().toString());
				
				if ((obj != null) &&
					(obj instanceof StringItem) &&
					(obj.getProperty("type").equalsIgnoreCase("numeric"))) {
	
					String minVal = obj.getPropertyString("min", "").trim();
					String maxVal = obj.getPropertyString("max", "").trim();
					// A missing property makes the field optional, so it is skipped.
					Boolean optional = obj.getBooleanProperty("optional_response", true);
					if(!optional){
						EditText child = (EditText)row.getChildAt(1);
						ReactorTextView label_child = (ReactorTextView)row.getChildAt(0);
						
						String temp_item_value = child.getText().toString();
						if(!isParsableNumber(temp_item_value)){
							temp_item_value = "";
						}
						// A missing input_type counts as integer.
						if(obj.getPropertyString("input_type", "integer").equalsIgnoreCase("integer")){

							if(!minVal.equals("") && !maxVal.equals("")){
								// Both sides are cut to int before comparing: value "4.9" with min
								// "5" fails because 4 < 5, while "10.9" with max "10" passes
								// because 10 is not above 10.
								if((temp_item_value.trim().equals("")) || ((int)Double.parseDouble(temp_item_value) < (int)Double.parseDouble(minVal)) || ((int)Double.parseDouble(temp_item_value) > (int)Double.parseDouble(maxVal))){
									makeToastTextReplaceVariables("multitype-numinput-invalidnum-txt",label_child.getText().toString(),minVal,maxVal);
										
									return false;
								}
							}else if(!minVal.equals("")){
								if((temp_item_value.trim().equals("")) || ((int)Double.parseDouble(temp_item_value) < (int)Double.parseDouble(minVal))){
									makeToastTextReplaceVariables("multitype-numinput-invalidnum-min-txt",label_child.getText().toString(),minVal,maxVal);
										
									return false;
								}
							}else if(!maxVal.equals("")){
								if((temp_item_value.trim().equals("")) || ((int)Double.parseDouble(temp_item_value) > (int)Double.parseDouble(maxVal))){
									makeToastTextReplaceVariables("multitype-numinput-invalidnum-max-txt",label_child.getText().toString(),maxVal,maxVal);
										
									return false;
								}
							}else if((minVal.equals("") || maxVal.equals("")) && (temp_item_value.trim().equals(""))){
									makeToastTextReplaceVariables("multitype-numinput-invalid-txt",label_child.getText().toString(),minVal,maxVal);
									return false;
							}
						}else if(obj.getProperty("input_type").equalsIgnoreCase("decimal")){
	
							if(!minVal.equals("") && !maxVal.equals("")){
								// Compared as doubles with no truncation, so "10.5" against max
								// "10" fails.
								if((temp_item_value.trim().equals("")) || (Double.parseDouble(temp_item_value) < Double.parseDouble(minVal))  || (Double.parseDouble(temp_item_value) > Double.parseDouble(maxVal))){
									makeToastTextReplaceVariables("multitype-numinput-invalidnum-txt",label_child.getText().toString(),minVal,maxVal);
										
									return false;
								}
							}else if(!minVal.equals("")){
								if((temp_item_value.trim().equals("")) || (Double.parseDouble(temp_item_value) < Double.parseDouble(minVal))){
									makeToastTextReplaceVariables("multitype-numinput-invalidnum-min-txt",label_child.getText().toString(),minVal,maxVal);
										
									return false;
								}
							}else if(!maxVal.equals("")){
								if((temp_item_value.trim().equals("")) || (Double.parseDouble(temp_item_value) > Double.parseDouble(maxVal))){
									makeToastTextReplaceVariables("multitype-numinput-invalidnum-max-txt",label_child.getText().toString(),minVal,maxVal);
										
									return false;
								}
							}else if((minVal.equals("") || maxVal.equals("")) && (temp_item_value.trim().equals(""))){
									makeToastTextReplaceVariables("multitype-numinput-invalid-txt",label_child.getText().toString(),minVal,maxVal);
									return false;
							}
						}
					}
				}
			}
		}
    	
		return true;
    }
    
    /**
     * True for anything Double.parseDouble accepts, such as "1e3" or " 4 " with surrounding
     * spaces; empty text gives false.
     */
    private static boolean isParsableNumber(String value){
    	try{
    		Double.parseDouble(value);
    		return true;
    	}catch(NumberFormatException e){
    		return false;
    	}
    }
    
    /**
     * Loads the template for the style key (default "") and fills in $item_text, $min and $max.
     * For example, "$item_text must be at least $min" with "Age" and "18" gives "Age must be at
     * least 18". A null argument leaves its placeholder as is.
     */
    public void makeToastTextReplaceVariables(String txt, String item_text, String minVal, String maxVal){
    	toastText = reactorSection.getStyleString(txt, getStyleClass(), "");
    	
    	if(item_text != null){
    		toastText = toastText.replace("$item_text", item_text);
    	}
    	if(minVal != null){
    		toastText = toastText.replace("$min", minVal);
    	}
    	if(maxVal != null){
    		toastText = toastText.replace("$max", maxVal);
    	}
    }
    
    /**
     * Hides the standard next command, since the bottom bar buttons handle navigation.
     */
    public void viewWillAppear() {
        getCommandButton("next_cmd").setVisibility(View.GONE);
        super.viewWillAppear();
    }
    
    public void viewDidAppear() {
    }    

    /**
     * Clearing focus can fire a numeric field's focus listener, which refills an empty field with
     * its default before the keyboard is hidden.
     */
    public void viewWillDisappear() {
        contentView.clearFocus();
        
        Re4ctorApplication rea = Re4ctorApplication.currentApp;
        InputMethodManager imm = (InputMethodManager) rea.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
    }
    
	/**
	 * A second value for the same id replaces the first.
	 */
	public void setInitialValue(String objectid, String inputAnswer) {
		initial_data_map.put(objectid, inputAnswer);
	}
	/**
	 * Returns null when no value is stored for the id.
	 */
	public String getInitialValue(String objectid){
		if((!initial_data_map.isEmpty()) && (initial_data_map.containsKey(objectid))){
			return initial_data_map.get(objectid);
		}else
			return null;
	}
	/**
	 * Answer ids are object ids with everything up to the first dot removed, as getAnswerPacket
	 * writes them. "sec.q1" is looked up as "q1", an id without a dot is used whole, and the value
	 * is stored under the full id.
	 */
	public void setInitialValueFromAnswerPacket(AnswerPacket ap){
		if(ap != null){
			FormItem[] items = getForm().formItems;
			
			for(FormItem item : items){
				ContentObject obj = getSection().getObject(item.getItemObjectId());
				if(obj instanceof StringItem){
					String t = obj.getObjectId().substring(obj.getObjectId().indexOf(".")+1).trim();
					if(ap.getAnswerPacketWithObjectId(t) != null){
						setInitialValue(obj.getObjectId(), ap.getAnswerPacketWithObjectId(t).inputAnswer);
					}
				}
			}
		}
	}
	
	/**
	 * Builds one packet for each numeric row (raw text, validated or not) and for each checkbox
	 * ("1" or "0"), then adds "action" and "type" = "multitype". All of them are wrapped in a
	 * packet named after the form's object id.
	 */
	public AnswerPacket getAnswerPacket() {
		AnswerPacket[] ans = null;
		AnswerPacket tans = null;
		List<AnswerPacket> alist = new ArrayList<AnswerPacket>();
		
		for(TableRow row : tableRows){
			if(row.getChildAt(1) instanceof EditText){
				EditText child = (EditText)row.getChildAt(1);
				tans = new AnswerPacket(reactorSection.getId(), row.getTag().toString(),
						child.getText().toString());
				alist.add(tans);
			}
			if(row.getChildAt(1) instanceof LinearLayout){
				LinearLayout child = (LinearLayout)row.getChildAt(1);
				for(int i=0;i<child.getChildCount();i++){
					if(child.getChildAt(i) instanceof CheckBox){
						CheckBox cb = (CheckBox)child.getChildAt(i);
						tans = new AnswerPacket(reactorSection.getId(), row.getTag().toString(),
								(cb.isChecked() ? "1" : "0"));
						alist.add(tans);
					}
				}
			}
		}
		tans = new AnswerPacket(reactorSection.getId(),"action",(action_answer == null ? "" : action_answer));
		alist.add(tans);
		tans = new AnswerPacket(reactorSection.getId(),"type","multitype");
		alist.add(tans);
		
		for(AnswerPacket a: alist){
			// Strips the prefix up to the first dot: "sec.q1" becomes "q1", while "action" and
			// "type" have no dot and stay whole.
			a.answerId = a.answerId.substring(a.answerId.indexOf(".")+1).toString().trim();
		}
		
		ans = alist.toArray(new AnswerPacket[alist.size()]);
		
		return new AnswerPacket(reactorSection.getId(), getForm().getObjectId(), ans);
	}

	/**
	 * This overload returns true without looking at any row, unlike the no-argument version.
	 */
	public boolean validateAnswer(boolean show_toast) {
		return true;
	}
}

/*
 * Extends the multiple-text table for numeric rows and, when a form item's TextInput has
 * isSumToTarget set, adds a read-only total row to bottom_views. createRootView creates
 * bottom_views and hands it to the superclass, so createTableItems, which adds the total row to
 * it, must run afterwards. createTableItems also attaches text-change and focus listeners to every
 * row's EditText; these call calculateSum to refill et_total. getAnswerPacket appends the total as
 * an extra child packet, and validateAnswer then requires that total to equal the form's "total"
 * property.
 */
package com.dorvovik.ui.controller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvovik.Re4ctorApplication;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.TextInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.view.ReactorTextView;

public class MultipleNumericViewController extends MultipleTextViewController {
	
	/**
	 * Form property naming the target value the rows must add up to.
	 */
	private static final String XML_ATTRIBUTE_TOTAL="total";
	/**
	 * Created in createRootView and passed to the superclass; createTableItems adds the total
	 * table to it.
	 */
	private LinearLayout bottom_views = null;;
	/**
	 * Set to true by createTableItems when any item is flagged isSumToTarget; it switches
	 * calculateSum on and switches validateAnswer to the total check.
	 */
	private boolean is_sum_to_target = false;;
	/**
	 * The read-only total field; stays null unless sum-to-target mode is active.
	 */
	private EditText et_total = null;;
	/**
	 * The flagged TextInput whose answer is appended for the total in getAnswerPacket.
	 */
	private TextInput total_ti = null;;
	
	public void itemGotFocus(View view) {
	}
	
	public void calculateSum() {
		if (is_sum_to_target) {
		
			// Rows holding "2", "3.5" and "" give 5.5; decimal mode shows "5.5", otherwise the
			// cast truncates it to "5".
			float sum = 0;
			
			// Assumes each row's second child is its EditText; a non-empty value that is not a
			// number is left out of the sum.
			for (TableRow row: tableRows) {
				EditText et =  (EditText) row.getChildAt(1);
				if (!et.getText().toString().equalsIgnoreCase("")) {				
					try {
						sum += Float.parseFloat(et.getText().toString());
					} catch (NumberFormatException e) {
						// partial input such as "." or "-" is not counted yet
					}
				}
			}	
			
			if (et_total != null) {
				if (input_type == INPUT_TYPE_DECIMAL) {
					et_total.setText(Float.toString(sum), TextView.BufferType.EDITABLE);
				} else {
					et_total.setText(Integer.toString((int)sum), TextView.BufferType.EDITABLE);
				}	
			}	
		}
	}
	
	@Override
	public View createRootView() {
		bottom_views = new LinearLayout(getContext());
		LinearLayout.LayoutParams layoutParams = 
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		layoutParams.gravity = Gravity.FILL;
		bottom_views.setOrientation(LinearLayout.VERTICAL);
		
		View table_view = super.createRootView(bottom_views);
		return table_view;
	}
	
	public void viewWillAppear() {
		super.viewWillAppear();
	}
	
	public void viewDidAppear() {
		super.viewDidAppear();
	}
	
	public void viewWillDisappear() {
		// Focus is cleared and the keyboard hidden before the superclass call, while contentView
		// still has its window token.
		contentView.clearFocus();
		InputMethodManager imm = (InputMethodManager) Re4ctorApplication.currentApp.getSystemService(
	      Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
		super.viewWillDisappear();
	}

	public void createTableItems() {
		super.createTableItems();
		Form form = (Form) getObject();
		
		//add a special row to the table if we are in sum-to-target mode
		for(FormItem item : form.formItems) {
			// Each form item is looked up in the section and non-TextInput objects are skipped; if
			// several items are flagged, each adds its own total row, but et_total and total_ti
			// end up pointing to the last one.
			ContentObject textinput = (ContentObject) getSection().getObject(item.getItemObjectId());
			
			if(textinput instanceof TextInput) {
				TextInput ti = (TextInput) textinput;
				if (ti.getBooleanProperty("isSumToTarget", false)) {
					is_sum_to_target = true;
					total_ti = ti;
					TextProperties tp = getSection().getStyleFont("txt-font", getItemStyleClass(textinput));			
					tp.setTextColor(getSection().getStyleColor("txt-clr", getItemStyleClass(textinput), Color.BLACK));
					
					TableLayout tl = new TableLayout(getContext());
					TableRow tr = new TableRow(getContext());
					EditText et = new EditText(getContext());
	
					ReactorTextView total_label = new ReactorTextView(getContext());
					
					TextInputController.setConstraints(et, ti);
					
					TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT);
		
					tl.setLayoutParams(tableLayoutParams);
					tl.setStretchAllColumns(true);
					
					TableRow.LayoutParams layoutParams =
							new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT);
								
					tr.setLayoutParams(layoutParams);
					
					total_label.setTextProperties(tp);
					total_label.setText(item.itemLabel);
					total_label.setGravity(Gravity.CENTER);
					total_label.setTypeface(null, Typeface.BOLD);
					
					//set default total value to either 0.0 or 0, but check the initialText field first
					//set the value to initialText first
					if ("".equals(ti.initialText)) {
						// With an empty initialText, the default total matches the format
						// calculateSum writes: "0.0" in decimal mode, "0" otherwise.
						if (input_type == INPUT_TYPE_DECIMAL) {
							et.setText("0.0");
						} else {
							et.setText("0");
						}
					} else {
						et.setText(ti.initialText);
					}	
					
					//make et uneditable -- it will always contain the total and display it
					et.setEnabled(false);
					et.setKeyListener(null);
					et.setFocusable(false);
					et.clearFocus();
					et.setGravity(Gravity.CENTER);
					et.setBackgroundColor(Color.TRANSPARENT);
					et.setTextColor(tp.textColor);
					et.setTypeface(tp.getFontFace());
					et.setTextSize(tp.getPointSize());
					et.setTypeface(null, Typeface.BOLD);
					
					// Kept so calculateSum can write the running total and getAnswerPacket and
					// validateAnswer can read it.
					et_total = et;
					
					tr.addView(total_label);
					tr.addView(et);
		
					tl.addView(tr);
					
					bottom_views.addView(tl);
				}
			}
		}

		//the textwatcher is used to autocalculate the total if we are in sum-to-target mode
		for(TableRow tr : tableRows) {
			// The EditText is taken from each row's second child, as in calculateSum; text edits
			// recalculate only in sum mode, and focus changes call calculateSum, which checks the
			// mode itself.
			EditText et = (EditText) tr.getChildAt(1);
			et.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					if (is_sum_to_target){
						calculateSum();
					}
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					
				}
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					
				}
			});		

			//if focus changes recalculate sum
			et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					calculateSum();					
				}
			});
			
		}
	}
	
	@Override
	public AnswerPacket getAnswerPacket(String sectionName) {
		AnswerPacket apRoot_node = super.getAnswerPacket(sectionName);
		
		if(total_ti != null && et_total != null) {
			// With 3 row packets the new array has 4 slots; indexes 0 to 2 are copied and index 3
			// receives the total answer.
			AnswerPacket[] modifiedAnsPackets = new AnswerPacket[apRoot_node.ansPackets.length+1];
			
			//copy over everything
			for(int i=0; i < modifiedAnsPackets.length ; i++) {
				if(i < apRoot_node.ansPackets.length) {
					modifiedAnsPackets[i] = (AnswerPacket)apRoot_node.ansPackets[i];
				}
			}
			
			//add on extra total information
			modifiedAnsPackets[apRoot_node.ansPackets.length]=total_ti.getTextAnswer(sectionName, et_total.getText().toString().trim());
			
			//strip everything up to the first '.' from the total row's answer ID
			modifiedAnsPackets[apRoot_node.ansPackets.length].answerId = 
				modifiedAnsPackets[apRoot_node.ansPackets.length].answerId.
					substring(modifiedAnsPackets[apRoot_node.ansPackets.length].answerId.indexOf(".")+1).toString().trim();
			
			//set answerpacket's ansPackets variable to include total ti
			apRoot_node.ansPackets = modifiedAnsPackets;
		}
		// The same root packet is returned, its ansPackets now including the total when sum mode
		// built one.
		return apRoot_node;
	}
	
	@Override
	protected void setValuesFromAnswerPacket(AnswerPacket ap) {
		super.setValuesFromAnswerPacket(ap);	
	}

	public AnswerPacket addMultipleAnswerPacket(String textinputId, String txt) {
		// Tags the packet as "multiple_numeric" along with the input id and text.
		return new AnswerPacket(textinputId, txt, "multiple_numeric");
	}
	
	@Override
	public boolean validateAnswer(boolean notif) {
		Form form = (Form)getObject();
		if (!is_sum_to_target) {
			return super.validateAnswer(notif);
		} else {
			//make sure the total value is the sum of the values of the answers
			String s_total = this.getCompiledText(form.getProperty(XML_ATTRIBUTE_TOTAL)).toString();
			
			try {
				String target_total_value = "";
				//remember that target total could be a decimal or integer type
				if(input_type == INPUT_TYPE_DECIMAL) {
					float f_target_total = Float.parseFloat(s_total);
					if (et_total != null) {
						float f_sum = Float.parseFloat(et_total.getText().toString());
						if (f_sum == f_target_total) {
							return true;
						}
					}
					target_total_value = Float.toString(f_target_total);
				} else {
					int i_target_total = Integer.parseInt(s_total);
					if (et_total != null) {
						int i_sum = Integer.parseInt(et_total.getText().toString());
						if (i_sum == i_target_total) {
							return true;
						}
					}
					target_total_value = Integer.toString(i_target_total);
				}
			
				// The toast shows the parsed target, so a target of 100 reads "add up to 100.0" in
				// decimal mode and "add up to 100" otherwise.
				if (notif) {
					String s_mustbetotal = reactorSection.getStyleString("must-meet-total-txt",getStyleClass(),"The total needs to add up to $total");
					s_mustbetotal = s_mustbetotal.replace("$total", target_total_value);
					Toast.makeText(getContext(), s_mustbetotal, Toast.LENGTH_SHORT).show();
				}
				
				return false;
			} catch (NumberFormatException e) {
				return true;
			}		
		}
	}
}

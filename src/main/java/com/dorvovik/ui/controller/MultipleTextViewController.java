/*
 * Builds a scrolling two-column table for a Form and collects its answers. Text items become label
 * rows, and each text input not flagged isSumToTarget becomes a label-plus-edit-box row tagged
 * with its object id and kept in tableRows. Initial values go from an answer packet into a map
 * keyed by object id, which createTableItems reads when filling the boxes, so they must be set
 * before the content view is built. getAnswerPacket and validateAnswer later read the edit box at
 * child index 1 of each kept row. checkAlternativeVisibility sets each item's isExcluded flag,
 * which createTableItems uses to skip rows.
 */
package com.dorvovik.ui.controller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.dorvovik.Re4ctorApplication;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.StringItem;
import com.dorvovik.content.SurveyObject;
import com.dorvovik.content.TextInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.view.ReactorTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A view controller implementation for a {@link com.dorvovik.content.Form} Survey object for displaying, and 
 * collecting answers for, an object of this type.
 * @see {@link com.dorvovik.ui.controller.Re4ctorViewController}
 *
 */
public class MultipleTextViewController extends Re4ctorViewController implements
		InputViewController {

	/**
	 * Created in createContentView just before createTableItems fills it with rows.
	 */
	protected TableLayout table_layout;
	private static final int DEF_PADDING = 15;
	/**
	 * Overwritten by each input row, so after building it holds the last input's type.
	 */
	protected int input_type;
	public static int INPUT_TYPE_DECIMAL = 5;
	public static final String XML_ATTRIBUTE_TOP_TITLE ="top-title";
	public static final String XML_ATTRIBUTE_IS_QUESTION_TEXT ="is_question_text";
	/**
	 * Only input rows, in form order; each keeps its label at child 0 and its EditText at child 1.
	 */
	protected ArrayList<TableRow> tableRows = new ArrayList<TableRow>();
        /**
         * Holds the packet after setInitialValueFromAnswerPacket has prefixed its sub-answer ids.
         */
        AnswerPacket initialValueAnswerPacket = null;
        /**
         * Keyed by full object id, including the part before the first dot.
         */
        private Map<String,String> initialDataMap = new HashMap<String,String>();

	/**
	 * Adds one table row per non-excluded form item, resolving each item through the section; rows
	 * for other object types are added empty.
	 */
	public void createTableItems(){
		for(FormItem formItem : ((Form) getObject()).formItems){
			if(formItem.isExcluded == false){
			TableRow row = new TableRow(getContext());
			ContentObject object = getSection().getObject(formItem.getItemObjectId());
			if(object instanceof StringItem){
				ReactorTextView mtv = new ReactorTextView(this.getContext());
				TextProperties p = getSection().getStyleFont("txt-font",getItemStyleClass(object));
				p.setTextColor(getSection().getStyleColor("txt-clr",getItemStyleClass(object),Color.BLACK));
				StringItem item = (StringItem)object;
				// Text not marked as question text is shrunk to 90%, so 20 pt becomes 18 pt.
				if(!item.getBooleanProperty(XML_ATTRIBUTE_IS_QUESTION_TEXT,false))
					p.setPointSize((float)(p.getPointSize()*0.9));
				mtv.setTextProperties(p);
				// Empty text is hidden, but its row is still added to the table.
				if("".equals(item.itemText))
					mtv.setVisibility(View.GONE);
				mtv.setText(getCompiledText(item.itemText));
				// Ids containing "toplabel", in any case, put an empty first cell before a centred
				// second cell, so the label sits above the edit-box column.
				if(item.objectId.toLowerCase().indexOf("toplabel")!=-1)
				{
					ReactorTextView emptyCell = new ReactorTextView(this.getContext());
					mtv.setTextColor(getSection().getStyleColor("subtitle-text-clr",getItemStyleClass(object),Color.BLACK));
					mtv.setPadding(0,0,0,0);
					mtv.setGravity(Gravity.CENTER);
					row.addView(emptyCell,new TableRow.LayoutParams(0,LayoutParams.FILL_PARENT, 1));
					row.addView(mtv,new TableRow.LayoutParams(0,LayoutParams.FILL_PARENT, 1));
				}
						
				else
				{
					// Other text spans both columns with uniform padding.
					TableRow.LayoutParams params =new TableRow.LayoutParams();
					params.span = 2;
					mtv.setLayoutParams(params);
					if(!item.getBooleanProperty(XML_ATTRIBUTE_IS_QUESTION_TEXT,false)){
						mtv.setTypeface(mtv.getTypeface(), Typeface.ITALIC);
						mtv.setGravity(Gravity.CENTER);
					}
					mtv.setPadding(DEF_PADDING, DEF_PADDING, DEF_PADDING, DEF_PADDING);
					row.addView(mtv,params);
				}
			} else if(object instanceof TextInput){
				TextInput e = (TextInput)object;
				// Sum-to-target inputs get no widgets; their empty row is added to the table but
				// not to tableRows, so they are neither validated nor answered.
				if(!e.getBooleanProperty("isSumToTarget", false)){
				EditText text = new EditText(this.getContext());
				ReactorTextView mtv = new ReactorTextView(this.getContext());
				TextProperties p = getSection().getStyleFont("txt-font",getItemStyleClass(object));
				p.setTextColor(getSection().getStyleColor("txt-clr",getItemStyleClass(object),Color.BLACK));
				mtv.setTextProperties(p);
				mtv.setGravity(Gravity.CENTER);
				mtv.setText(getCompiledText(formItem.itemLabel));
				mtv.setSingleLine(false);
				mtv.setPadding(0,0,5,0);
				TextInputController.setConstraints(text,e);
				// getInitialValue yields null when no value was recorded for this id.
				text.setText(getInitialValue(e.objectId));
				text.setGravity(Gravity.CENTER);
				text.setPadding(5, 0, 0, 0);
				input_type = e.getInputType();
				// Type 5 equals INPUT_TYPE_DECIMAL and replaces the input type from setConstraints
				// so decimal numbers are allowed.
				if(input_type == 5)
					text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
							
				row.setPadding(10,0,10,0);
				// The tag is the key getAnswerPacket uses to find this row's form item.
				row.setTag(e.getObjectId());
				row.addView(mtv,new TableRow.LayoutParams(0,LayoutParams.FILL_PARENT, 1));
				row.addView(text,new TableRow.LayoutParams(0,LayoutParams.FILL_PARENT, 1));
				tableRows.add(row);
				}
			}
			table_layout.addView(row , new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			}
		}
	}
	
	@Override
	public ScrollView createContentView() {
		ScrollView scroll_view = new ScrollView(getContext());
		// The table layout creation
		table_layout = new TableLayout(getContext());
		table_layout.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		// Stretching and shrinking all columns makes the two cells share the width.
		table_layout.setStretchAllColumns(true);
		table_layout.setShrinkAllColumns(true);
		table_layout.setScrollContainer(true);
		table_layout.setVerticalScrollBarEnabled(true);
		createTableItems();
		scroll_view.addView(table_layout);

		return scroll_view;
	}
	
	@Override
	public void viewWillAppear(){
		super.viewWillAppear();
	}
	
	@Override
	public void viewDidAppear(){
		super.viewDidAppear();
	}
	
	@Override
	public void viewWillDisappear(){
		// Focus is cleared and the soft keyboard hidden before leaving the screen.
		this.contentView.clearFocus();
		InputMethodManager im = (InputMethodManager)Re4ctorApplication.currentApp.getSystemService(Context.INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(this.contentView.getWindowToken(), 0);
		
		super.viewWillDisappear();
	}

	/**
	 * Builds the "multiple_text" marker packet, whose text getAnswerPacket sets to "type".
	 */
	public AnswerPacket addMultipleAnswerPacket(String question_id,String text){
		AnswerPacket p = new AnswerPacket(question_id,text,"multiple_text");
		return p;
	}
	
	@Override
	public void setInitialValueFromAnswerPacket(AnswerPacket answerPacket){
		AnswerPacket[] ansPackets = (AnswerPacket[]) answerPacket.ansPackets;
		// Values are recorded from the unprefixed ids before the loop below adds the prefix.
		setValuesFromAnswerPacket(answerPacket);
		for(AnswerPacket pack : ansPackets){
			
			// Prepends the object id up to and including its first dot: with id "Q1.form", "age"
			// becomes "Q1.age"; with no dot the prefix is empty.
			pack.answerId = contentObject.getObjectId().subSequence(0,contentObject.getObjectId().indexOf(".")+1)+pack.answerId;
		}
		answerPacket.ansPackets = ansPackets;
		initialValueAnswerPacket =answerPacket;
	}
	public void setInitialValue(String objectId, String initialValue) {
		this.initialDataMap.put(objectId,initialValue);

	}


	public String getInitialValue(String rowItemObjectId) {
		if(initialDataMap.isEmpty())
			return null;
		else if(initialDataMap.containsKey(rowItemObjectId))
			return this.initialDataMap.get(rowItemObjectId);
		else
			return null;
	}

	protected void setValuesFromAnswerPacket(AnswerPacket answerPacket){
		if(answerPacket ==null)
			return;
		for(FormItem formItem : ((Form) getObject()).formItems){
			
			ContentObject object = getSection().getObject(formItem.getItemObjectId());
			if(object instanceof TextInput){
				TextInput e = (TextInput)object;
				// Sub-answers are looked up by the id after the first dot, so "Q1.age" matches
				// "age"; type 11 stores answerNumber as a string, and any other type stores
				// inputAnswer.
				AnswerPacket ansPacket = answerPacket.getAnswerPacketWithObjectId(e.objectId.substring(e.objectId.indexOf(".")+1));
				if(ansPacket!=null)
					if(ansPacket.getType() == 11)
						setInitialValue(e.objectId,Integer.toString(ansPacket.answerNumber));
					else
						setInitialValue(e.objectId,ansPacket.inputAnswer);
			}
				
		}
	}
			
	@Override
	public AnswerPacket getAnswerPacket() {
		return getAnswerPacket(reactorSection.getId());
	}
	
	/**
	 * Wraps one packet per input row in a parent packet whose last entry is the marker packet.
	 */
	public AnswerPacket getAnswerPacket(String question_id) {
		Form form = (Form)getObject();
		ArrayList<AnswerPacket> packets = new ArrayList<AnswerPacket>();
		for(int i=0;i<tableRows.size();i++){
			EditText text = (EditText)(this.tableRows.get(i)).getChildAt(1);
			ContentObject object = null;
			for(FormItem item :form.formItems){
				if(tableRows.get(i).getTag() != null && tableRows.get(i).getTag().equals(item.getItemObjectId())){
					object = getSection().getObject(item.getItemObjectId());
					break;
				}
			}
			if(object==null ||!(object instanceof TextInput))
					continue;
			TextInput e = (TextInput)object;
			// Type 5 answers as text and type 7 as an integer; parseInt throws
			// NumberFormatException on empty or non-integer text, and other types are skipped.
			if (e.getObjectType() == 5) {
				packets.add(e.getTextAnswer(question_id, text.getText()
						.toString()));
			} else if (e.getObjectType() == 7) {
				packets.add(e.getAnswer(question_id,
						Integer.parseInt(text.getText().toString())));
			}
		}
		// Strips everything up to the first dot and trims, so "Q1.age " becomes "age".
		for(AnswerPacket packet : packets){
			packet.answerId = packet.answerId.substring(packet.answerId.indexOf(".")+1).toString().trim();
		}
		// The marker is added after stripping, so its id stays as given.
		packets.add(addMultipleAnswerPacket(question_id, "type"));
		AnswerPacket p = new AnswerPacket(question_id, contentObject.objectId,
				packets.toArray(new AnswerPacket[packets.size()]));
		return p;
	}
	
	/**
	 * Prefixes the object's own style to the controller's style class, space-separated.
	 */
	public String getItemStyleClass(ContentObject o){
		if(o instanceof DisplayableObject){
			return ((DisplayableObject)o).getStyle() + " "+getStyleClass();
		}else if(o instanceof StringItem){
			return ((StringItem)o).itemStyle+ " "+getStyleClass();
		}
		return getStyleClass();
	}
	

	@Override
	public boolean validateAnswer(boolean alert){
		boolean validated = true;
		// Optional forms always pass.
		if(((Form)this.getObject()).getBooleanProperty("optional_response", false)){
			return true;
		}
		for(TableRow r : this.tableRows){
			EditText e = (EditText)r.getChildAt(1);
			// Stops at the first empty box, so at most one toast is shown.
			if(e.getText().toString().equalsIgnoreCase("")){
				if(alert){
					String msg = new String("You must fill in all the fields");
					msg = this.reactorSection.getStyleString("fill-in-all-fields-txt", this.getStyleClass(), msg);
					Toast t = Toast.makeText(this.getContext(), msg, Toast.LENGTH_SHORT);
					t.show();
				}
				validated = false;
				break;
			}
			
		}
		return validated;
	}
	
		/**
		 * Decides for each conditional form item whether it is shown; items without "if" or
		 * "condition" are left unchanged.
		 */
		public void checkAlternativeVisibility(Object param){
			boolean eval;
		for(FormItem item : ((Form)this.getObject()).formItems){
			ContentObject object = getSection().getObject(item.getItemObjectId());
			String ifOption = object.getProperty("if");
			String conditionOption = object.getProperty("condition");
			if(item == null || (ifOption == null && conditionOption == null))
					continue;
			
			HashMap<String, Object> evalHookParam = new HashMap<String, Object>();
			evalHookParam.put("view_controller", this);
			evalHookParam.put("survey_object", param);
			evalHookParam.put("if_property", ifOption);
			evalHookParam.put("condition_property", conditionOption);
			// A hook may store a Boolean under "eval"; if it is missing or not a Boolean, eval
			// stays false and the item is excluded.
			this.getSection().getReactorController().getHookManager().throwHook("checkAlternativeVisibility", evalHookParam);
			eval = false;

			if (evalHookParam.get("eval") instanceof Boolean) {
			  eval = ((Boolean)evalHookParam.get("eval")).booleanValue();
			}

			// When param is a SurveyObject, its evaluation of the "if" property (or of
			// "condition" when there is no "if") replaces any result from the hook.
			if (param instanceof SurveyObject) {
			  eval = ((SurveyObject)param).evaluateAndOrExpression(ifOption != null ? ifOption : conditionOption);
			}
			// The flag only affects rows built by a later createTableItems call.
			item.isExcluded = !eval;
		}
		
	}
	


}

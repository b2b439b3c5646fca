/*
 * Builds a numeric-entry grid for a form: columns come from the form's grid-alt-* properties, rows
 * from its gridquestion* and subheader properties, and each question row gets one number field per
 * column inside a scrollable table. Every edit calls revalidate, which restyles cells when the
 * text style has changed, sums each column into an optional totals row and enables the answer
 * command according to validateAnswer. Initial values stored by setInitialValueFromAnswerPacket
 * are applied only when createContentView runs, so that packet has to arrive before the view is
 * built. On the answer macro the grid is validated and sent as one packet holding a numeric packet
 * per row and column.
 */
package com.dorvovik.ui.controller.grid;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvovik.FormFileStore;
import com.dorvovik.MidpResource;
import com.dorvovik.ReactorSection;
import com.dorvovik.Script;
import com.dorvovik.content.CommandObject;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.StringItem;
import com.dorvovik.content.SurveyObject;
import com.dorvovik.content.TextInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.ui.CommandHelper;
import com.dorvovik.ui.ReactorButton;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.controller.FormViewController;
import com.dorvovik.ui.controller.InputViewController;
import com.dorvovik.ui.controller.Re4ctorViewController;
import com.dorvovik.ui.view.VerticalTextView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * View Controller for grids with numeric input.
 * Draws a table with numeric input fields. Questions are row headers, answer alternatives
 * are column headers.
 * 
 */
public class GridNumericInputViewController extends Re4ctorViewController implements InputViewController {
	
	/**
	 * Class representing an alternative column in a grid.
	 *
	 */
	class GridQuestionAlt {
		/**
		 * Suffix of the grid-alt- property name, e.g. grid-alt-b gives b; used as the last part of
		 * each answer id.
		 */
		String id;
		/**
		 * The property value, compiled and shown as the column header.
		 */
		String name;
	}
	
	/** the answer packets to set as default (inital) values */
	private AnswerPacket[] initialFaps = null;
	/** the answer cmd id */
	protected String answerCmd = null;
	/** whether an answer has been sent */
	private boolean isAnswered = false;
	/** the row info */
	private ArrayList<GridRow> rowInfo;
	/** the column info */
	private ArrayList<GridQuestionAlt> colInfo;
	/** the rows of the table, directly on the table layout */
	private ArrayList<TableRow> tableRows = new ArrayList<TableRow>();
	/** the totals row, reference directly to the one on the table layout */
	private TableRow totalsRow = null;
	int[] totalsSum;
	/** item background color, default color */
	private static final int DEF_ITEM_BKG = 0x50ffffff;
	/** item background color, currently used color */
	private int itemBkgClr = DEF_ITEM_BKG;
	
	/**
	 * Construct a GridNumericInputViewController.
	 *
	 */
	public GridNumericInputViewController() {
		super();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setupCommands() {
		// Builds one button per command of the displayed object, laid out horizontally or
		// vertically by the command-layout style.
		String cname = getStyleClass();
		
		CommandObject backId = CommandHelper.getBackCommandId(this);
		boolean drawBack = getSection().getStyleFlag("show-back-command", cname, false);
		
		LinearLayout cbuttonView = new LinearLayout(getContext());
		String layout = getSection().getStyleString("command-layout", cname, "vertical");
		if(layout.equals("horizontal"))
			cbuttonView.setOrientation(LinearLayout.HORIZONTAL);
		else
			cbuttonView.setOrientation(LinearLayout.VERTICAL);
		
		if(contentObject instanceof DisplayableObject) {
			DisplayableObject dob = (DisplayableObject)contentObject;
			if(dob.commandIds.length>0) {
				for(int i=0; i < dob.commandIds.length; i++) {
					ContentObject cob = reactorSection.getObject(dob.commandIds[i]);
					if(cob instanceof CommandObject) {
						CommandObject cmd = (CommandObject)cob;
						// Identity comparison: the back command object from CommandHelper is
						// skipped unless the show-back-command style flag is set.
						if(cmd==backId && !drawBack)
							continue;
						String command = dob.commandTargets[i];
						
						// An __edit target is replaced by the numeric input's own __back target
						// that contains quizanswer; substring(7) drops the six-character __back
						// plus the character after it, and if several targets match, the last one
						// wins.
						if (command.startsWith("__edit"))
						{
							TextInput contentObjectTmp=getNumInput();
							for (String commands : contentObjectTmp.commandTargets)
								if(commands.contains("quizanswer") && 
										commands.startsWith("__back"))
									command=commands.substring(7);
							
						}
						// Only display method 1 produces a button here; commands with any other
						// method add nothing to this bar.
						int drawMethod = getCommandDisplayMethod(cmd,command);
						
						if(drawMethod==1) {
							final String cmd_target = command;
							ReactorButton b = new ReactorButton(getContext());
							b.setText(cmd.commandLabel);
							b.setTag(cmd);
							b.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									commandSelected(cmd_target);
								}							
							});
							// Every button gets weight 0.5, so all buttons share the bar equally.
							LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
							llp.gravity = Gravity.FILL;
							llp.weight = 0.5f;
							cbuttonView.addView(b,llp);
						}
					}
				}
			}
		}
		// With no buttons drawn, null is passed instead of an empty layout.
		if(cbuttonView.getChildCount()==0) {
			setCommandButtonView(null);
		} else {
			setCommandButtonView(cbuttonView);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public View createContentView() {
		// Builds, in order, the inline title row, the column header row, one row per GridRow and
		// an optional totals row; tableRows holds the header at index 0 and each GridRow at its
		// list index plus one, which getAnsFromCell and setCellValue rely on.
		itemBkgClr = reactorSection.getStyleColor("choice-style-grid-item-bkg-clr", getStyleClass(), DEF_ITEM_BKG);
		
		rowInfo = getRowInfoFromContentObject();
		colInfo = getQuestionAlternatives();
		
		tableRows = new ArrayList<TableRow>();
		
		FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		FrameLayout.LayoutParams fp2 = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		TableLayout.LayoutParams lp = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp.weight = 1.0f;
		
		ScrollView sv = new ScrollView(getContext());
		sv.setLayoutParams(fp);
		sv.setFillViewport(true);
		
		TableLayout layout = new TableLayout(getContext());
		layout.setLayoutParams(fp2);
		layout.setStretchAllColumns(true);
		layout.setShrinkAllColumns(true);
		layout.setScrollContainer(true);
		layout.setVerticalScrollBarEnabled(true);
		layout.setHorizontalScrollBarEnabled(true);
		
		TableRow.LayoutParams trLp = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// The title spans the label column plus one column per alternative, e.g. 4 alternatives
		// give a span of 5.
		trLp.span = colInfo.size()+1;
		layout.addView(createInlineTitleView(), trLp);
		
		// Label and cell params both use zero width with weight 1, so each column gets an equal
		// share of the row width.
		TableRow.LayoutParams scLp = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		scLp.weight = 1.0f;
		scLp.width = 0;
		TableRow.LayoutParams cellLp = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		cellLp.weight = 1.0f;
		cellLp.width = 0;
		
		TableRow header = new TableRow(getContext());
		TextView head_txt;
		// With three or more columns every header cell is a VerticalTextView; with fewer, plain
		// TextViews.
		if (colInfo.size() < 3)
			head_txt = new TextView(getContext(), null);
		else
			head_txt = new VerticalTextView(getContext(), null);
		String cname = getStyleClass();
		TextProperties txtprop = reactorSection.getStyleFont("txt-font", cname, new TextProperties());
		txtprop.setTextColor(reactorSection.getStyleColor("txt-clr", cname, 0xff000000));
		// Remembered so revalidate can tell whether the style's text properties differ from those
		// used to build the view.
		currentTPs = txtprop;
		txtprop.setOnTextView(head_txt);
		head_txt.setGravity(Gravity.CENTER);
		head_txt.setHorizontallyScrolling(false);
		header.addView(head_txt, scLp);
		ReactorSection rs = getSection();
		for (int i = 0; i < colInfo.size(); i++)
		{
			if (colInfo.size() < 3)
				head_txt = new TextView(getContext(), null);
			else
				head_txt = new VerticalTextView(getContext(), null);
			
			txtprop.setOnTextView(head_txt);
			head_txt.setHorizontallyScrolling(false);
			head_txt.setText(rs.getCompiledText(colInfo.get(i).name));
			head_txt.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			head_txt.setMaxWidth(120);
			header.addView(head_txt, cellLp);
		}
		header.setBackgroundColor(itemBkgClr);

		layout.addView(header, lp);
		tableRows.add(header);
		
		if(rowInfo!=null) {
			for(GridRow r : rowInfo) {
				TableRow tr = new TableRow(getContext());
				tr.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				
				// A subheader row holds only its label, spanning all columns, so it has no
				// EditText and its cells read as 0 in getAnsFromCell.
				if(r.isHeader()) {
					TextView tv = new TextView(getContext());
					txtprop.setOnTextView(tv);
					tv.setGravity(Gravity.CENTER);
					tv.setHorizontallyScrolling(false);
					tv.setText(rs.getCompiledText(r.getName()));
					tr.addView(tv, trLp);
				} else {
					TextView tv = new TextView(getContext());
					txtprop.setOnTextView(tv);
					tv.setGravity(Gravity.CENTER);
					tv.setHorizontallyScrolling(false);
					tv.setText(rs.getCompiledText(r.getName()));
					tr.addView(tv,scLp);
					// One numeric field per column, in colInfo order, so child j+1 of the row is
					// column j.
					for (int i = 0; i < colInfo.size(); i++)
					{
						EditText et = new EditText(getContext());
						et.setImeOptions(EditorInfo.IME_ACTION_DONE);
						et.setInputType(InputType.TYPE_CLASS_NUMBER);
						et.setText("");
				        // Each edit re-sums the totals and re-checks whether the answer command
				        // should be enabled.
				        et.addTextChangedListener(new TextWatcher(){
				            public void afterTextChanged(Editable s) {
				                revalidate();
				            }
				            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
				            public void onTextChanged(CharSequence s, int start, int before, int count){}
				        });
						tr.addView(et, cellLp);
					}
				}
				tr.setBackgroundColor(itemBkgClr);

				layout.addView(tr, lp);
				tableRows.add(tr);
			}
		}
		
		// The totals row exists only when the form has a grid-sum property; it is kept in
		// totalsRow but not added to tableRows, so cell lookups by row index never reach it.
		String sumTxt = getContentObject().getProperty("grid-sum");
		if (sumTxt != null)
		{
			TableRow tr = new TableRow(getContext());
			tr.setGravity(Gravity.LEFT);
			TextView tv = new TextView(getContext());
			txtprop.setOnTextView(tv);
			tv.setGravity(Gravity.CENTER);
			tv.setHorizontallyScrolling(false);
			tv.setText(rs.getCompiledText(sumTxt));
			tv.setMaxWidth(50);
			tr.addView(tv,scLp);
			for (int i = 0; i < colInfo.size(); i++)
			{
				// Plain TextViews showing each column's sum; revalidate fills them and
				// validateMinMax parses them back.
				TextView sum_txt = new TextView(getContext());
				sum_txt.setInputType(InputType.TYPE_CLASS_NUMBER);
				sum_txt.setText("");
				tr.addView(sum_txt, scLp);
			}
			tr.setBackgroundColor(itemBkgClr);
			layout.addView(tr, lp);
			totalsRow = tr;
		}
		
		sv.addView(layout);
		
		// Initial values are applied after the table exists, and each setText fires the
		// TextWatcher and thus revalidate. Answer ids have the form cName.rowId.columnId, where
		// cName is the text after the last dot of the form id: form id s.q7, row gridquestion3 and
		// column grid-alt-b give q7.3.b. Cells with no matching packet are set to 0.
		if (initialFaps != null)
		{
			String tmp=getContentObject().getObjectId();
			String cName = tmp.substring(tmp.lastIndexOf(".")+1);
			String answerId;
			for (int i = 0; i < rowInfo.size(); i++)
			{
				GridRow current_row=rowInfo.get(i);
				for (int j = 0; j < colInfo.size(); j++)
				{
					String current_column = colInfo.get(j).id;
					answerId=cName+"."+current_row.getId()+"."+current_column;
					setCellValue(i, j, getAnswerFromAP(answerId, initialFaps));
				}
			}
		}
		return sv;
	}
	
	
	/**
	 * Get TextInput contentObject.
	 * 
	 * @return contentObject the quiz TextInput contentObject.
	 */
	public TextInput getNumInput() 
	{
		// Returns the first TextInput among the form's items, or null when there is none; its
		// commandTargets, inputMin and inputMaxSize are used by setupCommands and validateMinMax.
		TextInput contentObject=null;
		Form form = getContentObject();
		for(FormItem fi : form.formItems){
			ContentObject tmpobject = getSection().getObject(fi.getItemObjectId());
			if (tmpobject instanceof TextInput){
				contentObject = (TextInput) tmpobject;
				break;
			}
		}
		return contentObject;
	}

	/**
	 * {@inheritDoc}
	 */
	public void revalidateInlineTitleTextView(TextView tv)
	{
		// The title text is the itemText of the first StringItem among the form items.
		String cName = this.getStyleClass();
		FormItem[] fis=getContentObject().formItems;
		StringItem is = null;
		for (FormItem fi : fis)
		{
			ContentObject co=getSection().getObject(fi.getItemObjectId());
			if (co instanceof StringItem)
			{
				is=(StringItem) co;
				break;
			}
		}
		CharSequence title=is.itemText;
		if(title.length() == 0)
			title = "";
		tv.setText(getSection().getCompiledText(title.toString()));
		tv.setPadding(5, 5, 5, 5);
		// Font and color fall back in two steps: inline-title-txt-font defaults to title-font, and
		// inline-title-txt-clr defaults to title-txt-clr, which defaults to opaque white.
		TextProperties titleTxt = getSection().getStyleFont("title-font", cName);
		int color = getSection().getStyleColor("title-txt-clr", cName, 0xffffffff);
		titleTxt = getSection().getStyleFont("inline-title-txt-font", cName, titleTxt);
		titleTxt.setTextColor(getSection().getStyleColor("inline-title-txt-clr", cName, color));
		titleTxt.setOnTextView(tv);
		// Any alignment other than center, compared ignoring case, gives top-left.
		String align = getSection().getStyleString("inline-title-alignment", cName, "left");
		if(align.equalsIgnoreCase("center")) {
			tv.setGravity(Gravity.CENTER);
		} else {
			tv.setGravity(Gravity.TOP | Gravity.LEFT);
		}
		
	}

	/** Collects the grid-alt-* properties as the grid columns. */
	private ArrayList<GridQuestionAlt> getQuestionAlternatives()
	{
		// Column order follows the order of getPropertyNames; for example grid-alt-a with value
		// Yes yields a column with id a and header Yes.
		ArrayList<GridQuestionAlt> txt_q_alt = new ArrayList<GridQuestionAlt>();
		Form cObject = getContentObject();
		
		String[] propertiesnames = cObject.getPropertyNames();
		ArrayList<String> propNamesList = new ArrayList<String>(Arrays.asList(propertiesnames));
		for (String propName : propNamesList)
		{
			if (propName.startsWith("grid-alt-"))
			{
				GridQuestionAlt a = new GridQuestionAlt();
				a.name=cObject.getProperty(propName);
				a.id=propName.replace("grid-alt-", "");
				txt_q_alt.add(a);
			}
		}
		return txt_q_alt;
	}
	
	private ArrayList<GridRow> getRowInfoFromContentObject(){
		// Walks the property names in order, starting a row on each subheader or dash-free
		// gridquestion name and adding the previous row to the list; a null name array gives null.
		ArrayList<GridRow> aarray = new ArrayList<GridRow>();
		GridRow regrow = null;
		String previousq=null;
		Form cObject=getContentObject();
		String[] propertiesnames = cObject.getPropertyNames();
		if (propertiesnames==null)
			return null;
		ArrayList<String> propNamesList = new ArrayList<String>(Arrays.asList(propertiesnames));
		for (String propName : propNamesList)
		{
			// Subheader rows get an empty id and reset previousq, so -if and -deny-if properties
			// after a subheader are ignored until the next question.
			if (propName.contains("subheader"))
			{
				if (regrow!=null)
					aarray.add(regrow);
				GridRow subheader = new GridRow(cObject.getProperty(propName), "");
				subheader.setAsHeader(true);
				regrow=subheader;
				previousq=null;
			}
			if (propName.startsWith("gridquestion") )
			{
				// gridquestion3 starts a row with id 3; gridquestion3-deny-if and gridquestion3-if
				// then attach clauses to it. deny-if is tested first because it also ends in -if.
				if (!propName.contains("-"))
				{
					if (regrow!=null)
						aarray.add(regrow);					
					regrow = new GridRow(cObject.getProperty(propName), propName.replace("gridquestion", ""));
					previousq=propName;
				}
				else if (previousq!=null && propName.startsWith(previousq) && propName.endsWith("-deny-if"))
					regrow.setDenyClause(cObject.getProperty(propName));
				else if (previousq!=null && propName.startsWith(previousq) && propName.endsWith("-if"))
					regrow.setIfClause(cObject.getProperty(propName));
			}
		}
		if (regrow!=null)
			aarray.add(regrow);

		// A second pass drops rows whose deny clause is true; the clause is only evaluated when
		// the form names a surveyid, whose object is cast to SurveyObject.
		ArrayList<GridRow> aarrayTmp = new ArrayList<GridRow>();
		for (GridRow gr : aarray)
		{
			if (gr.getDenyClause()==null)
				aarrayTmp.add(gr);
			else
			{
				String surveyId=getContentObject().getProperty("surveyid");
				//if the quiz is not part of a survey, keep the row, else evaluate if it should be denied.
				if (surveyId==null || !((SurveyObject)getSection().getObject(surveyId)).evaluateAndOrExpression(gr.getDenyClause()))
					aarrayTmp.add(gr);
			}
		}
		return aarrayTmp;
	}


	TextProperties currentTPs;
	
	/**
	 * {@inheritDoc}
	 */
	public void revalidate()
	{
		// Recomputes styling, totals and the answer command state; runs on every cell edit and
		// from validateAnswer.
		super.revalidate();
		int[] sums = new int[colInfo.size()];
		TextProperties txtprop = reactorSection.getStyleFont("txt-font", getStyleClass(), new TextProperties());
		txtprop.setTextColor(reactorSection.getStyleColor("txt-clr", getStyleClass(), 0xff000000));
		// Restyling runs only when the current txt-font and txt-clr style differ from currentTPs.
		boolean txt_test = txtprop.equals(currentTPs);
		if(!txt_test){
		for(TableRow tr : tableRows){
			int totalNumChilds = tr.getChildCount();
			for(int i = 0; i < totalNumChilds; i++){
				if(tr.getChildAt(i) instanceof VerticalTextView)
					txtprop.setOnTextView((VerticalTextView)tr.getChildAt(i));
				else if(tr.getChildAt(i) instanceof EditText)
					txtprop.setOnTextView((EditText)tr.getChildAt(i));
				else if(tr.getChildAt(i) instanceof TextView)
					txtprop.setOnTextView((TextView)tr.getChildAt(i));
			}
		}
		if(totalsRow!=null){
			int totalNumChilds = totalsRow.getChildCount();
			int j = 0;
			if(totalNumChilds>0 && totalsRow.getChildAt(j) instanceof TextView)
				txtprop.setOnTextView((TextView)totalsRow.getChildAt(j));
			j++;
			for(int i = j; i <totalNumChilds; i++){
				if(totalsRow.getChildAt(i) instanceof TextView)
					txtprop.setOnTextView((TextView)totalsRow.getChildAt(i));
			}
		}
		}
		// Sums use the child index: child 0 is the row label, so EditText child j adds to column
		// j-1. Empty or non-numeric text adds 0; e.g. cells 40, empty and 60 in one column give
		// 100.
		if (totalsRow != null)
		{
			for(TableRow tr : tableRows)
			{
				int totalNumChilds = tr.getChildCount();
				for(int j=0;j<totalNumChilds;j++)
				{
					if (tr.getChildAt(j) instanceof EditText)
					{
						EditText a=(EditText)tr.getChildAt(j);
						int b=0;
						try
						{
							b=Integer.valueOf(a.getText().toString());
						}
						catch (NumberFormatException e) {}
						sums[j-1] += b;
					}
				}
			}
			int totalNumChilds = totalsRow.getChildCount();
			// Child 0 of the totals row is its label, so totals start at child 1.
			for(int j=1;j<totalNumChilds;j++){
				if (totalsRow.getChildAt(j) instanceof TextView)
				{
					((TextView)totalsRow.getChildAt(j)).setText(sums[j-1]+"");
				}
			}
		}
		// The answer command, found by its __answer target, is enabled only while
		// validateAnswer(false) passes, so no toast is shown here.
		answerCmd = getCommandIdContainingTarget("__answer");
		if(answerCmd != null)
			setCommandEnabled(answerCmd, validateAnswer(false));

	}
		
	/**
	 * {@inheritDoc}
	 */
	public void resourceLoaded(MidpResource res) 
	{
		super.resourceLoaded(res);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setInitialValueFromAnswerPacket(AnswerPacket ap)
	{
		// Only a packet of type 37 is used; its nested packets are kept in initialFaps and read
		// when createContentView runs.
		if (ap.getType()==37)
		{
			AnswerPacket tA[] = (AnswerPacket[])ap.ansPackets;
			initialFaps=tA;
		}
	}

	private String getAnswerFromAP(String answerId, AnswerPacket[] ansP)
	{
		// Linear search returning the number of the first packet with exactly this answer id, as
		// text, or 0 when none matches.
		String res = "0";
		for(int i=0;i<ansP.length;i++)
		{
			if(ansP[i].answerId.equals(answerId))
			{
				return String.valueOf(ansP[i].answerNumber);
			}
		}
		return res;
	}
	
	public Form getContentObject()
	{
		// Returns the content object cast to Form, or null when it is of another type.
		if (contentObject instanceof Form)
		{
			Form c=(Form)contentObject;
			return c;
		}
		else
			return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public AnswerPacket getAnswerPacket() {
		// Uses the section id as the receiver.
		return getAnswerPacket(reactorSection.getId());
	}
	
	/**
	 * Get the answer as an answer packet.
	 * 
	 * @param receiver the object id of the receiver of the packet
	 * @return the AnswerPacket
	 */
	public AnswerPacket getAnswerPacket(String receiver)
	{
		// One packet of type 11 per row and column, in row-major order: with 3 rows and 2 columns,
		// the cell in row 1, column 0 lands at index 2.
		AnswerPacket[] tAP = new AnswerPacket[rowInfo.size()*colInfo.size()];
		String id=getContentObject().getObjectId();
		String cName = id.substring(id.lastIndexOf(".")+1);
		int i_ap = 0;
		for (int i = 0; i < rowInfo.size(); i++)
		{
			GridRow current_row=rowInfo.get(i);
			for (int j = 0; j < colInfo.size(); j++)
			{
				String answerId = colInfo.get(j).id;
				int total = 0;
				try{
					// A failed cell lookup leaves the total at 0.
					total = getAnsFromCell(i, j);
				} catch(NullPointerException npe){
				}
				tAP[i_ap]=new AnswerPacket(11, 
						receiver,  
						cName+"."+current_row.getId()+"."+answerId, 
						total);
				i_ap++;
			}
		}
		// The per-cell packets are wrapped in one packet carrying the form's full object id.
		return new AnswerPacket(receiver, getContentObject().getObjectId(), tAP);
	}
	
	private int getAnsFromCell(int i, int j) {
		// Offsets by one on both axes: tableRows index 0 is the header row and child 0 is the row
		// label. Non-EditText children and unparsable text give 0.
		View eit = ((TableRow)tableRows.get(i+1)).getChildAt(j+1);
		if (eit instanceof EditText)
		{
			String inputAnsTxt=((EditText)eit).getText().toString();
			try
			{
				int yesanswerCount=Integer.parseInt(inputAnsTxt);
				return yesanswerCount;
			}
			catch (NumberFormatException e)
			{}
		}
		return 0;
	}
	
	private void setCellValue(int i, int j, String value) {
		// Same index mapping as getAnsFromCell; cells that are not EditTexts, as in subheader
		// rows, are left untouched.
		View eit = ((TableRow)tableRows.get(i+1)).getChildAt(j+1);
		if (eit instanceof EditText)
		{
			((EditText)eit).setText(value);
		}
	}
	
	private boolean validating = false;

	/**
	 * {@inheritDoc}
	 */
	public boolean validateAnswer(boolean showMsg)
	{
		// Checks number format first and column totals second, so at most one toast is shown, and
		// only when showMsg is true.
		boolean validAnswer=true;
		// Refreshes the totals row before areAllInputsFilled and validateMinMax read it. revalidate
		// itself ends by calling this method, so it is not re-entered from there.
		if (!validating) { validating = true; revalidate(); validating = false; }
		if (!areAllInputsFilled())
		{
			if (showMsg)
			{
				String msg = reactorSection.getStyleString("fill-all-txt", getStyleClass(), "Not all inputs are filled in with numbers");
				Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
			}
			validAnswer=false;
		}
		else if(!validateMinMax()){
			if (showMsg)
			{
				String msg = reactorSection.getStyleString("totals-minmax-txt", getStyleClass(), "The total sum of each column must be 100");
				Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
			}
			validAnswer=false;
		}
		return validAnswer;
	}
	
	/**
	 * Check that each column total lies within the numeric input's min and max.
	 * @return	true if every column total is within range, false otherwise
	 */
	public boolean validateMinMax(){
		// Without a totals row there are no totals to check, so the check passes.
		if (totalsRow == null)
			return true;
		TextInput contentObjectTmp = getNumInput();
		// Bounds come from the form's first TextInput and are inclusive: with inputMin and
		// inputMaxSize both 100, only a total of exactly 100 passes.
		int min = contentObjectTmp.inputMin;
		int max = contentObjectTmp.inputMaxSize;
		int totalNumChilds = totalsRow.getChildCount();
		for(int j = 1; j < totalNumChilds; j++)
		{
			if (totalsRow.getChildAt(j) instanceof TextView)
			{
				// Reads back the text written by revalidate, so revalidate must have run first;
				// validateAnswer makes sure of that.
				int sum = Integer.parseInt(((TextView)totalsRow.getChildAt(j)).getText().toString());
				if(sum < min || sum > max) return false;
			}
		}
		return true;
	}
	
	public boolean areAllInputsFilled()
	{
		boolean typeOk=true;
		// Starts at row 1 to skip the column header row. Empty fields count as 0 and pass; only
		// text Integer.parseInt rejects, such as 3000000000, beyond the int range, fails, and the
		// labelled break then ends both loops.
		j1:
		for (int i = 1; i < tableRows.size(); i++)
		{
			TableRow tmpTr = (TableRow)tableRows.get(i);
			for (int j = 1; j < tmpTr.getChildCount(); j++)
			{
				View tmpTxt = tmpTr.getChildAt(j);
				if (tmpTxt instanceof EditText)
				{
					String inputAnsTxt=((EditText)tmpTxt).getText().toString();
					if (inputAnsTxt==null || inputAnsTxt.equals("")) 
						inputAnsTxt="0";
					try
					{
						Integer.parseInt(inputAnsTxt);
					}
					catch (NumberFormatException e)
					{
						typeOk=false;
						break j1;
					}
				}
			}
		}
		return typeOk;	
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void invokeTarget(String target) {
		// answer validates with messages and, only on success, sends the grid packet through the
		// reactor controller and marks the grid answered.
		if(Script.isMacro(target, "answer"))
		{
			if(validateAnswer(true)){
				AnswerPacket ap = getAnswerPacket();
				getSection().getReactorController().sendPacket(ap);
				isAnswered = true;
			}
		}
		else if(Script.isMacro(target, "setanswered"))
		{
			boolean newState = Script.parseBoolean(Script.getFirstParameter(target));
			isAnswered = newState;
		}
		else if(Script.isMacro(target, "ifanswered"))
		{
			// ifanswered invokes its first parameter when answered and its second otherwise; a
			// missing parameter does nothing.
			if(isAnswered){
				String cmd1 = Script.getFirstParameter(target);
				if(cmd1!=null) invokeTarget(cmd1);
			} else {
				String cmd2 = Script.getSecondParameter(target);
				if(cmd2!=null) invokeTarget(cmd2);
			}			
		}
		else if(Script.isMacro(target, "saveform"))
		{
			// The saved packet holds a ClientStartTime packet, a FormSaveId packet only when
			// FormViewController.formSaveId is positive, then the grid answer, all under the grid
			// answer's id, and is stored with the same timestamp.
			long time = System.currentTimeMillis();
			AnswerPacket ap = getAnswerPacket();
			ReactorPacket[] sp;
			if(FormViewController.formSaveId>0){
				sp = new ReactorPacket[]{
						new AnswerPacket(getSection().getId(),"ClientStartTime",Long.toString(time)),
						new AnswerPacket(getSection().getId(),"FormSaveId",Long.toString(FormViewController.formSaveId)),
						ap
				};
			}else{
				sp = new ReactorPacket[]{
						new AnswerPacket(getSection().getId(),"ClientStartTime",Long.toString(time)),
						ap
				};
			}
			AnswerPacket rp = new AnswerPacket(getSection().getId(),ap.answerId,sp);
			FormFileStore.saveForm(rp,time);
		}
		else if(Script.isMacro(target, "checkanswer"))
		{
			String cmd1 = Script.getParameter(target, 0);
			String cmd2 = Script.getParameter(target, 1);
			String cmd3 = Script.getParameter(target, 2);
			// With no correct-answer property, or an empty one, only the third target runs;
			// otherwise the first runs when getChoiceAnswerId matches it as text, and the second
			// when it does not.
			String correct = contentObject.getProperty("correct-answer");
			if(correct == null || correct.length()==0) {
				invokeTarget(cmd3);
				return;
			}
			String answer = "" + getAnswerPacket().getChoiceAnswerId();
			if(correct.equals(answer)){
				invokeTarget(cmd1);
			} else {
				invokeTarget(cmd2);
			}
		}
		else {
			super.invokeTarget(target);
		}
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * The default command is shown as a button when the
	 * choice-show-default-command style flag is set.
	 */
	public int getCommandDisplayMethod(CommandObject cob, String target) {
		// Returning 1 makes setupCommands draw a button; that is forced for the default command
		// when choice-show-default-command is set, and everything else is left to the superclass.
		DisplayableObject dob = (DisplayableObject)contentObject;
		if(	cob.objectId.equals(dob.defaultCommand) &&
			getSection().getStyleFlag("choice-show-default-command", getStyleClass(), false)) {
			return 1;
		}
		return super.getCommandDisplayMethod(cob, target);
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * Always returns true.
	 */
	public boolean currentScreenSupportsInlineTitle()
	{
		return true;
	}	
}

/*
 * Builds and drives a grid question screen: a scrollable table whose first row after the title
 * holds column labels, and whose later rows each hold a row label plus one radio button or
 * checkbox per column. The current selection lives only in checkedItems as "rowId.colId" strings.
 * A click goes through itemSelected, which edits that list, and then updateItemUI copies the list
 * back onto the row's buttons. getAnswerPacket turns the list into per-row packets.
 * setInitialValueFromAnswerPacket rebuilds the list without touching views, so it must run before
 * createContentView for the restored choices to show.
 */
package com.dorvovik.ui.controller.grid;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvovik.Console;
import com.dorvovik.MidpResource;
import com.dorvovik.Script;
import com.dorvovik.content.GridChoiceItem;
import com.dorvovik.content.GridQuestion;
import com.dorvovik.content.StyleClass;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.controller.InputViewController;
import com.dorvovik.ui.controller.Re4ctorViewController;

import java.util.ArrayList;

public class GridQuestionViewController extends Re4ctorViewController implements InputViewController {
	
	protected String answerCmd = null;
	/**
	 * Filled by createContentView and null before it runs; index 0 is the column header row and
	 * index n+1 is the n-th entry of getRows, which updateItemUI relies on.
	 */
	private ArrayList<TableRow> tableRows = null;
	// checked cells, each stored as "rowId.colId"
	private ArrayList<String> checkedItems = new ArrayList<String>();


	public GridQuestionViewController() {
	}

	@Override
	public void initController() {
		getGridQuestionObject().randomizeAndSort(getSection().getReactorController(), this);
	}
	
 	/**
 	 * Returns null when the content object is not a GridQuestion.
 	 */
 	public GridQuestion getGridQuestionObject() {
 		if (contentObject instanceof GridQuestion)
 			return (GridQuestion) contentObject;
 		else 
 			return null;
	}


	

	
	public View createContentView()
	{
		tableRows = new ArrayList<TableRow>();

		TableLayout tLayout = new TableLayout(getContext());
		tLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		TableRow.LayoutParams titleLayout = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		titleLayout.weight=1f;
		// A span of 100 columns lets the title cell stretch across the whole width of any grid
		// with up to 100 option columns.
		titleLayout.span = 100;
		tLayout.addView(createInlineTitleView(), titleLayout);
		
		TableRow.LayoutParams cellLayout = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		TableRow.LayoutParams leftCellLayout = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		// Zero width plus weights splits the row by weight: the label column gets 2 and each
		// option column 1, so with 3 options the label takes 2/5 of the width.
		leftCellLayout.width = 0;
		leftCellLayout.weight = 2f;
		leftCellLayout.gravity = Gravity.CENTER_VERTICAL;
		cellLayout.width = 0;
		cellLayout.weight = 1.0f;
		cellLayout.gravity = Gravity.BOTTOM;
		// Header row: an empty styled cell above the row labels, then one label per column.
		TableRow row = new TableRow(getContext());
		TextView v = new TextView(getContext(), null);
		v.setLayoutParams(cellLayout);
		String defClass = getStyleClass();
		TextProperties txtProp = reactorSection.getStyleFont("txt-font", defClass, new TextProperties());
		txtProp.setTextColor(reactorSection.getStyleColor("txt-clr", defClass, Color.BLACK));
		txtProp.setOnTextView(v);
		v.setHorizontallyScrolling(false);
		row.addView(v, leftCellLayout);
		TableLayout.LayoutParams rowLayout = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
				TableLayout.LayoutParams.FILL_PARENT);
		for (GridChoiceItem opt : getGridQuestionObject().getColumns()) {
			v = new TextView(getContext(), null);
			v.setLayoutParams(cellLayout);
			txtProp.setOnTextView(v);
			v.setGravity(Gravity.CENTER | Gravity.BOTTOM);
			v.setPadding(4, 4, 4, 4);
			v.setHorizontallyScrolling(false);
			v.setText(opt.getLabel());
			// Each label is wrapped in a LinearLayout so it can sit centered at the bottom of its
			// weighted cell.
			LinearLayout ll = new LinearLayout(getContext());
			ll.addView(v);
			ll.setGravity(Gravity.CENTER | Gravity.BOTTOM);
			row.addView(ll, cellLayout);
		}
		row.setLayoutParams(rowLayout);
		tLayout.addView(row, rowLayout);
		tableRows.add(row);
		for (final GridChoiceItem r : getGridQuestionObject().getRows()) {
			row = new TableRow(getContext());
			row.setGravity(Gravity.LEFT);
			v = new TextView(getContext());
			v.setLayoutParams(cellLayout);
			txtProp.setOnTextView(v);
			v.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			v.setPadding(8, 4, 4, 4);
			v.setHorizontallyScrolling(false);
			v.setText(r.getLabel());
			// Gives each row at least four times the font size in height, scaled to pixels.
			v.setMinHeight(StyleClass.getScaledFontSizePixelValue(txtProp.getPointSize()*4f));
			row.addView(v, leftCellLayout);
			for (final GridChoiceItem c : getGridQuestionObject().getColumns()) {
				CompoundButton rb;
				// Exclusive columns in a multi-choice grid still get a RadioButton; no RadioGroup
				// links the buttons, so all exclusivity is enforced in itemSelected.
				if (getGridQuestionObject().isMultiChoice() && !c.isExclusive())
					rb = new CheckBox(getContext());
				else {
					rb = new RadioButton(getContext());
				}
				rb.setClickable(true);
				// Reflects checkedItems at build time, which is how a previously restored answer
				// becomes visible.
				rb.setChecked(getCheckedState(getItemId(r.getId(), c.getId())));
				TableRow.LayoutParams rbl = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
						TableRow.LayoutParams.WRAP_CONTENT);
				rbl.gravity = Gravity.CENTER;
				// A click first toggles the button on its own, then itemClicked runs and
				// updateItemUI overwrites every button in the row from checkedItems, so the list
				// is the one source of truth.
				rb.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						itemClicked(r.getId(), c.getId());
					}
				});
				// updateItemUI finds the button by unwrapping this single-child layout.
				LinearLayout ll = new LinearLayout(getContext());
				ll.addView(rb);
				ll.setGravity(Gravity.CENTER);
				rbl.width = 0;
				rbl.weight = 1.0f;
				row.addView(ll, rbl);
			}
			tLayout.addView(row);
			tableRows.add(row);
		}

		ScrollView scrollView = new ScrollView(getContext());
		// Bottom padding is twice the scaled font size.
		tLayout.setPadding(10, 10, 10, StyleClass.getScaledFontSizePixelValue(txtProp.getPointSize()*2f));
		scrollView.addView(tLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		return scrollView;
	}
	
	public void revalidate() {
		super.revalidate();
	}

	public void itemClicked(String rowId, String colId) {
		itemSelected(rowId, colId);
	}
	
	/**
	 * In a multi-choice grid a click toggles the cell; when it turns a cell on and either the
	 * clicked column or an already checked column in the row is exclusive, the whole row is
	 * cleared first. Example with columns A, B and exclusive None: with A checked, clicking None
	 * clears A and checks None; clicking B next clears None and checks B. In single choice every
	 * cell in the row is set to whether it is the clicked column, so clicking the checked radio
	 * keeps it on.
	 */
	public void itemSelected(String rowId, String colId) {
		GridChoiceItem[] columns = getGridQuestionObject().getColumns();
		if (getGridQuestionObject().isMultiChoice()) {
			String itemId = getItemId(rowId, colId);
			boolean checked = !getCheckedState(itemId);

			if (checked) { // if we are checking this item

				boolean uncheckingOthers = false;
				for(GridChoiceItem column:columns) {
					String opItId = getItemId(rowId, column.getId());
					if (column.isExclusive() && (opItId.equals(itemId) || getCheckedState(opItId)))
						uncheckingOthers = true;
				}
				
				if (uncheckingOthers) {
					for(GridChoiceItem column:columns) {
						String opItId = getItemId(rowId, column.getId());
						setCheckedState(opItId, false);
					}
				}
			}
			setCheckedState(itemId, checked);
			updateItemUI(rowId);
		} else {
			for(GridChoiceItem column:columns) {
				String opItId = getItemId(rowId, column.getId());
				setCheckedState(opItId, colId.equals(column.getId()));
			}
			updateItemUI(rowId);
		}
	}

	public void resourceLoaded(MidpResource resource) {
		super.resourceLoaded(resource);
	}

	/**
	 * Finds the row's position in getRows by id; the header occupies tableRows index 0, hence the
	 * +1 below.
	 */
	private void updateItemUI(String r) {
		GridChoiceItem[] rows = getGridQuestionObject().getRows();
		int rowNumber = 0;
		for(GridChoiceItem row:rows) {
			if (row.getId().equals(r)) {
				break;
			}
			rowNumber++;
		}
		GridChoiceItem[] columns = getGridQuestionObject().getColumns();
		
		// index 0 of tableRows is the column header row
		TableRow tableRow = tableRows.get(rowNumber+1);
		int childCount = tableRow.getChildCount();
		// Child 0 is the label cell, so child i shows column i-1.
		for(int i = 1; i < childCount; i++) {
			CompoundButton cb;
			if(tableRow.getChildAt(i) instanceof CompoundButton) {
				cb = (CompoundButton) tableRow.getChildAt(i);
			} else if(tableRow.getChildAt(i) instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) tableRow.getChildAt(i);
				if (vg.getChildCount() == 1 && vg.getChildAt(0) instanceof CompoundButton) {
					cb = (CompoundButton) vg.getChildAt(0);
				} else { cb = null; }
			} else { cb = null; }
			if (cb != null) {
				cb.setChecked(getCheckedState(getItemId(r, columns[i-1].getId())));
			}
		}
	}

	/**
	 * Adds only when absent and removes only when present, so each id appears at most once and a
	 * single remove clears it.
	 */
	public void setCheckedState(String itemId, boolean state) {
		if(state) {
			if(!getCheckedState(itemId)) {
				checkedItems.add(itemId);
			}
		}
		else
		{
			if(getCheckedState(itemId)) {
				checkedItems.remove(itemId);
			}
		}
	}
	
	public boolean getCheckedState(String itemId) {
		return checkedItems.contains(itemId);
	}

	private String getItemId(String rowId, String colId) {
		return rowId + "." + colId;
	}
	


	
	/**
	 * Uses the id of this controller's own section.
	 */
	public AnswerPacket getAnswerPacket() {
		return getAnswerPacket(reactorSection.getId());
	}
	
	/**
	 * Emits one packet per row that has any checked cell, skipping empty rows, plus a "type"
	 * packet with the grid type, all nested under a packet keyed by the question id. Example:
	 * question q1 with c2 and c3 checked in row r1 gives a child with id "q1.r1" and value
	 * "c2,c3".
	 */
	public AnswerPacket getAnswerPacket(String sectionId) {
		ArrayList<AnswerPacket> rowAnsPkts = new ArrayList<AnswerPacket>(); 
		for (GridChoiceItem r : getGridQuestionObject().getRows()) {
			AnswerPacket rowAnsPkt = getRowAnswerPacket(sectionId, r.getId());
			if (rowAnsPkt != null) {
				rowAnsPkts.add(rowAnsPkt);
			}
		}
		rowAnsPkts.add(new AnswerPacket(sectionId, "type", getGridQuestionObject().getGridType()));
		AnswerPacket answerPacket = new AnswerPacket(sectionId, getGridQuestionId(), (ReactorPacket[]) rowAnsPkts.toArray(new AnswerPacket[rowAnsPkts.size()]));
		Console.println(answerPacket.toString());
		return answerPacket;
	}
	
	public AnswerPacket getRowAnswerPacket(String sectionId, String rowId) {
		StringBuffer sb = new StringBuffer();
		String rowIdDot = rowId + ".";
		// The trailing dot in the prefix keeps row "r1" from matching "r10.x"; columns are joined
		// in the order they were checked, not in column order.
		for (String checkedItem : checkedItems) {
			if(checkedItem.startsWith(rowIdDot)) {
				if (sb.length() > 0)
					sb.append(',');
				String colId = checkedItem.substring(rowIdDot.length());
				sb.append(colId);
			}
		}
		if (sb.length() == 0)
			return null;
		String ansValStr = sb.toString();
		return new AnswerPacket(sectionId, getGridQuestionId()+'.'+rowId, ansValStr);
	}

	public String getGridQuestionId() {
		return getGridQuestionObject().xmlElement.getAttribute("id");
	}

	
	/**
	 * Optional questions always pass; otherwise every row needs at least one checked cell, and the
	 * first row without one stops the check and, if asked, shows a toast whose text comes from the
	 * section style with a built-in default.
	 */
	public boolean validateAnswer(boolean showErrMsg) {
		if(getGridQuestionObject().isOptionalResponse())
			return true;
		for(GridChoiceItem row:getGridQuestionObject().getRows()) {
			String rowIdDot = row.getId()+".";
			boolean rowAnswered = false;
			for(String opt:checkedItems) {
				if (opt.startsWith(rowIdDot)) {
					rowAnswered = true;
					break;
				}
			}
			if(!rowAnswered) {
				if(showErrMsg) {
					String msg;
					if(getGridQuestionObject().isMultiChoice()){
						msg = reactorSection.getStyleString("single-grid-must-select-txt", getStyleClass(), "Please select at least one answer for every row");
					}
					else {
						msg = reactorSection.getStyleString("multi-grid-must-select-txt", getStyleClass(), "Please select an answer for every row");
					}
					Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
		return true;
	}

	
	public void setInitialValueFromAnswerPacket(AnswerPacket answerPacket) {
		// 37: grid answer packet
		if(answerPacket.getType() == 37) {
			// Drops the old selection, then for each child packet whose id starts with "qId."
			// strips that prefix to get the row id and adds one entry per comma-separated column.
			// Example: "q1.r1" with "c2,c3" gives "r1.c2" and "r1.c3"; the "type" child has no
			// such prefix and is skipped. No view is refreshed here.
			checkedItems.clear();
			String qId = getGridQuestionId();
			int skipLen = qId.length()+1;
			for(ReactorPacket rp:answerPacket.ansPackets) {
				AnswerPacket ap = (AnswerPacket)rp;
				if (!ap.answerId.startsWith(qId + "."))
					continue;
				String [] answerIds = ap.inputAnswer.split(",");
				for(String opts:answerIds) {
					String rowId = ap.answerId.substring(skipLen);
					checkedItems.add(rowId+'.'+opts);
				}
			}
		}
	}


	/**
	 * The answer macro sends the packet only when validation passes, showing the message on
	 * failure; every other target goes to the superclass.
	 */
	public void invokeTarget(String target) {
		if (Script.isMacro(target, "answer")) {
			if(validateAnswer(true)) {
				getSection().getReactorController().sendPacket(getAnswerPacket());
			}
		} else {
			super.invokeTarget(target);
		}
	}

	/**
	 * Always true; createContentView puts the inline title as the first child of the table.
	 */
	public boolean currentScreenSupportsInlineTitle() {
		return true;
	}

}

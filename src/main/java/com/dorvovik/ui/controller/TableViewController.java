/*
 * Renders a Table content object as a scrollable grid of single-line text cells and restyles that
 * grid in place when revalidated. createContentView builds one TableRow per data row inside a
 * TableLayout, wraps it in a ScrollView and records each row in tableRows. revalidate later walks
 * those same rows by index to reapply fonts, colours, padding and text, so it must run after
 * createContentView. getCellStyle picks each cell's style class, and the colour and padding
 * getters look up properties for that class through the section, each with a fallback default.
 */
package com.dorvovik.ui.controller;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.dorvovik.content.Table;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.view.ReactorTextView;

import java.util.ArrayList;

public class TableViewController extends Re4ctorViewController
{
	/**
	 * Holds one entry per table row, in row order. revalidate looks rows up here by index, so it
	 * only covers rows that createContentView added.
	 */
	public ArrayList<TableRow> tableRows = new ArrayList<TableRow>();
	Table table;

	@Override
	public View createContentView()
	{
		this.table = (Table)getObject();
		
		ScrollView sv = new ScrollView(this.getContext());
		
		
		TableLayout tv = new TableLayout(this.getContext());
		tv.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		tv.setStretchAllColumns(true);
		tv.setShrinkAllColumns(true);
		tv.setScrollContainer(true);
		tv.setVerticalScrollBarEnabled(true);
		
		// Empty style names become null so the branches below can tell "no header or alternate
		// styling" apart from a named style.
		String headerStyle = (table.headerStyle.length() > 0 ? table.headerStyle : null);
		String altRowStyle = (table.alternativeRowStyle.length() > 0 ? table.alternativeRowStyle : null);
		
		
		for (int y = 0; y < table.getRowCount(); y++)
		{
			TableRow row = new TableRow(getContext());
			for (int x = 0; x < table.getColumnCount(); x++)
			{
				ReactorTextView cellView = new ReactorTextView(getContext());
				String cellStyle = getCellStyle(y, x);
				
				TextProperties props = this.reactorSection.getStyleFont("txt-font", cellStyle, new TextProperties());
				props.setTextColor(getCellTextColor(cellStyle));
				props.setOnTextView(cellView);
				
				cellView.setText(table.tableData[y][x]);
				// A header cell takes the header background only when a header style exists; with
				// none, no background is set here and the view keeps its default. Otherwise odd
				// rows (y = 1, 3, ...) take the alternate-row background when one is defined.
				if ((table.firstRowIsHeader && y == 0) || (table.firstColumnIsHeader && x == 0))
				{
					if (headerStyle != null)
						cellView.setBackgroundColor(getCellBackgroundColor(headerStyle));
				}
				else if (altRowStyle != null)
				{
					if ((y & 1) == 1)
					{
						cellView.setBackgroundColor(getCellBackgroundColor(altRowStyle));
					}
					else
					{
						cellView.setBackgroundColor(getCellBackgroundColor(cellStyle));
					}
				}
				else
				{
					cellView.setBackgroundColor(getCellBackgroundColor(cellStyle));
				}
				
				int padding = getCellPadding(cellStyle);
				cellView.setPadding(padding, padding, padding, padding);
			
			
				// Cells stay on one line and cut long text with a trailing ellipsis instead of
				// wrapping.
				cellView.setEllipsize(TextUtils.TruncateAt.END);
				cellView.setHorizontallyScrolling(true);
				cellView.setSingleLine();
				
				TableRow.LayoutParams layout = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				
				row.addView(cellView, layout);
			}
			TableLayout.LayoutParams layout = new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			tv.addView(row, layout);
			tableRows.add(row);
		}
		
		sv.addView(tv);
		
		return sv;
	}

	/**
	 * Resolves a cell's style class in priority order. A non-empty header style wins for row 0
	 * when firstRowIsHeader is set, or for column 0 when firstColumnIsHeader is set. Next comes a
	 * non-empty alternate style for odd rows, and otherwise the controller's own style class.
	 * Example: with both styles set and only firstRowIsHeader, cell (0,2) gets the header style,
	 * (3,2) the alternate style and (2,2) the base class.
	 */
	public String getCellStyle(int y, int x)
	{
		if (table.headerStyle.length() > 0)
		{
			if (y == 0 && table.firstRowIsHeader)
				return table.headerStyle;

			if (x == 0 && table.firstColumnIsHeader)
				return table.headerStyle;
		}
		
		if (table.alternativeRowStyle.length() > 0)
		{
			if ((y & 1) == 1)
			{
				return table.alternativeRowStyle;
			}
		}

		return getStyleClass();
	}

	public int getCellTextColor(String cellStyle)
	{
		return this.reactorSection.getStyleColor("txt-clr", cellStyle, 0xffffffff); // Default to white
	}

	public int getCellBackgroundColor(String cellStyle)
	{
		return this.reactorSection.getStyleColor("tbl-cell-clr", cellStyle, 0xff303030);
	}
	public int getCellBorderColor(String cellStyle)
	{
		return this.reactorSection.getStyleColor("tbl-border-clr", cellStyle, 0xffffff);
	}
	/**
	 * The padding is applied equally on all four sides, and 2 is used when the style has no
	 * tbl-padding.
	 */
	public int getCellPadding(String cellStyle)
	{
		return this.reactorSection.getStyleInteger("tbl-padding", cellStyle, 2);
	}
	
	
	/**
	 * Reapplies style, text and padding to the existing cell views without rebuilding them. It
	 * indexes tableRows.get(y) and getChildAt(x) directly, so the table's row and column counts
	 * must still match the views that createContentView built.
	 */
	public void revalidate()
	{
		super.revalidate();
		{
			// loop through table and update cell styles and data...
			String headerStyle = (table.headerStyle.length() > 0 ? table.headerStyle : null);
			String altRowStyle = (table.alternativeRowStyle.length() > 0 ? table.alternativeRowStyle : null);
			
			for (int y = 0; y < table.getRowCount(); y++)
			{
				TableRow row = tableRows.get(y);
				for (int x = 0; x < table.getColumnCount(); x++)
				{
					ReactorTextView cellView = (ReactorTextView)row.getChildAt(x);
					String cellStyle = getCellStyle(y, x);
					
					TextProperties props = this.reactorSection.getStyleFont("txt-font", cellStyle, new TextProperties());
					props.setTextColor(getCellTextColor(cellStyle));
					props.setOnTextView(cellView);
					cellView.setText(table.tableData[y][x]);
					
					// -1 means no padding has been chosen yet. A header cell with no header style
					// leaves it unset, and the check below then falls back to the padding of the
					// cell's own style class.
					int padding = -1;
					if ((table.firstRowIsHeader && y == 0) || (table.firstColumnIsHeader && x == 0))
					{
						if (headerStyle != null)
						{
							padding = getCellPadding(headerStyle);
							cellView.setBackgroundColor(getCellBackgroundColor(headerStyle));
						}
					}
					else if (altRowStyle != null)
					{
						if ((y & 1) == 1)
						{
							padding = getCellPadding(altRowStyle);
							cellView.setBackgroundColor(getCellBackgroundColor(altRowStyle));
						}
						else
						{
							padding = getCellPadding(cellStyle);
							cellView.setBackgroundColor(getCellBackgroundColor(cellStyle));
						}
					}
					else
					{
						padding = getCellPadding(cellStyle);
						cellView.setBackgroundColor(getCellBackgroundColor(cellStyle));
					}
					
					if (padding == -1)
						padding = getCellPadding(cellStyle);
					
					cellView.setPadding(padding, padding, padding, padding);					
				}
			}
		}
	}
}

/*
 * Builds a scrolling table with one row per Form item, restyles the rows and fills in their icons
 * as images arrive. A StringItem with the score property set becomes a rounded row with an icon
 * and up to three text cells split from its text; other StringItems and TextBoxes become
 * full-width header rows; any other item leaves an empty row. Each row is stored in scoreBoardRows
 * at its form item's index, so revalidate and resourceLoaded walk formItems and rows together to
 * restyle text and load icons.
 */
package com.dorvovik.ui.controller;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dorvovik.MidpResource;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.StringItem;
import com.dorvovik.content.TextBox;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.view.ReactorTextView;

import java.util.ArrayList;

public class ScoreBoardViewController extends Re4ctorViewController {
	
	/**
	 * The header cell spans all four columns: the icon plus three text cells.
	 */
	private static final int N_COLS = 4;
	
	private static final int DEFAULT_TEXT_COLOR = Color.BLACK;
	
	private static final int HEADER_PADDING = 10;
	private static final int HEADER_PADDING_BOTTOM = 2;
	
	private static final int ITEM_HORIZONTAL_PADDING = 2;
	private static final int ITEM_EDGE_PADDING = 10;
	
	/**
	 * Corner radius in pixels, used for both axes of all four corners.
	 */
	private static final int BKG_RAD  = 12;
	
	private View itemView =  null;
	/**
	 * One row per form item in form order; createContentView must fill it before revalidate or
	 * resourceLoaded index into it.
	 */
	private ArrayList<TableRow> scoreBoardRows = new ArrayList<TableRow>();
	
	public View createContentView() {
		
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);

		ContentObject formObject = getObject();
		
		ScrollView scrollView = new ScrollView(getContext());
		scrollView.setLayoutParams(layoutParams);

		
		TableLayout l_scrollcontent = new TableLayout(getContext());
		l_scrollcontent.setLayoutParams(scrollParams);

		// Table column 2 holds the middle text cell, which stretches; column 0 holds the icon,
		// which may shrink.
		l_scrollcontent.setColumnStretchable(2, true);
		l_scrollcontent.setColumnShrinkable(0, true);
		l_scrollcontent.setScrollContainer(true);
		l_scrollcontent.setVerticalScrollBarEnabled(true);
		
		

		// The content object must be a Form, otherwise the cast throws ClassCastException.
		for (int i = 0; i < ((Form)formObject).formItems.length; i++) {
			TableRow tableRow = new TableRow(getContext());
			
			FormItem fi_item = ((Form)formObject).formItems[i];
			ContentObject itemObject = getSection().getObject(fi_item.getItemObjectId());
			
			if (itemObject instanceof TextBox || itemObject instanceof StringItem) {
				// setupTableRow fills and returns the same row it is given.
				tableRow = setupTableRow(tableRow,itemObject);
			}
			l_scrollcontent.addView(tableRow);
			scoreBoardRows.add(tableRow);
			
		}
		
		scrollView.addView(l_scrollcontent);
		return scrollView;
		
		
	}


	public TableRow setupTableRow(TableRow tableRow, ContentObject itemObject) {
		String styleClass = getItemStyleClass(itemObject);
		
		String bkgImageName = "";
		int isScoreFormat = 0;
		String entryText = "";
		if (itemObject instanceof StringItem) {
			StringItem stringItem = (StringItem)itemObject;
			entryText = getCompiledText(stringItem.itemText).toString();
			bkgImageName = stringItem.getProperty("scoreboard_user_img");
			isScoreFormat = stringItem.getPropertyInt("scoreboard_user_score",0);
		}

		TableLayout.LayoutParams rowLayoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT);
		rowLayoutParams.weight = 1;
		rowLayoutParams.setMargins(2, 2, 2, 2);
		TableRow.LayoutParams colLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.FILL_PARENT);
		TableRow.LayoutParams hiddenColLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT);
		hiddenColLayoutParams.weight = 1;

		ArrayList<String> colElements = new ArrayList<String>();

		tableRow.setLayoutParams(rowLayoutParams);

		// Splits at the first and last space: "1 Alice Smith 250" gives "1", "Alice Smith", "250".
		// With no space the first substring throws and the whole text becomes one cell; with one
		// space, as in "1 250", the second substring throws after "1" was added, leaving only "1".
		if (isScoreFormat == 1) {
			try {
				colElements.add(entryText.substring(0,entryText.indexOf(' ')));
				colElements.add(entryText.substring(entryText.indexOf(' ')+1,entryText.lastIndexOf(' ')));
				colElements.add(entryText.substring(entryText.lastIndexOf(' ')+1));
			} catch (StringIndexOutOfBoundsException e) {
				if (colElements.size() == 0) {
					colElements.add(entryText);
				}
			}

			ImageView l_icon = new ImageView(getContext());
			// If the image is not loaded yet the icon stays empty until resourceLoaded or
			// revalidate sets it.
			Drawable iconDrawable = getSection().getDrawable(bkgImageName);
			if (iconDrawable != null) {
				l_icon.setImageDrawable(iconDrawable);
			}
			l_icon.setAdjustViewBounds(true);
			l_icon.setPadding(ITEM_EDGE_PADDING, 0, ITEM_HORIZONTAL_PADDING, 0);
			l_icon.setLayoutParams(colLayoutParams);
			tableRow.addView(l_icon);

			float rad = BKG_RAD;
			// RoundRectShape takes an x and a y radius for each of the four corners, eight values
			// in all.
			float[] radii = {rad, rad, rad, rad, rad, rad, rad, rad};
			ShapeDrawable back = new ShapeDrawable(new RoundRectShape(radii, null, null));
			// Row background comes from the "bkg-clr" style, white by default.
			back.getPaint().setColor(reactorSection.getStyleColor("bkg-clr", styleClass, Color.WHITE));
			tableRow.setBackgroundDrawable(back);

			for (int col = 0; col < colElements.size(); col++) {
				ReactorTextView l_itemComponent = new ReactorTextView(getContext());
				TextProperties font = reactorSection.getStyleFont("txt-font", styleClass, new TextProperties());
				font.setTextColor(reactorSection.getStyleColor("txt-clr", styleClass, DEFAULT_TEXT_COLOR));
				font.setOnTextView(l_itemComponent);
				l_itemComponent.setText(colElements.get(col));
				l_itemComponent.setEllipsize(TextUtils.TruncateAt.END);
				l_itemComponent.setHorizontallyScrolling(true);
				l_itemComponent.setSingleLine();
				l_itemComponent.setGravity(Gravity.CENTER_VERTICAL);

				// The last cell gets edge padding on the right, mirroring the icon's left edge
				// padding.
				if (col == 2) {
					l_itemComponent.setPadding(ITEM_HORIZONTAL_PADDING, 0, ITEM_EDGE_PADDING, 0);
				} else {
					l_itemComponent.setPadding(ITEM_HORIZONTAL_PADDING, 0, ITEM_HORIZONTAL_PADDING, 0);
				}

				// The middle cell fills and takes weight 1, so it absorbs spare width; the others
				// wrap their content.
				if (col != 1) {
					l_itemComponent.setLayoutParams(colLayoutParams);
				} else {
					l_itemComponent.setLayoutParams(hiddenColLayoutParams);					
				}

				itemView = l_itemComponent;
				tableRow.addView(l_itemComponent);
			}
		} else {
			// Header rows use one cell spanning N_COLS so their text runs the full table width.
			TableRow.LayoutParams columnParams = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
			columnParams.weight = 1;
			columnParams.span = N_COLS;

			ReactorTextView l_itemComponent = new ReactorTextView(getContext());
			TextProperties font = reactorSection.getStyleFont("txt-font", styleClass, new TextProperties());
			font.setTextColor(reactorSection.getStyleColor("txt-clr", styleClass, DEFAULT_TEXT_COLOR));
			font.setOnTextView(l_itemComponent);

			l_itemComponent.setText(entryText);
			l_itemComponent.setPadding(HEADER_PADDING, HEADER_PADDING, HEADER_PADDING, HEADER_PADDING_BOTTOM);
			l_itemComponent.setEllipsize(TextUtils.TruncateAt.END);
			l_itemComponent.setHorizontallyScrolling(true);
			l_itemComponent.setSingleLine();
			
			tableRow.addView(l_itemComponent,columnParams);
		}

		return tableRow;
	}
	
	/**
	 * Reapplies font and color to every text cell and reloads each row's icon, matching rows to
	 * form items by index.
	 */
	public void revalidate() {
		super.revalidate();
		
		ContentObject formObject = getObject();
		
		for (int i = 0; i < ((Form)formObject).formItems.length; i++) {
			
			FormItem fi_item = ((Form)formObject).formItems[i];
			ContentObject itemObject = getSection().getObject(fi_item.getItemObjectId());
			String styleClass = getItemStyleClass(itemObject);
			TableRow tableRow = scoreBoardRows.get(i);
			
			for (int col  =0 ; col < tableRow.getChildCount(); col++) {
				View component = tableRow.getChildAt(col);
				if (component instanceof ReactorTextView) {
					TextProperties font = reactorSection.getStyleFont("txt-font", styleClass, new TextProperties());
					font.setTextColor(reactorSection.getStyleColor("txt-clr", styleClass, DEFAULT_TEXT_COLOR));
					font.setOnTextView((ReactorTextView)component);
				} else if (component instanceof ImageView) {
					String bkgImageName = null;
					// For items that are not StringItems the cast fails and the name stays null,
					// leaving the image untouched.
					try {
						StringItem stringItem = (StringItem)itemObject;
						bkgImageName = stringItem.getProperty("scoreboard_user_img");
					} catch (ClassCastException e) {}
					if (bkgImageName != null) {
						ImageView image = (ImageView)component;
						Drawable icon_drawable = getSection().getDrawable(bkgImageName);
						if (icon_drawable != null) {
							image.setImageDrawable(icon_drawable);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Refreshes only icons whose image name equals the loaded resource's id, so each load touches
	 * just the rows that use it.
	 */
	public void resourceLoaded(MidpResource resource) {
		super.resourceLoaded(resource);
		
		ContentObject formObject = getObject();
		
		for (int i = 0; i < ((Form)formObject).formItems.length; i++) {
			
			FormItem fi_item = ((Form)formObject).formItems[i];
			ContentObject itemObject = getSection().getObject(fi_item.getItemObjectId());
			TableRow tableRow = scoreBoardRows.get(i);
			
			for (int col  =0 ; col < tableRow.getChildCount(); col++) {
				View component = tableRow.getChildAt(col);
				 if (component instanceof ImageView) {
					String bkgImageName = null;
					try {
						StringItem stringItem = (StringItem)itemObject;
						bkgImageName = stringItem.getProperty("scoreboard_user_img");
					} catch (ClassCastException e) {}
					if (bkgImageName != null && bkgImageName.equals(resource.getResourceId())) {
						ImageView image = (ImageView)component;
						Drawable icon_drawable = getSection().getDrawable(bkgImageName);
						if (icon_drawable != null) {
							image.setImageDrawable(icon_drawable);
						}
					}
				}
			}
		}
	}

	/**
	 * Puts the item's own style before the controller's, e.g. "gold" and "board" give "gold
	 * board"; items with neither style type use the controller style alone.
	 */
	public String getItemStyleClass(ContentObject itemObject) {
		String styleClass;
		if (itemObject instanceof DisplayableObject) {
			styleClass = ((DisplayableObject)itemObject).getStyle()+" "+this.getStyleClass();
		} else if (itemObject instanceof StringItem) {
			styleClass = ((StringItem)itemObject).itemStyle+" "+this.getStyleClass();
		} else {
			styleClass = this.getStyleClass();
		}
		return styleClass;
	}
	

}

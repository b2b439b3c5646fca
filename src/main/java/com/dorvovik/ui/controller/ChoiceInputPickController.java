/*
 * Shows a single- or multi-choice input as a scrollable grid of tappable cells, each an icon above
 * a label. It tracks which item ids are checked, checks the count against min/max limits, and
 * builds answer packets to send or save. createContentView builds the table and calls
 * createCellItems, which gets the item list from getChoiceItems; that call may shuffle the items
 * once and apply the initial single-choice selection. A tap goes through itemClicked, itemSelected
 * and setCheckedState, then recolours the cells, re-enables the answer command through
 * validateAnswer and runs the default command. Optional page-scroll buttons are added in
 * createRootView, and their visibility follows the ScrollView position.
 */
package com.dorvovik.ui.controller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.dorvovik.Console;
import com.dorvovik.FormFileStore;
import com.dorvovik.MidpResource;
import com.dorvovik.ReactorSection;
import com.dorvovik.Script;
import com.dorvovik.content.ChoiceInput;
import com.dorvovik.content.CommandObject;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.MenuItem;
import com.dorvovik.content.MultiChoiceInput;
import com.dorvovik.content.StyleClass;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.ui.Insets;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.view.ReactorTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;

public class ChoiceInputPickController extends Re4ctorViewController implements  InputViewController
{
	/**
	 * One cell per choice item, in the order getChoiceItems returned when the cells were built;
	 * cellItems[i] and cellItemIds[i] always describe the same item.
	 */
	private LinearLayout[] cellItems;
	private String[]	cellItemIds;
	/**
	 * Object ids of the selected items, the single selection state read by painting, validation
	 * and answer building. setCheckedState keeps each id at most once, so size() is the checked
	 * count.
	 */
	private ArrayList<String> checkedItems = new ArrayList<String>();  
	/**
	 * Makes getChoiceItems apply the initially selected index only once, so later calls
	 * (revalidate, checkExclusiveItem, getCheckedStateArray) do not re-check it after the user
	 * changed the selection.
	 */
	private boolean initialSelectionApplied = false;
	/**
	 * Command id from the "choice-answer-cmd" style. answerCmd2 is looked up only when that style
	 * is absent, as the command whose target contains "__answer". Whichever one is set is enabled
	 * or disabled after each selection change.
	 */
	protected String			answerCmd = null;
	protected String				answerCmd2 = null;
	/**
	 * Placeholders only; parseMinMaxSelect overwrites both on revalidate. The min becomes 1 for
	 * single choice and 0 for multi choice, and the max becomes Integer.MAX_VALUE, unless
	 * properties override them.
	 */
	private int minSelect = 0;
	private int maxSelect = 1;
	/**
	 * Read from the content object's "editable" property in createContentView; while false, taps
	 * and itemSelected leave the selection unchanged.
	 */
	private boolean isEditable = true;
	private boolean isMultiChoice = false;
	/**
	 * Set after an "answer" macro sends successfully or by "setanswered", and read by
	 * "ifanswered".
	 */
	private boolean isAnswered = false;
	private ArrayList<TableRow> pickRows = new ArrayList<TableRow>(); 
	private int itemBkgClr = DEF_ITEM_BKG;
	private int selClr = DEF_SEL_CLR;
	/**
	 * Cells per table row; it also sets the span of the title row and the divisor for the maximum
	 * image width.
	 */
	private int nCols = 2;
	/**
	 * -1 means no explicit icon size, which keeps the default image layout in createCellItems.
	 */
	private int iconWidth = -1;
	private int iconHeight = -1;
	private String iconMode = "";
	
	private final static int DEF_INSET = 5;
	private final static int DEF_PADDING = 10;
	
    /**
     * ARGB colours with an alpha byte of 0x50, so the row background and the selection highlight
     * are partly see-through.
     */
    private final static int DEF_ITEM_BKG = 0x50FFFFFF;
	private final static int DEF_SEL_CLR = 0x5000FF00;

	/**
	 * Property keys on generated choice items: the question id groups items into one nested
	 * answer, and the choice id is parsed as an integer inside that answer.
	 */
	public final static String GEN_ANSWER_QID_PROPERTY = "genansqid";
	public final static String GEN_ANSWER_CHOICEID_PROPERTY = "genanscid";
	
	/**
	 * The flag decides which content type supplies "editable" and the title, and whether a tap
	 * toggles one item or replaces the selection; the no-arg form means single choice.
	 */
	public ChoiceInputPickController (boolean multiChoice)
	{
		super();
		isMultiChoice = multiChoice;
	}
	public ChoiceInputPickController ()
	{
		this(false);
	}


	/**
	 * Builds one vertical cell per item, holding the image and then the label. Each cell's click
	 * listener reports that item's id. Because it calls getChoiceItems, it may also shuffle the
	 * items and apply the initial selection, and it ends by painting backgrounds so pre-checked
	 * items show as selected.
	 */
	public void createCellItems()
	{	
		final MenuItem[] choiceItems = getChoiceItems();
		cellItems = new LinearLayout[choiceItems.length];
		cellItemIds = new String[choiceItems.length];
		
		// Re-read here so the width cap below uses the same column count as the table built in
		// createContentView.
		nCols = reactorSection.getStyleInteger("choice-style-grid-cols", 
				getStyleClass(), 2);
		Insets cellSelectorInsets = reactorSection.getStyleInsets(
				"choice-style-grid-selector-insets", getStyleClass(),
				new Insets(5,5,5,5));
		Insets cellItemInsets = reactorSection.getStyleInsets(
				"choice-style-grid-item-insets", getStyleClass(),
				new Insets(5,5,5,5));

		
		this.selClr = reactorSection.getStyleColor("sel-clr", getStyleClass(), 
				DEF_SEL_CLR);
		
		// "menu-icon-size" is the shared fallback for width and height; leaving all three unset
		// keeps both at -1.
		int tmpIcon = reactorSection.getStyleInteger("menu-icon-size",
				getStyleClass(), -1);
		this.iconWidth = reactorSection.getStyleInteger("menu-icon-width", this.getStyleClass(), tmpIcon);
		this.iconHeight = reactorSection.getStyleInteger("menu-icon-height", this.getStyleClass(), tmpIcon);
		
		this.iconMode = getSection().getStyleString("menu-icon-mode", this.getStyleClass(), "");
		
		TableRow.LayoutParams rowParams = new TableRow.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		rowParams.width = 0;
		// This one params object is shared by every cell, so all cells get the same selector-inset
		// margins.
		rowParams.setMargins(cellSelectorInsets.left(), cellSelectorInsets.top(), cellSelectorInsets.right(), cellSelectorInsets.bottom());

		
		LinearLayout.LayoutParams cellTextParams = new LinearLayout.LayoutParams(-1,-1);
		// The text's top margin and the image's bottom margin are fixed at 2 px, so image and
		// label sit close together while the outer margins come from the item insets.
		cellTextParams.setMargins(cellItemInsets.left(), 2, cellItemInsets.right(), cellItemInsets.bottom());
		LinearLayout.LayoutParams cellImgParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT );
		cellImgParams.setMargins(cellItemInsets.left(), cellItemInsets.top(), cellItemInsets.right(), 2);
		
		for (int i = 0; i < choiceItems.length; i++)
		{
			final MenuItem item = choiceItems[i];
			final LinearLayout cellLayout = new LinearLayout (getContext());
			final ImageView cellImg = new ImageView(getContext());
			final Drawable img = getSection().getDrawable(item.itemImage);
			if (img != null)
			{
				cellImg.setImageDrawable(img);
				 
			}
			// The guard keeps the division below from dividing by zero; with nCols of 0 or less
			// the image gets the default params and no width cap.
			if (nCols > 0 )
			{
				DisplayMetrics metrics = new DisplayMetrics();
				WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
				wm.getDefaultDisplay().getMetrics(metrics); 
				
				// Example: on a 1080 px wide display with 2 columns and selector insets of 5 on
				// each side, 1080/2 - 5 - 5 = 530 px is the largest image width.
				int width = metrics.widthPixels/nCols - cellSelectorInsets.left()  - cellSelectorInsets.right();
				
				int position = Gravity.FILL_HORIZONTAL;
				// An explicit icon size switches to a gravity picked from iconMode, matched
				// without regard to case; any unlisted mode falls back to CENTER.
				if ((this.iconWidth != -1) || (this.iconHeight != -1))
				{
					
					if (iconMode.equalsIgnoreCase("bottom"))
						position = Gravity. BOTTOM|Gravity.CENTER_HORIZONTAL;
					else if (iconMode.equalsIgnoreCase("bottomleft") || iconMode.equalsIgnoreCase("bottomright"))
						position = Gravity. BOTTOM|Gravity.LEFT;
					else if (iconMode.equalsIgnoreCase("center"))
						position = Gravity.CENTER;
					else if (iconMode.equalsIgnoreCase("left"))
						position = Gravity.CENTER_VERTICAL| Gravity.LEFT;
					else if (iconMode.equalsIgnoreCase("right"))
						position = Gravity.CENTER_VERTICAL| Gravity.RIGHT;
					else if (iconMode.equalsIgnoreCase("top"))
						position = Gravity.TOP| Gravity.CENTER_HORIZONTAL;
					else if (iconMode.equalsIgnoreCase("topleft"))
						position = Gravity.TOP| Gravity.LEFT;
					else if (iconMode.equalsIgnoreCase("topright"))
						position = Gravity.TOP| Gravity.RIGHT;
					else
						position = Gravity.CENTER;
					
					// A negative size becomes WRAP_CONTENT, so setting only "menu-icon-width"
					// leaves the height wrapping the image.
					int w = this.iconWidth < 0 ? LayoutParams.WRAP_CONTENT : this.iconWidth;
					int h = this.iconHeight < 0 ? LayoutParams.WRAP_CONTENT : this.iconHeight ; 
					
					FrameLayout.LayoutParams iparam = new FrameLayout.LayoutParams(w, h, position);
					cellImg.setLayoutParams(iparam);
					cellLayout.setGravity(position != Gravity.FILL_HORIZONTAL ? position : Gravity.FILL_HORIZONTAL);
					// "aspectfill" is matched case-sensitively, unlike the other modes; any
					// unmatched mode scales with CENTER_INSIDE.
					if (iconMode.equals("aspectfill"))
						cellImg.setScaleType(ScaleType.CENTER_CROP );
					else if (iconMode.equalsIgnoreCase("aspectfit"))
						cellImg.setScaleType(ScaleType.FIT_CENTER );
					else if (iconMode.equalsIgnoreCase("center"))
						cellImg.setScaleType(ScaleType.CENTER );
					else if (iconMode.equalsIgnoreCase("centerinside"))
						cellImg.setScaleType(ScaleType.CENTER_INSIDE );
					else if (iconMode.equalsIgnoreCase("scalefill"))
						cellImg.setScaleType(ScaleType.FIT_XY );
					else
						cellImg.setScaleType(ScaleType.CENTER_INSIDE );
				}
				else
				{
					cellImg.setLayoutParams(cellImgParams);
				}
				
				// Adjusting the view bounds together with the max width keeps the image's aspect
				// ratio while capping it to the cell width computed above.
				cellImg.setAdjustViewBounds(true);
				cellImg.setMaxWidth(width);
			}
			else
			{
				cellImg.setLayoutParams(cellImgParams);
			}
			
			cellLayout.addView(cellImg);
			ReactorTextView cellText = new ReactorTextView(getContext());
			cellText.setLayoutParams(cellTextParams);
			
			String itemStyle = getStyleClass();
			// Label font and colour come from the controller's own style class, and the colour
			// defaults to black.
			TextProperties labelProps = this.reactorSection
				.getStyleFont("txt-font", itemStyle, new TextProperties());
			labelProps.setTextColor(this.reactorSection.getStyleColor("txt-clr", itemStyle, Color.BLACK));
			labelProps.setOnTextView(cellText);
			
			cellText.setGravity(Gravity.CENTER);
			cellText.setText(item.itemLabel);
			// Turning off horizontal scrolling lets long labels wrap inside the cell instead of
			// running past its edge.
			cellText.setHorizontallyScrolling(false);
			cellLayout.addView(cellText);
			
			cellLayout.setLayoutParams(rowParams);
			cellLayout.setOrientation(LinearLayout.VERTICAL);
			cellLayout.setVisibility(View.VISIBLE);
			// The listener captures the final item of this iteration, so each cell reports its own
			// id.
			cellLayout.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					itemClicked(item.getObjectId());
				}
			});
			cellItems[i] = cellLayout;
			cellItemIds[i] = item.getObjectId();
		}
		setBackgroundForCheckedAlternative();			
	}
	
	/**
	 * Builds a ScrollView holding a TableLayout. The inline title comes first, spanning nCols
	 * columns, and the rows of nCols cells follow. createCellItems must run before the row loop,
	 * because the loop reads cellItems.
	 */
	public View createContentView()
	{
		this.nCols = this.reactorSection.getStyleInteger("choice-style-grid-cols", getStyleClass(), 2);
	
		this.itemBkgClr = this.reactorSection.getStyleColor("choice-style-grid-item-bkg-clr", this.getStyleClass(), DEF_ITEM_BKG);
		pickRows = new ArrayList<TableRow>();
		// "editable" and the title are read from whichever content type matches the flag the
		// controller was built with.
		if ( isMultiChoice)
		{
			isEditable = getMultiChoiceInput().getBooleanProperty("editable",true);
			getCompiledText(getMultiChoiceInput().getTitle());
		}
		else 
		{
			isEditable = getChoiceInput().getBooleanProperty("editable",true);
			getCompiledText(getChoiceInput().getTitle());
		}

        FrameLayout.LayoutParams reactorLayoutParams = new FrameLayout.LayoutParams (LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                
        LayoutParams tableLayoutParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT );
        
        TableLayout.LayoutParams rowLayoutParams = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        rowLayoutParams.weight = 1.0f;
        
        // Subclassing the ScrollView lets the page buttons refresh on every scroll and during
        // measuring. The measuring path uses measured heights because the laid-out heights are not
        // set yet at that point.
        ScrollView sv = new ScrollView (getContext())
        {
			@Override
			protected void onScrollChanged(int l, int t, int oldl, int oldt) {
				super.onScrollChanged(l, t, oldl, oldt);
				ChoiceInputPickController.this.updatePageUpDownButtons();
			}
        	
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				updatePageUpDownButtons(((ScrollView)contentView).getChildAt(0).getMeasuredHeight(),contentView.getMeasuredHeight());
			}
		};
		sv.setLayoutParams(reactorLayoutParams);
		// fillViewport stretches the table to at least the viewport height, so the weighted rows
		// fill a short list. It also makes child and container heights equal when the content
		// fits, which updateScrollInfo treats as "fits".
		sv.setFillViewport(true);
        
        TableLayout table = new TableLayout(getContext());
        table.setLayoutParams(tableLayoutParams);
        table.setStretchAllColumns(true);
        table.setScrollContainer(true);
        table.setVerticalScrollBarEnabled(true);
        
		TableRow.LayoutParams viewParams = new TableRow.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		viewParams.weight = 1.0f;
		viewParams.span = this.nCols;
        
        View tv = createInlineTitleView();
        table.addView(tv, viewParams);

		createCellItems();
        TableRow currentRow = new TableRow(getContext());
		// Fills rows left to right and adds the last, possibly partial, row after the loop.
		// Example: 5 cells with nCols 2 give rows of 2, 2 and 1. Every added row is also recorded
		// in pickRows.
		int currentInCurrentRow = 0;
		if (this.cellItems != null && this.cellItems.length > 0)
		{
			for (int i = 0; i < this.cellItems.length; i++)
			{
				// A full row is flushed just before the next cell is added. If nCols is 0 or less,
				// the test holds on every pass, so an empty first row is added and each cell gets
				// its own row.
				if (currentInCurrentRow >= this.nCols)
				{
					currentRow.setLayoutParams(rowLayoutParams);
					currentRow.setBackgroundColor(this.itemBkgClr);
					table.addView(currentRow, rowLayoutParams);
					pickRows.add(currentRow);
					currentRow = new TableRow(getContext());
					currentInCurrentRow = 0;
				}
				currentRow.addView(this.cellItems[i]);
				currentInCurrentRow++;
			}
			currentRow.setLayoutParams(rowLayoutParams);
			currentRow.setBackgroundColor(this.itemBkgClr);
			table.addView(currentRow, rowLayoutParams);
			pickRows.add(currentRow);
		}

        
        sv.addView(table);
        return sv;
	}

	/**
	 * The buttons are added after the base root exists, because createPageScrollButtons needs
	 * controllerView and contentContainer.
	 */
	public View createRootView() {
		View view = super.createRootView();
		
		//Create the page scroll buttons if they are enabled in the style
		String style = getStyleClass();
		if (getSection().getStyleFlag("show-page-scroll-buttons",style, false)) {
			createPageScrollButtons();
			updatePageUpDownButtons();
		}
		
		return view;
	}
	
	/**
	 * Only a RelativeLayout root with a content container gets buttons; otherwise both stay null
	 * and updatePageUpDownButtons returns at once.
	 */
	public void createPageScrollButtons() {
		RelativeLayout rootLayout = null;
		if (this.controllerView instanceof RelativeLayout) {
			rootLayout = (RelativeLayout)this.controllerView;
		}
		View contentParent = null;
		if (this.contentContainer != null) {
			contentParent = this.contentContainer;
		}
		//The buttons can only be placed when the root is a RelativeLayout and the content container exists
		if (contentParent != null && rootLayout != null) {
			createPageScrollButtons(rootLayout, contentParent);
		}
	}
	
	/**
	 * Pins the up button to the content container's top edge and the down button to its bottom
	 * edge. The horizontal alignment is "left", "right" or "center", defaulting to "right", and
	 * any other value adds no horizontal rule. A disabled button is still created and styled but
	 * never added to the container.
	 */
	public void createPageScrollButtons(RelativeLayout container, View contentParent) {
		String style = getStyleClass();
		ReactorSection section = getSection();
		
		//Add some margin and adjust img transparency
		int imgMargin = section.getStyleInteger("page-scroll-img-margin", style, 5);
		int imgPadding = section.getStyleInteger("page-scroll-img-padding", style, 10);
		
		//Scroll up
		pageUpButton = new ImageButton(getContext());
		
		pageUpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				scrollPageUp();
			}
		});
		
		Drawable upImg = section.getStyleDrawable("page-scroll-up-img", style);
		if (upImg != null) {
			pageUpButton.setImageDrawable(upImg);
		} else {
			//not loaded right now so use the default one from android's resources
			pageUpButton.setImageResource(android.R.drawable.arrow_up_float);
		}
		
		RelativeLayout.LayoutParams upParams = new RelativeLayout.LayoutParams
				(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (section.getStyleFlag("page-scroll-up-enabled", style, true)) {
			upParams.addRule(RelativeLayout.ALIGN_TOP, contentParent.getId());
			//Align	
			String align = section.getStyleString("page-scroll-up-align",style,"right");		
			if (align.equals("left")) {
				upParams.addRule(RelativeLayout.ALIGN_LEFT, contentParent.getId());
			}
			else if (align.equals("right")) {
				upParams.addRule(RelativeLayout.ALIGN_RIGHT, contentParent.getId());
			}
			else if (align.equals("center")) {
				upParams.addRule(RelativeLayout.CENTER_HORIZONTAL, contentParent.getId());
			}
			upParams.setMargins(imgMargin, imgMargin, imgMargin, imgMargin);
			
			container.addView(pageUpButton, upParams);
		}	
		
		//Scroll down
		pageDownButton = new ImageButton(getContext());
		
		pageDownButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				scrollPageDown();
			}
		});
		
		Drawable downImg = section.getStyleDrawable("page-scroll-down-img", style);
		if (downImg != null) {
			pageDownButton.setImageDrawable(downImg);
		} else {
			//not loaded right now so use the default one from android's resources
			pageDownButton.setImageResource(android.R.drawable.arrow_down_float);
		}
		
		if (section.getStyleFlag("page-scroll-down-enabled", style, true)) {
			RelativeLayout.LayoutParams downParams = new RelativeLayout.LayoutParams
					(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			downParams.addRule(RelativeLayout.ALIGN_BOTTOM, contentParent.getId());
			//Align	
			String align = section.getStyleString("page-scroll-down-align",style,"right");		
			if (align.equals("left")) {
				downParams.addRule(RelativeLayout.ALIGN_LEFT, contentParent.getId());
			}
			else if (align.equals("right")) {
				downParams.addRule(RelativeLayout.ALIGN_RIGHT, contentParent.getId());
			}
			else if (align.equals("center")) {
				downParams.addRule(RelativeLayout.CENTER_HORIZONTAL, contentParent.getId());
			}
			downParams.setMargins(imgMargin, imgMargin, imgMargin, imgMargin);
			container.addView(pageDownButton, downParams);
		}
		
		// An empty style string skips the colour, leaving the ImageButton's default background.
		String bkgColor = section.getStyleString("page-scroll-bkg-clr", style, "");
		if (bkgColor.length() > 0) {
			int c = StyleClass.parseColor(bkgColor,0);
			pageUpButton.setBackgroundColor(c);
			pageDownButton.setBackgroundColor(c);
		}
		// Alpha runs from 0 to 255; the default of 255 leaves the images fully opaque.
		int alpha = section.getStyleInteger("scroll-img-transparency",style, 255);
		pageUpButton.setAlpha(alpha);
		pageDownButton.setAlpha(alpha);
		pageUpButton.setPadding(imgPadding, imgPadding, imgPadding, imgPadding);
		pageDownButton.setPadding(imgPadding, imgPadding, imgPadding, imgPadding);
	}
	
	/**
	 * fullScroll jumps to the very top rather than one screen up; scrollPageDown likewise jumps to
	 * the bottom.
	 */
	public void scrollPageUp() {	
		if (this.contentView instanceof ScrollView) {
			((ScrollView)this.contentView).fullScroll(View.FOCUS_UP);
		}
		this.updatePageUpDownButtons();
	}
	
	public void scrollPageDown() {
		if (this.contentView instanceof ScrollView) {
			((ScrollView)this.contentView).fullScroll(View.FOCUS_DOWN);
		}
		this.updatePageUpDownButtons();
	}
	
	/**
	 * Both buttons stay null until createPageScrollButtons runs. The two flags are recomputed by
	 * updateScrollInfo on each update.
	 */
	ImageButton pageUpButton = null;
	ImageButton pageDownButton = null;
	boolean positionSetToTop = false;
	boolean positionSetToBottom = false;

	/**
	 * Uses laid-out heights, so it expects contentView to be the ScrollView from createContentView
	 * with the table as its first child.
	 */
	public void updatePageUpDownButtons() {	
		int childViewHeight = ((ScrollView)this.contentView).getChildAt(0).getHeight();
		int containerViewHeight = this.contentView.getHeight();

		updatePageUpDownButtons(childViewHeight,containerViewHeight);
	}
	
	/**
	 * Both flags set means the content fits, so both buttons hide. At the top only "down" shows,
	 * at the bottom only "up" shows, and in the middle both show.
	 */
	public void updatePageUpDownButtons(int childViewHeight, int containerViewHeight) {
		if (this.pageDownButton == null || this.pageUpButton == null) {
			return;
		}
		
		updateScrollInfo(childViewHeight, containerViewHeight);
		
		if (this.positionSetToTop && this.positionSetToBottom) {
			this.pageUpButton.setVisibility(View.INVISIBLE);
			this.pageDownButton.setVisibility(View.INVISIBLE);	
		}
		else if (this.positionSetToTop) {
			this.pageUpButton.setVisibility(View.INVISIBLE);
			this.pageDownButton.setVisibility(View.VISIBLE);
		}
		else if (this.positionSetToBottom) {
			this.pageUpButton.setVisibility(View.VISIBLE);
			this.pageDownButton.setVisibility(View.INVISIBLE);
		}
		else {
			this.pageUpButton.setVisibility(View.VISIBLE);	
			this.pageDownButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Needs exact equality. Example: child 1200, container 800 and scrollY 400 give 400 + 800 =
	 * 1200, which counts as the bottom. A child shorter than the container is not equal to it, so
	 * it falls to the scrollY == 0 branch and counts as the top.
	 */
	public void updateScrollInfo(int childViewHeight, int containerViewHeight) {
		if (childViewHeight == containerViewHeight) {
			this.positionSetToTop = true;
			this.positionSetToBottom= true;
		}
		else if (((ScrollView)this.contentView).getScrollY() == 0) {
			this.positionSetToTop = true;
			this.positionSetToBottom = false;
		}
		else if (((ScrollView)this.contentView).getScrollY() + containerViewHeight == childViewHeight)  {
			this.positionSetToTop = false;
			this.positionSetToBottom = true;
		}
		else { //middle
			this.positionSetToTop = false;
			this.positionSetToBottom = false;	
		}
	}
	
	/**
	 * Refreshes cell images from the section, then re-reads the icon style, the min/max limits and
	 * the answer command's enabled state. It indexes choiceItems by cell position, which holds
	 * because randomizing runs once per content object and the order never changes afterwards.
	 */
	public void revalidate() {
		super.revalidate();
		String style = getStyleClass();
		
		final MenuItem[] choiceItems = getChoiceItems();
		for (int i = 0; i < cellItems.length; i++)
		{
			final LinearLayout cellLayout = cellItems[i];
			for ( int j = 0; j< cellLayout.getChildCount(); j++)
			{
				if ( cellLayout.getChildAt(j) instanceof ImageView)
				{
					final ImageView cellImg = (ImageView) cellLayout.getChildAt(j);
					cellImg.setImageDrawable(getSection().getDrawable(choiceItems[i].itemImage));
				}
			}
		}
		int tmpIcon = reactorSection.getStyleInteger("menu-icon-size",
				style, -1);
		this.iconWidth = reactorSection.getStyleInteger("menu-icon-width", style, tmpIcon);
		this.iconHeight = reactorSection.getStyleInteger("menu-icon-height", style, tmpIcon);
		
		this.iconMode = reactorSection.getStyleString("menu-icon-mode", style, "");
		
		parseMinMaxSelect();
		
		// The "__answer" lookup runs only when the style gives no command, so one command at most
		// is kept in step with validity.
		answerCmd = reactorSection.getStyleValue("choice-answer-cmd", style);
		if ( answerCmd != null)
			setCommandEnabled(answerCmd, validateAnswer(false));
		else
		{
			answerCmd2 = getCommandIdContainingTarget("__answer");
			if (answerCmd2 != null)
				setCommandEnabled(answerCmd2, validateAnswer(false));
		}
	}
	
	/**
	 * The default command runs after every accepted tap, even when the tap cleared an item.
	 */
	public void itemClicked (String id)
	{
		Console.println(id+" clicked");
		if (isEditable == false)
			return;
		itemSelected(id);
		invokeDefaultCommand();
	}
	
	/**
	 * An empty defaultCommand means there is none; otherwise that command's target is run through
	 * invokeTarget.
	 */
	public void invokeDefaultCommand()
	{
		DisplayableObject obj = (DisplayableObject) contentObject;
		if (obj.defaultCommand.length() > 0)
			invokeTarget(obj.getCommandTarget(obj.defaultCommand));
	}
	
	/**
	 * Multi choice toggles the tapped id and then applies the exclusive rules. Single choice
	 * checks the tapped id and unchecks every other cell, so at most one id stays checked, and
	 * none if the id matches no cell.
	 */
	public void itemSelected (String id)
	{
		if (isEditable == false)
			return;
		if (isMultiChoice)
		{
			boolean check = true;
			// check ends true only when the id is not yet in the list, which makes this a toggle.
			for (int i=0; i<checkedItems.size();i++)
			{
				if (checkedItems.get(i).equals(id))
					check=false;
			}
			if (check)
				setCheckedState(id, true);
			else
				setCheckedState(id, false);
			checkExclusiveItem(id,check);
		}
		else
		{
			Console.println("itemSelected id = "+id);
			for (int i = 0; i < cellItems.length; i++)
			{
				final String cItemId = (String)cellItemIds[i];
				if (cItemId.equals(id))
				{
					setCheckedState(cItemId, true);
				}
				else
				{
					setCheckedState(cItemId, false);
				}
			}
		}
		// Repaints and re-evaluates the answer command after every state change, so the command is
		// enabled only while the count lies within min/max.
		setBackgroundForCheckedAlternative();
		if (answerCmd != null)
			setCommandEnabled(answerCmd, validateAnswer(false));		
		else if (answerCmd2 != null)
			setCommandEnabled(answerCmd2, validateAnswer(false));
	}
    
    /**
     * Selected cells get selClr; the others get 0, which is fully transparent.
     */
    private void setBackgroundForCheckedAlternative() {      
        for (int i = 0 ; i < cellItems.length ; i++) {
        	if ( checkedItems.contains(cellItemIds[i])) {
                cellItems[i].setBackgroundColor(this.selClr);
            } else {
                cellItems[i].setBackgroundColor(0);
            }
        }
    }
	
	/**
	 * Updates only the images whose item image id equals the loaded resource's id; index i works
	 * only because the cell order matches the item order.
	 */
	public void resourceLoaded (MidpResource resource)
	{
		super.resourceLoaded (resource);
		
		final MenuItem[] choiceItems = getChoiceItems();
		for (int i = 0; i < cellItems.length; i++)
		{
			final LinearLayout cellLayout = cellItems[i];
			for ( int j = 0; j< cellLayout.getChildCount(); j++)
			{
				if ( cellLayout.getChildAt(j) instanceof ImageView)
				{
					if (choiceItems[i].itemImage.equals(resource.getResourceId()))
					{
						final ImageView cellImg = (ImageView) cellLayout.getChildAt(j);
						cellImg.setImageDrawable(getSection().getDrawable(choiceItems[i].itemImage));
					}
				}
			}
		}
	}
	
	/**
	 * Restores the checked state from a stored packet. It does not repaint, so the backgrounds
	 * match only once setBackgroundForCheckedAlternative runs, as it does at the end of
	 * createCellItems.
	 */
	public void setInitialValueFromAnswerPacket(AnswerPacket packet)
	{
		Console.w("ChoiceInputViewController.setInitialValueFromAnswerPacket() - AnswerPacket is "+packet);
		if(packet==null)
		{
			Console.w("AnswerPacket is null");
			return;
		}
		ChoiceInput choiceInput = getChoiceInput();
		MultiChoiceInput multiChoiceInput = getMultiChoiceInput();
		// A single-choice input given another packet type falls to the multi-choice branch, finds
		// no MultiChoiceInput and logs the mismatch.
		if(choiceInput!=null && packet.getType()==10)
		{
			for(int i=0;i<choiceInput.choiceItems.length;i++)
			{
				// Items not selected in the packet are set false here, so the packet replaces any
				// earlier selection, including the initial one.
				setCheckedState(choiceInput.choiceItems[i].objectId,
						packet.isSelected(choiceInput.choiceItems[i].getNumericId()));
			}
		}
		else if(multiChoiceInput!=null)
		{		
			if (packet.getType()==45)
			{
				for(int i=0;i<multiChoiceInput.choiceItems.length;i++)
				{
					setCheckedState(multiChoiceInput.choiceItems[i].objectId,
							packet.isSelected(multiChoiceInput.choiceItems[i].getNumericId()));
				}
			}
			else if (packet.getType()==37)
			{
				// Any failure, such as a missing or non-numeric choice id property, stops the
				// remaining items and prints the trace; items already handled keep their new
				// state.
				try {
					for(int i=0; i<multiChoiceInput.choiceItems.length; i++)
					{
						// Each item finds the nested packet whose answerId equals its question id,
						// then reads its selection by its own choice id.
						String qid = multiChoiceInput.choiceItems[i].getProperty(GEN_ANSWER_QID_PROPERTY);
						for (int j=0; j<packet.ansPackets.length; j++ )
						{
							AnswerPacket ansPackage = (AnswerPacket)packet.ansPackets[j];
							if (ansPackage.answerId.equals(qid))
							{
								setCheckedState(multiChoiceInput.choiceItems[i].objectId,
										ansPackage.isSelected(Integer.parseInt(multiChoiceInput.choiceItems[i].getProperty(GEN_ANSWER_CHOICEID_PROPERTY))));
							}
						}
					}
	
				} catch (Exception e) {	
					e.printStackTrace();
				}
			}
		}
		else

			Console.w("AnswerPacket type and input type does not match. AnswerPacket type = "+packet.getType()+", input class = "+contentObject.getClass().getName());
	}

	/**
	 * The contains checks keep each id in the list at most once; remove(Object) drops the one
	 * occurrence.
	 */
	public void setCheckedState (String itemId, boolean checked)
	{
		if (checked)
		{
			if ( ! this.getCheckedState(itemId) )
				checkedItems.add(itemId);
		}
		else
		{
			if ( this.getCheckedState(itemId) )
				checkedItems.remove(itemId);
		}
	}
	
	public boolean getCheckedState (String itemId)
	{
		return checkedItems.contains(itemId);
	}
	
	/**
	 * Returns one flag per item in getChoiceItems order, which is the order the multi-choice
	 * answer is built in.
	 */
	public boolean[] getCheckedStateArray()
	{
		MenuItem[] items = getChoiceItems(); 
		boolean ans[] = new boolean[items.length];
		for (int i=0 ; i < ans.length ; i++) {
			ans[i] = getCheckedState(items[i].objectId);
		}
		return ans;
	}
	
	/**
	 * At most one of this getter and getMultiChoiceInput returns non-null for a given content
	 * object.
	 */
	public ChoiceInput getChoiceInput()
	{
		if (contentObject instanceof  ChoiceInput)
			return (ChoiceInput)contentObject;
		else
			return null;
	}

	public MultiChoiceInput getMultiChoiceInput()
	{
		if (contentObject instanceof  MultiChoiceInput)
			return (MultiChoiceInput)contentObject;
		else
			return null;
	}
	
	/**
	 * The hook may fill in "randomSeed" so that the shuffle is repeatable. Calling this for a
	 * single-choice input also applies the initially selected index, but only on the first call,
	 * so later calls keep the current selection.
	 */
	public MenuItem[] getChoiceItems()
	{
		// The hook may set "randomSeed". It is read back as a String, and randomizeItems parses it
		// as a long.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("randomSeed", null);
		params.put("view_controller", this);
		params.put("content_object", contentObject);
		
		getSection().getReactorController().getHookManager().throwHook("getChoiceItemRandomSeed", params);
		
		String randomSeed = (String)params.get("randomSeed");
		MenuItem[] choiceItems = null;
		if (getChoiceInput() != null)
		{
			// The shuffle happens before the initial index is read, so that index is applied to
			// the shuffled array.
			randomizeChoiceInput(getChoiceInput(), randomSeed);
			choiceItems = getChoiceInput().choiceItems;
			
			int initiallySelected = this.getChoiceInput().getInitiallySelectedIndex();
			Console.println("Setting initial selection "+initiallySelected);
			// -1 means no initial selection; after the first use the flag keeps it from being
			// applied again.
			if (initiallySelected > -1 && !initialSelectionApplied)
			{
				initialSelectionApplied = true;
				this.setCheckedState(choiceItems[initiallySelected].getObjectId(), true);
			}
		}
		else if (getMultiChoiceInput() != null)
		{
			randomizeChoiceInput(getMultiChoiceInput(), randomSeed);
			choiceItems = getMultiChoiceInput().choiceItems;
		}
		
		// Null when the content object is neither type; callers here use the result without a null
		// check, so the content object must be one of the two.
		return choiceItems;
	}
	
	/**
	 * Shuffles only when the "randomize" property is exactly "1". The itemsRandomized flag on the
	 * content object limits the shuffle to once per object, so repeated getChoiceItems calls
	 * return the order the cells were built in.
	 */
	public static void randomizeChoiceInput(ContentObject contentObj, String randomSeed) {
		ChoiceInput choiceInput = null;
		MultiChoiceInput multiChoiceInput = null;
		if (contentObj instanceof ChoiceInput) {
			choiceInput = (ChoiceInput)contentObj;
			multiChoiceInput = null;
		} else if (contentObj instanceof MultiChoiceInput) {
			multiChoiceInput = (MultiChoiceInput)contentObj;
			choiceInput = null;
		} else {
			return;
		}
		
		String randomize = contentObj.getProperty("randomize");
		if (randomize == null || ! randomize.equals("1"))
			return;
		
		String[] anchorProp;
		if (contentObj.getProperty("anchor") != null) {
			// The anchor list is split on commas without trimming, so "a, b" looks for an id " b".
			anchorProp = contentObj.getProperty("anchor").split(",");
		} else {
			anchorProp = new String[0];
		}

		if (choiceInput != null && ! choiceInput.itemsRandomized) {
			randomizeItems(choiceInput.choiceItems, anchorProp, randomSeed);
			choiceInput.itemsRandomized = true;
		}
		
		if (multiChoiceInput != null && ! multiChoiceInput.itemsRandomized) {
			randomizeItems(multiChoiceInput.choiceItems, anchorProp, randomSeed);
			multiChoiceInput.itemsRandomized = true;
		}
	}
	
	/**
	 * Each non-anchor position is swapped with a random non-anchor position, so anchors keep their
	 * places. Example: items A,B,C,D with anchor D leave D at index 3 and mix only indexes 0 to 2.
	 * An anchor id that matches no item leaves its slot at 0, which pins index 0.
	 */
	public static void randomizeItems(MenuItem[] items, String[] anchors, String randomSeed) {
		MenuItem tmp;
		int count = items.length;
		Random rand;
		if (randomSeed != null) {
			// Long.valueOf throws NumberFormatException for a non-numeric seed. The same seed,
			// anchors and starting order give the same result.
			rand = new Random(Long.valueOf(randomSeed).longValue());
		} else {
			rand = new Random();
		}
		
		//Find the anchor indexes
		int[] anchorIndexes = new int[anchors.length];
		for (int j = 0; j < anchorIndexes.length; j++) {
			for (int i = 0; i < count; i++) {
				if (items[i].objectId.equals(anchors[j])) {
					anchorIndexes[j] = i;
				}
			}
		}		
		boolean currentIndexIsAnchor = false;
		for (int i = 0; i < count; i++) {
			currentIndexIsAnchor = false;
			for (int j = 0; j < anchorIndexes.length; j++) {
				if (i == anchorIndexes[j]) {
					currentIndexIsAnchor = true;
					break;
				}
			}
			if (! currentIndexIsAnchor) {
				// The retry loop always ends, because position i is itself a non-anchor index that
				// nextInt can return.
				while (true) {
					int index = rand.nextInt(count);
					boolean isAnchor = false;
					for (int j = 0; j < anchorIndexes.length; j++) {
						if (anchorIndexes[j] == index) {
							isAnchor = true;
							break;
						}
					}
					if (! isAnchor) {
						tmp = items[i];
						items[i] = items[index];
						items[index] = tmp;
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Uses the section id as the answer id.
	 */
	public AnswerPacket getAnswerPacket ()
	{
		return getAnswerPacket(reactorSection.getId());
	}

	/**
	 * Single choice sends the checked item's numeric id. Multi choice sends one flag per item,
	 * unless "generate-from-answer" is set; then it sends one nested packet per question id.
	 */
	public AnswerPacket getAnswerPacket (String viewAnsId)
	{
		ChoiceInput choiceInput = getChoiceInput();
		if (choiceInput != null)
			return choiceInput.getAnswer (viewAnsId, getSingleChoiceAnswer());
		MultiChoiceInput multiChoiceInput = getMultiChoiceInput();
		if (multiChoiceInput != null)
		{
			if (multiChoiceInput.getProperty("generate-from-answer") == null)
				return multiChoiceInput.getAnswer (viewAnsId, getCheckedStateArray());
			//If generated quest-ans style
			else
			{
				// Example: items (q1, 1), (q1, 2) and (q2, 1) form two groups: q1 with choices [1,
				// 2] and q2 with choice [1], each with its checked flags, in first-seen order.
				ArrayList<Object[]> ans = new ArrayList<Object[]>();
				for(int i=0; i<multiChoiceInput.choiceItems.length; i++)
				{
					addToGroupAnswer(ans, 
									multiChoiceInput.choiceItems[i].getProperty(GEN_ANSWER_QID_PROPERTY),
									multiChoiceInput.choiceItems[i].getProperty(GEN_ANSWER_CHOICEID_PROPERTY),
									getCheckedState(multiChoiceInput.choiceItems[i].objectId));
				}
				ReactorPacket[] packets = new ReactorPacket[ans.size()];
				for (int k=0; k<packets.length; k++)
					packets[k] = getGroupedAnswerPacket((Object[])ans.get(k), viewAnsId);
				return new AnswerPacket (viewAnsId, multiChoiceInput.objectId, packets);
			}
		}
		return null;
	}

	
	
	/**
	 * Finds the group by a linear search on question id. The parallel vectors hold the choice id
	 * strings in gl[1] and their checked flags in gl[2], so index k of each describes the same
	 * item.
	 */
	void addToGroupAnswer(ArrayList<Object[]> ans, String qid, String cid, boolean isChecked)
	{
		Object[] gl = null;
		for (int i = 0; i < ans.size(); i++)
		{
			gl = (Object[])ans.get(i);
			if(gl[0].equals(qid))
				break;
			else
				gl = null;
		}
		if (gl == null)
		{
			gl = new Object[3];
			gl[0] = qid;
			gl[1] = new Vector();
			gl[2] = new Vector();
			ans.add(gl);
		}
		((Vector)gl[1]).addElement(cid);
		((Vector)gl[2]).addElement(new Boolean(isChecked));
	}
	
	/**
	 * Parses each choice id with Integer.parseInt, which throws on a non-numeric id. The group's
	 * question id becomes the nested packet's answer id.
	 */
	AnswerPacket getGroupedAnswerPacket(Object[] al, String vaid)
	{
		Vector cid = (Vector)al[1];
		Vector sel = (Vector)al[2];
		int sz = cid.size();
		int[] lcid = new int[sz];
		boolean[]lsel = new boolean[sz];
		for (int i=0; i < sz; i++)
		{
			lcid[i] = Integer.parseInt((String)cid.elementAt(i));
			lsel[i] = ((Boolean)sel.elementAt(i)).booleanValue();
		}
		return new AnswerPacket(vaid, (String)al[0], lcid, lsel);
	}
	
	/**
	 * Returns the numeric id of the first checked item in item order. It returns -1 when nothing
	 * is checked or the content is not single choice.
	 */
	public int getSingleChoiceAnswer ()
	{
		ChoiceInput choiceInput = getChoiceInput();
		if (choiceInput == null)
			return -1;
		for (int i=0; i < choiceInput.choiceItems.length; i++)
		{
			if (getCheckedState(choiceInput.choiceItems[i].objectId))
				return choiceInput.choiceItems[i].getNumericId();
		}
		return -1;
	}
	
	/**
	 * The min check runs first, so when both limits fail only the minimum message shows.
	 */
	public boolean	validateAnswer(boolean showErrorMsg)
	{
		if (validateMinSelect(showErrorMsg) == false)
			return false;
		if (validateMaxSelect(showErrorMsg) == false)
			return false;
		return true;
	}

	
	/**
	 * With no "max_select", the max stays at Integer.MAX_VALUE and this never fails. "$max" in the
	 * style text is replaced by the limit.
	 */
	public boolean validateMaxSelect(boolean showErrorMsg)
	{
		if (getCheckedCount() > getMaxSelect())
		{

	    	if (showErrorMsg)
	    	{
	    		String invalidMsg = reactorSection.getStyleString("max-select-txt", getStyleClass(), "You cannot select more than $max items");
	    		invalidMsg = invalidMsg.replace("$max", Integer.toString(getMaxSelect()));
	    		Toast.makeText(getContext(), invalidMsg, Toast.LENGTH_SHORT).show();
	    	}
	    	return false;
		}
		else
			return true;
	}	
	
	/**
	 * "$min" in the style text is replaced by the limit; with the single-choice default of 1, an
	 * empty selection fails.
	 */
	public boolean validateMinSelect(boolean showErrorMsg)
	{
		if (getCheckedCount() < getMinSelect())
		{

	    	if (showErrorMsg)
	    	{
	    		String invalidMsg = reactorSection.getStyleString("min-select-txt", getStyleClass(), "You must select at least $min item");
	    		invalidMsg = invalidMsg.replace("$min", Integer.toString(getMinSelect()));
	    		Toast.makeText(getContext(), invalidMsg, Toast.LENGTH_SHORT).show();
	    	}
	    	return false;
		}
		else
			return true;
	}
	
	public int getCheckedCount()
	{
		return checkedItems.size();
	}

	/**
	 * Handles this controller's macros and passes any other target to the base class. "answer"
	 * sends only after validation passes, showing the error toast otherwise, and a failed check
	 * leaves isAnswered unchanged.
	 */
	public void invokeTarget (String target)
	{
		if (Script.isMacro(target, "answer"))
		{
			if (validateAnswer(true))
			{
				getSection().getReactorController().sendPacket(getAnswerPacket());
				isAnswered = true;
			}
		}
		else if (Script.isMacro(target, "setanswered"))
		{
			isAnswered = Script.parseBoolean(Script.getFirstParameter(target));
		}
		else if (Script.isMacro(target, "ifanswered"))
		{
			// The chosen branch target is run recursively, so it may itself be any macro handled
			// here.
			if (isAnswered)
			{
				String ifTrue = Script.getFirstParameter(target);
				if (ifTrue != null)
					this.invokeTarget(ifTrue);
			}
			else
			{
				String ifFalse = Script.getSecondParameter(target);
				if (ifFalse != null)
					this.invokeTarget(ifFalse);
			}
		}
		else if (Script.isMacro(target, "saveform"))
		{
			// The same timestamp goes into the "ClientStartTime" packet and into saveForm, so the
			// stored form and its time agree. The "FormSaveId" packet is included only when the
			// shared id is positive.
			long now = System.currentTimeMillis();
			AnswerPacket ap = getAnswerPacket();
			ReactorPacket[] packets = null;
			if(FormViewController.formSaveId>0)
			{
				packets=new ReactorPacket[]{
						new AnswerPacket (getSection().getId(),"ClientStartTime", Long.toString(now)),
						new AnswerPacket (getSection().getId(),"FormSaveId", Long.toString(FormViewController.formSaveId)),
						ap
				};
			}
			else
			{
				packets=new ReactorPacket[]{
						new AnswerPacket (getSection().getId(),"ClientStartTime", Long.toString(now)),
						ap
				};
			}
			AnswerPacket form = new AnswerPacket(getSection().getId(), ap.answerId, packets);
			FormFileStore.saveForm(form,now);
		}
		else if (Script.isMacro(target, "checkanswer"))
		{

			String ifCorrect = Script.getParameter(target, 0);
			String ifWrong = Script.getParameter(target, 1);
			String equal = Script.getParameter(target, 2); 

			// A missing or empty "correct-answer" runs the third parameter. Otherwise the decimal
			// string of the answer's choice id is compared, so "3" matches id 3.
			String ca = contentObject.getProperty("correct-answer");
		
			if (ca == null || ca.length() == 0)
			{
				invokeTarget(equal);
				return;
			}
			
			if ( ca.equals("" + getAnswerPacket().getChoiceAnswerId()))
				invokeTarget(ifCorrect);
			else
				invokeTarget(ifWrong);
		}
		else
			super.invokeTarget(target);
	}
	
	/**
	 * For the default command, returns 1 only for single choice with "choice-show-default-command"
	 * set, and 0 otherwise; other commands follow the base class.
	 */
	public int getCommandDisplayMethod(CommandObject command, String targetScreen)
	{	
		DisplayableObject obj = (DisplayableObject) contentObject;
		if (command.objectId.equals(obj.defaultCommand))
		{
			if (!isMultiChoice && getSection().getStyleFlag("choice-show-default-command", getStyleClass(), false))
				return 1;
			else
				return 0;
		}
		else
			return super.getCommandDisplayMethod(command, targetScreen);		
	}
	
	/**
	 * Integer.parseInt throws on a null or non-numeric property, and the empty catch keeps the
	 * default: a min of 1 for single choice or 0 for multi choice, and an unlimited max.
	 */
	protected void parseMinMaxSelect ()
	{
		minSelect = 0;
		if (!isMultiChoice)
			minSelect = 1;
		
		try
		{
			minSelect = Integer.parseInt(contentObject.getProperty("min_select"));
		}
		catch (Exception e)
		{
		}
		maxSelect = Integer.MAX_VALUE;
		try
		{
			maxSelect = Integer.parseInt(contentObject.getProperty("max_select"));
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Ids in "single_choice" are exclusive, and only a check (not an uncheck) applies the rule.
	 * Example: with single_choice "none", checking "none" clears every other item, and checking
	 * "a" afterwards clears "none".
	 */
	private void checkExclusiveItem(String id, boolean checked)
	{
		if ( contentObject.getProperty("single_choice") == null)
			return;
		
		if (!checked)
			return;
		
		String[] sc = contentObject.getProperty("single_choice").split(",");
		// getChoiceItems runs its hook again here; the initial selection is applied only on its
		// first call.
		MenuItem[] items = getChoiceItems();
		if ( items == null)
			return;
		
		for (int i=0; i<sc.length; i++)
		{
			//If a single choice changed, change others to not checked
			if ( sc[i].equals(id) )
			{
				for (int j=0; j<items.length; j++)
				{
					if ( ! items[j].objectId.equals(id))
						setCheckedState(items[j].objectId, false);
				}
			}
			//Else, set SC to not checked
			else
			{
				for (int j=0; j<items.length; j++)
					if ( items[j].objectId.equals(sc[i]) && getCheckedState(items[j].objectId))
						setCheckedState(items[j].objectId, false);
			}
		}
	}
	
	/**
	 * Returning true lets createContentView's inline title row be used on this screen.
	 */
	@Override
	public boolean currentScreenSupportsInlineTitle()
	{
		return true;
	}

	public int getMaxSelect()
	{
		return maxSelect;
	}

	public int getMinSelect()
	{
		return minSelect;
	}

}

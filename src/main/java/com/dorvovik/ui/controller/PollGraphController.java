/*
 * Builds a scrollable poll result view from a PollGraph content object and restyles it on
 * revalidation. createContentView reads two integer properties: one picks a table of legend, value
 * and hidden label rows closed by a total row, or a layout where each legend sits above a bar
 * whose width share is its value over valueScale; the other shows values as whole percentages.
 * Rows stack in a RelativeLayout through BELOW rules on the previous row, starting under an
 * optional inline title. The per-bar views go into three lists indexed like barLegends, which
 * revalidateBarLayout walks to apply colors and fonts.
 */
package com.dorvovik.ui.controller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorvovik.content.PollGraph;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.view.InlineTitleView;

import java.util.ArrayList;
import java.util.List;

public class PollGraphController extends Re4ctorViewController {

	
	/**
	 * Property key whose value 1 selects the summary table; any other value, or absence (default
	 * 0), selects bars.
	 */
	public static final String PROPERTY_POLLGRAPH_TEXT = "pollgraph_text";
	/**
	 * Property key whose value 1 shows each value as a whole-number percentage of valueScale.
	 */
	public static final String PROPERTY_POLLGRAPH_PERCENT = "pollgraph_percent";
	
	//--------------------- LAY-OUT ELEMENTS ---------

	private List<TextView> legendView;
	/**
	 * Per bar index, the value TextView in summary mode or the plain colored bar View in bar mode;
	 * revalidateBarLayout tells them apart by type.
	 */
	private List<View> valueView;
	/**
	 * Per bar index, the value-label TextView, hidden in summary mode but still stored so all
	 * three lists share indices.
	 */
	private List<TextView> labelView;
	/**
	 * Set only in summary mode; revalidateBarLayout null-checks it together with summaryLabelView.
	 */
	private TextView summaryLegendView;
	private TextView summaryLabelView;
	private RelativeLayout barLayout = null;
	

	public PollGraphController() {
		super();
	}
	
	
	/**
	 * Casts the base object, so a non-PollGraph object throws ClassCastException here.
	 */
	public PollGraph getPollGraph() {
		return (PollGraph) super.getObject();
	}
	

	public View createContentView() {
		// Lists are recreated on each build so their indices match the current barLegends.
		legendView = new ArrayList<TextView>();
		valueView = new ArrayList<View>();
		labelView = new ArrayList<TextView>();
		int showSummary = getPollGraph().getPropertyInt(PollGraphController.PROPERTY_POLLGRAPH_TEXT,0);
		int displayType = getPollGraph().getPropertyInt(PollGraphController.PROPERTY_POLLGRAPH_PERCENT,0);
		
		int labelWidth;
		RelativeLayout l_scrollContent = new RelativeLayout(getContext());
		
		DisplayMetrics metrics = new DisplayMetrics();
	    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
	    wm.getDefaultDisplay().getMetrics(metrics);
	    // Fixed base width for bar labels, a quarter of the screen: a 480 px wide display gives
	    // 120.
	    labelWidth = metrics.widthPixels / 4;
		
		// set title
		boolean didrenderTitle = false;
		InlineTitleView titleView = null;
		// didrenderTitle lets the first row anchor below the title; without a title the first row
		// sits at the top.
		if (hasInlineTitle() && currentScreenSupportsInlineTitle()) {
			RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			titleView = createInlineTitleView();
			l_scrollContent.addView(titleView,titleLayoutParams);
			didrenderTitle = true;
		}
		
		
		PollGraph pollGraph = getPollGraph();
		
		View valueComp = null;
		int barTotal=0;
		int percentSum=0;
		// Precomputed with the same integer division so the rounding fix below knows the final
		// total in advance; skipped when valueScale is 0 to avoid dividing by zero. barValues must
		// have at least barLegends.length entries.
		for(int j=0;j<pollGraph.barLegends.length && pollGraph.valueScale > 0; j++)
			percentSum += (pollGraph.barValues[j]*100)/pollGraph.valueScale;
		for(int i=0;i<pollGraph.barLegends.length; i++)
		{
			String tempName = pollGraph.barLegends[i];
			int tempValue = pollGraph.barValues[i];
			// Percentages use integer division, so they round down and can sum to less than 100.
			// The running total catches the case where it lands on exactly 99. For example, three
			// values of 1 with a scale of 3 give 33, 33, 33; the total reaches 99 on the last bar,
			// which is bumped to 34. The bump fires only when all the percentages sum to 99, on
			// the bar that brings the total to 99, so later bars (all 0%) cannot push it past 100.
			if(displayType == 1 && pollGraph.valueScale > 0)
			{
				tempValue = (pollGraph.barValues[i]*100)/pollGraph.valueScale;
				barTotal = barTotal + tempValue;
				// compensate for rounding so the percentages can reach 100
				if(barTotal == 99 && percentSum == 99)
				{
					tempValue++;
					barTotal++;
				}
			}
			
			// Fraction of the scale used as layout weight, e.g. 3 of 12 gives 0.25; stays 0 when
			// valueScale is 0.
			float barLength = 0;
			if(pollGraph.valueScale > 0)
			{
				barLength = (float)pollGraph.barValues[i]/(float)pollGraph.valueScale;
			}
			if(showSummary == 1)
			{
				LinearLayout linearLayout = new LinearLayout(getContext());
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);
				// An id is needed because the next row's BELOW rule refers to it.
				linearLayout.setId(getNextUniqueViewId());
				TextView t_legend = new TextView(getContext());
				t_legend.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				t_legend.setText(tempName);
				// Legend, value and label each get weight 1 so visible cells split the row evenly.
				LinearLayout.LayoutParams llLparams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				llLparams.setMargins(5, 10, 0, 0);
				llLparams.weight = 1;
				linearLayout.addView(t_legend, llLparams);
				legendView.add(t_legend);
				TextView t_value = new TextView(getContext());
				t_value.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				if(displayType == 1)
				{
					t_value.setText("" + tempValue + "%");
				}
				else
				{
					t_value.setText("" + tempValue);
				}
				llLparams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				llLparams.setMargins(5, 10, 0, 0);
				llLparams.weight = 1;
				linearLayout.addView(t_value,llLparams);
				valueView.add(t_value);
				
				TextView t_barvaluelabel = new TextView(getContext());
				t_barvaluelabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				t_barvaluelabel.setText(pollGraph.barValueLabels[i]);
				llLparams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				llLparams.setMargins(5, 10, 0, 0);
				llLparams.weight = 1;
				linearLayout.addView(t_barvaluelabel, llLparams);
				t_barvaluelabel.setVisibility(View.GONE);
				labelView.add(t_barvaluelabel);
				
				RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				// The first row goes under the title; every later row goes under the previous row
				// held in valueComp.
				if (didrenderTitle && titleView != null && valueComp == null) {
					lParams.addRule(RelativeLayout.BELOW, titleView.getId());
				}
				if(valueComp != null)
				{
					lParams.addRule(RelativeLayout.BELOW, valueComp.getId());
				}
				l_scrollContent.addView(linearLayout,lParams);
				valueComp = linearLayout;
			}
			else
			{
				TextView t_legend = new TextView(getContext());
				// Gives the legend an id so the bar container below can anchor to it.
				t_legend.setId(getNextUniqueViewId());
				t_legend.setText(tempName);
				RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lParams.setMargins(5, 10, 0, 5);
				if (didrenderTitle && titleView != null && valueComp == null) {
					lParams.addRule(RelativeLayout.BELOW, titleView.getId());
				}
				if(valueComp != null)
				{
					lParams.addRule(RelativeLayout.BELOW, valueComp.getId());
				}
				l_scrollContent.addView(t_legend,lParams);
				legendView.add(t_legend);
				
				
				LinearLayout linearLayout = new LinearLayout(getContext());
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);
				linearLayout.setId(getNextUniqueViewId());
				linearLayout.setPadding(5, 0, 0, 0);
				
				View t_value = new View(getContext());
				// Placeholder color; revalidateBarLayout replaces it with the styled bar color.
				t_value.setBackgroundColor(0xFFFF0000);
				// Bar and label split the space left after their base widths (1 px and labelWidth)
				// by weights barLength and 1 - barLength, so 0.25 gives the bar a quarter and the
				// label three quarters.
				LinearLayout.LayoutParams llLparams = new LinearLayout.LayoutParams(1, LayoutParams.FILL_PARENT);
				llLparams.weight = barLength;
				linearLayout.addView(t_value,llLparams);
				
				valueView.add(t_value);

				TextView t_barlabel = new TextView(getContext());
				t_barlabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				t_barlabel.setText(pollGraph.barValueLabels[i]);
				llLparams = new LinearLayout.LayoutParams(labelWidth, LayoutParams.FILL_PARENT);
				llLparams.setMargins(5, 0, 0, 0);
				llLparams.weight = (float)1.0 - barLength;
				linearLayout.addView(t_barlabel, llLparams);
				labelView.add(t_barlabel);
		        lParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		        // The container sits under its own legend, and the next legend goes under this
		        // container through valueComp.
		        lParams.addRule(RelativeLayout.BELOW, t_legend.getId());
		        l_scrollContent.addView(linearLayout, lParams);
		        valueComp = linearLayout;
			}
		}
		// The total row is placed under the last bar row when there is one.
		if(showSummary == 1)
		{
			LinearLayout linearLayout = new LinearLayout(getContext());
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			linearLayout.setId(getNextUniqueViewId());
			TextView t_legend = new TextView(getContext());
			t_legend.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			// Style string lookup for the total row's caption, falling back to "Total Votes".
			t_legend.setText(getSection().getStyleString("pollgraph-summary-legend-text", getStyleClass(), "Total Votes"));
			LinearLayout.LayoutParams llLparams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			llLparams.setMargins(5, 15, 0, 0);
			llLparams.weight = 1;
			linearLayout.addView(t_legend, llLparams);
			summaryLegendView = t_legend;
			
			TextView t_value = new TextView(getContext());
			t_value.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			// The total shown is valueScale itself, not a sum of the bar values.
			t_value.setText("" + pollGraph.valueScale);
			llLparams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			llLparams.setMargins(5, 15, 0, 0);
			llLparams.weight = 1;
			linearLayout.addView(t_value, llLparams);
			summaryLabelView = t_value;
			RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			if(valueComp != null)
			{
				lParams.addRule(RelativeLayout.BELOW, valueComp.getId());
			}
			l_scrollContent.addView(linearLayout,lParams);
		}
		
		this.barLayout = l_scrollContent;
		
		// Styling runs here so freshly built views get colors and fonts before being shown.
		revalidateBarLayout();
		
		ScrollView scrollView = new ScrollView(getContext());
		scrollView.addView(l_scrollContent);
		
		return scrollView;
		
	}
	
	
	private TextView getLegendViewWithIndex(int i) {
		return (TextView)legendView.get(i);
	}

	private View getBarViewWithIndex(int i) {
		return (View)valueView.get(i);
	}


	private TextView getBarLabelViewWithIndex(int i) {
		return (TextView)labelView.get(i);
	}

	
	/**
	 * Must run after createContentView has filled the view lists for every barLegends index. Each
	 * bar color comes from "bar<i>-clr", falling back to "bardefault-clr" and then red, so bar 2
	 * with no bar2-clr uses the default color.
	 */
	public void revalidateBarLayout() {
		String styleClass = getStyleClass();
		TextProperties textFont = getTextFont();
		int defaultBarColor = getSection().getStyleColor("bardefault-clr", styleClass, Color.RED);
		PollGraph pollGraph = getPollGraph();
		for(int i=0;i<pollGraph.barLegends.length;i++) {
			
			TextView legendForBar = getLegendViewWithIndex(i);
			
			
			View barForIndex = getBarViewWithIndex(i);
			TextView labelForBar = getBarLabelViewWithIndex(i);
			
			int barColor = getSection().getStyleColor("bar"+i+"-clr", styleClass, defaultBarColor);

			
			// In summary mode the value entry is a TextView, so it gets the font instead of a
			// background color.
			if (barForIndex != null && !(barForIndex instanceof TextView)) {
				barForIndex.setBackgroundColor(barColor);
			}
			if (barForIndex != null && barForIndex instanceof TextView) {
				textFont.setOnTextView((TextView) barForIndex);
			}
			if (legendForBar != null) {
				textFont.setOnTextView((TextView) legendForBar);
			}
			if (labelForBar != null) {
				textFont.setOnTextView((TextView) labelForBar);
			}
			
		}
		
		
		if (this.summaryLegendView != null) {
			textFont.setOnTextView(this.summaryLegendView);
			// Bold is set after the font so it is the typeface left in place.
			this.summaryLegendView.setTypeface(Typeface.DEFAULT_BOLD);
		}
		if (this.summaryLabelView != null) {
			textFont.setOnTextView(this.summaryLabelView);
			this.summaryLabelView.setTypeface(Typeface.DEFAULT_BOLD);
		}
	}
	
	public void revalidate() {
		super.revalidate();
		// Restyles the bars after the base class has revalidated.
		revalidateBarLayout();
	}
	
	/**
	 * Always true, so the inline title shows whenever hasInlineTitle reports one.
	 */
	public boolean currentScreenSupportsInlineTitle() {
		return true;
	}
	

}

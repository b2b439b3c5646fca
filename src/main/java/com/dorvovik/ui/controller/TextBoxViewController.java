/*
 * Shows a TextBox's compiled text, optionally under an inline title, in a vertical LinearLayout.
 * On revalidation it applies the style class's font, colour and a fixed 10-pixel padding. The text
 * view is styled only once createContentView has built it; before that tv is null and only the
 * superclass work runs.
 */
package com.dorvovik.ui.controller;

import android.view.View;
import android.widget.LinearLayout;

import com.dorvovik.content.TextBox;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.view.ReactorTextView;

public class TextBoxViewController extends Re4ctorViewController
{
	private ReactorTextView tv = null;
	public static final int DEFAULT_TEXT_COLOR = 0xff000000;

	public View createContentView()
	{
		LinearLayout layout = new LinearLayout(getContext());
		
		// The inline title is added first so it sits above the text. This class always reports
		// support, so only hasInlineTitle decides.
		if (hasInlineTitle() && currentScreenSupportsInlineTitle()) layout.addView(createInlineTitleView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		tv = new ReactorTextView(getContext());
		tv.setText(getCompiledText(getTextBox().textBoxText));

		layout.addView(tv);
		
		layout.setOrientation(LinearLayout.VERTICAL);
		return layout;
	}

	public TextBox getTextBox()
	{
		return (TextBox)this.contentObject;
	}

	public void revalidate()
	{
		super.revalidate();
		String styleClass = getStyleClass();
		if (tv != null)
		{
			tv.setPadding(10, 10, 10, 10);
			TextProperties props = this.reactorSection.getStyleFont("txt-font", styleClass, new TextProperties());
			props.setTextColor(this.reactorSection.getStyleColor("txt-clr", styleClass, DEFAULT_TEXT_COLOR));
			tv.setTextProperties(props);
		}
	}
	
	public boolean currentScreenSupportsInlineTitle()
	{
		return true;
	}
	
}

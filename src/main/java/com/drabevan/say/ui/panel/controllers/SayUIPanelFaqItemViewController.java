/*
 * Shows a single FAQ entry: a full-screen RelativeLayout coloured from the model holds the
 * inflated item layout, whose question and answer text views receive colour, the custom font and
 * text from the model, with a top title bar added last. Colours come from identifiers: C5 for the
 * background, C3 for the question and C4 for the answer.
 */
package com.drabevan.say.ui.panel.controllers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUIViewController;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.panel.interfaces.SayUIPanelFaqItemInterface;

public class SayUIPanelFaqItemViewController extends SayUIViewController {
	
	public SayUIPanelFaqItemInterface faqItemModel;
	
	public SayUIPanelFaqItemViewController(Context context, SayUIPanelFaqItemInterface faqItemModel) {
		super(context);
		this.faqItemModel = faqItemModel;
		// Builds the root view and its contents
		initViews(context,null);
	}

	private void initViews(Context context, AttributeSet attrs) {
		rootView = new RelativeLayout(context);
		RelativeLayout.LayoutParams pageViewParams = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		rootView.setLayoutParams(pageViewParams);
		rootView.setBackgroundColor(faqItemModel.getColorForIdentifier("C5"));
		// Inflates the item layout into the root view
		LayoutInflater.from(context).inflate(R.layout.say_ui_panel_faq_item, (RelativeLayout) rootView);
		// Both text views are found in the inflated layout, so their ids must exist in
		// say_ui_panel_faq_item or the setters below hit a null reference.
		TextView question = (TextView) rootView.findViewById(R.id.faq_item_question);
		question.setTextColor(faqItemModel.getColorForIdentifier("C3"));
		setCustomFontForView(context, question);
		// Question and answer text are produced once here from the model; the view is not
		// refreshed afterwards.
		question.setText(faqItemModel.getQuestionText(context));
		TextView answer = (TextView) rootView.findViewById(R.id.faq_item_answer);
		answer.setTextColor(faqItemModel.getColorForIdentifier("C4"));
		setCustomFontForView(context, answer);
		answer.setText(faqItemModel.getAnswerText(context));
		// Adds the top title bar to the top of the view
		rootView.addView(getTopTitleBar(context, null, null));
	}

	@Override
	public SayUIInterface getModel() {
		return faqItemModel;
	}

}

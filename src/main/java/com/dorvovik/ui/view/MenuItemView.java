/*
 * Builds one menu row in code: a horizontal container holding an icon column, a text column with a
 * label above a detail line, an alternate label, a column with a menu button, and a right-hand
 * icon column. The text column and the button column are shown one at a time, and the button's
 * target doubles as the mode flag, with null meaning text mode. The label, detail-text and icon
 * setters switch their views between VISIBLE and GONE, so empty values take no space.
 * resetItemView returns the row to text mode with no icons, and the reuse id is only stored for
 * callers.
 */
package com.dorvovik.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * View layout for menu item.
 *
 */
public class MenuItemView extends FrameLayout {
	/**
	 * Starts empty; only setReuseId changes it and only getReuseId reads it.
	 */
	private String reuseId = "";
	private LinearLayout containerFrame;
	private LinearLayout buttonFrame;
	private FrameLayout iconFrame;
	private FrameLayout rightIconFrame;
	private LinearLayout textFrame;
	private ImageView iconView;
	private ImageView rightIconView;
	private ReactorTextView labelView;
	private ReactorTextView label2View;
	private ReactorTextView textView;
	/**
	 * Looping icon animation built by setIcons; while it is non-null, setIcons builds nothing new,
	 * and only resetItemView sets it back to null.
	 */
	private AnimationDrawable animationDrawable;
	/**
	 * Set only by setRightIcon and setRightIconDrawable, from whether their argument is null;
	 * showRightIcon and hideRightIcon change visibility without touching it.
	 */
	private boolean isRightIconSet = false;
	private MenuButton button;

	public MenuItemView(Context context) {
		super(context);

		// The addView calls below run in column order, and a horizontal LinearLayout lays its
		// children out in that order, so reordering them moves the columns.
		containerFrame = new LinearLayout(context);
		containerFrame.setOrientation(LinearLayout.HORIZONTAL);
		containerFrame.setGravity(Gravity.FILL);

		// ICON
		LinearLayout leftIconFrame = new LinearLayout(context);
		leftIconFrame.setOrientation(LinearLayout.VERTICAL);
		leftIconFrame.setGravity(Gravity.FILL);
        LinearLayout.LayoutParams leftIconFrameLayoutParams;
		
		iconView = new ImageView(context);
		// Hidden until setIcon or setIcons gives it content, so the wrap-content column around it
		// has nothing to show.
		iconView.setVisibility(View.GONE);

		FrameLayout frame = new FrameLayout(context);
		frame.addView(iconView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, Gravity.CENTER));
		iconFrame = frame;

		leftIconFrameLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		// Weight 0 keeps the icon columns at their wrapped width; only the weighted columns share
		// the rest of the row.
		leftIconFrameLayoutParams.weight = 0;
		leftIconFrame.addView(iconFrame, leftIconFrameLayoutParams);
		LinearLayout.LayoutParams leftIconFramelpf = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		leftIconFramelpf.weight = 0;
		containerFrame.addView(leftIconFrame, leftIconFramelpf);

		// TEXT FRAME
		LinearLayout textLayout = new LinearLayout(context);
		textLayout.setOrientation(LinearLayout.VERTICAL);
		textLayout.setGravity(Gravity.FILL);
		LinearLayout.LayoutParams labelViewLayoutParams;
		LinearLayout.LayoutParams textViewLayoutParams;		
		
		// title text
		labelView = new ReactorTextView(context);
		labelView.setBackgroundColor(Color.TRANSPARENT);
		labelView.setIncludeFontPadding(false);
		labelView.setLines(1);
		labelView.setEllipsize(TextUtils.TruncateAt.END);
		labelView.setInputType(InputType.TYPE_NULL);
		labelView.setSingleLine(false);
		labelView.setId(1);
		labelView.setGravity(Gravity.CENTER | Gravity.LEFT);
		labelViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		labelViewLayoutParams.weight = 0;
		labelViewLayoutParams.gravity = Gravity.FILL;
		textLayout.addView(labelView, labelViewLayoutParams);

		// detail text
		textView = new ReactorTextView(context);
		textView.setBackgroundColor(Color.TRANSPARENT);
		textView.setIncludeFontPadding(false);
		textView.setLines(1);
		textView.setEllipsize(TextUtils.TruncateAt.END);
		textView.setMaxLines(Integer.MAX_VALUE);
		textView.setInputType(InputType.TYPE_NULL);
		textView.setId(2);
		textView.setSingleLine(false);
		textView.setGravity(Gravity.TOP | Gravity.LEFT);
		textViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// Weight 1 lets the detail text take the column height the label leaves; setText hands
		// this space to the label by giving the label weight 1 when the detail text is hidden.
		textViewLayoutParams.weight = 1;
		textViewLayoutParams.gravity = Gravity.FILL;
		textLayout.addView(textView, textViewLayoutParams);

		textFrame = textLayout;
		LinearLayout.LayoutParams textFramelpf = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		textFramelpf.weight = 2;
		textFramelpf.gravity = Gravity.FILL;
		containerFrame.addView(textFrame, textFramelpf);

		// alternate label text
		label2View = new ReactorTextView(context);
		label2View.setBackgroundColor(Color.TRANSPARENT);
		label2View.setIncludeFontPadding(false);
		label2View.setLines(1);
		label2View.setEllipsize(TextUtils.TruncateAt.END);
		label2View.setInputType(InputType.TYPE_NULL);
		label2View.setSingleLine(false);
		label2View.setId(1);
		label2View.setGravity(Gravity.CENTER | Gravity.CENTER);
		// Hidden until setLabel2 receives non-empty text.
		label2View.setVisibility(View.GONE);
		LinearLayout.LayoutParams labelView2LayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		labelView2LayoutParams.weight = 3;
		containerFrame.addView(label2View, labelView2LayoutParams);

		// BUTTON FRAME
		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setOrientation(LinearLayout.VERTICAL);
		buttonLayout.setGravity(Gravity.FILL);

		button = new MenuButton(context);
		button.setId(3);
		button.setClickable(true);
		button.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams buttonlpf = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		buttonlpf.weight = 0;
		buttonlpf.gravity = Gravity.FILL;
		buttonLayout.addView(button, buttonlpf);

		LinearLayout.LayoutParams buttonFramelpf = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		buttonFramelpf.weight = 1;
		containerFrame.addView(buttonLayout, buttonFramelpf);
		// The button column starts hidden; showMenuButton swaps it in for the text column and
		// showText swaps it back.
		buttonLayout.setVisibility(View.GONE);

		buttonFrame = buttonLayout;

		// RIGHT ICON
		rightIconView = new ImageView(context);
		rightIconView.setVisibility(View.GONE);

		LinearLayout rightIcongFrameLayout = new LinearLayout(context);
		rightIcongFrameLayout.setOrientation(LinearLayout.VERTICAL);
		rightIcongFrameLayout.setGravity(Gravity.FILL);

		FrameLayout rightIconframe = new FrameLayout(context);
		rightIconframe.addView(rightIconView, new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT,
				Gravity.CENTER));
		rightIconFrame = rightIconframe;

		LinearLayout.LayoutParams rightIconFrameLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		rightIconFrameLayoutParams.weight = 0;
		rightIcongFrameLayout.addView(rightIconFrame, rightIconFrameLayoutParams);
		LinearLayout.LayoutParams rightIconFramelpf = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		rightIconFramelpf.weight = 0;
		containerFrame.addView(rightIcongFrameLayout, rightIconFramelpf);

		addView(containerFrame);
	}

	/**
	 * Applies one horizontal gravity to both text lines while keeping each line's vertical
	 * gravity: with Gravity.RIGHT the label gets CENTER_VERTICAL | RIGHT and the detail text TOP |
	 * RIGHT.
	 */
	public void setTextAlign(int align) {
		labelView.setGravity(Gravity.CENTER_VERTICAL | align);
		textView.setGravity(Gravity.TOP | align);
	}

	public void showText() {
		// Clearing the target is what puts the item in text mode, because isShowText reads only
		// the target.
		button.setButtonTarget(null);
		textFrame.setVisibility(View.VISIBLE);
		buttonFrame.setVisibility(View.GONE);
	}

	public void showMenuButton(String target) {
		// The target must be non-null, or isShowText would report text mode while the button
		// column is the one shown.
		button.setButtonTarget(target);
		textFrame.setVisibility(View.GONE);
		buttonFrame.setVisibility(View.VISIBLE);
	}

	public boolean isShowText() {
		return button.getButtonTarget() == null;
	}

	/**
	 * Clears the icons and restores the default text layout.
	 */
	public void resetItemView() {
		// These steps bring the item to the state of a fresh one: no icons, right icon hidden and
		// unset, text mode and left-aligned text.
		iconView.setImageBitmap(null);
		iconView.setVisibility(View.GONE);
		hideRightIcon();
		showText();
		setTextAlign(Gravity.LEFT);
		// setIcon(null) also removes any animation background left by setIcons, and the
		// animationDrawable field is cleared so setIcons can build it again.
		setIcon(null);
		animationDrawable = null;
		setRightIcon(null);
	}

	/**
	 * The same text goes to the menu button, so it is ready after a switch to button mode; label
	 * must not be null because its length is read, and empty text hides the label view.
	 */
	public void setLabel(CharSequence label) {
		labelView.setText(label);
		button.setText(label);
		if (label.length() == 0) {
			labelView.setVisibility(View.GONE);
		} else {
			labelView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * label must not be null because its length is read; empty text hides the alternate label so
	 * it takes no space in the row.
	 */
	public void setLabel2(CharSequence label) {
		label2View.setText(label);
		if (label.length() == 0) {
			label2View.setVisibility(View.GONE);
		} else {
			label2View.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Non-empty text sets the label weight to 0 so the detail line fills the space below it, while
	 * empty text sets the label weight to 1 and hides the detail line. The weight changes only
	 * together with a visibility change, which requests a new layout, so the new weight takes
	 * effect; a repeat call with the same kind of text only replaces the text. text must not be
	 * null.
	 */
	public void setText(CharSequence text) {
		textView.setText(text);
		if (text.length() > 0) {
			if (textView.getVisibility() != View.VISIBLE) {
				((LinearLayout.LayoutParams) labelView.getLayoutParams()).weight = 0;
				textView.setVisibility(View.VISIBLE);
			}
		} else if (textView.getVisibility() != View.GONE) {
			// label takes the space of the hidden detail text
			((LinearLayout.LayoutParams) labelView.getLayoutParams()).weight = 1;
			textView.setVisibility(View.GONE);
		}
	}

	public AnimationDrawable getAnimationDrawable() {
		return animationDrawable;
	}

	public LinearLayout getButtonFrame() {
		return buttonFrame;
	}

	public LinearLayout getContainerFrame() {
		return containerFrame;
	}

	public ReactorTextView getDetailsLabelView() {
		return textView;
	}

	public FrameLayout getIconFrame() {
		return iconFrame;
	}

	public ImageView getIconView() {
		return iconView;
	}

	public ReactorTextView getLabel2View() {
		return label2View;
	}

	public ReactorTextView getLabelView() {
		return labelView;
	}

	public MenuButton getMenuButton() {
		return button;
	}

	public String getReuseId() {
		return reuseId;
	}

	public FrameLayout getRightIconFrame() {
		return rightIconFrame;
	}

	public LinearLayout getTextFrame() {
		return textFrame;
	}

	/**
	 * Reports the flag kept by the right-icon setters, not whether the right icon is currently
	 * visible.
	 */
	public boolean isRightIconFound() {
		return isRightIconSet;
	}

	public void setIcon(Bitmap icon) {
		// Removing the background first drops any animation installed by setIcons, so no animation
		// keeps running behind a plain bitmap; animationDrawable keeps its value, so setIcons
		// still does nothing until resetItemView.
		iconView.setBackgroundDrawable(null);
		if (icon == null) {
			iconView.setImageBitmap(null);
			iconView.setVisibility(View.GONE);
		} else {
			iconView.setImageBitmap(icon);
			iconView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the looping animation only once until the view is reset. Later calls, even with other
	 * icons, are ignored while animationDrawable is set, until resetItemView clears it.
	 */
	public void setIcons(Bitmap[] icons, int animationDuration) {

		if (animationDrawable == null) {
			animationDrawable = new AnimationDrawable();

			// Each bitmap becomes one frame shown for animationDuration milliseconds; an empty
			// array yields an animation with no frames while the icon view is still made visible,
			// and a null array throws on its length.
			for (int x = 0; x < icons.length; x++) {
				BitmapDrawable drawable = new BitmapDrawable(icons[x]);
				animationDrawable.addFrame(drawable, animationDuration);
			}
			// Loops instead of stopping on the last frame; the animation is not started here and
			// is reached through getAnimationDrawable.
			animationDrawable.setOneShot(false);

			// The animation is set as the background and the image is cleared so that no still
			// bitmap covers the frames.
			iconView.setBackgroundDrawable(animationDrawable);
			iconView.setImageDrawable(null);
			iconView.setImageBitmap(null);
			iconView.setVisibility(View.VISIBLE);
		}
	}

	public void setRightIcon(Bitmap icon){
		rightIconView.setBackgroundDrawable(null);
		if (icon == null) {
			isRightIconSet = false;
			rightIconView.setImageBitmap(null);
			rightIconView.setVisibility(View.GONE);
		} else {
			isRightIconSet = true;
			rightIconView.setImageBitmap(icon);
			rightIconView.setVisibility(View.VISIBLE);
		}
	}

	public void setRightIconDrawable(Drawable drawable) {
		// Same as setRightIcon but takes any drawable; a null drawable clears the image and the
		// flag in the same way.
		rightIconView.setBackgroundDrawable(null);
		if (drawable == null) {
			isRightIconSet = false;
			rightIconView.setImageBitmap(null);
			rightIconView.setVisibility(View.GONE);
		} else {
			isRightIconSet = true;
			rightIconView.setImageDrawable(drawable);
			rightIconView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only changes visibility: after setRightIcon(null) this shows an empty view, and
	 * isRightIconSet stays as it was.
	 */
	public void showRightIcon(){
		rightIconView.setVisibility(View.VISIBLE);
	}

	public void hideRightIcon(){
		rightIconView.setVisibility(View.GONE);
	}

	public void setReuseId(String reuseId) {
		this.reuseId = reuseId;
	}
}

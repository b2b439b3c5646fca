/*
 * Builds a title bar in code: a stretched background image behind a vertical stack of title image,
 * extra text, a row with icon, title text and title button, and a bottom bar. Each setter puts its
 * content in one child and sets that child to GONE when the content is null or empty, so absent
 * parts take no space. The title text and the extra text compete for display, because non-empty
 * extra text hides the title text. The top flag, together with the inline argument to setText,
 * decides whether the title text may be shown at all.
 */
package com.dorvovik.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvovik.ui.TextProperties;

/**
 * Title view with an optional background image, title image, icon, text,
 * extra text, title button and bottom bar.
 */
public class NewTitleView extends FrameLayout {
	private ImageView bkgImageView;
	private LinearLayout containerLayout;

	private ImageView titleImageView;
	private BarView bottomBarView;

	private Bitmap titleIcon = null;
	private Bitmap titleImage = null;
	/**
	 * Opaque white, applied to both text views through textFont when the view is built.
	 */
	private int titleTextColor = 0xffffffff;
	/**
	 * Zero, which is fully transparent, until setTitleBackgroundColor sets another color.
	 */
	private int titleBackgroundColor = 0;
	private int titleImageAnchor = 20;
	private TextProperties textFont = new TextProperties();
	private TextView textView;
	private TextView extraTextView;
	private ImageView iconView;
	private Bitmap titleButtonImage = null;

	/**
	 * Public and reachable directly by callers; setTitleButtonImage sets its image and shows it
	 * only for a non-null bitmap.
	 */
	public ImageView titleButton;
	private LinearLayout textIconLayout;
	private boolean hasInlineTitle = false;
	/**
	 * Read by setText: while it is false, an inline title keeps the title text hidden.
	 */
	public boolean hasTopTitle = false;

	public NewTitleView(Context context) {
		super(context);

		setUpView(context);
	}

	public NewTitleView(Context context, boolean inline, boolean top) {
		super(context);

		hasInlineTitle = inline;
		hasTopTitle = top;
		setUpView(context);

	}

	@SuppressWarnings("deprecation")
	public void setUpView(Context context) {
		// These params suit a RelativeLayout parent; adding this view with other params replaces
		// them.
		setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		setBackgroundColor(titleBackgroundColor);

		// This single params object is given to both the background image and the container, so a
		// change to it affects both.
		FrameLayout.LayoutParams titleLayoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		titleLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		bkgImageView = new ImageView(context);
		bkgImageView.setLayoutParams(titleLayoutParams);
		// Added first so it is drawn beneath the container; it stays GONE until setBackgroundTile
		// receives a bitmap.
		bkgImageView.setVisibility(View.GONE);
		addView(bkgImageView);

		// Container Layout created to hold all sub views
		containerLayout = new LinearLayout(context);
		containerLayout.setLayoutParams(titleLayoutParams);
		containerLayout.setOrientation(LinearLayout.VERTICAL);

		// Used to display images within title
		titleImageView = new ImageView(context);
		LinearLayout.LayoutParams titleImageViewlpf = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		titleImageView.setLayoutParams(titleImageViewlpf);
		// titleImage is still null here, so the view starts empty and hidden until setTitleImage.
		titleImageView.setImageBitmap(titleImage);
		titleImageView.setVisibility(View.GONE);
		containerLayout.addView(titleImageView);

		// Text View with Image horizontal layout
		LinearLayout.LayoutParams textIconLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		textIconLayout = new LinearLayout(context);
		textIconLayout.setOrientation(LinearLayout.HORIZONTAL);
		textIconLayout.setLayoutParams(textIconLayoutParams);
		textIconLayout.setVisibility(View.VISIBLE);

		// Icon view for horizontal layout of icons
		LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		iconView = new ImageView(context);
		iconView.setLayoutParams(iconLayoutParams);
		iconView.setImageBitmap(titleIcon);
		iconView.setVisibility(View.GONE);
		textIconLayout.addView(iconView);

		// Extra Text View
		LinearLayout.LayoutParams extraTextLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1);
		extraTextView = new TextView(context);
		extraTextView.setLayoutParams(extraTextLayoutParams);
		extraTextView.setVisibility(GONE);
		textFont.setTextColor(titleTextColor);
		textFont.setOnTextView(extraTextView);
		extraTextView.setHorizontallyScrolling(false);
		extraTextView.setGravity(Gravity.CENTER);
		// The extra text sits directly in the vertical container above the icon row, not inside
		// the row.
		containerLayout.addView(extraTextView);
		textView = new TextView(context);
		textView.setLayoutParams(extraTextLayoutParams);
		textView.setVisibility(View.GONE);
		textFont.setTextColor(titleTextColor);
		textFont.setOnTextView(textView);
		textView.setHorizontallyScrolling(false);
		textView.setGravity(Gravity.CENTER);
		textIconLayout.addView(textView);

		// image for individual title buttons
		LinearLayout.LayoutParams titleButtonLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleButtonLayoutParams.gravity = Gravity.CENTER;
		titleButton = new ImageView(context);
		titleButton.setLayoutParams(titleButtonLayoutParams);
		// title button image
		titleButton.setImageBitmap(titleButtonImage);
		titleButton.setVisibility(View.GONE);
		textIconLayout.addView(titleButton);
		containerLayout.addView(textIconLayout);

		// Bottom Bar Image
		LinearLayout.LayoutParams bllpf = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// Kept hidden until setBottomBarColor receives a color other than white.
		bottomBarView = new BarView(getContext());
		bottomBarView.setLayoutParams(bllpf);
		bottomBarView.setVisibility(View.GONE);
		containerLayout.addView(bottomBarView);

		addView(containerLayout);
	}

	/**
	 * The condition reduces to isInlineTitle && !hasTopTitle: an inline title is hidden unless the
	 * view was built as a top title, and in that case the text is not stored. Otherwise the text
	 * is stored and shown only when it is non-null and non-empty.
	 */
	public void setText(CharSequence text, boolean isInlineTitle) {
		hasInlineTitle = isInlineTitle;
		if (isInlineTitle && (!isInlineTitle || !hasTopTitle)) {
			textView.setVisibility(View.GONE);
		} else {
			textView.setText(text);
			if (text != null && text.length() > 0) {
				textView.setVisibility(View.VISIBLE);
			} else {
				textView.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Matching ignores case, and any other value falls back to top-left; alignment must not be
	 * null, and only this method accepts "vcenter".
	 */
	public void setTextAlignment(String alignment) {
		if (alignment.equalsIgnoreCase("center")) {
			textView.setGravity(Gravity.CENTER);
		} else if (alignment.equalsIgnoreCase("right")) {
			textView.setGravity(Gravity.RIGHT | Gravity.TOP);
		} else if (alignment.equalsIgnoreCase("vcenter")) {
			textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		} else {
			textView.setGravity(Gravity.LEFT | Gravity.TOP);
		}
	}

	/**
	 * Non-empty extra text replaces the title text on screen. Empty or null text hides the extra
	 * text and makes the title text VISIBLE even if setText had hidden it, so setText must come
	 * after this call for its own rule to decide.
	 */
	public void setExtraText(CharSequence text) {
		extraTextView.setText(text);
		if (text != null && text.length() > 0) {
			extraTextView.setVisibility(View.VISIBLE);
			textView.setVisibility(View.GONE);
		} else {
			extraTextView.setVisibility(View.GONE);
			textView.setVisibility(View.VISIBLE);
		}
	}

	public void setExtraTextAlignment(String alignment) {
		// Unlike setTextAlignment, matching here is case-sensitive and has no "vcenter"; any other
		// value gives top-left.
		if (alignment.equals("center")) {
			extraTextView.setGravity(Gravity.CENTER);
		} else if (alignment.equals("right")) {
			extraTextView.setGravity(Gravity.RIGHT | Gravity.TOP);
		} else {
			extraTextView.setGravity(Gravity.LEFT | Gravity.TOP);
		}
	}

	public CharSequence getText() {
		return textView.getText();
	}

	public CharSequence getExtraText() {
		return extraTextView.getText();
	}

	public void setBackgroundImageAnchor(int anchor) {
	}

	public void setTitleBackgroundColor(int color) {
		setBackgroundColor(color);
	}

	public void setTextProperty(TextProperties textProp) {
		textProp.setOnTextView(textView);
	}

	public void setExtraTextProperty(TextProperties textProp) {
		textProp.setOnTextView(extraTextView);
	}

	public void setBottomBarColor(int color) {
		// White means no bar: it hides the bar instead of drawing a white line.
		if (color != Color.WHITE) {
			bottomBarView.setBarClr(color);
			bottomBarView.setVisibility(View.VISIBLE);
		} else {
			bottomBarView.setVisibility(View.GONE);
		}
	}

	/*
	 * Allows an image to be assigned with the block title
	 */
	public void setTitleImage(Drawable drawable) {
		titleImageView.setImageDrawable(drawable);
		// FIT_XY stretches the image to the view's bounds without keeping its aspect ratio.
		titleImageView.setScaleType(ScaleType.FIT_XY);
		if (drawable == null) {
			titleImageView.setVisibility(View.GONE);
		} else {
			titleImageView.setVisibility(View.VISIBLE);
		}
	}

	public void setTitleIcon(Bitmap drawable) {
		iconView.setImageBitmap(drawable);

		if (drawable == null) {
			iconView.setVisibility(View.GONE);
		} else {
			iconView.setVisibility(View.VISIBLE);
		}
	}

	/*
	 * Allows an image Button to be assigned with the block title
	 */
	public void setTitleButtonImage(Bitmap drawable) {
		titleButton.setImageBitmap(drawable);
		if (drawable == null) {
			titleButton.setVisibility(View.GONE);
		} else {
			titleButton.setVisibility(View.VISIBLE);
		}
	}

	public void setBackgroundTile(Bitmap drawable) {
		bkgImageView.setImageBitmap(drawable);
		bkgImageView.setScaleType(ScaleType.FIT_XY);
		if (drawable == null) {
			bkgImageView.setVisibility(View.GONE);
		} else {
			bkgImageView.setVisibility(View.VISIBLE);
		}
	}

	public int getBackgroundImageAnchor() {
		return titleImageAnchor;
	}

	public LinearLayout getTextIconLayout() {
		return textIconLayout;
	}

	/**
	 * Thin colored line under the title: it always measures 3 pixels tall and fills that strip
	 * with the paint color.
	 */
	class BarView extends View {

		Paint paint;

		public BarView(Context context) {
			super(context);

			paint = new Paint();
			// Default color until setBarClr; setBottomBarColor sets the color before showing the
			// bar.
			paint.setColor(0xFFFF0000);
		}

		public void setBarClr(int _color) {
			paint.setColor(_color);
		}

		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// Draws only the top 3 pixels, matching the height fixed in onMeasure.
			canvas.drawRect(0, 0, getWidth(), 3, paint);

		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(widthMeasureSpec, 3);
		}

		public Paint getPaint() {
			return paint;
		}

	}
}

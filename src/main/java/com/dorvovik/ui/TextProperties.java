/*
 * Bundles a text style (face, point size, underline flag, and normal, pressed and disabled colors)
 * and applies it to an Android TextView. getMIDPFont maps MIDP face, style and size codes onto
 * Android Typeface values and the default sizes. setOnTextView sets face and size, then either a
 * plain color or, when a highlighted color is set, a ColorStateList built by getColorStateList.
 */
package com.dorvovik.ui;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.widget.TextView;

public class TextProperties implements Cloneable {
	public static final int DEFAULT_TEXT_COLOR = 0xFF000000;
	/**
	 * MIDP font codes, as taken by getMIDPFont: faces, style bits that may be OR-ed together, and
	 * sizes.
	 */
	public static final int MIDP_FACE_SYTEM 	= 0;
	public static final int MIDP_FACE_MONOSPACE = 32;
	public static final int MIDP_FACE_PROPORTIONAL = 64;
	public static final int MIDP_STYLE_PLAIN = 0;
	public static final int	MIDP_STYLE_BOLD = 1;
	public static final int	MIDP_STYLE_ITALIC = 2;
	public static final int MIDP_STYLE_UNDERLINED = 4;
	public static final int MIDP_SIZE_MEDIUM = 0;
	public static final int MIDP_SIZE_SMALL = 8;
	public static final int MIDP_SIZE_LARGE = 16;
	
	/**
	 * These are not final, so changing them affects every later getMIDPFont and constructor call.
	 */
	public static float DEFAULT_FONT_SIZE_SMALL = 12;
	public static float DEFAULT_FONT_SIZE_MEDIUM = 14;
	public static float DEFAULT_FONT_SIZE_LARGE = 16;
	
	public int textColor;
	/**
	 * Null means no pressed color, and setOnTextView then sets a single color.
	 */
	public Integer textColorHighlighted;
	public Integer textColorDisabled;

	private Typeface typeFace;

	private float fontSize;

	private boolean isUnderlined;
	
	public static TextProperties getDefaultFont() {
		return new TextProperties(Typeface.defaultFromStyle(Typeface.NORMAL));
	}
	
	public static TextProperties getMIDPFont(int face, int style, int size) {
		Typeface systemFace = Typeface.DEFAULT;
		// Any face code other than monospace or proportional falls back to the default typeface.
		if (face == MIDP_FACE_MONOSPACE) {
			systemFace = Typeface.MONOSPACE;
		}
		else if (face == MIDP_FACE_PROPORTIONAL) {
			systemFace = Typeface.SANS_SERIF;
		}
		
		int androidStyle = Typeface.NORMAL;
		// Underline is left out when picking the Typeface style and applied as a flag below.
		// Example: style 5 (bold plus underlined) gives BOLD with the flag set, and style 4 alone
		// gives NORMAL with the flag set.
		if (style == MIDP_STYLE_BOLD || style == (MIDP_STYLE_BOLD | MIDP_STYLE_UNDERLINED)/*underlined is not a Typeface style on android*/) {
			androidStyle = Typeface.BOLD;
		}
		else if (style == MIDP_STYLE_ITALIC || style == (MIDP_STYLE_ITALIC | MIDP_STYLE_UNDERLINED)) {
			androidStyle = Typeface.ITALIC;
		}
		else if (style == (MIDP_STYLE_ITALIC | MIDP_STYLE_BOLD) || style == (MIDP_STYLE_ITALIC | MIDP_STYLE_BOLD| MIDP_STYLE_UNDERLINED)) {
			androidStyle = Typeface.BOLD_ITALIC;
		}
		
		Typeface font = Typeface.create(systemFace, androidStyle);
		TextProperties props = new TextProperties(font);
		if( (style & MIDP_STYLE_UNDERLINED) == MIDP_STYLE_UNDERLINED) {
			props.setUnderlined(true);
		}
		// MIDP_SIZE_MEDIUM and any other size code keep the constructor's medium size.
		if (size == MIDP_SIZE_SMALL) {
			props.setPointSize(DEFAULT_FONT_SIZE_SMALL);
		}
		else if (size == MIDP_SIZE_LARGE) {
			props.setPointSize(DEFAULT_FONT_SIZE_LARGE);
		}
		
		return props;
	}
	
	public TextProperties() {
		super();
		this.typeFace = Typeface.DEFAULT;
		this.fontSize = DEFAULT_FONT_SIZE_MEDIUM;
		this.isUnderlined = false;
		this.textColor = DEFAULT_TEXT_COLOR;
		this.textColorHighlighted = null;	
		this.textColorDisabled = null;	
	}
	
	public TextProperties(Typeface face) {
		super();
		this.typeFace = face;
		this.fontSize = DEFAULT_FONT_SIZE_MEDIUM;
		this.isUnderlined = false;
		this.textColor = DEFAULT_TEXT_COLOR;
		this.textColorHighlighted = null;	
		this.textColorDisabled = null;	
	}
	
	@Override
	public Object clone() {
		try {
			// Object.clone copies the fields, so the clone shares the Typeface reference.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
	
	public void setOnTextView(TextView t) {
		if (t == null) return;
		
		t.setTypeface(getFontFace());
		// TextView.setTextSize(float) takes the size in scaled pixels.
		t.setTextSize(getPointSize());
		if (getTextColorHighlighted() != null) {
		    t.setTextColor(getColorStateList(getTextColor(), getTextColorHighlighted(), getTextColorDisabled(), t));
		}else {
			t.setTextColor(getTextColor());
		}
	}

	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Float.floatToIntBits(getPointSize());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (isUnderlined() ? 1231 : 1237);
		result = prime * result + getTextColor();
		result = prime * result
				+ ((getFontFace() == null) ? 0 : getFontFace().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TextProperties other = (TextProperties) obj;
		// floatToIntBits compares bit patterns, so NaN equals NaN while 0.0 and -0.0 differ.
		if (Float.floatToIntBits(getPointSize()) != Float.floatToIntBits(other
				.getPointSize()))
			return false;
		if (isUnderlined() != other.isUnderlined())
			return false;
		if (getTextColor() != other.getTextColor())
			return false;
		if (getFontFace() == null) {
			if (other.getFontFace() != null)
				return false;
		}
		return true;
	}
	
	private ColorStateList getColorStateList(Integer normalColor, Integer highlightedColor, Integer disabledColor, TextView textView) {
		
		// disabled and default states are always present
		int spaces = 2;
		
		// From setOnTextView, normalColor is an autoboxed int and never null, and highlightedColor
		// is non-null, so four entries result there.
		if (normalColor != null) spaces++;
		if (highlightedColor != null) spaces++;
		
		int[][] states = new int[spaces][1];
		int[] colors = new int[spaces];
		
		ColorStateList textColors = textView.getTextColors(); 
		int i = 0;
		// ColorStateList uses the first matching state set, so pressed must come before enabled
		// and the empty catch-all must come last. Example with all colors present: pressed,
		// enabled, not enabled, then default.
		if (highlightedColor != null) {
			states[i] = new int[] { android.R.attr.state_pressed };
			colors[i] = highlightedColor;
			i++;
		}
		if (normalColor != null) {
			states[i] = new int[] { android.R.attr.state_enabled };
			colors[i] = normalColor;
			i++;
		}
		//disabled
		states[i] = new int[] { -android.R.attr.state_enabled };
		if (disabledColor != null) {
			colors[i] = disabledColor;
		}else {
			// Without a disabled color, this keeps whatever the TextView currently shows when
			// disabled.
			colors[i] = textColors.getColorForState(new int[]{-android.R.attr.state_enabled}, textColors.getDefaultColor());
		}
		i++;
		
		
		// An empty state set matches any state and takes the TextView's current default color.
		states[i] = new int[0];
		colors[i] = textColors.getDefaultColor();	
		
		return new ColorStateList(states, colors);
	}
	
	public Typeface getFontFace() {
		return typeFace;
	}

	public float getPointSize() {
		return fontSize;
	}

	
	public int getTextColor() {
		return textColor;
	}

	public Integer getTextColorDisabled() {
		return textColorDisabled;
	}

	public Integer getTextColorHighlighted() {
		return textColorHighlighted;
	}

	public boolean isUnderlined() {
		return isUnderlined;
	}

	public void setFace(Typeface face) {
		this.typeFace = face;
	}

	public void setPointSize(float fontSize) {
		this.fontSize = fontSize;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public void setTextColorDisabled(Integer textColorDisabled) {
		this.textColorDisabled = textColorDisabled;
	}

	public void setTextColorHighlighted(Integer textColorHighlighted) {
		this.textColorHighlighted = textColorHighlighted;
	}

	public void setUnderlined(boolean isUnderlined) {
		this.isUnderlined = isUnderlined;
	}
}

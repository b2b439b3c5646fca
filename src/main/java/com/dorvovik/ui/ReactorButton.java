package com.dorvovik.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.NinePatchDrawable;
import android.widget.Button;
import android.widget.TextView;

import com.dorvovik.NinePatchBitmapFactory;

import java.util.HashMap;

public class ReactorButton extends Button {

	/**
	 * Theme tables keyed by button tag; the null key holds the global theme that every tag falls
	 * back to per setting.
	 */
	private static HashMap<String, Integer> BUTTON_BACKGROUND_COLOR = new HashMap<String, Integer>();
	private static HashMap<String, Integer> BUTTON_BACKGROUND_COLOR_HIGHLIGHTED = new HashMap<String, Integer>();
	private static HashMap<String, Integer> BUTTON_BACKGROUND_DISABLED_ALPHA = new HashMap<String, Integer>();
	private static HashMap<String, Integer> BUTTON_BORDER_COLOR = new HashMap<String, Integer>();
	private static HashMap<String, Integer> TEXT_COLOR = new HashMap<String, Integer>();
	private static HashMap<String, Integer> TEXT_COLOR_HIGHLIGHTED = new HashMap<String, Integer>();
	private static HashMap<String, Integer> TEXT_DISABLED_ALPHA = new HashMap<String, Integer>();
	/**
	 * Background resource id that overrides all color theming while it is not -1.
	 */
	public static int BUTTON_BACKGROUND_COLOR_OLD = -1;

	public ReactorButton(Context context) {
		super(context);
		// Seed the null key so containsKey(null) is true and global lookups return null, meaning
		// "leave unchanged", until a global theme is set.
		if (!BUTTON_BACKGROUND_COLOR.containsKey(null)) {
			BUTTON_BACKGROUND_COLOR.put(null, null);
		}
		if (!BUTTON_BACKGROUND_COLOR_HIGHLIGHTED.containsKey(null)) {
			BUTTON_BACKGROUND_COLOR_HIGHLIGHTED.put(null, null);
		}
		if (!BUTTON_BACKGROUND_DISABLED_ALPHA.containsKey(null)) {
			BUTTON_BACKGROUND_DISABLED_ALPHA.put(null, null);
		}
		if (!BUTTON_BORDER_COLOR.containsKey(null)) {
			BUTTON_BORDER_COLOR.put(null, null);
		}
		if (!TEXT_COLOR.containsKey(null)) {
			TEXT_COLOR.put(null, null);
		}
		if (!TEXT_COLOR_HIGHLIGHTED.containsKey(null)) {
			TEXT_COLOR_HIGHLIGHTED.put(null, null);
		}
		if (!TEXT_DISABLED_ALPHA.containsKey(null)) {
			TEXT_DISABLED_ALPHA.put(null, null);
		}
		// Only the global theme is applied here; a tag theme needs a separate applyTheme(button,
		// tag) call.
		applyTheme(this);
	}

	/** Set the button background colors globally for all new buttons. */
	public static void setButtonBackgroundColors(Integer color,
			Integer highlighted, Integer disabledAlpha) {
		BUTTON_BACKGROUND_COLOR.put(null, color);
		BUTTON_BACKGROUND_COLOR_HIGHLIGHTED.put(null, highlighted);
		BUTTON_BACKGROUND_DISABLED_ALPHA.put(null, disabledAlpha);
	}

	/** Set the button text colors globally for all new buttons. */
	public static void setButtonTextColors(Integer color, Integer highlighted,
			Integer disabledAlpha) {
		TEXT_COLOR.put(null, color);
		TEXT_COLOR_HIGHLIGHTED.put(null, highlighted);
		TEXT_DISABLED_ALPHA.put(null, disabledAlpha);
	}

	/** Set the button background colors for the specific tag. */
	public static void setButtonBackgroundColors(String tag, Integer color,
			Integer highlighted, Integer disabledAlpha) {
		BUTTON_BACKGROUND_COLOR.put(tag, color);
		BUTTON_BACKGROUND_COLOR_HIGHLIGHTED.put(tag, highlighted);
		BUTTON_BACKGROUND_DISABLED_ALPHA.put(tag, disabledAlpha);
	}

	/** Set the button border colors for the specific tag. */
	public static void setButtonBorderColor(String tag, Integer color) {
		BUTTON_BORDER_COLOR.put(tag, color);
	}

	/** Set the button text colors for the specific tag. */
	public static void setButtonTextColors(String tag, Integer color,
			Integer highlighted, Integer disabledAlpha) {
		TEXT_COLOR.put(tag, color);
		TEXT_COLOR_HIGHLIGHTED.put(tag, highlighted);
		TEXT_DISABLED_ALPHA.put(tag, disabledAlpha);
	}

	/**
	 * Apply the global theme colors for this control, or the background
	 * resource if one is set.
	 */
	public static void applyTheme(Button button) {
		// A background resource set through setButtonBkgColor takes precedence, and the text
		// colors are then left as they are.
		if (BUTTON_BACKGROUND_COLOR_OLD != -1) {
			button.setBackgroundResource(BUTTON_BACKGROUND_COLOR_OLD);
		} else {
			applyBackgroundAndBorderColors(button,
					BUTTON_BACKGROUND_COLOR.get(null),
					BUTTON_BACKGROUND_COLOR_HIGHLIGHTED.get(null),
					BUTTON_BACKGROUND_DISABLED_ALPHA.get(null),
					BUTTON_BORDER_COLOR.get(null));
			applyTextColors(button, TEXT_COLOR.get(null),
					TEXT_COLOR_HIGHLIGHTED.get(null),
					TEXT_DISABLED_ALPHA.get(null));
		}
	}

	/**
	 * Apply the theme colors for this control. If tag exists, apply the custom
	 * theme, else apply the global theme.
	 */

	public static void applyTheme(Button button, String tag) {
		// Unlike the global overload, a set background resource makes tag theming do nothing at
		// all.
		if (BUTTON_BACKGROUND_COLOR_OLD != -1) {
			return;
		}
		// Each setting falls back to the global theme on its own
		String backgroundTag = BUTTON_BACKGROUND_COLOR.containsKey(tag) ? tag : null;
		String highlightedTag = BUTTON_BACKGROUND_COLOR_HIGHLIGHTED.containsKey(tag) ? tag : null;
		String disabledAlphaTag = BUTTON_BACKGROUND_DISABLED_ALPHA.containsKey(tag) ? tag : null;
		String borderTag = BUTTON_BORDER_COLOR.containsKey(tag) ? tag : null;
		String textTag = TEXT_COLOR.containsKey(tag) ? tag : null;
		String textHighlightedTag = TEXT_COLOR_HIGHLIGHTED.containsKey(tag) ? tag : null;
		String textDisabledAlphaTag = TEXT_DISABLED_ALPHA.containsKey(tag) ? tag : null;
		applyBackgroundAndBorderColors(button,
				BUTTON_BACKGROUND_COLOR.get(backgroundTag),
				BUTTON_BACKGROUND_COLOR_HIGHLIGHTED.get(highlightedTag),
				BUTTON_BACKGROUND_DISABLED_ALPHA.get(disabledAlphaTag),
				BUTTON_BORDER_COLOR.get(borderTag));
		applyTextColors(button, TEXT_COLOR.get(textTag),
				TEXT_COLOR_HIGHLIGHTED.get(textHighlightedTag),
				TEXT_DISABLED_ALPHA.get(textDisabledAlphaTag));
	}

	/**
	 * Apply the global theme colors to the positive, negative and neutral
	 * buttons of the alert.
	 */

	public static void applyTheme(AlertDialog alert) {
		applyTheme(alert, DialogInterface.BUTTON_POSITIVE);
		applyTheme(alert, DialogInterface.BUTTON_NEGATIVE);
		applyTheme(alert, DialogInterface.BUTTON_NEUTRAL);
	}

	/** Set the button text colors for this control */
	public void applyButtonTextColors(Integer color, Integer highlighted) {
		applyTextColors(this, color, highlighted, null);
	}

	/** Set the button text colors for this control */
	public void applyButtonTextColors(Integer color, Integer highlighted,
			Integer disabledAlpha) {
		applyTextColors(this, color, highlighted, disabledAlpha);
	}

	/** Set the button background colors for this control. */
	public void applyButtonBackgroundColors(Integer color, Integer highlighted,
			Integer disabledAlpha) {
		applyBackgroundAndBorderColors(this, color, highlighted,
				disabledAlpha, null);
	}

	/** Set the button background colors for this control. */
	public void applyButtonBackgroundAndBorderColors(Integer color,
			Integer highlighted, Integer disabledAlpha, Integer borderColor) {
		applyBackgroundAndBorderColors(this, color, highlighted,
				disabledAlpha, borderColor);
	}

	/**
	 * Apply the global theme colors to the given button of the alert, if it
	 * exists.
	 */
	private static void applyTheme(AlertDialog alert, int buttonNum) {
		// Buttons the dialog was not given return null and are skipped.
		if (alert.getButton(buttonNum) != null)
			applyTheme(alert.getButton(buttonNum));
	}

	/** Apply the text colors to the button. */
	private static void applyTextColors(Button button, Integer color,
			Integer highlighted, Integer disabledAlpha) {
		// With every value null the button keeps its current text colors.
		if (color != null || highlighted != null || disabledAlpha != null) {
			button.setTextColor(getColorStateList(color, highlighted,
					disabledAlpha, button));
		}
	}

	/** Apply the color of the background of the button. */
	private static void applyBackgroundAndBorderColors(Button button,
			Integer color, Integer highlighted, Integer disabledAlpha,
			Integer borderColor) {
		// A fresh default Button reports the platform's stock background, which is used as the
		// template for the new drawable.
		Button tmp = new Button(button.getContext());

		// Pressed, disabled or border colors need a stateful drawable; a normal color alone can
		// tint the current background.
		if (highlighted != null || disabledAlpha != null || borderColor != null) {
			NinePatchDrawable nine = null;
			// The check looks at this button's background but takes the nine-patch class from the
			// stock background of tmp.
			if (button.getBackground() != null
					&& tmp.getBackground().getCurrent() instanceof NinePatchDrawable) {
				if (borderColor != null) {
					// Border fill defaults to gray when no normal color is given.
					int col = Color.GRAY;
					if (color != null) {
						col = color;
					}
					nine = NinePatchBitmapFactory.createBorderNinePatch(button
							.getResources(), borderColor, 2, 0, col);
				} else {
					nine = (NinePatchDrawable) tmp.getBackground()
							.getCurrent();
				}
			} else {
				if (borderColor != null) {
					nine = NinePatchBitmapFactory.createBorderNinePatch(button
							.getResources(), borderColor, 2, 0, 0);
				} else {
					nine = NinePatchBitmapFactory.createBackgroundNinePatch(
							button.getResources(), 0);
				}
			}
			button.setBackgroundDrawable(new ReactorColorFilterDrawable(
					nine, color, highlighted, disabledAlpha));
		} else if (color != null) {
			// Just set the normal background color
			if (button.getBackground() != null) {
				// Reusing the existing drawable also clears its pressed filter, because setColors
				// is passed null.
				if (button.getBackground() instanceof ReactorColorFilterDrawable) {
					((ReactorColorFilterDrawable) button.getBackground())
							.setColors(color, null, null);
				} else {
					// MULTIPLY darkens the stock background toward the color, so white leaves it
					// unchanged.
					button.getBackground().setColorFilter(color,
							PorterDuff.Mode.MULTIPLY);
				}
			} else {
				button.setBackgroundColor(color);
			}
		}
	}

	/**
	 * Builds states in priority order: pressed, enabled, disabled, then an empty catch-all.
	 * ColorStateList picks the first match, so pressed must come before enabled.
	 */
	private static ColorStateList getColorStateList(Integer color,
			Integer highlighted, Integer disabledAlpha, TextView textView) {
		// Two slots, disabled and default, are always present, plus one each for color and
		// highlighted, giving 2 to 4.
		int numColors = 2;
		if (color != null) {
			numColors++;
		}
		if (highlighted != null) {
			numColors++;
		}

		int[][] states = new int[numColors][1];
		int[] colors = new int[numColors];

		ColorStateList s = textView.getTextColors();
		int textColor = s.getDefaultColor();
		if (color != null) {
			textColor = color;
		}

		int index = 0;
		if (highlighted != null) {
			states[index] = new int[] { android.R.attr.state_pressed };
			colors[index] = highlighted;
			index++;
		}

		if (color != null) {
			states[index] = new int[] { android.R.attr.state_enabled };
			colors[index] = color;
			index++;
		}

		// If disabled modulate with translucency.
		states[index] = new int[] { -android.R.attr.state_enabled };
		if (disabledAlpha != null) {
			// Disabled text uses the normal color with the given alpha; for example 0xFF336699
			// with alpha 128 becomes 0x80336699.
			colors[index] = Color.argb(disabledAlpha,
					Color.red(textColor), Color.green(textColor),
					Color.blue(textColor));
		} else {
			// Without an alpha the disabled color comes from the button's current list, falling
			// back to its default.
			colors[index] = s.getColorForState(
					new int[] { -android.R.attr.state_enabled },
					s.getDefaultColor());
		}
		index++;

		states[index] = new int[] {};
		colors[index] = s.getDefaultColor();

		ColorStateList sc = new ColorStateList(states, colors);
		return sc;
	}

	/** Set the button background resource id. */
	public static void setButtonBkgColor(int resourceId) {
		BUTTON_BACKGROUND_COLOR_OLD = resourceId;
	}

}

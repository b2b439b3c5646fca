/*
 * Builds the Android widget for one form item and keeps it in step with the form's styles and
 * answers. The widget is chosen by the runtime type of the item's content object: text box, string
 * item or button, text input or slider, image, single choice, multi choice, or date and time. The
 * other settings come from section style strings and object properties. Views are built once and
 * cached: getItemContainerView calls getItemView, which stores the result of createItemView in
 * itemView, and createLabel may then wrap itemView with a label into itemContainerView. revalidate
 * restyles those cached views, and resourceLoaded refills images as they arrive. createItemView
 * also records inputView, the widget that holds the user's value. getAnswerPacket,
 * setFromAnswerPacket, getHTTPSubmitData and the other value methods branch on that widget's
 * runtime type. The controller is its own listener for seek bars, rating bars and compound
 * buttons, and those callbacks can set the valueChanged flag.
 */
package com.dorvovik.ui.controller.form;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.StateSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsSeekBar;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.dorvovik.ActivityResultListener;
import com.dorvovik.Console;
import com.dorvovik.MidpResource;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.StylingManager;
import com.dorvovik.content.ChoiceInput;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DateInput;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.ImageItem;
import com.dorvovik.content.MenuItem;
import com.dorvovik.content.MultiChoiceInput;
import com.dorvovik.content.StringItem;
import com.dorvovik.content.StyleClass;
import com.dorvovik.content.TextBox;
import com.dorvovik.content.TextInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.ui.Insets;
import com.dorvovik.ui.ReactorButton;
import com.dorvovik.ui.ReactorEditText;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.controller.FormViewController;
import com.dorvovik.ui.controller.Re4ctorViewController;
import com.dorvovik.ui.controller.TextInputController;
import com.dorvovik.ui.view.FixedSpinner;
import com.dorvovik.ui.view.ReactorTextView;
import com.dorvovik.utility.contacts.ContactAccessor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * One controller serves one FormItem of a FormViewController. The form controller supplies the
 * context, the section, the style class and compiled text.
 */
public class FormItemController implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener, RatingBar.OnRatingBarChangeListener{
	/**
	 * Optional override set through setContentObject. When it is non-null, getItemObject and
	 * getContentObject return it instead of looking the object up in the section by id.
	 */
	private ContentObject contentObject;
	private FormItem formItem;
	private FormViewController formController;
	/**
	 * Outermost view handed to the form. It is either itemView itself or a LinearLayout that
	 * createLabel builds from the label and itemView.
	 */
	private View itemContainerView = null;
	/**
	 * Cached result of createItemView. It stays null for compass_timer string items and for
	 * unknown object types, so getItemView tries to build again on each call in those cases.
	 */
	private View itemView = null;
	/**
	 * Widget that holds the answer. Depending on the item it is an EditText, SeekBar, RatingBar,
	 * CheckBox, Spinner, RadioGroup, button row, HorizontalScrollView, DatePicker, TimePicker, or
	 * a LinearLayout holding a date and a time picker. Every value reader branches on its runtime
	 * type, so the widget chosen in createItemView decides how answers are read and written.
	 */
	private View inputView = null;
	private ReactorTextView inputLabelView = null; /*handles the value label, e.g. a slider value or rating value */
	/**
	 * Reset to false each time createItemView runs. The check, click and seek-bar callbacks set it
	 * to true, and getValueChanged reports it.
	 */
	private boolean valueChanged;

	
	/**
	 * Compound button with no button graphic of its own. It shows one of two bitmaps as its
	 * background depending on its checked state, and the image choice buttons are built from it.
	 */
	class ChoiceItemButton extends CompoundButton {
		BitmapDrawable checkedBitmap;
		BitmapDrawable uncheckedBitmap;
		public ChoiceItemButton(Context context) {
			super(context);
		}
		/**
		 * Only stores the bitmap; it becomes visible the next time drawableStateChanged runs while
		 * the button is checked. CENTER gravity makes the BitmapDrawable draw at its own size in
		 * the middle of the bounds instead of stretching.
		 */
		public void setCheckedBitmap(BitmapDrawable value){
			value.setGravity(Gravity.CENTER);
			checkedBitmap = value;
		}
		/**
		 * Applied as the background at once as well as stored, because a newly built button starts
		 * unchecked.
		 */
		public void setUncheckedBitmap(BitmapDrawable value){
			value.setGravity(Gravity.CENTER);
			uncheckedBitmap = value;		
			setBackgroundDrawable(value);
		}
		/**
		 * Runs on every drawable state change, including checked toggles, so the background
		 * follows isChecked. If the bitmap for the current state was never set, the background
		 * becomes null.
		 */
		@Override
		public void drawableStateChanged(){
			setBackgroundDrawable(isChecked() ? checkedBitmap : uncheckedBitmap);
			super.drawableStateChanged();
		}
		
	}
	
	/**
	 * Checkbox that paints its own checked and unchecked drawables at a position it computes, in
	 * place of the platform check mark. It is used only when both check images are styled.
	 */
	protected class CustomImageCheckBox extends CheckBox{
		private Drawable buttonChecked, buttonUnChecked;
		private Rect bounds;	
		
		public CustomImageCheckBox(Context context, Drawable checked, Drawable unchecked) {
			super(context);
			buttonChecked = checked;
			buttonUnChecked = unchecked;
			bounds = new Rect();
			
			// A failure here is ignored. onDraw still paints the supplied image on every draw.
			try { 
				setButtonDrawable(buttonUnChecked);
			} catch (Exception e) { /*Could not set button drawable */ }
		}

		/* Draws our own checked/unchecked drawable and suppresses
		 * drawing of the default image, padding the text so it stays visible
		 */
		
		protected void onDraw(Canvas canvas) {
			// The superclass draws the background and text first, and the custom image is painted
			// over them afterwards.
			super.onDraw(canvas);				
			Drawable buttonDrawable;
			if(isChecked()) buttonDrawable = buttonChecked;
			else buttonDrawable = buttonUnChecked;

			// With no drawable for the current state, the method returns before the transparent
			// button is set, so the standard check mark stays in place.
			if(buttonDrawable == null) return;
			
			// A transparent button resource hides the platform check mark, so only the drawable
			// painted below is seen.
			setButtonDrawable(android.R.color.transparent);
			
			int left = 0;
			int top = 0;
			// The masks split the gravity into its vertical and horizontal parts so that each can
			// be matched against single constants.
			int verticalGravity = this.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
			int horizontalGravity = this.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
			
			//this will work out y location of image/drawable
			final int drawableHeight = buttonDrawable.getIntrinsicHeight();
			final int drawableWidth = buttonDrawable.getIntrinsicWidth();		
			// top stays 0 for TOP or any other vertical gravity. Example: a view 60 high with a 24
			// high drawable centred vertically gives top = (60 - 24) / 2 = 18.
			switch(verticalGravity)
			{
				case Gravity.BOTTOM:
					top = (getHeight() - drawableHeight);
					break;
					
				case Gravity.CENTER_VERTICAL:
					top = (getHeight() - drawableHeight) / 2;
					break;				
			}
			
			// Horizontal centring is used only for CENTER_HORIZONTAL; any other gravity keeps left
			// at 0. Example: width 300, drawable 24 and text 100 wide gives (300 - 124) / 2 - 5 =
			// 83. When image and text together are wider than the view, the value is clamped to 0.
			if(horizontalGravity == Gravity.CENTER_HORIZONTAL)
			{
				String s = getText().toString();
				getPaint().getTextBounds(s, 0, s.length(), bounds);
				final int textWidth = bounds.width();
				final int drawableWithSpacings = drawableWidth + textWidth;		
				left = (getWidth() - drawableWithSpacings) / 2 - 5;				
				if(left < 0) left = 0;
			}
						
			//pad left by the image width so that normal text is still visible
			setPadding(drawableWidth + 5, 0, 0, 0);		
			// The minimum height keeps the view at least as tall as the image, so the image is not
			// clipped.
			setMinHeight(drawableHeight);
			// The drawable is drawn at its intrinsic size, with its corner at the computed left
			// and top.
			buttonDrawable.setBounds(left, top, left + drawableWidth, top + drawableHeight);
			buttonDrawable.draw(canvas);	
		}
	}
	
	/**
	 * Corner radius in pixels, used for all eight radius values (x and y for each corner) of the
	 * two-colour button backgrounds.
	 */
	private static final int BKG_RAD = 8;
	
	/**
	 * Only stores its references. No view exists until getItemContainerView or getItemView is
	 * called.
	 */
	public FormItemController(FormViewController formController,
			FormItem formItem) {
		this.formItem = formItem;
		this.formController = formController;
	}
	
	public ReactorSection getSection(){
		return formController.getSection();
	}
		
	/**
	 * Builds a space-separated list of style classes: the item's own style first, then the form's
	 * style class. Objects that are neither DisplayableObject nor StringItem get only the form's
	 * class. The DisplayableObject test comes first and wins for an object that matches both.
	 */
	public String getItemStyleClass(){
		String itemSC = null;
		
		ContentObject obj = getItemObject();
		
		if (obj instanceof DisplayableObject) itemSC = ((DisplayableObject)obj).getStyle() + " " + formController.getStyleClass();
		else if (obj instanceof StringItem) itemSC = ((StringItem)obj).itemStyle + " " + formController.getStyleClass();
		else itemSC = formController.getStyleClass();
		
		return itemSC;
	}
	
	/**
	 * The first call builds the item view, then calls createLabel(16), which puts a non-empty
	 * label above the item in a vertical layout. Without a label, the container is the item view
	 * itself. Later calls return the cached container.
	 */
	public View getItemContainerView(){
		if (itemContainerView != null) return itemContainerView;
		itemContainerView = getItemView();
		
		//add label to view here
		createLabel(16);		
				
		return itemContainerView;
	}
		
	/**
	 * Caches the built view. Callers should use this method instead of createItemView, which
	 * builds a new set of views on each call.
	 */
	public View getItemView(){
		if (itemView != null) return itemView;
		itemView = createItemView();
		return itemView;
	}
	
	/**
	 * Chooses the widget with an instanceof chain, where the first matching branch wins. As side
	 * effects it sets inputView, and for sliders inputLabelView. It returns the root view, or null
	 * when nothing is built. A command click listener is attached only when the item has command
	 * ids and is not a choice input.
	 */
	public View createItemView(){
		boolean clickable;
		View theView = null;
		ContentObject obj = getItemObject();
		
		// An item is clickable when it has at least one command id. Both choice branches later
		// force this back to false.
		clickable = (formItem.commandIds.length > 0);
		valueChanged = false;
		if (obj instanceof TextBox){
			ReactorTextView tv = new ReactorTextView(getContext());
			theView = tv;
					
			// set text stuff for tb
			setupTextView(tv, obj);
		} else if (obj instanceof StringItem){
			StringItem si = (StringItem) obj;
			
			// Button items become a ReactorButton whose background comes from the btn-* style
			// colours.
			if (formItem.isButton()){
				ReactorButton btn = new ReactorButton(getContext());
				
				// The button is disabled only when the disabled property is exactly "true".
				if(obj.getProperty("disabled")!=null){
					if(obj.getProperty("disabled").equals("true")){
						btn.setEnabled(false);
					}
				}
				
				setupTextView(btn, obj);
				String ssc = getItemStyleClass();
								
				// btn-clr is the normal background colour. If btn-clr2 is styled, the two-colour
				// background path is taken. If not, btn-clr-highlighted becomes the second colour
				// and is passed to the ReactorButton colour helper.
				Integer n1BkgClr = getSection().getStyleColor("btn-clr",ssc);
				Integer n3BkgClr = getSection().getStyleColor("btn-clr2",ssc);			
				Integer btnBorderClr = getSection().getStyleColor("btn-border-clr", ssc);
				boolean gradient = false;
				if(n3BkgClr != null) gradient = true;
				
				else{
					// if there is no bkg-clr2 style then check for btn-clr-highlighted for alternate button color
					n3BkgClr = getSection().getStyleColor("btn-clr-highlighted", ssc);
				}
				
				// Text colours fall back in a chain: btn-txt-clr-highlighted, then btn-txt-clr,
				// then txt-clr, then 0.
				int textClr = getSection().getStyleColor("txt-clr", ssc, 0);
				int btnTextClr = getSection().getStyleColor("btn-txt-clr", ssc, textClr);
				int btnTextClrHighlighted = getSection().getStyleColor("btn-txt-clr-highlighted", ssc, btnTextClr);

				// Needs both btn-clr and btn-clr2. If btn-clr is missing, the button keeps its
				// default background.
				if (gradient){
					//this will achieve new button layout and support highlighted state
					if(n1BkgClr != null && n3BkgClr != null){
						// Two flat rounded rectangles swapped by state: the second colour when the
						// button is pressed, focused or selected, the first colour otherwise.
						StateListDrawable background = new StateListDrawable();
						int[] pressed = {android.R.attr.state_pressed};
						int[] highlighted = {android.R.attr.state_focused};
						int[] accessibilityFocusedState = {android.R.attr.state_selected};
						float[] rd = new float[] { BKG_RAD, BKG_RAD, BKG_RAD, BKG_RAD, BKG_RAD, BKG_RAD, BKG_RAD, BKG_RAD };
						
						ShapeDrawable background1 = new ShapeDrawable(new RoundRectShape(rd, null, null));
						background1.getPaint().setColor(n1BkgClr);
						
						ShapeDrawable background2 = new ShapeDrawable(new RoundRectShape(rd, null, null));
						background2.getPaint().setColor(n3BkgClr);
	
						background.addState(pressed, background2);
						background.addState(highlighted, background2);
						background.addState(accessibilityFocusedState, background2);
						// A StateListDrawable uses the first state set that matches, so the wild
						// card must be added last. Added earlier, it would match every state and
						// hide the others.
						background.addState(StateSet.WILD_CARD, background1);
						btn.setBackgroundDrawable(background);
						
						// The button fills its parent, with pixel margins of 2 on the left, top
						// and right and 5 at the bottom.
						LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
						l.setMargins(2,2,2,5);
						btn.setLayoutParams(l);
					}
					
				} else { // handle gradient not used case
					// Without btn-clr2, ReactorButton applies the text colours and the btn-clr,
					// btn-clr-highlighted and btn-border-clr colours. Any of those colours may be
					// null.
					btn.applyButtonTextColors(btnTextClr, btnTextClrHighlighted);
					btn.applyButtonBackgroundAndBorderColors(n1BkgClr, n3BkgClr, null, btnBorderClr);
				}
							
				theView = btn;
			} else {
				// A string item with a second text becomes a table-like row. It is a vertical
				// layout that holds an optional divider line, a horizontal row of text columns,
				// and a closing divider line.
				if (si.itemText2!=null){
					FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					l.gravity = Gravity.CENTER_VERTICAL;
					LinearLayout layout = new LinearLayout(getContext());
					layout.setLayoutParams(l);
					LinearLayout.LayoutParams rl = null;
					// Orientation 1 is LinearLayout.VERTICAL and 0 is HORIZONTAL.
					layout.setOrientation(1);
					rl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			
					LinearLayout innerLayout = new LinearLayout(getContext());
					innerLayout.setOrientation(0);
					innerLayout.setLayoutParams(rl);
					innerLayout.setVisibility(LinearLayout.VISIBLE);

					// hasAddedFirstRow is shared on the form controller. Only the first such row
					// built in the form gets a top line, and every row adds its own bottom line,
					// so rows stacked together show a single line between them.
					if (!formController.hasAddedFirstRow){
						View lineView = new View(getContext());
						lineView.setBackgroundColor(Color.LTGRAY);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						params.weight = 0F;
						params.height = 1;
						layout.addView(lineView,params);
						formController.hasAddedFirstRow = true; 
					}
	
					TextProperties tp = getSection().getStyleFont("txt-font", getItemStyleClass());
					ReactorTextView tv = new ReactorTextView(getContext());
					tv.setTextProperties(tp);
					setupTextView(tv, obj);
					tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

					ReactorTextView tv2 = new ReactorTextView(getContext());
					tv2.setTextProperties(tp);
					setupTextView2(tv2, obj);
					tv2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
	
					// The third text column exists only when itemText3 is set.
					ReactorTextView tv3 = null;
					if (si.itemText3 != null){
						tv3 = new ReactorTextView(getContext());
						tv3.setTextProperties(tp);
						setupTextView3(tv3, obj);
						tv3.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
						LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						params2.weight = 4;
						params2.gravity = Gravity.FILL;
						// revalidate looks for id 3 to give this column txt2-font instead of
						// txt-font.
						tv3.setId(3); // so that it can be found later in revalidate() 
						innerLayout.addView(tv3,0, params2);
					}

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.weight = 5;
					innerLayout.addView(tv2,params);
					params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.weight = 3;
					params.gravity = Gravity.FILL;
					// Inserting at index 0 gives the final column order: first text, third text,
					// second text, with layout weights 3, 4 and 5.
					innerLayout.addView(tv,0,params);
					layout.addView(innerLayout);
				
					// Bottom line, 1 pixel high in light grey, added under every multi-column row.
					View lineView = new View(getContext());
					lineView.setBackgroundColor(Color.LTGRAY); 
					params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.weight = 0F;
					params.height = 1;
				
					layout.addView(lineView, params);
					theView = layout;
						
				} else if (si.hasProperty("compass_timer")){
					// A compass_timer item builds no view. itemView stays null, so createLabel
					// adds no label.
					theView = null;
				} else {
					ReactorTextView tv = new ReactorTextView(getContext());
					theView = tv;
					// LinkMovementMethod makes links in the compiled text respond to taps.
					tv.setMovementMethod(LinkMovementMethod.getInstance());
					TextProperties tp = getSection().getStyleFont("txt-font", getItemStyleClass());
					tv.setTextProperties(tp);
					setupTextView(tv, obj);
				}
			}
		} else if (obj instanceof TextInput){
			TextInput ti = (TextInput) obj;

			// A missing input-type is treated as "" so that the equals checks below never see
			// null.
			String iType = ti.getProperty("input-type");
			if (iType == null) iType = "";
			
			boolean slider = false;
			// A slider is used only when input-type is "slider" and the input accepts numbers
			// only. Any other text input becomes an edit text.
			if ( (iType.equals("slider")) && ti.acceptNumbersOnly() ) slider = true;
			
			if (slider){
				RelativeLayout sliderContainerLayout = new RelativeLayout(getContext());
				Integer sliderBkgClr = getSection().getStyleColor("slider-container-bkg-color", getItemStyleClass());
				Integer sliderBorderClr = getSection().getStyleColor("slider-container-border-clr", getItemStyleClass());
			
				// With both container colours, a 1 pixel border is drawn around the given
				// background. With only the background colour, the background is set alone. With
				// neither, the container is not coloured.
				if ((sliderBkgClr != null) && (sliderBorderClr != null)){
					StylingManager.createBorder(sliderContainerLayout,
							sliderBorderClr,
							1, 
							0,
							sliderBkgClr);
				} else if (sliderBkgClr != null){
					sliderContainerLayout.setBackgroundColor(sliderBkgClr);
				}
								
				RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				barParams.setMargins(5, 0, 5, 0);

				// The SeekBar itself becomes inputView, so getNumericAnswer and setTextInputText
				// read and write its progress.
				theView = new SeekBar(getContext());
				SeekBar bar = (SeekBar) theView;
				bar.setOnSeekBarChangeListener(this);
				
				bar.setPadding(StyleClass.getScaledPixelValue(8),
						0,
						StyleClass.getScaledPixelValue(8),
						0);
				
				// The bar gets a unique id so that the value label and the side labels can be
				// placed BELOW it by RelativeLayout rules.
				inputView = bar;
				((View)theView).setId(getNextUniqueViewId());
				// SeekBar progress starts at 0, so the range is shifted by inputMin. Example:
				// inputMin 10 and inputMaxSize 50 give max 40. An initial text of "25" becomes
				// progress 15, and getNumericAnswer returns 15 + 10 = 25.
				bar.setMax(ti.inputMaxSize - ti.inputMin);
				
				// With empty initial text the progress stays 0, which stands for inputMin.
				if (ti.initialText.length() > 0) {
					int value = (Integer.parseInt(ti.initialText) - ti.inputMin);					
					
					// The getInitialValueForSlider hook receives this controller, the input and
					// the shifted value in a mutable map, and may replace initialValue. Whatever
					// Integer the map holds afterwards becomes the progress.
					Map<String, Object> hm = new HashMap<String, Object>();
					hm.put("formItemController", this);
					hm.put("textInput", ti);
					hm.put("initialValue", value);
					formController.getSection().getReactorController().getHookManager().throwHook("getInitialValueForSlider", hm);
					bar.setProgress((Integer) hm.get("initialValue"));
				}
				
				// A colour of 0 counts as unset. The progress layer is tinted with SRC_ATOP. The
				// background layer is tinted only when a progress colour is also set. This code
				// treats the bar's progress drawable as a LayerDrawable.
				int sliderClr = getSection().getStyleColor("slider-color",getItemStyleClass(),0);
				int sliderBkgClr2 = getSection().getStyleColor("slider-bkg-color",getItemStyleClass(),0);
				
				if (sliderClr!=0){
					LayerDrawable progressD = (LayerDrawable) bar.getProgressDrawable();
					Drawable d = progressD.findDrawableByLayerId(android.R.id.progress);
					d.setColorFilter(sliderClr, PorterDuff.Mode.SRC_ATOP);
					progressD.setDrawableByLayerId(android.R.id.progress, d);	
					if (sliderBkgClr2!=0){
						Drawable d2 = progressD.findDrawableByLayerId(android.R.id.background);
						d2.setColorFilter(sliderBkgClr2, PorterDuff.Mode.SRC_ATOP);					
						progressD.setDrawableByLayerId(android.R.id.background, d2);
					}					
					bar.setProgressDrawable(progressD);
				}
				
				sliderContainerLayout.addView(bar,barParams);
			
				//Value Label
				ReactorTextView tv = new ReactorTextView(getContext());
				// The value label shows the current number, and onProgressChanged updates it.
				inputLabelView = tv;
				
				// Read after the progress is set, so the label starts with the initial value plus
				// inputMin.
				tv.setText(""+getNumericAnswer());
				
				RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				tvParams.addRule(RelativeLayout.BELOW, bar.getId());
				tv.setGravity(Gravity.CENTER);
				sliderContainerLayout.addView(tv,tvParams);
				
				//Labels (subtext)	
				String textLeft = ti.getProperty("slider-label-left");
				String textRight = ti.getProperty("slider-label-right");
				
				// Both side labels use this one full-width params object below the bar. They share
				// a row and differ only in gravity, so the left text sits at the left end and the
				// right text at the right end.
				RelativeLayout.LayoutParams lblParamsLeft = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lblParamsLeft.addRule(RelativeLayout.BELOW, bar.getId());
			
				if (textLeft != null){
					ReactorTextView tvLeft = new ReactorTextView(getContext());
					tvLeft.setGravity(Gravity.LEFT);
					tvLeft.setText(textLeft);
					tvLeft.setTextColor(Color.BLACK);
					sliderContainerLayout.addView(tvLeft,lblParamsLeft);
				}
				
				if (textRight != null){
					ReactorTextView tvRight = new ReactorTextView(getContext());
					tvRight.setGravity(Gravity.RIGHT);
					tvRight.setText(textRight);
					tvRight.setTextColor(Color.BLACK);
					sliderContainerLayout.addView(tvRight,lblParamsLeft);
				}
				
				theView = sliderContainerLayout;
			} else {
				// Non-slider text inputs use a ReactorEditText. It is either the whole view or
				// part of a row, but inputView is always this EditText.
				ReactorEditText et = new ReactorEditText(getContext());
				
				// textinput-show-focused-border: -1 means unset and falls back to the focused
				// border colour, 1 shows that colour, and any other value removes both border
				// colours.
				if(getSection().getStyleInteger("textinput-show-focused-border", getItemStyleClass(), -1) != -1){//there has been an attempt to set this styling
					if(getSection().getStyleInteger("textinput-show-focused-border", getItemStyleClass(), -1) == 1){//show when focused
						et.setBorderColors(null,getSection().getStyleColor("textinput-border-clr-focused", getItemStyleClass()));
					} else {//hide focused border
						et.setBorderColors(null, null);
					}
				} else {//not specified, use default
					et.setBorderColors(null,getSection().getStyleColor("textinput-border-clr-focused", getItemStyleClass()));
				}
				
				et.setLines(1);
				et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
				TextInputController.setConstraints(et, ti);
				// The initial text goes through the form's text compilation, like other displayed
				// text.
				et.setText(formController.getCompiledText(ti.initialText));
				et.setHint(ti.getProperty("placeholder"));
				// Every key is forwarded to the form controller. Returning false lets the EditText
				// still handle the key.
				et.setOnKeyListener(new View.OnKeyListener(){
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						formController.onTextInputKeyPressed(keyCode,event);
						return false;
					}});
				
				// The Done action hides the soft keyboard and consumes the event. Other actions
				// return false so the default handling runs.
				et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		                if (actionId == EditorInfo.IME_ACTION_DONE) {
		                	InputMethodManager mgr = (InputMethodManager) FormItemController.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		                    mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
			                return true;
		                }
		                return false;
		            }
		        });
				
					
				// A phone number input becomes a row: the edit text with weight 1, and a "+"
				// button with weight 0 that opens the contact picker.
				if (ti.isPhoneNumber()){
					LinearLayout ll = new LinearLayout(getContext());
					theView = ll;
					ll.setOrientation(0);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
					params.weight = 1;
					params.gravity = Gravity.FILL;
					
					ll.addView(et, params);
						
					ReactorButton btn = new ReactorButton(getContext());
					btn.setOnClickListener(new View.OnClickListener(){
						public void onClick(View arg0){
							Console.println("Open Contacts");
							
							final ContactAccessor mContactAccessor = ContactAccessor.getInstance();
							Intent pickIntent = mContactAccessor.getPickContactIntent();
							
							// The pick intent is started on the root activity with a listener.
							// Only a RESULT_OK result is handled: the picked contact's phone
							// number replaces the field text.
							ReactorController.reactorController.rootActivity.startActivityWithListener(pickIntent, new ActivityResultListener(){
								public void onActivityResult(int requestCode,
										int resultCode, Intent data) {
									if (resultCode == Activity.RESULT_OK){
										Uri uri = data.getData();
										
										String phoneNumber = mContactAccessor.loadContact(FormItemController.this.getContext().getContentResolver(), uri).getPhoneNumber();
										
										et.setText(phoneNumber);
									}
								}
								
							private void writeObject(java.io.ObjectOutputStream out) throws IOException {}
							private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException{}
							public void handlePostDeserialize(Re4ctorViewController view){}
							});
							
							
						}
					});
					
					btn.setText("+");
					params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
					params.weight = 0;
					params.gravity = Gravity.FILL;
					ll.addView(btn, params);
					
				} else if (iType.equals("dollars")){//add dollar sign
					
					// A dollar input becomes a row with a "$" label (weight 0) followed by the
					// edit text (weight 1). The label uses the item's txt-font and txt-clr, with
					// black as the fallback colour.
					String ssc = getItemStyleClass();
					
					TextProperties tp = getSection().getStyleFont("txt-font", ssc);
					
					tp.setTextColor(getSection().getStyleColor("txt-clr", ssc, Color.BLACK));
					
					LinearLayout ll = new LinearLayout(getContext());
					theView = ll;
					ll.setOrientation(LinearLayout.HORIZONTAL);
					LinearLayout.LayoutParams params;
					params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
					
					params.weight = 0;
					params.gravity = Gravity.FILL;
					TextView dollarSymbol = new TextView(getContext());
					dollarSymbol.setText("$");
					dollarSymbol.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					dollarSymbol.setHorizontallyScrolling(false);
					tp.setOnTextView(dollarSymbol);
					ll.addView(dollarSymbol, params);
					
					params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
					params.weight = 1;
					params.gravity = Gravity.FILL;
					ll.addView(et, params);
					
				} else {
					theView = et;
				}
				// inputView is set to the EditText in all three layouts, so readers find an
				// EditText even when it is wrapped in a row.
				inputView = et;
			}
		} else if (obj instanceof ImageItem){	
			
			ImageItem i = (ImageItem) obj;
			// The bitmap can be null when the image is not yet available. The view is then left
			// empty until revalidate sets the bitmap again.
			Bitmap bmp = getSection().getBitmapImage(i.itemImage);
	
			ImageView iv = new ImageView(getContext());
			theView = iv;
			
			iv.setAdjustViewBounds(true);
			if (bmp != null) iv.setImageBitmap(bmp);
		} else if (obj instanceof ChoiceInput){
			final ChoiceInput ci = (ChoiceInput) obj;							
			
			// The choice widget style starts from the form-input-style style and is overridden by
			// the item's choice-type property. An empty result falls through to the radio group.
			String style = getSection().getStyleString("form-input-style", getItemStyleClass(),"");
			String itemStyle = obj.getProperty("choice-type");
			if (itemStyle != null) style = itemStyle;
			
			//check 	
			if (style.equals("check")) {
	
				// The check style shows one checkbox with the choice title. getAnswerPacket maps
				// checked to the first choice and unchecked to the second.
				LinearLayout ll = new LinearLayout(getContext());
				
				theView = ll;				
				ll.setOrientation(0);
				
				CheckBox check = null;
				
				// CustomImageCheckBox is used only when both checked-img and unchecked-img style
				// values are set. Otherwise a standard CheckBox is used.
				String checkedImgId = getSection().getStyleValue("checked-img", getItemStyleClass());
				String uncheckedImgId = getSection().getStyleValue("unchecked-img", getItemStyleClass());
				
				// if there are specific checkbox images then use custom checkbox class
				if ((checkedImgId != null) && (uncheckedImgId != null)){
					//Image resources
					Drawable buttonChecked = getSection().getDrawable(checkedImgId);
					Drawable buttonUnChecked = getSection().getDrawable(uncheckedImgId);
					check = new CustomImageCheckBox(getContext(), buttonChecked, buttonUnChecked);
				} else {
					//use android default checkbox
					check = new CheckBox(getContext());
				}
				
				// bkg-clr falls back to 0 (transparent) and txt-clr to black.
				check.setBackgroundColor(getSection().getStyleColor("bkg-clr",getItemStyleClass(),0));
				check.setTextColor(getSection().getStyleColor("txt-clr",getItemStyleClass(),Color.BLACK));
								
				Console.println("initial selection: " + ci.getInitiallySelectedIndex());
				// The box starts checked only when the initially selected index is 0, the first
				// choice.
				if (ci.getInitiallySelectedIndex() == 0){
					check.setChecked(true);
				}
				else check.setChecked(false);
					
				// Links in the compiled title stay tappable because of the LinkMovementMethod set
				// next.
				check.setText(formController.getCompiledText(ci.getTitle()));
				check.setMovementMethod(LinkMovementMethod.getInstance());
					
				ll.addView(check);
				
				inputView = check;			
			}
			else if (style.equals("slider") || style.equals("rating")){
				
				// Slider and rating share this container, and the bar or rating bar becomes
				// inputView.
				RelativeLayout theView2 = new RelativeLayout(getContext());

				//Slider
				RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				
				AbsSeekBar slider = null;
				
				if(style.equals("rating")){
					
					// editable defaults to true. A read-only rating uses the small indicator style
					// when rating-bar-style is "small", and the standard indicator style
					// otherwise.
					boolean rb_readonly = !ci.getBooleanProperty("editable", true); // default editable = true
					
					if(rb_readonly){ // using rating_bar_style controls the display of the rating bar when in read only mode
						String rating_bar_style = getSection().getStyleString("rating-bar-style",getItemStyleClass(),"");// default = ""
						Console.println("rating_bar_style: " + rating_bar_style);
						
						if(rating_bar_style.equals("small")){
							Console.println("SMALL RATING!!!");
							slider = new RatingBar(getContext(), null, android.R.attr.ratingBarStyleSmall);
						}else{
							slider = new RatingBar(getContext(), null, android.R.attr.ratingBarStyleIndicator);
						}
						
					}else{
						// An editable rating bar. The star count and the max are both set to the
						// number of choices minus one, with a step of 1. Example: 5 choices give 4
						// stars and max 4, so each star is one choice step above the first.
						slider = new RatingBar(getContext());
					}
					
					((RatingBar)slider).setOnRatingBarChangeListener(this);
					((RatingBar)slider).setNumStars(ci.choiceItems.length - 1); //number of stops = # choice items - 1
					((RatingBar)slider).setMax(ci.choiceItems.length - 1); //number of stops = # choice items - 1
					((RatingBar)slider).setStepSize(1f);
					((RatingBar)slider).setIsIndicator(rb_readonly); // disables use of the rating
					((RatingBar)slider).setOnRatingBarChangeListener(this);
					
					// Rating bars wrap their content and are centred in the container.
					tvParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					tvParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				}else{
					// Slider style: a SeekBar with 20 scaled pixels of horizontal padding, tinted
					// like the numeric slider.
					slider = new SeekBar(getContext());
					
					((SeekBar)slider).setPadding(StyleClass.getScaledPixelValue(20),
							0,
							StyleClass.getScaledPixelValue(20),
							0);
					
					//Color code
					int sliderClr = getSection().getStyleColor("slider-color",getItemStyleClass(),0);
					// 0 means unset. The background layer is tinted only when the progress colour
					// is set too.
					int sliderBkgClr = getSection().getStyleColor("slider-bkg-color",getItemStyleClass(),0);
					if (sliderClr!=0){
						SeekBar sliderIner = (SeekBar) slider;
						LayerDrawable progressD = (LayerDrawable) sliderIner.getProgressDrawable();
						Drawable d = progressD.findDrawableByLayerId(android.R.id.progress);
						d.setColorFilter(sliderClr, PorterDuff.Mode.SRC_ATOP);
						progressD.setDrawableByLayerId(android.R.id.progress, d);
						if (sliderBkgClr!=0){	
							Drawable d2 = progressD.findDrawableByLayerId(android.R.id.background);
							d2.setColorFilter(sliderBkgClr, PorterDuff.Mode.SRC_ATOP);					
							progressD.setDrawableByLayerId(android.R.id.background, d2);
						}					
						sliderIner.setProgressDrawable(progressD);
					}
					// Container colours follow the same rule as the numeric slider: border and
					// background together, or the background alone.
					Integer sliderBkgClr2 = getSection().getStyleColor("slider-container-bkg-color", getItemStyleClass());
					Integer sliderBorderClr = getSection().getStyleColor("slider-container-border-clr", getItemStyleClass());
					if ((sliderBkgClr2 != null) && (sliderBorderClr != null)){
						StylingManager.createBorder(theView2,
								sliderBorderClr,
								1, 
								0,
								sliderBkgClr2);
					} else if (sliderBkgClr2 != null){
						theView2.setBackgroundColor(sliderBkgClr2);
					}
				}
				
				// The unique id lets the value label and the side labels be placed relative to the
				// bar.
				slider.setId(getNextUniqueViewId());

				// With no initial selection, or with fewer than two choices, the bar starts in the
				// middle of its range.
				if (ci.choiceItems.length > 1) {
					if(ci.getInitiallySelectedIndex() == -1){
						slider.setProgress(slider.getMax()/2);
					} else {
						// Spreads the choices evenly over the range. Example: a SeekBar with the
						// default max 100, 5 choices and index 3 gives 3 * 100 / 4 = 75. A rating
						// bar with max 4 gets 3.
						slider.setProgress(ci.getInitiallySelectedIndex() * slider.getMax() / (ci.choiceItems.length - 1));
					}
				} else {
					slider.setProgress(slider.getMax()/2);
				}

				// rating-value overrides the choice position. The max becomes 1000 and the value
				// is scaled by 1000, so "0.75" gives progress 750.
				String rawRatingValue = ci.getProperty("rating-value");
				
				if ((rawRatingValue != null) && (rawRatingValue.length() > 0)){
					float ratingValue = Float.parseFloat(rawRatingValue);
					slider.setMax(1000);
					slider.setProgress((int) (ratingValue * 1000));
				}
				
				// getAnswerPacket reads this bar as a ProgressBar and maps its progress back to a
				// choice through getSelectedChoiceIndex.
				inputView = slider;
				
				// Only a SeekBar gets the seek listener. A RatingBar reports through
				// onRatingChanged.
				if (slider instanceof SeekBar) ((SeekBar)slider).setOnSeekBarChangeListener(this);
				
				// Rating bars get no value label and no side labels.
				if(style.equals("rating")){
					theView2.addView(slider, tvParams);
				}else{
								
					//Value Label
	                class SliderLabelView extends ReactorTextView {
	                    /**
	                     * Every text the label may show. When set, onMeasure sizes the view for
	                     * the largest of them, so the label does not change size as the slider
	                     * moves.
	                     */
	                    private String[] labelTexts;
	                    
	                    SliderLabelView(Context c) {
	                        super(c);
	                    }
	                    
	                    /**
	                     * Measures normally first, then remeasures once for each candidate text
	                     * and keeps the largest width and height. The original text is put back
	                     * before the final size is set. Example: candidates "Low" and "Medium"
	                     * give the width of "Medium".
	                     */
	                    @Override
	                    protected void onMeasure(int widthMeasureSpec,
	                            int heightMeasureSpec) {
	                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	                        if (labelTexts == null) {
	                            return;
	                        }
	                        int mw = this.getMeasuredWidth();
	                        int mh = this.getMeasuredHeight();
	                        CharSequence initialText = this.getText();
	                        for(String s : labelTexts) {
	                            this.setText(s);
	                            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	                            if (this.getMeasuredWidth() > mw) {
	                                mw = this.getMeasuredWidth();
	                            }
	                            if (this.getMeasuredHeight() > mh) {
	                                mh = this.getMeasuredHeight();
	                            }
	                        }
	                        this.setText(initialText);
	                        this.setMeasuredDimension(mw, mh);
	                    }
	                    
	                    /*
	                     * The composite label we display
	                     * when calculating size needs to take into account 
	                     * the sizes of _all_ of the possible texts
	                     * it might be assigned.
	                     * Packaging these up and assigning them here for later
	                     */
	                    void setLabelTexts(String[] labelTexts) {
	                        // Set only when the label sits above the slider.
	                        this.labelTexts = labelTexts;
	                    }
	                };
	                
					// The value label shows the current choice and is updated by
					// onProgressChanged.
					SliderLabelView tv = new SliderLabelView(getContext());
					inputLabelView = tv;
					tv.setId(getNextUniqueViewId());
					
					// Missing side labels default to the labels of the first and last choices.
					String textLeft = ci.getProperty("slider-label-left");
					String textRight = ci.getProperty("slider-label-right");
					
					if (ci.choiceItems.length > 0){
						if (textLeft == null) textLeft = ci.choiceItems[0].itemLabel;
						if (textRight == null) textRight = ci.choiceItems[ci.choiceItems.length - 1].itemLabel;
					}		
					
					TextProperties tp = getSection().getStyleFont("txt-font", getItemStyleClass());
					tv.setTextProperties(tp);
					
					String positionString = obj.getProperty("slider-value-label-pos");
				
					// slider-value-label-pos: "above" puts the label over the slider, "hide"
					// leaves it empty, and any other value or none puts it below. Case is ignored.
					boolean labelPositionAbove = "above".equalsIgnoreCase(positionString);
					
					boolean showValueLabel = !("hide".equalsIgnoreCase(positionString));
					
                    // The label starts empty, so with "hide" it stays blank.
                    tv.setText("");
					
					if (labelPositionAbove) {
                        tvParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

	                    // Only the above layout sizes the label by all choice labels.
	                    int numberOfChoices = ci.choiceItems.length;
	                    String[] allChoicesTexts = new String[numberOfChoices];
	                    for(int allChoicesIdx = 0;
	                        allChoicesIdx < numberOfChoices;
	                        allChoicesIdx++) {
	                        allChoicesTexts[allChoicesIdx] = ci.choiceItems[allChoicesIdx].getLabel();
	                    }
	                    tv.setLabelTexts(allChoicesTexts);
	                    
	                    tvParams.addRule(RelativeLayout.ALIGN_TOP);
	                    theView2.addView(tv,tvParams);


	                    RelativeLayout.LayoutParams sliderParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	                    
	                    // The slider sits below the label, so the label must be added first with
	                    // its id already set.
	                    sliderParams.addRule(RelativeLayout.BELOW, tv.getId());
	                    theView2.addView(slider,sliderParams);

					} else {
						// Below layout: the slider uses the full-width params, and the label is
						// placed below it.
						theView2.addView(slider,tvParams);
						tvParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						tvParams.addRule(RelativeLayout.BELOW, slider.getId());
						theView2.addView(tv,tvParams);
					}

	                // When the label is not hidden, it shows the choice mapped from the starting
	                // progress.
	                if (showValueLabel) {
	                    tv.setText(getSelectedChoiceLabel());
	                }
					tv.setGravity(Gravity.CENTER);

					//Labels (subtext)	
					RelativeLayout.LayoutParams lblParamsLeft = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					lblParamsLeft.addRule(RelativeLayout.BELOW, slider.getId());

					// The side labels share a horizontal row with a weight sum of 1. Each child
					// has width 0 and weight 0.5, so each takes half the row.
					if ((textLeft != null) || (textRight != null)) {
						LinearLayout ll = new LinearLayout(getContext());
						
						ll.setOrientation(LinearLayout.HORIZONTAL);
						ll.setWeightSum(1.f);						
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,0.5f);
						
						if (textLeft != null){
							ReactorTextView tvLeft = new ReactorTextView(getContext());
							tvLeft.setGravity(Gravity.LEFT);
							tvLeft.setText(textLeft);
							tvLeft.setTextProperties(tp);
							ll.addView(tvLeft,lp);
						}
						
						if (textRight != null) {
							if (textLeft == null) { // if you just have one, you want justify right, so add a dummy item on the left
								ll.addView(new View(getContext()), lp); 
							}
							ReactorTextView tvRight = new ReactorTextView(getContext());
							tvRight.setGravity(Gravity.RIGHT);
							tvRight.setText(textRight);
							tvRight.setTextProperties(tp);
							ll.addView(tvRight,lp);
						}
						theView2.addView(ll,lblParamsLeft);
					}
				}
				
				theView = theView2;
			} 
			//group
			else if (style.equals("buttons")){

				// A row with one button per choice. It uses image ChoiceItemButtons when the first
				// choice has a non-empty image, and ToggleButtons with the choice label otherwise.
				// onCheckedChanged enforces a single selection.
				LinearLayout buttonRow = new LinearLayout(getContext());
				ViewGroup btnsLayout = buttonRow;			
				buttonRow.setOrientation(LinearLayout.HORIZONTAL);
				// When scrolling-buttons is "true", the row is wrapped in a HorizontalScrollView
				// and the image buttons get 5 pixel margins.
				String value1 = obj.getProperty("scrolling-buttons");
				
				// image buttons are used only when the first choice item has an image
				boolean first = false;

				for(int i = 0; i < ci.choiceItems.length; i++){
						
					// Checked only for the first choice. Once it is true, every later choice also
					// becomes an image button, whether or not it has an image.
					if (i==0 && ci.choiceItems[i].itemImage!=null
							&& !"".equals(ci.choiceItems[i].itemImage))
						first = true;
					
					if (first){
						ChoiceItemButton btn1 = new ChoiceItemButton(getContext());
						BitmapDrawable uncheckedBmpD = (BitmapDrawable) getSection().getDrawable(ci.choiceItems[i].itemImage);
						// The checked image is looked up through the choice input's property
						// item_icon_id_ followed by the choice's object id.
						BitmapDrawable checkedBmpD = (BitmapDrawable) getSection().getDrawable(ci.getProperty("item_icon_id_"+ci.choiceItems[i].objectId));
						final ChoiceItemButton btn = btn1;
						
						btn1.setId(getNextUniqueViewId()); //coding for unique id
						btn1.setGravity(Gravity.CENTER);
						if (uncheckedBmpD != null){
							btn1.setUncheckedBitmap(uncheckedBmpD);
						}								
						if(checkedBmpD != null){
							btn1.setCheckedBitmap(checkedBmpD);								
						}
						 
						// The first image button starts checked. The checked listener is attached
						// after this, so it does not fire for this call.
						if(i == 0)
							btn1.setChecked(true);
						
						// Sets checked from the view's selected state (selected gives unchecked,
						// otherwise checked) and marks the value as changed.
						btn1.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if(v.isSelected()){
									Console.println("setting checked false");
									btn.setChecked(false);
								}
								else{
									Console.println("setting checked true");
									btn.setChecked(true);
								}
								//setting has been changed
								valueChanged = true;
								
							}
						});
						
						btn1.setOnCheckedChangeListener(this);
						// -2 and -1 are WRAP_CONTENT and MATCH_PARENT. Weight 1 shares the row
						// width among the buttons.
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -1);
						lp.weight = 1;
						if(value1 != null && value1.equals("true")) lp.setMargins(5,5,5,5);
						btnsLayout.addView(btn1,lp);
					}
					else {
						ToggleButton btn1 = new ToggleButton(getContext());
						btn1.setOnCheckedChangeListener(this);
						btn1.setId(getNextUniqueViewId()); //coding for unique id
						btn1.setText(ci.choiceItems[i].itemLabel);
						// The on, off and plain texts are all the choice label, so the text does
						// not change when the button is toggled.
						btn1.setTextOn(ci.choiceItems[i].itemLabel);
						btn1.setTextOff(ci.choiceItems[i].itemLabel);
						btn1.setGravity(Gravity.CENTER);	
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -1);
						lp.weight = 1;
						btnsLayout.addView(btn1,lp);
					}
				}
				
				// With scrolling, inputView is the scroll view, and its only child is the row. The
				// readers that scan ViewGroups look one level deeper, so they still reach the
				// buttons.
				if(value1 != null && value1.equals("true")){
					HorizontalScrollView sv = new HorizontalScrollView(getContext());
					android.widget.RelativeLayout.LayoutParams prmts = new RelativeLayout.LayoutParams(-2,-2);
					
					buttonRow.setGravity(Gravity.CENTER_HORIZONTAL);
					sv.addView(buttonRow, prmts);	
					inputView = sv;
					theView = sv;
				}else{
					theView = buttonRow;
					inputView = buttonRow;
				}	
			} else if (style.equals("dropdown")){
				// A choice-no-selection-txt style selects a FixedSpinner with that text as its
				// prompt; otherwise a plain Spinner is used. Both are built on the root activity
				// rather than the form's context.
				String hintString = getSection().getStyleString("choice-no-selection-txt", getItemStyleClass(), null);
				Spinner spinner = null;
				if (hintString != null){
					spinner = new FixedSpinner(ReactorController.reactorController.rootActivity);
					theView = spinner;
					spinner.setPrompt(hintString);
				} else {
					spinner = new Spinner(ReactorController.reactorController.rootActivity);
					theView = spinner;
				}
				
				// One adapter entry per choice label, in choice order, so the spinner position
				// equals the choice index.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(ReactorController.reactorController.rootActivity, android.R.layout.simple_spinner_item);
				for (int i = 0; i < ci.choiceItems.length; i++){
					adapter.add(ci.choiceItems[i].itemLabel);
				}
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);
				// false turns off the selection animation for the initial position.
				spinner.setSelection(ci.getInitiallySelectedIndex(), false);
				
				inputView = theView;
			} else { //default is to use a radiogroup
				
				// The default style is a vertical RadioGroup with one RadioButton per item from
				// getItems.
				RadioGroup rg = new RadioGroup(getContext());
				theView = rg;			
				rg.setOrientation(rg.VERTICAL);
				
				// A selected index with no matching button leaves the group with no selection.
				int selectedIndex = ci.getInitiallySelectedIndex(); 
				RadioButton selectedButton = null;
					
				final MenuItem[] items = ci.getItems();
				for (int i = 0; i < items.length; i++){
					MenuItem item = items[i];
					RadioButton btn1 = new RadioButton(getContext());
	
					if (selectedIndex == i) selectedButton = btn1;
						
					btn1.setText(item.itemLabel);
				
					rg.addView(btn1, new RadioGroup.LayoutParams(RadioGroup.LayoutParams.FILL_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));
				}
				
				// RadioGroup gives an id to each child that has none when the child is added, so
				// check by id only works after the addView calls.
				if (selectedButton != null) rg.check(selectedButton.getId());
				
				inputView = theView;
			}
			// A choice item never runs the item's command on click.
			clickable = false;
		} else if (obj instanceof MultiChoiceInput){
			// Multi-choice items support only the "check" and "buttons" styles. Any other style
			// leaves theView null.
			MultiChoiceInput ci = (MultiChoiceInput) obj;
			String style = getSection().getStyleString("form-input-style", getItemStyleClass(),"");
			String itemStyle = obj.getProperty("choice-type");
			if (itemStyle != null) style = itemStyle; 
			
			// The check style shows one checkbox with the raw title. getAnswerPacket selects the
			// first choice when it is checked and the second when it is not.
			if (style.equals("check")){
				ViewGroup layout = new LinearLayout(getContext());
				theView = layout;				
				((LinearLayout) layout).setOrientation(0);
				
				CheckBox check = new CheckBox(getContext());
								
				check.setText(ci.getTitle());
					
				layout.addView(check);
				inputView = check;
			} else if (style.equals("buttons")){
				
				LinearLayout buttonRow = new LinearLayout(getContext());
				ViewGroup btnsLayout = buttonRow;
				theView = buttonRow;
				buttonRow.setOrientation(LinearLayout.HORIZONTAL);
				String value1 = obj.getProperty("scrolling-buttons");
				
				// image buttons are used only when the first choice item has an image
				boolean first = false;

				// Same image-or-toggle rule as the single-choice row. onCheckedChanged unchecks
				// siblings only for ChoiceInput, so several buttons can be checked here.
				for(int i = 0; i < ci.choiceItems.length; i++){
						
					if (i==0 && ci.choiceItems[i].itemImage!=null
							&& !"".equals(ci.choiceItems[i].itemImage))
						first = true;
					
					if (first){
						final ChoiceItemButton btn1 = new ChoiceItemButton(getContext());
						BitmapDrawable uncheckedBmpD = (BitmapDrawable) getSection().getDrawable(ci.choiceItems[i].itemImage);
						BitmapDrawable checkedBmpD = (BitmapDrawable) getSection().getDrawable(ci.getProperty("item_icon_id_"+ci.choiceItems[i].objectId));
				
						btn1.setOnCheckedChangeListener(this);
						btn1.setId(getNextUniqueViewId()); //coding for unique id
						btn1.setGravity(Gravity.CENTER);
						if (uncheckedBmpD != null){
							btn1.setUncheckedBitmap(uncheckedBmpD);
						}								
						if(checkedBmpD != null){
							btn1.setCheckedBitmap(checkedBmpD);								
						}
						// Only logs. Toggling the checked state is left to the compound button
						// itself.
						btn1.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {

								if(btn1.isChecked()){
									Console.println("setting checked false");
								}
								else{
									Console.println("setting checked true");
								}
								
							}
						});
				 
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -1);
						lp.weight = 1;										
						if(value1 != null && value1.equals("true")) lp.setMargins(5,5,5,5);
							
						btnsLayout.addView(btn1,lp);
					}
					else {
						ToggleButton btn1 = new ToggleButton(getContext());
						btn1.setOnCheckedChangeListener(this);
						btn1.setId(getNextUniqueViewId()); //coding for unique id
						btn1.setText(ci.choiceItems[i].itemLabel);
						btn1.setTextOn(ci.choiceItems[i].itemLabel);
						btn1.setTextOff(ci.choiceItems[i].itemLabel);
						btn1.setGravity(Gravity.CENTER);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -1);
						lp.weight = 1;
						btnsLayout.addView(btn1,lp);							
					}
				}
				
				if(value1 != null && value1.equals("true")){
					HorizontalScrollView sv = new HorizontalScrollView(getContext());
					android.widget.RelativeLayout.LayoutParams prmts = new RelativeLayout.LayoutParams(-2,-2);
					
					buttonRow.setGravity(Gravity.CENTER_HORIZONTAL);
					sv.addView(buttonRow, prmts);						
					inputView = sv;
					theView = sv;
				}else{
					// Without scrolling, theView is already the row from above, and the row also
					// becomes inputView.
					inputView = buttonRow;
				}					
				
			}
			clickable = false;
		} else if (obj instanceof DateInput){
			// Mode 1 is a date picker, 2 a time picker, and 3 a date picker above a time picker in
			// a vertical layout. setDateInputValues and getDateAnswer rely on that child order.
			// Other modes build nothing.
			DateInput di = (DateInput) obj;
			if (di.getMode() == 1){
				DatePicker dp = new DatePicker(getContext());
				theView = dp;
				inputView = dp;
			} else if (di.getMode() == 2){
				TimePicker tp = createTimePicker();
				theView = tp;
				inputView = tp;
			} else if (di.getMode() == 3){
				DatePicker dp = new DatePicker(getContext());
				TimePicker tp = createTimePicker();

				LinearLayout ll = new LinearLayout(getContext());
				ll.setOrientation(LinearLayout.VERTICAL);
				ll.addView(dp);
				ll.addView(tp);
				theView = ll;
				inputView = ll;
			} else {
				Console.w("DateInput mode " + di.getMode() + " not implemented");
			}

			// The getInitialValueForDateInput hook may replace initialDate in the map. The result
			// is applied after the pickers exist, and a null date means the current time.
			Map<String, Object> hm = new HashMap<String, Object>();
			hm.put("formItemController", this);
			hm.put("dateInput", di);
			hm.put("initialDate", di.getInitialDate());
			formController.getSection().getReactorController().getHookManager().throwHook("getInitialValueForDateInput", hm);
			setDateInputValues(di, (Date) hm.get("initialDate"));
		} else {
			if (obj != null) Console.w("Unknown form item type " + obj.getClass().getName() + " for object " + formItem.objectId);
		}
		
		// The command listener uses a shared button-clicked flag on the UI controller, so a click
		// that arrives while another is running is ignored. The flag is cleared in finally even if
		// the call throws, and only the first command target is invoked, if canClickButtonInUI
		// allows it.
		if (clickable && (theView != null)){
			theView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
										
					if (getSection().getReactorController().uiController.getButtonClicked()) {
						return;
					}
					
					try {
						getSection().getReactorController().uiController.setButtonClicked(true);
						
						if (getSection().getReactorController().uiController.canClickButtonInUI(formController)) {
							formController.invokeTarget(formItem.commandTargets[0]);	
						}
					} finally {
						getSection().getReactorController().uiController.setButtonClicked(false);				
					}
				}
			});
		}
		
		return theView;
	}
	
	/**
	 * Returns a TimePicker whose listener snaps the minute to the minute-interval style. The
	 * default interval of 1 leaves every minute as picked.
	 */
	public TimePicker createTimePicker() {
		TimePicker tp = new TimePicker(getContext());
		
		// steps the minute to the configured minute interval
		tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener(){
			
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay,
					int minute) {
				TimePicker.OnTimeChangedListener placeholderListener = new TimePicker.OnTimeChangedListener() {
					@Override
					public void onTimeChanged(TimePicker view, int hourOfDay,
							int minute) {
						// Do nothing.
					}};
				// ensure that we don't get invoked recursively
				
				int minuteInterval = getSection().getStyleInteger("minute-interval", getItemStyleClass(), 1);
				// setCurrentHour and setCurrentMinute below fire onTimeChanged again. With the
				// no-op listener in place, those calls do not re-run the snapping.
				view.setOnTimeChangedListener(placeholderListener);
				// The interval is read on every change, so a new style value takes effect on the
				// next change.
				if (minuteInterval > 1) {
					// Snaps the minute to the nearest multiple of minute-interval, rounding half
					// up. Example with interval 15 and minute 37: floor 30, distance to ceil 8, 8
					// > 7 so minute becomes 30. With minute 38: distance 7, so it rounds up to 45;
					// a distance equal to the interval means the minute is already on a step and
					// stays.
					int minuteFloor = ((int)((double)minute/minuteInterval)) * minuteInterval;
					int distanceToCeil = minuteInterval - (minute - minuteFloor);
					
					if (distanceToCeil <= minuteInterval / 2) {
						if (distanceToCeil != minuteInterval) {
							minute = minuteFloor + minuteInterval;
						}
					} else {
						minute = minuteFloor;
					}
				}
				
				// Rounding up from the last step of the hour yields 60; it wraps to 0 of the next
				// hour.
				if (minute == 60) {
					minute = 0;
					hourOfDay = (hourOfDay + 1) % 24;
				}
				// The hour is set before the minute, so a minute that wrapped to 0 is applied
				// together with the next hour.
				view.setCurrentHour(hourOfDay);
				view.setCurrentMinute(minute);
				// Restores this listener so that the next user change is snapped again.
				view.setOnTimeChangedListener(this);
			}});
		return tp;
	}
	
	/**
	 * Finds the pickers in inputView using the same per-mode layout as createItemView. A null date
	 * uses the current time from Calendar.getInstance. Modes it does not handle only log.
	 */
	public void setDateInputValues(DateInput di, Date date){
		Console.println("setDateInputValues: " + (date == null ? "null" : date.toString()));
		Calendar cal = Calendar.getInstance();
		
		if (date != null){
			cal.setTime(date);
		}
			
		DatePicker dp = null;
		TimePicker tp = null;
		// Mode 3's layout holds the date picker at child 0 and the time picker at child 1.
		if (di.getMode() == 1) dp = (DatePicker) inputView;
		else if (di.getMode() == 2){
			tp = (TimePicker) inputView;
		} else if (di.getMode() == 3){
			dp = (DatePicker) ((ViewGroup) inputView).getChildAt(0);
			tp = (TimePicker) ((ViewGroup) inputView).getChildAt(1);			
		} else {
			Console.println("Cannot set date input value, mode " + di.getMode() + " not implemented");
		}
		if (dp!=null){
			Console.println("Setting DatePicker date to " + cal.getTime());
			dp.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		}
		if (tp!=null){
			Console.println("Setting TimePicker time to " + cal.getTime());
			// The minute goes first, as in DateTimeInputViewController.setClock.
			tp.setCurrentMinute(cal.get(Calendar.MINUTE));
			tp.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		}
	}

	
	/**
	 * Delegates to the shared counter, so ids used in RelativeLayout rules differ across all view
	 * controllers.
	 */
	public int getNextUniqueViewId(){
		return Re4ctorViewController.getNextUniqueViewId();
	}
	
	public Context getContext(){return formController.getContext();}
	
	/**
	 * layout code: 4 or 8 give a horizontal layout, anything else a vertical one. 16 or 4 put the
	 * label first, anything else puts it after the item. So 16 is above, 4 is left, 8 is right,
	 * and other values are below. itemView must not already have a parent, or addView throws.
	 */
	public void createLabel(int layout){	
		if ((formItem.itemLabel != null) && (formItem.itemLabel.length() > 0) && (itemView != null)){	
			TextView labelView = new TextView(getContext());
			
			// A null object sets no text; only the gravity from the layout flags is applied.
			setupTextView(labelView, null);
			labelView.setText(formController.getCompiledText(formItem.itemLabel));

			TextProperties tp = getSection().getStyleFont("txt-font", getItemStyleClass());
			tp.setTextColor(getSection().getStyleColor("txt-clr", getItemStyleClass(), Color.BLACK));
			tp.setOnTextView(labelView);
			
			
			LinearLayout ll = new LinearLayout(getContext());
			if ((layout == 4) || (layout == 8)){
				ll.setOrientation(LinearLayout.HORIZONTAL);
			} else {
				ll.setOrientation(LinearLayout.VERTICAL);
			}
			
			if ((layout == 16) || (layout == 4)){
				ll.addView(labelView);
				ll.addView(itemView);
			} else {
				ll.addView(itemView);
				ll.addView(labelView);
			}
			
			// Replaces the container only when a label was added. Otherwise the container stays as
			// the item view.
			itemContainerView = ll;
		}
	}
	/**
	 * Sets the text from the text box text or from the string item's first text, after
	 * compilation. Gravity comes from the layout flags: 1 with 2 centres, 2 alone aligns right, 3
	 * centres, and other flags leave the gravity unchanged.
	 */
	public void setupTextView(TextView tv, ContentObject obj){
		if (obj instanceof TextBox) tv.setText(formController.getCompiledText(((TextBox)obj).textBoxText));
		else if (obj instanceof StringItem) tv.setText(formController.getCompiledText(((StringItem)obj).itemText));
		
		if ((formItem.hasLayout(1)) && formItem.hasLayout(2)){
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
		} else if (formItem.hasLayout(2)){
			tv.setGravity(Gravity.RIGHT);
		} else if (formItem.hasLayout(3)){
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
		}
	}
	/**
	 * Same gravity rule as setupTextView, applied to the string item's second text.
	 */
	public void setupTextView2(TextView tv, ContentObject obj){
		if (obj instanceof StringItem) tv.setText(formController.getCompiledText(((StringItem)obj).itemText2));
		
		if ((formItem.hasLayout(1)) && formItem.hasLayout(2)){
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
		} else if (formItem.hasLayout(2)){
			tv.setGravity(Gravity.RIGHT);
		} else if (formItem.hasLayout(3)){
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
		}
	}
	
	/**
	 * Same gravity rule as setupTextView, applied to the string item's third text.
	 */
	public void setupTextView3(TextView tv, ContentObject obj){
		if (obj instanceof StringItem) tv.setText(formController.getCompiledText(((StringItem)obj).itemText3));
		
		if ((formItem.hasLayout(1)) && formItem.hasLayout(2)){
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
		} else if (formItem.hasLayout(2)){
			tv.setGravity(Gravity.RIGHT);
		} else if (formItem.hasLayout(3)){
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
		}
	}
	

	/**
	 * Reapplies styles to views already built. It does nothing before getItemContainerView has
	 * run. Edit texts get DEFAULT_FORM_INSETS and other views DEFAULT_ITEM_INSETS, unless an
	 * item-pad style is set.
	 */
	public void revalidate() {
		if (itemContainerView == null) return;
		
		String iSC = getItemStyleClass();
		Insets defPad;
				
		// set defaults here, can be overridden by setting style properties in widget body	
		if (itemView instanceof EditText) defPad = FormViewController.DEFAULT_FORM_INSETS;
		else defPad = FormViewController.DEFAULT_ITEM_INSETS;
		
		Insets pad = getSection().getStyleInsets("item-pad", iSC, defPad);
		
		itemContainerView.setPadding(pad.left(), pad.top(), pad.right(), pad.bottom());
		
		TextProperties tp = getSection().getStyleFont("txt-font", iSC);
		TextProperties tp2 = getSection().getStyleFont("txt2-font", iSC);
		
		int txtClr = getSection().getStyleColor("txt-clr", iSC, Color.BLACK);
		
		// Buttons keep the colours from their btn-* styles, so only non-buttons take txt-clr from
		// the shared font.
		if (!formItem.isButton()) tp.setTextColor(txtClr);
		
		ContentObject obj = getSection().getObject(formItem.objectId);
		// Buttons are TextViews too. Edit texts are excluded because their text is the user's
		// input.
		if ((itemView instanceof TextView) && (!(itemView instanceof EditText))){
			TextView tv = (TextView) itemView;
			setupTextView(tv, obj);
			tp.setOnTextView(tv);
			// Plain text views get text-item-bkg-color, which falls back to 0 (transparent).
			// Buttons take the other path.
			if	(!(itemView instanceof Button))
				tv.setBackgroundColor(getSection().getStyleColor("text-item-bkg-color", iSC, 0));
			else {
				// btn-font, when styled, is applied after txt-font and so overrides it on buttons.
				TextProperties btnFont = getSection().getStyleFont("btn-font", iSC, null);
				if (btnFont != null) btnFont.setOnTextView((TextView) itemView);
				if(itemView instanceof ReactorButton){
					int btnClr = getSection().getStyleColor("btn-txt-clr", iSC, txtClr);
					int btnClrHighlighted = getSection().getStyleColor("btn-txt-clr-highlighted", iSC, btnClr);
					
					((ReactorButton)itemView).applyButtonTextColors(btnClr, btnClrHighlighted);
					// Applies the theme of the section's theme resource by its object id.
					ReactorButton.applyTheme((ReactorButton)itemView, getSection().getThemeResource().getTheme().objectId);
				} else if(itemView instanceof Button){
					int btnClr = getSection().getStyleColor("btn-txt-clr", iSC, txtClr);
					((Button) itemView).setTextColor(btnClr);
				}
			
				// Button padding defaults to 15 scaled pixels on each side unless btn-pad is
				// styled.
				Insets btnPad = getSection().getStyleInsets("btn-pad", iSC,
						new Insets(StyleClass.getScaledPixelValue(15), StyleClass.getScaledPixelValue(15),
						StyleClass.getScaledPixelValue(15), StyleClass.getScaledPixelValue(15)));
				
				tv.setPadding(btnPad.left(), btnPad.top(), btnPad.right(), btnPad.bottom());
			}
		} else if ((itemView instanceof ImageView) && (obj instanceof ImageItem)){
			ImageItem i = (ImageItem) obj;
			ImageView iv = (ImageView) itemView;
			
			iv.setAdjustViewBounds(true);
			// Sets the bitmap again, so an image that arrived after creation is shown.
			iv.setImageBitmap(getSection().getBitmapImage(i.itemImage));
		}
		
		// A checkbox input sits inside a LinearLayout rather than being itemView, so its font and
		// colour are set here directly.
		if (inputView instanceof CheckBox){
			TextProperties tpi = getSection().getStyleFont("txt-font", iSC);
			tpi.setTextColor(getSection().getStyleColor("txt-clr",iSC,Color.BLACK));
			
			CheckBox tron = (CheckBox) inputView;
			tron.setTypeface(tpi.getFontFace());
			tron.setTextSize(tpi.getPointSize());
			tron.setTextColor(tpi.getTextColor());
		} 
		// Slider and rating value labels use txt-font.
		if (inputLabelView != null) inputLabelView.setTextProperties(tp);
		
		if ((obj instanceof ChoiceInput) || (obj instanceof MultiChoiceInput)){
			// Only the choice-type property is read here, not the form-input-style style.
			String style = obj.getProperty("choice-type");
			if (itemView instanceof ViewGroup){
			
				// In the slider style the text views inside the item's top-level layout get their
				// colours: the child at index 0 gets slider-choice-clr, and the others get
				// txt-clr.
				if (style!=null && style.equals("slider")){
					ViewGroup vg = (ViewGroup) itemView;
					for (int i = 0; i < vg.getChildCount(); i++){
						View v = vg.getChildAt(i);
						if (v instanceof TextView && !(v instanceof EditText)){
							if(i == 0) // low end of slider
								((TextView) v).setTextColor(getSection().getStyleColor("slider-choice-clr", iSC, Color.BLACK));
							else 
								((TextView) v).setTextColor(getSection().getStyleColor("txt-clr", iSC, Color.BLACK));
						}
					}
				}else{
					ViewGroup vg = (ViewGroup) itemView;
					for (int i = 0; i < vg.getChildCount(); i++){
						View v = vg.getChildAt(i);
						if (v instanceof TextView && !(v instanceof EditText)){
							((TextView) v).setTextColor(getSection().getStyleColor("txt-clr", iSC, Color.BLACK));
						}
					}
				}
			}
			
			// Only direct Button children of inputView are styled with txt-font.
			if (inputView instanceof ViewGroup){
				ViewGroup vg = (ViewGroup) inputView;
				for (int i = 0; i < vg.getChildCount(); i++){
					View v = vg.getChildAt(i);
					if (v instanceof Button){
						tp.setOnTextView((Button)v);	
					}
				}
			} else if (inputView instanceof Button){
				tp.setOnTextView((Button)inputView);
			}
			
		}  else if ((obj instanceof StringItem) && (((StringItem)obj).itemText2!=null)) {
			// Multi-column string rows: walks from the outer layout to the inner row to each text
			// column.
			if (itemView instanceof ViewGroup){
				ViewGroup vg = (ViewGroup) itemView;
				for (int i = 0; i < vg.getChildCount(); i++){
					View v = vg.getChildAt(i);
					if (v instanceof ViewGroup){
						ViewGroup iv = (ViewGroup) v;
						for (int k = 0; k< iv.getChildCount(); k++){
							View z = iv.getChildAt(k);
							if (z instanceof TextView){
								TextView tv = (TextView) z;
								// Column id 3 is the third text, which createItemView tagged for
								// txt2-font.
								if (tv.getId() == 3) tp2.setOnTextView((TextView) z); //the third text column uses the txt2 font
								else tp.setOnTextView((TextView) z);
								// Each column gets btn-pad, 10 scaled pixels on each side by
								// default.
								Insets btnPad = getSection().getStyleInsets("btn-pad", iSC,
										new Insets(StyleClass.getScaledPixelValue(10), StyleClass.getScaledPixelValue(10),
										StyleClass.getScaledPixelValue(10), StyleClass.getScaledPixelValue(10)));			

								tv.setPadding(btnPad.left(), btnPad.top(), btnPad.right(), btnPad.bottom());
															}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Called when a resource becomes available, so images that were missing when the buttons were
	 * built can be filled in. It updates image choice buttons and the custom checkbox, and a null
	 * lookup keeps the current image.
	 */
	public void resourceLoaded(MidpResource resource){
		ContentObject obj = getItemObject();
		boolean isChoiceItem;
		isChoiceItem = (obj instanceof ChoiceInput);
		ChoiceInput ci = null;
		MultiChoiceInput ci2 = null;
		
		if ((isChoiceItem) || (obj instanceof MultiChoiceInput)){
			if (isChoiceItem) ci = (ChoiceInput) obj;
			else ci2 = (MultiChoiceInput) obj;
			// fill in bmp stuff
			if (inputView instanceof ViewGroup){
				// Child index i is used as the choice index, which holds because the buttons are
				// added in choice order.
				ViewGroup vg = (ViewGroup) inputView;
				for (int i = 0; i < vg.getChildCount(); i++){
					View v = vg.getChildAt(i);
					if (v instanceof ChoiceItemButton){
						BitmapDrawable uncheckedBmpD=null; 
						BitmapDrawable checkedBmpD=null;
						if (isChoiceItem){
							uncheckedBmpD = (BitmapDrawable) getSection().getDrawable(ci.choiceItems[i].itemImage);
							checkedBmpD = (BitmapDrawable) getSection().getDrawable(ci.getProperty("item_icon_id_"+ci.choiceItems[i].objectId));
						}else{
							uncheckedBmpD = (BitmapDrawable) getSection().getDrawable(ci2.choiceItems[i].itemImage);
							checkedBmpD = (BitmapDrawable) getSection().getDrawable(ci2.getProperty("item_icon_id_"+ci2.choiceItems[i].objectId));
						}
						
						if (uncheckedBmpD != null){
							((ChoiceItemButton)v).setUncheckedBitmap(uncheckedBmpD);
						}								
						if(checkedBmpD != null){
							((ChoiceItemButton)v).setCheckedBitmap(checkedBmpD);								
						}
					}
				}
			} else if (inputView instanceof CustomImageCheckBox){
				// The checkbox fields are replaced directly. onDraw uses the new drawables on its
				// next draw.
				CustomImageCheckBox customCheckB = (CustomImageCheckBox) inputView;
				String checkedImgId = getSection().getStyleValue("checked-img", getItemStyleClass());
				String uncheckedImgId = getSection().getStyleValue("unchecked-img", getItemStyleClass());
				
				//Image resources
				Drawable buttonChecked = getSection().getDrawable(checkedImgId);
				Drawable buttonUnChecked = getSection().getDrawable(uncheckedImgId);
				
				if(buttonChecked != null)
					customCheckB.buttonChecked = buttonChecked;
				if(buttonUnChecked != null)
					customCheckB.buttonUnChecked = buttonUnChecked;
			}
		}
	}
	
	/**
	 * Returns null when the item's object is not a TextInput.
	 */
	public TextInput getTextInput(){
		ContentObject obj = getSection().getObject(formItem.objectId);
		if (obj instanceof TextInput) return (TextInput) obj;
		else return null;
	}
	
	/**
	 * Uses the current section's id as the answer's section.
	 */
	public AnswerPacket getAnswerPacket(){
		return getAnswerPacket(getSection().getId());
	}

	/**
	 * Reads the answer from inputView according to the object's type. TextInput type 5 gives a
	 * text answer (hashed if configured) and type 7 a number. Returns null when no choice is found
	 * or when no branch matches.
	 */
	public AnswerPacket getAnswerPacket(String section){
		ContentObject obj = getSection().getObject(formItem.objectId);
		if (obj instanceof TextInput){
			TextInput ti = (TextInput) obj;
			if (ti.getObjectType() == 5) return ti.getTextAnswer(section, getTextAnswer());
			else if (ti.getObjectType() == 7) return ti.getAnswer(section, getNumericAnswer());
		} else if (obj instanceof ChoiceInput){
			ChoiceInput ci = (ChoiceInput) obj;
			// A two-choice checkbox: checked answers the first choice, unchecked the second.
			if ((inputView instanceof CheckBox) && (ci.choiceItems.length == 2)){
				int index = 0;
				if (!((CheckBox)inputView).isChecked()) index = 1;
				return ci.getAnswer(section, ci.choiceItems[index].getNumericId());
			} else if (inputView instanceof ProgressBar){
				ProgressBar bar = (ProgressBar) inputView;
				
				int index = getSelectedChoiceIndex(bar);
				
				if (index >= 0) return ci.getAnswer(section, ci.choiceItems[index].getNumericId());
			} else if (inputView instanceof Spinner){
				Spinner spinner = (Spinner) inputView;
				int index = spinner.getSelectedItemPosition();
				// A position outside the choice range only logs, and the method falls through to
				// return null.
				if ((index >= 0) && (index < ci.choiceItems.length)) return ci.getAnswer(section, ci.choiceItems[index].getNumericId());
				else Console.println("Could not get answer packet, selected spinner item outside of choice items array range");
			} else if (inputView instanceof ViewGroup){
				// Scans the children and one further level of nesting. The last checked compound
				// button wins, and its index within its own parent is used as the choice index.
				// Example: a button row whose second toggle is checked gives the second choice.
				ViewGroup vg = (ViewGroup) inputView;
				int index = -1;
				for (int i = 0; i < vg.getChildCount(); i++){
					View v = vg.getChildAt(i);
					if ((v instanceof CompoundButton) && (((CompoundButton)v).isChecked())){
						index = i;
					}
					if (v instanceof ViewGroup){
						ViewGroup vg2 = (ViewGroup) v;
						for (int k = 0; k < vg2.getChildCount(); k++){
							View z = vg2.getChildAt(k);
							if ((z instanceof CompoundButton) && (((CompoundButton)z).isChecked())){
								index = k;
							}
						}
					}
				}
				if ((index >= 0) && (index < ci.choiceItems.length)) return ci.getAnswer(section, ci.choiceItems[index].getNumericId());
			}
		} else if (obj instanceof MultiChoiceInput){
			MultiChoiceInput ci = (MultiChoiceInput) obj;
			// Writes isSelected on the two shared choice items, which getChoiceSelects then turns
			// into the answer.
			if ((inputView instanceof CheckBox) && (ci.choiceItems.length == 2)){
				ci.choiceItems[0].isSelected = ((CheckBox)inputView).isChecked();
				ci.choiceItems[1].isSelected = !ci.choiceItems[0].isSelected;
				return ci.getAnswer(section, ci.getChoiceSelects());
			} else if (inputView instanceof ViewGroup){
				ViewGroup vg = (ViewGroup) inputView;
				int index = -1;
				for (int i = 0; i < vg.getChildCount(); i++){
					View v = vg.getChildAt(i);
					// isSelected is copied from each compound button within the choice range, at
					// both levels.
					if ((v instanceof CompoundButton) && (i < ci.choiceItems.length)) ci.choiceItems[i].isSelected = ((CompoundButton)v).isChecked();
					if ((v instanceof CompoundButton) && (((CompoundButton)v).isChecked())){
						index = i;
					}
					if (v instanceof ViewGroup){
						ViewGroup vg2 = (ViewGroup) v;
						for (int k = 0; k < vg2.getChildCount(); k++){
							View z = vg2.getChildAt(k);
							if ((z instanceof CompoundButton) && (k < ci.choiceItems.length)) ci.choiceItems[k].isSelected = ((CompoundButton)z).isChecked();
							if ((z instanceof CompoundButton) && (((CompoundButton)z).isChecked())){
								index = k;
							}
						}
					}
				}
				// For buttons, the multi-choice answer comes from getChoiceSelects, which the scan
				// above sets from the buttons; the scan also decides whether any answer is sent.
				if ((index >= 0) && (index < ci.choiceItems.length)) return ci.getAnswer(section, ci.getChoiceSelects());
			}
		} else if (obj instanceof DateInput){
			DateInput di = (DateInput) obj;
			// getDateAnswer may return null, for example for a mode with no picker, and that null
			// is passed on to getAnswer.
			return di.getAnswer(section,getDateAnswer());
		} else {
			Console.println("Could not get answer packet for item " + formItem.objectId);
		}
		
		return null;
	}
	
	/**
	 * The reverse of getAnswerPacket: writes a stored answer back into inputView using the same
	 * branches on the widget type. Number answers go through setTextInputText, so a slider
	 * receives the number as its raw progress.
	 */
	public void setFromAnswerPacket(AnswerPacket ansP){
		ContentObject obj = getSection().getObject(formItem.objectId);
		if (obj instanceof TextInput){
			TextInput ti = (TextInput) obj;
			if (ti.getObjectType() == 5) setTextInputText(ansP.inputAnswer);
			else if (ti.getObjectType() == 7) setTextInputText(Integer.toString(ansP.answerNumber));
		} else if (obj instanceof ChoiceInput){
			ChoiceInput ci = (ChoiceInput) obj;
			if ((inputView instanceof CheckBox) && (ci.choiceItems.length == 2)){
				// The box is checked only when the stored choice is the first one.
				int index = ci.indexOfItemWithId(ansP.getChoiceAnswerId());
				((CheckBox)inputView).setChecked(index == 0);
			} else if (inputView instanceof ProgressBar){
				int index = ci.indexOfItemWithId(ansP.getChoiceAnswerId());
				ProgressBar bar = (ProgressBar) inputView;
				
				// Same spreading as the initial position. Example: 5 choices on a bar with max 100
				// and stored index 2 give 2 * 100 / 4 = 50.
				if (ci.choiceItems.length > 1) bar.setProgress(index * bar.getMax() / (ci.choiceItems.length - 1));
				else bar.setProgress(bar.getMax() / 2);
			} else if (inputView instanceof Spinner){
				Spinner s = (Spinner) inputView;
				
				s.setSelection(ci.indexOfItemWithId(ansP.getChoiceAnswerId()), false);
			} else if (inputView instanceof ViewGroup){
					
				ViewGroup vg = (ViewGroup) inputView;
				// Checks the button at the stored index and unchecks every other one, at both
				// nesting levels. Each setChecked call also reaches onCheckedChanged.
				int index = ci.indexOfItemWithId(ansP.getChoiceAnswerId());

				for (int i = 0; i < vg.getChildCount(); i++){
					View v = vg.getChildAt(i);					
					if (v instanceof CompoundButton){
						((CompoundButton)v).setChecked((i == index) ? true : false);
					}
					if (v instanceof ViewGroup){
						ViewGroup vg2 = (ViewGroup) v;
						for (int k = 0; k < vg2.getChildCount(); k++){
							View z = vg2.getChildAt(k);
							if ((z instanceof CompoundButton)){
								((CompoundButton)z).setChecked((k == index) ? true : false);
							}
						}
					}
				}
			}
		} else if (obj instanceof DateInput){
			// A missing date leaves the pickers unchanged.
			if (ansP.dateAnswer != null){
				DateInput di = (DateInput) obj;
				setDateInputValues(di,ansP.dateAnswer);
			} else {
				Console.println("Could not set DateInput date, date answer is null");
			}
		} else {
			Console.w("setFromAnswerPacket not implemented for item type of " + formItem.objectId);
		}
	}
	
	/**
	 * Only an edit text has raw text. Sliders and every other widget return null.
	 */
	public String getRawTextAnswer(){		
		if (inputView instanceof EditText){
			EditText et = (EditText) inputView;
			return et.getText().toString();
		}
		return null;
	}

	/**
	 * Returns null for null text, and the text unchanged when the function is null, "" or "none".
	 * The names "sha256" and "sha1" are mapped to their Java names, and any other name goes to
	 * MessageDigest as it is. The digest covers the salt bytes followed by the text bytes, both in
	 * UTF-8, and the result is lower-case hex with two characters per byte (64 for SHA-256). Any
	 * exception gives null.
	 */
	public static String getHashedText(String unhashedText, String hashFunction, String hashSalt){
		if (unhashedText == null){
			return null;
		}
	
		if (hashFunction == null){	
			return unhashedText;
		}
		String valToReturn = "";

		if (hashFunction.equals("") || hashFunction.equals("none")){
			return unhashedText;
		}
		
		if (hashFunction.equals("sha256")){
			hashFunction = "SHA-256";
		} else if (hashFunction.equals("sha1")){	
			hashFunction = "SHA-1";
		}

		
		try{
			MessageDigest md = MessageDigest.getInstance(hashFunction);
			md.update(hashSalt.getBytes("UTF-8"));
			md.update(unhashedText.getBytes("UTF-8"));
			byte[] digest = md.digest();
			for (int i = 0; i < digest.length; i++) {
				// The formatter prints a negative byte as unsigned, so -1 becomes "FF".
				valToReturn += String.format("%02X",digest[i]);
			}
			return valToReturn.toLowerCase();
		}catch (Exception e){
			Console.println("Could not hash input value, returning null", e);
		}			
		return null;
	}
	
	/**
	 * Returns the edit text's text, hashed when the content object has a hash-function property.
	 * hash-salt defaults to an empty string.
	 */
	public String getTextAnswer(){
		String val = getRawTextAnswer();
		
		if(val == null) return null;
	
		ContentObject co = getContentObject();
		
		String hashFunction = null;
		String hashSalt = null;
		if (co != null){
			hashFunction = co.getPropertyString("hash-function", null);
			hashSalt = co.getPropertyString("hash-salt", "");
		}
		
		return getHashedText(val, hashFunction, hashSalt);		
	}
	
	/**
	 * An edit text gets the text directly, and a slider gets it parsed as its progress.
	 */
	public void setTextInputText(String text){
		if (inputView instanceof EditText){
			EditText et = (EditText) inputView;
			et.setText(text);
		} else if (inputView instanceof ProgressBar){
			ProgressBar bar = (ProgressBar) inputView;
			bar.setProgress(Integer.parseInt(text));
		}
	}
	
	/**
	 * An edit text's content is parsed as an integer, and a slider returns its progress plus
	 * inputMin. Parse failures and any other widget give -1.
	 */
	public int getNumericAnswer(){
		try{
			if (inputView instanceof EditText){
				EditText et = (EditText) inputView;
				return Integer.parseInt(et.getText().toString());
			} else if (inputView instanceof ProgressBar){
				ProgressBar bar = (ProgressBar) inputView;
				
				TextInput ti = (TextInput) getSection().getObject(formItem.objectId);
				// Undoes the inputMin shift made when the slider was built. Example: progress 15
				// with inputMin 10 gives 25.
				return bar.getProgress() + ti.inputMin;
			}
		} catch (Exception e){ Console.println("Could not get selected number", e); }
		return -1;
	}
	
	/**
	 * Finds the pickers from inputView's type. A plain ViewGroup is read as date picker at child 0
	 * and time picker at child 1, as built for mode 3. Returns null when there is no picker.
	 */
	public Date getDateAnswer(){
		DatePicker dp = null;
		TimePicker tp = null;
		if (inputView instanceof DatePicker) dp = (DatePicker) inputView;
		else if (inputView instanceof TimePicker) tp = (TimePicker) inputView;
		else if (inputView instanceof ViewGroup){
			dp = (DatePicker) ((ViewGroup) inputView).getChildAt(0);
			tp = (TimePicker) ((ViewGroup) inputView).getChildAt(1);
		}
		if (dp!=null){	
			dp.clearFocus();
			TimeZone timeZone = TimeZone.getDefault();
			Calendar cal = Calendar.getInstance(timeZone);
			// When the app config flag named here is set, the day is built in GMT instead of the
			// device's default zone, so the same picked day gives midnight GMT rather than local
			// midnight.
			boolean disableBugfixConfiguration = Re4ctorApplication.currentApp.getRe4ctorConfig().disableDateInputTimeZoneBugfix; 
			if(disableBugfixConfiguration) {
				timeZone = TimeZone.getTimeZone("GMT");
				cal = Calendar.getInstance(timeZone);
			}
			// clear() zeroes every field, so without a time picker the result is midnight of the
			// picked day.
			cal.clear();
			cal.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
			if (tp!=null){
				cal.set(Calendar.HOUR_OF_DAY, tp.getCurrentHour());
				cal.set(Calendar.MINUTE,tp.getCurrentMinute());
				cal.set(Calendar.SECOND,0);
				cal.set(Calendar.MILLISECOND,0);
			}
			return cal.getTime();
		} else if (tp!=null){
			tp.clearFocus();
			TimeZone timeZone = TimeZone.getDefault();
			
			Calendar cal = Calendar.getInstance(timeZone);
			Date dateObj = new Date(System.currentTimeMillis());
			cal.setTime(dateObj);
			cal.set(Calendar.HOUR_OF_DAY, tp.getCurrentHour());
			cal.set(Calendar.MINUTE,tp.getCurrentMinute());
			cal.set(Calendar.SECOND,0);
			cal.set(Calendar.MILLISECOND,0);
			
			return cal.getTime();			
		}
		return null;
	}
	
	/**
	 * Returns -1 unless inputView is a slider or rating bar.
	 */
	public int getSelectedChoiceIndex() {
		int i = -1;
		if (inputView instanceof ProgressBar){
			ProgressBar b = (ProgressBar) inputView;
			i = getSelectedChoiceIndex(b);
		}
		return i;
		
	}
	
	/**
	 * Looks the object up by formItem.objectId, while getItemObject uses getItemObjectId. Both
	 * return the override when one is set.
	 */
	public ContentObject getContentObject() {
		if (contentObject != null)
			return contentObject;
		else return getSection().getObject(formItem.objectId);
	}
	
	/**
	 * Maps progress to a choice index as progress * count / max, clamped to 0..count-1. Example: 5
	 * choices, max 100 and progress 75 give 375 / 100 = 3; progress 100 gives 5, which is clamped
	 * to 4. Non-choice objects return -1.
	 */
	public int getSelectedChoiceIndex(ProgressBar bar){
		ContentObject obj = getSection().getObject(formItem.objectId);	
		if (obj instanceof ChoiceInput){
			ChoiceInput ci = (ChoiceInput) obj;
			
			// map the progress onto the choice items, clamped to the valid range
			int index = (bar.getProgress() * ci.choiceItems.length) / bar.getMax();
			if (index < 0) index = 0;
			if (index >= ci.choiceItems.length) index = ci.choiceItems.length - 1;
			
			return index;
		}
		return -1;
	}
	
	public String getSelectedChoiceLabel(){
		ContentObject obj = getSection().getObject(formItem.objectId);	
		
		if (obj instanceof ChoiceInput){
			ChoiceInput ci = (ChoiceInput) obj;
			
			if (inputView instanceof ProgressBar){
				ProgressBar bar = (ProgressBar) inputView;

				int selectedIndex = getSelectedChoiceIndex(bar);

				// The index is already clamped, so this range test guards only against a choice
				// list with no items.
				if ((selectedIndex >= 0) && (selectedIndex < ci.choiceItems.length)) return ci.choiceItems[selectedIndex].itemLabel;
				else 
					return null;
			} else {
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Also runs for setProgress calls made in code, such as from setFromAnswerPacket, which then
	 * mark the value as changed. valueChanged is set only when a value label exists, so SeekBar
	 * changes made in createItemView before the label is created are not flagged.
	 */
	public void onProgressChanged(SeekBar bar, int progress, boolean fromTouch){
		if (inputLabelView != null) {
			ContentObject obj = getSection().getObject(formItem.objectId);
			if (obj instanceof ChoiceInput) {
				// if we're hiding the value label, don't update it
                String positionString = obj.getProperty("slider-value-label-pos");
                // A hidden label stays empty, as createItemView left it.
                if (!"hide".equalsIgnoreCase(positionString)) {
				    inputLabelView.setText(getSelectedChoiceLabel());
				}
			} else if (obj instanceof TextInput) {
				inputLabelView.setText(""+getNumericAnswer());
			}
			Console.println("onProgressChange setting valueChanged");
			valueChanged = true;
		}
	}
	
	/**
	 * Tracking start and stop need no handling. The value is read on demand from the bar.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
		
	/**
	 * The body is empty, so disposing leaves the views and listeners in place.
	 */
	public void disposeItem(){
	}
	
	/**
	 * For ChoiceInput, a button that becomes checked unchecks every other compound button at both
	 * nesting levels, which keeps the row to a single selection. Each of those uncheck calls comes
	 * back here with isChecked false and only marks the value as changed. Multi-choice rows are
	 * not unchecked.
	 */
	public void onCheckedChanged(CompoundButton btn, boolean isChecked){

		if (isChecked){
			ContentObject obj = getSection().getObject(formItem.objectId);
			if (obj instanceof ChoiceInput){
				if (inputView instanceof ViewGroup){
					ViewGroup vg = (ViewGroup) inputView;

					for (int i = 0; i < vg.getChildCount(); i++){
						View v2 = vg.getChildAt(i);
						if (v2 instanceof CompoundButton){
							CompoundButton btn2 = (CompoundButton) v2;
							if (btn2 != btn) btn2.setChecked(false);
						}
						if (v2 instanceof ViewGroup){
							ViewGroup vg2 = (ViewGroup) v2;
							for (int k = 0; k < vg2.getChildCount(); k++){
								View v3 = vg2.getChildAt(k);
								if (v3 instanceof CompoundButton){
									CompoundButton btn3 = (CompoundButton) v3;
									if (btn3 != btn) btn3.setChecked(false);
								}
							}
						}
					}
				}
			}
		}
		// Every check change, checked or not, counts as a value change.
		Console.println("onCheckedChanged setting valueChanged");
		valueChanged = true;
	}
	
	/**
	 * Refreshes the value label when one exists. Unlike onProgressChanged, it does not set
	 * valueChanged.
	 */
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser){		
		if(inputLabelView != null) {
			ContentObject obj = getSection().getObject(formItem.objectId);
			if (obj instanceof ChoiceInput) {
				// if we're hiding the value label, don't update it
                String positionString = obj.getProperty("slider-value-label-pos");
                if (!"hide".equalsIgnoreCase(positionString)) {
                    inputLabelView.setText(getSelectedChoiceLabel());
                }
			} else if (obj instanceof TextInput) {
				inputLabelView.setText(getSelectedChoiceLabel());
			} else {
				inputLabelView.setText(getSelectedChoiceLabel());
			}
           
		}
	}
	
	/**
	 * The object used to build the view and its style class. An override set through
	 * setContentObject takes precedence over the section lookup by getItemObjectId.
	 */
	public ContentObject getItemObject(){
		if (contentObject!=null)
			return contentObject;
		else return getSection().getObject(formItem.getItemObjectId());
	}
	
	/**
	 * Returns "name=value" with both parts URL-encoded as UTF-8, or null when there is no answer.
	 * The name is the http-param-name property, defaulting to the item's object id; a name of "q
	 * 1" encodes as "q+1".
	 */
	public String getHTTPSubmitData() {
		AnswerPacket response = getAnswerPacket();
		if (response == null)
			return null;
		
		String value = response.asString();
		
		String key = formItem.getItemObjectId();
		String httpParamName = key;
		
		ContentObject obj = getItemObject();
		if (obj != null) {
			String tmp = obj.getPropertyString("http-param-name",key);
			httpParamName = tmp;
		}
		
		String submitData = null;
		try {
			submitData = URLEncoder.encode(httpParamName, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		
		return submitData;
	}
	
	/**
	 * Only edit texts are cleared. Other widgets keep their values.
	 */
	public void clearField(){
		if (inputView instanceof EditText){
			((EditText) inputView).setText("");
		}
	}
	
	public FormItem getFormItem() {
		return formItem;
	}
	
	public View getInputView() {
		return inputView;
	}
	
	/**
	 * True once a user-change callback fired after the last createItemView call.
	 */
	public boolean getValueChanged(){
		return valueChanged;
	}
	
	/**
	 * Must be set before the views are built for it to affect the widget chosen and the style
	 * class.
	 */
	public void setContentObject(ContentObject obj){
		this.contentObject = obj;
	}
}

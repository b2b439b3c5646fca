/*
 * Runs one screen of the app. It binds a displayable content object and its section, builds a
 * RelativeLayout root holding an optional title view, a content container and a bottom strip of
 * progress, banner and command views, and restyles those views from the object's style class.
 * create must run first, because nearly every method reads reactorSection and contentObject;
 * getView then builds the root once and caches it in controllerView. The appear and disappear
 * calls fire named hooks through the controller's hook manager, invoke property and style targets,
 * schedule a refresh timer and register the controller as a resource listener, so a loaded theme
 * or image triggers a restyle. Command buttons come from the object's parallel commandIds and
 * commandTargets arrays, and clicks send target strings to the section's invokeTarget.
 */
package com.dorvovik.ui.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.CountDownTimer;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvovik.Console;
import com.dorvovik.MidpResource;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.Script;
import com.dorvovik.StylingManager;
import com.dorvovik.content.CommandObject;
import com.dorvovik.content.CompositeTarget;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.StyleClass;
import com.dorvovik.net.XmlPacket;
import com.dorvovik.plugin.ResourceListener;
import com.dorvovik.ui.CommandHelper;
import com.dorvovik.ui.Insets;
import com.dorvovik.ui.ReactorButton;
import com.dorvovik.ui.ReactorUIController;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.UserInterface;
import com.dorvovik.ui.view.InlineTitleView;
import com.dorvovik.ui.view.NewTitleView;

import java.util.Collection;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Resource callbacks reach this controller only while it is registered, from the end of
 * viewWillAppear until the start of viewWillDisappear.
 */
public class Re4ctorViewController implements UserInterface, ResourceListener {
	/**
	 * Fallback color for body text and for the progress countdown when the style gives no color
	 * for them.
	 */
	public static final int DEFAULT_TEXT_COLOR = Color.BLACK;
	/**
	 * Set by create; every style lookup in this class goes through this section.
	 */
	protected ReactorSection reactorSection;
	/**
	 * Set by create and may be swapped by reloadObjectsInSection; several methods cast it to
	 * DisplayableObject without checking.
	 */
	protected ContentObject contentObject;

	//@TODO these should be moved.
	LinearLayout bottomViews = null;
	/**
	 * Built lazily by getContentView and then reused; revalidate and revalidateInfoBtn touch the
	 * container only when both this and contentContainer exist.
	 */
	protected View contentView = null;
	/**
	 * Read again on each info-button revalidation; the click listener reads this field when
	 * clicked, so it uses the latest value.
	 */
	private String infoClickTarget = null;
	private String titleButtonTarget = null;
	/**
	 * createRootView places at most one of the bar or the countdown text, and the bar wins when
	 * both exist.
	 */
	protected ProgressBar bottomProgressBar = null;
	protected TextView bottomProgressCountdown = null;
	/**
	 * Used by the "countdown" progress style; cancelled by viewWillDisappear and before a new
	 * countdown starts.
	 */
	protected CountDownTimer progressCountDown;
	/**
	 * Background thread that moves bottomProgressBar; replaced, and the old one cancelled, on each
	 * "bar" progress start.
	 */
	protected ProgressUpdateTask progressUpdateTask = null;
	/**
	 * Wraps the content view; its id anchors the info button's alignment rules.
	 */
	protected ViewGroup contentContainer = null;
	/**
	 * Null when setupCommands made no buttons, so the command styling and bottom-strip steps skip
	 * it.
	 */
	private View commandButtonView = null;
	/**
	 * Kept across revalidations while a banner image is styled, and dropped when the image goes
	 * away.
	 */
	private NewTitleView bannerView = null;
	private String bannerClickTarget = null;
	/**
	 * Cancelled and cleared by hideCurrentDialog, which viewWillDisappear calls last.
	 */
	private AlertDialog currentDialog = null;
	/**
	 * Set by createInlineTitleView so revalidate can restyle it later.
	 */
	private InlineTitleView inlineTitleView;
	/**
	 * Root of this screen; null until createRootView runs, and getView returns it once set.
	 */
	RelativeLayout controllerView = null;
	/**
	 * Null when createRootView decides no custom title bar is needed; revalidateCustomTitle then
	 * does nothing.
	 */
	NewTitleView titleView = null;
	private LinearLayout infoBtn = null;
	/**
	 * One-shot refresh task for the current appearance; cancelled and cleared on disappear.
	 */
	protected TimerTask refreshTask = null;

	/**
	 * Delegates so that ids from every controller come from one shared sequence and do not clash
	 * inside a RelativeLayout.
	 */
	public static int getNextUniqueViewId() {
		return ReactorUIController.getNextUniqueViewId();
	}

	/**
	 * Polls about every 100 ms and sets the bar to the elapsed milliseconds. startTimedProgress
	 * sets the bar's max to the duration, so 1500 ms into a 3000 ms run the bar is half full. When
	 * time runs out and the task was not cancelled, it invokes endTarget on this background
	 * thread.
	 */
	public class ProgressUpdateTask extends Thread {
		/**
		 * Set by cancel; it stops the end target from firing after the loop exits.
		 */
		boolean timer_cancelled = false;
		long startTime;
		int progressDuration;
		String endTarget;

		public ProgressUpdateTask(long startTime, int progressDuration,
				String endTarget) {
			super();
			this.startTime = startTime;
			this.progressDuration = progressDuration;
			this.endTarget = endTarget;
		}

		/**
		 * Any exception, an interrupt during sleep included, is logged and ends the run without
		 * invoking the end target.
		 */
		public void run() {
			try {
				// Rechecks the clock on each pass, so zeroing the fields in cancel ends the loop
				// within one sleep.
				while (System.currentTimeMillis() < startTime + progressDuration) {
					int progress = (int) (System.currentTimeMillis() - startTime);
					bottomProgressBar.setProgress(progress);
					Thread.sleep(100);
				}
				if (endTarget != null && timer_cancelled == false)
					invokeTarget(endTarget);
			} catch (Exception e) {
				Console.println("Could not perform progress update", e);
			}
		}

		/**
		 * With startTime and progressDuration at zero the loop bound becomes 0, which the current
		 * time always exceeds, so the thread exits at its next check and the flag keeps endTarget
		 * from running.
		 */
		public void cancel() {
			timer_cancelled = true;
			this.startTime = 0;
			this.progressDuration = 0;
		}
	}

	/**
	 * Called at the end of create, after the object and section are set; empty here.
	 */
	public void initController() {
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
	}

	/**
	 * Returning false reports the item as not handled, so Android passes it on.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		return false;
	}

	// This is not necessarily the view contentView of the view, just the
	// view that displays the content itself.
	public View createContentView() {
		// Placeholder content: an empty View sized by getContentViewLayoutParams.
		return new View(getContext());
	}

	/**
	 * The first call creates the view and applies the "enable-list-view-fading-edge" flag, default
	 * true; later calls return the cached view without reading the style again.
	 */
	public View getContentView() {
		if (contentView != null)
			return contentView;
		contentView = createContentView();
		boolean fadingEdge = getSection().getStyleFlag(
				"enable-list-view-fading-edge", getStyleClass(), true);
		contentView.setVerticalFadingEdgeEnabled(fadingEdge);
		return contentView;
	}

	/**
	 * Style flag, default false; inline titles apply only when currentScreenSupportsInlineTitle
	 * also returns true.
	 */
	public boolean hasInlineTitle() {
		return reactorSection.getStyleFlag("inline-title-flag", getStyleClass(),
				false);
	}
	
	/**
	 * True whenever "subtitle-text" is styled at all, even as an empty string.
	 */
	public boolean hasSubtitle() {
		return reactorSection.getStyleValue("subtitle-text", getStyleClass()) != null;
	}
	
	/**
	 * True when the object carries a "top-title" property, even an empty one.
	 */
	public boolean hasTopTitle() {
		return ((DisplayableObject) contentObject).getProperty("top-title") != null;
	}

	/**
	 * True when either "title-img" or "title-bkg-img" is a non-empty string; null and "" both
	 * count as absent.
	 */
	public boolean hasTitleImg() {
		String titleimg = reactorSection.getStyleValue("title-img",
				getStyleClass());
		String tbkg = reactorSection.getStyleValue("title-bkg-img",
				getStyleClass());
		if ((titleimg != null && titleimg.length() > 0)
				|| (tbkg != null && tbkg.length() > 0)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the application-wide instance rather than an activity, so views built here use the
	 * application context.
	 */
	public Context getContext() {
		return Re4ctorApplication.currentApp;
	}

	/**
	 * The timer argument is not stored; the fields are set before initController so that an
	 * override can read them.
	 */
	public void create(DisplayableObject displayableObject,
			ReactorSection reactorSection, Timer timer) {
		this.contentObject = displayableObject;
		this.reactorSection = reactorSection;
		initController();
	}

	/**
	 * Passes this controller as the caller so the section can act on the current screen.
	 */
	public void invokeTarget(String target) {
		reactorSection.invokeTarget(target, this);
	}

	public String invokeMethod(String method) {
		return null;
	}

	public boolean isDisposed() {
		return false;
	}

	/**
	 * Null when the bound object is missing or not displayable; getStyleClass relies on that.
	 */
	public DisplayableObject getDisplayableObject() {
		if (contentObject instanceof DisplayableObject)
			return (DisplayableObject) contentObject;
		return null;
	}

	/**
	 * Runs the raw objectTitle through the section's text compiler; null when there is no
	 * displayable object.
	 */
	public CharSequence getTitle() {
		if (contentObject == null)
			return null;
		if (contentObject instanceof DisplayableObject) {
			return getCompiledText(((DisplayableObject) contentObject)
					.objectTitle);
		}
		return null;
	}

	/**
	 * Same compile path as getTitle, but reads the object's "top-title" property.
	 */
	public CharSequence getTopTitle() {
		if (contentObject == null)
			return null;
		if (contentObject instanceof DisplayableObject) {
			return getCompiledText(((DisplayableObject) contentObject)
					.getProperty("top-title"));
		}
		return null;
	}
	
	/**
	 * Compiles "subtitle-text" from the style, not from the object; null when unstyled.
	 */
	public CharSequence getSubtitle() {
		String text = reactorSection.getStyleValue("subtitle-text",
				getStyleClass());
		if (text != null) {
			return getCompiledText(text);
		}
		return null;
	}
	
	/**
	 * Compiles "extra-text1" from the style; a non-empty result makes createRootView build a title
	 * view even when custom titles are off.
	 */
	public CharSequence getExtraText() {
		String text = reactorSection.getStyleValue("extra-text1",
				getStyleClass());
		if (text != null) {
			return getCompiledText(text);
		}
		return null;
	}

	/**
	 * Compiled titlePrefix; show-question-id places it in brackets before the title.
	 */
	public CharSequence getTitlePrefix() {
		if (contentObject == null)
			return null;
		if (contentObject instanceof DisplayableObject) {
			return getCompiledText(((DisplayableObject) contentObject)
					.titlePrefix);
		}
		return null;
	}

	/**
	 * "" when no displayable object is bound, so every style lookup then uses the empty class.
	 */
	public String getStyleClass() {
		DisplayableObject dobj = getDisplayableObject();
		if (dobj == null)
			return "";
		return dobj.getStyle();
	}

	/**
	 * Restyles every part from the current style class. The container gets "bkg-clr", default
	 * white, and "padding", default zero; with a "bkg-img" the background becomes a two-layer
	 * drawable with the color under the image. The content view is then made transparent so the
	 * container's background shows through. The command pane, custom title, banner, info button
	 * and inline title follow in that order.
	 */
	public void revalidate() {
		String styleClass = getStyleClass();
		if (contentView != null && contentContainer != null) {
			int bkgClr = reactorSection.getStyleColor("bkg-clr", styleClass,
					Color.WHITE);
			contentContainer.setBackgroundColor(bkgClr);
			Insets padding = reactorSection.getStyleInsets("padding",
					styleClass, Insets.zeroInsets());
			contentContainer.setPadding(padding.left(), padding.top(), padding
					.right(), padding.bottom());
			Drawable bgImg = reactorSection.getStyleDrawable("bkg-img",
					styleClass);
			// With no "bkg-img" only the plain color set above remains.
			if (bgImg != null) {
				// The raw "bkg-anchor" number, default 0, is mapped to an Android Gravity by
				// StyleClass before it is applied to the image.
				int bkgAnchor = StyleClass.anchorToGravity(reactorSection
						.getStyleInteger("bkg-anchor", styleClass, 0));
				if (bgImg instanceof BitmapDrawable) {
					((BitmapDrawable) bgImg).setGravity(bkgAnchor);
				}
				// Each frame of an AnimationDrawable is its own drawable, so each bitmap frame
				// gets the same gravity as a single image would.
				final boolean isAnim = bgImg instanceof AnimationDrawable;
				if (isAnim) {
					AnimationDrawable d = (AnimationDrawable) bgImg;
					for (int i = 0; i < d.getNumberOfFrames(); i++) {
						Drawable d2 = d.getFrame(i);
						if (d2 instanceof BitmapDrawable) {
							((BitmapDrawable) d2).setGravity(bkgAnchor);
						}
					}
				}
				// LayerDrawable draws index 0 first, so the color sits under the image and shows
				// through its transparent areas.
				ColorDrawable bkgColor = new ColorDrawable(bkgClr);
				LayerDrawable ld = new LayerDrawable(new Drawable[] { bkgColor,
						bgImg });
				contentContainer.setBackgroundDrawable(ld);
				if (isAnim) {
					final AnimationDrawable anim = (AnimationDrawable) bgImg;
					// post queues the start on the container's message queue, so it runs after
					// this method has set the new background.
					contentContainer.post(new Runnable() {
						public void run() {
							anim.start();
						}
					});
				}
			}
			// Color value 0 is fully transparent.
			contentView.setBackgroundColor(0);
		}
		// The pane gets "cmd-bkg-clr" first, and the per-button styling below is then layered on
		// top.
		if (commandButtonView != null) {
			commandButtonView.setBackgroundColor(getCommandBackgroundColor(styleClass));
			// Style takes precedence over the default theme
			if (commandButtonView instanceof LinearLayout) {
				LinearLayout commandPane = (LinearLayout) commandButtonView;
				setCommandButtonStyle(commandPane, styleClass);
			}
		}
		revalidateCustomTitle();
		revalidateBannerView();
		revalidateInfoBtn();
		if (inlineTitleView != null) {
			revalidateInlineTitleView(inlineTitleView);
		}
	}

	/**
	 * Reads the shared button colors, font and padding and applies them to every ReactorButton in
	 * the pane, then gives one left and one right button their own colors. An unstyled color
	 * lookup yields null, which the button methods receive as is.
	 */
	private void setCommandButtonStyle(LinearLayout commandPane, String styleClass) {
		Integer commandBkgClr = getSection().getStyleColor(
				"cmd-btn-bkg-clr", styleClass);
		Integer commandHlBkgClr = getSection().getStyleColor(
				"cmd-btn-bkg-clr-highlighted", styleClass);
		Integer commandBrdClr = getSection().getStyleColor(
				"cmd-btn-border-clr", styleClass);
		Integer leftBkgClr = getSection().getStyleColor(
				"cmd-bottomleft-bkg-clr", styleClass);
		Integer rightBkgClr = getSection().getStyleColor(
				"cmd-bottomright-bkg-clr", styleClass);
		Integer leftHlBkgClr = getSection().getStyleColor(
				"cmd-bottomleft-bkg-clr-highlighted", styleClass);
		Integer rightHlBkgClr = getSection().getStyleColor(
				"cmd-bottomright-bkg-clr-highlighted", styleClass);
		Integer commandTxtClr = getSection().getStyleColor(
				"cmd-txt-clr", styleClass);
		Integer hlTxtClr = getSection().getStyleColor(
				"cmd-txt-clr-highlighted", styleClass);
		Integer disabledClr = getSection().getStyleInteger(
				"cmd-btn-bkg-alpha-disabled", styleClass, -1);
		Integer disabledTxtClr = getSection().getStyleInteger(
				"cmd-txt-alpha-disabled", styleClass, -1);
		// -1 marks an unstyled alpha. Example: "cmd-btn-bkg-alpha-disabled" of 128 with the text
		// alpha unset gives 128 for both; with both unset both become null.
		if (disabledClr == -1)
			disabledClr = null;
		if (disabledTxtClr == -1)
			disabledTxtClr = disabledClr;
		boolean seenLeft = false;
		ReactorButton leftButton = null, rightButton = null;
		for (int i=0; i < commandPane.getChildCount(); i++) {
			View v = commandPane.getChildAt(i);
			if (v instanceof ReactorButton) {
				ReactorButton button = (ReactorButton)v;
				// A missing theme resource or theme surfaces as a NullPointerException in this
				// chain; it is logged and the style colors below are still applied.
				try{
					ReactorButton.applyTheme(button, getSection().getThemeResource().getTheme().objectId);
				}catch(NullPointerException e){
					Console.println("No theme found!");
				}
				button.applyButtonBackgroundAndBorderColors(commandBkgClr, commandHlBkgClr, disabledClr, commandBrdClr);
				button.applyButtonTextColors(commandTxtClr, hlTxtClr, disabledTxtClr);
				// With any left color styled, the first button becomes the left one. Each later
				// button is assigned as the right one when a right color is styled, so the last
				// button wins; with three buttons, button 0 is left, button 2 is right and button
				// 1 keeps only the shared colors.
				if ((leftBkgClr != null || leftHlBkgClr != null) && !seenLeft){
					seenLeft = true;
					leftButton = button;
				} else if (((rightBkgClr != null) || (rightHlBkgClr != null))){
					rightButton = button;
				}
				//Added to allow button to have text properties
				TextProperties btnFont = getSection().getStyleFont("btn-font", styleClass, null);
				if(btnFont != null){
					button.setTypeface(btnFont.getFontFace());
					button.setTextSize(btnFont.getPointSize());
				}
				Insets btnPad = getSection().getStyleInsets("btn-pad", styleClass, null);
				if(btnPad != null){
					button.setPadding(btnPad.left(), btnPad.top(), btnPad.right(), btnPad.bottom());
				}
			}
		}
		// Side colors apply only when two distinct buttons were found; without a left color every
		// button lands in the right slot and leftButton stays null.
		if (leftButton != null && rightButton != null && leftButton != rightButton){
			leftButton.applyButtonBackgroundColors(leftBkgClr, leftHlBkgClr, null);
			rightButton.applyButtonBackgroundColors(rightBkgClr, rightHlBkgClr, null);
		}
	}
	
	/**
	 * "cmd-bkg-clr", default white, colors both the command pane and the bottom strip that holds
	 * it.
	 */
	private int getCommandBackgroundColor(String styleClass) {
		return reactorSection.getStyleColor("cmd-bkg-clr",
				styleClass, Color.WHITE);
	}

	/**
	 * Acts only once the content view and container exist and "info-img" resolves to a drawable.
	 * The image becomes the background of a clickable LinearLayout placed at the container's
	 * bottom-right with 10-pixel margins.
	 */
	public void revalidateInfoBtn() {
		String styleClass = getStyleClass();
		if (contentView != null && contentContainer != null) {
			Drawable infoImg = reactorSection.getStyleDrawable(
					"info-img", styleClass);
			if (infoImg != null) {
				infoBtn = new LinearLayout(getContext());
				WindowManager.LayoutParams buttonParams = new WindowManager.LayoutParams();
				buttonParams.height = infoImg.getMinimumHeight();
				buttonParams.width = infoImg.getMinimumWidth();
				infoBtn.setBackgroundDrawable(infoImg);
				infoBtn.setLayoutParams(buttonParams);
				infoClickTarget = reactorSection.getStyleValue(
						"info-target", styleClass);
				// Clicks do nothing when the target is null or empty.
				infoBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (infoClickTarget != null
								&& infoClickTarget.length() > 0) {
							invokeTarget(infoClickTarget);
						}
					}
				});
				int width = ViewGroup.LayoutParams.WRAP_CONTENT;
					RelativeLayout.LayoutParams contentLp = new RelativeLayout.LayoutParams(
						width, width);
				// Both rules use the container's id as it stands at this call.
				contentLp.addRule(RelativeLayout.ALIGN_BOTTOM, contentContainer.getId());
				contentLp.addRule(RelativeLayout.ALIGN_RIGHT, contentContainer.getId());
				contentLp.setMargins(10, 10, 10, 10);
				controllerView.addView(infoBtn, contentLp);
			}
		}
	}
	
	/**
	 * "banner-ad-img" controls everything here: unset or empty hides any existing banner and drops
	 * the reference, so a later call with an image builds a fresh view. Otherwise the banner is
	 * reused or created, and its color, tile and centered image are restyled; createRootView adds
	 * it to the bottom strip.
	 */
	@SuppressWarnings("deprecation")
	public void revalidateBannerView() {
		String styleClass = getStyleClass();
		String bannerImg = reactorSection.getStyleValue("banner-ad-img",
				styleClass);
		String bannerBkgImg = reactorSection.getStyleValue("banner-ad-bkg-img",
				styleClass);
		bannerClickTarget = reactorSection.getStyleValue("banner-ad-target",
				styleClass);
		if (bannerImg == null || bannerImg.length() == 0) {
			if (bannerView != null) {
				bannerView.setVisibility(View.GONE);
			}
			bannerView = null;
			return;
		}
		if (bannerView != null) {
			bannerView.setVisibility(View.VISIBLE);
		}
		if (bannerView == null) {
			bannerView = new NewTitleView(getContext(), hasInlineTitle() && currentScreenSupportsInlineTitle(), hasTopTitle());
			// The listener reads bannerClickTarget at click time, and each revalidation refreshes
			// that field.
			bannerView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (bannerClickTarget != null
							&& bannerClickTarget.length() > 0) {
						invokeTarget(bannerClickTarget);
					}
				}
			});
		}
		// "bkg-clr" for the banner defaults to opaque black, not the white used for the container.
		bannerView.setTitleBackgroundColor(reactorSection.getStyleColor(
				"bkg-clr", styleClass, 0xff000000));
		bannerView.setBackgroundImageAnchor(3);
		// A null tile clears any tile left from an earlier style.
		if (bannerBkgImg != null && bannerBkgImg.length() != 0) {
			bannerView.setBackgroundTile(getSection()
					.getBitmapImage(bannerBkgImg));
		} else {
			bannerView.setBackgroundTile(null);
		}
		if (bannerImg != null && bannerImg.length() != 0) {
			Drawable d = getSection().getDrawable(bannerImg);
			if (d instanceof BitmapDrawable) {
				((BitmapDrawable) d).setGravity(Gravity.CENTER);
			}
			bannerView.setTitleImage(d);
		} else {
			bannerView.setTitleImage(null);
		}
	}
	
	/**
	 * Background color chain: "inline-title-bkg-clr", then "title-bkg-clr", then the literal
	 * default. A border with a shadow needs both colors styled; a border alone draws a 1-pixel
	 * border; a shadow color without a border color is not used.
	 */
	public void revalidateInlineTitleView(InlineTitleView view){
		int titleBkgClr = reactorSection.getStyleColor(
				"title-bkg-clr", getStyleClass(), 0xffffff);
		int inlineTitleBkgClr = reactorSection.getStyleColor(
				"inline-title-bkg-clr",getStyleClass(),titleBkgClr);
		Integer shadowClr = reactorSection.getStyleColor(
				"inline-title-shadow-clr",getStyleClass());
		Integer brdClr = reactorSection.getStyleColor(
				"inline-title-border-clr",getStyleClass());
		revalidateInlineTitleTextView(view.getTextView());
		// The subtitle view is restyled only when "subtitle-text" is styled; otherwise it keeps
		// its earlier state.
		if(hasSubtitle())
			revalidateInlineTitleSubtitle(view.getSubtitle());
		if(shadowClr != null && brdClr != null)
			StylingManager.createBorderWithShadow(view, brdClr, 1, 0, inlineTitleBkgClr, shadowClr, false);
		else if(brdClr != null)
			StylingManager.createBorder(view, brdClr, 1, 0, inlineTitleBkgClr);
		else
			view.setBackgroundColor(inlineTitleBkgClr);
	}
	
	/**
	 * getTitle() can return null when there is no displayable object, and a null title is then
	 * treated as empty. The blank-text visibility check runs after setText, so a blank title is hidden.
	 */
	public void revalidateInlineTitleTextView(TextView view){
		String styleClass = getStyleClass();
		ReactorSection s = getSection();
		CharSequence text = getTitle();
		CharSequence questionid = getTitlePrefix();
		if (text == null)
			text = "";
		// The prefix goes in brackets, so prefix "3" and title "Age" give "(3) Age".
		boolean showId = s.getStyleFlag("show-question-id", styleClass, false);
		if(showId){
			view.setText("(" + questionid + ") " + text);
		}else{
			view.setText(text);
		}
		// The check looks at the title alone, so a blank title hides the view even when a question
		// id would be shown.
		if (text == null || text.toString().trim().equals("")) {
			view.setVisibility(View.GONE);
			return;
		}
		// This value feeds only the default insets. A bottom padding of 12 with no
		// "inline-title-padding" gives (5,5,5,12), while a styled padding replaces all four sides.
		int bottomPad = s.getStyleInteger(
				"inline-title-bottom-padding", styleClass,5);
		Insets padding = reactorSection.getStyleInsets(
				"inline-title-padding",styleClass,new Insets(5,5,5,bottomPad));
		view.setPadding(padding.left(), padding.top(), padding.right(), padding.bottom());
		//Change the text font properties
		TextProperties titleFont = s.getStyleFont("title-font", styleClass);
		int titleColor = s.getStyleColor("title-txt-clr", styleClass,
				0xffffffff);
		TextProperties inlineFont = s.getStyleFont("inline-title-txt-font",
				styleClass, titleFont);
		inlineFont.setTextColor(s.getStyleColor("inline-title-txt-clr",
				styleClass, titleColor));
		inlineFont.setOnTextView(view);
		String align = s.getStyleString("inline-title-alignment",
				styleClass, "left");
		// Only "center", in any case, centers; every other value aligns to the left and top.
		if (align.equalsIgnoreCase("center")) {
			view.setGravity(Gravity.CENTER);
		} else {
			view.setGravity(Gravity.LEFT | Gravity.TOP);
		}
		view.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Padding defaults to 5 on each side. The font falls back from "subtitle-text-font" to the
	 * inline title font to "title-font", while the color goes from "subtitle-text-clr" straight to
	 * "title-txt-clr", skipping the inline title color.
	 */
	public void revalidateInlineTitleSubtitle(TextView view){
		String styleClass = getStyleClass();
		ReactorSection s = getSection();
		CharSequence text = getSubtitle();
		if (text == "") {
			view.setVisibility(View.GONE);
			return;
		}
		view.setText(text);
		Insets padding = reactorSection.getStyleInsets(
				"inline-title-padding",styleClass,new Insets(5,5,5,5));
		view.setPadding(padding.left(), padding.top(), padding.right(), padding.bottom());
		//Change the text font properties
		TextProperties titleFont = s.getStyleFont("title-font", styleClass);
		int titleColor = s.getStyleColor("title-txt-clr", styleClass,
				0xffffffff);
		TextProperties inlineFont = s.getStyleFont("inline-title-txt-font",
				styleClass, titleFont);
		inlineFont.setTextColor(s.getStyleColor("inline-title-txt-clr",
				styleClass, titleColor));
		TextProperties subFont = s.getStyleFont("subtitle-text-font",styleClass,inlineFont);
		subFont.setTextColor(s.getStyleColor("subtitle-text-clr", styleClass, titleColor));
		subFont.setOnTextView(view);
		view.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Keeps the new view in inlineTitleView so later revalidate calls restyle it; the unique id
	 * lets RelativeLayout rules refer to it.
	 */
	public InlineTitleView createInlineTitleView(){
		inlineTitleView = new InlineTitleView(getContext());
		inlineTitleView.setId(getNextUniqueViewId());
		revalidateInlineTitleView(inlineTitleView);
		return inlineTitleView;
	}
	
	/**
	 * Does nothing without a title view. The view is hidden only when the chosen text is empty, no
	 * "title-img" is styled and there is no extra text. Otherwise colors, fonts, text, icon,
	 * images, button, tile, anchor and padding are reapplied from the style and the view is shown.
	 */
	public void revalidateCustomTitle() {
		String styleClass = getStyleClass();
		if (titleView == null)
			return;
		CharSequence text;
		// A view built for a top title shows the object's "top-title" property instead of its main
		// title.
		if(titleView.hasTopTitle)
			text = getTopTitle();
		else
			text = getTitle();
		CharSequence infoText = getExtraText();
		CharSequence questionid = getTitlePrefix();
		// A null title is treated as empty.
		if (text == null)
			text = "";
		String imgResId = reactorSection.getStyleValue("title-img",
				styleClass);
		if (imgResId == null)
			imgResId = "";
		if (text.length() == 0 && imgResId.length() == 0 && infoText == null) {
			titleView.setVisibility(View.GONE);
		} else {
			// A shadow color switches the background to a border-with-shadow drawing; without one
			// the plain title color is set.
			int titleBkgClr = reactorSection.getStyleColor(
					"title-bkg-clr", getStyleClass(), 0x848284);
			int barBkgClr = reactorSection.getStyleColor(
					"title-bar-clr", getStyleClass(), Color.WHITE);
			Integer shadowClr = reactorSection.getStyleColor(
					"title-shadow-clr", getStyleClass());
			if (shadowClr != null) {
				StylingManager.createBorderWithShadow(titleView, 0, 0, 0, titleBkgClr, shadowClr, true);
			} else {
				titleView.setTitleBackgroundColor(titleBkgClr);
			}
			
			titleView.setBottomBarColor(barBkgClr);
			TextProperties titleFont = reactorSection.getStyleFont("title-font", styleClass);
			titleFont.setTextColor(reactorSection.getStyleColor(
					"title-txt-clr", getStyleClass(), 0xffffffff));
			titleView.setTextProperty(titleFont);
			// The extra text uses "extra-text1-font" when styled, else the title font; its color
			// is "extra-text1-clr" and defaults to the title's text color.
			TextProperties infoFont = reactorSection.getStyleFont("extra-text1-font", styleClass);
			if(infoFont != null){
				infoFont.setTextColor(reactorSection.getStyleColor(
						"extra-text1-clr", getStyleClass(), titleFont.textColor));
				titleView.setExtraTextProperty(infoFont);
			}else{
				titleFont.setTextColor(reactorSection.getStyleColor(
						"extra-text1-clr", getStyleClass(), titleFont.textColor));
				titleView.setExtraTextProperty(titleFont);
			}
			boolean showId = reactorSection.getStyleFlag("show-question-id", styleClass, false);
			if(showId){
				titleView.setText("(" +questionid + ") " + text, hasInlineTitle() && currentScreenSupportsInlineTitle());
			}else{
				titleView.setText(text, hasInlineTitle() && currentScreenSupportsInlineTitle());
			}
			if(infoText != null){
				titleView.setExtraText(infoText);
			}
			String align = getSection().getStyleString("title-txt-align", styleClass, "left");
			titleView.setTextAlignment(align);
			titleView.setExtraTextAlignment(align);
			String titleIcon = reactorSection.getStyleValue("title-icon", styleClass);
			if(titleIcon != null){
				Console.println("Getting title bitmap icon: " + titleIcon);
				titleView.setTitleIcon(getSection().getBitmapImage(titleIcon));
			}else{
				titleView.setTitleIcon(null);
			}
			if (imgResId.length() != 0) {
				Console.println("Getting title bitmap image: " + imgResId);
				// Here the anchor is mapped through StyleClass.anchorToGravity for the image's
				// gravity; further down the raw "title-bkg-anchor" number goes to the view
				// unchanged.
				int rawAnchor = reactorSection.getStyleInteger(
						"title-bkg-anchor", styleClass, 0);
				int anchor = StyleClass.anchorToGravity(rawAnchor);
				Drawable d = getSection().getDrawable(imgResId);
				if (d instanceof BitmapDrawable) {
					((BitmapDrawable) d).setGravity(anchor);
				}
				titleView.setTitleImage(getSection().getDrawable(imgResId));
			} else {
				titleView.setTitleImage(null);
			}
			String btnImgResId = reactorSection.getStyleValue("title-button-img",styleClass);
			// The click listener reads titleButtonTarget when clicked and ignores null or empty
			// values.
			if(btnImgResId != null){
				Console.println("Getting title button bitmap image: " + btnImgResId);
				titleView.setTitleButtonImage(getSection().getBitmapImage(btnImgResId));
				titleButtonTarget = reactorSection.getStyleValue("title-button-target", styleClass);
				titleView.titleButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (titleButtonTarget != null
								&& titleButtonTarget.length() > 0) {
							invokeTarget(titleButtonTarget);
						}
					}
				});
			}
			String layoutImg = reactorSection.getStyleValue("text-icon-layout-img", styleClass);
			if(layoutImg != null){
				titleView.getTextIconLayout().setBackgroundDrawable(getSection().getDrawable(layoutImg));
			}
			String bkgImg = reactorSection.getStyleValue("title-bkg-img", styleClass);
			// A null tile clears any tile set by an earlier style.
			if (bkgImg != null) {
				Console.println("Getting title tile bitmap: " + bkgImg);
				titleView.setBackgroundTile(getSection().getBitmapImage(bkgImg));
			} else {
				titleView.setBackgroundTile(null);
			}
			// When unstyled, the view's current anchor is passed back, so it keeps its existing
			// value.
			int rawTitleBkgAnchor = reactorSection.getStyleInteger(
					"title-bkg-anchor", styleClass, titleView.getBackgroundImageAnchor());
			titleView.setBackgroundImageAnchor(rawTitleBkgAnchor);
			// Title padding defaults to 5 on each side; the text-and-icon layout inside defaults
			// to no padding.
			Insets padding = reactorSection.getStyleInsets(
					"title-padding", styleClass, new Insets(5,5,5,5));
			titleView.setPadding(padding.left(), padding.top(), padding.right(), padding.bottom());
			padding = reactorSection.getStyleInsets("text-icon-layout-padding",styleClass,new Insets(0,0,0,0));
			titleView.getTextIconLayout().setPadding(padding.left(), padding.top(), padding.right(), padding.bottom());
			titleView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Same as viewWillAppear(true), so the activity title is set when custom titles are off.
	 */
	public void viewWillAppear() {
		viewWillAppear(true);
	}
	
	/**
	 * Second half of appearing; fires the "on-appeared" targets and hook.
	 */
	public void viewDidAppear() {
		onViewAppeared();
	}
	
	/**
	 * Order: refresh the options menu, fire the "viewWillAppear" hook with the object and section,
	 * restyle, set the activity title when custom titles are off, schedule the refresh, register
	 * for resources, then run onViewAppear.
	 */
	public void viewWillAppear(boolean createTitle) {
		// Asks the activity to rebuild its options menu for this screen; see the wrapper class
		// below.
		containerForAndroid11Method JellyBeanOnly = new containerForAndroid11Method();
		JellyBeanOnly.invalidate();
		Console.println("viewWillAppear() " + contentObject.getObjectId());
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("content_object", contentObject);
		params.put("section", reactorSection);
		reactorSection.getReactorController().getHookManager().throwHook(
				"viewWillAppear", params);
		revalidate();

		if (createTitle && ! Re4ctorApplication.currentApp.getRe4ctorConfig()
				.isCustomTitleEnabled())
		{
			// A null title becomes "" so the activity never receives null.
			CharSequence title = getTitle();
			if (title == null)
				title = "";
			ReactorController.reactorController.rootActivity.setTitle(title);
		}
		
		DisplayableObject dobj = getDisplayableObject();
		if(dobj != null){
			int refreshInterval = dobj.getPropertyInt("refresh-interval", 0);
			// Timer.schedule with a delay runs the task once. A "refresh-interval" of 5000 calls
			// refreshViewWithTimer on the UI thread about 5 s after appearing, unless
			// viewWillDisappear cancels it first.
			if(refreshInterval > 0){
				refreshTask = new TimerTask(){
					public void run() {
						reactorSection.getReactorController().getRootActivity().runOnUiThread(new Runnable(){
							public void run() {
								refreshViewWithTimer();
							}
						});
					}
				};
				reactorSection.getReactorController().getTimer().schedule(refreshTask, refreshInterval);
			}
		}
		
		// From here on resourceLoaded can restyle this screen; viewWillDisappear removes the
		// listener.
		ReactorController.reactorController.addResourceListener(this);
		onViewAppear();
	}

	public void viewScheduledToDisappear() {
		Console.println("viewScheduledToDisappear() "
				+ contentObject.getObjectId());
	}

	public void viewDidDisappear(){
		onViewDisappeared();
	}
	
	/**
	 * Unregisters from resources first so no restyle runs during teardown. It then fires the hook,
	 * stops the progress thread, countdown and refresh task, runs the "on-disappear" targets and
	 * cancels any open dialog.
	 */
	public void viewWillDisappear() {
		Console.println("viewWillDisappear() " + contentObject.getObjectId());
		ReactorController.reactorController.removeResourceListener(this);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("content_object", contentObject);
		params.put("section", reactorSection);
		reactorSection.getReactorController().getHookManager().throwHook(
				"viewWillDisappear", params);
		//reset progress scripts
		if(progressUpdateTask != null && progressUpdateTask.isAlive())
			progressUpdateTask.cancel();
		if(progressCountDown != null)
			progressCountDown.cancel();
		// A cancelled TimerTask cannot be scheduled again, so the field is cleared and each
		// appearance builds a new task.
		if(refreshTask != null){
			refreshTask.cancel();
			refreshTask = null;
		}
			
		onViewDisappear();
		hideCurrentDialog();
	}
	
	/**
	 * Runs after the view has gone: the "on-disappeared" targets first, then the hook with this
	 * controller as "view_controller".
	 */
	public void onViewDisappeared() {
		invokePropertyAndStyleTargets("on-disappeared");
		// Take any actions that should occur when a screen disappears.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("view_controller", this);
		reactorSection.getReactorController().getHookManager().throwHook(
				"onViewDisappeared", params);
	}

	/**
	 * Runs from viewWillDisappear, before the view goes: the "on-disappear" targets, then the
	 * hook.
	 */
	public void onViewDisappear() {
		invokePropertyAndStyleTargets("on-disappear");
		// Take any actions that should occur when a screen disappears.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("view_controller", this);
		reactorSection.getReactorController().getHookManager().throwHook(
				"onViewDisappear", params);
	}
	
	/**
	 * Runs from viewDidAppear: the "on-appeared" targets, then the hook.
	 */
	public void onViewAppeared(){
		invokePropertyAndStyleTargets("on-appeared");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("view_controller", this);
		reactorSection.getReactorController().getHookManager().throwHook(
				"onViewAppeared", params);
	}

	/**
	 * Runs at the end of viewWillAppear: the "on-appear" targets, then the hook.
	 */
	public void onViewAppear() {
		invokePropertyAndStyleTargets("on-appear");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("view_controller", this);
		reactorSection.getReactorController().getHookManager().throwHook(
				"onViewAppear", params);
	}

	/**
	 * Two independent lookups that may both fire: the object's property named propertyName, then
	 * the style value named propertyName plus "-target". For "on-appear" that is property
	 * "on-appear" and style "on-appear-target".
	 */
	public void invokePropertyAndStyleTargets(String propertyName) {
		String target = getObject().getProperty(propertyName);
		if (target != null) {
			invokeTarget(target);
		}
		target = reactorSection.getStyleString(
				propertyName + "-target", getStyleClass(), null);
		if (target != null) {
			invokeTarget(target);
		}

	}

	/**
	 * One resource can trigger several updates. Ids beginning with "__theme" cause a full restyle;
	 * ids equal to the styled "title-img", "bkg-img" or "info-img" refresh the title, everything,
	 * or the info button.
	 */
	public void resourceLoaded(MidpResource resource) {
		Console.println("resourceLoaded(" + resource.getResourceId() + ")");
		// If a theme was loaded, we should revalidate.
		if (resource.getResourceId().startsWith("__theme")) {
			revalidate();
		}
		// If this controller references the resource, revalidate any
		// necessary elements.
		String titleImg = reactorSection.getStyleValue("title-img",
				getStyleClass());
		if (titleImg != null && resource.getResourceId().equals(titleImg)) {
			revalidateCustomTitle();
		}
		String bkgImg = reactorSection.getStyleValue("bkg-img",
				getStyleClass());
		if (bkgImg != null && resource.getResourceId().equals(bkgImg)) {
			revalidate();
		}
		String infoImg = reactorSection.getStyleValue(
				"info-img", getStyleClass());
		if(infoImg != null && resource.getResourceId().equals(infoImg)){
			revalidateInfoBtn();
		}
	}

	public void resourceDownloadProgress(MidpResource resource, int progress,
			int maxProgress) {
	}

	public void resourceNotModified(MidpResource resource) {
		Console.println("resourceNotModified(" + resource.getResourceId() + ")");
	}

	/**
	 * Builds the root only on the first call, and the "loadView" hook fires only then; later calls
	 * return the cached root with no hook.
	 */
	public View getView() {
		if (controllerView != null) {
			return controllerView;
		}

		View createdView = createRootView();

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("view_controller", this);
		params.put("section", reactorSection);
		reactorSection.getReactorController().getHookManager().throwHook(
				"loadView", params);

		return createdView;
	}

	/**
	 * Returns the layout parameters of the result of getContentView().
	 * 
	 * Subclasses may override this to change the layout in a very specific way,
	 * for example -- update the margins to show a menu to the left or right.
	 */
	public FrameLayout.LayoutParams getContentViewLayoutParams() {
		return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Builds the root with no extra view at the top of the bottom strip.
	 */
	public View createRootView() {
		return createRootView(null);
	}

	/**
	 * Must return a ViewGroup, since createRootView adds the content view into it; subclasses can
	 * supply a different container here.
	 */
	protected ViewGroup createContentContainer() {
		return new FrameLayout(getContext());
	}

	/**
	 * setupCommands runs first so commandButtonView exists before the bottom strip is built. A
	 * title view is made when custom titles are on and the inline title is not in effect, or a
	 * title image or top title needs the bar. Non-empty extra text forces one in any case. The
	 * bottom strip stacks the optional rootView, then the progress view, banner and commands, and
	 * setViews places title, content and strip.
	 */
	public View createRootView(View rootView) {
		setupCommands();
		controllerView = new RelativeLayout(getContext());
		// Setup the title view
		if(shouldShowCustomTitle() && 
				(!(hasInlineTitle() && currentScreenSupportsInlineTitle()) || hasTitleImg() || hasTopTitle())){
			titleView = new NewTitleView(getContext(), hasInlineTitle() && currentScreenSupportsInlineTitle(), hasTopTitle());
			revalidateCustomTitle();
		}else{
			titleView = null;
		}
		CharSequence infoText = getExtraText();
		if(infoText != null && infoText.length() > 0){
			if(titleView == null){
				titleView = new NewTitleView(getContext(), hasInlineTitle() && currentScreenSupportsInlineTitle(), hasTopTitle());
				titleView.setExtraText(infoText);
				revalidateCustomTitle();
			}else{
				titleView.setExtraText(infoText);
				revalidateCustomTitle();
			}
		}		
		// Create the content
		contentContainer = createContentContainer();
		// The id lets revalidateInfoBtn align to the container; setViews later assigns another id
		// to it.
		contentContainer.setId(getNextUniqueViewId());
		contentContainer.addView(getContentView(), getContentViewLayoutParams());
		LinearLayout bottomView = new LinearLayout(getContext());
		// Have the bottom section expand to fill the space
		LinearLayout.LayoutParams bottomLayout = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		// Gravity.FILL lets each child of the strip stretch to the full width.
		bottomLayout.gravity = Gravity.FILL;
		
		// Add the bottom section
		bottomView.setOrientation(LinearLayout.VERTICAL);
		// The caller's extra view is always first in the vertical strip.
		if (rootView != null){
			bottomView.addView(rootView);
		}
		if (bottomProgressBar != null) {
			bottomView.addView(bottomProgressBar, bottomLayout);
		} else if (bottomProgressCountdown != null) {
			// Load all the settings
			TextProperties pt = reactorSection.getStyleFont(
					"progress-txt-font", getStyleClass(), new TextProperties());
			pt.setTextColor(reactorSection.getStyleColor(
					"progress-txt-clr", getStyleClass(), DEFAULT_TEXT_COLOR));
			pt.setOnTextView(bottomProgressCountdown);
			bottomProgressCountdown.setGravity(Gravity.CENTER_HORIZONTAL);
			bottomProgressCountdown.setPadding(10,10,10,10);
			bottomProgressCountdown.setBackgroundColor(reactorSection
					.getStyleColor("progress-bkg-clr", getStyleClass(),
							Color.YELLOW));
			// Add the countdown
			bottomView.addView(bottomProgressCountdown, bottomLayout);
		}
		// Add in the banner view if necessary
		revalidateBannerView(); // Force creation of banner view, if necessary
		// revalidateBannerView above creates the banner when "banner-ad-img" is styled; it is
		// added to the strip only here, at build time.
		if (bannerView != null) {
			bottomView.addView(bannerView, bottomLayout);
		}
		// Add in the command button view if necessary
		if (commandButtonView != null) {
			// The strip gets the command background color only when there are command buttons;
			// "cmd-item-margin" defaults to zero insets.
			bottomView.setBackgroundColor(getCommandBackgroundColor(getStyleClass()));
			Insets parentMargin = reactorSection.getStyleInsets("cmd-item-margin",
					getStyleClass(),Insets.zeroInsets());
			bottomLayout.setMargins(parentMargin.left(), parentMargin.top(), parentMargin.right(), parentMargin.bottom());
			bottomView.addView(commandButtonView, bottomLayout);
		}
		// The root's "bkg-clr", default white, shows behind all three parts.
		int rootColor = reactorSection.getStyleColor("bkg-clr",
				getStyleClass(), Color.WHITE);
		controllerView.setBackgroundColor(rootColor);
		// Add everything into the content
		bottomViews = bottomView;
		
		setViews(titleView, contentContainer, bottomView);
		
		// The "onclick" property makes the whole root clickable; its value is read once here, when
		// the view is built.
		if(contentObject.getProperty("onclick") != null ){
			final String onclick_target = contentObject.getProperty("onclick");
			controllerView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					invokeTarget(onclick_target);
				}
			});
		}
		return controllerView;
	}
	/**
	 * This method is used to select the views placement based on the input type,
	 * relative to each other.
	 * @param top
	 * @param middle
	 * @param bottom
	 */
	private void setViews(View top, View middle, View bottom){
		// Two arrangements. When the status bar is off and the screen is a single-input form or a
		// text input screen, title, content and strip stack top to bottom, with content at its own
		// height and 20 pixels of top padding on the strip. Otherwise the title is pinned to the
		// top, the strip to the bottom, and the content fills the space between.
		if(!Re4ctorApplication.currentApp.getRe4ctorConfig().isStatusBarEnabled() && ((this instanceof FormViewController && ((FormViewController)this).isSingleTextInput()) || this instanceof TextInputController)){
			if (top != null) {
				RelativeLayout.LayoutParams topLp = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				topLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				// Fresh ids are set before any rule reads getId, so the middle view's rules point
				// at the ids assigned here.
				top.setId(ReactorUIController.getNextUniqueViewId());
				controllerView.addView(top, topLp);
			}
			if(middle != null){
				RelativeLayout.LayoutParams contentLp = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				if(top != null)
					contentLp.addRule(RelativeLayout.BELOW, top.getId());
				// This replaces the id given to the container in createRootView; rules built
				// afterwards use the new id.
				middle.setId(ReactorUIController.getNextUniqueViewId());
				controllerView.addView(middle, contentLp);
			}
			if (bottom != null) {
				RelativeLayout.LayoutParams bottomLp = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				if(middle != null)
					bottomLp.addRule(RelativeLayout.BELOW, middle.getId());
				else if(top != null)
					bottomLp.addRule(RelativeLayout.BELOW, top.getId());
				bottom.setPadding(0, 20, 0, 0);
				controllerView.addView(bottom, bottomLp);
			}
		}else{
			if (top != null) {
				RelativeLayout.LayoutParams topLp = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				topLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				top.setId(ReactorUIController.getNextUniqueViewId());
				controllerView.addView(top, topLp);
			}
			// In this branch top and bottom get their ids before the middle view, whose BELOW and
			// ABOVE rules refer to both.
			if(bottom != null){
				RelativeLayout.LayoutParams bottomLp = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				bottomLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				bottom.setId(ReactorUIController.getNextUniqueViewId());
				controllerView.addView(bottom, bottomLp);
			}
			if(middle != null){
				RelativeLayout.LayoutParams contentLp = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);
				if(top != null)
					contentLp.addRule(RelativeLayout.BELOW, top.getId());
				if(bottom != null)
					contentLp.addRule(RelativeLayout.ABOVE, bottom.getId());
				middle.setId(ReactorUIController.getNextUniqueViewId());
				controllerView.addView(middle, contentLp);
			}
		}
	}

	/**
	 * Makes one ReactorButton per entry in commandIds whose object is a CommandObject, pairing it
	 * with commandTargets at the same index. The back command is skipped unless
	 * "show-back-command" is set, and getCommandDisplayMethod must return 1 for a button to be
	 * made. Orientation is horizontal only for the exact value "horizontal". Each call replaces
	 * commandButtonView, overwriting any view given to setCommandButtonView.
	 */
	public void setupCommands() {
		String styleClass = getStyleClass();
		CommandObject backCommand = CommandHelper
				.getBackCommandId(this);
		boolean standardBackOverride = getSection().getStyleFlag(
				"show-back-command", styleClass, false);
		LinearLayout layout = new LinearLayout(getContext());
		String commandLayout = getSection().getStyleString("command-layout",
				styleClass, "vertical");
		if (commandLayout.equals("horizontal")) {
			layout.setOrientation(LinearLayout.HORIZONTAL);
		} else {
			layout.setOrientation(LinearLayout.VERTICAL);
		}
		if (contentObject instanceof DisplayableObject) {
			final DisplayableObject dObj = (DisplayableObject) contentObject;
			if (dObj.commandIds.length > 0)
				for (int i = 0; i < dObj.commandIds.length; ++i) {
					ContentObject cObject = reactorSection
							.getObject(dObj.commandIds[i]);
					if (cObject instanceof CommandObject) {
						final CommandObject cmdObj = (CommandObject) cObject;
						if (cmdObj != backCommand || standardBackOverride) {
							String cmdTgt = dObj.commandTargets[i];
							if(getCommandDisplayMethod(cmdObj, cmdTgt) == 1){
								final String cmd_target = cmdTgt;
								ReactorButton button = new ReactorButton(
										getContext());
								button.setText(cmdObj.commandLabel);
								// The tag holds the CommandObject so getCommandButton can find the
								// button by command id.
								button.setTag(cmdObj);
								button.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										// The shared flag in the UI controller drops clicks that
										// arrive while another button click is being handled. The
										// finally block clears the flag even when a target throws,
										// and canClickButtonInUI can still veto the click.
										if (!getSection().getReactorController().uiController.getButtonClicked()) {
											try {
												getSection().getReactorController().uiController.setButtonClicked(true);
												if(getSection().getReactorController().uiController.canClickButtonInUI(Re4ctorViewController.this)){
													commandSelected(cmd_target);
												}
											} finally {
												getSection()
														.getReactorController().uiController
														.setButtonClicked(false);
											}
										}
									}
								});
								LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(
										ViewGroup.LayoutParams.FILL_PARENT,
										ViewGroup.LayoutParams.FILL_PARENT);
								buttonLayout.gravity = Gravity.FILL;
								// Every button gets the same weight, so they share the pane
								// equally: two horizontal buttons get half each, three get a third
								// each.
								buttonLayout.weight = 0.5f;
								layout.addView(button, buttonLayout);
							}
						}
					}
				}
		}
		// A null view, rather than an empty pane, tells revalidate and createRootView there are no
		// commands.
		if (layout.getChildCount() == 0) {
			commandButtonView = null;
		} else {
			commandButtonView = layout;
		}
	}

	/**
	 * Returns 1 for every command here, which setupCommands reads as "show as a button".
	 */
	public int getCommandDisplayMethod(CommandObject cmdObj, String cmdTarget){
		return 1;
	}
	
	/**
	 * Does nothing when no button carries that command id.
	 */
	public void setCommandEnabled(String commandId, boolean value) {
		Button button = getCommandButton(commandId);
		if (button != null) {
			button.setEnabled(value);
		}
	}

	/**
	 * GONE rather than INVISIBLE, so the pane's other buttons take over the space.
	 */
	public void setCommandVisible(String commandId, boolean value) {
		Button button = getCommandButton(commandId);
		if (button != null) {
			if (value) {
				button.setVisibility(View.VISIBLE);
			} else {
				button.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Applies to every command whose target contains the given target, not just the first.
	 */
	public void setCommandVisibleContainingTarget(String target, boolean value) {
		DisplayableObject dObj = (DisplayableObject) contentObject;
		for (int i = 0; i < dObj.commandIds.length; ++i) {
			if (doesTargetContainTarget(
					dObj.commandTargets[i], target, true)) {
				setCommandVisible(dObj.commandIds[i], value);
			}
		}
	}

	/**
	 * A match needs a Button child whose tag is a CommandObject with that objectId. A null id, or
	 * a command view that is not a ViewGroup, gives null.
	 */
	protected Button getCommandButton(String commandId) {
		if (commandId == null)
			return null;
		if (commandButtonView instanceof ViewGroup) {
			ViewGroup buttonLayout = (ViewGroup) commandButtonView;
			for (int i = 0; i < buttonLayout.getChildCount(); ++i) {
				Object tag = buttonLayout.getChildAt(i).getTag();
				if (buttonLayout.getChildAt(i) instanceof Button
						&& tag instanceof CommandObject) {
					if (((CommandObject) tag).objectId.equals(commandId)) {
						return (Button) buttonLayout.getChildAt(i);
					}
				}
			}
		}
		return null;
	}

	/**
	 * A target string can hold several targets split on spaces; "a b" invokes a, then b.
	 */
	public void commandSelected(String target) {
		String targetArray[] = ReactorController.splitString(target, " ");
		for(int i = 0; i < targetArray.length; i++){
			invokeTarget(targetArray[i]);
		}
	}

	/**
	 * Called whenever the default back button is clicked. By default this calls
	 * the appropriate back command if there is one.
	 * 
	 * It can be overriden by subclasses.
	 */
	public void backSelected() {
		CommandObject backCommand = CommandHelper
				.getBackCommandId(this);
		Console.println("Back selected!!");
		if (backCommand != null) {
			DisplayableObject dObject = getDisplayableObject();
			for (int i = 0; i < dObject.commandIds.length; ++i) {
				Console.println("Cmd: " + dObject.commandIds[i]);
				if (dObject.commandIds[i].equals(backCommand
						.objectId)) {
					invokeTarget(dObject.commandTargets[i]);
					return;
				}
			}
		}
	}

	public ReactorSection getSection() {
		return reactorSection;
	}

	public ContentObject getObject() {
		return contentObject;
	}

	/**
	 * Compilation is delegated to the section; the title, subtitle and extra-text getters all go
	 * through here.
	 */
	public CharSequence getCompiledText(String text) {
		return reactorSection.getCompiledText(text);
	}

	/**
	 * On an update to a displayable object, the UI controller builds a new controller for it and
	 * swaps it in for this one; other objects are ignored. The parameter hides the field of the
	 * same name.
	 */
	public void onContentObjectUpdate(ContentObject contentObject) {
		if (contentObject instanceof DisplayableObject) {
			Re4ctorViewController newController = (Re4ctorViewController) ReactorController.reactorController.uiController
					.createUI((DisplayableObject) contentObject,
							getSection());
			ReactorController.reactorController.uiController.replaceUI(this,
					newController);
		}
	}

	public void xmlMessage(XmlPacket packet) {

	}

	public void retainState(UserInterface userInterface) {
	}

	/**
	 * "progress-style" defaults to "bar"; any value other than "bar" or "countdown" does nothing.
	 * New progress views go in at index 0 of the bottom strip, above the rest. Before the root
	 * exists they are created but not added.
	 */
	public void startTimedProgress(final int duration,
			final String endTarget) {
		String progressStyle = reactorSection.getStyleString(
				"progress-style", getStyleClass(), "bar");
		if (progressStyle.equals("countdown")) {
			if (progressCountDown != null)
				progressCountDown.cancel();
			// Any old countdown text is removed, so repeated calls leave only one in the strip.
			if (bottomViews != null && bottomProgressCountdown != null)
				bottomViews.removeView(bottomProgressCountdown);
			bottomProgressCountdown = new TextView(getContext());
				if(bottomViews != null){
					LinearLayout.LayoutParams bottomLayout = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT);
					// Load all the settings
					TextProperties pt = reactorSection.getStyleFont(
							"progress-txt-font", getStyleClass(), new TextProperties());
					pt.setTextColor(reactorSection.getStyleColor(
							"progress-txt-clr", getStyleClass(), DEFAULT_TEXT_COLOR));
					pt.setOnTextView(bottomProgressCountdown);
					bottomProgressCountdown.setBackgroundColor(reactorSection
							.getStyleColor("progress-bkg-clr", getStyleClass(),
									Color.YELLOW));
					bottomProgressCountdown.setGravity(Gravity.CENTER_HORIZONTAL);
					bottomProgressCountdown.setPadding(10,10,10,10);
					// Add the countdown
					bottomViews.addView(bottomProgressCountdown,0,bottomLayout);
				}
				// Ticks every 1000 ms; seconds remaining use integer division, so 4500 ms shows
				// "Countdown : 4".
				progressCountDown = new CountDownTimer(duration,1000){
					public void onTick(long millisUntilFinished){
						bottomProgressCountdown.setText("Countdown : " + (millisUntilFinished/1000));
					}
					
					// Clearing the field afterwards means viewWillDisappear skips a finished
					// timer.
					public void onFinish(){
						if(endTarget != null){
							invokeTarget(endTarget);
						}
						progressCountDown = null;
					}
				};
				progressCountDown.start();
			}else if (progressStyle.equals("bar")) {
				// The bar is created and added only once and reused by later calls; its max is set
				// in milliseconds to match the thread's elapsed-time updates.
				if (bottomProgressBar == null) {
					bottomProgressBar = new ProgressBar(getContext(), null,
							android.R.attr.progressBarStyleHorizontal);
					bottomProgressBar.setIndeterminate(false);
					if(bottomViews != null){
						LinearLayout.LayoutParams bottomLayout = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT,
								ViewGroup.LayoutParams.FILL_PARENT);
						bottomLayout.gravity = Gravity.FILL;
						bottomViews.addView(bottomProgressBar,0,bottomLayout);
					}
				}
				bottomProgressBar.setMax(duration);
				bottomProgressBar.setProgress(0);
				long startTime = System.currentTimeMillis();
				// The old thread is stopped first so two threads never run the same bar or both
				// fire end targets.
				if (progressUpdateTask != null) {
					progressUpdateTask.cancel();
				}
				Console.println("Starting timed progress " + duration);
				progressUpdateTask = new ProgressUpdateTask(startTime, duration, endTarget);
				progressUpdateTask.start();
			}
	}
	
	public void uiAction(int actionType) {

	}

	/**
	 * Uses the full check, including the macro match against containingTarget.
	 */
	public boolean doesTargetContainTarget(String checkTarget,String containingTarget){
		return doesTargetContainTarget(checkTarget, containingTarget, true);
	}

	/**
	 * True when checkTarget refers to containingTarget through any of the following.
	 * Space-separated parts are tested one by one, so "a b" contains "b". Then come an exact
	 * match, a Script macro match (only when scanStructures is set), each parameter of a "ct"
	 * macro, and each target of a CompositeTarget object of that id. Every recursive call passes
	 * scanStructures down.
	 */
	public boolean doesTargetContainTarget(String checkTarget, String containingTarget, boolean scanStructures) {
		String[] splitString = ReactorController.splitString(checkTarget, " ");
		if(splitString.length > 1){
			for(int i=0; i < splitString.length; i++){
				if(doesTargetContainTarget(splitString[i], containingTarget, scanStructures)){
					return true;
				}
			}
			return false;
		}
		// Match the target directly against the object id
		if (checkTarget.equals(containingTarget)) {
			return true;
		}
		if (scanStructures && Script.isMacro(checkTarget, containingTarget)) {
			return true;
		}
		if (Script.isMacro(checkTarget, "ct")) {
			// Reads parameters by increasing index until Script.getParameter returns null,
			// recursing into each one.
			int parameterCount = 0;
			while (true) {
				String parameter = Script.getParameter(checkTarget,
						parameterCount++);
				if (parameter == null) {
					break;
				}

				if (doesTargetContainTarget(parameter, containingTarget,
						scanStructures)) {
					return true;
				}
			}
		}
		// Lastly, try to see if the checkTarget is a composite Target and
		// recurse
		ContentObject object = getSection().getObject(checkTarget);
		if (object instanceof CompositeTarget) {
			CompositeTarget ct = (CompositeTarget) object;
			String[] targets = ct.getTargets();
			for (int i = 0; i < targets.length; ++i) {
				if (doesTargetContainTarget(targets[i], containingTarget,
						scanStructures)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the id of the first command whose target contains the given target, or null when
	 * none does.
	 */
	public String getCommandIdContainingTarget(String target) {
		DisplayableObject dObj = (DisplayableObject) contentObject;
		for (int i = 0; i < dObj.commandIds.length; ++i) {
			if (doesTargetContainTarget(
					dObj.commandTargets[i], target, true)) {
				return dObj.commandIds[i];
			}
		}
		return null;
	}

	/**
	 * When no command matches, a null id reaches getCommandButton, which returns null.
	 */
	public Button getCommandButtonContainingTarget(String target) {
		return getCommandButton(getCommandIdContainingTarget(target));
	}
	
	/**
	 * setupCommands assigns commandButtonView when createRootView runs, so a view set before then
	 * is overwritten.
	 */
	public void setCommandButtonView(View commandBtn){
		commandButtonView = commandBtn;
	}

	/**
	 * Body text uses "txt-font", default a new TextProperties, colored by getTextColor.
	 */
	public TextProperties getTextFont() {
		TextProperties titleFont = reactorSection.getStyleFont("txt-font",
				getStyleClass(), new TextProperties());
		titleFont.setTextColor(getTextColor());
		return titleFont;
	}

	public int getTextColor() {
		return reactorSection.getStyleColor("txt-clr", getStyleClass(),
				DEFAULT_TEXT_COLOR);
	}
	
	public void setCurrentDialog(AlertDialog ad){
		currentDialog = ad;
	}

	/**
	 * Clearing the field after cancel makes a second call do nothing.
	 */
	public void hideCurrentDialog() {
		if (currentDialog != null) {
			currentDialog.cancel();
			currentDialog = null;
		}
	}

	/**
	 * Null means this controller has no sub-controllers.
	 */
	public Collection<Re4ctorViewController> getSubControllers() {
		return null;
	}

	@Deprecated
	public int getDisplayRotation() {
		return ReactorController.reactorController.rootActivity
				.getWindowManager().getDefaultDisplay().getOrientation();
	}

	public boolean shouldShowCustomTitle() {
		return Re4ctorApplication.currentApp.getRe4ctorConfig()
				.isCustomTitleEnabled();
	}

	
	/**
	 * Adopts the section's current object for the same id only when it is a different, displayable
	 * instance. Views are not rebuilt here.
	 */
	public void reloadObjectsInSection(){
		ContentObject newObject = reactorSection.getObject(contentObject.getObjectId());
		if((newObject != contentObject) && (newObject instanceof DisplayableObject)){
			contentObject = newObject;
		}
	}

	/**
	 * Empty here; the refresh task from viewWillAppear calls it on the UI thread.
	 */
	public void refreshViewWithTimer() {
	}
	
	public void checkInputMethod(){
		// Offer the input method picker when the style asks for it and a hardware keyboard is exposed
		int inputMethodSelectFlag = reactorSection.getStyleInteger("input-method-selection-flag", getStyleClass(), 0);
		// Only the exact value 1 acts; the default 0 and any other value do nothing.
		if(inputMethodSelectFlag == 1){
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if(imm != null){
				Configuration config = getContext().getResources().getConfiguration();
				if(config != null && config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO){
					imm.showInputMethodPicker();
				}
			}
		}
	}
	
	/**
	 * False here, so inline titles never apply and title views are built in their non-inline form.
	 */
	public boolean currentScreenSupportsInlineTitle() {
		return false;
	}
	
	public AlertDialog getCurrentDialog() {
		return currentDialog;
	}
	
	public InlineTitleView getInlineTitleView() {
		return inlineTitleView;
	}
	
	public NewTitleView getTitleView() {
		return titleView;
	}
	
	// Wraps invalidateOptionsMenu(), which is only available from API level 11.
	class containerForAndroid11Method{
		
		/**
		 * Asks the root activity held by the controller to rebuild its options menu.
		 */
		public void invalidate(){
			ReactorController.reactorController.getRootActivity().invalidateOptionsMenu();
		}
	}
}

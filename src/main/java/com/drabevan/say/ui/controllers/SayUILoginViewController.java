/*
 * Builds a scrollable login screen by inflating a layout into a ScrollView, styling each field,
 * button and link with colours, texts and flags read from the login model, and forwarding taps to
 * that model's actions. initViews reads loginModel and logoImage throughout, so the model
 * constructor assigns both before calling it. Focus on either text field schedules a delayed
 * scroll that relies on willLogoAndLoginbtnFit and isViewCompletelyVisible to choose a position.
 * viewWillDisappear drops field focus and hides the keyboard, and viewDidAppear fires a hook.
 */
package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.interfaces.SayUILoginInterface;
import com.dorvovik.Console;
import com.dorvovik.ReactorController;

import java.util.HashMap;
import java.util.Locale;

public class SayUILoginViewController extends SayUIViewController{

	private EditText username, password;
	private ImageView imgLogo;
	private View divider;
	private Button btnLogin;
	private TableLayout tableLayout;
	/**
	 * Source of every colour, text and visibility flag used in initViews, and receiver of the
	 * login, link, forgot-password and demo actions; getModel returns it.
	 */
	public SayUILoginInterface loginModel;
	/**
	 * Logo drawable passed at construction; initViews scales it before placing it in the logo
	 * ImageView.
	 */
	private Drawable logoImage;
	
	/**
	 * Both fields are assigned before initViews runs, because initViews reads them throughout.
	 */
	public SayUILoginViewController(Context context, SayUILoginInterface model, Drawable drawable) {
		super(context);
		loginModel = model;
		logoImage = drawable;
		initViews(context, null);
	}

	public SayUILoginViewController(Context context) {
        super(context);
        initViews(context, null);
    }

    public SayUILoginViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public SayUILoginViewController(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
    	// The inherited rootView becomes a new ScrollView; setFillViewport(true) below stretches
    	// content shorter than the viewport to its full height.
    	this.rootView = new ScrollView(context);

    	rootView.setBackgroundColor(loginModel.getColorForIdentifier("C10"));
		rootView.setVerticalFadingEdgeEnabled(false);
		((ScrollView) rootView).setFillViewport(true);
    	FrameLayout.LayoutParams rootLayoutParams = new FrameLayout.LayoutParams(
    			FrameLayout.LayoutParams.MATCH_PARENT,
    			FrameLayout.LayoutParams.MATCH_PARENT);
    	rootView.setLayoutParams(rootLayoutParams);
    	rootView.setPadding(0,0,0,0);
    	
    	// Passing rootView as the parent attaches the inflated layout inside the ScrollView, so
    	// the later findViewById calls find its children.
    	LayoutInflater.from(context).inflate(R.layout.say_ui_login_layout, rootView);
    
    	RelativeLayout loginHeaderLayout = (RelativeLayout)rootView.findViewById(R.id.login_container);
    	// Left padding uses the horizontal margin; top, right and bottom all use the vertical
    	// margin.
    	loginHeaderLayout.setPadding((int)context.getResources().getDimension(R.dimen.activity_horizontal_margin), (int)context.getResources().getDimension(R.dimen.activity_vertical_margin), (int)context.getResources().getDimension(R.dimen.activity_vertical_margin), (int)context.getResources().getDimension(R.dimen.activity_vertical_margin));
    	tableLayout = (TableLayout)rootView.findViewById(R.id.table_user);
    	setGradientColorsWithStroke(tableLayout, 1, BLACK_COLOR, WHITE_COLOR);
    	
    	imgLogo = (ImageView)rootView.findViewById(R.id.logo_image);
    	imgLogo.setImageDrawable(scaleLogoImage(logoImage, context));

    	username = (EditText)rootView.findViewById(R.id.username);
        password = (EditText)rootView.findViewById(R.id.password);
        setCustomFontForView(context, username);
        setCustomFontForView(context, password);
        username.setHintTextColor(loginModel.getColorForIdentifier("C3"));
        password.setHintTextColor(loginModel.getColorForIdentifier("C3"));
        username.setTextColor(BLACK_COLOR);
        password.setTextColor(BLACK_COLOR);
        username.setHint(loginModel.getTextForIdentifier("login.userid"));
        password.setHint(loginModel.getTextForIdentifier("login.password"));
        // The scroll decision runs 750 ms after focus, not at once, so positions are measured on a
        // later layout pass. If the logo through the login button fits in the viewport, the logo
        // is scrolled to the top; otherwise it scrolls to the table only when the button or table
        // is partly hidden.
        username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					rootView.postDelayed(new Runnable() {
	                    @Override
	                    public void run() {
	                    	if(willLogoAndLoginbtnFit())
                    			rootView.scrollTo(0, imgLogo.getTop());
                    		else
								if(!isViewCompletelyVisible(btnLogin) || !isViewCompletelyVisible(tableLayout))
									rootView.scrollTo(0, tableLayout.getTop());	                    		
	                    }
	                }, 750);
				}
				
			}
		});
        // Same logic as the user field, but the fallback adds password.getBottom(), which is
        // measured within its parent, so the view scrolls further down; with table top 400 and
        // password bottom 120 it scrolls to 520.
        password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					rootView.postDelayed(new Runnable() {
	                    @Override
	                    public void run() {
	                    	if(willLogoAndLoginbtnFit())
                    			rootView.scrollTo(0, imgLogo.getTop());
                    		else
								if(!isViewCompletelyVisible(btnLogin) || !isViewCompletelyVisible(tableLayout))
									rootView.scrollTo(0, tableLayout.getTop() + password.getBottom());
	                    }
	                }, 750);
				}
			}
		});
        setCursorColor(username, loginModel.getColorForIdentifier("C8"));
        setCursorColor(password, loginModel.getColorForIdentifier("C8"));
        divider = rootView.findViewById(R.id.divider);
        divider.setBackgroundColor(BLACK_COLOR);
    	TextView termsAndPrivacyText = (TextView)rootView.findViewById(R.id.terms_and_privacy);
    	termsAndPrivacyText.setTextColor(loginModel.getColorForIdentifier("C3"));
	    setCustomFontForView(context, termsAndPrivacyText);
	    // The terms text comes from an HTML-bearing string and is rendered with colour C3.
	    setTextViewHTML(termsAndPrivacyText, loginModel.getTextForIdentifierWithHtml("login.accept_terms_privacy"), loginModel.getColorForIdentifier("C3"));	    
	    
	    btnLogin = (Button)rootView.findViewById(R.id.login_btn);
	    btnLogin.setText(loginModel.getTextForIdentifier("login.button"));
	    btnLogin.setTextColor(loginModel.getColorForIdentifier("C6"));
	    // Shared listener; its onClick checks the view id, so only the login button triggers a
	    // login.
	    btnLogin.setOnClickListener(onButtonClickListener);
	    setCustomFontForView(context, btnLogin);
	    setGradientColorsWithShadow(btnLogin, loginModel.getColorForIdentifier("C1"), loginModel.getColorForIdentifier("C1"));
	    
	    TextView customLink = (TextView)rootView.findViewById(R.id.custom_link);
	    customLink.setTextColor(loginModel.getColorForIdentifier("C3"));
	    setCustomFontForView(context, customLink);
	    String customLinkStr = loginModel.getTextForIdentifier("login.custom_link");
	    SpannableString customLinkSpannableStr = new SpannableString(customLinkStr);
	    // The underline spans the whole string; an empty string gives a zero-length span.
	    customLinkSpannableStr.setSpan(new UnderlineSpan(), 0, customLinkStr.length(), 0);
	    customLink.setText(customLinkSpannableStr);
	    customLink.setOnClickListener((View v) -> {
				loginModel.customLink();
		});
	    // Defaults to true, so this link stays hidden unless the content object sets the property
	    // to false; the same holds for the second and third links.
	    if(loginModel.getContentObject().getBooleanProperty("hide-custom-link", true))
	    	customLink.setVisibility(View.GONE);
	    
	    TextView customLink2 = (TextView)rootView.findViewById(R.id.custom_link2);
	    customLink2.setTextColor(loginModel.getColorForIdentifier("C3"));
	    setCustomFontForView(context, customLink2);
	    String customLinkStr2 = loginModel.getTextForIdentifier("login.custom_link2");
	    SpannableString customLinkSpannableStr2 = new SpannableString(customLinkStr2);
	    customLinkSpannableStr2.setSpan(new UnderlineSpan(), 0, customLinkStr2.length(), 0);
	    customLink2.setText(customLinkSpannableStr2);
	    customLink2.setOnClickListener((View v) -> {
				loginModel.customLink2();
		});
	    if(loginModel.getContentObject().getBooleanProperty("hide-custom-link2", true))
	    	customLink2.setVisibility(View.GONE);
	    
	    TextView customLink3 = (TextView)rootView.findViewById(R.id.custom_link3);
	    customLink3.setTextColor(loginModel.getColorForIdentifier("C3"));
	    setCustomFontForView(context, customLink3);
	    String customLinkStr3 = loginModel.getTextForIdentifier("login.custom_link3");
	    SpannableString customLinkSpannableStr3 = new SpannableString(customLinkStr3);
	    customLinkSpannableStr3.setSpan(new UnderlineSpan(), 0, customLinkStr3.length(), 0);
	    customLink3.setText(customLinkSpannableStr3);
	    customLink3.setOnClickListener((View v) -> {
				loginModel.customLink3();
		});
	    if(loginModel.getContentObject().getBooleanProperty("hide-custom-link3", true))
	    	customLink3.setVisibility(View.GONE);
	    
	    TextView forgotPwd = (TextView)rootView.findViewById(R.id.forgot_pwd);
	    forgotPwd.setTextColor(loginModel.getColorForIdentifier("C3"));
	    setCustomFontForView(context, forgotPwd);
	    String linkHelpCentreStr = loginModel.getTextForIdentifier("login.link_help_centre");
	    SpannableString forgotPwdSpannableStr = new SpannableString(linkHelpCentreStr);
	    forgotPwdSpannableStr.setSpan(new UnderlineSpan(), 0, linkHelpCentreStr.length(), 0);
	    forgotPwd.setText(forgotPwdSpannableStr);
	    forgotPwd.setOnClickListener((View v) -> {
				loginModel.forgotPassword();
		});
	    // Hidden when its text is empty; the flag check that follows runs afterwards, so it can
	    // still hide a link that has text.
	    if(linkHelpCentreStr.equals(""))
	    	forgotPwd.setVisibility(View.GONE);
	    else
	    	forgotPwd.setVisibility(View.VISIBLE);
	    if(loginModel.getContentObject().getBooleanProperty("hide-forgot-password", false))
	    	forgotPwd.setVisibility(View.GONE);
	    
	    TextView demo = (TextView)rootView.findViewById(R.id.demo);
	    demo.setTextColor(loginModel.getColorForIdentifier("C3"));
	    setCustomFontForView(context, demo);
	    String demoStr = loginModel.getTextForIdentifier("login.button_demo_survey");
	    SpannableString demoSpannableStr = new SpannableString(demoStr);
	    demoSpannableStr.setSpan(new UnderlineSpan(), 0, demoStr.length(), 0);
	    demo.setText(demoSpannableStr);
	    demo.setOnClickListener((View v) -> {
					loginModel.openDemoSurvey();
			});
	    // Hidden for empty text or a panel app; the later hide-demo-link flag, default false, can
	    // hide it in any case.
	    if(demoStr.equals("") || loginModel.isPanelApp())
	    	demo.setVisibility(View.GONE);
	    else
	    	demo.setVisibility(View.VISIBLE);
	    if(loginModel.getContentObject().getBooleanProperty("hide-demo-link", false))
	    	demo.setVisibility(View.GONE);

        // Reads the manifest meta-data; when SHOW_BUILD is true it shows the version name, branch
        // (default "N/A") and build number (default "0") in the header. Any exception, such as a
        // missing package or null metaData, is caught and logged, and no build info is shown.
        try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			if(bundle.getBoolean("SHOW_BUILD", false)) {
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
				showBuild(pi.versionName, bundle.getString("UI_BRANCH", "N/A"), bundle.getString("UI_BUILD_NUMBER", "0"), context, loginHeaderLayout);
				Console.println("YAY");
			}
		} catch (Exception e) {
			Console.println("NAY");
		}
    }

	/**
	 * Only one field can hold focus at a time, hence the else-if; focus is cleared and the
	 * keyboard hidden using that field's window token.
	 */
	@Override
	public void viewWillDisappear(){
		super.viewWillDisappear();
		if(username.hasFocus()) {
			username.clearFocus();
			InputMethodManager imm = (InputMethodManager)loginModel.getCurrentApplication().
					getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(username.getWindowToken(), 0);
		}
		else if(password.hasFocus()) {
			password.clearFocus();
			InputMethodManager imm = (InputMethodManager)loginModel.getCurrentApplication().
					getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
		}
	}
	
	@Override
	public void viewDidAppear(){
		// The hook is fired with an empty payload map.
		HashMap<String, Object> objects = new HashMap<String, Object>();
    	ReactorController.reactorController.getHookManager().throwHook("sayUILoginViewDidAppear", objects);
	}
	
	/**
	 * The user id is lower-cased with Locale.ENGLISH, so the result does not depend on the device
	 * locale, and then trimmed; the password is passed exactly as typed.
	 */
	private View.OnClickListener onButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.login_btn)
				loginModel.login(username.getText().toString().toLowerCase(Locale.ENGLISH).trim(), password.getText().toString());
		}
	};

	/**
	 * Compares the vertical span from the logo's top to the button's bottom with the ScrollView's
	 * hit-rect height. For example, logo top 40 and button top 600 with height 80 give a span of
	 * 600; with a 700 px viewport the method returns true.
	 */
	public boolean willLogoAndLoginbtnFit() {
		Rect scrollBounds = new Rect();
		rootView.getHitRect(scrollBounds);
		float top = imgLogo.getTop();
		float bottom = btnLogin.getTop() + btnLogin.getHeight();
		// The span is truncated to a whole number before the comparison.
		float mHt = (int)(bottom - top);
		return (mHt < (scrollBounds.bottom-scrollBounds.top));
	}
	
	/**
	 * Shifts the ScrollView's hit rect by the current scroll offset and checks that the view's
	 * full vertical extent lies inside it. For example, a hit rect from 0 to 800 with scrollY 200
	 * covers 200 to 1000, so a view at y 300 with height 100 (300 to 400) counts as fully visible.
	 */
	public boolean isViewCompletelyVisible(View v) {
	    Rect scrollBounds = new Rect();
	    rootView.getHitRect(scrollBounds);
	    float top = v.getY();
	    float bottom =top + v.getHeight();
	    if (scrollBounds.top + rootView.getScrollY() <= top && scrollBounds.bottom + rootView.getScrollY() >= bottom) {
	        return true;//this View is visible on screen
	    } else {
	        return false;
	    }
	}
	
	/**
	 * Exposes the login model through the base class's generic interface type.
	 */
	@Override
	public SayUIInterface getModel() {
		return loginModel;
	}
	
}

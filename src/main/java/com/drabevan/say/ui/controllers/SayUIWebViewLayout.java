package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.drabevan.say.ui.contentmodels.SayUIWebViewReactorModel;
import com.drabevan.say.ui.items.SayUIWebViewBottomToolbar;
import com.drabevan.say.ui.items.SayUIWebViewTopToolbar;

/**
 * Root view of the web view screen: the top toolbar, the bottom toolbar and the WebView between
 * them. The toolbars pin themselves to the top and bottom with RelativeLayout rules.
 */
public class SayUIWebViewLayout extends RelativeLayout {

    private final SayUIWebViewController sayUIWebViewControl;
    private final SayUIWebViewReactorModel webViewModel;
    private WebView webView;

    public SayUIWebViewLayout(Context context, SayUIWebViewController sayUIWebViewControl) {
        super(context);
        this.sayUIWebViewControl = sayUIWebViewControl;
        this.webViewModel = (SayUIWebViewReactorModel) sayUIWebViewControl.getModel();
    }

    public void initViews() {
        Context context = getContext();
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        setBackgroundColor(webViewModel.getColorForIdentifier("C5"));

        SayUIWebViewTopToolbar topToolbar = new SayUIWebViewTopToolbar(context, webViewModel, sayUIWebViewControl);
        topToolbar.setId(SayUIViewController.generateViewId());
        addView(topToolbar);

        SayUIWebViewBottomToolbar bottomToolbar = new SayUIWebViewBottomToolbar(context, webViewModel, sayUIWebViewControl);
        bottomToolbar.setId(SayUIViewController.generateViewId());
        addView(bottomToolbar);

        webView = new WebView(context);
        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        webViewParams.addRule(RelativeLayout.BELOW, topToolbar.getId());
        webViewParams.addRule(RelativeLayout.ABOVE, bottomToolbar.getId());
        addView(webView, webViewParams);

        webView.setWebViewClient(new SayUIReactorWebViewClient(webViewModel.reactorSection, webViewModel.contentObject, topToolbar, bottomToolbar));
        webView.requestFocus(View.FOCUS_DOWN);

        // JavaScript and zoom are on only when their property is exactly "1".
        String enableJS = webViewModel.contentObject.getProperty("enable-javascript");
        webView.getSettings().setJavaScriptEnabled(enableJS != null && enableJS.equals("1"));

        String enableZoom = webViewModel.contentObject.getProperty("enable-zoom");
        boolean zoom = enableZoom != null && enableZoom.equals("1");
        webView.getSettings().setSupportZoom(zoom);
        webView.getSettings().setBuiltInZoomControls(zoom);

        webView.loadUrl(webViewModel.contentObject.getPropertyString("content-web-url", ""));
    }

    public WebView getWebView() {
        return webView;
    }
}

/*
 * Shows a web page from the content object's content-web-url property in a WebView, turning
 * JavaScript and zoom on only when enable-javascript or enable-zoom is exactly "1" and off
 * otherwise. Back and forward macros move through the page history; all other targets go to the
 * base controller.
 */
package com.dorvovik.ui.controller;

import android.view.View;
import android.webkit.WebView;

import com.dorvovik.Console;
import com.dorvovik.Script;

public class WebViewController extends Re4ctorViewController
{
    WebView webView;

    private static final String WEB_GO_BACK = "webgoback";
    private static final String WEB_GO_FORWARD = "webgoforward";

    public View createContentView() {
        webView = new WebView(getSection().getReactorController().getRootActivity());
        // A missing URL property yields an empty string, which is still passed to loadUrl.
        String url = getObject().getPropertyString("content-web-url", "");

        webView.loadUrl(url);
        webView.setWebViewClient(new ReactorWebViewClient(getSection(), getObject()));
        webView.requestFocus(View.FOCUS_DOWN);
        String enableJS = getObject().getProperty("enable-javascript");
        if (enableJS != null && enableJS.equals("1")) {
            webView.getSettings().setJavaScriptEnabled(true);
        }
        else
        {
            webView.getSettings().setJavaScriptEnabled(false);
        }
        
        String enableZoom = getObject().getProperty("enable-zoom");
        if (enableZoom != null && enableZoom.equals("1"))
        {
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
        }
        else
        {
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setBuiltInZoomControls(false);
        }
        return webView;
    }

    public void invokeTarget(String target) {
        // Script.isMacro decides whether the target names one of the two navigation macros; only
        // those are handled here.
        if (Script.isMacro(target, WEB_GO_BACK)) {
            goBack();
        } else if (Script.isMacro(target, WEB_GO_FORWARD)) {
            goForward();
        } else {
            super.invokeTarget(target);
        }
    }

    public void goBack() {
        // With no history in that direction, the command only logs a message, so going back from
        // the first page does nothing.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            Console.println("No back history item, can't go back!");
        }
    }

    public void goForward() {
        if (webView.canGoForward()) {
            webView.goForward();
        } else {
            Console.println("No forward history item, can't go forward!");
        }
    }
}

/*
 * Tracks a WebView's page loads for a reactor section: a page start marks the shared web-view
 * buttons inactive and shows loading on both toolbars, and a page finish reverses this. On finish,
 * the URL is checked against the comma-separated finish criteria from the content object; the
 * first match invokes the configured finish target, or "__back" when none is set.
 */
package com.drabevan.say.ui.controllers;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drabevan.say.ui.items.SayUIWebViewBottomToolbar;
import com.drabevan.say.ui.items.SayUIWebViewTopToolbar;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ContentObject;

/**
 * Provide web page callbacks and detect completion
 *
 */
class SayUIReactorWebViewClient extends WebViewClient
{
	ContentObject  contentObject;
    ReactorSection reactorSection;
	String         onFinishTarget;    //target id upon completion
	String[]       finishCriteria;
	private SayUIWebViewTopToolbar topToolbar;
	private SayUIWebViewBottomToolbar bottomToolbar;

	public SayUIReactorWebViewClient(ReactorSection reactorSection, ContentObject contentObject, SayUIWebViewTopToolbar topToolbar, SayUIWebViewBottomToolbar bottomToolbar)
	{
		this.reactorSection    = reactorSection;
		this.contentObject     = contentObject;
		this.topToolbar = topToolbar;
		this.bottomToolbar = bottomToolbar;

		// An empty property splits to a single empty string, which onPageFinished skips, so no URL
		// ever matches.
		finishCriteria = contentObject.getPropertyString("content-web-finish-criteria","").split(",");
        onFinishTarget         = contentObject.getPropertyString("content-web-on-finish","");
	}
    
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// Shared with SayUIWebViewController, so toolbar buttons react only while no page is
		// loading.
		synchronized (SayUIWebViewController.webViewButtonsActive) {
			SayUIWebViewController.webViewButtonsActive = false;
		}
		this.topToolbar.setLoading(true);

		this.bottomToolbar.setLoading(true);
	}

	public void onPageStarted(WebView view, String url) {}

	@Override
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event)
	{
		return super.shouldOverrideKeyEvent(view, event);

	}
	
	@Override
    public void onPageFinished(WebView view, String url) 
    {
		synchronized (SayUIWebViewController.webViewButtonsActive){
		    SayUIWebViewController.webViewButtonsActive = true;
		}
		this.topToolbar.setLoading(false);
		this.bottomToolbar.setLoading(false);
    	// Criteria are plain substring checks against the full URL, and only the first match
    	// triggers the target.
    	for(int i=0;i<finishCriteria.length;i++)
	    	if(!finishCriteria[i].equals("") && url.contains(finishCriteria[i]))
	    	{
	    		runEndTarget();
	    		return;
	    	}
    }
    @Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) 
    {
    	//return false to let the webview load it normally
    	return false;
    }
	
	private void runEndTarget()
	{
		if(!onFinishTarget.equals(""))
		    reactorSection.invokeTarget(onFinishTarget);
		else
			reactorSection.invokeTarget("__back");
			
	}

}

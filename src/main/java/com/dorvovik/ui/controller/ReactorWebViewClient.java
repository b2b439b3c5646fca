/*
 * Watches finished page loads in a WebView and, when the URL contains any configured marker,
 * invokes a section target. Markers come from the comma-separated "content-web-finish-criteria"
 * property; the target comes from "content-web-on-finish", or "__back" when that property is
 * empty.
 */
package com.dorvovik.ui.controller;

import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorvovik.Console;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ContentObject;

class ReactorWebViewClient extends WebViewClient {

	ReactorSection reactorSection;
	ContentObject contentObject;
	String[] finishCriteria;
	String onFinishTarget;
	 
	public ReactorWebViewClient(ReactorSection section, ContentObject contentObject) {
		this.reactorSection = section;
		this.contentObject = contentObject;
		// "done,ok" gives ["done","ok"]; an empty property gives one empty entry, which
		// onPageFinished skips.
		this.finishCriteria = contentObject.getPropertyString("content-web-finish-criteria","").split(",");
		this.onFinishTarget = contentObject.getPropertyString("content-web-on-finish","");
	}
	

	public boolean shouldOverrideKeyEvent(WebView wv, KeyEvent ke) {
		return super.shouldOverrideKeyEvent (wv, ke);
	}
	
	    public void onPageStarted(WebView view, String url) {
	        Console.println("onPageStarted: "+url);
	        
	        return;
	    }
	    
	    
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        // Returning false lets the WebView load every URL itself.
	        return false;
	    }

	    @Override
	    public void onPageFinished(WebView view, String url) {
	    	// The first matching marker fires the target once, then the loop stops.
	    	for (int i = 0; i < finishCriteria.length; i++) {
	    		if (!finishCriteria[i].equals("") && url.contains(finishCriteria[i])) {
	    			runEndTarget();
	    			return;
	    		}
	    	}
	    }


	private void runEndTarget() {
		if (!onFinishTarget.equals("")) {
			reactorSection.invokeTarget(onFinishTarget);
		} else {
			reactorSection.invokeTarget("__back");
		}
	}
	    
	    
}

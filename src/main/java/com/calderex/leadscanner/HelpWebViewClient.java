/*
 * Hides the given button, removing it from the layout, when the web view reports that a page has
 * finished loading. This happens for each finished load.
 */
package com.calderex.leadscanner;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

class HelpWebViewClient extends WebViewClient {
	
	@SuppressWarnings("unused")
	final UIHelpActivity activity;
	final Button button;


	HelpWebViewClient(UIHelpActivity activity, Button button) {
		this.activity = activity;
		this.button = button;
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		button.setVisibility(View.GONE);
	}


}

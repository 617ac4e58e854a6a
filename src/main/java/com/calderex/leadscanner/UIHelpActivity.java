/*
 * Shows help content in a WebView and gives the tab bar's navigation actions. onCreate reads the
 * locked flag from the intent extras, scales the WebView's default font, and then loads either the
 * reader HTML URL or an inline error page. The back key and the back button only step back through
 * the WebView history. The browse button stays visible only when the config state is
 * CONFIG_COMPLETE.
 */
package com.calderex.leadscanner;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

public class UIHelpActivity extends UiMbr2Activity {

	private WebView helpWebView;
	/**
	 * Set from the "MARVEL_LOCKED" extra in onCreate, false when the extra is absent, and passed
	 * on by startScan and toHome.
	 */
	private boolean locked = false;

	private void updateBrowseButton() {
		ConfigState configurationStatus = settings.getConfigState();
		
		// CONFIG_COMPLETE leaves the browse button as the layout has it; every other listed state,
		// and any unlisted one, hides it.
		switch (configurationStatus) {
		case CONFIG_UNKNOWN_DEVICE:
		case CONFIG_EMPTY:
		case CONFIG_INVALID:
		case CONFIG_SHOW_ASSIGNED:
		case CONFIG_SHOW:
			findViewById(R.id.ui_browse_button).setVisibility(View.INVISIBLE);
			break;
		case CONFIG_COMPLETE:
			break;

		default:
			Log.e(tag, "doStatusHelpModifications(): unknown Configuration Status!!: \"" + configurationStatus
					+ "\"");
			findViewById(R.id.ui_browse_button).setVisibility(View.INVISIBLE);
			break;
		}
	}

	@Override
	public void applyDimensions() {
		UIUtil.applyLayoutSizes(this);
		
		// A local lookup is needed because onCreate calls applyDimensions before it assigns the
		// helpWebView field, which is still null at that point.
		final WebView helpWebView = (WebView) findViewById(R.id.ui_help_web_view);
		helpWebView.setFadingEdgeLength((int) DimensionLoader.fadingEdgeLength);

		final Button back = (Button) findViewById(R.id.ui_back_button);
		back.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.helpBackButtonTextSize);
	}
	
	public void backHelp(View view) {
		if (helpWebView.canGoBack()) {
			helpWebView.goBack();
		}
	}
	
	@Override
	public boolean handleMessage(final Message msg) {

		boolean isHandled;

		// Returning false for any message other than 30 reports it as not handled here.
		switch (msg.what) {


		case 30:

			UIUtil.updateNotificationBox(this);
			
			// We have handled it
			isHandled = true;
			break;

		default:

			// Not handled here
			isHandled = false;
			break;

		}

		return isHandled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {

		// Only request code 14 is routed to UIUtil.handleUIScan; any other code is just logged.
		case 14:

			UIUtil.handleUIScan(this, requestCode, resultCode, data);
			break;

		default:

			Log.e(tag, "Unknown requestCode:" + requestCode + " !!");
			break;
		}

	}

	/**
	 * Without WebView history the key does nothing, so back never closes this activity from here.
	 */
	@Override
	public void onBackPressed() {
		
		if (helpWebView.canGoBack()) {
			helpWebView.goBack();
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ui_help);

		UIUtil.applyMainButtonText(this);
		applyDimensions();

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			locked = extras.getBoolean("MARVEL_LOCKED", false);
		}

		// Highlight on this tab
		final Button tabHelp = (Button) findViewById(R.id.ui_help_button);
		// Disabling the current tab's button marks it as the selected tab; toHelp is empty for the
		// same reason.
		tabHelp.setEnabled(false);

		final Button back = (Button) findViewById(R.id.ui_back_button);
		back.setText(settings.getLocalized("UI_back_button"));

		UIUtil.updateScanButton(this);

		helpWebView = (WebView) findViewById(R.id.ui_help_web_view);
		helpWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null); 
		
		helpWebView.setWebViewClient(new HelpWebViewClient(this, back));

		// Scale the default font size
		int defaultFontSize = helpWebView.getSettings().getDefaultFontSize();

		// The font scale is the stored correction factor, multiplied by DimensionLoader's scale
		// when that differs from 1.0.
		float chosenFontScale = CameraSettings.getDimensionCorrectionFactor();

		if (DimensionLoader.getScale() != 1.0f) {
			chosenFontScale *= DimensionLoader.getScale();
			Log.e(tag, "Adding crap factor to WebView text scale");
		}

		WebSettings webSettings = helpWebView.getSettings();
		// Adding 0.5 before the int cast rounds to the nearest size, e.g. 16 * 1.1 = 17.6, plus
		// 0.5 is 18.1, giving 18.
		webSettings.setDefaultFontSize((int) ((defaultFontSize * chosenFontScale) + 0.5));

		Utils.logInfo(tag, "WebView text scale: " + defaultFontSize + " -> " + webSettings.getDefaultFontSize());

		helpWebView.setInitialScale(0);
		WebSettings settings = helpWebView.getSettings();
		settings.setBuiltInZoomControls(true);
		settings.setUseWideViewPort(false);
		settings.setDisplayZoomControls(false);
		settings.setLoadWithOverviewMode(true);
		settings.setSupportZoom(true);

		
		
		
		// UTF-8 - all special characters in one place
		helpWebView.getSettings().setDefaultTextEncodingName("UTF-8");

		// Load help content
		final String helpUrl = this.settings.getReaderHtml();
		
		// With no reader HTML URL, an inline red notice is shown instead of loading a page.
		if (helpUrl != null) {
			
			helpWebView.loadUrl(helpUrl);			
			
		} else {

			// No help resource available
			helpWebView.loadData("<h2><span style=\"color:red\">Help resource not found. Sorry...</span></h2>",
					"text/html", "UTF-8");
		}
		
		helpWebView.setOnLongClickListener(new HelpLongClickListener(this));		
		
		updateBrowseButton();
	}

	@Override
	public void onResume() {
		super.onResume();
		UIUtil.updateNotificationBox(this);
	}

	public void startScan(View view) {
		
		UIUtil.toUIScanner(this, locked);
		
	}
	
	public void toBrowse(View view) {
		
		UIUtil.toBrowse(this);
		
	}

	public void toHelp(View view) {
	}

	public void toHome(View view) {
		
		UIUtil.toHome(this, locked);
		
	}
}

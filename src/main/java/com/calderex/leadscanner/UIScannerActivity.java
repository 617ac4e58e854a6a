/*
 * Runs the scanning screen. onResume opens the camera through UICamera, attaches its preview,
 * decides whether the "Scanning" text and the live info box show, and creates a fresh
 * ScannerHandler. onPause releases the camera, stops the handler synchronously and finishes with
 * RESULT_CANCELED unless cancelScan already finished. A MARVEL_LOCKED extra switches on a look
 * that hides browse and recolours the root, and any config state other than complete hides help
 * and browse. The navigation handlers pass the locked flag on and send a cancellation
 * notification.
 */
package com.calderex.leadscanner;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class UIScannerActivity extends UiMbr2Activity {
    
	private Handler scanHandler = null;
    Handler uiHandler = null;

    TextView scanningText;
    LinearLayout liveInfoBox;
    TextView liveInfoText;
    /**
     * Set by cancelScan so that the onPause following its finish does not finish a second time;
     * onCreate resets it.
     */
    boolean cancelled = false;
    
    /**
     * Taken from the MARVEL_LOCKED extra and false when it is absent; it is passed on to scan,
     * help and home navigation.
     */
    private boolean marvelLocked = false;
	
    
    private void applyMarvelLockLook() {
    	((Button) findViewById(R.id.ui_browse_button)).setVisibility(View.INVISIBLE); // hide the browse button in the locked variant
        ((RelativeLayout) findViewById(R.id.ui_scanner_root)).setBackgroundColor(
        		BaseApplication.getColorCompat(getApplicationContext(), R.color.marvel_lock_root_background)); // use different background color
        
        Utils.logInfo(tag, "doMarvelLockScannerModifications(): set-up Marvel Lock look!!!");
    }
    
    
    /**
     * Every state except CONFIG_COMPLETE hides the help and browse buttons, including unexpected
     * values that reach the default case.
     */
    private void applyConfigurationStatus() {
    	
    	final ConfigState status = settings.getConfigState();
    	
    	switch(status) {
    		case CONFIG_UNKNOWN_DEVICE:
    		case CONFIG_EMPTY:
    		case CONFIG_INVALID:
	    		case CONFIG_SHOW_ASSIGNED:
	    		case CONFIG_SHOW:
    			((Button) findViewById(R.id.ui_help_button)).setVisibility(View.INVISIBLE);  // drop give help button
    			((Button) findViewById(R.id.ui_browse_button)).setVisibility(View.INVISIBLE);  // drop the browse button
    			
    			break;
    		case CONFIG_COMPLETE:
    			break; // don't do anything
    		default:
    			Log.e(tag, "doConfigurationStatusScannerModifications(): unknown Configuration Status!!: \"" + status + "\"");
    			((Button) findViewById(R.id.ui_help_button)).setVisibility(View.INVISIBLE);  // drop give help button
    			((Button) findViewById(R.id.ui_browse_button)).setVisibility(View.INVISIBLE);  // drop the browse button
    			break;
    	}
    }
    
    
    @Override
    protected void applyDimensions() {
    	UIUtil.applyLayoutSizes(this);
    	
	    ((TextView) findViewById(R.id.ui_scanning_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.scanningTextSize);
		
		Button cancelButton = (Button) findViewById(R.id.ui_cancel_button);
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.scanCancelButtonTextSize);
	}
     
    
    /**
     * Null before the first onResume and again after onPause clears it, so callers have to allow
     * for null.
     */
    public Handler getScanHandler() {
        return scanHandler;
    }
    
    
    public void cancelScan(final View view) {
    	// Clears the one-shot preview and sets the flag before finishing, so onPause sees
    	// cancelled as true.
    	UICamera.clearOneShotPreview();
        Log.d(tag, "ui_cancelScan() invoked!");
        cancelled = true;
        finishWithResult(Activity.RESULT_CANCELED);
    }
   
    
    @Override
    public boolean handleMessage(final Message message) {
    	
    	boolean handled = false;
    	
    	switch (message.what) {
			case 30:
				UIUtil.updateNotificationBox(this);
				handled = true;
				break;
			default:
				break;
		}
		return handled;
	}
    
    
    @Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// No request code is handled here; every result is only logged.
		Log.e(tag, "Unknown requestCode:" + requestCode + " !!");
	}
    
    
    @Override
	public void onBackPressed() {
		finishWithResult(Activity.RESULT_CANCELED);
	}
    
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
    	
      super.onCreate(savedInstanceState);  // <--- call the base class
      
      setContentView(R.layout.ui_scanner);
      
      UIUtil.applyMainButtonText(this);
      applyDimensions();
      
      // we need to get some intent information !!
      final Bundle extras = getIntent().getExtras();
      if(extras != null) {
	      // check to see if we are marvel locked ...
	      marvelLocked = extras.getBoolean("MARVEL_LOCKED", false);
      }
      
      final Button btnScan  = (Button) findViewById(R.id.ui_scan_button);
      btnScan.setEnabled(false); // cannot scan when we are in the scanner itself
      
      scanningText = (TextView) findViewById(R.id.ui_scanning_text);
      scanningText.setText(settings.getLocalized("UI_scanning"));
     
      liveInfoBox = (LinearLayout) findViewById(R.id.ui_live_info_box);
      liveInfoText = (TextView) findViewById(R.id.ui_live_info_text);
      
      final Button btnCancel  = (Button) findViewById(R.id.ui_cancel_button);
      
      final ConfigState configStatus = settings.getConfigState();
      final String localized =  settings.getLocalized("UI_cancel");
      // In the unconfigured states, a localized text that both starts with "@_" and ends with "_@"
      // counts as an unresolved placeholder and is replaced by a literal "Cancel". Any other text
      // is used as given.
      if(configStatus == ConfigState.CONFIG_UNKNOWN_DEVICE ||
    			configStatus == ConfigState.CONFIG_EMPTY || configStatus == ConfigState.CONFIG_INVALID) {
    	  if(!localized.startsWith("@_") || !localized.endsWith("_@")) {
    		  btnCancel.setText(localized);
    	  } else { // we have a not-set-up status ...
    		  btnCancel.setText("Cancel");
    	  }
      } else {
    	  btnCancel.setText(localized);
      }
      
      UIUtil.updateScanButton(this);
      
      cancelled = false;
      
      // The locked look runs before the config status, and both may hide the browse button.
      if(marvelLocked) {
    	  applyMarvelLockLook();
      }
      
      applyConfigurationStatus();
    }
    
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	BaseApplication.getInstance().noop();
    	
    	// UI-thread here !!!
        
        UICamera.releaseCamera();

        // The handler is stopped synchronously before its reference is dropped, and onResume
        // creates a new one.
        if (scanHandler != null) {
            ((ScannerHandler) scanHandler).quitSynchronously();
            scanHandler = null;
        }
        
        // leave the scanner unless it was cancelled already
        if(!cancelled) {
        	// Leaving the screen for any reason ends the scan with RESULT_CANCELED; the scanner is
        	// not kept in the back stack.
        	finishWithResult(Activity.RESULT_CANCELED);
        }
    }
    
    
    @Override
     public void onResume() {
     	super.onResume();
     	UIUtil.updateNotificationBox(this);
         
         Camera camera = UICamera.startCamera(this);
         // With no camera, no preview is attached, but the "Scanning" text is still hidden when
         // live video is on.
         if(camera != null) {
	         FrameLayout frame = (FrameLayout) findViewById(R.id.ui_scanner_video_preview);
	         frame.addView(UICamera.previewWrapper);
	         if(CameraSettings.isShowLiveVideo() || CameraSettings.isShowLiveVideoOneTime()) {
				// we want to use alternate way to display "Scanning" - on top of the camera preview
				scanningText.setVisibility(View.GONE);
	         } else {
	         	// With live video off, the preview frame is made invisible; it keeps its layout
	         	// space and the text view stays visible.
	         	frame.setVisibility(View.INVISIBLE);
	         }
         } else {
         	if(CameraSettings.isShowLiveVideo() || CameraSettings.isShowLiveVideoOneTime()) {
				// we want to use alternate way to display "Scanning" - on top of the camera preview
				scanningText.setVisibility(View.GONE);
	         }
         }
         
         // The one-time flag is cleared after this resume has used it, so later resumes follow
         // only the persistent setting.
         CameraSettings.setShowLiveVideoOneTime(false);
         
         if(CameraSettings.isShowLiveInfo()) {
        	 liveInfoBox.setVisibility(View.VISIBLE);
         } else {
        	 liveInfoBox.setVisibility(View.INVISIBLE);
         }
         
         // The handler is created last, after the camera start has been attempted, and a new one
         // is made on each resume.
         scanHandler = new ScannerHandler(this, this);
     }
    
    
    public void startScan(final View view) {
		UIUtil.toUIScanner(this, marvelLocked);
	}
    
    
    public void toBrowse(final View view) {
		UIUtil.toBrowse(this);
		// The cancellation notification is sent after the navigation call has been made.
		UIUtil.sendTestNotification(UIUtil.getLocalizedString("UI_scan_was_cancelled"));
	}
    
    
    public void toHelp(final View view) {
		UIUtil.toHelp(this, marvelLocked);
		UIUtil.sendTestNotification(UIUtil.getLocalizedString("UI_scan_was_cancelled"));
	}
    
    
    public void toHome(final View view) {
		UIUtil.toHome(this, marvelLocked);
		UIUtil.sendTestNotification(UIUtil.getLocalizedString("UI_scan_was_cancelled"));
	}
    
}

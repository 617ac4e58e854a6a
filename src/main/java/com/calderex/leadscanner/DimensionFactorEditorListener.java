/*
 * On the keyboard's Done action, saves the dimension factor through the activity and hides the
 * soft keyboard from the edit field's window.
 */
package com.calderex.leadscanner;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

class DimensionFactorEditorListener implements TextView.OnEditorActionListener {

	final UIDevelopmentSettingsActivity activity;
	
	DimensionFactorEditorListener(UIDevelopmentSettingsActivity activity) {
		this.activity = activity;
	}

	@Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        boolean handled = false;
	        if (actionId == EditorInfo.IME_ACTION_DONE) {
	        	activity.saveDimensionFactor();
	            InputMethodManager imm = (InputMethodManager)activity.getSystemService(
	                      Context.INPUT_METHOD_SERVICE);
	            imm.hideSoftInputFromWindow(activity.dimensionFactorEdit.getWindowToken(), 0);
	            handled = true;
	        }
	        // Returning true only for Done consumes that action. Any other action falls through to
	        // the default editor handling.
	        return handled;
	    }	

}

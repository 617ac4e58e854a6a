/*
 * Dialog button handler that only dismisses the dialog, whichever button was pressed. The activity
 * reference is not used here.
 */
package com.calderex.leadscanner;

import android.content.DialogInterface;

class HomeDismissListener implements DialogInterface.OnClickListener {

	final UIHomeActivity activity;

	HomeDismissListener(UIHomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();	
	}		
	
}

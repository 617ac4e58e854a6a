/*
 * Dialog button handler that closes the dialog, then has the home activity request camera
 * permission. The identity of the pressed button is not checked.
 */
package com.calderex.leadscanner;

import android.content.DialogInterface;

class HomeDismissAndRequestCameraListener implements DialogInterface.OnClickListener {

	final UIHomeActivity activity;

	HomeDismissAndRequestCameraListener(UIHomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();	
        activity.requestCameraPermission();
	}		
	
}

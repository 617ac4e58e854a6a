/*
 * Dialog button handler that closes the dialog first, then asks the home activity to open the app
 * settings. Which button was pressed is ignored.
 */
package com.calderex.leadscanner;

import android.content.DialogInterface;

class HomeDismissAndOpenSettingsListener implements DialogInterface.OnClickListener {

	final UIHomeActivity activity;

	HomeDismissAndOpenSettingsListener(UIHomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();	
        activity.openAppSettings();
	}		
	
}

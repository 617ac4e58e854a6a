package com.calderex.leadscanner;

import android.content.DialogInterface;

class HomeDismissAndRefreshListener implements DialogInterface.OnClickListener {

	final UIHomeActivity activity;

	HomeDismissAndRefreshListener(UIHomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
        // The dialog is dismissed first, then the activity opens the app settings.
        dialog.dismiss();	
        activity.openAppSettings();
	}		
	
}

package com.calderex.leadscanner;

import android.view.View;

class HomeFirstClickListener implements View.OnClickListener {

	final UIHomeActivity activity;

	HomeFirstClickListener(UIHomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Hands the clicked view to the activity's logo click handling.
		activity.handleLogoClick2(v);
	}

}

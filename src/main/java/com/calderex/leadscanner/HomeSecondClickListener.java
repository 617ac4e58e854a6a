package com.calderex.leadscanner;

import android.view.View;

class HomeSecondClickListener implements View.OnClickListener {

	final UIHomeActivity activity;

	HomeSecondClickListener(UIHomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Hands the clicked view to the activity's datacomm click handling.
		activity.handleDatacomClick2(v);
	}

}

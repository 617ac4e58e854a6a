/*
 * Forwards a click on its view to the home activity's datacom handler, passing the view along.
 */
package com.calderex.leadscanner;

import android.view.View;

class HomeDatacomClickListener implements View.OnClickListener {

	final UIHomeActivity activity;

	HomeDatacomClickListener(UIHomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.handleDatacomClick(v);
	}

}

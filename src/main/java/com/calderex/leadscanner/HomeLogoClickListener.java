/*
 * Forwards a click on its view to the home activity's logo handler, passing the view.
 */
package com.calderex.leadscanner;

import android.view.View;

class HomeLogoClickListener implements View.OnClickListener {

	final UIHomeActivity activity;

	HomeLogoClickListener(UIHomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.handleLogoClick(v);
	}

}

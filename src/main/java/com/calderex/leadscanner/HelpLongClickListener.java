/*
 * Consumes every long press without acting, so the view gets no default long-press handling.
 */
package com.calderex.leadscanner;

import android.view.View;

class HelpLongClickListener implements View.OnLongClickListener {

	@SuppressWarnings("unused")
	final UIHelpActivity activity;

	HelpLongClickListener(UIHelpActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onLongClick(View v) {
		return true;
	}

}

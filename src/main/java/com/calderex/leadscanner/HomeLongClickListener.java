/*
 * A long press logs a manual trigger, schedules a communication tick with true, marks scan timing,
 * and then consumes the press.
 */
package com.calderex.leadscanner;

import android.view.View;

class HomeLongClickListener implements View.OnLongClickListener {

	final UIHomeActivity activity;

	HomeLongClickListener(UIHomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onLongClick(View v) {
		Utils.logInfo(activity.tag, "Manual datacomm trigger");
		BaseApplication.getInstance().scheduleCommTick(true);
		UIUtil.markScanTiming();
		return true;
	}

}

/*
 * Opens the presentation editor for the current scan and for the group whose name is stored as a
 * String in the clicked view's tag.
 */
package com.calderex.leadscanner;

import android.view.View;

class RecordPresentationClickListener implements View.OnClickListener {

	final UIRecordDetailsActivity activity;

	RecordPresentationClickListener(UIRecordDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
        String group = (String) v.getTag();
        UIUtil.toRecordEditPresentation(activity.context, activity.scan_id, group);
	}

}

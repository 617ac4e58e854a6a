package com.calderex.leadscanner;

import android.view.View;

class RecordTagStringClickListener implements View.OnClickListener {

	final UIRecordDetailsActivity activity;

	RecordTagStringClickListener(UIRecordDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
        // The tag must be the group name as a String. Any other type throws a ClassCastException.
        String group = (String) v.getTag();
        UIUtil.toRecordEditPresentation2(activity.context, activity.scan_id, group);
	}

}

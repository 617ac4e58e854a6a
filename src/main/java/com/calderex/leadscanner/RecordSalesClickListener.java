/*
 * Opens the sales editor for the current scan and for the question whose id is stored as an
 * Integer in the clicked view's tag.
 */
package com.calderex.leadscanner;

import android.view.View;

class RecordSalesClickListener implements View.OnClickListener {

	final UIRecordDetailsActivity activity;

	RecordSalesClickListener(UIRecordDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
        int questionId = (Integer) v.getTag();
        UIUtil.toRecordEditSales(activity.context, activity.scan_id, questionId);
	}

}

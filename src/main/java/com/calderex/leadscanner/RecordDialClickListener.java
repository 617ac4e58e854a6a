/*
 * Opens the dialer prefilled with the trimmed text of the given view. The dialer is only opened;
 * no call is placed.
 */
package com.calderex.leadscanner;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

class RecordDialClickListener implements View.OnClickListener {

	final UIRecordDetailsActivity activity;
	final TextView textView;

	RecordDialClickListener(UIRecordDetailsActivity activity, TextView textView) {
		this.activity = activity;
		this.textView = textView;
	}

	@Override
	public void onClick(View v) {
		String clean = textView.getText().toString().trim();
		Intent intent = new Intent(Intent.ACTION_DIAL);
        // Uri.encode escapes spaces and symbols, so the text " 12 34 " becomes tel:12%2034.
        intent.setData(Uri.parse("tel:" + Uri.encode(clean)));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e(activity.tag, "Dialer app activity start exception: " + e);
        }
		
	}
	
}

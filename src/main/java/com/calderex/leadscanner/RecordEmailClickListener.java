/*
 * Opens a mail app addressed to the visitor of the record. The recipient is built from the
 * visitor_name presentation value and the view's text.
 */
package com.calderex.leadscanner;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

class RecordEmailClickListener implements View.OnClickListener {

	final UIRecordDetailsActivity activity;
	final TextView textView;

	RecordEmailClickListener(UIRecordDetailsActivity activity, TextView textView) {
		this.activity = activity;
		this.textView = textView;
	}

	@Override
	public void onClick(View v) {
		// A name N and text T give "N" <T>. The text is used as is, without trimming.
		String recipient = "\"" + activity.visitorRecord.getPresentationOne("visitor_name") + "\" <" + textView.getText().toString() + ">";
		Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setData(Uri.parse("mailto:" + recipient));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {recipient});
		// The message/rfc822 type targets apps that handle mail messages. A failed start, such as
		// when no such app exists, is only logged.
		intent.setType("message/rfc822");
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e(activity.tag, "Email app activity start exception: " + e);       
        }
		
	}

	
}

/*
 * Keeps the activity's selected qualifiers in step with qualifier check boxes, whose tags hold the
 * qualifier id as an Integer. It enables the save button after any click, even if the net
 * selection is unchanged.
 */
package com.calderex.leadscanner;

import android.util.Log;
import android.view.View;
import android.widget.CheckBox;

class QualifierCheckBoxListener implements View.OnClickListener {

	final UIRecordEditQualifiersActivity activity;

	QualifierCheckBoxListener(UIRecordEditQualifiersActivity activity) {
		this.activity = activity;
	}

    @Override
    public void onClick(View v) {
        int qualifier = (Integer) v.getTag();
        Log.d(activity.tag, "ui_checkBoxListener(): qualifier=" + qualifier);
        CheckBox cb = (CheckBox) v;
        // A check box toggles before its click listener runs, so isChecked already reports the new
        // state.
        if (cb.isChecked()) {
            Log.d(activity.tag, "ui_checkBoxListener(): qualifier is checked");
            activity.selectedQualifiers.add(qualifier);
        }
        else {
            activity.selectedQualifiers.remove(qualifier);
            Log.d(activity.tag, "ui_checkBoxListener(): qualifier is not checked");
        }
        activity.saveButton.setEnabled(true);
    }

}

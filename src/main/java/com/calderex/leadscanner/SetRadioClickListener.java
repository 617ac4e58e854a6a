/*
 * Handles a click on one button of a SetRadioGroup, whose tag must be that group. It checks the
 * clicked entry, unchecks every other entry, and writes the clicked entry's value through
 * tryPutField under the group name.
 */
package com.calderex.leadscanner;

import android.util.Log;
import android.view.View;
import android.widget.RadioButton;

import java.util.Iterator;

class SetRadioClickListener implements View.OnClickListener {

	final UIRecordEditPresentationActivity activity;

	SetRadioClickListener(UIRecordEditPresentationActivity activity) {
		this.activity = activity;
	}

    @Override
    public void onClick(View view) {
        SetRadioGroup srg = (SetRadioGroup)view.getTag();
        Log.d(activity.tag, "ui_SetRadioButtonListener(): tag (srg)= \"" + srg + "\"");

        RadioButton rb = (RadioButton)view;

        Iterator<SetRadioEntry> i = srg.entries.iterator();
        while (i.hasNext()){
            SetRadioEntry srb = i.next();
            Log.d(activity.tag, "ui_SetRadioButtonListener(): srb= \"" + srb + "\"");
            // Compared by reference. If the clicked button is not registered in the group, nothing
            // is written and every listed button ends up unchecked.
            if (srb.button == rb){
                srb.button.setChecked(true);
                activity.mScanRecord.tryPutField(srg.name, srb.value);
            }
            else {
                srb.button.setChecked(false);
            }
        }
    }

}

/*
 * Handles a click on one button of a DictRadioGroup, whose tag must be that group. It checks the
 * clicked entry, unchecks every other entry, and writes the clicked entry's value through
 * trySetField under the group name.
 */
package com.calderex.leadscanner;

import android.util.Log;
import android.view.View;
import android.widget.RadioButton;

import java.util.Iterator;

class DictRadioClickListener implements View.OnClickListener {

	final UIRecordEditPresentationActivity activity;

	DictRadioClickListener(UIRecordEditPresentationActivity activity) {
		this.activity = activity;
	}

    @Override
    public void onClick(View view) {
        DictRadioGroup drg = (DictRadioGroup)view.getTag();
        Log.d(activity.tag, "ui_DictRadioButtonListener(): tag (drg)= \"" + drg + "\"");

        RadioButton rb = (RadioButton)view;

        Iterator<DictRadioEntry> i = drg.entries.iterator();
        while (i.hasNext()){
            DictRadioEntry drb = i.next();
            Log.d(activity.tag, "ui_DictRadioButtonListener(): drb= \"" + drb + "\"");
            // Compared by reference. If the clicked button is not registered in the group, nothing
            // is written and every listed button ends up unchecked.
            if (drb.button == rb){
                drb.button.setChecked(true);
                activity.mScanRecord.trySetField(drg.name, drb.value);
            }
            else {
                drb.button.setChecked(false);
            }
        }
    }

}

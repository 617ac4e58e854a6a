/*
 * Keeps the activity's selected qualifiers in step with a checkbox: checking adds its qualifier id
 * and unchecking removes it.
 */
package com.calderex.leadscanner;

import android.util.Log;
import android.view.View;
import android.widget.CheckBox;

class QualifierCheckListener implements View.OnClickListener
{
	final UICompulsoryQualifierActivity activity;


	QualifierCheckListener(UICompulsoryQualifierActivity activity)
	{
		this.activity = activity;
	} //**** END *** CONSTRUCTOR QualifierCheckListener()


	public void onClick(View view)
	{
		// The view's tag must be an Integer qualifier id; the cast unboxes it, so a missing or
		// differently typed tag throws.
		int qual = (Integer) view.getTag();
		Log.d(activity.tag, "ui_checkBoxListener(): qualifier=" + qual);
		CheckBox ck_box = (CheckBox) view;
		if (ck_box.isChecked())
		{
			Log.d(activity.tag, "ui_checkBoxListener(): qualifier is checked");
			activity.selectedQualifiers.add(Integer.valueOf(qual));
		}
		else
		{
			activity.selectedQualifiers.remove(Integer.valueOf(qual));
			Log.d(activity.tag, "ui_checkBoxListener(): qualifier is not checked");
		}
	} //**** END *** onClick()
}

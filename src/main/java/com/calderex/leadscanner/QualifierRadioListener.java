/*
 * Makes the radio buttons of one qualifier group act as a single choice that can also be cleared,
 * updating both the checked states and the activity's selected qualifiers.
 */
package com.calderex.leadscanner;

import android.view.View;
import android.widget.RadioButton;

import java.util.Set;

class QualifierRadioListener implements View.OnClickListener
{
	final UICompulsoryQualifierActivity activity;


	QualifierRadioListener(UICompulsoryQualifierActivity activity)
	{
		this.activity = activity;
	} //**** END *** CONSTRUCTOR QualifierRadioListener()


	public void onClick(View view)
	{
		int group = ((QualifierTag) view.getTag()).group;
		RadioButton rb = (RadioButton) view;
		int picked_qual = -1;

		Set<UIRadioButton> groupButtons = (Set<UIRadioButton>) activity.radioGroups.get(group);
		for (UIRadioButton uiRadioButton : groupButtons)
		{
			QualifierTag tag = (QualifierTag) uiRadioButton.getTag();
			// Only the tapped button, and only if its qualifier is not already selected, becomes
			// checked; tapping the selected button again unchecks it, leaving picked_qual at -1
			// and nothing chosen in the group.
			if (uiRadioButton == rb && !activity.selectedQualifiers.contains(tag.qualifier))
			{
				picked_qual = tag.qualifier;
				activity.selectedQualifiers.add(Integer.valueOf(picked_qual));
				uiRadioButton.setChecked(true);
			}
			else
			{
				activity.selectedQualifiers.remove(tag.qualifier);
				uiRadioButton.setChecked(false);
			}
		}
		Utils.logInfo(activity.tag, "picked_qual = " + picked_qual + ", group " + group);
	} //**** END *** onClick()
}

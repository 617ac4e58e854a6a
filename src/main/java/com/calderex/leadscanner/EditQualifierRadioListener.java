/*
 * Keeps at most one qualifier selected per group on the qualifier editing screen. The clicked
 * button's tag gives its group, and every button in that group is then visited to update the
 * activity's shared set of selected qualifier ids and each button's checked state. Any change to
 * that set enables the save button.
 */
package com.calderex.leadscanner;

import android.view.View;
import android.widget.RadioButton;

import java.util.Set;

class EditQualifierRadioListener implements View.OnClickListener
{
    final UIRecordEditQualifiersActivity activity;

    EditQualifierRadioListener(UIRecordEditQualifiersActivity _activity)
    {
        activity = _activity;
    }

    @Override
    public void onClick(View _view)
    {
        //Determine which button was pressed:
        EditQualifierTag clicked_tag = (EditQualifierTag)_view.getTag();
        int pressed_group = clicked_tag.group;
        RadioButton clicked_button = (RadioButton)_view;

        int picked_qual = -1;
        Set<UIRadioButton> radio_set = (Set<UIRadioButton>)activity.groupRadioButtons.get(pressed_group);
        for (UIRadioButton uirb: radio_set)
        {
            EditQualifierTag loop_tag = (EditQualifierTag)uirb.getTag();
            boolean picked = (uirb == clicked_button); //the one that was just picked
            boolean was_selected = activity.selectedQualifiers.contains(loop_tag.qualifierId); //had previously been selected
            // Only a clicked button whose qualifier was not yet selected is added and checked.
            // Clicking an already selected button falls to the else branch and clears it, so a
            // group can end with nothing selected.
            if (picked && !was_selected)
            {
                //Qualifier appears to have been just selected -- add it:
                picked_qual = loop_tag.qualifierId;
                activity.selectedQualifiers.add(picked_qual);
                uirb.setChecked(true);
                activity.saveButton.setEnabled(true);
            }
            else
            {
                //Need to unselect in any other case:
                if (activity.selectedQualifiers.contains(loop_tag.qualifierId))
                {
                    //Interim results require saving:
                    activity.saveButton.setEnabled(true);
                }
                activity.selectedQualifiers.remove(loop_tag.qualifierId);
                uirb.setChecked(false);
            }
        }
        // picked_qual stays -1 when the click cleared a selection instead of adding one.
        Utils.logInfo(activity.tag, "picked_qual = " + picked_qual + ", group " + pressed_group);
    }
}

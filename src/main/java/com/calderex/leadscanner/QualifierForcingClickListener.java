package com.calderex.leadscanner;

import android.view.View;
import android.widget.RadioButton;

class QualifierForcingClickListener implements View.OnClickListener
{
    final UISettingsActivity activity;

    QualifierForcingClickListener(UISettingsActivity _activity)
    {
        activity = _activity;
    }

    @Override
    public void onClick(View _view)
    {
        //Clicked the qualifier forcing option:
        RadioButton scanner_button = (RadioButton)_view;
        String picked_foruser = activity.qualifierSelector.findCode(scanner_button);

        // Only codes the validator knows replace scanId. Otherwise selectCode below re-checks the
        // previous code, undoing the click.
        boolean is_known_qualifier = activity.settings.isKnownQualifier(picked_foruser);
        if (is_known_qualifier)
        {
            activity.scanId = picked_foruser;
            activity.settings.saveQualifierForcing(activity.scanId);
        }
        else
        {
            //Keep current value of activity.scanId
        }
        activity.qualifierSelector.selectCode(activity.scanId);
        Utils.logInfo(activity.tag, "selected_qualifier_forcing = \"" + activity.scanId + "\"");
    }
}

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
        RadioButton clicked_button = (RadioButton)_view;
        String picked_forcing = activity.qualifierSelector.findCode(clicked_button);

        // Only codes the validator knows replace qualifierForcing. Otherwise selectCode below re-checks the
        // previous code, undoing the click.
        boolean is_known_qualifier = activity.settings.isKnownQualifier(picked_forcing);
        if (is_known_qualifier)
        {
            activity.qualifierForcing = picked_forcing;
            activity.settings.saveQualifierForcing(activity.qualifierForcing);
        }
        else
        {
            //Keep current value of activity.qualifierForcing
        }
        activity.qualifierSelector.selectCode(activity.qualifierForcing);
        Utils.logInfo(activity.tag, "selected_qualifier_forcing = \"" + activity.qualifierForcing + "\"");
    }
}

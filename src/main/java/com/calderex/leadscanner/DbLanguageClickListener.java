/*
 * Handles a click on a database-language radio button. The picked code is accepted only when
 * settings judge it compatible with the current GUI language, and then both languages are saved
 * together with qualifierForcing.
 */
package com.calderex.leadscanner;

import android.view.View;
import android.widget.RadioButton;

class DbLanguageClickListener implements View.OnClickListener
{
    final UISettingsActivity activity;

    DbLanguageClickListener(UISettingsActivity _activity)
    {
        activity = _activity;
    }

    @Override
    public void onClick(View _view)
    {
        //Clicked the DB language:
        RadioButton clicked_button = (RadioButton)_view;
        String picked_language = activity.dbLanguageSelector.findCode(clicked_button);
        if (activity.settings.isCompatibleLanguages(activity.guiLanguage, picked_language, ""))
        {
            //Only accept it if it's compatible with the GUI language:
            activity.dbLanguage = picked_language;
            activity.settings.saveReaderLanguages(activity.guiLanguage, activity.dbLanguage, activity.qualifierForcing);
        }
        else
        {
            //activity.dbLanguage remains at its existing value.
        }
        // Runs on both branches, so a rejected click is undone: the button for the unchanged
        // dbLanguage is checked again and the clicked one is cleared.
        activity.dbLanguageSelector.selectCode(activity.dbLanguage);
        Utils.logInfo(activity.tag, "selected_gui_language = \"" + activity.guiLanguage + "\"");
        Utils.logInfo(activity.tag, "selected_db_language = \"" + activity.dbLanguage + "\"");
    }
}

package com.calderex.leadscanner;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;

/**
 * Handles clicks on the GUI language buttons.
 */
class LanguageClickListener implements View.OnClickListener
{
    final UISettingsActivity activity;

    LanguageClickListener(UISettingsActivity _activity)
    {
        activity = _activity;
    }

    @Override
    public void onClick(View _view)
    {
        //Clicked the GUI language:
        RadioButton clicked_button = (RadioButton)_view;
        // Null when the button was never added to guiLanguageSelector. That null is then passed to
        // the validator.
        String picked_language = activity.guiLanguageSelector.findCode(clicked_button);
        // A language compatible with itself serves as both GUI and DB language. This overwrites
        // dbLanguage and hides the DB choice.
        if (activity.settings.isCompatibleLanguages(picked_language, picked_language, ""))
        {
            //Same language for both DB and GUI, simplest case -- lets us hide the secondary radios:
            activity.guiLanguage = picked_language;
            activity.dbLanguage = picked_language;
            activity.settings.saveReaderLanguages(activity.guiLanguage, activity.dbLanguage, activity.qualifierForcing);
            activity.hideDbLanguageRows();
        }
        else
        if (activity.settings.isCompatibleLanguages(picked_language, activity.dbLanguage, ""))
        {
            //Different language for GUI and DB, but if the picked language is compatible with DB language, accept it:
            activity.guiLanguage = picked_language;
            activity.settings.saveReaderLanguages(activity.guiLanguage, activity.dbLanguage, activity.qualifierForcing);
            activity.showDbLanguageRows();
        }
        else
        {
            //Ignore request because it's not compatible with the currently-selected DB language.
        }
        UIUtil.applyLocale(activity.context);
        // Re-selecting from the stored values undoes the click's check mark when the pick was
        // rejected.
        activity.guiLanguageSelector.selectCode(activity.guiLanguage);
        activity.dbLanguageSelector.selectCode(activity.dbLanguage);
        Utils.logInfo(activity.tag, "selected_gui_language = \"" + activity.guiLanguage + "\"");
        Utils.logInfo(activity.tag, "selected_db_language = \"" + activity.dbLanguage + "\"");
        // Labels are refreshed only when an Activity is found from the view. The locale has
        // already been applied either way.
        Activity parent_context = Utils.getActivityFromView(_view);
        if (parent_context == null)
        {
            Log.e(activity.tag, "Cannot determine context...");
        }
        else
        {
            UIUtil.applyMainButtonText(parent_context);
            activity.applyQualifierLabels();
            activity.applyLanguageLabels();
            activity.applyReactivationLabels();
        }
    }
}

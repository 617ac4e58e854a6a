package com.calderex.leadscanner;

import android.widget.RadioButton;

//One of the radio buttons shown on the UISettingsActivity
class LanguageOption
{
    final UISettingsActivity activity;

    RadioButton button; //The GUI radio button
    /**
     * Compared with equals in LanguageGroup.selectCode, so it must not be null.
     */
    String languageCode; //The affiliated code

    LanguageOption(UISettingsActivity _activity, RadioButton _button, String _languageCode)
    {
        activity = _activity;
        button = _button;
        languageCode = _languageCode;
    }
}

package com.calderex.leadscanner;

import android.widget.RadioButton;

import java.util.ArrayList;

//A group of LanguageOption mapping a code to one (or more) radio buttons in the user interface
class LanguageGroup
{
    final UISettingsActivity activity;

    String code; //A code to indicate which group this set of radio buttons may represent in Settings activity
    ArrayList options; //The LanguageOption

    LanguageGroup(UISettingsActivity _activity, String _code)
    {
        activity = _activity;
        code = _code;
        options = new ArrayList();
    }

    /**
     * Matches by reference. Returns null for a button not added through addOption.
     */
    String findCode(RadioButton _button)
    {
        for (Object o: options)
        {
            LanguageOption loop_option = (LanguageOption)o;
            if (loop_option.button == _button)
            {
                return loop_option.languageCode;
            }
        }
        return null;
    }

    void addOption(RadioButton _button, String _languageCode)
    {
        LanguageOption option = new LanguageOption(activity, _button, _languageCode);
        options.add(option);
        // The button's tag is replaced by this group.
        _button.setTag(this);
    }

    /**
     * Checks every option whose code equals the argument and unchecks the rest. A null or unknown
     * code unchecks all of them, and a code shared by several options checks each one.
     */
    void selectCode(String _languageCode)
    {
        for (Object o: options)
        {
            LanguageOption option = (LanguageOption)o;
            if (option.languageCode.equals(_languageCode))
            {
                option.button.setChecked(true);
            }
            else
            {
                option.button.setChecked(false);
            }
        }
    }
}

/*
 * Forwards a click on its view to the settings activity's onLogoClick and passes the clicked view
 * along.
 */
package com.calderex.leadscanner;

import android.view.View;

class SettingsClickListener implements View.OnClickListener
{
    final UISettingsActivity activity;

    SettingsClickListener(UISettingsActivity _activity)
    {
        activity = _activity;
    }

    @Override
    public void onClick(View _view)
    {
        activity.onLogoClick(_view);
    }
}

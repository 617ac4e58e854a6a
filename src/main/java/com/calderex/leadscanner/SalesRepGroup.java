/*
 * Holds the sales rep radio buttons of one named group.
 */
package com.calderex.leadscanner;

import android.widget.RadioButton;

import java.util.ArrayList;

class SalesRepGroup
{
    final UIRecordEditSalesActivity activity;

    String name;
    ArrayList entries;

    SalesRepGroup(
            UIRecordEditSalesActivity _activity,
            String _name)
    {
        activity = _activity;
        name = _name;
        entries = new ArrayList();
    }

    /**
     * Setting this group as the button's tag lets the click listener find the group from the
     * clicked view.
     */
    void addButton(RadioButton _button, int _salesRepId)
    {
        SalesRepEntry entry = new SalesRepEntry(activity, _button, _salesRepId);
        entries.add(entry);
        _button.setTag(this);
    }
}

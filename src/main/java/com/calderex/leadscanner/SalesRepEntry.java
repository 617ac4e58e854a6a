/*
 * Links one sales rep radio button to the id that EditSalesRepClickListener stores when the button
 * is clicked.
 */
package com.calderex.leadscanner;

import android.widget.RadioButton;

class SalesRepEntry
{
    final UIRecordEditSalesActivity activity;

    RadioButton button;
    int salesRepId;

    SalesRepEntry(UIRecordEditSalesActivity _activity, RadioButton _button, int _salesRepId) {
        activity = _activity;
        button = _button;
        salesRepId = _salesRepId;
    }
}

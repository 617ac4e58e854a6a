/*
 * Makes the clicked sales rep radio button the only checked one in its group, which it reads from
 * the button's tag. It then stores that button's sales rep id in the activity and enables save.
 */
package com.calderex.leadscanner;

import android.view.View;
import android.widget.RadioButton;

import java.util.ArrayList;

class EditSalesRepClickListener implements View.OnClickListener
{
    final UIRecordEditSalesActivity activity;

    EditSalesRepClickListener(UIRecordEditSalesActivity _activity)
    {
        activity = _activity;
    }

    @Override
    public void onClick(View _view)
    {
        SalesRepGroup group = (SalesRepGroup)_view.getTag();
        RadioButton clicked_button = (RadioButton)_view;
        // Clicking the button that is already checked leaves it checked and still enables save.
        // Buttons in other groups are not touched.
        for (SalesRepEntry entry : (ArrayList<SalesRepEntry>)group.entries)
        {
            if (entry.button == clicked_button)
            {
                activity.pickedSalesrep = entry.salesRepId;
                entry.button.setChecked(true);
                activity.saveButton.setEnabled(true);
            }
            else
            {
                entry.button.setChecked(false);
            }
        }
        Utils.logInfo(activity.tag, "picked_salesrep = \"" + activity.pickedSalesrep + "\"");
    }
}

/*
 * Checks the tapped sales-rep button, unchecks the rest of its group, records that rep's id and
 * enables the continue button.
 */
package com.calderex.leadscanner;

import android.view.View;
import android.widget.RadioButton;

import java.util.ArrayList;

class SalesRepClickListener implements View.OnClickListener
{
	final UICompulsorySalesActivity activity;


	SalesRepClickListener(UICompulsorySalesActivity activity)
	{
		this.activity = activity;
	} //**** END *** CONSTRUCTOR SalesRepClickListener()


	public void onClick(View view)
	{
		RadioOptionGroup group = (RadioOptionGroup) view.getTag();
		RadioButton rb = (RadioButton) view;

		for (SalesRepTag salesRepTag : (ArrayList<SalesRepTag>) group.entries)
		{
			// Tapping the already-selected rep keeps it selected, so unlike qualifier groups a
			// choice cannot be cleared.
			if (salesRepTag.button == rb)
			{
				activity.pickedSalesRep = salesRepTag.salesRepId;
				salesRepTag.button.setChecked(true);
				activity.continueButton.setEnabled(true);
			}
			else
				salesRepTag.button.setChecked(false);
		}
		Utils.logInfo(activity.tag, "picked_salesrep = \"" + activity.pickedSalesRep + "\"");
	} //**** END *** onClick()
}

/*
 * Pairs a sales-rep radio button with that rep's id so the click listener can tell which rep was
 * tapped.
 */
package com.calderex.leadscanner;

import android.widget.RadioButton;

class SalesRepTag
{
	final UICompulsorySalesActivity activity;
	RadioButton button;
	int salesRepId;


	SalesRepTag(UICompulsorySalesActivity activity, RadioButton myButton, int salesRepId)
	{
		this.activity = activity;
		button = myButton;
		this.salesRepId = salesRepId;
	} //**** END *** CONSTRUCTOR SalesRepTag()
}

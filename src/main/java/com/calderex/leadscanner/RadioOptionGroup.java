/*
 * Collects sales-rep radio buttons under one name. addButton wraps each button with its rep id and
 * tags the button with this group, so a click handler can find the group from the button.
 */
package com.calderex.leadscanner;

import android.widget.RadioButton;

import java.util.ArrayList;

class RadioOptionGroup {

	final UICompulsorySalesActivity activity;
	String name;
	ArrayList entries;
	
	RadioOptionGroup(UICompulsorySalesActivity activity, String name){
		this.activity = activity;
		this.name = name;
		entries = new ArrayList();
	}

	void addButton(RadioButton rb, int salesRepId){
		SalesRepTag entry = new SalesRepTag(activity, rb, salesRepId);
		entries.add(entry);
		rb.setTag(this);
	}

}

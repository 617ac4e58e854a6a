/*
 * Handles keyboard actions on the browse search field.
 */
package com.calderex.leadscanner;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class SearchEditorListener implements TextView.OnEditorActionListener
{
	final UIBrowseActivity browseActivity;


	SearchEditorListener(UIBrowseActivity browseActivity)
	{
		this.browseActivity = browseActivity;
	} //**** END *** CONSTRUCTOR SearchEditorListener()


	public boolean onEditorAction(TextView ui_searchEditField, int actionId, KeyEvent event)
	{
		boolean handled = true;
		// Search runs updateSearch with the activity's stored searchText, not the field's text;
		// next is consumed with no action, and any other action returns false for default
		// handling.
		if (actionId == EditorInfo.IME_ACTION_SEARCH)
		{
			browseActivity.updateSearch(browseActivity.searchText);
		}
		else if (actionId != EditorInfo.IME_ACTION_NEXT)
		{
			handled = false;
		}

		return handled;
	} //**** END *** onEditorAction()
}

/*
 * Lists the scanned records from the application's scan store and filters them by a search string
 * typed by the user. Every search goes through refreshSearch: onCreate with an empty string, the
 * clear and search buttons, onResume, and the visitor badge message all call it. refreshSearch
 * swaps the adapter's cursor, toggles the empty-list warning and updates the count text. The
 * adapter must exist before the first refreshSearch, so onCreate builds it from an initial cursor
 * first, and onDestroy detaches the last cursor. The remaining public methods are view click
 * targets that hand navigation to UIUtil.
 */
package com.calderex.leadscanner;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * Activity for browsing and searching the scanned records.
 */
public class UIBrowseActivity extends UiMbr2Activity
{
   EditText searchText;
   ListView resultList;
   TextView emptyWarning;
   TextView resultCountText;
   ScanStore database;
   SimpleCursorAdapter browseAdapter;

   /**
    * Runs the query, shows the empty-list warning only when zero rows match, and gives the adapter
    * the new cursor. The count line is filled with the match count and the total from countScans,
    * so 3 matches out of 40 records passes "3" and "40" to the translation.
    */
   private void refreshSearch (String searchString)
   {
      Cursor scanCursor = database.searchScans (searchString);

      if (scanCursor.getCount() > 0)
         emptyWarning.setVisibility (View.GONE);
      else
         emptyWarning.setVisibility (View.VISIBLE);

      // changeCursor also closes the cursor the adapter held before, so repeated searches do not
      // leave old cursors open.
      browseAdapter.changeCursor (scanCursor);

      resultCountText.setText (settings.formatTranslation ("UI_selected_records",
                               new String[] {Integer.toString (scanCursor.getCount()),
                                             Integer.toString (database.countScans())}));
   } // refreshSearch()

   /**
    * The keyboard is dismissed through the search field's window token, so this needs searchText
    * to be set.
    */
   private void hideKeyboard ()
   {
      ((InputMethodManager)getSystemService (Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow (searchText.getWindowToken(), 0);
   } // hideKeyboard()

   // Set all dynamic layout sizes that are not in the layout files.
   @Override
   protected void applyDimensions ()
   {
      // Common UI stuff
      UIUtil.applyLayoutSizes (this);

      // UI browse stuff
      ((EditText)findViewById (R.id.ui_search_text)).setTextSize (TypedValue.COMPLEX_UNIT_PX, DimensionLoader.browseSearchTextSize);
      ((Button)findViewById (R.id.ui_search_button)).setTextSize (TypedValue.COMPLEX_UNIT_PX, DimensionLoader.browseSearchTextSize);
      ((Button)findViewById (R.id.ui_clear_search_button)).setTextSize (TypedValue.COMPLEX_UNIT_PX, DimensionLoader.browseSearchTextSize);
      ((TextView)findViewById (R.id.ui_search_result_text)).setTextSize (TypedValue.COMPLEX_UNIT_PX, DimensionLoader.browseSearchTextSize);

      // The cast truncates the pixel size, so 7.8 px of padding becomes 7.
      int detailPadding = (int)DimensionLoader.detailPadding;
      ((TextView)findViewById (R.id.ui_search_result_text)).setPadding (detailPadding, detailPadding, detailPadding, detailPadding);
      ((ListView)findViewById (R.id.ui_browse_list)).setFadingEdgeLength ((int)DimensionLoader.fadingEdgeLength);
      ((TextView)findViewById (R.id.ui_empty_browse_list_warning)).setTextSize (TypedValue.COMPLEX_UNIT_PX, DimensionLoader.browseBrowseEmptySearchTextSize);
   } // applyDimensions()

   /**
    * Empties the field and searches with an empty string, which lists all records; the refresh
    * runs even when searchText is null.
    */
   public void clearSearch (View v)
   {
      if (searchText != null)
      {
         searchText.setText ("");
         hideKeyboard();
      } // if

      refreshSearch ("");

      Utils.logInfo (tag, "Clear search button clicked.");
   }// clearSearch()

   /**
    * Returns true only for the two message codes handled here; any other code returns false, so
    * the message is reported as not handled.
    */
   @Override
   public boolean handleMessage (Message theMessage)
   {
      boolean retVal = true;

      switch (theMessage.what)
      {
         // Reruns the search with the field's current text; updateSearch also hides the keyboard.
         case 81: // BASE_MESSAGE_VISITOR_BADGE_UPDATED
            updateSearch (searchText);
            break;

         case 30: // BASE_MESSAGE_NOTIFICATION
            UIUtil.updateNotificationBox (this);
            break;

         default:
            retVal = false;
      } // switch

      return retVal;
   } // handleMessage()

   @Override
   protected void onActivityResult (int requestCode, int resultCode, Intent data)
   {
      // Scan results are handed entirely to UIUtil without calling the superclass.
      UIUtil.handleUIScan (this, requestCode, resultCode, data);
   } // onActivityResult()

   @Override
   public void onCreate (Bundle savedInstanceState)
   {
      super.onCreate (savedInstanceState);
      setContentView (R.layout.ui_browse);

      UIUtil.applyMainButtonText (this);

      applyDimensions();

      Button scanButton = (Button)findViewById (R.id.ui_browse_button);
      UIUtil.updateScanButton (this);

      database = BaseApplication.getInstance().getLeadsDatabase();
      searchText = (EditText)findViewById (R.id.ui_search_text);
      resultList = (ListView)findViewById (R.id.ui_browse_list);
      emptyWarning = (TextView)findViewById (R.id.ui_empty_browse_list_warning);
      resultCountText = (TextView)findViewById (R.id.ui_search_result_text);
      // Each row binds column "field04" to the row box view, and the view binder set below takes
      // part in that binding.
      String[] from = new String[] {"field04"};
      int[] to = new int[] {R.id.ui_browse_list_row_box};
      // The adapter needs a cursor to be built, so an unfiltered one is made here; the
      // refreshSearch call after it replaces this cursor.
      Cursor scanCursor = database.searchScans ("");
      browseAdapter = new BrowseRowAdapter (this, this, R.layout.ui_browse_list_row, scanCursor, from, to);
      browseAdapter.setViewBinder (new BrowseRowBinder (this));
      resultList.setAdapter (browseAdapter);

      refreshSearch ("");

      searchText.setHint (settings.getLocalized ("UI_enter_search_string"));
      searchText.setInputType (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
      searchText.setOnEditorActionListener (new SearchEditorListener (this));
      ((Button)findViewById (R.id.ui_clear_search_button)).setText (settings.getLocalized ("UI_clear"));
      ((Button)findViewById (R.id.ui_search_button)).setText (settings.getLocalized ("UI_search"));
      ((TextView)findViewById (R.id.ui_empty_browse_list_warning)).setText (settings.getLocalized ("UI_empty_browse_list"));
   } // onCreate()

   @Override
   public void onResume()
   {
      super.onResume();

      // Reruns the current search so that records added elsewhere appear when the screen returns.
      refreshSearch (searchText.getText().toString());

      // Repaints the notification box so slots that changed while the screen was hidden are shown.
      UIUtil.updateNotificationBox (this);
   } // onResume()

   @Override
   protected void onDestroy()
   {
      // changeCursor() closes the cursor the list still holds.
      browseAdapter.changeCursor (null);
      super.onDestroy();
   } // onDestroy()

   public void showRecordDetails (View v)
   {
      // The row view's tag must hold a Long record ID, because the cast unboxes it and fails on
      // any other type.
      UIUtil.toRecordDetails (this, (long)v.getTag(), false);
   } // showRecordDetails()

   public void startScan (View view)
   {
      UIUtil.toUIScanner (this, false);
   } // startScan()

   public void toBrowse (View view)
   {
      UIUtil.toBrowse (this);
   } // toBrowse()

   public void toHelp (View v)
   {
      UIUtil.toHelp (this, false);
   } // toHelp()

   public void toHome (View v)
   {
      UIUtil.toHome (this, false);
   } // toHome()

   /**
    * Reads the field's text, hides the keyboard, and refreshes the list; with a null field it
    * searches an empty string. The View argument is not used, so handleMessage can pass the search
    * field itself.
    */
   public void updateSearch (View v)
   {
     String searchString = "";

      if (searchText != null)
      {
        searchString = searchText.getText().toString();
        hideKeyboard();
      } // if

      refreshSearch (searchString);

      Utils.logInfo (tag, "Update search button clicked. Search text '" + searchString + "'.");
   } // updateSearch()

} // class UIBrowseActivity

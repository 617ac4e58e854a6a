/*
 * Lets the user edit the notes field of one stored visitor record and write it back. onCreate
 * reads a SCAN_ID long from the launching intent, loads that record from the application's leads
 * database into mScanRecord, and fills a multi-line text box with its visitor_notes value, capped
 * by the configured field limit. saveEdit copies the text back into that same record object and
 * stores it through mScanStore, so saving relies on onCreate having set both fields. Back, cancel
 * and save all close through finishWithResult: 9999 when the store reports a change, 10000
 * otherwise.
 */
package com.calderex.leadscanner;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class UIRecordEditNotesActivity extends UiMbr2Activity
{
		/**
		 * Database handle taken from BaseApplication in onCreate; saveEdit writes the edited
		 * record through it.
		 */
		private ScanStore mScanStore;
		/**
		 * Record loaded by id in onCreate; saveEdit changes this same instance before handing it
		 * to storeScan.
		 */
		private VisitorRecord mScanRecord;
			
		//-------------------------------------------------------------------------------------------------------------------------------------------------
		@Override
		public boolean handleMessage (Message inputMessage)
		{
				// Returns true only for message code 30, after refreshing the notification box;
				// any other code is reported as not handled.
				boolean result = false;
				
			  switch (inputMessage.what)
			  {
					case 30:
						UIUtil.updateNotificationBox(this);
						result = true;
						break;
			  }
				
				return result;
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			switch (requestCode)
			{
				// Only request code 14 is handled, by passing it to handleUIScan. Anything else
				// is just logged.
				case 14:
					UIUtil.handleUIScan(this, requestCode, resultCode, data);
					break;
				
				default:
					Log.e(tag, "Unknown requestCode:" + requestCode + " !!");
			}
		}
		
		@Override
		public void onBackPressed()
		{
      // Back behaves like cancelEdit: result 10000 and the record is not stored.
      finishWithResult(10000);
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
				super.onCreate(savedInstanceState);
				setContentView(R.layout.ui_record_edit_notes);
				
				UIUtil.applyMainButtonText(this);
				// Runs after setContentView because applyDimensions looks up views that exist only
				// once ui_record_edit_notes is inflated.
				applyDimensions();
				
				Button mBrowseButton = (Button) findViewById(R.id.ui_browse_button);
				UIUtil.updateScanButton(this);
			
				mScanStore = BaseApplication.getInstance().getLeadsDatabase();

				// Get Intent extra
				Bundle extras = getIntent().getExtras();
				// Stays -1 when there are no extras or no SCAN_ID key, and the check below treats
				// any negative id as invalid.
				long mScanId = -1;
				if ( extras != null )
				{
					  mScanId = extras.getLong("SCAN_ID", -1);
				}
				
				if (mScanId < 0)
				{
        	Log.e(tag, "No valid scan_id passed to this intent!");
        	finishWithoutResult();
	     	}
				
		    Utils.logWarning(tag, "Got scan_id: " + mScanId);

		    // Update my widgets
		    TextView mHeaderTextView = (TextView) findViewById(R.id.ui_header);
		    mHeaderTextView.setText(settings.getLocalized("UI_edit_notes"));
		    
		    Button mCancelButton = (Button) findViewById(R.id.ui_cancel_button);
        mCancelButton.setText(settings.getLocalized("UI_cancel"));
		    
        Button mSaveButton = (Button) findViewById(R.id.ui_save_button);
        mSaveButton.setText(settings.getLocalized("UI_save"));
            
				// read my scan record
				mScanRecord = mScanStore.getScanById(mScanId);

							    
		    // edit my notes...
		    EditText mEditNotesEditText = (EditText) findViewById(R.id.ui_notes_edittext);
		    mEditNotesEditText.setHint(settings.getLocalized("UI_enter_notes"));
		    // The edit box starts with the record's current notes, so saving without typing writes
		    // the same text back.
		    mEditNotesEditText.setText(mScanRecord.getFieldByName("visitor_notes"));
		    // A field limit of 0 or less means no cap, so the filter gets Integer.MAX_VALUE; a
		    // limit of 500, for example, stops input at 500 characters.
		    mEditNotesEditText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(settings.getFieldLimit("visitor_notes") > 0 ? settings.getFieldLimit("visitor_notes") : Integer.MAX_VALUE) });
		    // Plain multi-line text with keyboard suggestions turned off.
		    mEditNotesEditText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		}
		
		@Override
		public void onResume()
		{
		    super.onResume();
		    UIUtil.updateNotificationBox(this);
		}
		
		//-------------------------------------------------------------------------------------------------------------------------------------------------
		// Visual Helpers
		//-------------------------------------------------------------------------------------------------------------------------------------------------
	
	  @Override
	  protected void applyDimensions()
	  {
			// Shared layout sizes are applied first; the sizes below are passed with
			// COMPLEX_UNIT_PX, so the DimensionLoader values are read as raw pixels, not sp or dp.
			UIUtil.applyLayoutSizes(this);

			// The float dimensions are cut to whole pixels for setPadding, e.g. 12.7 becomes 12.
			int paddingBottom = (int) DimensionLoader.editHeaderBottomPadding;
			int paddingLeft = (int) DimensionLoader.editHeaderLeftPadding;
			int paddingRight = (int) DimensionLoader.editHeaderRightPadding;
			int paddingTop = (int) DimensionLoader.editHeaderTopPadding;
			
			RelativeLayout topSection = (RelativeLayout) findViewById(R.id.top_section);
			topSection.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
			
			TextView mHeaderTextView = (TextView) findViewById(R.id.ui_header);
			mHeaderTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.detailHeaderTextSize);

			Button mCancelButton = (Button) findViewById(R.id.ui_cancel_button);
			mCancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.detailSaveCancelButtonsTextSize);
			
			Button mSaveButton = (Button) findViewById(R.id.ui_save_button);
			mSaveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.detailSaveCancelButtonsTextSize);

			ScrollView mNotesEditsScrollView = (ScrollView) findViewById(R.id.ui_notes_edit_scrollview);
			mNotesEditsScrollView.setFadingEdgeLength((int) DimensionLoader.fadingEdgeLength);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			{
			}
			
			// edit my notes
			int padding = (int) DimensionLoader.detailPadding;
			EditText mEditNotesEditText = (EditText) findViewById(R.id.ui_notes_edittext);
			mEditNotesEditText.setPadding(padding, padding, padding, padding);
			mEditNotesEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.detailsNotesTextSize);

		}

		//-------------------------------------------------------------------------------------------------------------------------------------------------
		// Handlers
		//-------------------------------------------------------------------------------------------------------------------------------------------------
		public void startScan(View v)
		{
			// Each of these View-argument handlers passes this activity to a UIUtil navigation
			// helper.
			UIUtil.toUIScanner(this, false);
		}

		public void toBrowse(View v)
		{
			UIUtil.toBrowse(this);
		}

		public void toHome(View v)
		{
			UIUtil.toHome(this, false);
		}

		public void toHelp(View v)
		{
			UIUtil.toHelp(this, false);
		}

		public void cancelEdit(View v)
		{
	    	Log.d(tag, "ui_cancel_Edit() invoked!");
	    	// Same result as back: 10000 and nothing stored.
	    	finishWithResult(10000);
		}
		
		public void saveEdit(View v)
		{
	    	Log.d(tag, "ui_save_Edit() invoked!");
	    	
		    // save my record...
	    	EditText visitorNotesEditText = (EditText) findViewById(R.id.ui_notes_edittext);
		    
	    	// Any pipe character in the typed notes is replaced by U+00BF before the text goes
	    	// into the record, so the stored notes never contain '|'.
	    	mScanRecord.setFieldByName("visitor_notes", visitorNotesEditText.getText().toString().replace('|', '\u00bf') );

        // storeScan reports whether the write changed anything: SCAN_UNCHANGED gives 10000, the
        // same code as cancel, and any other outcome gives 9999.
        if (mScanStore.storeScan(mScanRecord) == ScanResult.SCAN_UNCHANGED)
        {
          finishWithResult(10000);
        }
        else
        {
          finishWithResult(9999);
        }
		}


 	
}

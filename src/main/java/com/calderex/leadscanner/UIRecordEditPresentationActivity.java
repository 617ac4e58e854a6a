/*
 * Builds an edit form for the fields of one visitor record that a named presentation lists, and
 * saves changes back to that record. onCreate needs both SCAN_ID and SCAN_PRESENTATION extras,
 * loads the record, reads the presentation's column names, and adds one table row per column not
 * starting with '_': a text box for free strings, or a group of radio buttons for limited sets and
 * limited dictionaries. Radio clicks go to two shared listener objects, and text boxes are found
 * again by their column-name tag. onSaveInstanceState keeps current values in mStateMap so a
 * recreated activity can restore them, and saveEdit copies the text boxes into the record and
 * stores it.
 */
package com.calderex.leadscanner;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class UIRecordEditPresentationActivity extends UiMbr2Activity
{
	
		/**
		 * Set in onCreate from the application's leads database; saveEdit stores the record
		 * through it.
		 */
		private ScanStore mScanStore;
			
		
		/**
		 * Holds one row per shown column; onSaveInstanceState and saveEdit search it by tag to
		 * find the text boxes.
		 */
		private TableLayout mTableLayout;
		/**
		 * Loaded by id in onCreate; restored radio choices are written into it directly, and
		 * onSaveInstanceState reads radio values back from it.
		 */
		VisitorRecord mScanRecord;
		/**
		 * Maps column name to value and is saved in the instance-state Bundle under the key
		 * mStateMap; onCreate swaps in the saved map when one exists.
		 */
		private Map mStateMap;

		//-------------------------------------------------------------------------------------------------------------------------------------------------
		// Radio Button Group Handlers:
		//-------------------------------------------------------------------------------------------------------------------------------------------------
		
	  View.OnClickListener dictClickListener = new DictRadioClickListener(this);
	  /**
	   * Both listeners are built with this activity when the object is created; each radio button
	   * gets the one matching its field type, sets or dictionaries.
	   */
	  View.OnClickListener setClickListener = new SetRadioClickListener(this);
			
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
			// Only request code 14 goes on to handleUIScan; any other code is just logged.
			switch (requestCode)
			{
				case 14:
					UIUtil.handleUIScan(this, requestCode, resultCode, data);
					break;
				
				default:
					Log.e(tag, "Unknown requestCode:" + requestCode + " !!");
			}
		}
		
    /**
     * Column names of the presentation, read in onCreate; null leaves the form empty, and saveEdit
     * then finishes with 10000 without storing.
     */
    private String[] mColumns;
		
		@Override
		public void onBackPressed()
		{
      // Back behaves like cancelEdit: result 10000 and nothing stored.
      finishWithResult(10000);
		}
				
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
				super.onCreate(savedInstanceState);
				setContentView(R.layout.ui_record_edit_presentation);
				// Starts empty so a fresh launch restores nothing; replaced below when saved state
				// exists.
				mStateMap = new HashMap();
				
				UIUtil.applyMainButtonText(this);
				// Runs after setContentView because applyDimensions looks up views of the inflated
				// layout.
				applyDimensions();
				
				Button mBrowseButton = (Button) findViewById(R.id.ui_browse_button);
			  UIUtil.updateScanButton(this);
				
				mScanStore = BaseApplication.getInstance().getLeadsDatabase();



				// Get Intent extra
				Bundle extras = getIntent().getExtras();
				// Both extras are required: a missing or negative id, or a missing presentation
				// name, ends the activity and returns before any view is filled.
				long mScanId = -1;
				String mPresentation = null;
				if ( extras != null )
				{
					  mScanId = extras.getLong("SCAN_ID", -1);
					  mPresentation = extras.getString("SCAN_PRESENTATION");
				}
				
				if (mScanId < 0)
				{
        	Log.e(tag, "No valid scan_id passed to this intent!");
        	finishWithoutResult();
        	return;
	     	}
				
				if (mPresentation == null)
				{
        	Log.e(tag, "No valid scan_presentation passed to this intent!");
        	finishWithoutResult();
        	return;
	     	}
				
        Utils.logWarning(tag, "Got scan_id: " + mScanId);
        Utils.logWarning(tag, "Got scan_presentation: " + mPresentation);
		
		    // what's my presentation?
		    TextView mHeaderTextView = (TextView) findViewById(R.id.ui_header);
		    String mDisplayName = settings.getLocalized(mPresentation);
		    // The localized presentation name is wrapped in double quotes and given as the single
		    // argument to the UI_edit_of template.
		    mHeaderTextView.setText(settings.formatTranslation("UI_edit_of", new String[]{"\"" + mDisplayName + "\""}));
		    
		    Button mCancelButton = (Button) findViewById(R.id.ui_cancel_button);
        mCancelButton.setText(settings.getLocalized("UI_cancel"));
		    
        Button mSaveButton = (Button) findViewById(R.id.ui_save_button);
        mSaveButton.setText(settings.getLocalized("UI_save"));
            
				// read my scan record
				mScanRecord = mScanStore.getScanById(mScanId);

				// read my columns... from mPresentation
				mColumns = settings.getPsspArray(mPresentation);		
				
				
				// The saved map replaces the empty one; each field below also checks
				// savedInstanceState, so stored values are used only after recreation.
				if (savedInstanceState != null)
				{
					mStateMap = (HashMap) savedInstanceState.getSerializable("mStateMap");
				}
				
				// Build my record...
				mTableLayout = (TableLayout) findViewById(R.id.ui_presentation_edit_table);
				TableRow mTableRow;
		    TextView fieldNameTextView;

		    // The first shown row gets the even colour.
		    boolean mEvenRow = true;
				// Truncated to whole pixels, e.g. 8.9 becomes 8.
				int padding = (int) DimensionLoader.detailPadding;

				
		    // A null column list leaves the table with no rows.
		    if (mColumns != null)
		    {
		    		// The Outer Loop: Columns
						String fieldName;
		    		String fieldValue;
		  			FieldType fieldType;
		    		for (String column : mColumns)
		        {
		    				// Columns starting with '_' get no row here and are skipped in the
		    				// same way in onSaveInstanceState and saveEdit, so the three loops
		    				// cover the same columns.
		    				fieldName = column;
		    				// skip fields that start with _ !
		    				if (fieldName.startsWith("_"))
		    				{
		    					continue;
		    				}
		    				
		    				// translate my field name
		    				String displayName = settings.getLocalized(fieldName);
		    				
		    				// get the record value
		    				fieldValue = mScanRecord.getFieldByName(fieldName);

		    				// Each row is a bold label cell followed by an editor cell chosen by
		    				// the field's type.
		    				mTableRow = new TableRow(this);
		        		        		
				      	fieldNameTextView = new TextView(this);
				      	fieldNameTextView.setText(String.format("%s: ", displayName));
				      	fieldNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.detailsVisitorTextSize);
				      	fieldNameTextView.setTextColor(BaseApplication.getColorCompat(this, R.color.edit_presentation_label_text));
				      	fieldNameTextView.setTypeface(null,Typeface.BOLD);
				      	fieldNameTextView.setPadding(padding, 0, 0, 0);
				      	mTableRow.addView(fieldNameTextView);

		    				// The Inner Loop: Values
				      	fieldType = settings.getFieldType(fieldName);
				      	
				      	// All radio buttons share these sizes; the fifth size argument below adds
				      	// detailPadding to the radio padding.
				      	float rb_width = DimensionLoader.radiobuttonSize;
          		float rb_border_width = DimensionLoader.radiobuttonBorderWidth;
          		float rb_padding = DimensionLoader.radiobuttonPadding;
          		float view_padding = DimensionLoader.detailPadding;
		        	
        		  switch(fieldType)
	        		{
	        			case FREE_STRING:
	        				EditText mEditText = new EditText(this);
	        				
        					String mEdit;
        					// After recreation the text kept in mStateMap wins over the stored
        					// record value, so typing that was not yet saved survives a
        					// configuration change.
        					if (savedInstanceState != null && mStateMap.containsKey(column))
        					{
        						mEdit = (String) mStateMap.get(column);
        					}
        					else
        					{
        						mEdit = fieldValue;
        					}
        					
        					mEditText.setText(mEdit);
	        				
	        				// The column-name tag is how onSaveInstanceState and saveEdit find
	        				// this box again; findViewWithTag returns the first view whose tag
	        				// matches.
	        				mEditText.setTag(column);
	        				// A limit of 0 or less means no cap, giving Integer.MAX_VALUE; a limit
	        				// of 40 stops input at 40 characters.
	        				mEditText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(settings.getFieldLimit(column) > 0 ? settings.getFieldLimit(column) : Integer.MAX_VALUE) });
	        				
	        				mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.detailsVisitorTextSize);
	        				mEditText.setTextColor(BaseApplication.getColorCompat(this, R.color.edit_presentation_value_text));
	        				mEditText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	        				mEditText.setPadding(padding, 0, padding, 0);

	        				mTableRow.addView(mEditText);
				      	  mTableRow.setGravity(Gravity.CENTER_VERTICAL);
				        	mTableRow.setBaselineAligned(false);
				        	break;
			        	
	        			case LIMITED_SET:
	        				 
	        				// Get the current selected item
	        				// Use the saved values if saved instance state is not null
	        				String limitedSetValue = mScanRecord.getLimitedSetField(column);
	        				if (savedInstanceState != null && mStateMap.containsKey(column))
	        				{
	        					limitedSetValue = (String) mStateMap.get(column);
	        					// The restored choice is also put into the record with
	        					// tryPutField, so the record holds the selection that
	        					// onSaveInstanceState reads on the next save.
	        					mScanRecord.tryPutField(column, limitedSetValue);
	        				}
	        				
				      		// The columns are...
				      		String[] limitedSetColumns = settings.getDmfsArray(column);

		    					// The Baby cousins...
		    					TableLayout cousinLayout = new TableLayout(this);
	        				// One group per field; every button in it carries the group as its
	        				// tag, so the shared click listener can reach the group from the
	        				// clicked view.
	        				SetRadioGroup mSetRadioGroup = new SetRadioGroup(this, column);
		    					TableRow cousinRow;
					        TextView cousinTextView;
					        
				        	boolean alt_background_color;
			        		alt_background_color = true;
			        		
				      		for (String limitedSetColumn : limitedSetColumns)
				    				{
		        				cousinRow = new TableRow(this);
		        				cousinTextView = new TextView(this);
		        				
			    						UIRadioButton mRadioButton = new UIRadioButton(this, rb_width, rb_border_width, rb_padding, rb_padding, rb_padding+view_padding, rb_padding);
			    						
			    						// Set checked, if it is my current value
			    						if (limitedSetColumn.equals(limitedSetValue))
		        				{
			    							// A button starts checked only when its label equals
			    							// the current value; a value that matches no label
			    							// leaves the whole group unchecked.
			    							mRadioButton.setChecked(true);

		        				}
			    						else
			    						{
			    							mRadioButton.setChecked(false);
			    						}
			    						// The group records each button together with the set
			    						// value it stands for.
			    						mSetRadioGroup.addButton(mRadioButton, limitedSetColumn);
			    						
		        				cousinTextView.setText(limitedSetColumn);
		        				
		        				cousinTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.detailsVisitorTextSize);
		        				cousinTextView.setTextColor(BaseApplication.getColorCompat(this, R.color.edit_presentation_value_text));
		        				cousinTextView.setTypeface(null,Typeface.BOLD);

				        		// Sub-rows alternate their own colours, starting with the even
				        		// colour for the first choice, independent of the outer row
				        		// striping.
				        		if (alt_background_color)
				        		{
				        			cousinRow.setBackgroundColor(BaseApplication.getColorCompat(this, R.color.even_subrow_background));
		        				}
				        		else
				        		{
		        					cousinRow.setBackgroundColor(BaseApplication.getColorCompat(this, R.color.odd_subrow_background));
				        		}
				        		
				        		cousinTextView.setPadding(padding, 0, 0, 0);
		        				cousinRow.addView(cousinTextView);
		        				
		        				mRadioButton.setTag(mSetRadioGroup);
		        				mRadioButton.setOnClickListener(setClickListener);
		        				cousinRow.addView(mRadioButton);
		        				
		        				cousinRow.setGravity(Gravity.CENTER_VERTICAL);
		        				cousinLayout.addView(cousinRow);
				        		alt_background_color = !alt_background_color;
				    				}

				      		
				    				// Fix your columns!
				    				cousinLayout.setColumnShrinkable(0, true);
				    				cousinLayout.setColumnStretchable(0, true);
				    				
				    				
				    				// Add baby cousins layout...
				    				mTableRow.addView(cousinLayout);	        							        		
	        				break;

	        			case LIMITED_DICT:
		        			// Get the current selected item
	        				// Use the saved values if saved instance state is not null
	        				String normalizedFieldValue = mScanRecord.getNormalizedField(column);
	        				if (savedInstanceState != null && mStateMap.containsKey(column))
	        				{
	        					normalizedFieldValue = (String) mStateMap.get(column);
	        					// For dictionaries the restored key goes in with trySetField,
	        					// while sets use tryPutField.
	        					mScanRecord.trySetField(column, normalizedFieldValue);
	        				}
	        				 	
	        				
				      		// The keys are...
				      		String[] limitedDictColumnKeys = settings.getDmdkArray(column);

		    					// The Baby cousins...
		    					TableLayout dictLayout = new TableLayout(this);
	        				DictRadioGroup mDictRadioGroup = new DictRadioGroup(this, column);
		    					TableRow dictRow;
					        TextView dictTextView;
					        
				        	
				        	alt_background_color = true;
				      		// Buttons are matched and grouped by key, while each row shows the
				      		// text getFieldDescription returns for that key.
				      		for (String keyValue : limitedDictColumnKeys)
				    				{
		        				dictRow = new TableRow(this);		        				
				      			dictTextView = new TextView(this);
		        				
		    						UIRadioButton mRadioButton = new UIRadioButton(this, rb_width, rb_border_width, rb_padding, rb_padding, rb_padding+view_padding, rb_padding);
			    						
			    						// Set checked, if it is my current value
			    						if (keyValue.equals(normalizedFieldValue))
		        				{
			    							mRadioButton.setChecked(true);
		        				}
			    						else
			    						{
			    							mRadioButton.setChecked(false);
			    						}

			    						mDictRadioGroup.addButton(mRadioButton, keyValue);
			    						
		        				
		        				dictTextView.setText(settings.getFieldDescription(column, keyValue));
		        				
		        				dictTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.detailsVisitorTextSize);
		        				dictTextView.setTextColor(BaseApplication.getColorCompat(this, R.color.edit_presentation_value_text));
		        				dictTextView.setTypeface(null,Typeface.BOLD);

				        		if (alt_background_color)
				        		{
	        						dictRow.setBackgroundColor(BaseApplication.getColorCompat(this, R.color.even_subrow_background));
		        				}
				        		else
				        		{
		        					dictRow.setBackgroundColor(BaseApplication.getColorCompat(this, R.color.odd_subrow_background));
				        		}
				        		
				        		dictTextView.setPadding(padding, 0, 0, 0);
		        				dictRow.addView(dictTextView);
		        				
		        				mRadioButton.setTag(mDictRadioGroup);
		        				mRadioButton.setOnClickListener(dictClickListener);
		        				dictRow.addView(mRadioButton);
		        				
		        				dictRow.setGravity(Gravity.CENTER_VERTICAL);
		        				dictLayout.addView(dictRow);
				        		alt_background_color = !alt_background_color;
				    				}

				      		
				    				// Fix your columns!
		        				dictLayout.setColumnShrinkable(0, true);
		        				dictLayout.setColumnStretchable(0, true);
				    				
				    				
				    				// Add baby cousins layout...
				    				mTableRow.addView(dictLayout);	        				
		        				break;
		        				
	        			default: 
	        				// Any other type gets only the label cell, yet the row below is still
	        				// added and striped.
	        				Log.d(tag, "Unknown DATAMATRIX_FIELD_TYPE!!: " + fieldType);
	        		}
	        					        		
				        	
	        			// Stripes alternate only over rows actually added. Skipped "_" columns
	        			// never toggle mEvenRow, so the rows read even, odd, even.
	        			if (mEvenRow)
	        			{
		        			mTableRow.setBackgroundColor(BaseApplication.getColorCompat(this, R.color.even_row_background));
			        	}
	        			else
	        			{
		        			mTableRow.setBackgroundColor(BaseApplication.getColorCompat(this, R.color.odd_row_background));
	        			}
				      	
				      	mTableLayout.addView(mTableRow);

				      	// set fixed columns
				      	mTableLayout.setColumnShrinkable(1, true);
				      	// Column 1 of the outer table is the editor cell; it takes the width left
				      	// after the labels.
				      	mTableLayout.setColumnStretchable(1, true);
	        			mEvenRow = !mEvenRow;
				  }       			
				  
				}
		}

		
		@Override
		public void onResume()
		{
		    super.onResume();
		    UIUtil.updateNotificationBox(this);
		}
		
		@Override
		protected void onSaveInstanceState(Bundle savedInstanceState) 
		{
			// Radio values are read from mScanRecord and text values from the EditText tagged with
			// the column name, then all go into mStateMap.
			if (mColumns != null)
			{
				for (String column : mColumns)
		    {
		  			if (column.startsWith("_"))
		  			{
		  				continue;
		  			}
		  			
		  			FieldType fieldType = settings.getFieldType(column);
		  			if (fieldType == FieldType.LIMITED_DICT )
		  			{
		  				mStateMap.put(column, mScanRecord.getNormalizedField(column));
		  			}
		  			else if (fieldType == FieldType.LIMITED_SET)
		  			{
		  				mStateMap.put(column, mScanRecord.getLimitedSetField(column));
	        	}
			  		
		  			else
		  			{	  				
		  				// Any type other than the two radio types is read from the view tagged
		  				// with its column name.
		  				EditText mEditText = (EditText) mTableLayout.findViewWithTag(column);
			  						  				
		  				// Pipes are replaced with U+00BF here too, so text restored in onCreate
		  				// already carries the replacement.
		  				mStateMap.put(column, mEditText.getText().toString().replace('|', '\u00bf') );
		  			}
		    	}
			}
			// The map goes in under the same key that onCreate reads back.
			savedInstanceState.putSerializable("mStateMap", (HashMap) mStateMap);	           
			super.onSaveInstanceState(savedInstanceState);
		}

		
		//-------------------------------------------------------------------------------------------------------------------------------------------------
		// Visual Helpers
		//-------------------------------------------------------------------------------------------------------------------------------------------------
	
	  @Override
	  protected void applyDimensions()
	  {
			UIUtil.applyLayoutSizes(this);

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

			ScrollView mPresentationEditsScrollView = (ScrollView) findViewById(R.id.ui_presentation_edit_scrollview);
			// Float length cut to whole pixels for the fade at the scroll view's edges.
			mPresentationEditsScrollView.setFadingEdgeLength((int) DimensionLoader.fadingEdgeLength);
			
		}

		//-------------------------------------------------------------------------------------------------------------------------------------------------
		// Handlers
		//-------------------------------------------------------------------------------------------------------------------------------------------------
		public void startScan(View v)
		{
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
	    	
		    // save my columns...
	    	if (mColumns != null)
	    	{
	    		for (String column : mColumns)
	    		{
	    			if (column.startsWith("_"))
	      			{
	      				continue;
	      			}
		  				FieldType fieldType = settings.getFieldType(column);
	        		// Radio fields are skipped here; only text boxes are copied into the record
	        		// before it is stored.
	        		if (fieldType == FieldType.LIMITED_DICT || fieldType == FieldType.LIMITED_SET)
	        		{
	        			continue;
	        		}
	        		
              EditText mEditText = (EditText) mTableLayout.findViewWithTag(column);

				// Any pipe in the typed text is replaced by U+00BF before it goes into the record.
				mScanRecord.setFieldByName(column, mEditText.getText().toString().replace('|', '\u00bf') );
	    		}
	    		
          // SCAN_UNCHANGED gives 10000, the same code as cancel; any other storeScan outcome gives
          // 9999.
          if (mScanStore.storeScan(mScanRecord) == ScanResult.SCAN_UNCHANGED)
          {
            finishWithResult(10000);
          }
          else
          {
            finishWithResult(9999);
          }
	    	}
	    	else
	    	{
	    		// The Presentation is empty!!!
	    		finishWithResult(10000);

	    	}
		}


 	
}

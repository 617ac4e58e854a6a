/*
 * Builds an editing screen for the qualifiers of one scan record and writes the chosen set back to
 * the store. onCreate loads the record named by the SCAN_ID extra and seeds selectedQualifiers
 * from it, or from saved state after recreation. It then adds one table row per group header and
 * per qualifier, with radio buttons for groups whose flag marks them as radio groups and check
 * boxes otherwise. The check-box listener edits selectedQualifiers and enables the save button.
 * saveEdit turns the set into an int array, stores the record and finishes with 10000 when the
 * store reports no change, otherwise 9999.
 */
package com.calderex.leadscanner;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class UIRecordEditQualifiersActivity extends UiMbr2Activity {

	private ScanStore recordStore = null;
	/**
	 * Working set of qualifier ids as boxed Integers, so contains(qid) with an int qid autoboxes
	 * and matches. onCreate may replace it with the saved set, and it has to stay a HashSet
	 * because onSaveInstanceState casts it to one.
	 */
	Set selectedQualifiers = new HashSet();
	Button saveButton = null;
	private VisitorRecord scanRecord = null;
	
	/**
	 * Maps a group id to the Set of UIRadioButtons created for that group. Only groups whose flag
	 * at index 1 equals 1 get an entry, and the entry is made before any of that group's radios is
	 * built.
	 */
	Map groupRadioButtons = new HashMap();
	
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);  // <--- call the base class
		
		setContentView(R.layout.ui_record_edit_qualifiers);
		
		UIUtil.applyMainButtonText(this);
		applyDimensions();
		
		Button btnBrowse = (Button) findViewById(R.id.ui_browse_button);
		saveButton  = (Button) findViewById(R.id.ui_save_button);
		
		// Save stays disabled until a control is toggled, unless restored state turns it back on
		// below.
		saveButton.setEnabled(false);
		
		UIUtil.updateScanButton(this);
		
		BaseApplication app = BaseApplication.getInstance();
		recordStore = app.getLeadsDatabase();
		
		// Starts at -1, so a missing extras bundle or a missing SCAN_ID key both end up in the
		// negative-id branch.
		long record_id=-1;
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			record_id =  extras.getLong("SCAN_ID", -1);
		}
		
		if(record_id < 0) {
			Log.e(tag, "No valid scan_id passed to this intent!");
			finishWithoutResult();
		}
		
		Utils.logWarning(tag, "Got scan_id: " + record_id);
		
		((TextView) findViewById(R.id.ui_header)).setText(settings.getLocalized("UI_edit_qualifiers"));
		((Button) findViewById(R.id.ui_cancel_button)).setText(settings.getLocalized("UI_cancel"));
		((Button) findViewById(R.id.ui_save_button)).setText(settings.getLocalized("UI_save"));
		
		// get scan details
		scanRecord = recordStore.getScanById(record_id);
				
		// setup scan qualifiers
		TableLayout tblQualifiers = (TableLayout) findViewById(R.id.ui_qualifiers_edit_table);
		
		// The record's stored qualifiers become the initial selection; null is treated as no
		// qualifiers.
		int[] existingQualifiers = scanRecord.getQualifiers();
		if(existingQualifiers != null) {
			for(int iqual : existingQualifiers) {
				selectedQualifiers.add(iqual);
			}
		}
		
		// After recreation the saved set replaces the record's selection as a whole, so edits made
		// before the rotation survive. If the key is missing, the save button state defaults to
		// enabled.
		if(savedInstanceState != null && savedInstanceState.containsKey("work_qualifiers")) {
			selectedQualifiers = (HashSet) savedInstanceState.getSerializable("work_qualifiers");
			saveButton.setEnabled(savedInstanceState.getBoolean("save_button_enabled", true));
		}
		
		String program = settings.getSelectedProgram();
		
		// Group ids for the selected program. A null or empty array falls through to the flat,
		// ungrouped list in the else branch.
		int[] groups = settings.getPrgiArray(program);
		
		int[] hidden_qualifier_ids = settings.getPrqhArray(program);
		// Arrays.binarySearch below gives valid results only on a sorted array, so the sort must
		// happen before the lookups.
		if(hidden_qualifier_ids != null) {
			Arrays.sort(hidden_qualifier_ids);  // sort the array for easier lookup of hidden qualifiers
		}
		
		// check if we have any groups
		if(groups != null && groups.length > 0) {
			
			final float GROUP_TEXT_FACTOR = 1.05f;
			
					// need to create layout components here and store them in a local variable
			final float qualifier_text_size = DimensionLoader.detailsQualifiersTextSize;
			// Group headers are 5% larger than qualifier text; a 20px qualifier size gives 21px
			// headers.
			final float group_text_size = qualifier_text_size*GROUP_TEXT_FACTOR;
			
			final float checkbox_size = DimensionLoader.checkboxSize;
			final float checkbox_border = DimensionLoader.checkboxBorderWidth;
			final float checkbox_padding_left = DimensionLoader.checkboxPadding;
			final float checkbox_padding_top = DimensionLoader.checkboxPadding;
			final float checkbox_padding_right = DimensionLoader.checkboxPadding;
			final float checkbox_padding_bottom = DimensionLoader.checkboxPadding;
			
			final float radiobutton_size = DimensionLoader.radiobuttonSize;
			final float radiobutton_border = DimensionLoader.radiobuttonBorderWidth;
			final float radiobutton_padding_left = DimensionLoader.radiobuttonPadding;
			final float radiobutton_padding_top = DimensionLoader.radiobuttonPadding;
			final float radiobutton_padding_right = DimensionLoader.radiobuttonPadding;
			final float radiobutton_padding_bottom = DimensionLoader.radiobuttonPadding;
			
			final float padding = DimensionLoader.detailPadding;
			
			// Each group adds one header row followed by one row per qualifier id in the group's
			// order.
			for(final int gid : groups) {
				TableRow row = new TableRow(this);
				TextView txtLabel = new TextView(this);
					
				final String name = settings.getPrgtText(program, gid);
				final int[] ids = settings.getPrgqArray(program, gid);
				final int[] group_flags = settings.getPrgaArray(program, gid);
				
				// Index 1 of the group flags selects radio mode, so the flag array must have at
				// least two entries. The set has to exist here because the radio branch below
				// fetches it by gid without a null check.
				if(group_flags[1] == 1) {
					// we know that we will need to app radiobuttons to this group
					groupRadioButtons.put(gid, new HashSet());
				}
				
				// Header height equals a check box plus its border on both sides, e.g. size 40 and
				// border 2 gives 44px, so header rows line up with qualifier rows.
				txtLabel.setHeight((int) (checkbox_size+2*checkbox_border));
				txtLabel.setPadding((int) padding, 0, 0, 0);
				txtLabel.setText(name);
				txtLabel.setTypeface(txtLabel.getTypeface(), Typeface.BOLD);
				txtLabel.setGravity(Gravity.CENTER_VERTICAL);
				txtLabel.setTextColor(BaseApplication.getColorCompat(this, R.color.qualifier_group_text));
				txtLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, group_text_size);
				row.setBackgroundColor(BaseApplication.getColorCompat(this, R.color.qualifier_group_background));
				row.addView(txtLabel);
				row.setGravity(Gravity.CENTER_VERTICAL);
				tblQualifiers.addView(row);
				
				
				// A group with no qualifier ids shows only its header row.
				if(ids != null && ids.length >= 1) {
					
					// Striping restarts for each group, so the first qualifier row under every
					// header is even.
					boolean use_even_background = true;
					
					// hidden qualifiers derive their typeface from the group label
					final TextView groupLabel = txtLabel;
					
					for(final int qid : ids) {
						
						row = new TableRow(this);
						txtLabel = new TextView(this);
						
						final String text = settings.getPrquText(program, qid);
						// A text of "." or "-" makes a blank spacer row with no control. The
						// stripe flag is not flipped, so the row after the spacer continues the
						// same parity.
						if(text.equals(".") || text.equals("-")) {
							// use this to break up the list
							txtLabel.setText(" ");
							txtLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.settingsSeparatorTextSize);
							row.addView(txtLabel);
							tblQualifiers.addView(row);
							continue;
						}
						
						// binarySearch returns a non-negative index only when qid is in the sorted
						// hidden list.
						if(hidden_qualifier_ids != null && Arrays.binarySearch(hidden_qualifier_ids, qid) >= 0) {
							// this is a hidden qualifier, display it as [qualifier]
							txtLabel.setText(String.format("[%s]", text));
							txtLabel.setTextColor(BaseApplication.getColorCompat(this, R.color.qualifier_hidden_text));
							// Starts from the header's typeface and applies italic, then
							// strike-through is added to the existing paint flags.
							txtLabel.setTypeface(groupLabel.getTypeface(), Typeface.ITALIC);
							txtLabel.setPaintFlags(txtLabel.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
						} else {
							txtLabel.setText(text);
							txtLabel.setTextColor(BaseApplication.getColorCompat(this, R.color.qualifier_text));
						}
						
						txtLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, qualifier_text_size);
						txtLabel.setPadding((int) padding, 0, 0, 0);
						
						// set background color
						if(use_even_background) {
							row.setBackgroundColor(BaseApplication.getColorCompat(this, R.color.even_row_background));
						} else {
							row.setBackgroundColor(BaseApplication.getColorCompat(this, R.color.odd_row_background));
						}
						// Flips after every real qualifier row, giving even, odd, even and so on
						// within the group.
						use_even_background = !use_even_background;
						
						row.addView(txtLabel);
						
						// Create  check box and tag it with its question id as well as its group id
						
						if(group_flags[1] == 1) {
							// this widget belongs to a radio-box class
							UIRadioButton radio = new UIRadioButton(this,
																   radiobutton_size,
																   radiobutton_border,
																   radiobutton_padding_left,
																   radiobutton_padding_top,
																   radiobutton_padding_right+padding,
																   radiobutton_padding_bottom);
							// Radios carry both the group and the qualifier id in an
							// EditQualifierTag, while check boxes carry only the boxed qualifier
							// id.
							EditQualifierTag tag = new EditQualifierTag(this, gid, qid);
							radio.setTag(tag);
							
							// add this newly created radio to the group's set
							Set group_radio_set = (Set) groupRadioButtons.get(gid);
							group_radio_set.add(radio);
							
							// The initial state mirrors the working set, which already holds any
							// restored selection.
							if(selectedQualifiers.contains(qid)) {
								radio.setChecked(true);
							} else {
								radio.setChecked(false);
							}
							radio.setOnClickListener(radioClickListener);
							row.addView(radio);
							
						} else {
							// this widget is a classical check box
							UICheckBox chbx = new UICheckBox(this, checkbox_size,
												  		   	 checkbox_border,
												  		   	 checkbox_padding_left,
												  		     checkbox_padding_top,
												  		     checkbox_padding_right+padding,
												  		     checkbox_padding_bottom);
							// The boxed id is read back by checkBoxClickListener to add it to or
							// remove it from selectedQualifiers.
							chbx.setTag(Integer.valueOf(qid));
							if(selectedQualifiers.contains(qid)) {
								chbx.setChecked(true);
							} else {
								chbx.setChecked(false);
							}
							chbx.setOnClickListener(checkBoxClickListener);
							
							row.addView(chbx);
						}
						
						row.setGravity(Gravity.CENTER_VERTICAL);
						tblQualifiers.addView(row);
					}
				
					// Column 0 holds the labels. Making it stretchable and shrinkable lets it
					// absorb spare width and wrap long texts, so the control column keeps its
					// size.
					tblQualifiers.setColumnShrinkable(0, true);
					tblQualifiers.setColumnStretchable(0, true);
				}
				
			}
			
		} else { // no groups defined ...
			
			// get list of all ungrouped qualifiers ...
			int[] ungrouped_qualifiers = settings.getPrqsArray(program);
			
			// When there are neither groups nor ungrouped qualifiers, the table is left empty.
			if(ungrouped_qualifiers != null && ungrouped_qualifiers.length > 0) {
			
				// need to create layout components here and store them in a local variable
				final float qualifier_text_size = DimensionLoader.detailsQualifiersTextSize;
				
				final float checkbox_size = DimensionLoader.checkboxSize;
				final float checkbox_border = DimensionLoader.checkboxBorderWidth;
				final float checkbox_padding_left = DimensionLoader.checkboxPadding;
				final float checkbox_padding_top = DimensionLoader.checkboxPadding;
				final float checkbox_padding_right = DimensionLoader.checkboxPadding;
				final float checkbox_padding_bottom = DimensionLoader.checkboxPadding;
				
				final float padding = DimensionLoader.detailPadding;
				
				TableRow row;
				TextView txtLabel;
				
				boolean use_even_background = true;
						
				// Same row building as the grouped path, but with check boxes only, no
				// hidden-qualifier marking, and one stripe sequence across the whole list.
				for(final int qid : ungrouped_qualifiers) {
						
						row = new TableRow(this);
						txtLabel = new TextView(this);
						
						final String text = settings.getPrquText(program, qid);
						if(text.equals(".") || text.equals("-")) {
							// use this to break up the list
							txtLabel.setText(" ");
							txtLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.settingsSeparatorTextSize);
							row.addView(txtLabel);
							tblQualifiers.addView(row);
							continue;
						}
						
						txtLabel.setText(text);
						txtLabel.setTextColor(BaseApplication.getColorCompat(this, R.color.qualifier_text));
						txtLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, qualifier_text_size);
						txtLabel.setPadding((int) padding, 0, 0, 0);
						
						// set background color
						if(use_even_background) {
							row.setBackgroundColor(BaseApplication.getColorCompat(this, R.color.even_row_background));
						} else {
							row.setBackgroundColor(BaseApplication.getColorCompat(this, R.color.odd_row_background));
						}
						use_even_background = !use_even_background;
						
						row.addView(txtLabel);
						
						// Create  check box and tag it with its question id
						UICheckBox chbx = new UICheckBox(this, checkbox_size,
										  		   	 checkbox_border,
										  		   	 checkbox_padding_left,
										  		     checkbox_padding_top,
										  		     checkbox_padding_right+padding,
										  		     checkbox_padding_bottom);
						
						chbx.setTag(Integer.valueOf(qid));
						if(selectedQualifiers.contains(qid)) {
							chbx.setChecked(true);
						} else {
							chbx.setChecked(false);
						}
						chbx.setOnClickListener(checkBoxClickListener);
						
						row.addView(chbx);
						
						row.setGravity(Gravity.CENTER_VERTICAL);
						tblQualifiers.addView(row);
				}
				
				tblQualifiers.setColumnShrinkable(0, true);
				tblQualifiers.setColumnStretchable(0, true);
			}
		}
	}
	
	
	/**
	 * Handles a radio button click: keeps at most one selected qualifier per group (EditQualifierRadioListener).
	 * Assumes the view carries a EditQualifierTag whose group id is a key in groupRadioButtons.
	 */
	View.OnClickListener radioClickListener = new EditQualifierRadioListener(this);
	

	
	/**
	 * Reads the state after the click has toggled it. A checked box adds its id and an unchecked
	 * one removes it; removing an id that is absent does nothing. Any toggle enables save, even
	 * one that brings back the original selection.
	 */
	View.OnClickListener checkBoxClickListener = new View.OnClickListener() {
		public void onClick(final View v) {
	        if(((UICheckBox)v).isChecked()) {
	        	Integer tag = (Integer) v.getTag();  // this is the id
	        	selectedQualifiers.add(tag);
	        	// check if we should enable the save button
	        	if(!saveButton.isEnabled()) {
	        		saveButton.setEnabled(true);
	        	}
	        } else {
	        	Integer tag = (Integer) v.getTag();  // this is the id
	        	selectedQualifiers.remove(tag);
	        	// check if we should enable the save button
	        	if(!saveButton.isEnabled()) {
	        		saveButton.setEnabled(true);
	        	}
	        }
		}
	};
	
	
	/**
	 * Only message code 30 is handled, by refreshing the notification box; every other code
	 * returns false.
	 */
	@Override
	public boolean handleMessage(final Message message) {
		
		boolean handled = false;
		
		switch (message.what) {
			case 30:
				UIUtil.updateNotificationBox(this);
				handled = true;
				break;
			default:
				break;
		}
		return handled;
	}
	
	
	@Override
	protected void applyDimensions() {
		
		UIUtil.applyLayoutSizes(this);
		
		final int bPadding = (int) DimensionLoader.editHeaderBottomPadding;
		final int lPadding = (int) DimensionLoader.editHeaderLeftPadding;
		final int rPadding = (int) DimensionLoader.editHeaderRightPadding;
		final int tPadding = (int) DimensionLoader.editHeaderTopPadding;
		
		RelativeLayout topSection = (RelativeLayout)findViewById(R.id.top_section);
	 	topSection.setPadding(lPadding, tPadding, rPadding, bPadding);
	 	
		TextView textDetailHeader = (TextView) findViewById(R.id.ui_header);
		textDetailHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.detailHeaderTextSize);	
			
		Button textCancel = (Button) findViewById(R.id.ui_cancel_button);
		textCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.detailSaveCancelButtonsTextSize);
			
		Button textSave = (Button) findViewById(R.id.ui_save_button);
		textSave.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.detailSaveCancelButtonsTextSize);
		
		ScrollView scrollView = (ScrollView) findViewById(R.id.ui_qualifiers_edit_scrollview);
		scrollView.setFadingEdgeLength((int) DimensionLoader.fadingEdgeLength);
		
	} // end applyDimensions
	
	
	public void toBrowse(final View view) {
		UIUtil.toBrowse(this);
	}
	
	
	public void startScan(final View view) {
		UIUtil.toUIScanner(this, false);
	}
	
	
	public void toHelp(final View view) {
		UIUtil.toHelp(this, false);
	}
	
	
	public void toHome(final View view) {
		UIUtil.toHome(this, false);
	}
	
	
	public void cancelEdit(final View view) {
		// exit with UI_RESULT_NO_CHANGE
		Log.d(tag, "ui_cancel_Edit() invoked!");
		// 10000 is the result code used for no change, the same as back and an unchanged save.
		finishWithResult(10000);
	}
	
	
	public void saveEdit(final View view) {
		// exit with UI_RESULT (check if resubmit is needed)
		Log.d(tag, "ui_save_Edit() invoked!");
		
		// Copies the set into an array in HashSet iteration order, so the stored order does not
		// follow the on-screen order.
		int[] qualifiersArray = new int[selectedQualifiers.size()];
		Iterator iter = selectedQualifiers.iterator();
		int i = 0;
        while(iter.hasNext()) {
            qualifiersArray[i] = (Integer) iter.next();
            i++;
        }
		
		scanRecord.setQualifiers(qualifiersArray);
		
		// The store's verdict picks the result: SCAN_UNCHANGED gives 10000 and any other outcome
		// gives 9999.
		if(recordStore.storeScan(scanRecord) == ScanResult.SCAN_UNCHANGED) {
			finishWithResult(10000);
		} else {
			finishWithResult(9999);
		}
		
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		UIUtil.updateNotificationBox(this);
	}
	
	
	@Override
	public void onBackPressed() {
		// Back behaves like cancel and returns the no-change code.
		finishWithResult(10000);
	}
	
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch(requestCode) {
			// Results for request code 14 go to UIUtil.handleUIScan; every other code is only
			// logged.
			case 14:
				// a call to the scanner - process
				// read back the result and take appropriate action (e.g. show scanner error if
				// scanner returns error ...)
				UIUtil.handleUIScan(this, requestCode, resultCode, data);
				break;
			default:
				Log.e(tag, "Unknown requestCode:" + requestCode + " !!");
				break;
		}
	}
	

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
	    // The keys match the ones onCreate reads, so the working set and the save button state
	    // survive recreation.
	    outState.putSerializable("work_qualifiers", (HashSet) selectedQualifiers);
	    outState.putBoolean("save_button_enabled", saveButton.isEnabled());
	}
	
}

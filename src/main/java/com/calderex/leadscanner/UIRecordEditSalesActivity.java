/*
 * Builds an edit screen that swaps one sales rep assigned to a scan record for another. onCreate
 * reads the SCAN_ID and OLD_SALESREP extras and starts with the old rep picked, or with the saved
 * pick after recreation. It then adds one row per rep of the selected program, showing name,
 * branch and a radio button registered in a SalesRepGroup. EditSalesRepClickListener is built with
 * this activity and handles the radio clicks. saveEdit rebuilds the record's rep set, replaces the
 * old rep with the picked one, stores the record and finishes with 10000 if the store reports no
 * change, otherwise 9999.
 */
package com.calderex.leadscanner;

import android.content.Intent;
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

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class UIRecordEditSalesActivity extends UiMbr2Activity {

	private ScanStore recordStore;
	Button saveButton;
	private VisitorRecord scanRecord;
	/**
	 * The rep currently chosen on screen; the constructor sets it to -1.
	 */
	int pickedSalesrep;
	/**
	 * The rep being replaced, taken from the OLD_SALESREP extra; the constructor sets it to -1.
	 */
	int oldSalesrep;
	
	
	public UIRecordEditSalesActivity() {
		pickedSalesrep = -1;
		oldSalesrep = -1;
	}
	
	
	View.OnClickListener salesrepClickListener = new EditSalesRepClickListener(this);
	
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);  // <--- call the base class
		
		setContentView(R.layout.ui_record_edit_sales);
		
		UIUtil.applyMainButtonText(this);
		applyDimensions();
		
		Button btnBrowse = (Button) findViewById(R.id.ui_browse_button);
		saveButton  = (Button) findViewById(R.id.ui_save_button);
		
		saveButton.setEnabled(false);
		
		UIUtil.updateScanButton(this);
		
		BaseApplication app = BaseApplication.getInstance();
		recordStore = app.getLeadsDatabase();
		
		long record_id=-1;
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			record_id =  extras.getLong("SCAN_ID", -1);
			// With no default given, Bundle.getInt returns 0 for a missing key, so only an
			// explicit negative value fails the check below.
			oldSalesrep = extras.getInt("OLD_SALESREP");
		}
		
		if(record_id < 0) {
			Log.e(tag, "No valid scan_id passed to this intent!");
			finishWithoutResult();
		}
		
		if(oldSalesrep < 0) {
			Log.e(tag, "No valid old_salesrep passed to this intent!");
			finishWithoutResult();
		}
		
		Utils.logWarning(tag, "Got scan_id: " + record_id);
		Utils.logWarning(tag, "Got old_salesrep: " + oldSalesrep);
		
		// Starting the pick at the old rep means saving without a click leaves the rep set as it
		// was.
		pickedSalesrep = oldSalesrep;
		
		// Any saved state overrides the pick. The key is always written by onSaveInstanceState,
		// and a missing key would read as 0.
		if(savedInstanceState != null) {
			pickedSalesrep = savedInstanceState.getInt("picked_salesrep");
			saveButton.setEnabled(savedInstanceState.getBoolean("save_button_enabled", true));
		}
		
		((TextView) findViewById(R.id.ui_header)).setText(settings.getLocalized("UI_edit_salesrep"));
		((Button) findViewById(R.id.ui_cancel_button)).setText(settings.getLocalized("UI_cancel"));
		((Button) findViewById(R.id.ui_save_button)).setText(settings.getLocalized("UI_save"));
		
		// get scan details
		scanRecord = recordStore.getScanById(record_id);
				
		// setup sales reps
		TableLayout tblSales = (TableLayout) findViewById(R.id.ui_sales_edit_table);
		
		final String program = settings.getSelectedProgram();
		
		int[] salesreps = settings.getPrpsArray(program);
		// A null rep list leaves the table empty, though the column settings at the end still
		// apply.
		if(salesreps != null) {
			
			// need to create layout components here and store them in a local variable
			final float detail_text_size = DimensionLoader.detailsSalesTextSize;
			final int padding = (int) DimensionLoader.detailPadding;
			
			// Collects the radio buttons and binds each one to its rep id through addButton.
			SalesRepGroup salesRepGroup = new SalesRepGroup(this, "");
			
			final float radiobutton_size = DimensionLoader.radiobuttonSize;
			final float radiobutton_border = DimensionLoader.radiobuttonBorderWidth;
			final float radiobutton_padding_left = DimensionLoader.radiobuttonPadding;
			final float radiobutton_padding_top = DimensionLoader.radiobuttonPadding;
			final float radiobutton_padding_right = DimensionLoader.radiobuttonPadding;
			final float radiobutton_padding_bottom = DimensionLoader.radiobuttonPadding;
			
			final float detail_padding = DimensionLoader.detailPadding;
			
			TableRow row;
			
			boolean use_even_background = true;
			
			for(final int salesrep : salesreps) {
					
					row = new TableRow(this);
					TextView nameLabel = new TextView(this);
					TextView branchLabel = new TextView(this);
					
					UIRadioButton rb = new UIRadioButton(this,
														   radiobutton_size,
														   radiobutton_border,
														   radiobutton_padding_left,
														   radiobutton_padding_top,
														   radiobutton_padding_right+detail_padding,
														   radiobutton_padding_bottom);
					salesRepGroup.addButton(rb, salesrep);
					
					// set salesrep name text
					final String salesrepName = settings.getPrsaValue(program, salesrep);
					// The branch name is found in two steps: rep id to branch id, then branch id
					// to name.
					final int branch_id = settings.getPrsbValue(program, salesrep);
					final String branchName = settings.getPrbnValue(program, branch_id);
					
					// Two trailing spaces keep the name apart from the parenthesized branch in the
					// next column.
					nameLabel.setText(String.format("%s  ", salesrepName));
					nameLabel.setTextColor(BaseApplication.getColorCompat(this, R.color.salesrep_text));
					nameLabel.setTypeface(null, Typeface.BOLD);
					nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, detail_text_size);
					nameLabel.setPadding(padding, 0, 0, 0);
					
					branchLabel.setText(String.format("(%s)", branchName));
					branchLabel.setTextColor(BaseApplication.getColorCompat(this, R.color.branch_text));
					branchLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, detail_text_size);
					
					// set background color
					if(use_even_background) {
						row.setBackgroundColor(BaseApplication.getColorCompat(this, R.color.even_row_background));
					} else {
						row.setBackgroundColor(BaseApplication.getColorCompat(this, R.color.odd_row_background));
					}
					use_even_background = !use_even_background;
					
					row.addView(nameLabel);
					row.addView(branchLabel);
					
					// Only the rep equal to pickedSalesrep starts checked; if that id is not in
					// the list, no radio is checked.
					if(salesrep == pickedSalesrep) {
						rb.setChecked(true);
					}
					rb.setOnClickListener(salesrepClickListener);
					
					row.addView(rb);
					
					// Turning baseline alignment off lets the centre gravity align the text and
					// the radio vertically.
					row.setBaselineAligned(false);
					row.setGravity(Gravity.CENTER_VERTICAL);
					tblSales.addView(row);
			}
		}
		
		// Columns are 0 name, 1 branch and 2 radio; the branch column absorbs spare width and
		// shrinks first for long texts.
		tblSales.setColumnShrinkable(1, true);
		tblSales.setColumnStretchable(1, true);
	}
	
	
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
		
		ScrollView scrollView = (ScrollView) findViewById(R.id.ui_sales_edit_scrollview);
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
		finishWithResult(10000);
	}
	
	
	public void saveEdit(final View view) {
		// exit with UI_RESULT (check if resubmit is needed)
		Set salesSet = new HashSet();
		Log.d(tag, "ui_save_Edit() invoked!");
		
		int[] currSales = scanRecord.getSalesPersons();
		if(currSales != null) {
			for(int sid : currSales) {
				salesSet.add(sid);
			}
		}
		
		// replace sales rep ...
		salesSet.remove(oldSalesrep);
		salesSet.add(pickedSalesrep);
		
		// The array order follows HashSet iteration and not the record's original order.
		int[] salesArray = new int[salesSet.size()];
		Iterator iter = salesSet.iterator();
		int i = 0;
        while(iter.hasNext()) {
            salesArray[i] = (Integer) iter.next();
            i++;
        }
		
		scanRecord.setSalesPersons(salesArray);
		
		// SCAN_UNCHANGED from the store gives 10000; any other outcome gives 9999.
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
	    // The keys match the ones onCreate reads after recreation.
	    outState.putInt("picked_salesrep", pickedSalesrep);
	    outState.putBoolean("save_button_enabled", saveButton.isEnabled());
	    super.onSaveInstanceState(outState);
	}
	
}

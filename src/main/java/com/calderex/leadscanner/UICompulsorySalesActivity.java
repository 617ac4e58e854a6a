/*
 * Shows a scanned visitor's record summary with a table of the selected program's sales reps, and
 * adds the picked rep to the record's sales persons. onCreate loads the scan named by the SCAN_ID
 * extra and keeps its existing sales person ids in salesRepIds. It then builds one radio-button
 * row per rep, registered in a RadioOptionGroup and wired to a listener built with this activity.
 * pickedSalesRep and the Continue button's enabled state survive a configuration change through
 * saved instance state. continuePressed merges the pick with the existing ids, stores the record
 * and hands on to UIUtil.handleScanAfterSales, which onCreate calls at once when the program lists
 * no reps.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/** UICompulsorySalesActivity
 *  For pronged compulsory input fields, these activities provide
 *  the user with choices for which branch:
 *    - enter qualifiers
 *    - enter salesperson
 */
public class UICompulsorySalesActivity extends UiMbr2Activity {

  // Private data

  private ScanStore      scanStore      = null;    // Database
  private VisitorRecord  scanData       = null;    // working scan
  /**
   * Read straight from the intent, before the record is checked; continuePressed and the no-rep
   * shortcut pass this value on.
   */
  boolean isRescan        = false;

  private VisitorRecord  cachedScanData = null;

  /**
   * Sales person ids already on the record; continuePressed keeps all of them and adds the pick.
   */
  private int[] salesRepIds = null;

  private long scanId = 0;
  /**
   * Set from isRescan only once the record loads; handleMessage passes it when reopening this
   * screen.
   */
  private boolean rescanPending = false;

  private String scanTag = null;

  /**
   * Sales person id of the chosen rep; being an int field, it is 0 until set or restored.
   */
  int pickedSalesRep;

  Button continueButton;

  //--------[ applyDimensions() ]--------------------------------------------

  @Override
  protected void applyDimensions() {

    // All sizes are pixel values from DimensionLoader, and every view must already be inflated, so
    // onCreate calls this after setContentView.
    UIUtil.applyLayoutSizes(this);

    // Section header - header label

    ((TextView) findViewById(R.id.ui_record_summary_header)).setTextSize(
      TypedValue.COMPLEX_UNIT_PX, DimensionLoader.detailHeaderTextSize);

    // Section header - banner

    int bottomPadding  = (int) DimensionLoader.detailsHeaderBottomPadding;
    int leftPadding    = (int) DimensionLoader.detailsHeaderLeftPadding;
    int rightPadding   = (int) DimensionLoader.detailsHeaderRightPadding;
    int topPadding     = (int) DimensionLoader.detailsHeaderTopPadding;

    // This second text size for the same header replaces the one set just above.
    TextView headerText = (TextView) findViewById(R.id.ui_record_summary_header);
    headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                         DimensionLoader.detailsHeaderTextSize);
    headerText.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);

    int detailPadding = (int) DimensionLoader.detailPadding;
    ((TextView) findViewById(R.id.ui_record_summary)).setPadding(
         detailPadding, detailPadding, detailPadding, detailPadding);
    ((TextView) findViewById(R.id.ui_record_summary)).setTextSize(
                TypedValue.COMPLEX_UNIT_PX, DimensionLoader.browseTextSize);

    // Main section proper

    bottomPadding  = (int) DimensionLoader.editHeaderBottomPadding;
    leftPadding    = (int) DimensionLoader.editHeaderLeftPadding;
    rightPadding   = (int) DimensionLoader.editHeaderRightPadding;
    topPadding     = (int) DimensionLoader.editHeaderTopPadding;

    ((RelativeLayout) findViewById(R.id.main_section)).setPadding(
                 leftPadding, topPadding, rightPadding, bottomPadding);

    ((TextView) findViewById(R.id.ui_header)).setTextSize(
                TypedValue.COMPLEX_UNIT_PX, DimensionLoader.detailHeaderTextSize);

    // Continue button

    ((Button) findViewById(R.id.ui_continue_button)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
        DimensionLoader.detailSaveCancelButtonsTextSize);

    // Salesrep pick section

    ((ScrollView) findViewById(R.id.ui_sales_pick_scrollview)).setFadingEdgeLength(
        (int) DimensionLoader.fadingEdgeLength);
  }

  //--------[ continuePressed() ]--------------------------------------------

  public void continuePressed(View v) {

    // Merges the pick into the record's sales persons, stores the record and hands on to the next
    // step with the intent's isRescan.
    Utils.logInfo(tag, "continuePressed() was clicked");

    // Action on pressing this button:
    //  1) Collect salespersons user has chosen
    //  2) Store the chosen salespersons into working scan_data
    //  3) Store scan_data record to database
    //  4) Continue to the next step

    // Ready the salespersons for storing to database

    Set<Integer> newSalesPersons = new HashSet();

    if (salesRepIds != null) {
      for (int s : salesRepIds)
        newSalesPersons.add(s);
    }

    // A set keeps the pick from being stored twice: existing [3, 5] with pick 5 gives {3, 5}, and
    // with pick 7 gives {3, 5, 7}; a pick never set adds 0.
    newSalesPersons.add(pickedSalesRep);

    // Array order follows the HashSet iteration, not the record's previous order.
    int[] newSalesPersonsArray = new int[newSalesPersons.size()];

    int i = 0;
    Iterator iter = newSalesPersons.iterator();
    while (iter.hasNext()) {
      Integer salesPersonId = (Integer)iter.next();
      newSalesPersonsArray[i] = salesPersonId;
      i = i + 1;
    }

    // The merged array replaces the record's list before storeScan persists it.
    scanData.setSalesPersons(newSalesPersonsArray);

    // Store the salespersons to database

    scanStore.storeScan(scanData);

    // Continue to the next step

    UIUtil.handleScanAfterSales(this, scanData.getScanId(), isRescan);
  }

  //--------[ handleMessage() ]----------------------------------------------

  @Override
  public boolean handleMessage(Message msg) {

    // Handled kinds return true; anything else returns false for the caller to handle.
    switch (msg.what) {

      case 30: // refresh notifications
        UIUtil.updateNotificationBox(this);
        break;

      case 81: // BASE_MESSAGE_VISITOR_BADGE_UPDATED
        String updatedTag;

        updatedTag = (String) msg.obj;
        updatedTag = updatedTag.trim();
        if (updatedTag.equals(scanTag.trim())) {
          // A badge update for this visitor reopens this screen for the same scan, passing
          // rescanPending.
          UIUtil.toCompulsorySales(this, scanId, rescanPending);
        }
        else {
          Log.w(tag, "BASE_MESSAGE_VISITOR_BADGE_UPDATED for '" + updatedTag + "' not '" + scanTag + "'");
        }
        break;

      default:
        return false;
    }

    return true;
  }

  //--------[ onActivityResult() ]-------------------------------------------

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    switch (requestCode) {

      case 14: // scanner request
        UIUtil.handleUIScan(this, requestCode, resultCode, data);
          break;

      default:
        Log.e(tag, "Unknown requestCode:" + requestCode + " !!");
        break;
    }
  }

  //--------[ onCreate() ]---------------------------------------------------

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Order matters: the layout is set before applyDimensions looks up views, and the saved pick
    // is restored before the rep rows compare against it.
    super.onCreate(savedInstanceState);

    setContentView(R.layout.ui_compulsory_sales);

    UIUtil.applyMainButtonText(this);

    applyDimensions();

    // Don't show the usual top bar buttons

    ((LinearLayout) findViewById(R.id.ui_top_bar_buttons)).setVisibility(View.GONE);

    // Get references to application and database

    scanStore = BaseApplication.getInstance().getLeadsDatabase();

    // Refresh the scan button

    UIUtil.updateScanButton(this);

    // Continue button

    continueButton = (Button)findViewById(R.id.ui_continue_button);
    continueButton.setText(settings.getLocalized("UI_continue"));
    // Continue starts disabled; in this method only restored state can enable it, and the restore
    // defaults to enabled when the key is missing.
    continueButton.setEnabled(false);

    // Get workflow data from intent extra

    long scanId;

    scanId = -1;
    Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      // getLong gives 0 when SCAN_ID is absent, so -1 remains only when there is no bundle at all.
      scanId   = bundle.getLong("SCAN_ID");
      this.isRescan = bundle.getBoolean("IS_RESCAN");
    }

    if (scanId < 0) {
      // This is a big problem! No scan to show!
      Log.e(tag, "No valid scan_data passed to this intent!");
      UIUtil.toHome(this, false);
      return;
    }

    Utils.logWarning(tag, "Got scan_id: \"" + scanId + "\"");

    // The layout elements

    TextView     summaryHeader;
    TextView     summary;

    summaryHeader = (TextView) findViewById(R.id.ui_record_summary_header);
    summary = (TextView) findViewById(R.id.ui_record_summary);

    // Load the scan record

    scanData = scanStore.getScanById(scanId);

    if (scanData == null) {
      // This is a big problem! No scan to show!
      Log.e(tag, "No valid scan_data passed to this intent!");
      UIUtil.toHome(this, false);
      return;
    }

    // Remember the scan being worked on

    this.scanId = scanId;
    this.rescanPending = isRescan;

    scanTag = scanData.getVisitorId();

    // Show records summary

    summaryHeader.setText(settings.getLocalized("UI_record_summary"));

    // May be null, in which case continuePressed stores just the pick.
    salesRepIds = scanData.getSalesPersons();

    if (isRescan)
      summaryHeader.setText(settings.getLocalized("UI_record_summary_rescan"));

    String text = "";

    // Get the display fields and build the summary string

    String dispFlds[] = settings.getBadgeStrings();

    if (dispFlds != null)
      for (String fld : dispFlds) {
        if (!text.isEmpty())
          text += "\n";

        text += scanData.getPresentationTwo(fld);
      }

    summary.setText(text);

    // Restore saved instance data

    if (savedInstanceState != null) {
      // Restored before the rep rows are built, because each row checks its button by comparing
      // with pickedSalesRep.
      pickedSalesRep = savedInstanceState.getInt("picked_salesrep");
      continueButton.setEnabled(savedInstanceState.getBoolean("continue_button_enabled", true));
    }

    TextView tv;

    tv = (TextView) findViewById(R.id.ui_header);
    tv.setText(settings.getLocalized("UI_pick_salesrep") + ":");

    TableLayout salesRepsTable = (TableLayout) findViewById(R.id.ui_sales_pick_table);

    // Get the qualifier layout

    String program = settings.getSelectedProgram();

    // A null array means the program lists no reps and the picking step is skipped below.
    int[] salesPersonIds = settings.getPrpsArray(program);

    // Without a sales rep list, go straight on to the next step

    if (salesPersonIds != null) {

      float salesRepTextSize = DimensionLoader.detailsSalesTextSize;
      int detailPadding = (int) DimensionLoader.detailPadding;

      RadioOptionGroup group = new RadioOptionGroup(this, "");

      float radiobuttonSize = DimensionLoader.radiobuttonSize;
      float radiobuttonBorderWidth = DimensionLoader.radiobuttonBorderWidth;
      float radiobuttonLeftPadding = DimensionLoader.radiobuttonPadding;
      float radiobuttonRightPadding = DimensionLoader.radiobuttonPadding;
      float radiobuttonTopPadding = DimensionLoader.radiobuttonPadding;
      float radiobuttonBottomPadding = DimensionLoader.radiobuttonPadding;

      // Only the right side gets the extra detailPadding; for example, a radio-button padding of 6
      // with detailPadding 10 gives 16 on the right and 6 elsewhere.
      radiobuttonRightPadding += DimensionLoader.detailPadding;

      boolean evenRow = true;

      for (int salesPersonId : salesPersonIds) {
        TableRow salesPersonRow = new TableRow(this);
        TextView salesPersonName = new TextView(this);
        TextView salesPersonBranch = new TextView(this);

        UIRadioButton radiobutton = new UIRadioButton(this, radiobuttonSize,
            radiobuttonBorderWidth, radiobuttonLeftPadding, radiobuttonTopPadding, radiobuttonRightPadding,
            radiobuttonBottomPadding);

        // Each button is registered with the group under its rep id.
        group.addButton(radiobutton, salesPersonId);

        String personName = settings.getPrsaValue(program, salesPersonId);
        // The branch name is found through the rep's branch id, not directly by rep.
        int branchId = settings.getPrsbValue(program, salesPersonId);
        String branchName = settings.getPrbnValue(program, branchId);

        // Two trailing spaces separate the name from the branch, giving rows like "name
        // (branch)".
        salesPersonName.setText(String.format("%s  ", personName));
        salesPersonName.setTextColor(BaseApplication.getColorCompat(getApplicationContext(), R.color.salesrep_text));
        salesPersonName.setTypeface(null, Typeface.BOLD);
        salesPersonName.setTextSize(TypedValue.COMPLEX_UNIT_PX, salesRepTextSize);
        salesPersonName.setPadding(detailPadding, 0, 0, 0);

        salesPersonBranch.setText(String.format("(%s)", branchName));
        salesPersonBranch.setTextColor(BaseApplication.getColorCompat(getApplicationContext(), R.color.branch_text));
        salesPersonBranch.setTextSize(TypedValue.COMPLEX_UNIT_PX, salesRepTextSize);

        if (evenRow)
          salesPersonRow.setBackgroundColor(BaseApplication.getColorCompat(getApplicationContext(),
              R.color.even_row_background));
        else
          salesPersonRow.setBackgroundColor(BaseApplication.getColorCompat(getApplicationContext(),
              R.color.odd_row_background));

        salesPersonRow.addView(salesPersonName);
        salesPersonRow.addView(salesPersonBranch);

        // Only the restored pick is prechecked; sales persons already on the record are not shown
        // as checked.
        if (salesPersonId == pickedSalesRep) {
          radiobutton.setChecked(true);
        }

        radiobutton.setOnClickListener(salesRepListener);

        salesPersonRow.addView(radiobutton);

        // Baseline alignment is off so that gravity alone centers the two text views and the
        // button vertically.
        salesPersonRow.setBaselineAligned(false);
        salesPersonRow.setGravity(Gravity.CENTER_VERTICAL);
        salesRepsTable.addView(salesPersonRow);

        // Toggle the boolean for next row color

        evenRow = evenRow ? false : true;
      }
    }
    else {
      // With no rep list the screen hands on at once, though the rest of onCreate still runs.
      UIUtil.handleScanAfterSales(this, scanId, isRescan);
    }

    // Column 1 is the branch text: stretching it pushes the radio button in column 2 to the right
    // edge, and shrinking it lets long branch names wrap.
    salesRepsTable.setColumnShrinkable(1, true);
    salesRepsTable.setColumnStretchable(1, true);
  }

  //--------[ onPause() ]----------------------------------------------------

  @Override
  protected void onPause() {
    super.onPause();

    if (UIUtil.isUiStopwatchEnabled())
      UIUtil.dumpStopwatch();
  }

  //--------[ onResume() ]---------------------------------------------------

  @Override
  public void onResume() {
    super.onResume();
    UIUtil.updateNotificationBox(this);
  }

  //--------[ onSaveInstanceState() ]----------------------------------------

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Saves the pick and the Continue state that onCreate restores.
    outState.putInt("picked_salesrep", pickedSalesRep);
    outState.putBoolean("continue_button_enabled", continueButton.isEnabled());
  }

  //--------[ startScan() ]-----------------------------------------------

  public void startScan(View v) {

    UIUtil.toUIScanner(this, false);
  }

  //--------[ toBrowse() ]---------------------------------------------------

  public void toBrowse(View v) {

    UIUtil.toBrowse(this);
  }

  //--------[ toHelp() ]-----------------------------------------------------

  public void toHelp(View v) {

    UIUtil.toHelp(this, false);
  }

  //--------[ toHome() ]-----------------------------------------------------

  public void toHome(View v) {

    UIUtil.toHome(this, false);
  }

  /**
   * Created with the instance, before onCreate, and shared by every rep's radio button.
   */
  View.OnClickListener salesRepListener =
      new SalesRepClickListener(this);

} // End class UICompulsorySalesActivity

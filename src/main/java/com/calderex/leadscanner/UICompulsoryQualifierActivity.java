/*
 * Shows a scanned visitor's record summary with a table of qualifier choices, and writes the
 * user's picks back to that record. onCreate loads the scan named by the SCAN_ID extra and seeds
 * selectedQualifiers from the record, or from saved instance state. It then builds one row per
 * qualifier from the selected program's settings, either under group headers or as a flat list.
 * Grouped qualifiers whose group flags call for it get radio buttons collected in radioGroups; the
 * rest get checkboxes, and both kinds pass clicks to listeners built with this activity.
 * continuePressed writes selectedQualifiers into the record, stores it and opens the record
 * details screen.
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
import android.widget.LinearLayout;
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

/** UICompulsoryQualifierActivity
 *  For pronged compulsory input fields, these activities provide
 *  the user with choices for which branch:
 *    - enter qualifiers
 *    - enter salesperson
 */
public class UICompulsoryQualifierActivity extends UiMbr2Activity {

  // Private data

  private ScanStore      scanStore     = null;
  private VisitorRecord  scanData      = null;      // working scan

  /**
   * Qualifier ids currently chosen, held as Integer; continuePressed writes exactly this set back,
   * and onCreate replaces it wholesale when saved state holds work_qualifiers.
   */
  Set selectedQualifiers = new HashSet();
  /**
   * Maps a group id to the set of radio buttons built for that group; only groups whose flags[1]
   * is 1 get an entry, filled while that group's rows are built.
   */
  Map radioGroups = new HashMap();
  private Button continueButton;

  /**
   * Copied from the intent only after the record loads, so it stays 0 when onCreate leaves early;
   * handleMessage reuses it with isRescan to reopen this screen.
   */
  private long scanId = 0;
  private boolean isRescan = false;

  /**
   * Visitor id of the loaded record, compared after trimming against the tag carried by
   * badge-update messages.
   */
  private String scanTag = null;

  //--------[ applyDimensions() ]--------------------------------------------

  @Override
  protected void applyDimensions() {

    // DimensionLoader values are pixel sizes, so every setTextSize here uses COMPLEX_UNIT_PX;
    // onCreate calls this after setContentView because every lookup needs the inflated layout.
    UIUtil.applyLayoutSizes(this);

    // Section header - header label

    ((TextView) findViewById(R.id.ui_record_summary_header)).setTextSize(
      TypedValue.COMPLEX_UNIT_PX, DimensionLoader.detailHeaderTextSize);

    // Section header - banner

    int bottomPadding  = (int) DimensionLoader.detailsHeaderBottomPadding;
    int leftPadding    = (int) DimensionLoader.detailsHeaderLeftPadding;
    int rightPadding   = (int) DimensionLoader.detailsHeaderRightPadding;
    int topPadding     = (int) DimensionLoader.detailsHeaderTopPadding;

    // The same header gets a text size again here, so detailsHeaderTextSize replaces the
    // detailHeaderTextSize set just above.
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

    // Quals pick section

    ((ScrollView) findViewById(R.id.ui_quals_pick_scrollview)).setFadingEdgeLength(
        (int) DimensionLoader.fadingEdgeLength);
  }

  //--------[ continuePressed() ]--------------------------------------------

  public void continuePressed(View v) {

    // Copies the chosen ids into an int array, stores the record and moves to its details screen;
    // the array follows the set's iteration order, so ids are unsorted, and an empty selection
    // stores an empty array.
    Utils.logInfo(tag, "continuePressed() was clicked");

    // Action on pressing this button:
    //  1) Collect qualifiers user has chosen
    //  2) Store the chosen qualifiers into working scan_data
    //  3) Store scan_data record to database
    //  4) Goto view record activity

    // Ready the qualifiers for storing to database

    int[] newQualifiers;

    newQualifiers = new int[selectedQualifiers.size()];

    int i = 0;
    Iterator iter = selectedQualifiers.iterator();
    while (iter.hasNext()) {
      Integer qualifierId = (Integer)iter.next();
      // The cast and unboxing rely on every element of the set being an Integer.
      newQualifiers[i] = qualifierId;
      i = i + 1;
    }

    // The record's qualifiers are replaced, not merged: an id removed from the set is gone from
    // the record once storeScan runs.
    scanData.setQualifiers(newQualifiers);

    // Store the qualifiers to database

    scanStore.storeScan(scanData);

    // Goto view record activity

    UIUtil.toRecordDetails(this, scanData.getScanId(), true);
  }

  //--------[ handleMessage() ]----------------------------------------------

  @Override
  public boolean handleMessage(Message msg) {

    // Returns true for the two handled message kinds and false otherwise, leaving other messages
    // to the caller.
    switch (msg.what) {

      case 30: // refresh notifications
        UIUtil.updateNotificationBox(this);
        break;

      case 81: // BASE_MESSAGE_VISITOR_BADGE_UPDATED
        String updatedTag;

        // msg.obj must be a non-null String here; both sides are trimmed so surrounding whitespace
        // does not defeat the match.
        updatedTag = (String) msg.obj;
        updatedTag = updatedTag.trim();
        if (updatedTag.equals(scanTag.trim())) {
          // A badge update for this visitor reopens this screen for the same scan id and rescan
          // flag.
          UIUtil.toCompulsoryQualifiers(this, scanId, isRescan);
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
        // Scanner results are passed on unchanged; any other request code is only logged.
        UIUtil.handleUIScan(this, requestCode, resultCode, data);
          break;

      default:
        Log.e(tag, "Unknown requestCode:" + requestCode + " !!");
        break;
    }
  }

  //--------[ onBackPressed() ]----------------------------------------------

  @Override
  public void onBackPressed() {

    // Back leads to the browse screen instead of the previous activity.
    UIUtil.toBrowse(this);
  }

  //--------[ onCreate() ]---------------------------------------------------

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Order matters: the layout is set before applyDimensions looks up views, and
    // selectedQualifiers is settled before the table is built, because each row's checked state is
    // read from it.
    super.onCreate(savedInstanceState);

    setContentView(R.layout.ui_compulsory_qualifiers);

    UIUtil.applyMainButtonText(this);

    applyDimensions();

    // Don't show the usual top bar buttons

    ((LinearLayout) findViewById(R.id.ui_top_bar_buttons)).setVisibility(View.GONE);

    // Get references to application and database

    scanStore = BaseApplication.getInstance().getLeadsDatabase();

    // Refresh the scan button

    UIUtil.updateScanButton(this);

    // Continue button

    continueButton = (Button) findViewById(R.id.ui_continue_button);
    continueButton.setText(settings.getLocalized("UI_continue"));

    // Get workflow data from intent extra

    long scanId;
    // These locals shadow the fields of the same names; the fields are set only once the record
    // has loaded.
    boolean isRescan = false;

    scanId = -1;
    Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      // Bundle.getLong returns 0 when SCAN_ID is absent, so only a missing bundle leaves the -1
      // that the check below rejects.
      scanId = bundle.getLong("SCAN_ID");
      isRescan = bundle.getBoolean("IS_RESCAN");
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

    // An id with no stored record is treated like a missing id: log and go home without building
    // the screen.
    if (scanData == null) {
      // This is a big problem! No scan to show!
      Log.e(tag, "No valid scan_data passed to this intent!");
      UIUtil.toHome(this, false);
      return;
    }

    // Remember the scan being worked on

    this.scanId = scanId;
    this.isRescan = isRescan;

    scanTag = scanData.getVisitorId();

    // Show records summary

    summaryHeader.setText(settings.getLocalized("UI_record_summary"));

    TableLayout qualifiersTable = (TableLayout) findViewById(R.id.ui_quals_pick_table);

    // The record's saved qualifiers preselect their controls; null means none are preselected.
    int[] currentQuals = scanData.getQualifiers();

    if (currentQuals != null) {
      for (int q : currentQuals) {
        selectedQualifiers.add(q);
      }
    }

    /* If we are restoring from a saved instance, check
     * to see if there is any additional selected qualifiers
     */

    if (savedInstanceState != null) {
      if (savedInstanceState.containsKey("work_qualifiers") == true) {
        // A restored set replaces the one just built from the record, so picks made before a
        // configuration change win over the stored values.
        selectedQualifiers = (HashSet) savedInstanceState.getSerializable("work_qualifiers");
      }
    }

    // Get the qualifier layout

    String program = settings.getSelectedProgram();

    // Group ids decide the layout: a non-empty array gives grouped rows, otherwise the flat list
    // from getPrqsArray is used.
    int groupIds[] = settings.getPrgiArray(program);

    // Get the array of hidden qualifier ids so we can detect the hidden qualifier

    int[] hiddenIds = settings.getPrqhArray(program);

    // Sort it so we can use Arrays.binarySearch

    if (hiddenIds != null)
      Arrays.sort(hiddenIds);

    // We will handle a one level hierarchy which is preferably all groups
    // We check if we have at least 1 group or assume it's a flat hierarchy

    if (groupIds != null && groupIds.length > 0) {

      // Create group headers
      float qualifiersTextSize = DimensionLoader.detailsQualifiersTextSize;
      // Group headers are 5% larger than qualifier text; for example, 20 px becomes 21 px.
      float groupHeaderTextSize = qualifiersTextSize * 1.05f;
      int detailPadding = (int) DimensionLoader.detailPadding;

      float checkboxSize = DimensionLoader.checkboxSize;
      float checkboxBorderWidth = DimensionLoader.checkboxBorderWidth;
      float checkboxLeftPadding = DimensionLoader.checkboxPadding;
      float checkboxRightPadding = DimensionLoader.checkboxPadding;
      float checkboxTopPadding = DimensionLoader.checkboxPadding;
      float checkboxBottomPadding = DimensionLoader.checkboxPadding;

      // Only the right side gets the extra detailPadding to keep controls off the edge; with a
      // checkbox padding of 8 and detailPadding of 10 the right side gets 18 while the others stay
      // 8.
      checkboxRightPadding += DimensionLoader.detailPadding;

      float radiobuttonSize = DimensionLoader.radiobuttonSize;
      float radiobuttonBorderWidth = DimensionLoader.radiobuttonBorderWidth;
      float radiobuttonLeftPadding = DimensionLoader.radiobuttonPadding;
      float radiobuttonRightPadding = DimensionLoader.radiobuttonPadding;
      float radiobuttonTopPadding = DimensionLoader.radiobuttonPadding;
      float radiobuttonBottomPadding = DimensionLoader.radiobuttonPadding;

      radiobuttonRightPadding += DimensionLoader.detailPadding;

      // For each group header
      for (int groupId : groupIds) {
        // Each group adds one header row whose height is the checkbox size plus both borders, for
        // example 40 + 2 × 2 = 44 px, so header rows match control rows.
        TableRow groupRow = new TableRow(this);
        TextView groupHeader = new TextView(this);

        String groupText = settings.getPrgtText(program, groupId);
        int[] children = settings.getPrgqArray(program, groupId);

        // flags must hold at least two entries; flags[1] equal to 1 gives the group radio buttons
        // registered in radioGroups instead of checkboxes.
        int[] flags = settings.getPrgaArray(program, groupId);

        if (flags[1] == 1) {
          radioGroups.put(groupId, new HashSet());
        }

        // Create the group header

        // Set the height to fit the checkbox

        groupHeader.setHeight((int) (checkboxSize + (checkboxBorderWidth * 2)));

        groupHeader.setPadding(detailPadding, 0, 0, 0);
        groupHeader.setText(groupText);
        groupHeader.setTypeface(groupHeader.getTypeface(), Typeface.BOLD);
        groupHeader.setGravity(Gravity.CENTER_VERTICAL);
        groupHeader.setTextColor(BaseApplication.getColorCompat(this, R.color.qualifier_group_text));
        groupHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, groupHeaderTextSize);

        groupRow.setBackgroundColor(BaseApplication.getColorCompat(this, R.color.qualifier_group_background));
        groupRow.addView(groupHeader);
        groupRow.setGravity(Gravity.CENTER_VERTICAL);
        qualifiersTable.addView(groupRow);

        // A group with no children still shows its header row.
        if (children != null && children.length >= 1) {
          // For each child

          boolean evenRow = true;

          // evenRow starts true for each group, so every group's first visible qualifier uses the
          // even background.
          for (int qualifierId : children) {
            TableRow qualifierRow = new TableRow(this);
            TextView qualifier = new TextView(this);

            String qualifierText = settings.getPrquText(program, qualifierId);

            // A text of "." or "-" becomes a blank spacer row with no control and no background,
            // and evenRow is not toggled, so the stripes continue across it: rows A, ".", B give A
            // even, the spacer, then B odd.
            if (qualifierText.equals(".") || qualifierText.equals("-")) {
              qualifier.setText(" ");
              qualifier.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                  DimensionLoader.settingsSeparatorTextSize);
              qualifierRow.addView(qualifier);
              qualifiersTable.addView(qualifierRow);
            }
            else {
              // binarySearch depends on the sort done above; a non-negative result marks the id as
              // hidden, and its row is bracketed, shown in the hidden-text color, italic and
              // struck through, yet still gets a control.
              if (hiddenIds != null
                  && Arrays.binarySearch(hiddenIds, qualifierId) >= 0) {

                // Display the hidden qualifiers as italic and strike

                qualifier.setText(String.format("[%s]", qualifierText));
                qualifier.setTextColor(BaseApplication.getColorCompat(this, R.color.qualifier_hidden_text));
                qualifier.setTypeface(groupHeader.getTypeface(), Typeface.ITALIC);
                qualifier.setPaintFlags(qualifier.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
              }
              else {
                qualifier.setText(qualifierText);
                qualifier.setTextColor(BaseApplication.getColorCompat(this, R.color.qualifier_text));
              }

              qualifier.setTextSize(TypedValue.COMPLEX_UNIT_PX, qualifiersTextSize);

              // Add some padding so the checkboxes align nicer

              qualifier.setPadding(detailPadding, 0, 0, 0);

              if (evenRow) {
                qualifierRow.setBackgroundColor(BaseApplication.getColorCompat(this, R.color.even_row_background));
              }
              else
                qualifierRow.setBackgroundColor(BaseApplication.getColorCompat(this, R.color.odd_row_background));

              qualifierRow.addView(qualifier);

              UICheckBox checkbox;
              UIRadioButton radiobutton;

              if (flags[1] == 1) {
                // we have a radio groups

                radiobutton = new UIRadioButton(this, radiobuttonSize, radiobuttonBorderWidth,
                    radiobuttonLeftPadding, radiobuttonTopPadding,
                    radiobuttonRightPadding, radiobuttonBottomPadding);

                // Radio buttons carry a QualifierTag holding both group and qualifier id, while
                // checkboxes carry only the Integer id, so the two listeners read different tag
                // types.
                radiobutton.setTag(new QualifierTag(this, groupId, qualifierId));

                Set groupButtons = (Set) radioGroups.get(groupId);

                // groupButtons is non-null because the same flags[1] test created this group's
                // entry before its rows were built.
                groupButtons.add(radiobutton);

                if (selectedQualifiers.contains(qualifierId)) {
                  radiobutton.setChecked(true);
                }
                else {
                  radiobutton.setChecked(false);
                }

                radiobutton.setOnClickListener(radioListener);
                qualifierRow.addView(radiobutton);
              }
              else {
                checkbox = new UICheckBox(this, checkboxSize, checkboxBorderWidth,
                    checkboxLeftPadding, checkboxTopPadding,
                    checkboxRightPadding, checkboxBottomPadding);

                checkbox.setTag(qualifierId);

                if (selectedQualifiers.contains(qualifierId)) {
                  checkbox.setChecked(true);
                }
                else {
                  checkbox.setChecked(false);
                }

                checkbox.setOnClickListener(checkBoxListener);
                qualifierRow.addView(checkbox);
              }

              qualifierRow.setGravity(Gravity.CENTER_VERTICAL);
              qualifiersTable.addView(qualifierRow);

              // Toggle the boolean for next row color

              evenRow = evenRow ? false : true;
            }
          }

          // Column 0 holds the label: stretching it pushes the control to the right edge, and
          // shrinking it lets long labels wrap instead of pushing the control off screen.
          qualifiersTable.setColumnShrinkable(0, true);
          qualifiersTable.setColumnStretchable(0, true);
        }
      }
    }
    else {
      // The flat layout has only checkboxes, with no hidden-qualifier styling and no radio groups.
      int[] topLevelIds = settings.getPrqsArray(program);

      if (topLevelIds != null && topLevelIds.length > 0) {

        float qualifiersTextSize = DimensionLoader.detailsQualifiersTextSize;
        int detailPadding = (int) DimensionLoader.detailPadding;

        float checkboxSize = DimensionLoader.checkboxSize;
        float checkboxBorderWidth = DimensionLoader.checkboxBorderWidth;
        float checkboxLeftPadding = DimensionLoader.checkboxPadding;
        float checkboxRightPadding = DimensionLoader.checkboxPadding;
        float checkboxTopPadding = DimensionLoader.checkboxPadding;
        float checkboxBottomPadding = DimensionLoader.checkboxPadding;

        checkboxRightPadding += DimensionLoader.detailPadding;

        boolean evenRow = true;

        for (int qualifierId : topLevelIds) {

          TableRow qualifierRow = new TableRow(this);
          TextView qualifier = new TextView(this);

          String qualifierText = settings.getPrquText(program, qualifierId);

          if (qualifierText.equals(".") || qualifierText.equals("-")) {
            qualifier.setText(" ");
            qualifier.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    DimensionLoader.settingsSeparatorTextSize);
            qualifierRow.addView(qualifier);
            qualifiersTable.addView(qualifierRow);
          }
          else {
            qualifier.setText(qualifierText);
            qualifier.setTextColor(BaseApplication.getColorCompat(this, R.color.qualifier_text));
            qualifier.setTextSize(TypedValue.COMPLEX_UNIT_PX, qualifiersTextSize);

            qualifier.setPadding(detailPadding, 0, 0, 0);

            if (evenRow) {
              qualifierRow.setBackgroundColor(BaseApplication.getColorCompat(this, R.color.even_row_background));
            }
            else
              qualifierRow.setBackgroundColor(BaseApplication.getColorCompat(this, R.color.odd_row_background));

            qualifierRow.addView(qualifier);
            UICheckBox checkbox;

            checkbox = new UICheckBox(this, checkboxSize, checkboxBorderWidth,
                checkboxLeftPadding, checkboxTopPadding,
                checkboxRightPadding, checkboxBottomPadding);

            checkbox.setTag(qualifierId);

            if (selectedQualifiers.contains(qualifierId)) {
              checkbox.setChecked(true);
            }
            else {
              checkbox.setChecked(false);
            }

            checkbox.setOnClickListener(checkBoxListener);

            qualifierRow.addView(checkbox);

            qualifierRow.setGravity(Gravity.CENTER_VERTICAL);
            qualifiersTable.addView(qualifierRow);

            // Toggle the boolean for next row color
            evenRow = evenRow ? false : true;
          }
        }

        // In the flat layout these column settings apply only when the list is non-empty.
        qualifiersTable.setColumnShrinkable(0, true);
        qualifiersTable.setColumnStretchable(0, true);
      }
    }

    // The rescan heading replaces the plain summary heading set earlier.
    if (isRescan)
      summaryHeader.setText(settings.getLocalized("UI_record_summary_rescan"));

    String text = "";

    // Get the display fields and build the summary string

    String dispFlds[] = settings.getBadgeStrings();

    if (dispFlds != null)
      for (String fld : dispFlds) {
        // The newline is added only once text is non-empty, so fields are joined one per line, for
        // example three fields give "a\nb\nc", and leading empty values add no blank lines.
        if (!text.isEmpty())
          text += "\n";

        text += scanData.getPresentationTwo(fld);
      }

    summary.setText(text);


    TextView tv;

    tv = (TextView) findViewById(R.id.ui_header);
    tv.setText(settings.getLocalized("UI_enter_qualifiers"));
  }

  //--------[ onPause() ]----------------------------------------------------

  @Override
  protected void onPause() {
    super.onPause();

    // The stopwatch is dumped on a pause only while it is enabled.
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
    // The cast requires selectedQualifiers to still be a HashSet, which holds both for the field
    // initializer and for the restored value cast in onCreate.
    outState.putSerializable("work_qualifiers", (HashSet) selectedQualifiers);
    super.onSaveInstanceState(outState);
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
   * Both listeners are created with the instance, before onCreate runs, and each receives this
   * activity; every checkbox shares checkBoxListener and every radio button shares radioListener.
   */
  View.OnClickListener checkBoxListener =
      new QualifierCheckListener(this);

  View.OnClickListener radioListener =
      new QualifierRadioListener(this);
}
// end class UICompulsoryQualifierActivity

/*
 * Displays one saved scan record, loaded from the lead store by the scan id in the intent extras,
 * as four run-time tables (sales reps, qualifiers, presentation fields and visitor profile) plus a
 * notes section. onCreate reads the extras, loads the record into the shared visitorRecord field,
 * then calls the four populate methods and builds the profile table itself. Each populate method
 * clears or reconfigures its own views, so it can be run again. When an editor returns result code
 * 9999, onActivityResult reloads the record and rebuilds only the section named by the request
 * code. Handler messages and the back key decide whether to reopen this screen, go home or just
 * finish.
 */
package com.calderex.leadscanner;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Uses settings, tag and finishWithoutResult, which are not declared here and so come from the
 * parent activity class.
 */
public class UIRecordDetailsActivity extends UiMbr2Activity {

    Context   context = this;

    /**
     * Set in onCreate from the application's leads database; onActivityResult also uses it to
     * reload the record after an edit.
     */
    private ScanStore leadStore;

    /**
     * The record being shown; every populate method reads it, so it must be loaded before any of
     * them runs, and it is replaced on each reload.
     */
    VisitorRecord visitorRecord;
    /**
     * Stays -1 when the intent carries no id; onCreate finishes the activity for any negative
     * value.
     */
    long scan_id = -1;
    /**
     * True when the screen was opened after a badge scan; onBackPressed uses it to choose between
     * going home and just finishing.
     */
    private boolean fromProcessBadge  = false;
    /**
     * Copy of scan_id taken in onCreate; handleMessage passes it on when it reopens this record.
     */
    private long savedScanId          =  0;
    /**
     * Copy of fromProcessBadge taken in onCreate, passed on with savedScanId when the details
     * screen is reopened.
     */
    private boolean savedFromProcessBadge         = false;
    /**
     * Visitor id of the shown record; handleMessage compares incoming badge updates against it.
     */
    private String  selectedLeadName  = null;

    /* Text sizes and paddings */
    float salesTextSize       =  DimensionLoader.detailsSalesTextSize;
    /**
     * These sizes and paddings are copied from DimensionLoader once, when the activity object is
     * constructed, so later changes there do not reach them; the int casts drop any fractional
     * pixels.
     */
    float qualifierTextSize   =  DimensionLoader.detailsQualifiersTextSize;
    float presentationTextSize        =  DimensionLoader.detailsVisitorTextSize;
    float notesTextSize       = DimensionLoader.detailsNotesTextSize;
    float profileTextSize     = DimensionLoader.detailsProfileTextSize;
    float buttonTextSize      =  DimensionLoader.detailsEditButtonTextSize;
    int indentPadding         = (int) DimensionLoader.detailPadding;
    int bottomPadding         = (int) DimensionLoader.detailsHeaderBottomPadding;
    int leftPadding           = (int) DimensionLoader.detailsHeaderLeftPadding;
    int rightPadding          = (int) DimensionLoader.detailsHeaderRightPadding;
    int topPadding            = (int) DimensionLoader.detailsHeaderTopPadding;
    int warningPadding        = (int) DimensionLoader.detailsEmptyPadding;


    /**
     * update salesreps
     **************************************************************************/

    private View.OnClickListener salesEditListener = new RecordSalesClickListener(this);

    /**
     * Rebuilds the sales rep table with one row per rep id: the rep name, its branch name in
     * parentheses, and an edit button. The section is hidden when scanning is not enabled or the
     * record has no reps. Row backgrounds alternate, starting with the even colour.
     */
    private void populateSalesReps()
    {
        TextView label = (TextView) findViewById(R.id.ui_sales_label);
        TableLayout saleslayout = (TableLayout) findViewById(R.id.ui_sales_table);
        RelativeLayout box      = (RelativeLayout) findViewById(R.id.ui_sales_box);
        // Clearing first keeps rows from being duplicated when onActivityResult calls this again
        // after an edit.
        saleslayout.removeAllViews();

        final String program = settings.getSelectedProgram();

        // If no salesreps are configured, hide the salesreps section
        if(!UIUtil.isScanEnabled()) {
Utils.logInfo(tag, "No configured salesreps: hide salesrep section");
            box.setVisibility(View.GONE);
            return;
        }

        box.setVisibility(View.VISIBLE);

        int[] repIds = visitorRecord.getSalesPersons();     // null if no salesreps
        if (repIds == null) {
Utils.logInfo(tag, "Record has no salesrep(s): hide salesrep section");
            box.setVisibility(View.GONE);
            return;
        }

        // The label is plural only for two or more ids; a one-element array, or an empty one, gets
        // the singular text.
        if (repIds.length > 1) {
            label.setText(settings.getLocalized("UI_salesreps" ));
        }
        else {
            label.setText(settings.getLocalized("UI_salesrep"  ));
        }

        boolean even = true;
        for (int repId : repIds) {
            TableRow tr = new TableRow(this);

            TextView salesRepTV      = new TextView(this);
            TextView salesRepBranchTV = new TextView(this);

            // The branch name takes two lookups: rep id to branch id, then branch id to branch
            // name, both within the selected program.
            String repname   = settings.getPrsaValue  (program, repId);
            int branchId     = settings.getPrsbValue(program, repId);
            String branchname = settings.getPrbnValue    (program, branchId);

            // The two trailing spaces keep the name visually apart from the branch cell that
            // follows.
            salesRepTV.setText      ( String.format( "%s  ", repname));
            salesRepTV.setTextColor ( BaseApplication.getColorCompat(this, R.color.salesrep_text));
            salesRepTV.setTypeface(null, Typeface.BOLD);
            salesRepTV.setTextSize( TypedValue.COMPLEX_UNIT_PX, salesTextSize);
            salesRepTV.setPadding (indentPadding, 0, 0, 0);

            salesRepBranchTV.setText ( String.format("(%s)", branchname));
            salesRepBranchTV.setTextColor( BaseApplication.getColorCompat(this, R.color.branch_text));
            salesRepBranchTV.setTextSize( TypedValue.COMPLEX_UNIT_PX, salesTextSize);

            if (even) {
                tr.setBackgroundColor(BaseApplication.getColorCompat(this, R.color.even_row_background));
            } else {
                tr.setBackgroundColor(BaseApplication.getColorCompat(this, R.color.odd_row_background));
            }

            tr.addView(salesRepTV);
            tr.addView(salesRepBranchTV);

            Button b = new Button(this);
            b.setText    (settings.getLocalized("UI_edit_button"     ));
            // The rep id is stored in the tag so that the one shared listener can tell which rep's
            // button was pressed.
            b.setTag     (repId                                  );

            b.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);

            b.setOnClickListener(salesEditListener);
            // The button's layout params only exist once the TableRow has added it, so the margin
            // line below must come after this call.
            tr.addView(b);
            ((TableRow.LayoutParams)b.getLayoutParams()).topMargin = (int) DimensionLoader.buttonTinyTopMargin;

            // Turns off baseline alignment between the name, branch and button cells of the row.
            tr.setBaselineAligned(false);
            saleslayout.addView(tr);
            even = !even;
        }

        // Column 1, the branch, absorbs spare width or gives some up; the name column keeps its
        // natural width.
        saleslayout.setColumnShrinkable  (1, true);
        saleslayout.setColumnStretchable (1, true);
    }


    /**
     * update qualifiers
     **************************************************************************/

    private void populateQualifiers()
    {
        // Rebuilds the qualifier table from the record's qualifier ids. With no groups configured
        // it lists them flat, in record order. Otherwise it shows one bold header per group that
        // has matching qualifiers, followed by those qualifiers; hidden ones are bracketed, italic
        // and struck through.
        final String program = settings.getSelectedProgram();

        TextView qualifiersLabel  = (TextView) findViewById(R.id.ui_qualifiers_label);
        TextView emptyLabel       = (TextView) findViewById(R.id.ui_empty_qualifiers_warning);
        TableLayout qual_table    = (TableLayout) findViewById(R.id.ui_qualifier_table);
        RelativeLayout qual_box   = (RelativeLayout) findViewById(R.id.ui_qualifier_box);
        Button editButton         = (Button) findViewById(R.id.ui_edit_qualifiers_button);
        editButton.setText(settings.getLocalized("UI_edit_button"));
        // The table is emptied before any visibility decision, so each early return below leaves
        // no stale rows.
        qual_table.removeAllViews();

        if(!UIUtil.isCompulsoryEnabled()) {
Utils.logInfo(tag, "No configured qualifiers: hide qualifier section");
            qual_box.setVisibility(View.GONE);
            return;
        }

        qual_box.setVisibility(View.VISIBLE);
        qualifiersLabel.setText(settings.getLocalized("UI_qualifiers"));

        int[] qualIds = visitorRecord.getQualifiers();

        // A null array shows the localized empty warning; the table stays empty because it was
        // cleared above.
        if (qualIds == null) {          // no qualifiers
            emptyLabel.setText(settings.getLocalized("UI_qualifiers_empty"));
            emptyLabel.setVisibility(View.VISIBLE);
            return;
        }

        emptyLabel.setVisibility(View.GONE);


        // check if there are group qualifiers
        int   []groupIds     = settings.getPrgiArray(program)  ;
        // hiddenIds is sorted here because the hidden test inside the group loop uses
        // Arrays.binarySearch on it.
        int   [] hiddenIds   = settings.getPrqhArray(program) ;
        if (hiddenIds != null)
            Arrays.sort(hiddenIds);


        // There is no group so print out the merged qualifier for current visitor directly
        if ((groupIds == null) || (groupIds.length <= 0)) {
            boolean even = true;
            for (int id : qualIds) {
                TableRow tr = new TableRow(this);
                TextView view = new TextView(this);
                String qual = settings.getPrquText(program, id);
                view.setText (qual);
                view.setTextColor(BaseApplication.getColorCompat(this, R.color.qualifier_text));
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, qualifierTextSize);
                // Padding on both sides, unlike grouped rows, which are only indented on the left.
                view.setPadding (indentPadding, 0, indentPadding, 0);
                tr.addView(view);

                if (even)
                    tr.setBackgroundColor(BaseApplication.getColorCompat(this, R.color.even_row_background));
                else
                    tr.setBackgroundColor(BaseApplication.getColorCompat(this, R.color.odd_row_background));

                qual_table.addView(tr);
                even = !even;
            }

            qual_table.setColumnShrinkable  (0, true);
            qual_table.setColumnStretchable (0, true);

            return;
        }


        // The group header is 5% larger than the qualifier rows; for example, a 20 px base size
        // gives a 21 px header.
        float baseQualifierTextSize = DimensionLoader.detailsQualifiersTextSize;
        float largeQualifierTextSize = baseQualifierTextSize * 1.05f;      // 5% bigger
        int indent = (int) DimensionLoader.detailPadding;

        // Groups appear in the configured order. A group whose ids do not occur in the record adds
        // no rows at all, not even a header.
        for (int groupId : groupIds ) {
Utils.logInfo(tag, "Check group: "+groupId);

            TableRow gtr = new TableRow(this);
            TextView gview = new TextView(this);
            String gname = settings.getPrgtText(program, groupId);
            int []qualIdsAryRaw = settings.getPrgqArray(program, groupId);
            // A group with a null or zero-length qualifier list is skipped before any view is
            // added.
            if ((qualIdsAryRaw == null) || (qualIdsAryRaw.length < 1)) {      // do NOT display empty group
                continue;
            }

            // The capacity of 30 is only an initial size; the list grows if a group matches more.
            List<Integer> qualIdAry = new ArrayList<Integer> (30);   // holds qualifiers which exists in the group and also in visitor
            for (int id : qualIdsAryRaw) {
  Utils.logInfo(tag, "Check qual: "+ id );
                // Arrays.binarySearch only answers correctly when qualIds is in ascending order,
                // which this test assumes. For example, record ids {3, 7, 9} and group ids {7, 8}
                // keep only 7.
                if ( Arrays.binarySearch(qualIds, id) >= 0) {              // if record contains qual show it
                    qualIdAry.add(id);
                }
            }

            // The header row is added only here, once at least one of the group's qualifiers is
            // known to be set.
            if (!qualIdAry.isEmpty()) {          // at least one qualifier of this group is set
                gview.setTypeface ( gview.getTypeface(), Typeface.BOLD);
                gview.setGravity  ( Gravity.CENTER_VERTICAL);
                gview.setTextColor( BaseApplication.getColorCompat(this, R.color.qualifier_group_text));
                gview.setTextSize ( TypedValue.COMPLEX_UNIT_PX, largeQualifierTextSize);
                gview.setText     ( gname);

                gtr.setBackgroundColor( BaseApplication.getColorCompat(this, R.color.qualifier_group_background));
                gtr.addView(gview);
                gtr.setGravity(Gravity.CENTER_VERTICAL);
                qual_table.addView(gtr);

                // The even/odd shading restarts for every group, so each group's first qualifier
                // row uses the even colour.
                boolean even = true;

                for (int id : qualIdAry) {
                    TableRow qtr = new TableRow(this);
                    TextView view = new TextView(this);
                    String qual = settings.getPrquText(program, id);

                    // A hidden qualifier is still listed, but marked. For example, text "Budget"
                    // becomes "[Budget]", in the hidden colour, italic and struck through.
                    if ((hiddenIds != null) && (Arrays.binarySearch(hiddenIds, id) >= 0)) {      // If hidden
                        view.setText       (String.format("[%s]", qual));
                        view.setTextColor  (BaseApplication.getColorCompat(this, R.color.qualifier_hidden_text));
                        view.setTypeface   (gview.getTypeface(), Typeface.ITALIC);
                        view.setPaintFlags (view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        view.setText (qual);
                        view.setTextColor(BaseApplication.getColorCompat(this, R.color.qualifier_text));
                    }

                    // Grouped rows use the base size read at this point, not the qualifierTextSize
                    // field copied when the activity was built.
                    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseQualifierTextSize);
                    view.setPadding (indent, 0, 0, 0);

                    if (even)
                        qtr.setBackgroundColor (BaseApplication.getColorCompat(this, R.color.even_row_background));
                    else
                        qtr.setBackgroundColor (BaseApplication.getColorCompat(this, R.color.odd_row_background));

                    qtr.addView(view);
                    qtr.setGravity(Gravity.CENTER_VERTICAL);
                    qual_table.addView(qtr);
                    even = !even;
                }

                // Column 0 holds the only cell, so letting it shrink and stretch makes long
                // qualifier text wrap to the table width.
                qual_table.setColumnShrinkable  (0, true);
                qual_table.setColumnStretchable (0, true);
            }
        }

        qual_table.setColumnShrinkable  (0, true);
        qual_table.setColumnStretchable (0, true);
    }



    /**
     * update presentation box
     **************************************************************************/

    private View.OnClickListener presentationEditListener = new RecordPresentationClickListener(this);


    /**
     * Rebuilds the presentation table from the record's field names. Each row shows a localized
     * "name: " label and the value. An email or phone value becomes a clickable link when an app
     * can handle it, and every field except three read-only ones gets an edit button.
     */
    private void populatePresentation()
    {
        TextView label      = (TextView) findViewById(R.id.ui_presentation_label);
        label.setText(settings.getLocalized("UI_visitor_data"));
        TableLayout table   = (TableLayout) findViewById(R.id.ui_presentation_table);

        // Emptied first so a rebuild after an edit does not stack a second copy of the rows.
        table.removeAllViews();

        boolean even = true;

        String names[] = visitorRecord.getFieldNames();
        // A null name list leaves the table empty and skips the column settings below.
        if (names == null)
            return;

        for (String name : names)
        {
            TableRow tr = new TableRow(this);

            TextView nameTV  = new TextView(this);
            // The raw field name doubles as the localization key for the label.
            nameTV.setText   (String.format("%s: ", settings.getLocalized(name)));
            nameTV.setTypeface(null, Typeface.BOLD);
            nameTV.setTextColor( BaseApplication.getColorCompat(this, R.color.presentation_label_text));
            nameTV.setTextSize ( TypedValue.COMPLEX_UNIT_PX, presentationTextSize);
            nameTV.setPadding(indentPadding, 0, 0, 0);
            tr.addView(nameTV);

            TextView valueTV = new TextView(this);
            String val = visitorRecord.getPresentationOne(name);
            valueTV.setText (val);
            valueTV.setTextColor( BaseApplication.getColorCompat(this, R.color.presentation_value_text));
            valueTV.setTextSize ( TypedValue.COMPLEX_UNIT_PX, presentationTextSize);
            
            tr.addView(valueTV);


            // if this value is the email field then if the device has an email package make
            // the email address blue and add the handler to call the email handler
            if (name.equals("visitor_email")) {
                // This ACTION_SEND intent is never started; it only asks the package manager
                // whether any activity would accept an email.
                Intent myEmailIntent = new Intent(Intent.ACTION_SEND);

                myEmailIntent.setData(Uri.parse("mailto:test@test.org"));
                myEmailIntent.setType("message/rfc822");
                List<ResolveInfo> activitiesHandlers = getPackageManager().queryIntentActivities(myEmailIntent, 0);

                // Logs the label of every matching handler, which only adds diagnostic output.
                for (int i=0; i < activitiesHandlers.size(); i++) {
                    ResolveInfo info = activitiesHandlers.get(i);
                    Utils.logInfo("******", "Email app list: " + info.loadLabel(getPackageManager()));
                }

                // With at least one handler, the value gets a fixed link colour, an underline
                // across its whole length, and a click listener that is given this TextView.
                if (activitiesHandlers.size() > 0) {
                    valueTV.setTextColor(0xFF0000B0);
                    SpannableString underlined = new SpannableString(val);
                    underlined.setSpan(new UnderlineSpan(), 0, underlined.length(), 0);
                    valueTV.setText(underlined);
                    valueTV.setOnClickListener(new RecordEmailClickListener(this, valueTV));
                } else {
                    Log.e(tag, "No email app!");
                }

            } else if (name.equals("visitor_phone")) {      // if this value is the phone number and we have a phone
                // Dial handlers are only looked up on devices that report the telephony feature;
                // otherwise the number stays plain text.
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY  )) {
                    Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                    phoneIntent.setData(Uri.parse("tel:555-5555555"));

                    List<ResolveInfo> activitiesHandlers = getPackageManager().queryIntentActivities(phoneIntent, 0);
                    for (int i = 0; i < activitiesHandlers.size(); i++) {
                        ResolveInfo info = activitiesHandlers.get(i);
                        Utils.logInfo("******", "Call app list: " + info.loadLabel(getPackageManager()));
                    }

                    if (activitiesHandlers.size() > 0) {
                        valueTV.setTextColor(0xFF0000B0);
                        SpannableString underlined = new SpannableString(val);
                        underlined.setSpan(new UnderlineSpan(), 0, underlined.length(), 0);
                        valueTV.setText(underlined);
                        valueTV.setOnClickListener(new RecordDialClickListener(this, valueTV));
                    } else {
                        Log.e(tag, "No dialer app!");
                    }
                } else {
                    Log.e(tag, "No phone hardware!");
                }

            }

            // These three fields get no edit button, so their rows have two cells instead of
            // three.
            if ((name.equals("visitor_id")) ||           // do not connect to the button press event
                (name.equals("scan_time")) ||
                (name.equals("visitor_registered_show"))
                )
            { }

            else                                          // connect the button to the click listener
            {
                Button b = new Button(this);
                b.setText    (settings.getLocalized("UI_edit_button"));

                // The field name goes in the tag so the shared presentation listener knows which
                // field to edit.
                b.setTag     (name);

                b.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
                b.setOnClickListener(presentationEditListener);
                tr.addView(b);
                ((TableRow.LayoutParams)b.getLayoutParams()).topMargin = (int) DimensionLoader.buttonTinyTopMargin;
            }

            // Shading is chosen after the optional button is added, and even flips once per field,
            // whichever branch ran.
            if (even)
                tr.setBackgroundColor(BaseApplication.getColorCompat(this, R.color.even_row_background));
            else
                tr.setBackgroundColor(BaseApplication.getColorCompat(this, R.color.odd_row_background));

            tr.setBaselineAligned(false);
            table.addView(tr);
            even = !even;

        }

        // Column 1, the value, wraps or stretches; the label column keeps its natural width.
        table.setColumnShrinkable  (1, true);
        table.setColumnStretchable (1, true);
    }


    /**
     * update notes
     **************************************************************************/

    private void populateNotes()
    {
        // Sets the localized labels every time, then shows either the note text or the "no notes"
        // warning, never both.
        Button editButton       = (Button) findViewById(R.id.ui_edit_notes_button);
        editButton.setText(settings.getLocalized("UI_edit_button"));
        TextView notesLabel     = (TextView) findViewById(R.id.ui_notes_label);
        notesLabel.setText(settings.getLocalized("UI_notes"));
        TextView emptyTextView  = (TextView) findViewById(R.id.ui_empty_notes_warning);
        emptyTextView.setText(settings.getLocalized("UI_notes_empty"));
        TextView noteTextView   = (TextView) findViewById(R.id.ui_notes_value);
        String notes            = visitorRecord.getFieldByName("visitor_notes");

        // Null and zero-length notes are treated the same and show only the empty warning.
        if ((notes == null) || (notes.length() == 0)) {        // if no notes display the "No notes" TV
            noteTextView.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.VISIBLE);
            return;
        }

        noteTextView.setVisibility(View.VISIBLE);
        emptyTextView.setVisibility(View.GONE);

        // Reads the notes field again instead of reusing the local copy; both reads come from the
        // same record.
        noteTextView.setText(visitorRecord.getFieldByName("visitor_notes"));
        noteTextView.setTextColor    ( BaseApplication.getColorCompat(this, R.color.notes_text));
        noteTextView.setTextSize     ( TypedValue.COMPLEX_UNIT_PX, notesTextSize);
        noteTextView.setBackgroundColor(BaseApplication.getColorCompat(this, R.color.notes_background));
    }



    /**
     * update layout
     **************************************************************************/

    @Override
    protected void applyDimensions() {
        // Sets text sizes, paddings and margins on views from the inflated layout, so it must run
        // after setContentView; onCreate calls it right after that.
        UIUtil.applyLayoutSizes(this);
        ScrollView sv = (ScrollView)      findViewById(R.id.ui_details_scrollview);

        // The scroll view's faded edge length comes from the loaded dimensions, like every other
        // size here.
        sv.setFadingEdgeLength((int) DimensionLoader.fadingEdgeLength);


        // The lead name
        TextView selectedLeadTextView        = (TextView)    findViewById(R.id.ui_selected_lead);
        selectedLeadTextView.setTextSize (TypedValue.COMPLEX_UNIT_PX, DimensionLoader.browseSearchTextSize);
        selectedLeadTextView.setPadding  (indentPadding, (int) DimensionLoader.leadCountTopPadding, indentPadding, indentPadding);

        // Header labels
        TextView salesHeader         = (TextView) findViewById(R.id.ui_sales_label);
        salesHeader.setTextSize   (TypedValue.COMPLEX_UNIT_PX,  DimensionLoader.detailsHeaderTextSize);
        salesHeader.setPadding    (leftPadding, topPadding, rightPadding, bottomPadding);

        TextView qualifierHeader     = (TextView) findViewById(R.id.ui_qualifiers_label);
        qualifierHeader.setTextSize   (TypedValue.COMPLEX_UNIT_PX,  DimensionLoader.detailsHeaderTextSize);
        qualifierHeader.setPadding    (leftPadding, topPadding, rightPadding, bottomPadding);
        Button qualifierButton       = (Button)   findViewById(R.id.ui_edit_qualifiers_button);
        // Unlike the table buttons, this button sits directly in a RelativeLayout, so its params
        // are cast to RelativeLayout.LayoutParams below.
        qualifierButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
        ((RelativeLayout.LayoutParams)qualifierButton.getLayoutParams()).topMargin = (int) DimensionLoader.buttonTinyTopMargin;
        TextView qualifierMessage    = (TextView) findViewById(R.id.ui_empty_qualifiers_warning);
        qualifierMessage.setTextSize  (TypedValue.COMPLEX_UNIT_PX,  DimensionLoader.detailsQualifiersTextSize);
        qualifierMessage.setPadding   (warningPadding, warningPadding, warningPadding, warningPadding);

        TextView presentationHeader  =  (TextView) findViewById(R.id.ui_presentation_label);
        presentationHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX,  DimensionLoader.detailsHeaderTextSize);
        presentationHeader.setPadding (leftPadding, topPadding, rightPadding, bottomPadding);

        TextView notesHeader         = (TextView) findViewById(R.id.ui_notes_label);
        notesHeader.setTextSize       (TypedValue.COMPLEX_UNIT_PX,  DimensionLoader.detailsHeaderTextSize);
        notesHeader.setPadding        (leftPadding, topPadding, rightPadding, bottomPadding);
        Button notesButton            = (Button)   findViewById(R.id.ui_edit_notes_button);
        notesButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
        ((RelativeLayout.LayoutParams)notesButton.getLayoutParams()).topMargin = (int) DimensionLoader.buttonTinyTopMargin;

        TextView notesValue           = (TextView) findViewById(R.id.ui_notes_value);
        notesValue.setTextSize        (TypedValue.COMPLEX_UNIT_PX,  DimensionLoader.detailsNotesTextSize);
        notesValue.setPadding         (indentPadding, indentPadding, indentPadding, indentPadding);

        TextView notesMessage        = (TextView) findViewById(R.id.ui_empty_notes_warning);
        notesMessage.setTextSize      (TypedValue.COMPLEX_UNIT_PX,  DimensionLoader.detailsNotesTextSize);
        notesMessage.setPadding       (warningPadding, warningPadding, warningPadding, warningPadding);

        TextView profileHeader     = (TextView) findViewById(R.id.ui_profile_label);
        profileHeader.setTextSize  (TypedValue.COMPLEX_UNIT_PX,  DimensionLoader.detailsHeaderTextSize);
        profileHeader.setPadding   (leftPadding, topPadding, rightPadding, bottomPadding);

        // Close button
        Button closeButton                  = (Button)   findViewById(R.id.ui_close_button);
        closeButton.setTextSize   (TypedValue.COMPLEX_UNIT_PX, DimensionLoader.detailsCloseButtonTextSize);

        Button addContactButton             = (Button)   findViewById(R.id.ui_add_contact_button);
        addContactButton.setTextSize   (TypedValue.COMPLEX_UNIT_PX, DimensionLoader.detailsCloseButtonTextSize);
    }

    /**
     * Close record details (same as the back key)
     ************************************************************/

    public void closeRecordDetails(View view) {
        // Goes through onBackPressed, so the close button follows the same home-or-finish rule as
        // the back key.
        onBackPressed();
    }


    // open the notes editor for the current scan
    public void editNotes(View view) {
        // Passes the current scan id; the editor's result comes back through onActivityResult.
        UIUtil.toRecordEditNotes(this, scan_id);
    }

    // open the qualifiers editor for the current scan
    public void editQualifiers(View view) {
        UIUtil.toRecordEditQualifiers(this, scan_id);
    }

    /**
     * Receive and process callback messages
     *************************************************************************/
    @Override
    public boolean handleMessage(Message msg)
    {
        // Returns true for the two codes handled here and false for anything else, leaving other
        // messages to other handlers.
        switch (msg.what) {
            case 30:
                UIUtil.updateNotificationBox(this);
                return true;

            case 81:                        // visitor badge updated
                // msg.obj must be the String visitor id; both sides are trimmed, so for example "
                // V12 " and "V12" count as a match.
                String visitorId = ((String) msg.obj).trim();
                if (visitorId.equals(selectedLeadName.trim())) {        // still showing selected record
                    // Reopens the details for the saved scan id and badge flag, so the updated
                    // badge data is shown.
                    UIUtil.toRecordDetails (this, savedScanId, savedFromProcessBadge);
                }
                else {
                    Log.w(tag, "BASE_MESSAGE_VISITOR_BADGE_UPDATED for '"+visitorId+"' not '"+selectedLeadName+"'");
                }
                return true;
        }
        return false;
    }



    /**
     * Result from calling Activity
     *   (result code 9999: something was edited, reload the record)
     **************************************************************************/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request codes 10 to 13 reload the record by scan_id and rebuild only their own section,
        // and only when the result code is 9999; any other result leaves the screen unchanged.
        switch (requestCode) {
            case 10:                        // salesreps
                if (resultCode == 9999) {
                    visitorRecord = leadStore.getScanById(scan_id);
                    populateSalesReps();
                }
                break;

            case 11:                        // presentation
                if (resultCode == 9999) {
                    visitorRecord = leadStore.getScanById(scan_id);
                    populatePresentation();
                }

                break;

            case 12:                        // notes
                if (resultCode == 9999) {
                    visitorRecord = leadStore.getScanById(scan_id);
                    populateNotes();
                }
                break;

            case 13:                        // qualifiers
                if (resultCode == 9999) {
                    visitorRecord = leadStore.getScanById(scan_id);
                    populateQualifiers();
                }
                break;

            case 14:                        // process visitor badge
                // Unlike the edit codes, request code 14 is passed to UIUtil whatever its result
                // code.
                UIUtil.handleUIScan(this, requestCode, resultCode, intent);
                break;

            default:
                // Unrecognized request codes are only logged; nothing on screen changes.
                Log.e(tag, "Unknown requestCode:" + requestCode + " !!");
                break;

        }
    }

    /**
     * button handlers for all contexts
     **************************************************************************/

    public void toHelp(View view) {
        // These public handlers take a View, the signature needed for click handlers named in a
        // layout, and each forwards straight to UIUtil.
        UIUtil.toHelp(this, false);
    }

    public void toBrowse(View view) {
        UIUtil.toBrowse(this);
    }

    public void toHome(View view) {
        UIUtil.toHome(this, false);
    }

    public void startScan(View view) {
        UIUtil.toUIScanner(this, false);
    }


    /**
     * Called by back key press
     **************************************************************************/
    @Override
    public void onBackPressed() {
        // The flag set in onCreate decides this: after a badge scan the app returns home;
        // otherwise the activity finishes without a result.
        if (fromProcessBadge)           // if we get here by scanning a badge then go back to home screen
            UIUtil.toHome(this, false);
        else                            // if we are just browsing the saved leads then go back to browse
            finishWithoutResult();
    }


    @Override
    public void onResume()
    {
        // Refreshes the notification box each time the screen returns to the foreground, as
        // message 30 also does.
        super.onResume();
        UIUtil.updateNotificationBox(this);
    }


    /**
     * Show saved record details UI window
     * This is the main purpose of this class
     **************************************************************************/

    @Override                                     // starts when the record details activity is started
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must be inflated before applyDimensions and the populate
        // methods look up views by id.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_record_details);   // set the layour for our context
        UIUtil.applyMainButtonText(this);
        applyDimensions();
        Button backButton = (Button) findViewById(R.id.ui_browse_button);
        UIUtil.updateScanButton(this);

        // The store is fetched before the id is checked, so it is ready for the reload in
        // onActivityResult.
        leadStore = BaseApplication.getInstance().getLeadsDatabase();

        // Without extras, scan_id keeps -1 and fromProcessBadge keeps false, so the check below
        // finishes the activity.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            scan_id          = extras.getLong   ("SCAN_ID", -1);
            fromProcessBadge = extras.getBoolean("FROM_PROCESS_VISITOR_BADGE", false);
        }

        if (scan_id < 0) {
            Log.e(tag, "No valid scan_id passed to this intent!");
            finishWithoutResult();
            return;
        }

Utils.logWarning(tag, "scan_id=\""+scan_id+"\", from_process_visitor_badge=\""+ fromProcessBadge+"\"");
        // From here on the code assumes the store returned a record for the id.
        visitorRecord = leadStore.getScanById(scan_id);

        // Kept apart from the working fields so handleMessage can reopen exactly the screen that
        // was requested.
        savedScanId          = scan_id;             // save scan_id and badge state from the calling activity
        savedFromProcessBadge= fromProcessBadge;    // we use these when the visitor badge is updated

        selectedLeadName = visitorRecord.getVisitorId();

        VisitorGuestType visitorType = visitorRecord.getVisitor();

        Button closeButton = (Button) findViewById(R.id.ui_close_button);
        closeButton.setText( settings.getLocalized("UI_close_button"));

        Button addContactButton = (Button) findViewById(R.id.ui_add_contact_button);
        addContactButton.setText( settings.getLocalized("UI_add_contact_button"));

        // selected lead
        final TextView selectedLeadView = (TextView) findViewById(R.id.ui_selected_lead);
        // The visitor id is substituted into the localized "selected lead" template.
        selectedLeadView.setText(settings.formatTranslation("UI_selected_lead", new String[]{visitorRecord.getVisitorId()}));

        // Each section builds itself from visitorRecord, which was loaded just above.
        populateSalesReps();
        populateQualifiers();
        populatePresentation();
        populateNotes();



        TextView profileLabel       = (TextView)     findViewById(R.id.ui_profile_label);
        TableLayout profileTable    = (TableLayout)  findViewById(R.id.ui_profile_table);
        RelativeLayout profileBox   = (RelativeLayout) findViewById(R.id.ui_profile_box);

        // The profile is shown only for the three guest types listed below; every other visitor
        // type sets hide.
        boolean hide = false;

        // display profile info only for guest visitors
        switch (visitorType)
        {
            case VISITOR_GUEST_THIS_SHOW:
            case VISITOR_GUEST_THIS_SUB_SHOW:
            case VISITOR_GUEST_OTHER_SUB_SHOW:
                break;

            default:
                hide = true;
                break;
        }


        // Profile data not compatible or no profile properties are configured or visitor profile not available
        if (!hide && UIUtil.isConfigReady()) {

            // Reached only for a guest visitor when the configuration is ready; both must hold or
            // the box is hidden.
            profileLabel.setText(settings.getLocalized("UI_visitor_profile"));

            // A null id array hides the box and ends onCreate, since the profile is the last step.
            int[] pids = visitorRecord.getProfileIds();
            if (pids == null) {
Utils.logInfo(tag, "Record has no profile properties: hide profile section");
                profileBox.setVisibility(View.GONE);
                return;
            }

            // Stays true unless at least one profile id resolves to a code pair, and decides
            // whether the box is hidden below.
            boolean isEmpty = true;
            // Holds the question text of the previous pair, so consecutive ids with the same
            // question share one header row. For example, (Size, Large), (Size, Small), (Role,
            // Buyer) gives a Size header with two answers, then a Role header with one.
            String  lastQ = null;

            for (int pid: pids) {
                // Element 0 of the pair is used as the question and element 1 as the answer; ids
                // with no pair are skipped and logged.
                String row[] = settings.getCodePair(pid);
                if (row != null)
                {
                    TableRow tr = new TableRow(this);
                    TextView questionTV = new TextView(this);

                    if (!row[0].equals(lastQ)) {                   // if this is a new question than header it
                        questionTV.setText(    row[0]);            // and no answer
                        questionTV.setTypeface(null, Typeface.BOLD);
                        questionTV.setTextColor( BaseApplication.getColorCompat(this, R.color.profile_question_text));
                        questionTV.setTextSize ( TypedValue.COMPLEX_UNIT_PX, profileTextSize);
                        questionTV.setPadding(indentPadding, 0, indentPadding, 0);
                        // The header cell is set to span two columns once the row has added it and
                        // given it layout params.
                        tr.addView(questionTV);
                        tr.setBackgroundColor(BaseApplication.getColorCompat(this, R.color.even_row_background));

                        ((TableRow.LayoutParams)questionTV.getLayoutParams()).span = 2;
                        profileTable.addView(tr);

                        lastQ = row[0];
                    }

                    tr = new TableRow(this);
                    TextView placeHolderTV = new TextView(this);
                    TextView answerTV= new TextView(this);

                    // A six-space cell in column 0 indents each answer under its question header.
                    String placeHolderString = String.format( "%6s", "");   // 6 spaces
                    placeHolderTV.setText( placeHolderString );
                    placeHolderTV.setTextSize ( TypedValue.COMPLEX_UNIT_PX, profileTextSize);
                    placeHolderTV.setPadding( indentPadding, 0, 0, 0);
                    tr.addView(placeHolderTV);

                    answerTV.setText(     row[1]);
                    answerTV.setTextColor( BaseApplication.getColorCompat(this, R.color.profile_answer_text));
                    answerTV.setTextSize ( TypedValue.COMPLEX_UNIT_PX, profileTextSize);
                    answerTV.setPadding(0, 0, indentPadding, 0);
                    tr.addView(answerTV);

                    // Answer rows always get the odd colour and headers the even one, so shading
                    // marks row kind, not alternation.
                    tr.setBackgroundColor(BaseApplication.getColorCompat(this, R.color.odd_row_background));
                    profileTable.addView(tr);

                    isEmpty = false;
                }
                else Log.d(tag, "    ERR: cbloc_code "+pid+" not found!");
            }

            // If every id failed to resolve, the profile box is hidden instead of showing a label
            // over an empty table.
            if (isEmpty) {
Utils.logInfo(tag, "Profile table is empty: hide profile section");
                profileBox.setVisibility(View.GONE);
            }
            else {
                profileTable.setColumnShrinkable(1, true);
                profileTable.setColumnStretchable(1, true);
            }
        }
        else {
Utils.logInfo(tag, "Visitor profile not compatible or no configured profile properties: hide profile section");
            profileBox.setVisibility(View.GONE);
        }
    }

    /**
     * add current record to phone book as new contact
     *************************************************************************/

    public void onAddContactButton(View view)
    {
// Builds a contacts insert intent from the record's presentation fields. A field is added only
// when it is non-null and non-empty, so missing fields leave that contact entry blank.
Utils.logInfo(tag, "onAddContactButton(): "+visitorRecord.getVisitorId());
        try {
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

            String s = visitorRecord.getPresentationOne("visitor_name");
            if ((s != null) && (s.isEmpty() == false)) {
                intent.putExtra(ContactsContract.Intents.Insert.NAME, s);
            }

            s = visitorRecord.getPresentationOne("visitor_company");
            if ((s != null) && (s.isEmpty() == false)) {
                intent.putExtra(ContactsContract.Intents.Insert.COMPANY, s);
            }

            s = visitorRecord.getPresentationOne("visitor_jobtitle");
            if ((s != null) && (s.isEmpty() == false)) {
                intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, s);
            }

            s = visitorRecord.getPresentationOne("visitor_address");
            if ((s != null) && (s.isEmpty() == false)) {
                // Line breaks in the address are joined with ", ", so "Main St 1\nTown" becomes
                // "Main St 1, Town".
                intent.putExtra(ContactsContract.Intents.Insert.POSTAL, s.replaceAll("\\n", ", "));
                intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
            }

            s = visitorRecord.getPresentationOne("visitor_phone");
            if ((s != null) && (s.isEmpty() == false)) {
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, s);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
            }

            s = visitorRecord.getPresentationOne("visitor_email");
            if ((s != null) && (s.isEmpty() == false)) {
                intent.putExtra(ContactsContract.Intents.Insert.EMAIL, s);
                intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
            }


            // Opens the contacts app's insert screen with the fields filled in; any exception,
            // such as no activity to handle the intent, is only logged below.
            startActivity(intent);
        }
        catch (Exception e) {
            Log.e(tag, "Exception in onAddContactButton(): "+e);
        }
    }
}

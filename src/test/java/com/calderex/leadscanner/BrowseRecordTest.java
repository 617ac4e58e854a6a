/*
 * Robolectric tests that scan two badges through the activated home screen, then check the browse
 * list and its search, the record details screen and its four editors, reading results both from
 * the views and straight from the app's SQLite database. scan() returns the record details after
 * stepping through the compulsory sales and qualifier screens, and each editor is opened with
 * open() and closed with finish(), which passes its result code back to the details. Saves are
 * checked in the scans table through stored() and in the log table through logs(), comparing only
 * the log rows added after a count taken before editing. Result code 9999 follows a save that
 * changed something; 10000 follows cancel, back and a save with no change.
 */
package com.calderex.leadscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Browse, record details and the four editors, from scans made as the scanner hands them back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class BrowseRecordTest {
  /**
   * Badge contents as the scanner hands them back; each test passes the matching visitor id to
   * scan() separately.
   */
  private static final String JANSEN = "DX$0KF12OI$7QX3M9TZJ$Jansen%Acme Widgets BV";
  private static final String BERG = "DX$1CZ3V2K%K8M2P4R6Avan der%Berg%Calderex Systems";

  @Test
  public void browseListsTheScansTheSearchFiltersThemAndTheRowButtonOpensTheDetails() throws Exception {
    // The second scan starts from the details of the first, so the details screen must show an
    // enabled scan button too.
    UIRecordDetailsActivity details = scan(scan(home(), JANSEN, "1234567890"), BERG, "2961343244");
    tap(details.findViewById(R.id.ui_browse_button));
    UIBrowseActivity browse = (UIBrowseActivity) Phone.next();
    EditText search = browse.findViewById(R.id.ui_search_text);

    // The count shows matching scans out of all scans, so it still reads 2 after the search below
    // narrows the list to one.
    assertEquals("2 of 2 leads", text(browse, R.id.ui_search_result_text));
    // Newest first, also right after the first activation.
    assertEquals(Arrays.asList("Anna van der Berg\nCalderex Systems", "Jan Jansen\nAcme Widgets BV"), rows(browse));
    View jansen = browseRow(browse, "Jan Jansen");
    // scan_time is stored as epoch milliseconds in text, so it is parsed to a long before the date
    // and time are formatted.
    Date scanned = new Date(Long.parseLong(stored("1234567890", "scan_time")));
    assertEquals(new SimpleDateFormat("EEE dd MMMM", Locale.ENGLISH).format(scanned), text(jansen, R.id.ui_browse_list_date));
    assertEquals(new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(scanned), text(jansen, R.id.ui_browse_list_time));
    Spanned lines = (Spanned) ((TextView) jansen.findViewById(R.id.ui_browse_list_lines)).getText();
    StyleSpan bold = lines.getSpans(0, lines.length(), StyleSpan.class)[0];
    assertEquals(Typeface.BOLD, bold.getStyle());
    // The first style span ends at the length of the first line, so only the name is bold and the
    // company line is not.
    assertEquals("Jan Jansen".length(), lines.getSpanEnd(bold));

    // A lower-case query still matches the capitalised surname, and the other row is dropped.
    search.setText("berg");
    tap(browse.findViewById(R.id.ui_search_button));
    assertEquals("1 of 2 leads", text(browse, R.id.ui_search_result_text));
    assertEquals(Arrays.asList("Anna van der Berg\nCalderex Systems"), rows(browse));
    assertEquals(View.GONE, browse.findViewById(R.id.ui_empty_browse_list_warning).getVisibility());

    // Clearing empties the search field and brings back both rows and the full count.
    tap(browse.findViewById(R.id.ui_clear_search_button));
    assertEquals("", search.getText().toString());
    assertEquals("2 of 2 leads", text(browse, R.id.ui_search_result_text));
    assertEquals(2, rows(browse).size());

    search.setText("nobody");
    // The keyboard's search action is sent directly rather than by a tap, so settle() is called
    // here to let the list update.
    search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    Phone.settle();
    assertEquals("0 of 2 leads", text(browse, R.id.ui_search_result_text));
    assertEquals(0, rows(browse).size());
    assertTrue(browse.findViewById(R.id.ui_empty_browse_list_warning).isShown());
    // A search with no match shows the same warning as a database with no scans.
    assertEquals("No scans yet.", text(browse, R.id.ui_empty_browse_list_warning));

    search.setText("Acme");
    search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    Phone.settle();
    assertEquals(Arrays.asList("Jan Jansen\nAcme Widgets BV"), rows(browse));
    // Opening a row from the filtered list must give that row's lead, not the first lead of the
    // full list.
    tap(browseRow(browse, "Jan Jansen").findViewById(R.id.ui_browse_list_details_button));
    UIRecordDetailsActivity opened = (UIRecordDetailsActivity) Phone.next();
    assertEquals("Lead 1234567890", text(opened, R.id.ui_selected_lead));

    // Back from the details: the search still applies.
    browse.onPause();
    browse.onResume();
    // settle() lets the list be rebuilt after onResume before the rows are read.
    Phone.settle();
    assertEquals(Arrays.asList("Jan Jansen\nAcme Widgets BV"), rows(browse));
    assertEquals("1 of 2 leads", text(browse, R.id.ui_search_result_text));
  }

  @Test
  public void detailsShowTheLeadAndHandMailPhoneAndNewContactToThePhonesApps() throws Exception {
    // Without these handlers registered, the intents for mail, dial and new contact would have no
    // activity to resolve to.
    phoneHasMailDialerAndContacts();
    UIRecordDetailsActivity details = scan(home(), JANSEN, "1234567890");

    assertEquals("Lead 1234567890", text(details, R.id.ui_selected_lead));
    assertEquals("Sales rep", text(details, R.id.ui_sales_label));
    // The single sales row is the rep picked in scan(), the first in the pick table; the joined
    // cells hold two spaces before the team.
    assertEquals(Arrays.asList("Alice Smith  (Sales North)"), rows(details, R.id.ui_sales_table));
    assertEquals("No qualifiers.", text(details, R.id.ui_empty_qualifiers_warning));
    assertTrue(details.findViewById(R.id.ui_empty_qualifiers_warning).isShown());
    // Each row is its label and value cells joined and trimmed; the company value carries the size
    // on a second line.
    assertEquals(Arrays.asList("Name: Male Jan Jansen", "Company: Acme Widgets BV\n11-250",
        "E-mail: jan.jansen@acme.example", "Phone: +31 20 555 0101", "Scanned at: "
            + BaseApplication.getInstance().getConfig().formatDate(Long.parseLong(stored("1234567890", "scan_time"))),
        "Visitor id: 1234567890"), rows(details, R.id.ui_presentation_table));
    assertTrue(details.findViewById(R.id.ui_empty_notes_warning).isShown());
    assertEquals(View.GONE, details.findViewById(R.id.ui_notes_value).getVisibility());
    assertEquals(Arrays.asList("Job function", "Engineer", "Main interest", "Hardware"), rows(details, R.id.ui_profile_table));

    // Row 2, cell 1 of the presentation table is the e-mail value, which the details screen makes
    // clickable.
    tap(at(details.findViewById(R.id.ui_presentation_table), 2, 1));
    Intent mail = lastStarted();
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    // The address carries the full name, sex included, in quotes as its display name.
    assertEquals("\"Male Jan Jansen\" <jan.jansen@acme.example>", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

    tap(at(details.findViewById(R.id.ui_presentation_table), 3, 1));
    Intent dial = lastStarted();
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    // The number is compared in its Uri.encode form, so the spaces and the plus sign are escaped
    // in the tel: URI.
    assertEquals("tel:" + Uri.encode("+31 20 555 0101"), dial.getDataString());

    tap(details.findViewById(R.id.ui_add_contact_button));
    Intent contact = lastStarted();
    assertEquals(Intent.ACTION_INSERT, contact.getAction());
    assertEquals(ContactsContract.Contacts.CONTENT_TYPE, contact.getType());
    assertEquals("Male Jan Jansen", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
    assertEquals("Acme Widgets BV\n11-250", contact.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
    assertEquals("+31 20 555 0101", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    assertEquals("jan.jansen@acme.example", contact.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
  }

  @Test
  public void notesAreSavedUpToTheFieldsLimitLoggedShownAndCanBeEmptiedAgain() throws Exception {
    UIRecordDetailsActivity details = scan(home(), JANSEN, "1234567890");
    // Taken before editing, so the later asserts see only the rows the save adds and not those
    // written by the scan.
    int logged = logs("1234567890").size();

    Activity editor = open(details.findViewById(R.id.ui_edit_notes_button));
    // The note has 14 characters of text plus 2100 x's, 2114 in all, more than the 2000 characters
    // kept.
    String note = "Wants a demo. " + String.join("", Collections.nCopies(2100, "x"));
    ((TextView) editor.findViewById(R.id.ui_notes_edittext)).setText(note);
    finish(details, editor, R.id.ui_save_button, 9999);
    // The first 2000 characters survive: the 14 of text and 1986 x's; the rest is dropped before
    // storing.
    String kept = note.substring(0, 2000);
    assertEquals(kept, stored("1234567890", "visitor_notes"));
    // Exactly one log row is added, and it holds the truncated note, not the text typed.
    assertEquals(Arrays.asList("visitor_notes=" + kept), logs("1234567890").subList(logged, logged + 1));
    assertEquals(kept, text(details, R.id.ui_notes_value));
    assertFalse(details.findViewById(R.id.ui_empty_notes_warning).isShown());

    editor = open(details.findViewById(R.id.ui_edit_notes_button));
    assertEquals(kept, text(editor, R.id.ui_notes_edittext));
    ((TextView) editor.findViewById(R.id.ui_notes_edittext)).setText("");
    finish(details, editor, R.id.ui_save_button, 9999);
    assertEquals("", stored("1234567890", "visitor_notes"));
    assertEquals(Arrays.asList("visitor_notes=" + kept, "visitor_notes="), logs("1234567890").subList(logged, logged + 2));
    assertTrue(details.findViewById(R.id.ui_empty_notes_warning).isShown());
    // With no note, the value view is GONE rather than showing an empty string.
    assertEquals(View.GONE, details.findViewById(R.id.ui_notes_value).getVisibility());
  }

  @Test
  public void qualifiersEditorTicksBoxesKeepsOneChoicePerRadioGroupAndDetailsShowThemByGroup() throws Exception {
    UIRecordDetailsActivity details = scan(home(), JANSEN, "1234567890");
    int logged = logs("1234567890").size();

    Activity editor = open(details.findViewById(R.id.ui_edit_qualifiers_button));
    View table = editor.findViewById(R.id.ui_qualifiers_edit_table);
    tap(at(table, 2, 1)); // Product B
    tap(at(table, 3, 1)); // [Discontinued product]
    CompoundButton callBack = (CompoundButton) at(table, 5, 1);
    CompoundButton brochure = (CompoundButton) at(table, 6, 1);
    // The two boxes share a radio group, so ticking the second unticks the first.
    tap(callBack);
    tap(brochure);
    assertFalse(callBack.isChecked());
    assertTrue(brochure.isChecked());
    finish(details, editor, R.id.ui_save_button, 9999);

    // The three ticked answers are stored as their ids joined by '#', in table order; the same
    // string is the one log row.
    assertEquals("102#103#202", stored("1234567890", "visitor_qualifiers"));
    assertEquals(Arrays.asList("visitor_qualifiers=102#103#202"), logs("1234567890").subList(logged, logs("1234567890").size()));
    assertEquals(Arrays.asList("Interested in", "Product B", "[Discontinued product]", "Follow-up", "Send brochure"),
        rows(details, R.id.ui_qualifier_table));
    TextView hidden = (TextView) at(details.findViewById(R.id.ui_qualifier_table), 2, 0);
    // The row for the discontinued answer, row 2 of the details table, is drawn with
    // strike-through.
    assertTrue((hidden.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
    assertEquals(View.GONE, details.findViewById(R.id.ui_empty_qualifiers_warning).getVisibility());
  }

  @Test
  public void salesRepEditorReplacesTheRepShownInTheDetails() throws Exception {
    UIRecordDetailsActivity details = scan(home(), JANSEN, "1234567890");
    int logged = logs("1234567890").size();

    // Cell 2 of the first sales row is its edit button.
    Activity editor = open(at(details.findViewById(R.id.ui_sales_table), 0, 2));
    View table = editor.findViewById(R.id.ui_sales_edit_table);
    // The rep chosen during the scan is already checked when the editor opens.
    assertTrue(((CompoundButton) at(table, 0, 2)).isChecked());
    tap(at(table, 2, 2)); // Carol White
    // Choosing another rep unchecks the first, so only one rep stays selected.
    assertFalse(((CompoundButton) at(table, 0, 2)).isChecked());
    finish(details, editor, R.id.ui_save_button, 9999);

    // The chosen rep is stored as its id in text form, replacing the "1" of the first rep.
    assertEquals("3", stored("1234567890", "visitor_sales_persons"));
    assertEquals(Arrays.asList("visitor_sales_persons=3"), logs("1234567890").subList(logged, logs("1234567890").size()));
    assertEquals(Arrays.asList("Carol White  (Sales South)"), rows(details, R.id.ui_sales_table));
  }

  @Test
  public void visitorDataEditorSavesFreeTextDictionaryAndSetChoices() throws Exception {
    UIRecordDetailsActivity details = scan(home(), BERG, "2961343244");
    int logged = logs("2961343244").size();

    // Cell 2 of the first presentation row edits the name group; the header quotes the group's
    // label.
    Activity editor = open(at(details.findViewById(R.id.ui_presentation_table), 0, 2));
    assertEquals("Edit \"Name\"", text(editor, R.id.ui_header));
    View table = editor.findViewById(R.id.ui_presentation_edit_table);
    // The choices sit one level deeper: row 0, cell 1 holds a group whose children are the choice
    // rows, each with its button in cell 1.
    CompoundButton male = (CompoundButton) at(table, 0, 1, 0, 1);
    CompoundButton female = (CompoundButton) at(table, 0, 1, 1, 1);
    // The editor opens with the stored choice of the second badge checked.
    assertTrue(female.isChecked());
    tap(male);
    assertFalse(female.isChecked());
    ((TextView) at(table, 1, 1)).setText("Annie");
    finish(details, editor, R.id.ui_save_button, 9999);

    assertEquals("M", stored("2961343244", "visitor_sex"));
    assertEquals("Annie", stored("2961343244", "visitor_first_name"));
    // A change in the name group logs the whole group.
    assertEquals(Arrays.asList("visitor_sex=M", "visitor_first_name=Annie", "visitor_middle_name=van der", "visitor_last_name=Berg"),
        logs("2961343244").subList(logged, logs("2961343244").size()));
    assertEquals("Name: Male Annie van der Berg", rows(details, R.id.ui_presentation_table).get(0));

    // Recounted, so the company check sees only the rows this second save adds.
    logged = logs("2961343244").size();
    editor = open(at(details.findViewById(R.id.ui_presentation_table), 1, 2));
    table = editor.findViewById(R.id.ui_presentation_edit_table);
    assertTrue(((CompoundButton) at(table, 1, 1, 2, 1)).isChecked()); // 250+
    tap(at(table, 1, 1, 0, 1)); // 1-10
    finish(details, editor, R.id.ui_save_button, 9999);

    // A set choice is stored as its label text, and only that field is logged because it is the
    // only one that changed.
    assertEquals("1-10", stored("2961343244", "visitor_company_size"));
    assertEquals(Arrays.asList("visitor_company_size=1-10"), logs("2961343244").subList(logged, logs("2961343244").size()));
    assertEquals("Company: Calderex Systems\n1-10", rows(details, R.id.ui_presentation_table).get(1));
  }

  @Test
  public void cancelBackAndAnUnchangedSaveLeaveTheRecordAsItWasAndLogNothing() throws Exception {
    UIRecordDetailsActivity details = scan(home(), JANSEN, "1234567890");
    int logged = logs("1234567890").size();

    Activity editor = open(details.findViewById(R.id.ui_edit_qualifiers_button));
    tap(at(editor.findViewById(R.id.ui_qualifiers_edit_table), 1, 1));
    // Cancel finishes with 10000, and the ticked box is not saved.
    finish(details, editor, R.id.ui_cancel_button, 10000);

    editor = open(at(details.findViewById(R.id.ui_sales_table), 0, 2));
    tap(at(editor.findViewById(R.id.ui_sales_edit_table), 1, 2));
    editor.onBackPressed();
    // The back key finishes with the same code as cancel.
    assertEquals(10000, shadowOf(editor).getResultCode());
    Phone.returnResult(details, editor);

    editor = open(at(details.findViewById(R.id.ui_presentation_table), 1, 2));
    ((TextView) at(editor.findViewById(R.id.ui_presentation_edit_table), 0, 1)).setText("Other BV");
    finish(details, editor, R.id.ui_cancel_button, 10000);

    editor = open(details.findViewById(R.id.ui_edit_notes_button));
    // Saving a note that was not changed also returns 10000, not 9999.
    finish(details, editor, R.id.ui_save_button, 10000);

    // No log rows are added by any of the four closings.
    assertEquals(logged, logs("1234567890").size());
    assertEquals("", stored("1234567890", "visitor_qualifiers"));
    assertEquals("1", stored("1234567890", "visitor_sales_persons"));
    assertEquals("Acme Widgets BV", stored("1234567890", "visitor_company"));
    assertEquals("", stored("1234567890", "visitor_notes"));
    assertTrue(details.findViewById(R.id.ui_empty_qualifiers_warning).isShown());
    assertEquals(Arrays.asList("Alice Smith  (Sales North)"), rows(details, R.id.ui_sales_table));
    assertEquals("Company: Acme Widgets BV\n11-250", rows(details, R.id.ui_presentation_table).get(1));
  }

  // ---- the phone ----

  private static UIHomeActivity home() throws Exception {
    // The camera permission is granted on the Robolectric application before activation, ahead of
    // any scan.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    return ActivationTest.activatedHome();
  }

  /**
   * Taps Scan on the screen and hands the scanner's result for the badge back to it, waits until the server's
   * visitor data is stored, then steps through the compulsory sales (first rep) and qualifier screens; returns
   * the record details the app opens.
   */
  private static UIRecordDetailsActivity scan(Activity screen, String badge, String visitorId) throws Exception {
    // A scan can only start from a shown and enabled scan button.
    assertTrue(screen.findViewById(R.id.ui_scan_button).isShown());
    assertTrue(screen.findViewById(R.id.ui_scan_button).isEnabled());
    Phone.scanned(screen, badge);
    // Waits until the visitor's log rows are all marked communicated and the e-mail from the
    // server's reply is stored.
    Phone.waitFor(() -> uploaded(visitorId));
    // Lets the screen opened after the upload finish starting before it is taken.
    Phone.settle();
    Activity sales = Phone.next();
    // Picks the first rep through the button in cell 2 of its row, then continues.
    tap(at(sales.findViewById(R.id.ui_sales_pick_table), 0, 2));
    tap(sales.findViewById(R.id.ui_continue_button));
    Activity qualifiers = Phone.next();
    // Continues without ticking any qualifier, which the tests later expect to be stored empty.
    tap(qualifiers.findViewById(R.id.ui_continue_button));
    return (UIRecordDetailsActivity) Phone.next();
  }

  private static void phoneHasMailDialerAndContacts() {
    PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    // The telephony feature is switched on together with the dialer handler.
    shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), app("mail"));
    shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:555-5555555")), app("dialer"));
    // Each handler is registered for an intent with the same action and type, or data, that the
    // details screen sends.
    shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_INSERT).setType(ContactsContract.Contacts.CONTENT_TYPE),
        app("contacts"));
  }

  /**
   * Builds a minimal resolve entry whose package and activity names derive from the given name.
   */
  private static ResolveInfo app(String name) {
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = "example." + name;
    info.activityInfo.name = "example." + name + ".Main";
    info.nonLocalizedLabel = name;
    return info;
  }

  /**
   * Checking that the view is shown and enabled first means a hidden or disabled button fails the
   * test instead of being clicked anyway; settle() then runs the work the click posted.
   */
  private static void tap(View view) {
    assertTrue(view.isShown());
    assertTrue(view.isEnabled());
    view.performClick();
    Phone.settle();
  }

  /**
   * The returned activity is whatever starts next, so the tap must start exactly one screen.
   */
  private static Activity open(View editButton) {
    tap(editButton);
    return Phone.next();
  }

  /** Taps the editor's button, checks the result code it finishes with and hands it back to the details. */
  private static void finish(Activity details, Activity editor, int button, int result) {
    tap(editor.findViewById(button));
    // A button that does not finish the editor fails here, before the result code is read.
    assertTrue(editor.isFinishing());
    assertEquals(result, shadowOf(editor).getResultCode());
    // Passes the editor's result to the details as the system would when the editor closes.
    Phone.returnResult(details, editor);
  }

  /** The intent the app started last (also those without a component), or null. */
  private static Intent lastStarted() {
    // Takes every queued started intent and keeps the last, so earlier starts do not hide the one
    // under test; null when none was started.
    Intent last = null;
    for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
      last = i;
    }
    return last;
  }

  // ---- reading screens and tables ----

  private static View at(View view, int... path) {
    // Each index picks a child of the view reached so far, so every step but the last must be a
    // ViewGroup or the cast fails; an index past the end gives null, which fails at the next step
    // or in the caller.
    for (int i : path) {
      view = ((ViewGroup) view).getChildAt(i);
    }
    return view;
  }

  private static String text(Activity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  /** The text of each row of a table on the screen, its cells joined (buttons left out). */
  private static List<String> rows(Activity screen, int table) {
    // Buttons are TextViews too, so they are skipped explicitly; the trimmed result drops the
    // spacing between label and value cells.
    List<String> rows = new ArrayList<>();
    ViewGroup t = screen.findViewById(table);
    for (int r = 0; r < t.getChildCount(); r++) {
      StringBuilder sb = new StringBuilder();
      ViewGroup row = (ViewGroup) t.getChildAt(r);
      for (int c = 0; c < row.getChildCount(); c++) {
        if (row.getChildAt(c) instanceof TextView && !(row.getChildAt(c) instanceof Button)) {
          sb.append(((TextView) row.getChildAt(c)).getText());
        }
      }
      rows.add(sb.toString().trim());
    }
    return rows;
  }

  /** The lines of each row the browse list shows. */
  private static List<String> rows(UIBrowseActivity browse) {
    // Gives the full text of each row's lines view, name and company separated by a newline.
    List<String> rows = new ArrayList<>();
    ViewGroup list = browse.findViewById(R.id.ui_browse_list);
    for (int i = 0; i < list.getChildCount(); i++) {
      rows.add(text(list.getChildAt(i), R.id.ui_browse_list_lines));
    }
    return rows;
  }

  private static View browseRow(UIBrowseActivity browse, String firstLine) {
    ViewGroup list = browse.findViewById(R.id.ui_browse_list);
    for (int i = 0; i < list.getChildCount(); i++) {
      // Matching the whole first line up to its newline keeps a name that starts another name from
      // picking the wrong row.
      if (text(list.getChildAt(i), R.id.ui_browse_list_lines).startsWith(firstLine + "\n")) {
        return list.getChildAt(i);
      }
    }
    // Fails the test with the name when no row has that first line.
    throw new AssertionError("no row " + firstLine);
  }

  private static SQLiteDatabase database() {
    // Opened read-only on the app's own database file, so reading cannot change what the app
    // stored.
    return SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("MBR2.db").getPath(), null,
        SQLiteDatabase.OPEN_READONLY);
  }

  /** The field as stored in the scans table, or null when the visitor has no row. */
  private static String stored(String visitorId, String field) {
    // The field name is turned into its scans column through the configuration; the column is
    // written into the SQL while the visitor id is a bound parameter.
    String column = BaseApplication.getInstance().getConfig().getNameValue(field);
    try (SQLiteDatabase db = database();
        Cursor c = db.rawQuery("SELECT " + column + " FROM scans WHERE visitor_id = ?", new String[] {visitorId})) {
      // Only the first row is read, so a second row for the same visitor would be ignored.
      return c.moveToFirst() ? c.getString(0) : null;
    }
  }

  /** Whether the server has taken the visitor's log rows (its reply carries the visitor data, stored before). */
  private static boolean uploaded(String visitorId) {
    // Counts the visitor's log rows still marked not communicated; the visitor counts as uploaded
    // only when that count is zero and a non-empty e-mail is stored.
    try (SQLiteDatabase db = database();
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM log WHERE visitor_id = ? AND communicated = 0", new String[] {visitorId})) {
      // stored() opens a second read-only connection while this one is still open.
      String email = stored(visitorId, "visitor_email");
      return c.moveToFirst() && c.getInt(0) == 0 && email != null && !email.isEmpty();
    }
  }

  /** The visitor's rows of the log table, oldest first, as field=value. */
  private static List<String> logs(String visitorId) {
    List<String> rows = new ArrayList<>();
    ReaderConfig config = BaseApplication.getInstance().getConfig();
    // Ordered by _id, so rows come out in insertion order, oldest first.
    try (SQLiteDatabase db = database();
        Cursor c = db.rawQuery("SELECT field_id, field_value FROM log WHERE visitor_id = ? ORDER BY _id",
            new String[] {visitorId})) {
      while (c.moveToNext()) {
        // field_id is an index turned back into the field name by the configuration, so rows read
        // as name=value.
        rows.add(config.getNameForIndex(c.getInt(0)) + "=" + c.getString(1));
      }
    }
    return rows;
  }
}

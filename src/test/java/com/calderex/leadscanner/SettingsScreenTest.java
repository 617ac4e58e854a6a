package com.calderex.leadscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SettingsScreenTest {
  /** The phone has a back camera when the app starts (the scanner needs it). */
  @Before
  public void backCameraThenTheApp() {
    Phone.backCameraThenTheApp();
  }

  private static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  /** The radio button in the row of the language table whose label starts with the code. */
  private static CompoundButton radio(Activity a, int table, String code) {
    TableLayout t = (TableLayout) a.findViewById(table);
    for (int i = 0; i < t.getChildCount(); i++) {
      TableRow row = (TableRow) t.getChildAt(i);
      if (((TextView) row.getChildAt(0)).getText().toString().startsWith(code + " ")) {
        return (CompoundButton) row.getChildAt(1);
      }
    }
    throw new AssertionError("no row " + code);
  }

  private static UISettingsActivity settingsOf(UIHomeActivity home) {
    home.findViewById(R.id.ui_settings_button).performClick();
    return (UISettingsActivity) Phone.next();
  }

  private static UIHomeActivity home(Activity from) {
    from.findViewById(R.id.ui_home_button).performClick();
    return (UIHomeActivity) Phone.next();
  }

  private static ReaderConfig storedConfig() {
    ReaderConfig stored = new ReaderConfig(BaseApplication.getInstance().getFilesPath());
    stored.loadConfiguration();
    return stored;
  }

  /** The intent of the dialog the app posts (message 50, 200 ms later). */
  private static Intent dialog() throws InterruptedException {
    Phone.waitFor(Phone::started);
    return Phone.nextStarted();
  }

  @Test
  public void chosenGuiAndDatabaseLanguagesAreKeptAndTheScreensShowTheGuiLanguage() throws Exception {
    UISettingsActivity settings = settingsOf(ActivationTest.activatedHome());
    radio(settings, R.id.ui_gui_language_selection_table, "NL").performClick();
    assertEquals("Taal: ", text(settings, R.id.ui_language_selector_label));
    // The event's GUI and database languages are the same two, so the screen keeps the database
    // rows hidden while both choices agree; a tap there runs this listener.
    radio(settings, R.id.ui_db_language_selection_table, "EN").performClick();
    UIHomeActivity home = home(settings);

    assertEquals("Nederlands", text(home, R.id.ui_language_value));
    assertEquals("Instellingen", text(home, R.id.ui_settings_header));
    assertEquals("Evenement", text(home, R.id.ui_show_box_header));
    assertEquals("NL", storedConfig().getGuiLanguage());
    assertEquals("EN", storedConfig().getDatabaseLanguage());
    settings = settingsOf(home);
    assertEquals(View.VISIBLE, settings.findViewById(R.id.ui_database_language_row).getVisibility());
    assertTrue(radio(settings, R.id.ui_db_language_selection_table, "EN").isChecked());
  }

  @Test
  public void qualifierForcingNoSendsTheNextScanPastTheQualifiersToTheRecord() throws Exception {
    UISettingsActivity settings = settingsOf(ActivationTest.activatedHome());
    TableRow no = (TableRow) settings.findViewById(R.id.ui_force_qualifiers_no_row);
    no.getChildAt(no.getChildCount() - 1).performClick();
    UIHomeActivity home = home(settings);

    home.findViewById(R.id.ui_scan_button).performClick();
    UIScannerActivity scanner = (UIScannerActivity) Phone.next();
    // The decoder's result for the second sample badge.
    Message.obtain(scanner.getScanHandler(), R.id.decode_succeeded,
        "QR:DX$1CZ3V2K%K8M2P4R6Avan der%Berg%Calderex Systems").sendToTarget();
    Phone.settle();
    Phone.returnResult(home, scanner);
    Activity sales = Phone.next();
    TableLayout reps = (TableLayout) sales.findViewById(R.id.ui_sales_pick_table);
    TableRow rep = (TableRow) reps.getChildAt(reps.getChildCount() - 1);
    rep.getChildAt(rep.getChildCount() - 1).performClick();
    sales.findViewById(R.id.ui_continue_button).performClick();

    // (The server's update of this visitor may reopen the sales screen at any time.)
    List<String> started = new ArrayList<>();
    for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
      started.add(i.getComponent().getClassName());
    }
    assertTrue(started.toString(), started.contains(UIRecordDetailsActivity.class.getName()));
    assertFalse(started.toString(), started.contains(UICompulsoryQualifierActivity.class.getName()));
    assertEquals("no", storedConfig().getQualifierForcing());
  }

  @Test
  public void reactivationSendsACodeOfAnotherEventToTheServer() throws Exception {
    UISettingsActivity settings = settingsOf(ActivationTest.activatedHome());
    assertEquals(View.VISIBLE, settings.findViewById(R.id.ui_reactivation_box).getVisibility());
    ((TextView) settings.findViewById(R.id.ui_reactivation_code_edit)).setText("ab7k3m9p2r4t");
    settings.findViewById(R.id.ui_reactivate_button_text).performClick();

    // No event has this code, so the server refuses it with its own error.
    Intent dialog = dialog();
    assertEquals("AB.7K.3M.9P.2R.4T", text(settings, R.id.ui_reactivation_code_edit));
    assertEquals("m3c_ac_invalid", dialog.getStringExtra("ERROR_ID"));
    assertEquals("red", dialog.getStringExtra("BACKGROUND"));
    assertEquals(BaseApplication.getInstance().getConfig().getLocalized("m3c_ac_invalid"), dialog.getStringExtra("CONTENT"));
  }

  @Test
  public void reactivationForAnotherEventWipesTheCurrentOneAndTheAppWorksForTheNewEvent() throws Exception {
    UIHomeActivity home = ActivationTest.activatedHome();
    CommPassTracker ticker = BaseApplication.getInstance().getTicker();
    Phone.scanned(home, "DX$0KF12OJ$K8M2P4R6P%de Vries%Globex Systems");
    Phone.waitFor(() -> !ticker.isStatusStarted() && ticker.isFullyCommunicated() && ticker.getStatusReport().contains("2 of 2"));
    Phone.nextStarted();
    UISettingsActivity settings = settingsOf(home);
    ((TextView) settings.findViewById(R.id.ui_reactivation_code_edit)).setText("AB4N8R2W6Y3C");
    settings.findViewById(R.id.ui_reactivate_button_text).performClick();
    Phone.waitFor(() -> "Partner Expo".equals(BaseApplication.getInstance().getConfig().getShowNameRaw()) && Phone.started());

    home = (UIHomeActivity) Phone.next();
    assertEquals("Partner Expo", text(home, R.id.ui_exhibitor_event_value));
    assertEquals("Initech Tools GmbH", text(home, R.id.ui_exhibitor_name));
    assertEquals("Data (0)", text(home, R.id.ui_datacom_label));
    home.findViewById(R.id.ui_browse_button).performClick();
    assertTrue(Phone.next().findViewById(R.id.ui_empty_browse_list_warning).isShown());
    Phone.scanned(home, "AB$0KF12OK$K8M2P4R6P%de Vries%Globex Systems");
    Phone.waitFor(() -> !ticker.isStatusStarted() && ticker.isFullyCommunicated());
    Phone.scanned(home, "DX$1CZ3V2K%K8M2P4R6Avan der%Berg%Calderex Systems");
    Phone.settle();

    ScanStore store = BaseApplication.getInstance().getLeadsDatabase();
    assertEquals(1, store.countScans());
    assertEquals(null, store.getScanByVisitorId("2961343244"));
    String server = UploadTest.stubState();
    assertTrue(server, server.contains("\"AB4N8R2W6Y3C\":{\"exhibitor\":\"E2077\",\"used_by\":" + BaseApplication.getInstance().getSerial() + "}"));
    java.util.Set<String> rows = UploadTest.logRows().keySet();
    assertEquals(2, rows.size());
    for (String row : rows) {
      assertTrue(row, server.contains("\"" + row + "\""));
    }
  }

  @Test
  public void reactivationWithACodeOfTheCurrentEventIsRefusedWithoutAsking() throws Exception {
    UISettingsActivity settings = settingsOf(ActivationTest.activatedHome());
    ((TextView) settings.findViewById(R.id.ui_reactivation_code_edit)).setText("DXH5W8N2C6XB");
    settings.findViewById(R.id.ui_reactivate_button_text).performClick();

    Intent dialog = dialog();
    assertEquals("m3c_ac_other_event", dialog.getStringExtra("ERROR_ID"));
    assertTrue(dialog.getStringExtra("CONTENT").contains("Demo Expo 2030"));
    assertEquals(ConfigState.CONFIG_COMPLETE, Phone.state());
  }

  @Test
  public void withoutACompleteConfigurationSettingsOffersNoReactivation() {
    UISettingsActivity settings = settingsOf(Phone.home());

    assertEquals(View.GONE, settings.findViewById(R.id.ui_reactivation_box).getVisibility());
  }
}

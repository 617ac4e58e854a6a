package com.calderex.leadscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Scans go up to the server in the comm tick; the home sync indicator and the server's replies. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
  private static final String JANSEN = "DX$0KF12OI$7QX3M9TZJ$Jansen%Acme Widgets BV";
  private static final String BERG = "DX$1CZ3V2K%K8M2P4R6Avan der%Berg%Calderex Systems";

  @Before
  public void cameraAllowed() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
  }

  @Test
  public void twoScansAndALongPressOnTheSyncIndicatorPutTheirRowsOnTheServerAndAllRecordsAreTransferred() throws Exception {
    UIHomeActivity home = ActivationTest.activatedHome();
    Phone.scanned(home, JANSEN);
    Phone.scanned(home, BERG);
    indicator(home).performLongClick();
    Phone.waitFor(() -> !ticker().isStatusStarted() && ticker().isFullyCommunicated());

    Map<String, Long> rows = logRows();
    assertEquals(4, rows.size());
    String server = stubState();
    for (Map.Entry<String, Long> row : rows.entrySet()) {
      assertTrue(row.getKey(), server.contains("\"" + row.getKey() + "\""));
      assertTrue(row.getKey(), row.getValue() > 10000000L);
    }
    assertEquals(color(R.color.data_in_sync), paint(home, "dataPaint"));
    assertEquals(color(R.color.communication_ok), paint(home, "arrowPaint"));
    assertFalse(ticker().isCommPassOverdue());
    // The tray's unit-wide right wall ends at size + unit, inside the measured width.
    UIDataSyncIndicator sized = new UIDataSyncIndicator(home, 39);
    sized.measure(0, 0);
    assertEquals(42, sized.getMeasuredWidth());
    // The comm timer's next tick (cmin, 20 s) finds nothing to send: that pass ends idle, not in progress.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
    assertEquals(color(R.color.communication_ok), paint(home, "arrowPaint"));
    String info = communicationInfo(home);
    assertTrue(info, info.contains("LastCommStatus: SUCCESS"));
    assertTrue(info, info.contains("Records transferred: 4 of 4"));
    assertTrue(info, info.contains("Unique scans in database: 2"));
  }

  @Test
  public void withTheServerUnreachableTheRowsStayPendingAndGoUpAtTheNextTickOnceItIsBack() throws Exception {
    UIHomeActivity home = ActivationTest.activatedHome();
    String server = System.getProperty("leadscanner.server");
    try (ServerSocket closed = new ServerSocket(0)) {
      System.setProperty("leadscanner.server", "http://127.0.0.1:" + closed.getLocalPort());
    }
    try {
      Phone.scanned(home, JANSEN);
      Phone.waitFor(() -> ticker().getStatusReport().contains("LastCommStatus: FAILED"));
    } finally {
      System.setProperty("leadscanner.server", server);
    }

    assertEquals("[0, 0]", logRows().values().toString());
    assertEquals(color(R.color.data_not_in_sync), paint(home, "dataPaint"));
    String info = communicationInfo(home);
    assertTrue(info, info.contains("Records transferred: 0 of 2"));

    indicator(home).performLongClick();
    Phone.waitFor(() -> !ticker().isStatusStarted() && ticker().isFullyCommunicated());
    assertTrue(logRows().values().stream().allMatch(communicated -> communicated > 10000000L));
    assertEquals(color(R.color.data_in_sync), paint(home, "dataPaint"));
  }

  @Test
  public void aVisitorUpdateFromTheServerFillsTheStoredScanAndRefreshesTheScreenShowingIt() throws Exception {
    UIHomeActivity home = ActivationTest.activatedHome();
    Phone.scanned(home, JANSEN);
    Activity sales = Phone.next();
    assertTrue(summary(sales), summary(sales).contains("\nJ Jansen\n"));

    Phone.waitFor(Phone::started);
    Activity refreshed = Phone.next();
    assertEquals(UICompulsorySalesActivity.class, refreshed.getClass());
    assertEquals(sales.getIntent().getLongExtra("SCAN_ID", -1), refreshed.getIntent().getLongExtra("SCAN_ID", -2));
    assertTrue(summary(refreshed), summary(refreshed).contains("\nJan Jansen\n"));
    VisitorRecord stored = BaseApplication.getInstance().getLeadsDatabase().getScanByVisitorId("1234567890");
    assertEquals("jan.jansen@acme.example", stored.getFieldByName("visitor_email"));
    assertEquals("Jansen", stored.getFieldByName("visitor_last_name"));
  }

  @Test
  public void anExhibitorChangedOnTheServerComesBackAsReconfigureAndHomeShowsTheNewConfiguration() throws Exception {
    UIHomeActivity home = ActivationTest.activatedHome();
    String group7 = new String(Files.readAllBytes(Paths.get("stubs/data/group_7_E1042.cfg")), StandardCharsets.UTF_8);
    put("/exhibitor/E1042", group7.replace("Hall 2, booth B17", "Hall 5, booth A01"));
    try {
      indicator(home).performLongClick();
      Phone.waitFor(Phone::started);
    } finally {
      put("/exhibitor/E1042", group7);
    }

    Activity newHome = Phone.next();
    assertEquals(UIHomeActivity.class, newHome.getClass());
    assertEquals("Hall 5, booth A01", ((TextView) newHome.findViewById(R.id.ui_exhibitor_booth_value)).getText().toString());
    assertEquals(ConfigState.CONFIG_COMPLETE, Phone.state());
  }

  private static CommPassTracker ticker() {
    return BaseApplication.getInstance().getTicker();
  }

  private static UIDataSyncIndicator indicator(UIHomeActivity home) {
    ViewGroup box = home.findViewById(R.id.ui_datacom_box);
    for (int i = 0; i < box.getChildCount(); i++) {
      if (box.getChildAt(i) instanceof UIDataSyncIndicator) {
        return (UIDataSyncIndicator) box.getChildAt(i);
      }
    }
    throw new AssertionError("no sync indicator");
  }

  /** The colour the indicator paints its data bars (dataPaint) or its arrow (arrowPaint) with. */
  private static int paint(UIHomeActivity home, String name) throws ReflectiveOperationException {
    Field field = UIDataSyncIndicator.class.getDeclaredField(name);
    field.setAccessible(true);
    return ((Paint) field.get(indicator(home))).getColor();
  }

  private static int color(int id) {
    return BaseApplication.getColorCompat(RuntimeEnvironment.getApplication(), id);
  }

  /** Three taps on the sync indicator: the text of the communication info the app opens. */
  private static String communicationInfo(UIHomeActivity home) {
    Phone.nextStarted();
    for (int i = 0; i < 3; i++) {
      indicator(home).performClick();
    }
    Activity info = Phone.next();
    assertEquals(UIInfoDialogActivity.class, info.getClass());
    return ((TextView) info.findViewById(R.id.ui_dialog_content)).getText().toString();
  }

  private static String summary(Activity sales) {
    return ((TextView) sales.findViewById(R.id.ui_record_summary)).getText().toString();
  }

  /** The app's log rows, keyed "<_id>@<logged>" as the server stores them, with their communicated value. */
  static Map<String, Long> logRows() {
    Map<String, Long> rows = new TreeMap<>();
    DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
    try (Cursor c = db.getReadableDatabase().rawQuery("SELECT _id, logged, communicated FROM log", null)) {
      while (c.moveToNext()) {
        rows.put(c.getString(0) + "@" + c.getString(1), c.getLong(2));
      }
    } finally {
      db.close();
    }
    return rows;
  }

  static String stubState() throws Exception {
    try (InputStream in = new URL(System.getProperty("leadscanner.server") + "/state").openStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /** Changes the server's data, as the organiser would (the stand-in's PUT /exhibitor/<id>). */
  private static void put(String path, String body) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("leadscanner.server") + path).openConnection();
    c.setRequestMethod("PUT");
    c.setDoOutput(true);
    try (OutputStream out = c.getOutputStream()) {
      out.write(body.getBytes(StandardCharsets.UTF_8));
    }
    assertEquals(200, c.getResponseCode());
  }
}

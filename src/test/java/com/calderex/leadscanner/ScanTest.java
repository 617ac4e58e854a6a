/*
 * Scans badges end to end under Robolectric. A QR code of the badge is drawn into an NV21 preview
 * frame and fed to the shadow camera's preview callback; the app's scanner thread decodes it, and
 * the scanner's result is handed back to the screen that opened it. The tests cover what follows:
 * the compulsory sales and qualifier screens, the stored record and its log rows, rescans, badges
 * of other shows, lead screens opened without a scan, and the 8 s timeout. While the decoder
 * works, the helpers run the main looper without moving the clock, so the timeout fires only when
 * a test moves time itself.
 */
package com.calderex.leadscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ScanTest {
  /** A badge of the sample event (prefix DX) for visitor 1234567891, whom the server holds no data of. */
  private static final String BADGE = "DX$0KF12OJ$K8M2P4R6P%de Vries%Globex Systems";

  /**
   * The phone has a back camera (the app probes it when it starts) that reports a focus mode, as
   * cameras do, and the app may use it.
   */
  @Before
  public void camera() {
    Camera.CameraInfo info = new Camera.CameraInfo();
    info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    info.orientation = 90;
    ShadowCamera.addCameraInfo(0, info);
    Camera camera = Camera.open(0);
    camera.getParameters().setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    camera.release();
    // Granting CAMERA up front lets the scanner open without the permission flow.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
  }

  @Test
  public void badgeShownToTheCameraIsStoredAndOpensTheRecordAfterTheCompulsoryScreens() throws Exception {
    UIHomeActivity home = ActivationTest.activatedHome();

    // The first scan of this visitor leads to the compulsory sales-person choice.
    UICompulsorySalesActivity sales = (UICompulsorySalesActivity) scan(home, BADGE);
    pick(sales, "Bob Jones");
    sales.findViewById(R.id.ui_continue_button).performClick();
    UICompulsoryQualifierActivity qualifiers = (UICompulsoryQualifierActivity) Phone.next();
    qualifiers.findViewById(R.id.ui_continue_button).performClick();
    UIRecordDetailsActivity details = (UIRecordDetailsActivity) Phone.next();

    String shown = texts(details.getWindow().getDecorView());
    assertTrue(shown, shown.contains("de Vries") && shown.contains("Globex Systems") && shown.contains("Bob Jones"));
    VisitorRecord stored = BaseApplication.getInstance().getLeadsDatabase().getScanByVisitorId("1234567891");
    // Picking Bob Jones stores sales person id 2 in the record.
    assertEquals("[2]", Arrays.toString(stored.getSalesPersons()));
    // Three log rows in write order: the scan time, the badge's code without the name and company,
    // and the sales person id.
    assertEquals(Arrays.asList(stored.getFieldByName("scan_time"), "DX$0KF12OJ$K8M2P4R6", "2"), logRows("1234567891"));
  }

  @Test
  public void sameBadgeAgainIsARescanOfTheSameRecordWithANote() throws Exception {
    UIHomeActivity home = ActivationTest.activatedHome();
    scan(home, BADGE);
    String first = BaseApplication.getInstance().getLeadsDatabase().getScanByVisitorId("1234567891").getFieldByName("scan_time");

    // A second scan of the same badge arrives as a rescan of the same record, and the store still
    // holds a single scan.
    UICompulsorySalesActivity sales = (UICompulsorySalesActivity) scan(home, BADGE);

    assertTrue(sales.getIntent().getBooleanExtra("IS_RESCAN", false));
    assertEquals("Lead scanned again", ((TextView) sales.findViewById(R.id.ui_record_summary_header)).getText().toString());
    ScanStore store = BaseApplication.getInstance().getLeadsDatabase();
    assertEquals(1, store.countScans());
    VisitorRecord stored = store.getScanByVisitorId("1234567891");
    assertTrue(stored.getFieldByName("visitor_notes"), stored.getFieldByName("visitor_notes").contains("Scanned again; previous scan"));
    List<String> rows = logRows("1234567891");
    // The first two rows come from the first scan; the rescan adds its own scan time, which must
    // be later than the first, and the note.
    assertEquals(Arrays.asList(first, "DX$0KF12OJ$K8M2P4R6", rows.get(2), stored.getFieldByName("visitor_notes")), rows);
    assertTrue(Long.parseLong(rows.get(2)) > Long.parseLong(first));
  }

  @Test
  public void badgeOfAGuestShowIsTakenAndOfAnyOtherShowRefused() throws Exception {
    UIHomeActivity home = ActivationTest.activatedHome();
    // A badge with prefix AB leads to the sales screen, while ZZ sends the user home with a notice
    // and stores nothing.
    assertTrue(scan(home, "AB$0KF12OK$K8M2P4R6P%de Vries%Globex Systems") instanceof UICompulsorySalesActivity);

    Activity next = scan(home, "ZZ$0KF12OJ$K8M2P4R6P%de Vries%Globex Systems");

    assertTrue(next instanceof UIHomeActivity);
    assertTrue(texts(next.findViewById(R.id.ui_notification_box)).contains("This badge is not valid for this show!"));
    assertEquals(null, BaseApplication.getInstance().getLeadsDatabase().getScanByVisitorId("1234567891"));
  }

  @Test
  public void leadScreensOpenedWithoutAScanGoHomeOrClose() throws Exception {
    ActivationTest.activatedHome();
    for (Class<? extends Activity> screen : Arrays.asList(UICompulsorySalesActivity.class, UICompulsoryQualifierActivity.class)) {
      // Each compulsory screen started without scan data asks for the home screen instead.
      Phone.start(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
      assertEquals(UIHomeActivity.class.getName(), Phone.nextStarted().getComponent().getClassName());
    }
    // The record screen, told it does not come from a badge, finishes itself.
    Intent noScanId = new Intent(RuntimeEnvironment.getApplication(), UIRecordDetailsActivity.class).putExtra("FROM_PROCESS_VISITOR_BADGE", false);
    assertTrue(Phone.start(UIRecordDetailsActivity.class, noScanId).isFinishing());
  }

  @Test
  public void noCodeWithinEightSecondsEndsTheScanWith9999() throws Exception {
    UIHomeActivity home = ActivationTest.activatedHome();
    ActivityController<UIScannerActivity> scanner = openScanner(home);
    // A blank frame of 640 × 480 × 3/2 = 460800 bytes carries no code to find.
    shadowOf(UICamera.camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
    // The wait holds the clock still, so the 8 s timeout cannot fire before the explicit jump
    // below.
    untilClockStands(() -> ScannerThread.frameCounter == 0);
    assertFalse(scanner.get().isFinishing());

    // Moving the clock 8 s fires the timeout, which finishes the scanner with result code 9999.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));

    assertTrue(scanner.get().isFinishing());
    assertEquals(9999, shadowOf(scanner.get()).getResultCode());
    // A timed-out scan opens no new screen, and home shows the timeout notice instead.
    assertNull(closeScanner(home, scanner));
    assertTrue(texts(home.findViewById(R.id.ui_notification_box)).contains("Scan timed out!"));
  }

  /** Taps Scan on the screen, shows the badge to the camera and returns the screen the app opens next (or null). */
  private static Activity scan(Activity from, String badge) throws Exception {
    ActivityController<UIScannerActivity> scanner = openScanner(from);
    shadowOf(UICamera.camera).invokePreviewCallback(frame(badge, 640, 480));
    // The scanner finishes itself once it has decoded the frame; the clock never moves, so no
    // timeout interferes.
    untilClockStands(scanner.get()::isFinishing);
    return closeScanner(from, scanner);
  }

  /** Taps Scan and starts the scanner as the phone would, up to its preview surface. */
  private static ActivityController<UIScannerActivity> openScanner(Activity from) {
    // Drains earlier started intents so that the next call returns the scanner's intent.
    Phone.nextStarted();
    from.findViewById(R.id.ui_scan_button).performClick();
    // The controller is built here rather than through Phone.start, so closeScanner can later
    // pause, stop and destroy it.
    ActivityController<UIScannerActivity> scanner = Robolectric.buildActivity(UIScannerActivity.class, Phone.nextStarted()).setup();
    // Robolectric never creates the preview surface itself; calling each registered surfaceCreated
    // callback does what the system would and lets the app start its preview.
    SurfaceView preview = (SurfaceView) UICamera.previewWrapper.getChildAt(0);
    for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
      callback.surfaceCreated(preview.getHolder());
    }
    return scanner;
  }

  /** Ends the finished scanner as the phone does, hands its result back and returns the screen the app opens next (or null). */
  private static Activity closeScanner(Activity from, ActivityController<UIScannerActivity> scanner) {
    // The result is handed back only after destroy, as the phone delivers it once the child has
    // ended.
    scanner.pause().stop().destroy();
    Phone.returnResult(from, scanner.get());
    // A next screen exists only if handling the result started an activity.
    return Phone.started() ? Phone.next() : null;
  }

  /** Runs the main looper while the decoder thread works, without moving the clock (so the scanner's 8 s timeout waits). */
  private static void untilClockStands(BooleanSupplier condition) throws InterruptedException {
    // Waits up to 500 × 10 ms = 5 s of real time; idle() runs the tasks already due without
    // advancing the clock, unlike Phone.settle.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue("timed out", condition.getAsBoolean());
  }

  /** An NV21 preview frame whose luminance plane shows the badge's QR code in the middle. */
  private static byte[] frame(String badge, int width, int height) throws Exception {
    // The code is drawn 400 × 400 pixels, centred: for a 640 × 480 frame the top-left corner is at
    // (120, 40).
    BitMatrix qr = new QRCodeWriter().encode(badge, BarcodeFormat.QR_CODE, 400, 400);
    // NV21 holds a full-size Y plane followed by a half-size interleaved VU plane, hence 3/2 bytes
    // per pixel; only the first width × height bytes carry the image, and 255 makes it white.
    byte[] nv21 = new byte[width * height * 3 / 2];
    Arrays.fill(nv21, (byte) 255);
    int left = (width - 400) / 2;
    int top = (height - 400) / 2;
    for (int y = 0; y < 400; y++) {
      for (int x = 0; x < 400; x++) {
        if (qr.get(x, y)) {
          // Each dark module sets the luminance byte at row top+y, column left+x of the Y plane to
          // 0.
          nv21[(top + y) * width + left + x] = 0;
        }
      }
    }
    return nv21;
  }

  /** Taps the radio button in the row of the sales rep. */
  private static void pick(UICompulsorySalesActivity sales, String rep) {
    TableLayout table = sales.findViewById(R.id.ui_sales_pick_table);
    for (int i = 0; i < table.getChildCount(); i++) {
      TableRow row = (TableRow) table.getChildAt(i);
      // The rep's name is in the row's first cell, trimmed, and the third child is the radio
      // button; every matching row is clicked.
      if (((TextView) row.getChildAt(0)).getText().toString().trim().equals(rep)) {
        row.getChildAt(2).performClick();
      }
    }
  }

  /** The values of the visitor's log rows (the rows the app uploads), in the order written. */
  private static List<String> logRows(String visitorId) {
    List<String> rows = new ArrayList<>();
    // Reads the log table directly through a new DatabaseHelper, ordered by _id so the rows come
    // back in the order written.
    try (Cursor c = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
        .rawQuery("SELECT field_value FROM log WHERE visitor_id=? ORDER BY _id", new String[] {visitorId})) {
      while (c.moveToNext()) {
        rows.add(c.getString(0));
      }
    }
    return rows;
  }

  /**
   * Collects the text of every TextView in the tree, depth first and one per line, so assertions
   * can search everything a screen shows.
   */
  private static String texts(View view) {
    StringBuilder all = new StringBuilder();
    if (view instanceof TextView) {
      all.append(((TextView) view).getText()).append('\n');
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        all.append(texts(((ViewGroup) view).getChildAt(i)));
      }
    }
    return all.toString();
  }
}

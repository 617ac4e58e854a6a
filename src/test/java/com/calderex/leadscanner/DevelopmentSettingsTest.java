/*
 * Drives the hidden development settings screen and checks that its values reach the rest of the
 * app. It covers the camera options offered and then used by the scanner, switches that change
 * other screens, and the dimension factor applied to the help page. It also covers storing and
 * removing group_F.cfg, restarting through an alarm plus an exit, and the ways into the screen: a
 * special badge, or three logo taps followed soon enough by Scan. Each test walks the app as a
 * user would, with Phone starting each activity the app asks for. The @Before method registers a
 * back camera before the lazily loaded application probes it.
 */
package com.calderex.leadscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DevelopmentSettingsTest {
  /** The phone has a back camera when the app starts: ShadowCamera's, with its supported values. */
  @Before
  public void backCameraThenTheApp() {
    Phone.backCameraThenTheApp();
  }

  @After
  public void noExitTrap() {
    System.setSecurityManager(null);
  }

  /**
   * Collects every adapter item as a string, in adapter order, so the offered options can be
   * compared as a list.
   */
  private static List<String> options(Spinner s) {
    List<String> out = new ArrayList<>();
    Adapter a = s.getAdapter();
    for (int i = 0; i < a.getCount(); i++) {
      out.add(String.valueOf(a.getItem(i)));
    }
    return out;
  }

  /** Types into the field and presses Enter. */
  private static void enter(EditText field, String text) {
    // Enter is sent as a down event then an up event; the screen reads the value on Enter, so
    // setText alone would not change the setting.
    field.setText(text);
    field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
  }

  /**
   * Depth-first search of the view tree for the first Button whose text matches exactly; returns
   * null when nothing matches.
   */
  private static Button button(View v, String text) {
    if (v instanceof Button && ((Button) v).getText().toString().equals(text)) {
      return (Button) v;
    }
    // A view that is not a ViewGroup fails the instanceof check, so the loop ends at once for
    // leaves.
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      Button b = button(((ViewGroup) v).getChildAt(i), text);
      if (b != null) {
        return b;
      }
    }
    return null;
  }

  private static Button button(Activity a, String text) {
    return button(a.getWindow().getDecorView(), text);
  }

  /**
   * Starts from an activated home screen and opens Settings through its button, with Phone
   * starting the screen the app asked for.
   */
  private static UISettingsActivity settings() throws Exception {
    UIHomeActivity home = ActivationTest.activatedHome();
    home.findViewById(R.id.ui_settings_button).performClick();
    return (UISettingsActivity) Phone.next();
  }

  /** Settings, three taps on the logo, then Scan. */
  private static UIDevelopmentSettingsActivity developmentSettings(UISettingsActivity settings) {
    // Three logo taps arm the hidden entry, so that Scan then opens development settings instead
    // of the scanner; the last test shows the arming lapses after about three seconds.
    for (int i = 0; i < 3; i++) {
      settings.findViewById(R.id.ui_marvel_logo).performClick();
    }
    settings.findViewById(R.id.ui_scan_button).performClick();
    return (UIDevelopmentSettingsActivity) Phone.next();
  }

  private static UIScannerActivity scanner(UIHomeActivity home) {
    home.findViewById(R.id.ui_scan_button).performClick();
    return (UIScannerActivity) Phone.next();
  }

  @Test
  public void cameraOptionsComeFromTheCameraAndTheChosenOnesAndScanAreaSizeAreWhatTheScannerUses() throws Exception {
    UIDevelopmentSettingsActivity dev = developmentSettings(settings());

    // The expected options are one focus mode, three flash modes and two preview sizes, with the
    // white-balance spinner hidden.
    assertEquals(Arrays.asList("auto"), options(dev.focusModeSpinner));
    assertEquals(Arrays.asList("auto", "on", "off"), options(dev.flashModeSpinner));
    // Each size is listed with its aspect ratio: 320/240 = 640/480 ≈ 1.33.
    assertEquals(Arrays.asList("320x240  (1.33)", "640x480  (1.33)"), options(dev.previewSizeSpinner));
    assertEquals(View.INVISIBLE, dev.whiteBalanceSpinner.getVisibility());
    // Index 2 is "off" in the flash list above; settle runs the selection listener so the choice
    // is kept.
    dev.flashModeSpinner.setSelection(2);
    Phone.settle();
    enter(dev.scanAreaSizeEdit, "400");
    ((Switch) dev.findViewById(R.id.live_info_overlay_switch)).setChecked(true);
    // Leaving with Back comes before any other screen reads the changed settings.
    dev.onBackPressed();

    UIScannerActivity scanner = scanner(Phone.home());
    // The chosen flash mode reaches the camera the scanner opened, and the typed 400 becomes the
    // decoder's crop size.
    assertEquals("off", UICamera.camera.getParameters().getFlashMode());
    assertEquals(400, ((DecoderHandler) scanner.uiHandler).scanner.cropSize);
    // Live info is shown and refreshed every two seconds while the scanner is in front, not after.
    assertTrue(scanner.liveInfoText.getText().toString().startsWith("decode_failed_count = 0"));
    Handler live = scanner.getScanHandler();
    assertTrue(live.hasMessages(R.id.update_live_info));
    // Pausing the scanner must cancel the pending refresh, so no live-info updates run while it is
    // in the background.
    scanner.onPause();
    assertFalse(live.hasMessages(R.id.update_live_info));
  }

  @Test
  public void switchesTakeEffect() throws Exception {
    UISettingsActivity settings = settings();
    UIDevelopmentSettingsActivity dev = developmentSettings(settings);
    ((Switch) dev.findViewById(R.id.scan_button_switch)).setChecked(false);
    ((Switch) dev.findViewById(R.id.keep_decoding_switch)).setChecked(true);

    // After the two switch changes above, the stopwatch switch is expected to be disabled.
    assertFalse(dev.findViewById(R.id.stopwatch_switch).isEnabled());
    dev.onBackPressed();
    settings.findViewById(R.id.ui_home_button).performClick();
    UIHomeActivity home = (UIHomeActivity) Phone.next();
    // A home screen started afresh reads the scan-button switch and hides Scan.
    assertEquals(View.INVISIBLE, home.findViewById(R.id.ui_scan_button).getVisibility());
  }

  @Test
  public void dimensionFactorTakenOnEnterScalesTheHelpTextWithinItsLimits() throws Exception {
    UISettingsActivity settings = settings();
    UIDevelopmentSettingsActivity dev = developmentSettings(settings);
    // 25 is out of range, so the value is clamped to 10.0 and shown back in the field; 1.5 is then
    // accepted as typed.
    enter(dev.dimensionFactorEdit, "25");
    assertEquals("10.0", dev.dimensionFactorEdit.getText().toString());
    enter(dev.dimensionFactorEdit, "1.5");
    dev.onBackPressed();

    settings.findViewById(R.id.ui_help_button).performClick();
    UIHelpActivity help = (UIHelpActivity) Phone.next();
    // The help page's default font size is scaled by the factor: 1.5 × the WebView default of 16 =
    // 24.
    assertEquals(24, ((WebView) help.findViewById(R.id.ui_help_web_view)).getSettings().getDefaultFontSize());
  }

  @Test
  public void settingsAreStoredAndRemoved() throws Exception {
    UIDevelopmentSettingsActivity dev = developmentSettings(settings());
    enter(dev.scanAreaSizeEdit, "400");
    // Store settings writes group_F.cfg in the app's files path, where the typed scan size appears
    // as ScanSize=400.
    File stored = new File(BaseApplication.getInstance().getFilesPath(), "group_F.cfg");

    button(dev, "Store settings").performClick();
    // Remove stored follows the file: it is enabled after storing and disabled once the file has
    // been deleted.
    assertTrue(dev.removeStoredButton.isEnabled());
    assertTrue(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8).contains("ScanSize=400"));
    dev.removeStoredButton.performClick();
    assertFalse(dev.removeStoredButton.isEnabled());
    assertFalse(stored.exists());
  }

  @Test
  public void restartSchedulesTheLauncherAndExits() throws Exception {
    UIDevelopmentSettingsActivity dev = developmentSettings(settings());
    List<Integer> exits = new ArrayList<>();
    // The trap refuses exit by throwing a SecurityException, which surfaces from the click and is
    // caught below.
    Phone.trapExit(exits);
    try {
      button(dev, "Restart app").performClick();
    } catch (RuntimeException trapped) {
      // the refused exit
    }
    // On the phone the process ends here. Robolectric still ends the app (onTerminate), which
    // unregisters the screen receiver that restartApplication already unregistered: give it back.
    Field receiver = BaseApplication.class.getDeclaredField("screenReceiver");
    // The app's private screen receiver is read by reflection and registered again, so
    // Robolectric's teardown can unregister it without failing.
    receiver.setAccessible(true);
    BaseApplication app = BaseApplication.getInstance();
    app.registerReceiver((BroadcastReceiver) receiver.get(app), new IntentFilter(Intent.ACTION_SCREEN_ON));

    // Exactly one exit was attempted, with status 2.
    assertEquals(Arrays.asList(2), exits);
    AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    // The scheduled alarm's PendingIntent wraps an intent for UIHomeActivity, so the app comes
    // back at its home screen.
    assertEquals(UIHomeActivity.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
        .getSavedIntent().getComponent().getClassName());
  }

  @Test
  public void developmentBadgeOpensTheDevelopmentSettings() throws Exception {
    UIHomeActivity home = ActivationTest.activatedHome();
    UIScannerActivity empty = scanner(home);
    // A badge with the development prefix but an empty code must open nothing.
    Message.obtain(empty.getScanHandler(), R.id.decode_succeeded, "MBR3DEVS|").sendToTarget();
    Phone.settle();
    // Once the scanner's result is handed back, no activity should be queued.
    Phone.returnResult(home, empty);
    assertFalse(Phone.started());

    UIScannerActivity scanner = scanner(home);
    // The accepted code is the first ten hex digits, upper-cased, of the SHA-1 of a fixed ASCII
    // string.
    byte[] sha1 = MessageDigest.getInstance("SHA1").digest("SHOW813813813".getBytes(StandardCharsets.US_ASCII));
    String code = Utils.bytesToHex(sha1).substring(0, 10).toUpperCase();
    Message.obtain(scanner.getScanHandler(), R.id.decode_succeeded, "MBR3DEVS|" + code).sendToTarget();
    Phone.settle();
    Phone.returnResult(home, scanner);

    // This time home, given the scanner's result, starts development settings.
    assertEquals(UIDevelopmentSettingsActivity.class.getName(), Phone.nextStarted().getComponent().getClassName());
  }

  @Test
  public void scanMoreThanThreeSecondsAfterTheFirstLogoTapOpensTheScanner() throws Exception {
    UISettingsActivity settings = settings();
    for (int i = 0; i < 3; i++) {
      settings.findViewById(R.id.ui_marvel_logo).performClick();
    }
    // Moving the clock 3.1 s past the taps lets the arming lapse, so Scan opens the real scanner.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
    settings.findViewById(R.id.ui_scan_button).performClick();

    assertEquals(UIScannerActivity.class.getName(), Phone.nextStarted().getComponent().getClassName());
  }

}

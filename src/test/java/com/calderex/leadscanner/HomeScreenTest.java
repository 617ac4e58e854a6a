/*
 * Exercises the home screen: the app-info screen reached by three logo taps, and Back handling on
 * home and on the screens above it. It also covers the timed notification box and each branch of
 * the camera permission flow tested here: explanation, denial, denial with a link to the app's
 * system settings, and grant. The @Before method registers a back camera before the lazily loaded
 * application is created. It also resets the CameraSettings scan-paused and decode-busy flags to
 * false, as in a new process.
 */
package com.calderex.leadscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HomeScreenTest {
  /**
   * The array passed to onRequestPermissionsResult, in the form the system passes it.
   */
  private static final String[] CAMERA = {Manifest.permission.CAMERA};

  /** A back camera when the app starts; the camera flags start as in a new process. */
  @Before
  public void backCameraThenTheApp() {
    Phone.backCameraThenTheApp();
    CameraSettings.setScanPaused(false);
    CameraSettings.setDecodeBusy(false);
  }

  private static String text(android.app.Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  private static String message(AlertDialog dialog) {
    return shadowOf(dialog).getMessage().toString();
  }

  /** Three taps on the home screen's logo. */
  private static UIInfoDialogActivity appInfo(UIHomeActivity home) {
    // Each tap is a separate click; after the third, Phone.next starts the UIInfoDialogActivity
    // the app asked for.
    for (int i = 0; i < 3; i++) {
      home.findViewById(R.id.ui_marvel_logo).performClick();
    }
    return (UIInfoDialogActivity) Phone.next();
  }

  @Test
  public void threeTapsOnTheLogoShowTheAppInfo() {
    UIHomeActivity home = Phone.home();
    UIInfoDialogActivity info = appInfo(home);

    assertEquals("Application info...", text(info, R.id.ui_dialog_title));
    assertTrue(text(info, R.id.ui_dialog_content).contains("Software version: V2.0.3 @116"));
  }

  @Test
  public void backLeavesTheAppFromHomeAndIsIgnoredOnTheScreensAboveIt() {
    UIHomeActivity home = Phone.home();
    UIInfoDialogActivity info = appInfo(home);

    // Back is ignored on the info screen, while on home it finishes the activity and so leaves the
    // app.
    info.onBackPressed();
    assertFalse(info.isFinishing());
    home.onBackPressed();
    assertTrue(home.isFinishing());
  }

  @Test
  public void notificationShowsInTheBoxOfTheScreenInFrontUntilItExpires() {
    UIHomeActivity home = Phone.home();
    home.findViewById(R.id.ui_scan_button).performClick();
    UIScannerActivity scanner = (UIScannerActivity) Phone.next();
    // Cancelling returns a result that the home screen turns into a notification once Phone hands
    // it back.
    scanner.findViewById(R.id.ui_cancel_button).performClick();
    Phone.returnResult(home, scanner);

    ViewGroup box = (ViewGroup) home.findViewById(R.id.ui_notification_box);
    assertEquals(View.VISIBLE, box.getVisibility());
    // Each notification is a row whose second child holds the message text.
    ViewGroup row = (ViewGroup) box.getChildAt(0);
    assertEquals("Scan was cancelled!", ((TextView) row.getChildAt(1)).getText().toString());
    // Five seconds of looper time let the notification expire, and the empty box is then hidden.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertEquals(View.GONE, box.getVisibility());
  }

  @Test
  public void cameraDeniedAfterTheExplanationShowsNoCameraAndKeepsScanDisabled() {
    // With the rationale flag set, starting home shows the explanation dialog first, and Scan
    // stays disabled.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA[0], true);
    UIHomeActivity home = Phone.home();
    AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(home.settings.getLocalized("UI_need_camera"), message(explanation));
    assertFalse(home.findViewById(R.id.ui_scan_button).isEnabled());

    explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Phone.settle();
    // Confirming the explanation requests the camera with request code 2, which the denied result
    // below echoes.
    assertEquals(2, shadowOf(home).getLastRequestedPermission().requestCode);
    home.onRequestPermissionsResult(2, CAMERA, new int[] {PackageManager.PERMISSION_DENIED});

    assertEquals(home.settings.getLocalized("UI_no_camera"), message(ShadowAlertDialog.getLatestAlertDialog()));
    assertFalse(home.findViewById(R.id.ui_scan_button).isEnabled());
  }

  @Test
  public void cameraDeniedForGoodOffersTheAppSettings() {
    UIHomeActivity home = Phone.home();
    home.onRequestPermissionsResult(2, CAMERA, new int[] {PackageManager.PERMISSION_DENIED});
    AlertDialog noCamera = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(home.settings.getLocalized("UI_no_camera"), message(noCamera));
    assertFalse(home.findViewById(R.id.ui_scan_button).isEnabled());

    // The neutral button of the no-camera dialog should start the app's details page in system
    // settings. The whole queue is drained and any matching intent counts, because other intents
    // may be queued as well.
    noCamera.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    Phone.settle();
    boolean appSettings = false;
    for (Intent i; (i = shadowOf(home).getNextStartedActivity()) != null; ) {
      appSettings |= Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(i.getAction());
    }
    assertTrue(appSettings);
  }

  @Test
  public void cameraGrantedEnablesScan() {
    UIHomeActivity home = Phone.home();
    assertFalse(home.findViewById(R.id.ui_scan_button).isEnabled());
    assertEquals(2, shadowOf(home).getLastRequestedPermission().requestCode);

    // The permission is granted in the package state as well as reported in the result array.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
    home.onRequestPermissionsResult(2, CAMERA, new int[] {PackageManager.PERMISSION_GRANTED});
    assertTrue(home.findViewById(R.id.ui_scan_button).isEnabled());
  }
}

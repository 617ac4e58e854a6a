package com.calderex.leadscanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helper: does what the phone does between the app's screens (starts activities, hands results back). */
final class Phone {
  private Phone() {
  }

  static void settle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
  }

  /** Runs the main looper until the condition holds; background tasks (HTTP) run on real threads. */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
      settle();
    }
    if (!condition.getAsBoolean()) {
      throw new AssertionError("timed out");
    }
  }

  private static BaseApplication process;

  static <T extends Activity> T start(Class<T> type, Intent intent) {
    if (process != BaseApplication.getInstance()) {
      // Each test has a new application, as a new process would; static singletons go with the old one.
      process = BaseApplication.getInstance();
      try {
        java.lang.reflect.Field poster = HttpPoster.class.getDeclaredField("instance");
        poster.setAccessible(true);
        poster.set(null, null);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }
    T activity = Robolectric.buildActivity(type, intent).setup().get();
    settle();
    return activity;
  }

  static UIHomeActivity home() {
    return start(UIHomeActivity.class, null);
  }

  /** The intent of the app's own activity started last, or null. The queue is emptied. */
  static Intent nextStarted() {
    Intent next = null;
    for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
      if (i.getComponent() != null) {
        next = i;
      }
    }
    return next;
  }

  /** Whether the app has started an activity not yet taken by next() or nextStarted(). */
  static boolean started() {
    return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
  }

  /** Starts the activity the app started last, as the phone would. */
  static Activity next() {
    Intent intent = nextStarted();
    if (intent == null) {
      throw new AssertionError("no activity was started");
    }
    try {
      return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Hands the result of a finished child back to the activity that started it for a result. */
  static void returnResult(Activity parent, Activity child) {
    Intent started = child.getIntent();
    shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    settle();
  }

  /** Types the code into the home screen's activation field and taps Activate. */
  static void activate(UIHomeActivity home, String code) {
    ((android.widget.TextView) home.findViewById(R.id.ui_activation_code_edit)).setText(code);
    home.findViewById(R.id.ui_activate_button_text).performClick();
  }

  static ConfigState state() {
    return BaseApplication.getInstance().getConfig().getConfigState();
  }

  /** The phone has a back camera when the app starts (the app probes it then); then the app is created. */
  static void backCameraThenTheApp() {
    android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
    back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
    org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
    RuntimeEnvironment.getApplication();
  }

  /** System.exit would end the test JVM: record the status and refuse instead. */
  @SuppressWarnings("removal")
  static void trapExit(java.util.List<Integer> exits) {
    System.setSecurityManager(new SecurityManager() {
      @Override
      public void checkExit(int status) {
        exits.add(status);
        throw new SecurityException("exit(" + status + ") trapped");
      }

      @Override
      public void checkPermission(java.security.Permission perm) {
      }
    });
  }

  /** Taps Scan on the screen and hands back what the scanner returns for the badge ("QR:" + badge). */
  static void scanned(Activity screen, String badge) {
    nextStarted();
    screen.findViewById(R.id.ui_scan_button).performClick();
    Intent scanner = nextStarted();
    org.junit.Assert.assertEquals(UIScannerActivity.class.getName(), scanner.getComponent().getClassName());
    shadowOf(screen).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "QR:" + badge));
  }
}

/*
 * Robolectric tests of activating the device from the home screen. A valid code completes the
 * configuration, shows the exhibitor details and is read back by a new ReaderConfig. A code with a
 * character outside the alphabet stops with a local dialog and queues nothing. A code that a form
 * posted earlier pairs with another device ends in the server's error dialog. activatedHome drives
 * the Phone helper through opening home, entering the code and waiting for the next activity, and
 * BrowseRecordTest starts from it.
 */
package com.calderex.leadscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
  /**
   * Throws ClassCastException when the view with that id is not a TextView, and
   * NullPointerException when the screen has no such view.
   */
  private static String text(android.app.Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  /** Activates the code on the home screen and returns the home screen the app opens next. */
  static UIHomeActivity activatedHome() throws Exception {
    UIHomeActivity home = Phone.home();
    // The returned intent is ignored; the call comes before activation, so it cannot take what
    // activation starts.
    Phone.nextStarted();
    Phone.activate(home, "DX7K3M9P2R4T");
    Phone.waitFor(Phone::started);
    // The cast fails unless activation ends by starting a home screen.
    return (UIHomeActivity) Phone.next();
  }

  @Test
  public void codeOnTheHomeScreenCompletesTheConfigurationWhichIsReadAgainAtTheNextStart() throws Exception {
    UIHomeActivity home = activatedHome();

    assertEquals(ConfigState.CONFIG_COMPLETE, Phone.state());
    assertEquals("Demo Expo 2030", text(home, R.id.ui_exhibitor_event_value));
    assertEquals("Acme Widgets BV", text(home, R.id.ui_exhibitor_name));
    assertEquals("Hall 2, booth B17", text(home, R.id.ui_exhibitor_booth_value));
    assertEquals("Standard lead program", text(home, R.id.ui_exhibitor_program_value));
    assertEquals("English", text(home, R.id.ui_language_value));
    assertTrue(home.findViewById(R.id.ui_datacom_box).isShown());
    assertEquals(View.VISIBLE, home.findViewById(R.id.ui_browse_button).getVisibility());
    assertEquals(View.VISIBLE, home.findViewById(R.id.ui_help_button).getVisibility());
    assertEquals(View.GONE, home.findViewById(R.id.ui_unregistered_box).getVisibility());
    // A new ReaderConfig built on the files path reads the configuration back from storage rather
    // than from the instance the running app holds.
    assertEquals(ConfigState.CONFIG_COMPLETE,
        new ReaderConfig(BaseApplication.getInstance().getFilesPath()).loadConfiguration());
  }

  @Test
  public void codeWithACharacterOutsideTheAlphabetShowsTheLocalErrorAndSendsNothing() throws Exception {
    UIHomeActivity home = Phone.home();
    Phone.nextStarted();
    // The same code as the valid one except that one character is '#'.
    Phone.activate(home, "DX7K3M9P2#4T");
    Phone.waitFor(Phone::started);

    // Read as a started intent rather than as a created activity, so only its class name and
    // extras are checked.
    Intent dialog = Phone.nextStarted();
    assertEquals(UIInfoDialogActivity.class.getName(), dialog.getComponent().getClassName());
    assertEquals(BaseApplication.getInstance().getConfig().getLocalized("m3c_ac_invalid_char"),
        dialog.getStringExtra("CONTENT"));
    // A null pending activation code shows that nothing was queued for the server.
    assertEquals(null, HttpPoster.getInstance().pendingActivationCode);
    assertEquals(ConfigState.CONFIG_UNKNOWN_DEVICE, Phone.state());
  }

  @Test
  public void codeUsedByAnotherDeviceShowsTheServersErrorInTheRedDialog() throws Exception {
    // Posted before the phone starts, the form pairs the code's last ten characters with a
    // different device id, and mid DX matches the first two characters of the code the phone then
    // enters.
    post("activate=" + URLEncoder.encode("P4G6Y8K2DS,00000000000other", "UTF-8") + "&mid=DX&version=AND35,2,0,3,116&locale=EN,GB");
    UIHomeActivity home = Phone.home();
    Phone.nextStarted();
    Phone.activate(home, "DXP4G6Y8K2DS");
    Phone.waitFor(Phone::started);

    UIInfoDialogActivity dialog = (UIInfoDialogActivity) Phone.next();
    assertEquals("m3c_activation_used", dialog.getIntent().getStringExtra("ERROR_ID"));
    // The error is told apart from the local one by its ERROR_ID and by a red background, not by
    // its text.
    assertEquals("red", dialog.getIntent().getStringExtra("BACKGROUND"));
    assertEquals(ConfigState.CONFIG_UNKNOWN_DEVICE, Phone.state());
  }

  /** Sends a form to the registration server stand-in, as another device would. */
  private static void post(String form) throws Exception {
    // The server address comes from the system property leadscanner.server; when it is unset, the
    // URL begins with "null" and the constructor throws MalformedURLException.
    HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("leadscanner.server") + "/mbr3/mbr3reg1.php").openConnection();
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    try (OutputStream out = c.getOutputStream()) {
      out.write(form.getBytes(StandardCharsets.UTF_8));
    }
    // getInputStream sends the request and throws IOException on an HTTP error status, so a
    // rejected form fails the test before the phone acts.
    try (InputStream in = c.getInputStream()) {
      in.readAllBytes();
    }
  }
}

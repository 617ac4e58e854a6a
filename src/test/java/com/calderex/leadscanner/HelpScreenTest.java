/*
 * Checks that Help on the home screen loads help.html from the resources folder of the app's files
 * path, and that this file carries the event's help title. It also checks that Back in the help
 * screen steps the WebView back through its history rather than closing the screen.
 */
package com.calderex.leadscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpScreenTest {
  @Test
  public void helpShowsTheEventsHelpPageAndBackReturnsToIt() throws Exception {
    UIHomeActivity home = ActivationTest.activatedHome();
    home.findViewById(R.id.ui_help_button).performClick();
    UIHelpActivity help = (UIHelpActivity) Phone.next();
    WebView page = (WebView) help.findViewById(R.id.ui_help_web_view);

    String url = shadowOf(page).getLastLoadedUrl();
    // The path is joined without a separator, so the test relies on getFilesPath ending with one.
    String helpFile = BaseApplication.getInstance().getFilesPath() + "resources/help.html";
    assertEquals("file://" + new File(helpFile).getAbsolutePath(), url);
    assertTrue(new String(Files.readAllBytes(new File(helpFile).toPath()), StandardCharsets.UTF_8)
        .contains("Demo Expo 2030: LeadScanner help"));

    // The WebView's history: the help page, then a link followed from it.
    shadowOf(page).pushEntryToHistory(url);
    shadowOf(page).pushEntryToHistory("https://www.example.com/");
    // Back goes from the followed link back to the help page, leaving the help screen open.
    help.onBackPressed();
    assertEquals(url, page.getOriginalUrl());
  }
}

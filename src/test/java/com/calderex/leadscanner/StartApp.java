package com.calderex.leadscanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The start command (see README): Robolectric is the phone. Like a launcher it creates the app's
 * real BaseApplication from the manifest and starts the launcher activity, then writes a PNG of the
 * screen to target/screen.png and prints the texts on it. The phone's storage is kept in
 * target/phone between starts. With -Dactivate=CODE it first types CODE into the home screen's
 * activation field and taps Activate, as a person would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartApp {
  private static final Path STORAGE = Paths.get("target", "phone");

  @Test
  public void start() throws Exception {
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
    Path dataDir = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.calderex.leadscanner-dataDir");
    copyTree(STORAGE, dataDir);
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("com.calderex.leadscanner");
    Activity screen = Phone.start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
    String code = System.getProperty("activate", "");
    if (!code.isEmpty()) {
      Phone.nextStarted();
      Phone.activate((UIHomeActivity) screen, code);
      Phone.waitFor(Phone::started);
      screen = Phone.next();
    }
    View root = screen.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("== " + screen.getClass().getSimpleName() + " (target/screen.png) ==");
    printTexts(root);
    copyTree(dataDir, STORAGE);
  }

  private static void printTexts(View view) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println(((TextView) view).getText().toString().trim());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        printTexts(((ViewGroup) view).getChildAt(i));
      }
    }
  }

  private static void copyTree(Path from, Path to) throws IOException {
    if (!Files.isDirectory(from)) {
      return;
    }
    try (Stream<Path> paths = Files.walk(from)) {
      for (Path p : (Iterable<Path>) paths::iterator) {
        Path target = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) {
          Files.createDirectories(target);
        } else {
          Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }
}

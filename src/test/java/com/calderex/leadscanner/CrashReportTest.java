/*
 * Checks the app's crash-log path under Robolectric. An error thrown on a background thread must
 * be written to lastFatalCrash.log in the app's files directory and also passed on to the default
 * handler that was installed before the app started. A log left by an earlier run must be posted
 * to the server at the next start, after which the app exits with status 2. The @Before method
 * installs a recording default handler before the lazily loaded application exists, and @After
 * puts the JVM's handler back and removes any exit trap.
 */
package com.calderex.leadscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CrashReportTest {
  /**
   * Throwables that reached the recording handler. It is a copy-on-write list because the crashing
   * thread adds to it while the test thread reads it.
   */
  private final List<Throwable> handedOn = new CopyOnWriteArrayList<>();
  /**
   * Exit statuses recorded by Phone.trapExit, which may be called from a thread other than the
   * test's.
   */
  private final List<Integer> exits = new CopyOnWriteArrayList<>();
  private Thread.UncaughtExceptionHandler before;

  @Before
  public void phoneHandlerBeforeTheAppStarts() {
    // Kept so that restore() can put the original handler back; otherwise every later test in this
    // JVM would run with the recorder installed.
    before = Thread.getDefaultUncaughtExceptionHandler();
    // The phone's own handler, which CrashLogHandler hands the crash on to.
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
  }

  @After
  public void restore() {
    // Removes the exit trap that the second test installs; nothing changes when none was set.
    System.setSecurityManager(null);
    Thread.setDefaultUncaughtExceptionHandler(before);
  }

  private static File crashLog() {
    return new File(BaseApplication.getInstance().getFilesPath(), "lastFatalCrash.log");
  }

  @Test
  public void uncaughtErrorWritesTheCrashLogAndIsHandedOn() throws Exception {
    // Touching the application creates it only now, after the recording handler is in place, so
    // the app's handler has it to hand crashes on to.
    RuntimeEnvironment.getApplication();
    ActivationTest.activatedHome();
    Thread crashing = new Thread(() -> {
      throw new StackOverflowError("boom in a background task");
    });
    crashing.start();
    crashing.join();

    // The crashing thread was joined, so the handler has finished with the log before the test
    // reads it.
    String log = new String(Files.readAllBytes(crashLog().toPath()), StandardCharsets.UTF_8);
    assertTrue(log, log.contains("DX2030 - " + BaseApplication.getInstance().getSerial()));
    assertTrue(log, log.contains("boom in a background task"));
    assertTrue(handedOn.stream().anyMatch(e -> "boom in a background task".equals(e.getMessage())));
  }

  @Test
  public void crashLogOfTheLastRunIsPostedAtTheNextStartThenTheAppExits() throws Exception {
    // nanoTime makes the trace unique, so finding it in the server's state shows it came from the
    // file written here.
    String trace = "Stack trace: crash-" + System.nanoTime();
    // The log is written under the package's Robolectric data directory before the application
    // exists, as a crash in a previous run would have left it.
    File files = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("com.calderex.leadscanner-dataDir").toFile(), "files");
    files.mkdirs();
    Files.write(new File(files, "lastFatalCrash.log").toPath(), trace.getBytes(StandardCharsets.UTF_8));
    Phone.trapExit(exits);

    RuntimeEnvironment.getApplication();
    Phone.home();
    // The post runs on a real thread; waitFor keeps settling the main looper until an exit is
    // trapped, or fails after 150 × 50 ms = 7.5 s.
    Phone.waitFor(() -> !exits.isEmpty());

    assertTrue(stateOfTheStandIn().contains(trace));
    assertEquals(2, (int) exits.get(0));
  }


  private static String stateOfTheStandIn() {
    // The server's base URL comes from the leadscanner.server system property; any read failure is
    // rethrown unchecked so the assertion that uses it stays a single line.
    try (InputStream in = new URL(System.getProperty("leadscanner.server") + "/state").openStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}

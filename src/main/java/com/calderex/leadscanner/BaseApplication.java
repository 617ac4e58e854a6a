package com.calderex.leadscanner;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Application singleton that owns the scan store, the config, the sound pool, the notification
 * slots and the message handler. Most of it is usable only after onCreate() has run.
 */
public class BaseApplication extends Application
{
   static final String logTag = BaseApplication.class.getSimpleName();
   /**
    * Set in onCreate(), so getInstance() returns null until the application has been created.
    */
   private static BaseApplication instance = null;

   private Context appContext = null;

   private String filesPath = null;     // path to program_files
   private String databasesPath = null; // path to program_databases
   /**
    * Example: an offset of -3000 makes getCurrentTimeMillis() run 3 s behind the device clock.
    */
   private long clockOffset = 0;        // offset in ms added to the device clock
   private int serial = 0;              // a unique ID for the device
   ConfigState configState = ConfigState.CONFIG_INVALID;
   private String androidId = null;     // the Android ID, zero-padded to 16 characters
   /**
    * Read once when the instance is created, so later locale changes are not picked up. "en"
    * becomes "EN". An empty country stays empty.
    */
   private String language = Locale.getDefault().getLanguage().toUpperCase(); // ISO 639 language code of the device
   private String country  = Locale.getDefault().getCountry().toUpperCase();  // ISO 3166 country code of the device

   private SoundPool soundPool = null;
   /**
    * Maps a sound slot (1..6 and 99) to the ID returned by SoundPool.load().
    */
   private SparseIntArray soundIds = new SparseIntArray(10);
   /**
    * Keyed by the pool's sound ID, not by the slot number.
    */
   SparseBooleanArray soundLoaded = new SparseBooleanArray(10);

   private BroadcastReceiver screenReceiver = new ScreenStateReceiver(this);
   private ScanStore db = null;
   List<Handler.Callback> uiMessageHandlerCallbacks = new ArrayList<Handler.Callback>(); // Callbacks to execute when handling uiMessageHandler messages.

   // Timed events posted to the application's base message handler (one slot per type)
   TimedEvent slots[] = new TimedEvent[12];

   CommPassTracker ticker = null; // Tracks communication passes.
   // Interval (in ms) before BASE_MESSAGE_COMM_TIME_TICK is posted when the comm timer is restarted
   // (set by comspec)
   private int commTimeoutMs = 20000;
   // Interval (in ms) before BASE_MESSAGE_COMM_TIME_TICK is posted when no tick is pending
   // (set by comspec)
   int commTimeoutForceMs = 300000;
   ReaderConfig config = null;

   Handler messageHandler;

   public BaseApplication ()
   {
      super ();
      // Created in the constructor, so messages can be posted before onCreate().
      messageHandler = new BaseMessageHandler(this);
   } // BaseApplication()

   public static int getColorCompat (Context ctx, int id)
   {
      int ret;

      // From API 23 the theme-aware overload is used. Older levels only have the one-argument
      // form.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
         ret = ctx.getResources().getColor (id, ctx.getTheme());
      else
         ret = ctx.getResources().getColor (id);

      return ret;
   } // getColorCompat()

   // Load sound file
   private boolean loadSound (int which, int resId)
   {
      boolean ret = false;

      // A slot below 1 loads nothing and returns false. A slot loaded twice keeps only the latest
      // pool ID.
      if (which >= 1) // Sound slot 0 not used.
      {
         int soundId = soundPool.load (this, resId, 1);
         soundIds.put (which, soundId);

         ret = true;
      } // if

      return ret;
   } // loadSound()

   /**
    * Name of a message code, for logging. Unknown codes come back as "BASE_MESSAGE_<n> ????".
    */
   public static String messageName (int which)
   {
      String ret = "BASE_MESSAGE_" + which + " ????";

      if (which == 99)
         ret = "BASE_MESSAGE_RESTART_APPLICATION";
      else if (which == 90)
         ret = "BASE_MESSAGE_COMM_TIME_TICK";
      else if (which == 91)
         ret = "BASE_MESSAGE_COMM_TIME_TICK_FORCE";
      else if (which == 80)
         ret = "BASE_MESSAGE_COMMUNICATION";
      else if (which == 50)
         ret = "BASE_MESSAGE_ERROR_DIALOG";
      else if (which == 95)
         ret = "BASE_MESSAGE_CONFIG_UPDATED";
      else if (which == 81)
         ret = "BASE_MESSAGE_VISITOR_BADGE_UPDATED";
      else if (which == 60)
         ret = "BASE_MESSAGE_SCREEN_ON";
      else if (which == 61)
         ret = "BASE_MESSAGE_SCREEN_OFF";
      else if (which == 30)
         ret = "BASE_MESSAGE_NOTIFICATION";

      return ret;
   } // messageName()

   public static BaseApplication getInstance ()
   {
      return instance;
   } // getInstance()

   private SoundPool createSoundPool ()
   {
      SoundPool ret = null;

      // From API 21 a builder with notification audio attributes is used. Older levels fall back
      // to the music stream constructor.
      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      {
         SoundPool.Builder builder = new SoundPool.Builder ();
         builder.setMaxStreams (10); // max sounds
         AudioAttributes.Builder attBuilder = new AudioAttributes.Builder ();
         attBuilder.setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT);
         attBuilder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);

         builder.setAudioAttributes (attBuilder.build());
         ret = builder.build();
      }
      else
      {
         ret = new SoundPool (10, // max sounds
            AudioManager.STREAM_MUSIC,
            0 /*srcQuality - no effect*/);
      } // if

      return ret;
   } // createSoundPool()

   // Read the clock offset from its file
   private long readClockOffset ()
   {
      // 20 formats in hex, so the file is "group_14.cfg". deleteResources() only removes
      // group_0..group_9, so this file survives a configuration wipe.
      File inFile = new File (filesPath, String.format ("group_%X.cfg", 20));
      long ret = 0;

      try
      {
         // A missing or unreadable file, an empty first line or a non-numeric value all leave the
         // offset at 0.
         if (inFile.canRead())
         {
            BufferedReader br = new BufferedReader (new FileReader (inFile.getAbsolutePath()));
            String line = br.readLine();
            br.close();
            ret = Long.parseLong (line.trim());

            Utils.logInfo (logTag, "Read clock offset " + ret + " from file '" + inFile.getAbsoluteFile() + "'");
         }
         else
         {
           Log.e (logTag, "Could not read clock offset from file '" + inFile.getAbsolutePath() + "'");
         } // if
      }
      catch (Exception e)
      {
         Log.e (logTag, "Exception reading clock offset from file '" + inFile.getAbsolutePath() + "'", e);
      } // try

      return ret;
   } // readClockOffset()

   /**
    * Both arguments are in seconds; 20 becomes 20000 ms. Values above 2147483 s overflow int.
    */
   public void setComspec (int reportInterval, int forceInterval)
   {
      Utils.logInfo (logTag, "setNewComspec(" + reportInterval + ", " + forceInterval + ")");
      commTimeoutMs = reportInterval * 1000;
      commTimeoutForceMs = forceInterval * 1000;
   } // setComspec()

   // -----------------------------------------------------------------------
   // ---
   // --- PUBLIC FUNCTIONS
   // ---
   // -----------------------------------------------------------------------

   // Add a new handler for the uiMessageHandler.
   public void addUiMessageHandlerCallback (Handler.Callback theCallback)
   {
      if (theCallback != null)
      {
         // have a nice succinct name for the callback added
         String cbAlias = theCallback.toString().replaceFirst (getPackageName() + "\\.", "");
         cbAlias = cbAlias.replaceFirst ("@.*$", "");

         // All access to the list locks the list itself. The same callback added twice is stored
         // twice.
         synchronized (uiMessageHandlerCallbacks)
         {
            uiMessageHandlerCallbacks.add (theCallback);
         } // synch

         Utils.logInfo (logTag, "setUiMessageHandlerCallback '" + cbAlias + "'");
      }
      else
      {
         Utils.logInfo (logTag, "********** ERROR setUiMessageHandlerCallback: null");
      } // if
   } // addUiMessageHandlerCallback()

   /**
    * whichSlot must not be null. A notification message is posted only if the slot was actually
    * occupied.
    */
   public void removeSlot (BaseNotification whichSlot)
   {
      boolean changed = (slots[whichSlot.getValue()] != null);

      if (changed)
      {
         slots[whichSlot.getValue()] = null;

         messageHandler.sendMessage (messageHandler.obtainMessage (30 /*BASE_MESSAGE_NOTIFICATION*/,
                                                                   getActiveSlots()));
      } // if
   } // removeSlot()

   public void postVisitorBadgeUpdated (String visitorName)
   {
      // Earlier pending updates are not removed, so every call delivers its own message after 200
      // ms.
      messageHandler.sendMessageDelayed (messageHandler.obtainMessage (81 /*BASE_MESSAGE_VISITOR_BADGE_UPDATED*/, visitorName), 200);
   } // postVisitorBadgeUpdated()

   // Post an error dialog in a thread-safe manner.
   public void postErrorDialog (String title, String text, String exMsg)
   {
      // Remove the error dialog message if it exists (two error dialogs won't show nicely).
      messageHandler.removeMessages (50 /*BASE_MESSAGE_ERROR_DIALOG*/);

      // Post a new one!
      messageHandler.sendMessageDelayed (messageHandler.obtainMessage (50 /*BASE_MESSAGE_ERROR_DIALOG*/, title + "|" + text + "|" + exMsg), 200);
   } // postErrorDialog()

   // Schedule a comm tick; if immediate, force one right away.
   public void scheduleCommTick (boolean immediate)
   {
      if (immediate)
      {
         // Drops the pending regular tick so that the forced tick stands in for it. Pending force
         // ticks are kept.
         messageHandler.removeMessages (90 /*BASE_MESSAGE_COMM_TIME_TICK*/);

         messageHandler.sendEmptyMessageDelayed (91 /*BASE_MESSAGE_COMM_TIME_TICK_FORCE*/, 200);
      }
      else
      {
         // Only set the tick if it hasn't already been done.
         if (!messageHandler.hasMessages (90 /*BASE_MESSAGE_COMM_TIME_TICK*/))
            messageHandler.sendEmptyMessageDelayed (90 /*BASE_MESSAGE_COMM_TIME_TICK*/, commTimeoutForceMs);
      } // if
   } // scheduleCommTick()

   public boolean playSound (int index)
   {
      boolean played = false;

      if (soundIds.indexOfKey (index) >= 0)
      {
         int soundId = soundIds.get (index);

         // A slot can be known but not yet ready while its load is still in progress.
         if (soundLoaded.indexOfKey (soundId) >= 0)
         {
            soundPool.play (soundId, // soundID - a soundID returned by SoundPool.load()
                            1,       // leftVolume  - left volume value (range = 0.0 to 1.0)
                            1,       // rightVolume - right volume value (range = 0.0 to 1.0)
                            1,       // priority    - stream priority (0 = lowest)
                            0,       // loop        - loop mode (0 = no loop, -1 = loop forever)
                            1);      // rate        - playback rate (1.0 = normal playback, range 0.5 to 2.0)

            played = true;
            Utils.logInfo (logTag, "Playing sound " + index);
         }
         else
         {
            Log.e (logTag, "Sound slot " + index + " not loaded.");
         } // if
      }
      else
      {
         Log.e (logTag, "Sound slot " + index + " not initialized.");
      } // if

      return played;
   } // playSound()

   // Set text in a slot (and update the notification view dynamically).
   public boolean setSlot (BaseNotification whichSlot, NotificationPriority prio,
                           boolean playSound, String theText, int visibleDurationSecs)
   {
      boolean slotSet = false;

      if ((whichSlot != null) && (prio != null) &&
          (theText != null) && (visibleDurationSecs > 0))
      {
         // Replaces any earlier event in the same slot. The slot value must lie in 0..11.
         slots[whichSlot.getValue()] = new TimedEvent (this, prio, theText, visibleDurationSecs);

         messageHandler.sendMessage (messageHandler.obtainMessage (30 /*BASE_MESSAGE_NOTIFICATION*/,
                                                                   getActiveSlots()));
         if (playSound)
         {
            // Slot 5 is the notification sound.
            playSound (5);
         } // if

         slotSet = true;
      } // if

      return slotSet;
   } // setSlot()

   /**
    * Only events that are non-null, carry a tag and have not expired are returned, in slot order.
    * The result may be empty, never null.
    */
   public TimedEvent[] getActiveSlots()
   {
      List list = new ArrayList();

      for (TimedEvent te : slots)
      {
         if ((te != null) && (te.getTag() != null) && (!te.isExpired()))
            list.add (te);
      } // for

      return (TimedEvent[])list.toArray (new TimedEvent[list.size()]);
   } // getActiveSlots()

   public Handler getMessageHandler ()
   {
      return messageHandler;
   } // getMessageHandler()

   public void removeUiMessageHandlerCallback (Handler.Callback theCallback)
   {
      if (theCallback != null)
      {
         // have a nice succinct name for the callback removed
         String cbAlias = theCallback.toString().replaceFirst (getPackageName() + "\\.", "");
         cbAlias = cbAlias.replaceFirst ("@.*$", "");

         synchronized (uiMessageHandlerCallbacks)
         {
            // Removes only the first occurrence of a callback that was added twice.
            uiMessageHandlerCallbacks.remove (theCallback);
         } // synch

         Utils.logInfo (logTag, "removeUiMessageHandlerCallback '" + cbAlias + "'");
      }
      else
      {
         Utils.logInfo (logTag, "********** ERROR removeUiMessageHandlerCallback: null");
      } // if
   } // removeUiMessageHandlerCallback()

   /**
    * Needs db, config and ticker from onCreate(). Stored scans are cleared in both branches. With
    * clearScans the process exits instead of resetting in place.
    */
   public void nukeConfiguration (boolean clearScans)
   {
      Log.e (logTag, "****** NUKING CONFIGURATION! ******");

      db.clearAll();
      serial = 0;
      configState = ConfigState.CONFIG_INVALID;
      deleteResources();

      if (clearScans)
      {
         restartApplication();
      }
      else
      {
         config.reset();
         ticker.init();
      } // if
   } // nukeConfiguration()

   // Set the serial number. It is only set once; nuking the configuration resets it.
   public boolean initSerial (int serial)
   {
      boolean serialSet = false;

      // Set at most once while the serial is 0. A zero argument is ignored and returns false.
      if ((this.serial == 0) && (serial != 0))
      {
         this.serial = serial;
         serialSet = true;
      } // if

      return serialSet;
   } // initSerial()

   // Restart the comm tick timer.
   public void restartCommTimer ()
   {
      // Replaces any pending tick, so the deadline moves to now + commTimeoutMs (20000 ms by
      // default).
      messageHandler.removeMessages (90 /*BASE_MESSAGE_COMM_TIME_TICK*/);

      messageHandler.sendEmptyMessageDelayed (90 /*BASE_MESSAGE_COMM_TIME_TICK*/, commTimeoutMs);
   } // restartCommTimer()

   public void scheduleConfigUpdated ()
   {
      // Repeated calls within 200 ms collapse into one message.
      messageHandler.removeMessages (95 /*BASE_MESSAGE_CONFIG_UPDATED*/);

      messageHandler.sendEmptyMessageDelayed (95 /*BASE_MESSAGE_CONFIG_UPDATED*/, 200);
   } // scheduleConfigUpdated()

   public void restartApplication ()
   {
      Log.e ("RESTART", "Package: " + appContext.getPackageName());

      // Unregister BroadcastReceiver.
      unregisterReceiver (screenReceiver);

      Intent startActivity = appContext.getPackageManager().getLaunchIntentForPackage(
                                     appContext.getPackageName());
      PendingIntent restartIntent = PendingIntent.getActivity(getBaseContext(),
                            0, startActivity, PendingIntent.FLAG_CANCEL_CURRENT);

      AlarmManager manager = (AlarmManager)appContext.getSystemService (Context.ALARM_SERVICE);
      // The alarm must be set before System.exit(), which ends the process at once. RTC does not
      // wake a sleeping device.
      manager.set (AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);

      System.exit (2);
   } // restartApplication()

   public void deleteResources ()
   {
      // The numbers 0..9 format the same in hex, giving group_0.cfg to group_9.cfg.
      for (int i = 0; i < 10; ++i)
         FileHelper.deleteFile (String.format ("group_%X.cfg", i));

      File theDir = new File (filesPath + "/resources");
      File[] children = theDir.listFiles();

      // listFiles() returns null when the directory is missing, so nothing is deleted. A non-empty
      // subdirectory cannot be deleted and is only logged.
      if (children != null)
      {
         for (File theFile : children)
         {
            if (!theFile.delete())
            {
               Log.e (logTag, "Could not erase resource file '" + theFile.getAbsolutePath().replaceFirst (theDir.getAbsolutePath() + "/", "") + "'.");
            } // if
         } // for
      } // if
   } // deleteResources()

   public String getFilesPath ()
   {
      return filesPath;
   } // getFilesPath()

   public CommPassTracker getTicker ()
   {
      return ticker;
   } // getTicker()

   public int getSerial ()
   {
      return serial;
   } // getSerial()

   public String getAndroidId ()
   {
      return androidId;
   } // getAndroidId()

   public String getLanguage ()
   {
      return language;
   } // getLanguage()

   public String getCountry ()
   {
      return country;
   } // getCountry()

   public ReaderConfig getConfig ()
   {
      return config;
   } // getConfig()
   
   public ScanStore getLeadsDatabase ()
   {
      return db;
   } // getLeadsDatabase()

   @Override
   public void onCreate ()
   {
      super.onCreate ();

      instance = this;
      appContext = getApplicationContext();
      // Left-pads with spaces, then turns every space into '0'. "abc" becomes "0000000000000abc",
      // and a null ID becomes "000000000000null". IDs longer than 16 characters are kept whole.
      androidId = String.format ("%16s", Settings.Secure.getString (appContext.getContentResolver(), Settings.Secure.ANDROID_ID)).replace (" ", "0");

      filesPath = getFilesDir().getAbsolutePath() + "/";
      // "/x/files" becomes "/x/databases/". mkdir() creates only the last level of the path.
      databasesPath = getFilesDir().getAbsolutePath().replaceFirst ("files$","databases/");

      File databaseDir = new File (databasesPath);
      if (!databaseDir.exists())
         databaseDir.mkdir();

      FileHelper.setPaths (filesPath, databasesPath);

      // Register CrashLogHandler for storing fatal exception stack trace info
      Thread.setDefaultUncaughtExceptionHandler (new CrashLogHandler());

      // ---------------------------------------------------------------------------------
      // Calibrate the servertime
      // ---------------------------------------------------------------------------------

      clockOffset = readClockOffset ();

      // Load config file
      config = new ReaderConfig (filesPath);
      // configState starts as CONFIG_INVALID, so a new instance always loads the configuration
      // here.
      if (configState == ConfigState.CONFIG_INVALID)
         configState = config.loadConfiguration ();

      // ---------------------------------------------------------------------------------
      // Check for values on the file system that the application may need to act on
      // ---------------------------------------------------------------------------------

      // Check if we've crashed!
      String lastFatalCrashString = FileHelper.readFile (new File (filesPath, "lastFatalCrash.log"));

      // If the application crashed last time, the stack trace is stored in lastFatalCrash.log.
      // Report it, then delete the file so it isn't reported again on the next start.
      if (lastFatalCrashString != null)
      {
         Log.i ("postException", "lastFatalCrashString: " + lastFatalCrashString);

         // The file is deleted after reporting so the same crash is not reported again on the next
         // start.
         Utils.postException (lastFatalCrashString, true, config.getCodeValue(), config.getSessionSetting());
         FileHelper.deleteFile ("lastFatalCrash.log");

         // Wait a moment after reporting the crash
         try
         {
            // Blocks startup for 2 s.
            Thread.sleep (2000);
         }
         catch (InterruptedException ie)
         {
            // ignored
         } // try
      } // if

      // Take over the serial stored in the configuration
      initSerial (config.getSessionSetting());

      // Needs the loaded config, so it must be created after ReaderConfig.
      db = new ScanStore (appContext, config);

      // ---------------------------------------------------------------------------------
      // Create the comm pass tracker
      // ---------------------------------------------------------------------------------
      ticker = new CommPassTracker();

      // ---------------------------------------------------------------------------------
      // Register BroadcastReceiver to track screen on and off events.
      // ---------------------------------------------------------------------------------
      IntentFilter filter = new IntentFilter();
      filter.addAction (Intent.ACTION_SCREEN_ON);
      filter.addAction (Intent.ACTION_SCREEN_OFF);
      // Must be unregistered in restartApplication() and onTerminate().
      registerReceiver (screenReceiver, filter);

      // Log the device identifiers
      Log.i (logTag, "MBR3 serial: " + serial + ", Android ID: " + androidId);

      // Initialize sound pool
      soundPool = createSoundPool();

      // The listener is attached before any load starts, so no completion is missed.
      soundPool.setOnLoadCompleteListener (new SoundPoolLoadListener (this));
      loadSound (1, R.raw.sound1);
      loadSound (2, R.raw.sound2);
      loadSound (3, R.raw.sound3);
      loadSound (4, R.raw.sound4);
      loadSound (5, R.raw.sound5);
      loadSound (6, R.raw.beep);
      loadSound (99, R.raw.siren1);

      UIUtil.initConfig();
      UIUtil.probeAndSetDeviceProperties (this);

      long showTimes[][] = config.getTimeSlots();

      if (showTimes != null)
      {
         Utils.logInfo ("@@@", "Show times:");

         for (int i = 0; i < showTimes.length; ++i)
         {
            // Each row holds a start and an end time; the day label is taken from the start.
            Utils.logInfo ("@@@", "Day " + i + ":" +
               config.formatDate (showTimes[i][0], "EEE d MMM") + ", " +
               config.formatDate (showTimes[i][0], "HH:mm") + " - " +
               config.formatDate (showTimes[i][1], "HH:mm"));
         } // for
      } // if

      // ---------------------------------------------------------------------------------
      // Say hello in logcat...
      // ---------------------------------------------------------------------------------

      Utils.logError (logTag, "Application name: \"Sample Scanner App\"");
      Utils.logError (logTag, "Software version: V2.0.3");
      Utils.logError (logTag, "SVN version: 116");
      Utils.logError (logTag, "Built at: build-host.example, 2018-09-17 16:47:59 CEST");
      Utils.logError (logTag, "Device locale: language = " + language + ", country = " + country);
      Utils.logError (logTag, "Device API level: " + Build.VERSION.SDK_INT);

      // Runs last so the first forced pass, about 200 ms later, finds config, db and ticker ready.
      scheduleCommTick (true /*immediate*/);
   } // onCreate()

   @Override
   public void onTerminate ()
   {
      // Android never calls onTerminate() on production devices, only in emulated processes.
      super.onTerminate ();

      Log.e (logTag, "onTerminate()");

      // Unregister BroadcastReceiver.
      unregisterReceiver (screenReceiver);

      if (db != null)
         db.close ();

      // getLeadsDatabase() returns null from here on.
      db = null;
   } // onTerminate()

   // Return the device time adjusted by the clock offset.
   public long getCurrentTimeMillis ()
   {
      return (new Date()).getTime() + clockOffset;
   } // getCurrentTimeMillis()

   public void noop () {}

} // class BaseApplication

/*
 * Builds and drives the home screen: it fills the labels from the settings, sizes the views from
 * DimensionLoader, and hides or shows whole boxes according to the configuration state. onCreate
 * runs the steps in order: it checks the camera permission, records the start time once, applies
 * sizes, wires the views and texts, and applies the state-based visibility last so it overrides
 * the layout defaults. The camera permission flow runs across ensureCameraPermission,
 * onRequestPermissionsResult and onActivityResult, which share CameraSettings flags and request
 * codes 1, 2 and 3. handleMessage and onResume refresh the scan button, the notification box and
 * the two-colour data sync indicator.
 */
package com.calderex.leadscanner;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

public class UIHomeActivity extends UiMbr2Activity {
  /**
   * Indicator colours are resolved once in onCreate, so updateSyncIndicator only picks among
   * stored ints and never touches resources.
   */
  private int commNotYetColor;
  private int commInProgressColor;
  private int commOkColor;
  private int commNotOkColor;
  private int dataInSyncColor;
  private int dataNotInSyncColor;
  private UIDataSyncIndicator syncIndicator;
  private RelativeLayout datacomBox;
  private TextView datacomLabel;
  /**
   * Read from the intent extra in onCreate and passed on to every navigation call that takes a
   * lock flag, so the next screen keeps the same mode.
   */
  private boolean isLocked = false;
  /**
   * The count and the time of the first click in the current series drive the
   * three-clicks-in-three-seconds gesture in handleLogoClick; onResume resets the count.
   */
  private int logoClickCount = 0;
  private long logoClickTime = 0L;
  /**
   * The same gesture state as for the logo, kept separately for the sync indicator so clicks on
   * one never count toward the other.
   */
  private int datacomClickCount = 0;
  private long datacomClickTime = 0L;

  /**
   * Sets the status text before the switch, so it is filled in even for the states that hide the
   * status box. Each case then only changes visibility and colours; views not named in a case keep
   * whatever the layout gave them.
   */
  private void applyStatusModifications() {
    LinearLayout statusBox = ((LinearLayout) findViewById(R.id.ui_status_box));
    TextView statusText = ((TextView) findViewById(R.id.ui_status));

    ConfigState configStatus = settings.getConfigState();
    statusText.setText("\n" + configStatus.toString() + "\n");
    switch (configStatus) {
      // A complete configuration hides just the status box and leaves every other box as laid out.
      case CONFIG_COMPLETE:
        statusBox.setVisibility(LinearLayout.GONE);
        break;
      // An unknown device hides every content box, the status box included, and shows only the
      // unregistered box with the activation controls.
      case CONFIG_UNKNOWN_DEVICE:
        ((Button) findViewById(R.id.ui_help_button)).setVisibility(Button.INVISIBLE);
        ((Button) findViewById(R.id.ui_browse_button)).setVisibility(Button.INVISIBLE);
        ((LinearLayout) findViewById(R.id.ui_unregistered_box)).setVisibility(LinearLayout.VISIBLE);
        // Hide all and show only the unregistered box
        ((TableRow) findViewById(R.id.ui_datacom_row)).setVisibility(TableRow.GONE);
        ((LinearLayout) findViewById(R.id.ui_show_box)).setVisibility(LinearLayout.GONE);
        ((LinearLayout) findViewById(R.id.ui_exhibitor_box)).setVisibility(LinearLayout.GONE);
        ((LinearLayout) findViewById(R.id.ui_status_box)).setVisibility(LinearLayout.GONE);
        break;
      // Empty and invalid configurations keep the status box visible in its own colours and hide
      // the datacom row and the show, exhibitor and settings boxes.
      case CONFIG_EMPTY:
        statusBox.setBackgroundColor(BaseApplication.getColorCompat(getApplicationContext(),
                                            R.color.status_box_config_empty_background));
        statusText.setTextColor(BaseApplication.getColorCompat(getApplicationContext(),
                                            R.color.status_box_config_empty_text));
        ((Button) findViewById(R.id.ui_help_button)).setVisibility(Button.INVISIBLE);
        ((Button) findViewById(R.id.ui_browse_button)).setVisibility(Button.INVISIBLE);
        // Hide all and leave only status!
        ((TableRow) findViewById(R.id.ui_datacom_row)).setVisibility(TableRow.GONE);
        ((LinearLayout) findViewById(R.id.ui_show_box)).setVisibility(LinearLayout.GONE);
        ((LinearLayout) findViewById(R.id.ui_exhibitor_box)).setVisibility(LinearLayout.GONE);
        ((LinearLayout) findViewById(R.id.ui_settings_box)).setVisibility(LinearLayout.GONE);
        break;
      case CONFIG_INVALID:
        statusBox.setBackgroundColor(BaseApplication.getColorCompat(getApplicationContext(),
                                            R.color.status_box_config_invalid_background));
        statusText.setTextColor(getResources().getColor(R.color.status_box_config_invalid_text));
        ((Button) findViewById(R.id.ui_help_button)).setVisibility(Button.INVISIBLE);
        ((Button) findViewById(R.id.ui_browse_button)).setVisibility(Button.INVISIBLE);
        // Hide all and leave only status!
        ((TableRow) findViewById(R.id.ui_datacom_row)).setVisibility(TableRow.GONE);
        ((LinearLayout) findViewById(R.id.ui_show_box)).setVisibility(LinearLayout.GONE);
        ((LinearLayout) findViewById(R.id.ui_exhibitor_box)).setVisibility(LinearLayout.GONE);
        ((LinearLayout) findViewById(R.id.ui_settings_box)).setVisibility(LinearLayout.GONE);
        break;
      // When a show is assigned, the show box stays visible above the status, while the datacom
      // row and the lower boxes are hidden.
      case CONFIG_SHOW_ASSIGNED:
        statusBox.setBackgroundColor(BaseApplication.getColorCompat(getApplicationContext(),
                                            R.color.status_box_config_show_assigned_background));
        statusText.setTextColor(BaseApplication.getColorCompat(getApplicationContext(),
                                            R.color.status_box_config_show_assigned_text));
        ((Button) findViewById(R.id.ui_help_button)).setVisibility(Button.INVISIBLE);
        ((Button) findViewById(R.id.ui_browse_button)).setVisibility(Button.INVISIBLE);
        // Hide lower and leave upper!
        ((TableRow) findViewById(R.id.ui_datacom_row)).setVisibility(TableRow.GONE);
        ((LinearLayout) findViewById(R.id.ui_exhibitor_box)).setVisibility(LinearLayout.GONE);
        ((LinearLayout) findViewById(R.id.ui_settings_box)).setVisibility(LinearLayout.GONE);
        break;
      // Same as the assigned-show state, except the help button stays visible.
      case CONFIG_SHOW:
        statusBox.setBackgroundColor(BaseApplication.getColorCompat(getApplicationContext(),
                                            R.color.status_box_config_show_background));
        statusText.setTextColor(BaseApplication.getColorCompat(getApplicationContext(),
                                            R.color.status_box_config_show_text));
        ((Button) findViewById(R.id.ui_browse_button)).setVisibility(Button.INVISIBLE);
        // Hide lower and leave upper!
        ((TableRow) findViewById(R.id.ui_datacom_row)).setVisibility(TableRow.GONE);
        ((LinearLayout) findViewById(R.id.ui_exhibitor_box)).setVisibility(LinearLayout.GONE);
        ((LinearLayout) findViewById(R.id.ui_settings_box)).setVisibility(LinearLayout.GONE);
        break;
      // An unrecognised state is logged and hides only the settings box and the two buttons, so
      // the datacom row and the show and exhibitor boxes still show.
      default:
        Log.e(this.tag, "doStatusHomeModifications(): unknown Configuration Status!!: \"" + configStatus + "\"");
        ((Button) findViewById(R.id.ui_help_button)).setVisibility(Button.INVISIBLE);
        ((Button) findViewById(R.id.ui_browse_button)).setVisibility(Button.INVISIBLE);
        // Hide only settings
        ((LinearLayout) findViewById(R.id.ui_settings_box)).setVisibility(LinearLayout.GONE);
        break;
    }
  }

  /**
   * Two independent colours: the outer one shows the communication pass state, and the inner one
   * shows only whether everything has been communicated.
   */
  private void updateSyncIndicator() {
    CommPassTracker ticker = BaseApplication.getInstance().getTicker();
    // The checks run in order and the first match wins: init gives "not yet", started gives "in
    // progress", and not overdue or fully communicated gives ok. Anything else is "not ok".
    int datacomColor = ticker.isStatusInit() ? commNotYetColor
        : ticker.isStatusStarted() ? commInProgressColor
            : !ticker.isCommPassOverdue() || ticker.isFullyCommunicated() ? commOkColor : commNotOkColor;
    // Fully communicated gives the in-sync colour even while a pass is overdue; the outer colour
    // above gives ok in that case too.
    int innerCircleColor = ticker.isFullyCommunicated() ? dataInSyncColor : dataNotInSyncColor;

    syncIndicator.setColors(innerCircleColor, datacomColor);
  }

  /**
   * Needs syncIndicator to exist, so onCreate calls it only after creating the indicator. A long
   * click and a normal click get separate listeners.
   */
  private void setClickListeners() {
    syncIndicator.setOnLongClickListener(new HomeLongClickListener(this));
    syncIndicator.setOnClickListener(new HomeDatacomClickListener(this));
  }


  /**
   * Opens the system details page for this package. Request code 3 is what onActivityResult
   * matches to re-check the camera permission when the user comes back.
   */
  final void openAppSettings() {
    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    Uri uri = Uri.fromParts("package", getPackageName(), null);
    intent.setData(uri);
    startActivityForResult(intent, 3);
  }

  /**
   * Sizes are float pixel values from DimensionLoader. Paddings are cast to int, which drops the
   * fraction, and text sizes are applied with COMPLEX_UNIT_PX so no further density scaling
   * happens.
   */
  @Override
  protected void applyDimensions() {
    UIUtil.applyLayoutSizes(this);

    ScrollView scrollView = ((ScrollView) findViewById(R.id.ui_home_box_scrollview));
    scrollView.setFadingEdgeLength((int) DimensionLoader.fadingEdgeLength);

    TextView textView;
    int homePadding = (int) DimensionLoader.homePadding;
    int bottomPadding = (int) DimensionLoader.datacomBoxBottomPadding;
    int leftPadding = (int) DimensionLoader.datacomBoxLeftPadding;
    int topPadding = (int) DimensionLoader.datacomBoxTopPadding;

    LinearLayout statusBox = (LinearLayout) findViewById(R.id.ui_status_box);
    statusBox.setPadding(homePadding, homePadding, homePadding, homePadding);
    ((TextView) findViewById(R.id.ui_status)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.statusBoxTextSize);

    LinearLayout deviceBox = (LinearLayout) findViewById(R.id.ui_device_box);
    deviceBox.setPadding(homePadding, homePadding, homePadding, homePadding);
    ConfigState configStatus = settings.getConfigState();
    // Only a landscape screen with a complete configuration gets a top margin on the device box,
    // half the home padding: a padding of 25 px gives 12 px because of integer division.
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && configStatus == ConfigState.CONFIG_COMPLETE) {
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) deviceBox.getLayoutParams();
      // This changes the existing params object in place, so it takes effect at the next layout
      // pass without a setLayoutParams call.
      params.setMargins(0, homePadding / 2, 0, 0);
    }
    ((TextView) findViewById(R.id.ui_datacom_label)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.deviceBoxTextSize);
    RelativeLayout datacomBox = ((RelativeLayout) findViewById(R.id.ui_datacom_box));
    datacomBox.setPadding(leftPadding, topPadding, 0, bottomPadding);

    ((Button) findViewById(R.id.ui_settings_button)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.homeSettingsButtonTextSize);

    ((TextView) findViewById(R.id.ui_exhibitor_name)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.exhibitorBoxTextSize);


    // The header paddings and text size are read once and shared by the show, exhibitor and
    // settings headers, so these three look the same.
    int pb = (int) DimensionLoader.homeHeaderBottomPadding;
    int pl = (int) DimensionLoader.homeHeaderLeftPadding;
    int pr = (int) DimensionLoader.homeHeaderRightPadding;
    int pt = (int) DimensionLoader.homeHeaderTopPadding;

    float headerTextSize = DimensionLoader.homeHeaderTextSize;
    int contentPadding = (int) DimensionLoader.homeContentPadding;

    textView = (TextView) findViewById(R.id.ui_show_box_header);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize);
    textView.setPadding(pl, pt, pr, pb);

    LinearLayout showContentBox = (LinearLayout) findViewById(R.id.ui_show_content_box);
    showContentBox.setPadding(contentPadding, contentPadding, contentPadding, contentPadding);

    ((TextView) findViewById(R.id.ui_exhibitor_event_value)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.exhibitorBoxTextSize);

    textView = (TextView) findViewById(R.id.ui_exhibitor_box_header);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize);
    textView.setPadding(pl, pt, pr, pb);

    LinearLayout exhibitorContentBox = (LinearLayout) findViewById(R.id.ui_exhibitor_content_box);
    exhibitorContentBox.setPadding(contentPadding, contentPadding, contentPadding, contentPadding);

    ((TextView) findViewById(R.id.ui_exhibitor_booth_label)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.exhibitorBoxTextSize);

    textView = (TextView) findViewById(R.id.ui_exhibitor_booth_value);
    textView.setPadding(homePadding, 0, 0, 0);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.exhibitorBoxTextSize);

    ((TextView) findViewById(R.id.ui_exhibitor_program_label)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.exhibitorBoxTextSize);

    textView = (TextView) findViewById(R.id.ui_exhibitor_program_value);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.exhibitorBoxTextSize);
    textView.setPadding(homePadding, 0, 0, 0);

    textView = (TextView) findViewById(R.id.ui_settings_header);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize);
    textView.setPadding(pl, pt, pr, pb);

    RelativeLayout settingsContentBox = (RelativeLayout) findViewById(R.id.ui_settings_content_box);
    settingsContentBox.setPadding(contentPadding, contentPadding, contentPadding, contentPadding);

    ((TextView) findViewById(R.id.ui_language_label)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.settingsBoxTextSize);

    textView = (TextView) findViewById(R.id.ui_language_value);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.settingsBoxTextSize);
    textView.setPadding(homePadding, 0, 0, 0);

    ((TextView) findViewById(R.id.ui_activation_header)).setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize);
    ((TextView) findViewById(R.id.ui_not_activated_message)).setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize);
    ((EditText) findViewById(R.id.ui_activation_code_edit)).setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize);
    ((TextView) findViewById(R.id.ui_activate_button_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize);
  }

  /**
   * A series starts at the first click, and the three-second window is measured from that first
   * click and not from the last one. Clicks at 0, 1000 and 2500 ms show the info dialog; a third
   * click at 3500 ms starts a new series with a count of 1.
   */
  public void handleLogoClick(View view) {
    Utils.logInfo(this.tag, "handleLogoClick() called!");
    logoClickCount++;

    long clickTime = SystemClock.uptimeMillis();
    switch (logoClickCount) {
      case 1:
        logoClickTime = clickTime;
        break;
      case 2:
        // A second click that comes too late becomes the first click of a new series.
        if (clickTime - logoClickTime > 3000L) {
          logoClickCount = 1;
          logoClickTime = clickTime;
        }
        break;
      case 3:
        // The break sits inside the if, so only a third click within the window reaches the
        // default branch below.
        if (clickTime - logoClickTime > 3000L) {
          logoClickCount = 1;
          logoClickTime = clickTime;
          break;
        }
        // Third click within 3 seconds: fall through and show the info
      default:
        Utils.logInfo(this.tag, "handleLogoClick() called 3 times within 3 seconds: showing application info!");

        // The start time comes from the shared UIUtil.timestamp set in onCreate, so the run time
        // counts from the first home screen creation, not from this activity instance.
        String startDateTime = settings.formatDate(UIUtil.timestamp);
        long millis = BaseApplication.getInstance().getCurrentTimeMillis();
        long diffMillis = millis - UIUtil.timestamp;

        long _1sec = 1000L;
        long _1min = 60L * _1sec;
        long _1hrs = 60L * _1min;
        long _1dys = 24L * _1hrs;

        String runDuration;
        // The elapsed milliseconds are split into days, hours, minutes and seconds by dividing and
        // keeping the remainder at each unit. For example, 90061000 ms gives 1 day with 3661000 ms
        // left, then 1 h, 1 min and 1 s, which prints as "1 day and 01:01:01".
        long days = diffMillis / _1dys;
        diffMillis = diffMillis % _1dys;
        long hrs = diffMillis / _1hrs;
        diffMillis = diffMillis % _1hrs;
        long mins = diffMillis / _1min;
        diffMillis = diffMillis % _1min;
        long secs = diffMillis / _1sec;
        if (days == 0) {
          runDuration = String.format("%02d:%02d:%02d", hrs, mins, secs);
        } else if (days == 1) {
          runDuration = String.format("1 day and %02d:%02d:%02d", hrs, mins, secs);
        } else {
          runDuration = String.format("%d days and %02d:%02d:%02d", days, hrs, mins, secs);
        }

        int majorVer = 2;
        int minorVer = 0;
        int bugfix = 3;
        String buildHost = "buildhost.example";
        String buildTime = "2018-09-17 16:47:59 CEST";
        String buildVersion = "116";

        UIUtil.toInfoDialog(this, "Application info...",
                         String.format(
                             "Application name: \"%s\"\n" +
                             "Software version: V%d.%d.%d @%s\n" +
                             "Built at: %s, %s\n\n" +
                             "Start time: %s\n" +
                             "Run time: %s",
                             "Example Scanner",
                             majorVer, minorVer, bugfix,
                             buildVersion, buildHost, buildTime,
                             startDateTime, runDuration
                         ));
        // Resetting to zero means the next click starts a new series at case 1.
        logoClickCount = 0;
        break;
    }
  }

  /**
   * Always offers an OK button. useSettings adds a neutral button whose listener is built to
   * dismiss the dialog and open the app settings page.
   */
  public void showNoCameraAlert(boolean useSettings) {
    Log.e(this.tag, "In noCameraAccessAlert");
    DialogInterface.OnClickListener dismissListener = new HomeDismissListener(this);
    DialogInterface.OnClickListener openSettingsListener = new HomeDismissAndOpenSettingsListener(this);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(settings.getLocalized("UI_no_camera_title")).setMessage(settings.getLocalized("UI_no_camera"))
        .setPositiveButton(settings.getLocalized("UI_dialog_ok"), dismissListener);
    if (useSettings) {
      builder.setNeutralButton(settings.getLocalized("UI_fix_camera_perm"), openSettingsListener);
    }
    builder.show();
  }

  /**
   * The same three-clicks-within-three-seconds counting as handleLogoClick, using its own count
   * and time fields; the dialog shows the status report of the communication tracker.
   */
  public void handleDatacomClick(View view) {
    Utils.logInfo(this.tag, "handleDatacomClick() called!");
    datacomClickCount++;

    long clickTime = SystemClock.uptimeMillis();
    switch (datacomClickCount) {
      case 1:
        datacomClickTime = clickTime;
        break;
      case 2:
        if (clickTime - datacomClickTime > 3000L) {
          datacomClickCount = 1;
          datacomClickTime = clickTime;
        }
        break;
      case 3:
        if (clickTime - datacomClickTime > 3000L) {
          datacomClickCount = 1;
          datacomClickTime = clickTime;
          break;
        }
        // Third click within 3 seconds: fall through and show the info
      default:
        Utils.logInfo(this.tag, "handleDatacomClick() called 3 times within 3 seconds: showing communication info!");
        UIUtil.toInfoDialog(this, "Communication info...", BaseApplication.getInstance().getTicker().getStatusReport());
        datacomClickCount = 0;
        break;
    }
  }

  /**
   * Runtime permissions exist only from API 23 on, so older devices return true at once. On newer
   * devices a missing permission starts a request with code 1 and returns false; that result goes
   * to super, because onRequestPermissionsResult handles only code 2 itself.
   */
  public boolean checkCameraPermission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      Log.v(this.tag, "Checking camera permission");
      int hasCameraPerm = checkSelfPermission(Manifest.permission.CAMERA);
      if (hasCameraPerm == PackageManager.PERMISSION_GRANTED) {
        Log.v(this.tag, "Camera permission is already granted");
        return true;
      }
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
      Log.v(this.tag, "Camera permission denied");
      return false;
    }

    Log.v(this.tag, "Camera permission is granted < API23");
    return true;
  }

  /**
   * The OK button is the only way out of this dialog, and its listener is built from this activity
   * to dismiss and request the camera.
   */
  public void showNeedCameraAlert() {
    Log.e(this.tag, "In needCameraAccessAlert");
    DialogInterface.OnClickListener requestPermissionListener = new HomeDismissAndRequestCameraListener(this);
    new AlertDialog.Builder(this).setTitle(settings.getLocalized("UI_need_camera_title")).setMessage(settings.getLocalized("UI_need_camera"))
        .setPositiveButton(settings.getLocalized("UI_dialog_ok"), requestPermissionListener).show();
  }

  /**
   * Code 2 is the request code that onRequestPermissionsResult handles here.
   */
  public void requestCameraPermission() {
    Log.e(this.tag, "Requesting camera permission now");
    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.ui_home);
    // Runs before the layout is filled, so the scan button state and any permission dialog or
    // request start first.
    ensureCameraPermission();
    // UIUtil.timestamp is a class field, so it is set only once per process; a recreated home
    // screen keeps the first start time.
    if (UIUtil.timestamp <= 0L) {
      UIUtil.timestamp = BaseApplication.getInstance().getCurrentTimeMillis();
    }
    UIUtil.applyMainButtonText(this);
    applyDimensions();

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      // With no extras, isLocked stays false.
      isLocked = extras.getBoolean("MARVEL_LOCKED", false);
    }
    Button homeButton = (Button) findViewById(R.id.ui_home_button);
    // The home button is disabled because this is already the home screen.
    homeButton.setEnabled(false);

    TextView marvelLogo = (TextView) findViewById(R.id.ui_marvel_logo);
    marvelLogo.setOnClickListener(new HomeLogoClickListener(this));

    Context context = getApplicationContext();
    commNotYetColor = BaseApplication.getColorCompat(context, R.color.communication_not_yet);
    commInProgressColor = getResources().getColor(R.color.communication_in_progress);
    commOkColor = BaseApplication.getColorCompat(context, R.color.communication_ok);
    commNotOkColor = BaseApplication.getColorCompat(context, R.color.communication_not_ok);
    dataNotInSyncColor = BaseApplication.getColorCompat(context, R.color.data_not_in_sync);
    dataInSyncColor = BaseApplication.getColorCompat(context, R.color.data_in_sync);
    datacomLabel = (TextView) findViewById(R.id.ui_datacom_label);
    datacomBox = (RelativeLayout) findViewById(R.id.ui_datacom_box);

    // The indicator is created in code and added to the datacom box, with its size from
    // DimensionLoader.
    syncIndicator = new UIDataSyncIndicator(this, DimensionLoader.datacomIndicatorSize);
    datacomBox.addView(syncIndicator);
    datacomLabel.setText(settings.getLocalized("UI_datacom") + ":");
    ScanStore scanStore = BaseApplication.getInstance().getLeadsDatabase();
    int scanCount = scanStore.countScans();
    // The scan count goes into the "UI_datacom" translation, and this text replaces the one set
    // just above.
    datacomLabel.setText(settings.formatTranslation("UI_datacom", new String[] { Integer.toString(scanCount) }));
    setClickListeners();

    ((TextView) findViewById(R.id.ui_show_box_header)).setText(settings.getLocalized("UI_event"));
    ((TextView) findViewById(R.id.ui_exhibitor_event_value)).setText(settings.getShowName());

    ((TextView) findViewById(R.id.ui_settings_header)).setText(settings.getLocalized("UI_settings_header"));
    ((Button) findViewById(R.id.ui_settings_button)).setText(settings.getLocalized("UI_settings_change_button"));
    ((TextView) findViewById(R.id.ui_language_label)).setText(settings.getLocalized("UI_language") + ":");
    ((TextView) findViewById(R.id.ui_language_value)).setText(settings.getLocalized("UI_language_long_" + settings.getGuiLanguage()));
    ((ImageView) findViewById(R.id.ui_show_logo)).setImageBitmap(settings.getReaderImage());

    ((TextView) findViewById(R.id.ui_exhibitor_box_header)).setText(settings.getLocalized("UI_exhibitor"));
    ((TextView) findViewById(R.id.ui_exhibitor_name)).setText(settings.getEventName());
    ((TextView) findViewById(R.id.ui_exhibitor_booth_label)).setText(settings.getLocalized("UI_booth") + ":");
    ((TextView) findViewById(R.id.ui_exhibitor_booth_value)).setText(settings.getEventBounds());
    ((TextView) findViewById(R.id.ui_exhibitor_program_label)).setText(settings.getLocalized("UI_program") + ":");
    ((TextView) findViewById(R.id.ui_exhibitor_program_value)).setText(settings.getProgramTitle(settings.getSelectedProgram()));

    ((TextView) findViewById(R.id.ui_not_activated_message)).setText(settings.getLocalized("UI_not_activated_message"));
    ((EditText) findViewById(R.id.ui_activation_code_edit)).setHint(settings.getLocalized("UI_activation_code_hint"));
    ((TextView) findViewById(R.id.ui_activate_button_text)).setText(settings.getLocalized("UI_activate_button_text"));
    ((TextView) findViewById(R.id.ui_activation_header)).setText(settings.getLocalized("UI_activation_header"));

    // Runs last so that its hiding and colouring override the texts and the layout defaults
    // applied above.
    applyStatusModifications();
  }

  @Override
  public boolean handleMessage(Message msg) {
    switch (msg.what) {
      case 30:
        UIUtil.updateNotificationBox(this);
        return true;
      case 95:
        UIUtil.toHome(this, isLocked);
        return true;
      case 50:
        String errorMsg = (String) msg.obj;
        if (errorMsg != null) {
          // The error text is split into at most three parts at "|": "Title|Msg|a|b" gives
          // "Title", "Msg" and "a|b", so the last part may itself contain pipes.
          String[] parts = errorMsg.split("\\|", 3);
          UIUtil.toErrorDialog(this, parts[0], parts[1], parts[2]);
        }
        return true;
      case 80:
        updateSyncIndicator();
        return true;
      default:
        return false;
    }
  }

  @Override
  public void onResume() {
    // Each return to the screen refreshes the scan button, the notifications and the indicator,
    // because they may have changed while away.
    super.onResume();
    UIUtil.updateScanButton(this);
    UIUtil.updateNotificationBox(this);
    updateSyncIndicator();
    UIUtil.probeDisplaySignature(this);
    // Clearing both counters stops a click series begun before leaving the screen from finishing
    // after the return.
    datacomClickCount = 0;
    logoClickCount = 0;
  }

  @Override
  public void onRequestPermissionsResult(int reqCode, String[] perm, int[] grants) {
    switch (reqCode) {
      case 2:
        // If request is cancelled, the result arrays are empty.
        if ((grants.length > 0) && (grants[0] == PackageManager.PERMISSION_GRANTED)) {
          CameraSettings.setUiReady(true);
          UIUtil.updateScanButton(this);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
          CameraSettings.setScanPaused(true);
          showNoCameraAlert(false);
        } else {
          // When no rationale will be shown, the decode-busy flag is set and the alert offers the
          // settings button. Coming back from settings (code 3) clears this flag and the
          // scan-paused flag again.
          CameraSettings.setDecodeBusy(true);
          showNoCameraAlert(true);
        }
        return;
      default:
    }
    super.onRequestPermissionsResult(reqCode, perm, grants);
  }

  /**
   * Marks the scanner UI as not ready and updates the scan button before any dialog or request, so
   * scanning can't start while the permission is missing. The explanation dialog appears only when
   * the scan-paused flag is not set and the system advises a rationale; otherwise the permission
   * is requested at once.
   */
  public void ensureCameraPermission() {
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      CameraSettings.setUiReady(false);
      UIUtil.updateScanButton(this);
      if (!CameraSettings.isScanPaused() &&
          ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
        Log.e(this.tag, "Explain need for camera permission");
        showNeedCameraAlert();
      } else {
        Log.e(this.tag, "Request camera permission now");
        requestCameraPermission();
      }
    } else {
      Log.e(this.tag, "Already granted camera");
      CameraSettings.setUiReady(true);
      UIUtil.updateScanButton(this);
    }
  }

  @Override
  protected void onActivityResult(int reqCode, int resultCode, Intent intent) {
    switch (reqCode) {
      case 3:
        if (checkCameraPermission()) {
          // With the permission granted, both flags set by the denial paths are cleared and the UI
          // is marked ready.
          CameraSettings.setDecodeBusy(false);
          CameraSettings.setScanPaused(false);
          CameraSettings.setUiReady(true);
          UIUtil.updateScanButton(this);
        }
        return;
      case 14:
        UIUtil.handleUIScan(this, reqCode, resultCode, intent);
        return;
      default:
        Log.e(tag, "Unknown requestCode:" + reqCode + " !!");
    }
  }

  public void toHome(View view) {
    UIUtil.toHome(this, isLocked);
  }

  public void toBrowse(View view) {
    UIUtil.toBrowse(this);
  }

  public void toHelp(View view) {
    UIUtil.toHelp(this, isLocked);
  }

  public void toSettings(View view) {
    UIUtil.toSettings(this);
  }

  public void startScan(View view) {
    UIUtil.toUIScanner(this, isLocked);
  }

  public void handleActivateButtonClick(View view) {
    Utils.logInfo(this.tag, "handleActivateButtonClick() called!");

    // Request activation if the code is not blank
    EditText activationCodeEdit = (EditText) findViewById(R.id.ui_activation_code_edit);
    String activationCode = activationCodeEdit.getText().toString();
    if (null != activationCode && !activationCode.isEmpty()) {
      String upperCode = activationCode.toUpperCase();
      String firstPart = "";
      // Normalize look-alike characters and regroup the code into dot-separated pairs
      String code = upperCode.replaceAll("[OQ]", "0").replaceAll("I", "1").replaceAll("\\.", "");
      // An odd length moves the first character in front of the pairs, where it joins the first
      // pair with no dot between them.
      if ((code.length() % 2) == 1) {
        firstPart = code.substring(0, 1);
        code = code.substring(1);
      }
      // The lookahead adds a dot after each pair except the final one. For example, "abcdeio"
      // becomes "ABCDE10", which has an odd length, so it splits into "A" plus "BCDE10" and shows
      // as "ABC.DE.10".
      String newCode = firstPart + code.replaceAll("(.{2})(?!$)", "$1.");
      if (!activationCode.equals(newCode)) {
        activationCodeEdit.setText(newCode);
      } else {
        newCode = activationCode;
      }

      HttpPoster httpPoster = HttpPoster.getInstance();
      // The dots are only for display: the request gets the code without them, "ABCDE10" in the
      // example above.
      httpPoster.requestActivation(newCode.replaceAll("\\.", ""));
    }
  }
}

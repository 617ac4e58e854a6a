/*
 * Builds the settings screen: radio-button tables for GUI language and database language, a yes/no
 * qualifier-forcing choice and a reactivation-code box, all labelled with localized strings from
 * `settings`. `onCreate` looks up the views, reads the current values from `settings`, builds one
 * row per language code and selects the current codes in each group. Logo taps and `startScan`
 * share `logoTapCount` and `firstLogoTapTime`: three taps within 3 seconds followed by the scan
 * button open development settings, and otherwise the scanner opens. `handleMessage` reacts to
 * messages forwarded by `BaseMessageHandler` while the activity is resumed.
 */
package com.calderex.leadscanner;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class UISettingsActivity extends UiMbr2Activity {
   Context context = this;
   String guiLanguage = null;
   String dbLanguage = null;
   private String guiLanguages[] = null;
   private String dbLanguages[] = null;
   private TextView guiLanguageLabel = null;
   private TextView dbLanguageExplanation = null;
   private TextView dbLanguageLabel = null;
   private TableRow dbLanguageExplanationRow = null;
   private TableRow dbLanguageRow = null;
   LanguageGroup guiLanguageSelector = null;
   LanguageGroup dbLanguageSelector = null;
   private TableLayout guiLanguageTable = null;
   private TableLayout dbLanguageTable = null;
   String qualifierForcing = null;
   LanguageGroup qualifierSelector = null;
   private UIRadioButton forceYesButton = null;
   private UIRadioButton forceNoButton = null;
   /**
    * Counts logo taps within the current 3-second window; `startScan` acts only when it is exactly
    * 3 and resets it to 0 otherwise.
    */
   private int logoTapCount = 0;
   /**
    * Uptime of the first tap in the current window; the window runs from this tap, not from the
    * latest one.
    */
   private long firstLogoTapTime = 0;

   /**
    * Created together with the activity and attached to the radio buttons in `onCreate`.
    */
   View.OnClickListener guiLanguageListener = new LanguageClickListener(this);
   View.OnClickListener dbLanguageListener = new DbLanguageClickListener(this);
   View.OnClickListener qualifierListener = new QualifierForcingClickListener(this);

   /**
    * For example, "de" becomes "de (" plus the localized value of key "UI_language_long_de" plus
    * ")".
    */
   private String formatLanguageLabel(String langCode) {
      return langCode + " (" + settings.getLocalized("UI_language_long_" + langCode) + ")";
   }

   /**
    * Needs the label fields assigned in `onCreate` first; `onCreate` calls this only after those
    * lookups.
    */
   final void applyLanguageLabels() {
      guiLanguageLabel.setText(settings.getLocalized("UI_gui_language") + ": ");
      dbLanguageExplanation.setText("\n" + settings.getLocalized("UI_db_language_explanation") + ": ");
      dbLanguageLabel.setText(settings.getLocalized("UI_db_language") + ": ");
   }

   final void applyQualifierLabels() {
      ((TextView) findViewById(R.id.ui_force_qualifiers_table_label_text)).setText(settings.getLocalized("UI_qualifier_forcing") + ": ");
      ((TextView) findViewById(R.id.ui_force_qualifiers_yes_text)).setText(settings.getLocalized("yes"));
      ((TextView) findViewById(R.id.ui_force_qualifiers_no_text)).setText(settings.getLocalized("no"));
   }

   /**
    * The reactivation message is built by `formatTranslation` with the raw show name as its only
    * argument.
    */
   final void applyReactivationLabels() {
      ((TextView) findViewById(R.id.ui_reactivation_header)).setText(settings.getLocalized("UI_reactivation_header") + ": ");
      ((TextView) findViewById(R.id.ui_reactivation_message)).setText(
         settings.formatTranslation("UI_reactivation_message", new String[]{settings.getShowNameRaw()}));
      ((EditText) findViewById(R.id.ui_reactivation_code_edit)).setHint(settings.getLocalized("UI_reactivation_code_hint"));
      ((Button) findViewById(R.id.ui_reactivate_button_text)).setText(settings.getLocalized("UI_reactivate_button_text"));
   }

   /**
    * The explanation row and the selector row are always shown or hidden together.
    */
   final void showDbLanguageRows() {
      dbLanguageExplanationRow.setVisibility(View.VISIBLE);
      dbLanguageRow.setVisibility(View.VISIBLE);
   }

   final void hideDbLanguageRows() {
      dbLanguageExplanationRow.setVisibility(View.GONE);
      dbLanguageRow.setVisibility(View.GONE);
   }

   /**
    * All sizes are applied in raw pixels (`COMPLEX_UNIT_PX`) from `DimensionLoader`, and both
    * tables get the same padding on all four sides; views are looked up here, so `setContentView`
    * must run first.
    */
   @Override
   protected void applyDimensions() {
      UIUtil.applyLayoutSizes(this);

      ((ScrollView) findViewById(R.id.ui_settings_scrollview)).setFadingEdgeLength((int) DimensionLoader.fadingEdgeLength);
      int padding = (int) DimensionLoader.settingsTablePadding;

      ((TableLayout) findViewById(R.id.ui_language_table)).setPadding(padding, padding, padding, padding);
      ((TextView) findViewById(R.id.ui_language_selector_label)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.languageTableLabelTextSize);

      ((TextView) findViewById(R.id.ui_database_language_explanation)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.languageTableDatabaseLanguageExplanationTextSize);
      ((TextView) findViewById(R.id.ui_database_language_selector_label)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.languageTableLabelTextSize);

      ((TextView) findViewById(R.id.ui_settings_separator1)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.settingsSeparatorTextSize);

      ((TableLayout) findViewById(R.id.ui_force_qualifiers_table_main)).setPadding(padding, padding, padding, padding);

      ((TextView) findViewById(R.id.ui_reactivation_header)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.languageTableLabelTextSize);
      ((TextView) findViewById(R.id.ui_reactivation_message)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.languageTableDatabaseLanguageExplanationTextSize);
      ((EditText) findViewById(R.id.ui_reactivation_code_edit)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.languageTableDatabaseLanguageExplanationTextSize);
      ((Button) findViewById(R.id.ui_reactivate_button_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.languageTableDatabaseLanguageExplanationTextSize);
   }

   /**
    * Taps at 0, 1000 and 2500 ms reach count 3 within the window and fall through to the default
    * log line. A second or third tap more than 3000 ms after the first restarts the window at
    * count 1. A fourth or later tap only logs, but the count keeps rising past 3, so `startScan`
    * no longer matches.
    */
   public void onLogoClick(View v) {
      Utils.logInfo(tag, "handleLogoClick() called!");
      long nowTime = SystemClock.uptimeMillis();
      logoTapCount++;

      switch (logoTapCount) {

         case 1:
            firstLogoTapTime = nowTime;
            break;

         case 2:
            if (nowTime - firstLogoTapTime > 3000) {
               logoTapCount = 1;
               firstLogoTapTime = nowTime;
            }
            break;
         case 3:
            if (nowTime - firstLogoTapTime > 3000) {
               logoTapCount = 1;
               firstLogoTapTime = nowTime;
               break;
            }

            // deliberate fall-through: 3rd tap

         default:
            Utils.logInfo(tag, "handleLogoClick() called 3 times within 3 seconds: arm scan button!");
            break;

      }
   }

   /**
    * `qualifierSelector` must already exist; `onCreate` builds it before calling this.
    */
   public void selectCurrentQualifier() {
      qualifierSelector.selectCode(settings.getQualifierForcing());
   }

   public void handleActivateButtonClick(View v) {
      Utils.logInfo(tag, "handleActivateButtonClick() called!");
      EditText reactivationCodeEdit = (EditText) findViewById(R.id.ui_reactivation_code_edit);
      String aCode = reactivationCodeEdit.getText().toString();
      String insertedCode = null;

      if ((aCode != null) && !aCode.isEmpty()) {
         String expandedCode = aCode.toUpperCase();

         //map look-alike letters to digits and strip the dots:
         expandedCode = expandedCode.replaceAll("[OQ]", "0").replaceAll("I", "1").replaceAll("\\.", "");
         String highOrder = "";

         if (expandedCode.length() % 2 == 1) { //odd length: keep the first character apart
            highOrder = expandedCode.substring(0, 1);
            expandedCode = expandedCode.substring(1);
         }

         //and insert dots between digit pairs before the last:
         expandedCode = highOrder + expandedCode.replaceAll("(.{2})(?!$)", "$1.");

         // The field is rewritten only when the grouped form differs from what was typed.
         if (!aCode.equals(expandedCode)) {
            //set the expanded version back to the EditText:
            reactivationCodeEdit.setText(expandedCode);
         }

         //finally remove the dots before requesting the activation:
         insertedCode = expandedCode.replaceAll("\\.", "");
         HttpPoster.getInstance().requestActivation(insertedCode);
      }
   }

   /**
    * Called for each message `BaseMessageHandler` forwards while this activity is registered
    * (`onResume` to `onPause`). It returns true for 30, 50 and 95, and that result only affects
    * `BaseMessageHandler`'s logging.
    */
   @Override
   public boolean handleMessage(Message m) { // to be called by Application.mBaseMessageHandler
      boolean handled;

      handled = false;
      switch (m.what) {

         case 30: // notifications changed
            UIUtil.updateNotificationBox(this);
            handled = true;
            break;

         case 50: // error dialog: three texts separated by '|'
            String text = (String) m.obj;
            if (text != null) {
               // The limit of 3 keeps any further '|' in the last text, so "A|B|C|D" gives "A",
               // "B" and "C|D". The object must contain at least two '|', or indexing `texts[1]`
               // or `texts[2]` throws; `BaseMessageHandler` catches and logs that.
               String texts[] = text.split("\\|", 3);
               UIUtil.toErrorDialog(this, texts[0], texts[1], texts[2]);
            }
            handled = true;
            break;

         case 95:
            // A configuration update leaves this screen for home.
            UIUtil.toHome(this, false);

            handled = true;
            break;

         default:
            break;

      }
      return (handled);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {

      // Only request code 14 is routed to the scan result handling; any other code is logged as
      // unknown.
      switch (requestCode) {
         case 14:
            UIUtil.handleUIScan(this, requestCode, resultCode, data);
            break;

         default:
            Log.e(tag, "Unknown requestCode:" + requestCode + " !!");
            break;
      }
   }

   @Override
   public void onBackPressed() {
      // Replaces the base class behaviour, which ignores back on every screen but
      // `UIHomeActivity`; here back always goes home.
      UIUtil.toHome(this, false);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // `super.onCreate` sets `settings` and the locale, and `setContentView` must precede every
      // `findViewById` below.
      super.onCreate(savedInstanceState);
      setContentView(R.layout.ui_settings);

      UIUtil.applyMainButtonText(this);
      applyDimensions();
      UIUtil.updateScanButton(this);

      guiLanguageTable = (TableLayout) findViewById(R.id.ui_gui_language_selection_table);
      dbLanguageTable = (TableLayout) findViewById(R.id.ui_db_language_selection_table);
      dbLanguageExplanationRow = (TableRow) findViewById(R.id.ui_database_language_explanation_row);
      dbLanguageRow = (TableRow) findViewById(R.id.ui_database_language_row);
      guiLanguageLabel = (TextView) findViewById(R.id.ui_language_selector_label);
      dbLanguageExplanation = (TextView) findViewById(R.id.ui_database_language_explanation);
      dbLanguageLabel = (TextView) findViewById(R.id.ui_database_language_selector_label);

      guiLanguage = settings.getGuiLanguage();
      dbLanguage = settings.getDatabaseLanguage();
      guiLanguages = settings.getGuiLanguages();
      dbLanguages = settings.getDatabaseLanguages();
      qualifierForcing = settings.getQualifierForcing();

      // qualifier forcing, help and browse are only offered once the configuration is complete
      if (settings.getConfigState() != ConfigState.CONFIG_COMPLETE) {
         ((TableLayout) findViewById(R.id.ui_force_qualifiers_table_main)).setVisibility(View.GONE);
         ((Button) findViewById(R.id.ui_help_button)).setVisibility(View.INVISIBLE);
         ((Button) findViewById(R.id.ui_browse_button)).setVisibility(View.INVISIBLE);
      }
      applyQualifierLabels();
      applyLanguageLabels();

      // Every radio button on this screen uses the same diameter, border width and padding.
      final float diam = DimensionLoader.radiobuttonSize;
      final float thick = DimensionLoader.radiobuttonBorderWidth;
      final float pad = DimensionLoader.radiobuttonPadding;
      final int intPad = (int) DimensionLoader.settingsTablePadding;

      // do gui language table:
      if (guiLanguages != null) {
         guiLanguageSelector = new LanguageGroup(this, "");
         for (String langCode : guiLanguages) {
            TableRow row = new TableRow(this);
            TextView label = new TextView(this);
            label.setTextColor(BaseApplication.getColorCompat(this, R.color.language_text));
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.languageTextSize);
            UIRadioButton button = new UIRadioButton(this, diam, thick, pad, pad, pad, pad);
            guiLanguageSelector.addOption(button, langCode);
            label.setPadding(intPad, 0, intPad, 0);
            label.setText(formatLanguageLabel(langCode));
            row.addView(label);
            button.setOnClickListener(guiLanguageListener);
            row.addView(button);
            row.setBaselineAligned(false);
            row.setGravity(Gravity.CENTER_VERTICAL);
            guiLanguageTable.addView(row);
         }
         // Marks the row whose code matches the current GUI language.
         guiLanguageSelector.selectCode(guiLanguage);
      }

      // do database language table:
      if (dbLanguages != null) {
         dbLanguageSelector = new LanguageGroup(this, "");
         for (String langCode : dbLanguages) {
            TableRow row = new TableRow(this);
            TextView label = new TextView(this);
            label.setTextColor(BaseApplication.getColorCompat(this, R.color.language_text));
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.languageTextSize);
            UIRadioButton button = new UIRadioButton(this, diam, thick, pad, pad, pad, pad);
            dbLanguageSelector.addOption(button, langCode);
            label.setPadding(intPad, 0, intPad, 0);
            label.setText(formatLanguageLabel(langCode));
            row.addView(label);
            button.setOnClickListener(dbLanguageListener);
            row.addView(button);
            row.setBaselineAligned(false);
            row.setGravity(Gravity.CENTER_VERTICAL);
            dbLanguageTable.addView(row);
         }
         dbLanguageSelector.selectCode(dbLanguage);
      }

      // the database language rows are only shown when it differs from the gui language
      if (guiLanguage != null && guiLanguage.equals(dbLanguage)) {
         hideDbLanguageRows();
      } else {
         showDbLanguageRows();
      }
      applyQualifierLabels();

      // do qualifier forcing table:
      qualifierSelector = new LanguageGroup(this, "");
      forceYesButton = new UIRadioButton(this, diam, thick, pad, pad, pad, pad);
      forceNoButton = new UIRadioButton(this, diam, thick, pad, pad, pad, pad);
      ((TableRow) findViewById(R.id.ui_force_qualifiers_yes_row)).addView(forceYesButton);
      ((TableRow) findViewById(R.id.ui_force_qualifiers_no_row)).addView(forceNoButton);
      qualifierSelector.addOption(forceYesButton, "yes");
      qualifierSelector.addOption(forceNoButton, "no");
      forceYesButton.setOnClickListener(qualifierListener);
      forceNoButton.setOnClickListener(qualifierListener);
      ((TextView) findViewById(R.id.ui_force_qualifiers_table_label_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.languageTableLabelTextSize);
      TextView yesText = (TextView) findViewById(R.id.ui_force_qualifiers_yes_text);
      yesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.languageTextSize);
      yesText.setPadding(intPad, 0, intPad, 0);
      TextView noText = (TextView) findViewById(R.id.ui_force_qualifiers_no_text);
      noText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionLoader.languageTextSize);
      noText.setPadding(intPad, 0, intPad, 0);
      selectCurrentQualifier();

      ConfigState configState = settings.getConfigState();
      // The reactivation box is made visible only for a complete configuration; otherwise it keeps
      // its layout visibility.
      if (ConfigState.CONFIG_COMPLETE.equals(configState)) {
         ((LinearLayout) findViewById(R.id.ui_reactivation_box)).setVisibility(View.VISIBLE);
      }
      applyReactivationLabels();
      ((TextView) findViewById(R.id.ui_marvel_logo)).setOnClickListener(new SettingsClickListener(this));
   }

   @Override
   public void onResume() {
      // `super.onResume` registers this activity for forwarded messages, then the notification box
      // is refreshed so that changes made while paused appear.
      super.onResume();
      UIUtil.updateNotificationBox(this);
   }

   public void startScan(View view) {
      long nowTime = SystemClock.uptimeMillis();
      // With three logo taps starting at 0 ms, a scan press at 2900 ms opens development settings,
      // while one at 3100 ms resets the count and opens the scanner.
      if ((logoTapCount == 3) && (nowTime - firstLogoTapTime <= 3000)) {
         Utils.logInfo(tag, "startScan() after 3x Logo + Scan within 3 seconds");
         UIUtil.toDevelopmentSettings(this);
      } else {
         logoTapCount = 0;
         UIUtil.toUIScanner(this, false);
      }
   }

   public void toBrowse(View view) {
      UIUtil.toBrowse(this);
   }

   public void toHelp(View view) {
      UIUtil.toHelp(this, false);
   }
   public void toHome(View view) {
      UIUtil.toHome(this, false);
   }
}

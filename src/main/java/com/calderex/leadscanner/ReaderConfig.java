/*
 * Loads and queries a reader's configuration. Numbered group files in baseDir (group_0.cfg to
 * group_9.cfg) hold lines shaped "<group><A|V>:<key>[:sub...]|<value>", which parseConfigLine
 * turns into flat string settings, string arrays, field limits and language choices, and for group
 * 5 into base64-decoded files on disk. loadConfiguration reads the ten groups and then calls
 * evaluateConfigurationState, which derives field types, field-to-column maps and locales, plus an
 * overall ConfigState based on which groups arrived. Parsing only adds or overwrites entries, so
 * reset() must precede a fresh load. The getters build composite keys such as
 * "PRSA:<interest>:<idx>" over the same maps, while the save methods rewrite group 9 and a
 * separate group_F.cfg holds free key=value device settings.
 */
package com.calderex.leadscanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReaderConfig {
    private static final String logTag = ReaderConfig.class.getSimpleName();
    /**
     * Directory that holds the group_<hex>.cfg files and the resources subdirectory; every file
     * path in this class is built under it.
     */
    private String baseDir = "";
    /**
     * Result of the last evaluateConfigurationState() run; it stays CONFIG_INVALID until that
     * runs, and reset() leaves it untouched.
     */
    ConfigState configState = ConfigState.CONFIG_INVALID;
    /**
     * Flat key-to-string map: every V line under its full key (e.g. "DMFL:company"), translations
     * under "<id>:<LANG>", and the "PRSB:<sub>:<entry>" reverse lookups derived from PRSP lines.
     */
    private Map settings;
    /**
     * A-line values split on '|', stored under the full key; an empty value is stored as null, so
     * getArray() then answers null exactly as for an absent key.
     */
    private Map arrayItems;
    /**
     * Ordered field names from the DMEF line; position n is tied to scan column n+5 when
     * evaluateConfigurationState() runs.
     */
    private String[] enabledFields;
    /**
     * Field name to the numeric limit from DMFL lines; after evaluation, dict and set fields hold
     * the markers -10001 and -10002 instead, which getFieldType() recognises.
     */
    private Map fieldLimits;
    /**
     * Bounds from DMNB and DMNE lines; each is 0 when absent or when its text doesn't parse.
     */
    private int numberStart;
    private int numberEnd;
    private String[] dictFields;
    private String[] setFields;
    private String[] freeStringFields;
    /**
     * Four lookups between enabled field names, their positions and scan column names, filled only
     * by evaluateConfigurationState() and emptied only by reset().
     */
    private Map nameToValue;
    private Map valueToName;
    private Map nameToIndex;
    private Map indexToName;
    /**
     * Insertion-ordered keys of translations and of group 4 V lines, each listed once however
     * often it is stored.
     */
    private List settingKeys;
    /**
     * Group numbers that parsed completely versus those not yet read; reset() seeds missingGroups
     * with 0..9, and each successful group read moves its number across.
     */
    private List availableGroups;
    private List missingGroups;
    /**
     * Offered languages, replaced wholesale by PFDL and TRGL array lines; the selected codes come
     * from USDL and USGL lines, or from reset() matching the app language.
     */
    private String[] databaseLanguages;
    private String databaseLanguage;
    private String[] guiLanguages;
    private String guiLanguage;
    /**
     * Holds "yes" or "no": a USQF line sets "no" only for the exact value "no", and anything else
     * becomes "yes".
     */
    private String qualifierForcing;
    /**
     * Upper-case language code to a Locale without country or variant; filled only in
     * evaluateConfigurationState() and read by formatDate().
     */
    private Map localesByLanguage;
    /**
     * Selected program number from a USPR line, or else the first PRGS entry chosen during
     * evaluation.
     */
    private String program;
    /**
     * Content hash per group 0..9, set by readConfigGroupFromString(); a slot stays null until its
     * group is read. loadConfiguration() hashes slots 0..6 into configChecksum.
     */
    private String[] groupContents;
    private String configChecksum;

    @Override
    public String toString() {
        // Only the array settings are rendered, as JSON via Utils.mapToJson; scalar settings and
        // translations are left out.
        StringBuilder sb = new StringBuilder(4000);
        sb.append("{");
        sb.append(",mArraySettings:").append(Utils.mapToJson(arrayItems));
        return sb.append("}").toString();
    }

    // Line format: <group><A|V>:<key>[:<sub>...]|<value>
    static final Pattern configLinePattern = Pattern.compile("^(\\d+)([AV]):(([^:\\|]+)((:([^:\\|]+))(:([^:\\|]+))*)*)\\|(.*)$");

    public ReaderConfig(String base) {
        baseDir = base;
        settings = new HashMap(800);
        arrayItems = new HashMap(100);
        enabledFields = null;
        fieldLimits = new HashMap(40);
        numberStart = 0;
        numberEnd = 0;
        dictFields = null;
        setFields = null;
        freeStringFields = null;
        nameToValue = new HashMap();
        valueToName = new HashMap();
        nameToIndex = new HashMap();
        indexToName = new HashMap();
        settingKeys = new ArrayList();
        availableGroups = new ArrayList(10);
        missingGroups = new ArrayList(10);
        databaseLanguages = new String[]{"EN", "NL"};
        databaseLanguage = "EN";
        guiLanguages = new String[]{"EN", "NL"};
        guiLanguage = "EN";
        qualifierForcing = "yes";
        localesByLanguage = new HashMap();
        program = null;
        groupContents = new String[10];
        configChecksum = null;
        // reset() rebuilds most of the fields set above and asks BaseApplication.getInstance() for
        // the app language, so the application object must exist before a ReaderConfig is built.
        reset();
    }

    /**
     * Stores under "<id>:<LANG>" with the language code upper-cased, the key shape getLocalized()
     * and formatTranslation() look up with guiLanguage; e.g. ("UI_home_button", "nl", "Home")
     * lands at "UI_home_button:NL". Storing the same key again overwrites the value but adds no
     * second entry to settingKeys.
     */
    private void putTranslation(String id, String langCode, String value) {
        String key = id + ":" + langCode.toUpperCase();
        settings.put(key, value);
        if (!settingKeys.contains(key)) {
            settingKeys.add(key);
        }
    }

    /**
     * A null key returns the default without consulting the map.
     */
    private String getSetting(String key, String defaultValue) {
        return (key != null && settings.containsKey(key)) ? (String) settings.get(key) : defaultValue;
    }

    /**
     * Text that doesn't parse also falls back to the default, so callers can't tell an absent
     * value from a malformed one; e.g. "12a" stored under SHNI reads as the default 0.
     */
    private int getIntSetting(String key, int defaultValue) {
        String src = getSetting(key, null);
        int dst = defaultValue;
        if (src != null) {
            try {
                dst = Integer.parseInt(src);
            } catch (NumberFormatException ex) {
                // keep the default value
            }
        }
        return dst;
    }

    /**
     * Returns false for a line that doesn't match the pattern or a group 5 resource that can't be
     * written; readConfigGroupFromString() then abandons the group, though settings stored from
     * its earlier lines remain.
     */
    private boolean parseConfigLine(String line) {
        boolean result;
        Matcher m = configLinePattern.matcher(line);
        if (m.find()) {
            // For "4A:PRSP:12:3|5|6" the groups give group 4, type "A", fullKey "PRSP:12:3",
            // keyCode "PRSP", subKey "12" (the first segment after the code), final_index "3" (the
            // last segment) and final_value "5|6". Keys can't contain ':' or '|', so the first '|'
            // ends the key and later ones belong to the value.
            String groupStr = m.group(1);
            int group = Integer.valueOf(groupStr);
            String type = m.group(2);
            String fullKey = m.group(3);
            String keyCode = m.group(4);
            String subKey = m.group(7);
            String final_index = m.group(9);
            String final_value = m.group(10);
            // matches() must cover the whole string, and these codes hold no regex metacharacters,
            // so each test acts as an exact string comparison.
            if (type.matches("A")) {
                String[] values = null;
                // An empty value yields null rather than an empty array, both for the dedicated
                // fields below and for arrayItems.
                if (!final_value.isEmpty()) {
                    values = final_value.split("\\|");
                }

                // Each dedicated array replaces the previous one outright; an empty TRGL or PFDL
                // line leaves the language list null, which evaluateConfigurationState() checks
                // for.
                if (keyCode.matches("DMEF")) {
                    enabledFields = values;
                } else if (keyCode.matches("DMDS")) {
                    dictFields = values;
                } else if (keyCode.matches("DMSS")) {
                    setFields = values;
                } else if (keyCode.matches("DMSF")) {
                    freeStringFields = values;
                } else if (keyCode.matches("TRGL")) {
                    guiLanguages = values;
                } else if (keyCode.matches("PFDL")) {
                    databaseLanguages = values;
                } else if (keyCode.matches("PRSP") && values != null) {
                    arrayItems.put(fullKey, values);
                    String[] prsbSettingKeys = values;
                    int count = values.length;

                    for (int i = 0; i < count; ++i) {
                        String prsbSettingKey = prsbSettingKeys[i];
                        settings.put("PRSB:" + subKey + ":" + prsbSettingKey, final_index);
                    }
                }

                // Every A line, the dedicated codes above included, is also kept in arrayItems
                // under its full key.
                arrayItems.put(fullKey, values);
                result = true;
            } else if (type.matches("V")) {
                int limit;
                // "0V:DMFL:company|40" stores a limit of 40 for field "company".
                // evaluateConfigurationState() later replaces the limits of dict and set fields
                // with markers.
                if (keyCode.matches("DMFL")) {
                    try {
                        limit = Integer.parseInt(final_value);
                        fieldLimits.put(subKey, limit);
                    } catch (NumberFormatException ex) {
                        fieldLimits.put(subKey, 0);
                    }
                } else if (keyCode.matches("DMNB")) {
                    // Unparseable text resets the bound to 0 instead of keeping an earlier value.
                    try {
                        numberStart = Integer.parseInt(final_value);
                    } catch (NumberFormatException ex) {
                        numberStart = 0;
                    }
                } else if (keyCode.matches("DMNE")) {
                    try {
                        numberEnd = Integer.parseInt(final_value);
                    } catch (NumberFormatException ex) {
                        numberEnd = 0;
                    }
                } else if (keyCode.matches("USGL")) {
                    // The code is taken verbatim and is not checked against guiLanguages;
                    // saveQualifierForcing() is where that check happens later.
                    guiLanguage = final_value;
                    Utils.logInfo(logTag, "Read reader GUI language '" + guiLanguage + "' from config.");
                } else if (keyCode.matches("USDL")) {
                    databaseLanguage = final_value;
                    Utils.logInfo(logTag, "Read reader database language '" + databaseLanguage + "' from config.");
                } else if (keyCode.matches("USQF")) {
                    if (final_value.equals("no")) {
                        qualifierForcing = "no";
                    } else {
                        qualifierForcing = "yes";
                    }

                    Utils.logInfo(logTag, "Read qualifier forcing '" + qualifierForcing + "' from config.");
                } else if (keyCode.matches("USPR")) {
                    program = final_value;
                }

                // Every V line, the special codes above included, is also stored under its full
                // key, so the getters can reach it through getSetting().
                settings.put(fullKey, final_value);
                // Only group 4 value keys are tracked in settingKeys, next to the translation
                // keys.
                if ("4".equals(groupStr) && !settingKeys.contains(fullKey)) {
                    settingKeys.add(fullKey);
                }

                // Group 5 lines carry files: the key code is the file name under
                // <baseDir>/resources and the value is base64 content, decoded and written over
                // any existing file of that name.
                if (group == 5) { // RESOURCE GROUP
                    File resourceDir = new File(baseDir + "/resources");
                    if (!resourceDir.isDirectory()) {
                        if (!resourceDir.mkdirs()) {
                            Log.e(logTag, "Can't create directory '" + resourceDir.getAbsolutePath() + "'.");
                            return false;
                        }
                    }
                    File f = new File(resourceDir, keyCode);
                    // Canonical paths resolve "..", so a name such as "../x" that would land
                    // outside the resources directory is refused, and the line fails.
                    if (!isInsideDirectory(resourceDir, f)) {
                        Log.e(logTag, "readConfigItemFromString(): Resource name '" + keyCode + "' is outside '" + resourceDir.getAbsolutePath() + "'.");
                        return false;
                    }
                    try (FileOutputStream oFile = new FileOutputStream(f)) {
                        byte[] decoded = Base64.decode(final_value, Base64.DEFAULT);
                        oFile.write(decoded);
                    } catch (FileNotFoundException e) {
                        Log.e(logTag, "readConfigItemFromString(): Could not write file '" + f.getAbsolutePath() + "'" );
                        return false;
                    } catch (IOException e) {
                        Log.e(logTag, "readConfigItemFromString(): Exception writing file '" + f.getAbsolutePath() + "': " + e);
                        return false;
                    }
                    Utils.logInfo(logTag, "Wrote resource file '" + keyCode + "' to '" + f.getAbsolutePath() + "'.");
                }

                result = true;
            } else {
                Log.w("readConfigItemFromStrng", "Unhandled: " + m.group(0) + " => " + final_value);
                result = false;
            }
        } else {
            String s = "Config line '" + line + "' did NOT match '" + configLinePattern.pattern();
            Log.w(logTag, s);
            result = false;
        }

        return result;
    }


    /**
     * Compares canonical paths with a separator appended to the base, so "/a/resources" does not
     * accept "/a/resources2/f"; the directory itself is rejected too. An IOException while
     * canonicalising counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Null both for an absent key and for an A line whose value was empty.
     */
    private String[] getArray(String key) {
        return arrayItems.containsKey(key) ? (String[]) arrayItems.get(key) : null;
    }

    /**
     * Converts through Utils.stringArrayToIntArray and returns null when the key is absent or that
     * conversion yields null.
     */
    private int[] getIntArray(String key) {
        if (arrayItems.containsKey(key)) {
            int[] values = Utils.stringArrayToIntArray((String[]) arrayItems.get(key));
            if (values != null) {
                return values;
            }
        }

        return null;
    }

    /**
     * Searches <baseDir>/resources for lower-cased names in this order: "<lang>_<sub>_<name>" and
     * "<sub>_<name>" (only with a sub-show), then "<lang>_<name>", then "<name>". With guiLanguage
     * "NL", sub-show "B" and name "Logo.png" it tries nl_b_logo.png, b_logo.png, nl_logo.png and
     * logo.png. Group 5 writes files under the key code as given, so only lower-case names can be
     * found here.
     */
    private Bitmap getImageResource(String name) {
        Bitmap result = null;
        if (name != null) {
            String sub_show = getSubShow();
            File resourceDir = new File(baseDir + "/resources");
            File resourceFile = null;
            if (sub_show != null) {
                resourceFile = new File(resourceDir, (guiLanguage + "_" + sub_show + "_" + name).toLowerCase());
                if (!resourceFile.exists()) {
                    resourceFile = new File(resourceDir, (sub_show + "_" + name).toLowerCase());
                }
            }
            // Also reached when the sub-show candidates were tried and not found, so the
            // language-only and bare names are the final fallbacks.
            if (resourceFile == null || !resourceFile.exists()) {
                resourceFile = new File(resourceDir, (guiLanguage + "_" + name).toLowerCase());
                if (resourceFile == null || !resourceFile.exists()) {
                    resourceFile = new File(resourceDir, name.toLowerCase());
                }
            }
            if (resourceFile != null && resourceFile.exists()) {
                // BitmapFactory.decodeFile returns null for a file it can't decode, so a found but
                // unreadable file also yields null.
                result = BitmapFactory.decodeFile(resourceFile.getAbsolutePath());
            } else {
                Log.e(logTag, "Resource not found in getImageResource(" + name + "). Sub_show=" + sub_show + ". Language=" + guiLanguage);
            }
        }
        return result;
    }

    private String getHtmlResource(String name) {
        String result = null;
        if (name != null) {
            String sub_show = getSubShow();
            File resourceDir = new File(baseDir + "/resources");
            File resourceFile = null;
            if (sub_show != null) {
                resourceFile = new File(resourceDir, (guiLanguage + "_" + sub_show + "_" + name).toLowerCase());
                if (!resourceFile.exists()) {
                    resourceFile = new File(resourceDir, (sub_show + "_" + name).toLowerCase());
                }
            }
            if (resourceFile == null || !resourceFile.exists()) {
                resourceFile = new File(resourceDir, (guiLanguage + "_" + name).toLowerCase());
                if (resourceFile == null || !resourceFile.exists()) {
                    resourceFile = new File(resourceDir, name.toLowerCase());
                }
            }
            if (resourceFile != null && resourceFile.exists()) {
                result = "file://" + resourceFile.getAbsolutePath();
            } else {
                Log.e(logTag, "Resource not found in getHtmlResource(" + name + "). Sub_show=" + sub_show + ". Language=" + guiLanguage);
            }
        }
        return result;
    }

    public boolean hasDeviceSettings() {
        // Device settings live in group 15, which "%X" names group_F.cfg; loadConfiguration()
        // reads only groups 0..9, so this file never passes through parseConfigLine().
        File f = new File(baseDir, String.format("group_%X.cfg", 15));
        return f.exists();
    }

    public boolean eraseDeviceSettings() {
        boolean result = false;
        File f = new File(baseDir, String.format("group_%X.cfg", 15));
        // canRead() is checked first, so an unreadable file is reported as not erased without any
        // delete attempt.
        if (f.canRead() && f.delete()) {
            result = true;
            Utils.logWarning("erasePrivateFile", "Erased file '" + f.getAbsolutePath() + "' from private storage.");
        }

        return result;
    }

    /**
     * Returns null both when the file is absent and when reading fails, otherwise a map that may
     * be empty.
     */
    public HashMap readDeviceSettings() {
        HashMap deviceSettings = null;
        File f = new File(baseDir, String.format("group_%X.cfg", 15));

        try {
            if (f.exists()) {
                HashMap readSettings = new HashMap(32);
                BufferedReader in = null;

                try {
                    in = new BufferedReader(new FileReader(f));
                    String line = null;
                    // A key must start with a letter and be at least two characters long. Key
                    // characters exclude '=', so the first '=' splits the pair and the rest of the
                    // line is the value: "host=a=b" gives host -> "a=b", while "a=1" is skipped.
                    // find() is unanchored, so text before a valid key is ignored.
                    Pattern r_settings = Pattern.compile("([a-zA-Z][-_a-zA-Z0-9]+)=(.*)");

                    while ((line = in.readLine()) != null) {
                        Matcher matcher = r_settings.matcher(line);
                        if (matcher.find()) {
                            Utils.logInfo(logTag, String.format("Read setting: '%s' = '%s'", matcher.group(1), matcher.group(2)));
                            // A key repeated in the file keeps the value from its last line.
                            readSettings.put(matcher.group(1), matcher.group(2));
                        }
                    }
                } finally {
                    if (in != null)
                        in.close();
                }

                Utils.logWarning(logTag, "Read device settings from file " + f.getAbsolutePath() + ".");
                deviceSettings = readSettings;
            } else {
                Log.e(logTag, "Device settings file " + f.getAbsolutePath() + " does not exist!");
                deviceSettings = null;
            }
        } catch (IOException ex) {
            Log.e(logTag, "Could not read device settings from file " + f.getAbsolutePath());
        }

        return deviceSettings;
    }

    public String getQualifierForcing() {
        return qualifierForcing;
    }

    public int getNumberEnd() {
        return numberEnd;
    }

    public String[] getFreeStringFields() {
        return freeStringFields;
    }

    /**
     * RESL names the image resource; when it is unset, null is passed on and getImageResource()
     * returns null without touching the disk.
     */
    public Bitmap getReaderImage() {
        String image = getSetting("RESL", null);
        return getImageResource(image);
    }

    public String getReaderHtml() {
        String html = getSetting("REHE", null);
        return getHtmlResource(html);
    }

    public String getConfigChecksum() {
        return configChecksum;
    }

    /**
     * Returns the live array rather than a copy, so changes made by a caller show up in later
     * reads and in the checksum input.
     */
    public String[] getGroupContents() {
        return groupContents;
    }

    /**
     * Built-in English and Dutch UI strings, loaded by reset() before any group is read, so a
     * config V line with the same "<id>:<LANG>" key overwrites one. "$1$" in a text is a
     * placeholder that formatTranslation() fills.
     */
    public void loadDefaultTranslations() {
        putTranslation("UI_error_dialog_title", "EN", "Error!");
        putTranslation("UI_error_dialog_unknown", "EN", "Unknown error! ;-(");
        putTranslation("UI_home_button", "EN", "Home");
        putTranslation("UI_settings_header", "EN", "Settings");
        putTranslation("UI_language", "EN", "Language");
        putTranslation("UI_settings_change_button", "EN", "Change");
        putTranslation("UI_language_long_EN", "EN", "English");
        putTranslation("UI_language_long_NL", "EN", "Nederlands");
        putTranslation("UI_gui_language", "EN", "Device language");
        putTranslation("UI_help_button", "EN", "Help");
        putTranslation("UI_browse_button", "EN", "Browse");
        putTranslation("UI_scan_button", "EN", "Scan");
        putTranslation("UI_scan_was_cancelled", "EN", "Scan was cancelled!");
        putTranslation("UI_scan_timed_out", "EN", "Scan timed out!");
        putTranslation("UI_not_activated_message", "EN", "This LeadScanner app has not been activated yet!\n\nPlease enter your activation code and press 'Activate'.");
        putTranslation("UI_activation_code_hint", "EN", "Enter activation code");
        putTranslation("UI_activate_button_text", "EN", "Activate");
        putTranslation("UI_reactivation_header", "EN", "Activate App for another event");
        putTranslation("UI_reactivation_message", "EN", "This LeadScanner app has been activated for '$1$'. If you wish to activate this app for another event, enter the new activation code and press 'Activate'.\n\nPlease note: Activating another event will erase all data from your current event! Activation codes can only be used once.");
        putTranslation("UI_reactivation_code_hint", "EN", "Enter activation code");
        putTranslation("UI_reactivate_button_text", "EN", "Activate");
        putTranslation("UI_visitor_scans_not_possible", "EN", "Scanning of visitor badges is not possible!");
        putTranslation("UI_dialog_ignore_button_text", "EN", "Ignore for now");
        putTranslation("UI_dialog_update_now_button_text", "EN", "Upgrade now");
        putTranslation("UI_activation_header", "EN", "Device activation");
        putTranslation("UI_scan_could_not_be_decoded", "EN", "Scan could not be decoded!");
        putTranslation("-", "EN", "");
        putTranslation("UI_dialog_ok", "EN", "OK");
        putTranslation("UI_fix_camera_perm", "EN", "FIX");
        putTranslation("UI_need_camera", "EN", "In order to be able to scan QR codes this app needs your permission to access the camera");
        putTranslation("UI_need_camera_title", "EN", "Camera access");
        putTranslation("UI_no_camera", "EN", "This app does not have access to the camera which is needed to scan QR codes. As a result the Scan button will remain disabled");
        putTranslation("UI_no_camera_title", "EN", "No camera access");

        putTranslation("UI_error_dialog_title", "NL", "Fout!");
        putTranslation("UI_error_dialog_unknown", "NL", "Onbekende fout! ;-(");
        putTranslation("UI_home_button", "NL", "Home");
        putTranslation("UI_settings_header", "NL", "Instellingen");
        putTranslation("UI_language", "NL", "Taal");
        putTranslation("UI_settings_change_button", "NL", "Aanpassen");
        putTranslation("UI_language_long_EN", "NL", "English");
        putTranslation("UI_language_long_NL", "NL", "Nederlands");
        putTranslation("UI_gui_language", "NL", "Taal");
        putTranslation("UI_help_button", "NL", "Help");
        putTranslation("UI_browse_button", "NL", "Bladeren");
        putTranslation("UI_scan_button", "NL", "Scan");
        putTranslation("UI_scan_was_cancelled", "NL", "Scan is afgebroken!");
        putTranslation("UI_scan_timed_out", "NL", "Scan is afgebroken!");
        putTranslation("UI_not_activated_message", "NL", "Deze LeadScanner app is nog niet geactiveerd!\n\nVoer uw activatiecode in en druk daarna op de 'Activeer'.");
        putTranslation("UI_activation_code_hint", "NL", "Vul activatie code in");
        putTranslation("UI_activate_button_text", "NL", "Activeer");
        putTranslation("UI_reactivation_header", "NL", "Activeer een ander event");
        putTranslation("UI_reactivation_message", "NL", "Deze LeadScanner app is geactiveerd voor '$1$'. Als u de app wilt activeren voor een ander event, voer dan uw nieuwe activatie code in en druk op 'Activeer'.\n\nLet op: Het activeren van een ander event wist alle data van het huidige event! Gebruikte activatie codes kunnen niet nogmaals gebruikt worden.");
        putTranslation("UI_reactivation_code_hint", "NL", "Vul activatie code in");
        putTranslation("UI_reactivate_button_text", "NL", "Activeer");
        putTranslation("UI_visitor_scans_not_possible", "NL", "Scannen van bezoekersbadges is niet mogelijk!");
        putTranslation("UI_dialog_ignore_button_text", "NL", "Tijdelijk negeren");
        putTranslation("UI_dialog_update_now_button_text", "NL", "Nu updaten");
        putTranslation("UI_activation_header", "NL", "Apparaat activatie");
        putTranslation("UI_scan_could_not_be_decoded", "NL", "Scan kan niet gedecodeerd worden!");
        putTranslation("-", "NL", "");
        putTranslation("UI_dialog_ok", "NL", "OK");
        putTranslation("UI_fix_camera_perm", "NL", "HERSTEL");
        putTranslation("UI_need_camera", "NL", "Om QR codes te kunnen scannen heeft deze app uw toestemming nodig voor toegang tot de camera");
        putTranslation("UI_need_camera_title", "NL", "Camera toegang");
        putTranslation("UI_no_camera", "NL", "Deze app heeft geen toegang tot de camera welke nodig is voor het scannen van QR codes. Het gevolg is dat de Scan button niet zal werken");
        putTranslation("UI_no_camera_title", "NL", "Geen camera toegang");

        // errorMessages is read as consecutive triples of id, English text and Dutch text, so its
        // length must be a multiple of three.
        for (int i = 0; i < HttpPoster.errorMessages.length; i += 3) {
            putTranslation(HttpPoster.errorMessages[i], "EN", HttpPoster.errorMessages[i + 1]);
            putTranslation(HttpPoster.errorMessages[i], "NL", HttpPoster.errorMessages[i + 2]);
        }
    }

    /**
     * -1 when the field isn't in the enabled list or evaluateConfigurationState() hasn't run yet.
     */
    public int getNameIndex(String name) {
        return nameToIndex.containsKey(name) ? ((Integer) nameToIndex.get(name)).intValue() : -1;
    }

    /**
     * Reads the reverse entry built from PRSP lines: interest is the PRSP sub-key, idx one of the
     * listed entries, and the result is that line's last key segment. Returns -1 when absent or
     * non-numeric.
     */
    public int getPrsbValue(String interest, int idx) {
        return getIntSetting("PRSB:" + interest + ":" + Integer.toString(idx), -1);
    }


    public String formatDate(long ms) {
        return formatDate(ms, null);
    }


    /**
     * A negative ms means the current time from the application clock. A null or empty format
     * gives full weekday, day, full month and HH:mm:ss. The locale follows guiLanguage through
     * localesByLanguage, which only evaluateConfigurationState() fills; before that English is
     * used.
     */
    public String formatDate(long ms, String format) {
        // Looks up guiLanguage exactly as stored; the locale map keys are upper case, so a code
        // like "EN" matches while "en" falls back to English.
        Locale locale = localesByLanguage.containsKey(guiLanguage) ? ((Locale) localesByLanguage.get(guiLanguage)) : Locale.ENGLISH;

        // An invalid pattern makes the SimpleDateFormat constructor throw
        // IllegalArgumentException, which isn't caught here.
        SimpleDateFormat formatter = (format == null || format.isEmpty())
            ? new SimpleDateFormat("EEEE dd MMMM, HH:mm:ss", locale)
            : new SimpleDateFormat(format, locale);

        if (ms < 0L) {
            ms = BaseApplication.getInstance().getCurrentTimeMillis();
        }

        Date resultDate = new Date(ms);
        return formatter.format(resultDate);
    }


    /**
     * Returns the sub-show's own name when one is configured, else the show's general name, else
     * null.
     */
    public String getGssnValue(String show_nr_str, String sub_show) {
        String dst = null;
        // The sub-show name counts only if sub_show is listed in the "GSSS:<show>" array; a listed
        // sub-show without a GSSN entry still falls back to "GSNA:<show>". show_nr_str is used
        // verbatim in the keys, so it must be written like the stored keys.
        if (sub_show != null && !sub_show.isEmpty() && arrayItems.containsKey("GSSS:" + show_nr_str)) {
            String[] subs = (String[]) arrayItems.get("GSSS:" + show_nr_str);
            if (subs != null && subs.length > 0) {
                int count = subs.length;

                for (int i = 0; i < count; ++i) {
                    String ss = subs[i];
                    if (ss.equals(sub_show)) {
                        if (settings.containsKey("GSSN:" + show_nr_str + ":" + sub_show)) {
                            dst = (String) settings.get("GSSN:" + show_nr_str + ":" + sub_show);
                        }
                        break;
                    }
                }
            }
        }

        if (dst == null) {
            if (settings.containsKey("GSNA:" + show_nr_str)) {
                dst = (String) settings.get("GSNA:" + show_nr_str);
            }
        }

        return dst;
    }

    /**
     * Fills "$1$".."$9$" from args in the template for key in guiLanguage; with template
     * "activated for '$1$'" and args {"Expo"} the result is "activated for 'Expo'".
     */
    public String formatTranslation(String key, String... args) {
        String dst = "";
        String template = getSetting(key + ":" + guiLanguage, null);
        if (template != null) {
            Pattern r_nr = Pattern.compile("(\\$([1-9])\\$)");
            Matcher m = r_nr.matcher(template);
            int start = 0;

            while (m.find()) {
                int index = -2;

                try {
                    index = Integer.parseInt(m.group(2));
                } catch (NumberFormatException ex) {
                    // not reached: the pattern only matches a single digit
                }

                // args.length >= index decides: with one argument "$1$" becomes args[0], while
                // "$2$" is copied into the output unchanged.
                dst += template.substring(start, m.start(1)) + (args.length >= index ? args[index - 1] : m.group(1));
                start = m.end(1);
            }

            // Copies the text after the last placeholder, or the whole template when it has none.
            if (start < template.length()) {
                dst += template.substring(start);
            }
        } else {
            // A missing template yields the same visible "@_<key>:<LANG>_@" marker as
            // getLocalized(), never null.
            dst = "@_" + key + ":" + guiLanguage + "_@";
        }

        return dst;
    }

    /**
     * Discards every parsed value and restores defaults: all ten groups marked missing, EN/NL
     * language lists, selected languages taken from the app where listed, then the default
     * translations. baseDir, configState and configChecksum keep their values.
     */
    public void reset() {
        this.settings = new HashMap(800);
        this.arrayItems = new HashMap(100);
        this.enabledFields = null;
        this.fieldLimits = new HashMap(40);
        this.numberStart = 0;
        this.numberEnd = 0;
        this.dictFields = null;
        this.setFields = null;
        this.freeStringFields = null;
        this.nameToValue = new HashMap();
        this.valueToName = new HashMap();
        this.nameToIndex = new HashMap();
        this.indexToName = new HashMap();
        this.settingKeys = new ArrayList();
        this.availableGroups = new ArrayList(10);
        this.missingGroups = new ArrayList(10);

        for (int i = 0; i < 10; ++i) {
            this.missingGroups.add(i);
        }

        databaseLanguages = new String[]{"EN", "NL"};
        databaseLanguage = "EN";
        // equals() is case-sensitive, so the app language is taken only when spelled exactly like
        // a list entry; otherwise "EN" stays.
        String app_language = BaseApplication.getInstance().getLanguage();
        int i;

        for (i = 0; i < databaseLanguages.length; ++i) {
            if (databaseLanguages[i].equals(app_language)) {
                databaseLanguage = databaseLanguages[i];
                break;
            }
        }

        guiLanguages = new String[]{"EN", "NL"};
        guiLanguage = "EN";

        for (i = 0; i < guiLanguages.length; ++i) {
            if (guiLanguages[i].equals(app_language)) {
                guiLanguage = guiLanguages[i];
                break;
            }
        }

        qualifierForcing = "yes";
        localesByLanguage = new HashMap();
        program = null;
        groupContents = new String[10];
        loadDefaultTranslations();
    }

    /**
     * Parses group_<hex>.cfg with no checksum, so the content is neither verified nor rewritten;
     * false when the file is absent or parsing fails.
     */
    public boolean readConfigGroup(int group) {
        boolean result = false;
        File f = new File(baseDir, String.format("group_%X.cfg", group));
        Utils.logInfo(logTag, "Reading from " + f.getAbsolutePath());
        if (!f.exists()) {
            String s = "File not found in readConfigGroupFromFile(" + group + ")";
            Log.e(logTag, s);
        } else {
            String content = Utils.readFileToString(f);
            result = readConfigGroupFromString(group, content, null, false);
        }

        return result;
    }

    /**
     * The content is verified against its hash only when cfg_checksum is given, and only then can
     * write_to_file save it as the group file before parsing. The hash lands in groupContents
     * whether or not it was verified.
     */
    public boolean readConfigGroupFromString(int group, String content, String cfg_checksum, boolean write_to_file) {
        boolean result = false;

        try {
            // The hash is computed first because both the verification and groupContents need it.
            String checksum = Utils.sha1Hex(content);
            if (cfg_checksum != null) {
                if (!checksum.equals(cfg_checksum)) {
                    String s = "readConfigGroupFromString() failed checksum: " + cfg_checksum + " != " + checksum;
                    Log.e(logTag, s);
                    return result;
                }

                if (write_to_file) {
                    File f = new File(baseDir, String.format("group_%X.cfg", group));
                    try (FileOutputStream oFile = new FileOutputStream(f)) {
                        oFile.write(content.getBytes());
                    } catch (FileNotFoundException e) {
                        Log.e(logTag, "readConfigGroupFromString(): Could not write file '" + f.getAbsolutePath() + "'" );
                        return false;
                    } catch (IOException e) {
                        Log.e(logTag, "readConfigGroupFromString(): Exception writing file '" + f.getAbsolutePath() + "': " + e);
                        return false;
                    }
                    Utils.logInfo(logTag, "Writing to " + f.getAbsolutePath());
                }
            }

            BufferedReader reader = new BufferedReader(new StringReader(content));
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Blank lines are skipped; the first line that parseConfigLine() rejects aborts
                // the group, leaving it missing even though its earlier lines already changed the
                // settings.
                if (line.isEmpty()) {
                    continue;
                }

                if (!parseConfigLine(line)) {
                    reader.close();
                    return false;
                }
            }
            reader.close();
            // group indexes a ten-slot array and the catch below handles only IOException, so
            // callers must pass a group in 0..9.
            groupContents[group] = checksum;
            if (!availableGroups.contains(group)) {
                availableGroups.add(group);
            }

            // Integer.valueOf makes this remove(Object); a plain int would call remove(int) and
            // drop whichever element sits at that position.
            missingGroups.remove(Integer.valueOf(group));
            BaseApplication application = BaseApplication.getInstance();
            // After group 8 loads on a device without a serial, the SSSS session value becomes the
            // serial, unless that value is 0 or missing.
            if (group == 8 && application.getSerial() == 0) {
                int serial = getSessionSetting();
                if (serial != 0) {
                    application.initSerial(serial);
                }
            }

            result = true;
        } catch (IOException e) {
            Log.e(logTag, "IOException in readConfigGroupFromString(): " + e);
            // The group is listed as missing again so evaluateConfigurationState() sees it as
            // absent.
            missingGroups.add(group);
        }

        return result;
    }

    /**
     * Both codes must be two characters, gui listed in guiLanguages and db in databaseLanguages,
     * compared case-sensitively: ("NL", "EN") passes, "nl" does not. qf is not used.
     */
    public boolean saveReaderLanguages(String gui, String db, String qf) {
        boolean isGui = false;
        boolean isDb = false;
        boolean res = true;
        if (gui != null && db != null && gui.length() == 2 && db.length() == 2) {
            String[] languages = guiLanguages;
            int count = languages.length;

            int i;
            String lang;
            for (i = 0; i < count; ++i) {
                lang = languages[i];
                if (lang.equals(gui)) {
                    isGui = true;
                    break;
                }
            }

            if (isGui) {
                languages = databaseLanguages;
                count = languages.length;

                for (i = 0; i < count; ++i) {
                    lang = languages[i];
                    if (lang.equals(db)) {
                        isDb = true;
                        break;
                    }
                }
            }

            // The whole group 9 file is replaced by exactly three V lines, carrying the current
            // qualifierForcing along, so parseConfigLine() restores all three values on the next
            // load.
            if (isGui && isDb) {
                File f = new File(baseDir, String.format("group_%X.cfg", 9));

                try {
                    if (!f.exists()) {
                        f.createNewFile();
                    }

                    try (FileOutputStream s = new FileOutputStream(f)) {
                        s.write(("9V:USGL|" + gui + "\n").getBytes());
                        s.write(("9V:USDL|" + db + "\n").getBytes());
                        s.write(("9V:USQF|" + qualifierForcing + "\n").getBytes());
                    }
                    // The in-memory languages change only after the file is written, so a failed
                    // write leaves them as they were.
                    guiLanguage = gui;
                    databaseLanguage = db;
                    Utils.logInfo(logTag, "Wrote reader languages (" + guiLanguage + ", " + databaseLanguage + ", " + qualifierForcing + ") to file " + f.getAbsolutePath() + ".");
                    return res;
                } catch (IOException ex) {
                    Log.e(logTag, "Could not write reader language to file " + f.getAbsolutePath());
                }
            }
        }

        // Reached for rejected input or a failed write; the successful path returns inside the
        // try.
        res = false;
        return false;
    }

    /**
     * The checks saveReaderLanguages() makes, without writing: both codes two characters, gui
     * listed in guiLanguages, db in databaseLanguages. qf is ignored, as there.
     */
    public boolean isCompatibleLanguages(String gui, String db, String qf) {
        return gui != null && db != null && gui.length() == 2 && db.length() == 2
                && java.util.Arrays.asList(guiLanguages).contains(gui)
                && java.util.Arrays.asList(databaseLanguages).contains(db);
    }

    /**
     * Overwrites group_F.cfg with one "key=value" line per entry, in the map's iteration order,
     * the shape readDeviceSettings() parses back. Keys and values are cast to String.
     */
    public boolean writeDeviceSettings(HashMap deviceSettings) {
        File f = new File(baseDir, String.format("group_%X.cfg", 15));
        boolean res = true;

        try {
            if (!f.exists()) {
                f.createNewFile();
            }

            try (FileOutputStream s = new FileOutputStream(f)) {
                Iterator iterator = deviceSettings.keySet().iterator();

                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    String value = (String) deviceSettings.get(key);
                    Utils.logInfo(logTag, String.format("Setting '%s' = '%s'", key, value));
                    s.write(String.format("%s=%s\n", key, value).getBytes());
                }
            }
            Utils.logWarning(logTag, "Wrote device settings to file " + f.getAbsolutePath() + ".");
        } catch (IOException ex) {
            Log.e(logTag, "Could not write device settings to file " + f.getAbsolutePath());
            res = false;
        }

        return res;
    }

    /**
     * Must run after the groups are read: it derives field types, field maps, the default program
     * and locales from what parsing left, then grades which groups arrived.
     */
    public ConfigState evaluateConfigurationState() {
        // A null selection falls back to the first listed language; with no list at all the
        // configuration is invalid.
        if (guiLanguage == null) {
            if (guiLanguages != null && guiLanguages.length > 0) {
                guiLanguage = guiLanguages[0];
                Utils.logInfo(logTag, "GUI language not read from config. Set to :" + guiLanguage);
            } else {
                configState = ConfigState.CONFIG_INVALID;
                Utils.logInfo("***", "evaluateConfigurationState(): 1");
                return configState;
            }
        }

        if (databaseLanguage == null) {
            if (databaseLanguages != null && databaseLanguages.length > 0) {
                databaseLanguage = databaseLanguages[0];
                Utils.logInfo(logTag, "Database language not read from config. Set to :" + databaseLanguage);
            } else {
                configState = ConfigState.CONFIG_INVALID;
                Utils.logInfo("***", "evaluateConfigurationState(): 2");
                return configState;
            }
        }

        String s;
        String v;
        // The markers override any numeric DMFL limit; a field listed as both dict and set ends
        // with the set marker, as sets are applied second.
        if (dictFields != null) {
            String[] fields = dictFields;
            int count = dictFields.length;

            for (int i = 0; i < count; ++i) {
                s = fields[i];
                fieldLimits.put(s, -10001);
            }
        }

        if (setFields != null) {
            String[] fields = setFields;
            int count = setFields.length;

            for (int i = 0; i < count; ++i) {
                s = fields[i];
                fieldLimits.put(s, -10002);
            }
        }

        String name;
        int n;
        // Field n pairs with ScanColumns.columnNames[n + 5]: the first enabled field maps to
        // column name 5, the second to 6.
        if (enabledFields != null) {
            for (n = 0; n < enabledFields.length; ++n) {
                name = enabledFields[n];
                v = ScanColumns.columnNames[n + 5];
                indexToName.put(n, name);
                nameToIndex.put(name, n);
                nameToValue.put(name, v);
                valueToName.put(v, name);
            }
        }

        // Without a USPR line the first PRGS entry is selected; without PRGS the program stays
        // null.
        if (program == null) {
            String[] programs = getProgramList();
            if (programs != null) {
                program = programs[0];
                String title = getProgramTitle(program);
                String message = "No program set. Defaulting to first. " + program + "='" + title + "'";
                Log.w("readConfigFromReaderDb", message);
            } else {
                Log.e("readConfigFromReaderDb", "No programs set!");
            }
        }

        // Collects every language code from both lists once, as candidates for locale lookup.
        List tmpLngs = new ArrayList();
        String[] languages;
        int count;
        int i;
        if (guiLanguages != null) {
            languages = guiLanguages;
            count = guiLanguages.length;

            for (i = 0; i < count; ++i) {
                v = languages[i];
                if (!tmpLngs.contains(v)) {
                    tmpLngs.add(v);
                }
            }
        }

        if (databaseLanguages != null) {
            languages = databaseLanguages;
            count = databaseLanguages.length;

            for (i = 0; i < count; ++i) {
                v = languages[i];
                if (!tmpLngs.contains(v)) {
                    tmpLngs.add(v);
                }
            }
        }

        // For each available Locale without country or variant, the first candidate code whose
        // language matches ignoring case maps to it, stored under the upper-case code.
        Locale[] locales = Locale.getAvailableLocales();
        n = locales.length;

        for (int j = 0; j < n; ++j) {
            Locale l = locales[j];
            Iterator iterator = tmpLngs.iterator();

            while (iterator.hasNext()) {
                String lang = (String) iterator.next();
                if (l.getCountry().equals("") && l.getVariant().equals("") && l.getLanguage().equalsIgnoreCase(lang)) {
                    localesByLanguage.put(lang.toUpperCase(), l);
                    break;
                }
            }
        }

        Utils.logInfo(logTag, "Available_groups: " + availableGroups.toString());
        Utils.logInfo(logTag, "Missing_groups: " + missingGroups.toString());
        // Checked in order: no device serial gives UNKNOWN_DEVICE whatever was loaded; group 0
        // missing gives EMPTY; nothing missing gives COMPLETE; with group 0 present, any of 7, 8,
        // 9 missing gives SHOW, and any other gap gives SHOW_ASSIGNED. E.g. only group 3 missing
        // yields SHOW_ASSIGNED.
        configState = ConfigState.CONFIG_INVALID;
        if (BaseApplication.getInstance().getSerial() == 0) {
            Utils.logInfo("***", "evaluateConfigurationState(): 3");
            configState = ConfigState.CONFIG_UNKNOWN_DEVICE;
        } else if (missingGroups.contains(0)) {
            configState = ConfigState.CONFIG_EMPTY;
            Utils.logInfo("***", "evaluateConfigurationState(): 4");
        } else if (missingGroups.isEmpty()) {
            Utils.logInfo("***", "evaluateConfigurationState(): 5");
            configState = ConfigState.CONFIG_COMPLETE;
        } else if (availableGroups.contains(0)
               && (missingGroups.contains(7) || missingGroups.contains(8) || missingGroups.contains(9))) {
            Utils.logInfo("***", "evaluateConfigurationState(): 6");
            configState = ConfigState.CONFIG_SHOW;
        } else if (availableGroups.contains(0)) {
            Utils.logInfo("***", "evaluateConfigurationState(): 7");
            configState = ConfigState.CONFIG_SHOW_ASSIGNED;
        }

        return configState;
    }


    /**
     * Classifies a scanned badge's show and sub-show against this device's show number (SHNI) and
     * sub-show (EXSS).
     */
    public VisitorGuestType evaluateVisitorGuest(String show_nr_str, String sub_show) {
        int current_show = getShowNumber();

        int scanned_show;
        try {
            // A show number that doesn't parse as an int gives SHOW_UNKNOWN at once.
            scanned_show = Integer.parseInt(show_nr_str);
        } catch (NumberFormatException ex) {
            return VisitorGuestType.VISITOR_GUEST_SHOW_UNKNOWN;
        }

        VisitorGuestType result;
        if (scanned_show != current_show) {
            // The parsed number is zero-padded to three digits, so "7" and "007" both look up
            // "GSNA:007"; a configured name makes it a guest show.
            if (settings.containsKey(String.format("GSNA:%03d", scanned_show))) {
                result = VisitorGuestType.VISITOR_GUEST_GUEST_SHOW;
            } else {
                result = VisitorGuestType.VISITOR_GUEST_FOREIGN_SHOW;
            }
        } else {
            String current_subshow = getSubShow();
            // When this device has a sub-show, a badge matches only with an equal non-empty
            // sub-show; without one, any badge of the show is THIS_SHOW.
            if (current_subshow != null && !current_subshow.isEmpty()) {
                if (sub_show != null && !sub_show.isEmpty() && current_subshow.equals(sub_show)) {
                    result = VisitorGuestType.VISITOR_GUEST_THIS_SUB_SHOW;
                } else {
                    result = VisitorGuestType.VISITOR_GUEST_OTHER_SUB_SHOW;
                }
            } else {
                result = VisitorGuestType.VISITOR_GUEST_THIS_SHOW;
            }
        }

        return result;
    }

    public String getNameForIndex(int index) {
        return indexToName.containsKey(index) ? (String) indexToName.get(index) : null;
    }

    public String getNameValue(String name) {
        return nameToValue.containsKey(name) ? (String) nameToValue.get(name) : null;
    }

    public String getPrsaValue(String interest, int idx) {
        return getSetting("PRSA:" + interest + ":" + idx, "<none>");
    }

    /**
     * Reads groups 0..9 in order, logging failures without stopping, then evaluates.
     * configChecksum is recomputed only for CONFIG_COMPLETE and otherwise keeps its previous
     * value.
     */
    public ConfigState loadConfiguration() {
        for (int i = 0; i < 10; ++i) {
            if (!readConfigGroup(i)) {
                String text = "readConfigGroupFromFile(" + i + ") returned FALSE!";
                Log.e(logTag, text);
            }
        }

        ConfigState state = evaluateConfigurationState();
        if (state == ConfigState.CONFIG_COMPLETE) {
            StringBuilder builder = new StringBuilder();

            // Only groups 0..6 feed the checksum, so changes to groups 7..9, such as the choices
            // written to group 9, leave configChecksum unchanged; the slot strings are joined
            // without separators.
            for (int i = 0; i <= 6; ++i) {
                builder.append(groupContents[i]);
            }

            String groupChecksums = builder.toString();

            try {
                // If the platform lacks the "SHA1" digest, configChecksum keeps its previous
                // value.
                MessageDigest md = MessageDigest.getInstance("SHA1");
                byte[] sha1 = groupChecksums.getBytes();
                md.update(sha1, 0, sha1.length);
                sha1 = md.digest();
                configChecksum = Utils.bytesToHex(sha1);
            } catch (NoSuchAlgorithmException ex) {
                Log.e(logTag, "Exception while calculating configChecksum: " + ex);
            }
        }

        return state;
    }

    public String getPrbnValue(String interest, int idx) {
        return getSetting("PRBN:" + interest + ":" + idx, "<none>");
    }

    /**
     * The DMFD value is a translation id, not display text, so it goes through getLocalized() for
     * the current GUI language.
     */
    public String getFieldDescription(String key, String suffix) {
        String dst = getSetting("DMFD:" + key + ":" + suffix, null);
        if (dst != null) {
            dst = getLocalized(dst);
        }
        return dst;
    }

    /**
     * Chains three lookups: "PFCP:<k>" gives a code, "PFDE:<code>:<dbLang>" the first text and
     * "PFCD:<k>:<dbLang>" the second; if any is missing the result is null.
     */
    public String[] getCodePair(int k) {
        String[] pair = null;
        String pairKey = "PFCP:" + k;
        String first = null;
        if (settings.containsKey(pairKey)) {
            first = "PFDE:" + (String) settings.get(pairKey) + ":" + getDatabaseLanguage();
            if (settings.containsKey(first)) {
                first = (String) settings.get(first);
            } else {
                first = null;
            }
        }

        if (first == null) {
            pair = null;
        } else {
            String secondKey = "PFCD:" + k + ":" + databaseLanguage;
            if (settings.containsKey(secondKey)) {
                pair = new String[]{first, (String) settings.get(secondKey)};
            }
        }

        return pair;
    }

    public String[] getPsbp(String type_nr_str) {
        return getArray("PSBP:" + type_nr_str);
    }

    public ConfigState getConfigState() {
        return configState;
    }

    /**
     * Out-of-range groups give null instead of an index error.
     */
    public String getGroupContent(int group) {
        return group >= 0 && group < 10 ? groupContents[group] : null;
    }

    public int[] getPrgqArray(String interest, int idx) {
        return getIntArray("PRGQ:" + interest + ":" + idx);
    }

    public String[] getPsspArray(String type_nr_str) {
        return getArray("PSSP:" + type_nr_str);
    }


    public String getProgramTitle(String program_number) {
        return getSetting("PRTI:" + program_number, "<none>");
    }

    public int[] getPrgaArray(String interest, int idx) {
        return getIntArray("PRGA:" + interest + ":" + idx);
    }

    public String[] getDictFields() {
        return dictFields;
    }


    /**
     * Prefers the database-language entry "PRGT:<interest>:<idx>:<LANG>", then the language-free
     * key, then "<null>".
     */
    public String getPrgtText(String interest, int idx) {
        String dst = getSetting("PRGT:" + interest + ":" + idx + ":" + databaseLanguage, null);
        if (dst == null) {
            dst = getSetting("PRGT:" + interest + ":" + idx, "<null>");
        }
        return dst;
    }


    /**
     * False both for no PRPS line and for one with an empty value.
     */
    public boolean hasProgramSlots(String program_number) {
        String[] slots = getArray("PRPS:" + program_number);
        return slots != null && slots.length > 0;
    }


    public String[] getBadgeStrings() {
        return getArray("PSBS");
    }


    /**
     * Same fallback as getPrgtText(), over PRQU keys.
     */
    public String getPrquText(String interest, int idx) {
        String dst = getSetting("PRQU:" + interest + ":" + idx + ":" + databaseLanguage, null);
        if (dst == null) {
            dst = getSetting("PRQU:" + interest + ":" + idx, "<null>");
        }
        return dst;
    }


    public int[] getPrpsArray(String interest) {
        return getIntArray("PRPS:" + interest);
    }


    public String[] getSubStrings() {
        return getArray("PSSS");
    }

    public boolean hasPfpiEntries() {
        String[] entries = getArray("PFPI");
        return entries != null && entries.length > 0;
    }


    public int[] getPrgiArray(String interest) {
        return getIntArray("PRGI:" + interest);
    }


    public int[] getPrqhArray(String interest) {
        return getIntArray("PRQH:" + interest);
    }


    /**
     * Null when no PRGS line was read or its value was empty; evaluateConfigurationState() takes
     * the first entry as the default program.
     */
    public String[] getProgramList() {
        return getArray("PRGS");
    }


    public String getSelectedProgram() {
        return program;
    }


    public boolean hasPrqs(String interest) {
        String[] entries = getArray("PRQS:" + interest);
        return entries != null && entries.length > 0;
    }


    public String getEventId() {
        return getSetting("EXID", null);
    }


    public int[] getPrqsArray(String interest) {
        return getIntArray("PRQS:" + interest);
    }


    public String getEventName() { return getSetting("EXNA", "<unknown>"); }
    public String getLocalized(String id) { return getSetting(id + ":" + guiLanguage, "@_" + id + ":" + guiLanguage + "_@"); }
    public String getEventBounds() {
        return getSetting("EXBO", null);
    }


    /** The check saveQualifierForcing() makes, without writing: "yes" or "no". */
    public boolean isKnownQualifier(String s) {
        return "yes".equals(s) || "no".equals(s);
    }

    /**
     * Writes group 9 with the current languages and the new forcing; false for a value other than
     * "yes" or "no", when the current languages fail the checks, or when the write fails.
     */
    public boolean saveQualifierForcing(String forcing) {
        boolean isGui = false;
        boolean isDb = false;
        boolean res = true;
        // && binds tighter than ||, so this rejects null and any value that is neither "no" nor
        // "yes".
        if (forcing == null || !forcing.equals("no") && !forcing.equals("yes")) {
            return false;
        } else if (guiLanguage != null && databaseLanguage != null && guiLanguage.length() == 2 && databaseLanguage.length() == 2) {
            String[] languages = guiLanguages;
            int count = languages.length;

            int i;
            String lang;
            for (i = 0; i < count; ++i) {
                lang = languages[i];
                if (lang.equals(guiLanguage)) {
                    isGui = true;
                    break;
                }
            }

            if (isGui) {
                languages = databaseLanguages;
                count = languages.length;

                for (i = 0; i < count; ++i) {
                    lang = languages[i];
                    if (lang.equals(databaseLanguage)) {
                        isDb = true;
                        break;
                    }
                }
            }

            if (isGui && isDb) {
                File f = new File(baseDir, String.format("group_%X.cfg", 9));

                try {
                    if (!f.exists()) {
                        f.createNewFile();
                    }

                    try (FileOutputStream s = new FileOutputStream(f)) {
                        s.write(("9V:USGL|" + guiLanguage + "\n").getBytes());
                        s.write(("9V:USDL|" + databaseLanguage + "\n").getBytes());
                        s.write(("9V:USQF|" + forcing + "\n").getBytes());
                    }
                    // The in-memory value changes only after all three lines are written.
                    qualifierForcing = forcing;
                    Utils.logInfo(logTag, "Wrote reader languages (" + guiLanguage + ", " + databaseLanguage + ", " + qualifierForcing + ") to file " + f.getAbsolutePath() + ".");
                    return res;
                } catch (IOException ex) {
                    Log.e(logTag, "Could not write reader language to file " + f.getAbsolutePath());
                    res = false;
                }
            }
        }

        res = false;
        return res;
    }


    /**
     * Dict and set markers exist only after evaluateConfigurationState(); before that, and for
     * fields without a limit, every field is FREE_STRING.
     */
    public FieldType getFieldType(String db_field) {
        if (fieldLimits.containsKey(db_field)) {
            int limit = (Integer) fieldLimits.get(db_field);
            if (limit == -10001) {
                return FieldType.LIMITED_DICT;
            }

            if (limit == -10002) {
                return FieldType.LIMITED_SET;
            }
        }

        return FieldType.FREE_STRING;
    }

    public String getSubShow() {
        return getSetting("EXSS", null);
    }

    /**
     * For dict and set fields this returns the marker values -10001 or -10002 rather than a
     * length; unknown fields give 0.
     */
    public int getFieldLimit(String field) {
        return fieldLimits.containsKey(field) ? (Integer) fieldLimits.get(field) : 0;
    }


    /**
     * With a nonzero SHNI it tries "GSSN:<nnn>:<sub>" and then "GSNA:<nnn>", numbers padded to
     * three digits (12 gives "012"); the SHNA name is the last fallback.
     */
    public String getShowName() {
        String sub_show = getSubShow();
        int srn = getIntSetting("SHNI", 0);
        String name = null;
        if (srn != 0) {
            if (sub_show != null) {
                name = getSetting(String.format("GSSN:%03d:%s", srn, sub_show), null);
            }

            if (name == null) {
                name = getSetting(String.format("GSNA:%03d", srn), null);
            }
        }

        if (name == null) {
            name = getSetting("SHNA", null);
        }

        return name;
    }


    public String getShowId() {
        return getSetting("SHID", null);
    }

    public String[] getDmfsArray(String name) {
        return getArray("DMFS:" + name);
    }


    /**
     * 0 when SHNI is absent or not numeric, the value evaluateVisitorGuest() compares scanned
     * shows against.
     */
    public int getShowNumber() {
        return getIntSetting("SHNI", 0);
    }


    public String[] getDmdkArray(String name) {
        return getArray("DMDK:" + name);
    }


    public String getCodeValue() {
        return getSetting("MMMM", "");
    }


    public void setConfigChecksum(String configChecksum) {
        this.configChecksum = configChecksum;
    }


    /**
     * 0 when SSSS is absent or not numeric; readConfigGroupFromString() treats 0 as "no serial".
     */
    public int getSessionSetting() {
        return getIntSetting("SSSS", 0);
    }


    public String computeDeviceHash() {
        BaseApplication app = BaseApplication.getInstance();
        // int + String concatenates, so the session value enters as decimal text ahead of the KKKK
        // value and the Android id.
        return Utils.sha1Hex(getSessionSetting() + getSetting("KKKK", "eeeeeeeeeeeeeeeeeeee") + app.getAndroidId());
    }

    public String getShowNameRaw() {
        return getSetting("SHNA", null);
    }


    /**
     * SHTS gives the slot count and each "SHTI:<i>" array a start and end in seconds; any slot
     * with fewer than two values makes the whole result null.
     */
    public long[][] getTimeSlots() {
        int time_slots = getIntSetting("SHTS", 0);
        if (time_slots > 0) {
            long[][] slots = new long[time_slots][2];

            for (int i = 0; i < time_slots; ++i) {
                int[] tsArray = getIntArray("SHTI:" + i);
                if (tsArray == null || tsArray.length < 2) {
                    return null;
                }

                // The cast to long comes before the multiply, so a value such as 1700000000
                // seconds becomes 1700000000000 ms instead of overflowing int.
                slots[i][0] = (long) tsArray[0] * 1000L;
                slots[i][1] = (long) tsArray[1] * 1000L;
            }

            return slots;
        } else {
            return null;
        }
    }

    public String[] getGuiLanguages() {
        return guiLanguages;
    }

    public String[] getDatabaseLanguages() {
        return databaseLanguages;
    }

    public String getGuiLanguage() {
        return guiLanguage;
    }

    public String getDatabaseLanguage() {
        return databaseLanguage;
    }
}

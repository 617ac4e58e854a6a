/*
 * Holds one scanned visitor as a fixed-size array of string fields whose positions come from a
 * ReaderConfig, and derives display, search and lookup values from them. Data enters through
 * setFields or setFieldsFromLine for a whole record, through setFieldValue or setFieldByName for
 * single fields, or through parseQrScanData, which decodes badge text and writes the fields only
 * after markQrScan. setFields post-processes in a fixed order: profile codes are packed, the
 * combined address field is split into its parts, limited-dictionary fields are normalized and the
 * searchable word string is rebuilt. The packed mAddressType value and its 0x80 applied bit are
 * shared by the constructor, reset, setFieldValue and applyAddressParts, so an address is split
 * once per load unless the address field itself is rewritten.
 */
package com.calderex.leadscanner;

import android.util.Log;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("ALL")
public class VisitorRecord {
    private final static String logTag = VisitorRecord.class.getSimpleName();

    /**
     * Source of every field index, option list and formatter used here; the constructor reads it
     * at once, so it must be non-null.
     */
    private ReaderConfig mReaderConfig = null;

    private long mScanId = -1;
    private String mVisitorId = null;
    /**
     * Starts as an empty string so presentation and guest lookups get a string until setVisitorMid
     * assigns one.
     */
    private String mVisitorMid = "";
    private String[] mFieldValues = null;
    /**
     * Space-separated lowercase words built by buildSearchable; reset and setFields clear it
     * first.
     */
    private String mSearchable = null;

    private String mQrText = null;
    private String mQrKey = null;
    /**
     * Gender, first, middle and last name and project joined by '|', in the order getQrDataFields
     * reads them back.
     */
    private String mQrData = null;
    private static String visitorIdKey = "visitor_id", visitorSexKey = "visitor_sex", firstNameKey = "visitor_first_name", middleNameKey = "visitor_middle_name", lastNameKey = "visitor_last_name", companyKey = "visitor_company";

    private int mVisitorIdIndex = -1;
    private int mProfileIndex = -1;
    /**
     * Packed indices: the low byte is the combined address field, with its 0x80 bit marking the
     * split as done, bits 8-15 the address type field, bits 16-23 the sub show field and bits
     * 24-31 the preferred language field; -1 when no combined field is configured.
     */
    private int mAddressType = -1;

    /**
     * Field count from the config; sizes mFieldValues and bounds the loops in reset and setFields.
     */
    private int mNumberEnd = -1;
    /**
     * Sub show code, filled from the address split while empty and read by presentation and
     * getVisitor.
     */
    private String mSubShow = null;
    private boolean mIsRescan = false, mIsQrScan = false, mIsQrUpdate = false;

    /**
     * Sizes the field array, caches the visitor id and profile indices and packs the address
     * indices, e.g. combined field at 5, type at 6 and sub show at 7 give 5 | 6<<8 | 7<<16 =
     * 0x070605.
     */
    VisitorRecord(ReaderConfig config) {
        mReaderConfig = config;
        mNumberEnd = mReaderConfig.getNumberEnd();
        mFieldValues = new String[mNumberEnd];

        mVisitorIdIndex = mReaderConfig.getNameIndex("visitor_id");
        mAddressType = mReaderConfig.getNameIndex("visitor_address_type_sub_show_language");
        // The combined field with a language part is tried first; the shorter combined field
        // applies only when it is absent.
        if (mAddressType >= 0) {
            int addressSub = mReaderConfig.getNameIndex("visitor_address_type");
            if (addressSub >= 0)
                mAddressType |= addressSub << 8;

            addressSub = mReaderConfig.getNameIndex("visitor_sub_show");
            if (addressSub >= 0)
                mAddressType |= addressSub << 16;

            addressSub = mReaderConfig.getNameIndex("visitor_preferred_language");
            if (addressSub >= 0)
                mAddressType |= addressSub << 24;

        } else {
            // Same packing without the top byte, so mAddressType stays -1 when neither combined
            // field exists.
            mAddressType = mReaderConfig.getNameIndex("visitor_address_type_sub_show");
            if (mAddressType >= 0) {
                int addressSub = mReaderConfig.getNameIndex("visitor_address_type");
                if (addressSub >= 0)
                    mAddressType |= addressSub << 8;

                addressSub = mReaderConfig.getNameIndex("visitor_sub_show");
                if (addressSub >= 0)
                    mAddressType |= addressSub << 16;
            }
        }

        mProfileIndex = mReaderConfig.getNameIndex("visitor_profile");
        // reset fills every slot with an empty string and clears the applied bit, so later methods
        // do not meet null slots.
        reset();
    }

    /**
     * Returns null when the field is unknown, not a limited dictionary or has no option list;
     * otherwise the trimmed value if it is one of the options, else an empty string, so callers
     * treat null and empty alike as no usable value.
     */
    private String normalizeDictValue(String key, int index) {
        if (index < 0)
            return null;

        String result = null, value = null;
        if (mReaderConfig.getFieldType(key) == FieldType.LIMITED_DICT) {
            value = mFieldValues[index].trim();

            String[] options = mReaderConfig.getDmdkArray(key);
            if (options != null) {
                // Fix single male/female values for prefix
                if (key.equals("visitor_sex")) {
                    // Salutations are mapped to single-letter codes before matching, e.g. 'Herr'
                    // becomes 'M' and is kept only if 'M' is among the options.
                    if (value.equals("Dhr.") || value.equals("Mr.") || value.equals("Herr") || value.equals("M.")) {
                        value = "M";

                    } else if (value.equals("Mw.") || value.equals("Mrs.") || value.equals("Frau") || value.equals("Mme.")) {
                        value = "F";
                    }
                }

                for (String option : options) {
                    if (option.equals(value)) {
                        result = value;
                        break;
                    }
                }
                if (result == null) {
                    result = "";
                }
            }
        }

        return result;
    }

    /**
     * Walks the token list configured for the tag, type 1 or 2 choosing which list, and joins
     * values with single spaces, adding one only when the output is non-empty and ends in neither
     * a space nor a newline. E.g. tokens first, last, _COMMA_, city with values x, y, z give 'x y,
     * z'; null values are skipped and the result is trimmed.
     */
    private String buildPresentation(int type, String key) {
        String outs = "", data;

        String psb[] = null;
        if (type == 1) {
            psb = mReaderConfig.getPsspArray(key);
        } else if (type == 2) {
            psb = mReaderConfig.getPsbp(key);
        } else {
            return "Unknown presentation type!";
        }

        for (String cmd : psb) {
            // Trimming first drops a trailing space so the break or comma sits right after the
            // last value.
            if (cmd.equals("_NEW_LINE_")) {
                outs = outs.trim() + "\n";

            } else if (cmd.equals("_COMMA_")) {
                outs = outs.trim() + ",";

            } else if (cmd.equals("visitor_registered_show")) {
                // Registered show text comes from the config using the mid and sub show; when it
                // returns null nothing is appended.
                String regist = mReaderConfig.getGssnValue(mVisitorMid, mSubShow);
                if (regist != null) {
                    if ((outs.equals("")) || outs.endsWith(" ") || outs.endsWith("\n"))
                        outs += regist;
                    else
                        outs = outs + " " + regist;
                }

            } else if (cmd.equals("scan_time")) {
                data = getFieldByName(cmd);

                // Shown when the scan time is missing or not a whole number, since the parse
                // failure is swallowed.
                String ds = "???";
                if (data != null) {
                    try {
                        long stms = Long.parseLong(data);
                        ds = mReaderConfig.formatDate(stms);

                    } catch (NumberFormatException ex) {
                    }

                }

                if ((outs.equals("")) || outs.endsWith(" ") || outs.endsWith("\n"))
                    outs += ds;
                else
                    outs = outs + " " + ds;

            } else {
                // Get normalized value for dictionary
                data = getFieldByName(cmd);
                // Dictionary fields whose normalized value is non-empty are shown by their
                // description instead of the raw code.
                String[] dict = mReaderConfig.getDictFields();
                if (dict != null) {
                    for (String df : dict)
                        if (cmd.equals(df)) {
                            String vd = getNormalizedField(df);
                            if (vd != null && !vd.isEmpty()) {
                                // Replace presentation
                                data = mReaderConfig.getFieldDescription(df, vd);
                            }
                        }
                }

                if (data != null) {
                    if ((outs.equals("")) || outs.endsWith(" ") || outs.endsWith("\n"))
                        outs += data;
                    else
                        outs = outs + " " + data;
                }
            }
        }

        return outs.trim();
    }

    /**
     * Same contract as normalizeDictValue, but for LIMITED_SET fields and their own option list,
     * without the salutation mapping.
     */
    private String validateSetValue(String key, int index) {
        if (index < 0)
            return null;

        String result = null, value;
        if (mReaderConfig.getFieldType(key) == FieldType.LIMITED_SET) {
            value = mFieldValues[index].trim();
            String[] options = mReaderConfig.getDmfsArray(key);
            if (options != null) {
                for (String option : options) {
                    if (option.equals(value)) {
                        result = value;
                        break;
                    }
                }
                if (result == null) {
                    result = "";
                }
            }
        }

        return result;
    }

    /**
     * Splits data into size-wide chunks, drops leading zeros and zero values and joins the rest
     * with '#'; returns null unless the length is a non-zero multiple of size. E.g. '007012000'
     * with size 3 gives 7, 12 and 0, so the result is '7#12'.
     */
    private String packNumbers(String data, int size) {
        String result = null;
        if (data != null && data.length() > 0 && (data.length() % size) == 0) {
            ArrayList<Integer> ids = new ArrayList<>(data.length() % size);
            for (int ii = 0; ii < data.length() / size; ii++) {
                // Trim leading zero
                String num = data.substring(ii * size, (ii + 1) * size).replaceFirst("^0+(?!$)", "");
                try {
                    // The lookahead leaves a lone '0', so an all-zero chunk parses to 0 and is
                    // then dropped by the id > 0 check; non-numeric chunks are skipped.
                    int id = Integer.parseInt(num);
                    if (id > 0)
                        ids.add(id);
                } catch (NumberFormatException ex) {
                }
            }

            StringBuilder res = new StringBuilder(100);
            for (int id : ids) {
                if (res.length() > 0) res.append("#");
                res.append(id);
            }
            result = res.toString();
        }

        return result;
    }

    /**
     * Runs only when a combined field exists and its 0x80 bit is clear, and sets that bit whether
     * or not the value matched, so repeated calls do nothing until reset or setFieldValue clears
     * it.
     */
    private void applyAddressParts() {
        if (mAddressType >= 0 && (mAddressType & 0x80) == 0) {
            String addr = getFieldValue(mAddressType & 0xff);
            if (addr != null && !addr.isEmpty()) {
                // The whole value must match: an optional B, C or P, then an optional space plus
                // three-character code, then an optional space plus two letters. E.g. 'C X1Y FR'
                // yields 'C', 'X1Y' and 'FR'; an unmatched value fills nothing.
                Pattern p = Pattern.compile("([BCP])?( [A-Z][0-9A-Z][0-9A-Z])?( [A-Z][A-Z])?");
                Matcher m = p.matcher(addr);
                if (m.matches()) {
                    // start() is -1 for a group that took no part, which is how each optional part
                    // is tested; the sub show is taken only while still empty.
                    if (m.start(2) >= 0 && mSubShow != null && mSubShow.isEmpty())
                        mSubShow = m.group(2).trim();

                    // Target fields are written only when their index is above zero and they are
                    // still empty, so values loaded with the record win over the split.
                    int fi = ((mAddressType >> 8) & 0xff);
                    if (fi > 0 && m.start(1) >= 0 && mFieldValues[fi] != null && mFieldValues[fi].isEmpty()) {
                        setFieldValue(fi, m.group(1));
                    }

                    fi = ((mAddressType >> 16) & 0xff);
                    if (fi > 0 && m.start(2) >= 0 && mFieldValues[fi] != null && mFieldValues[fi].isEmpty()) {
                        setFieldValue(fi, m.group(2).trim());
                    }

                    fi = ((mAddressType >> 24) & 0xff);
                    if (fi > 0 && m.start(3) >= 0 && mFieldValues[fi] != null && mFieldValues[fi].isEmpty()) {
                        setFieldValue(fi, m.group(3).trim());
                    }
                }
            }

            mAddressType |= 0x80;
        }
    }

    /**
     * Returns the record to its empty state but keeps the config-derived indices; the QR key, text
     * and data are not touched here.
     */
    public VisitorRecord reset() {
        mScanId = -1;
        // '(null)' marks a record with no visitor id loaded yet.
        mVisitorId = "(null)";
        mVisitorMid = "";
        for (int ii = 0; ii < mNumberEnd; ii++)
            mFieldValues[ii] = new String("");

        mSearchable = "";
        mSubShow = "";
        mIsRescan = false;
        mIsQrScan = false;
        mIsQrUpdate = false;

        // Clear out applied addresses flag
        mAddressType &= ~0x80;

        return this;
    }

    /**
     * Stores one field, turning null into an empty string and ignoring indices out of range.
     * Writing the visitor id slot also updates mVisitorId; writing the combined address slot
     * clears the applied bit and re-splits, which can fill empty address parts. The searchable
     * string is not rebuilt here.
     */
    public VisitorRecord setFieldValue(int index, String value) {
        if (value == null)
            value = "";

        if (index >= 0 && index < mFieldValues.length) {
            mFieldValues[index] = value;
            if (index == mVisitorIdIndex) {
                mVisitorId = value;
            } else if (index == (mAddressType & 0x7f)) {
                // Address have to be resplit
                Utils.logInfo(logTag, "setFieldValueByIndex(" + index + ", " + value +")!!");
                mAddressType &= ~0x80;
                applyAddressParts();
            }
        }

        return this;
    }

    public VisitorRecord setScanId(long scanId) {
        mScanId = scanId;

        return this;
    }

    /**
     * String.split drops trailing empty parts, so a line ending in '||' yields fewer entries;
     * setFields pads the missing ones with empty strings.
     */
    public VisitorRecord setFieldsFromLine(String line) {
        String[] fields = line.split("\\|");

        return setFields(fields);
    }

    public VisitorRecord setFieldByName(String fieldName, String value) {
        return setFieldValue(mReaderConfig.getNameIndex(fieldName), value);
    }

    /**
     * Stored as text via Utils.intArrayToString; getQualifiers reads it back through
     * Utils.stringToIntArray.
     */
    public VisitorRecord setQualifiers(int[] ids) {
        setFieldByName("visitor_qualifiers", Utils.intArrayToString(ids));

        return this;
    }

    /**
     * Replaces every field from the array, treating nulls and missing trailing entries as empty,
     * and clears the scan id and QR data. The steps run in this order so the address split sees
     * the raw loaded values and buildSearchable sees the normalized ones.
     */
    public VisitorRecord setFields(String[] fields) {
        mScanId = -1;
        for (int ii = 0; ii < mNumberEnd; ii++) {
            if (ii < fields.length) {
                if (fields[ii] == null) {
                    mFieldValues[ii] = "";
                } else {
                    mFieldValues[ii] = fields[ii];
                }

            } else {
                mFieldValues[ii] = new String("");
            }
        }

        mVisitorId = mFieldValues[mVisitorIdIndex];

        // Pack profile if possible
        if (mProfileIndex > 0) {
            String data = mFieldValues[mProfileIndex];
            // Only a run of whole three-digit codes is packed, e.g. '012034' becomes '12#34';
            // anything else stays as loaded.
            if (data.matches("([0-9]{3})+")) {
                data = packNumbers(data, 3);
                mFieldValues[mProfileIndex] = data;
            }
        }

        // Split address fields
        applyAddressParts();

        // Only limited dictionaries need to apply
        String[] dict = mReaderConfig.getDictFields();
        if (dict != null) {
            String val;
            for (String dm : dict) {
                int index = mReaderConfig.getNameIndex(dm);
                val = getNormalizedField(dm);
                // Replace dictionary fields with their normalized value
                if (val != null && !val.isEmpty()) {
                    // A value outside the options normalizes to empty and is therefore kept as
                    // loaded rather than cleared.
                    mFieldValues[index] = val;
                }
            }
        }

        // Set searchable field content
        mSearchable = "";

        // Clear QR data
        mQrText = "";
        mQrKey = "";
        mQrData = "";
        buildSearchable();

        return this;
    }

    /**
     * Bounds come from the config's field count; any index outside it, including -1 from an
     * unknown name, gives null.
     */
    public String getFieldValue(int index) {
        final int numberEnd = mReaderConfig.getNumberEnd();
        return index >= 0 && index < numberEnd ? mFieldValues[index] : null;
    }

    public VisitorRecord markRescan() {
        mIsRescan = true;
        return this;
    }

    public VisitorRecord setVisitorMid(String mid) {
        mVisitorMid = mid;
        Log.e(logTag, "setVisitorMid() setting mid: " + mVisitorMid);
        return this;
    }

    public VisitorRecord setSalesPersons(int[] ids) {
        setFieldByName("visitor_sales_persons", Utils.intArrayToString(ids));

        return this;
    }

    /**
     * Always reports true; an unknown key makes setFieldValue ignore the write.
     */
    public boolean trySetField(String key, String value) {
        setFieldByName(key, value);
        return true;
    }

    public VisitorRecord setSearchable(String searchable) {
        mSearchable = searchable;
        return this;
    }

    public String getVisitorMid() {
        return mVisitorMid;
    }

    /**
     * Same behaviour as trySetField, including the constant true result.
     */
    public boolean tryPutField(String key, String value) {
        setFieldByName(key, value);
        return true;
    }

    public VisitorRecord clearRescan() {
        mIsRescan = false;
        return this;
    }

    /**
     * Tries the longer badge pattern first and the shorter one as fallback, using find, so the
     * code may sit inside other text, and letters may be either case. On a match it sets the mid,
     * stores the raw text, key and packed QR data, and writes id, gender, names and project only
     * if markQrScan was called before. Returns this for null or empty input or a match, and null
     * when neither pattern matches.
     */
    public VisitorRecord parseQrScanData(String qrData) {
        VisitorRecord result = this;
        if (qrData != null && !qrData.isEmpty()) {
            // Groups: 1 the whole key, 2 the mid digits, 3 and 5 separators, 4 the visitor id, 6 a
            // key part not used, 7 a single character taken as first name, 8 the middle name up to
            // a marker, 9 the marker, 10 the last name up to '%', 11 the rest as project.
            Pattern fullPattern = Pattern.compile("(([123456789ABCDEFGHJKLMNPRSTUVWXYZ]{2,3})(\\$)([0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ]{7,9})([\\$%])([0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ]{8}))(.)([^$%\\*]*)([$%\\*])([^%]*)%(.*)", Pattern.CASE_INSENSITIVE), shortPattern;
            Matcher match = fullPattern.matcher(qrData);
            Log.d(logTag, "setQrScanData(" + qrData + ")");
            if (match.find()) {
                Log.d(logTag, "Parsed model >= 4.1 QR code");
                String mid = "";
                try {
                    // The mid is group 2 converted from the given digit alphabet to decimal, plus
                    // 400; any failure leaves it empty.
                    mid = Integer.toString(Integer.parseInt(Utils.convertBase(match.group(2), "123456789ABCDEFGHJKLMNPRSTUVWXYZ", "0123456789")) + 400);
                } catch (Exception ignored) {
                }

                Log.d(logTag, "Parsed 4.1 MID: " + mid);

                setVisitorMid(mid);

                if (match.group(3).equals("$")) {
                }

                // Visitor id
                String idn = match.group(4);

                if (match.group(5).equals("%")) {
                }

                // Unused key part
                match.group(6);

                // Convert base 36 id to decimal
                idn = Utils.convertBase(idn, "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ", "0123456789");

                String fnm = match.group(7);
                String mnm = match.group(8);
                // Marker '%' gives F and '$' gives M; '*' leaves a single space.
                String gen = " ";
                if (match.group(9).equals("%")) {
                    gen = "F";

                } else if (match.group(9).equals("$")) {
                    gen = "M";
                }

                String lnm = match.group(10);
                String project = match.group(11);

                Log.e(logTag, String.format("QR data: %s, %s, %s, %s, %s, %s, %s", mid, idn, gen, fnm, mnm, lnm, project));

                mQrText = qrData;
                mQrKey = match.group(1);
                mQrData = String.format("%s|%s|%s|%s|%s", gen, fnm, mnm, lnm, project);

                // Without the QR scan mark only the QR key, text and data are kept and the fields
                // stay unchanged.
                if (isQrScan()) {
                    setFieldByName(visitorIdKey, idn);
                    setFieldByName(visitorSexKey, gen);
                    setFieldByName(firstNameKey, fnm);
                    setFieldByName(middleNameKey, mnm);
                    setFieldByName(lastNameKey, lnm);
                    setFieldByName(companyKey, project);
                    Log.e(logTag, "setQrScanData():" + this.toString());
                }
            } else {
                // Fixed widths of 2, 7 and 6 characters with no separators, so every later group
                // number is two lower than in the longer pattern.
                shortPattern = Pattern.compile("(([123456789ABCDEFGHJKLMNPRSTUVWXYZ]{2})([0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ]{7})([0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ]{6}))(.)([^$%\\*]*)([$%\\*])([^%]*)%(.*)", Pattern.CASE_INSENSITIVE);
                match = shortPattern.matcher(qrData);
                if (match.find()) {
                    Log.d(logTag, "Parsed model <= 4.0 QR code");
                    String mid = "";
                    try {
                        mid = Integer.toString(Integer.parseInt(Utils.convertBase(match.group(2), "123456789ABCDEFGHJKLMNPRSTUVWXYZ", "0123456789")) + 400);
                    } catch (Exception ignored) {
                    }

                    Log.d(logTag, "Parsed 4.0 MID: " + mid);

                    setVisitorMid(mid);

                    // Visitor id
                    String idn = match.group(3);

                    // Unused key part
                    match.group(4);

                    // Convert base 36 id to decimal
                    idn = Utils.convertBase(idn, "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ", "0123456789");

                    String fnm = match.group(5);
                    String mnm = match.group(6);
                    String gen = " ";
                    if (match.group(7).equals("%")) {
                        gen = "F";

                    } else if (match.group(7).equals("$")) {
                        gen = "M";
                    }

                    String lnm = match.group(8);
                    String project = match.group(9);

                    Log.e(logTag, String.format("QR data: %s, %s, %s, %s, %s, %s, %s", mid, idn, gen, fnm, mnm, lnm, project));

                    mQrText = qrData;
                    mQrKey = match.group(1);
                    mQrData = String.format("%s|%s|%s|%s|%s", gen, fnm, mnm, lnm, project);

                    if (isQrScan()) {
                        setFieldByName(visitorIdKey, idn);
                        setFieldByName(visitorSexKey, gen);
                        setFieldByName(firstNameKey, fnm);
                        setFieldByName(middleNameKey, mnm);
                        setFieldByName(lastNameKey, lnm);
                        setFieldByName(companyKey, project);
                    }
                } else {
                    Log.w(logTag, "setQrScanData(): result '" + qrData + "' did NOT match known QR patterns");
                    // Null tells the caller the text matched neither badge format.
                    result = null;
                }
            }
        }

        return result;
    }

    /**
     * Unknown names give null; known names give at least an empty string once reset or setFields
     * has run.
     */
    public String getFieldByName(String fieldName) {
        int index = mReaderConfig.getNameIndex(fieldName);
        return index >= 0 ? mFieldValues[index] : null;
    }

    public boolean isRescan() {
        return mIsRescan;
    }

    /**
     * Null for unknown or non-dictionary fields, empty for values outside the option list.
     */
    public String getNormalizedField(String key) {
        return normalizeDictValue(key, mReaderConfig.getNameIndex(key));
    }

    public boolean isQrScan() {
        return mIsQrScan;
    }

    public VisitorRecord markQrScan() {
        mIsQrScan = true;
        return this;
    }

    public String getLimitedSetField(String key) {
        return validateSetValue(key, mReaderConfig.getNameIndex(key));
    }

    public VisitorRecord markQrUpdate() {
        mIsQrUpdate = true;
        return this;
    }

    public String getPresentationOne(String psspTag) {
        return buildPresentation(1, psspTag);
    }

    public String getPresentationTwo(String psspTag) {
        return buildPresentation(2, psspTag);
    }

    public boolean isQrUpdate() {
        return mIsQrUpdate;
    }

    public String getQrKey() {
        return mQrKey;
    }

    public String getQrText() {
        return mQrText;
    }

    /**
     * Unpacks mQrData into a full-size array with only the gender, name and company slots filled
     * and the rest null, a shape setFields accepts since it turns nulls into empty strings.
     * Returns null before any parse and after setFields, whose empty QR data fails the
     * four-separator match.
     */
    public String[] getQrDataFields() {
        String[] fields = null;
        if (mQrData != null) {
            Pattern pattern = Pattern.compile("(.*)\\|(.*)\\|(.*)\\|(.*)\\|(.*)");
            Matcher match = pattern.matcher(mQrData);
            if (match.find()) {
                fields = new String[mNumberEnd];
                fields[mReaderConfig.getNameIndex(visitorSexKey)] = match.group(1);
                fields[mReaderConfig.getNameIndex(firstNameKey)] = match.group(2);
                fields[mReaderConfig.getNameIndex(middleNameKey)] = match.group(3);
                fields[mReaderConfig.getNameIndex(lastNameKey)] = match.group(4);
                fields[mReaderConfig.getNameIndex(companyKey)] = match.group(5);
            }
        }

        return fields;
    }

    /**
     * Joins the free-string fields, lowercases them, strips accents, turns anything outside a-z
     * and 0-9 into spaces and keeps only words of three or more characters. E.g. 'Év-a 12 Abcd'
     * becomes 'ev a 12 abcd' and leaves just 'abcd'. mSearchable is left as it was when the config
     * lists no free fields.
     */
    public VisitorRecord buildSearchable() {
        String[] frees = mReaderConfig.getFreeStringFields();
        if (frees != null) {
            StringBuilder sb = new StringBuilder();
            int ti;
            for (int ii = 0; ii < frees.length; ii++) {
                ti = mReaderConfig.getNameIndex(frees[ii]);
                // Unknown names and index 0 are skipped.
                if (ti > 0)
                    sb.append(mFieldValues[ti]).append(" ");
            }

            String[] words = Utils.stripAccents(sb.toString().toLowerCase()).replaceAll("[^a-z0-9]", " ").split(" ");
            sb = new StringBuilder();
            for (String wd : words) {
                if (wd.length() > 2)
                    sb.append(wd).append(" ");
            }

            mSearchable = sb.toString().trim();
        }

        return this;
    }

    public long getScanId() {
        return mScanId;
    }

    public String getVisitorId() {
        return mVisitorId;
    }

    public String getSearchable() {
        return mSearchable;
    }

    public String[] getFieldNames() {
        return mReaderConfig.getSubStrings();
    }

    /**
     * The config decides the guest type from the mid and sub show, so both should be set first,
     * e.g. by parseQrScanData and setFields.
     */
    public VisitorGuestType getVisitor() {
        Log.d(logTag, "sr.visitorFromShowStatus(" + mVisitorMid + ", " + mSubShow + ")");
        return mReaderConfig.evaluateVisitorGuest(mVisitorMid, mSubShow);
    }

    /**
     * Null both when the field is empty or unknown and when parsing gives null, so callers cannot
     * tell these apart.
     */
    public int[] getQualifiers() {
        String data = getFieldByName("visitor_qualifiers");
        int[] ids = null;
        if (data != null && data.length() > 0) {
            ids = Utils.stringToIntArray(data);
            if (ids != null)
                return ids;
        }

        return null;
    }

    /**
     * Same null rules as getQualifiers, for the sales persons field.
     */
    public int[] getSalesPersons() {
        String data = getFieldByName("visitor_sales_persons");
        int[] ids = null;
        if (data != null && data.length() > 0) {
            ids = Utils.stringToIntArray(data);
            if (ids != null)
                return ids;
        }

        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{ mScanId: ").append(mScanId)
                .append(", mVisitorId: ").append(mVisitorId)
                .append(", mVisitorMid: ").append(mVisitorMid)
                .append(", mVisitorSubShow: \"").append(mSubShow)
                .append("\", mSearchable: \"").append(mSearchable)
                .append("\", mQrKey: \"").append(mQrKey)
                .append("\", mQrData: \"").append(mQrData)
                .append("\", mIsRescan: ").append(mIsRescan)
                .append("\", mIsQrScan: ").append(mIsQrScan)
                .append("\", mIsQrUpdate: ").append(mIsQrUpdate);

        String value;
        for (int ii = 0; ii < mReaderConfig.getNumberEnd(); ii++) {
            value = mFieldValues[ii];
            if (value != null && !value.isEmpty())
                value = value.replaceAll("\n", "\u21b2"); // show line breaks as an arrow

            sb.append(", ").append(mReaderConfig.getNameForIndex(ii)).append(": \"").append(value).append("\"");
        }
        sb.append(" }");

        return sb.toString();
    }

    /**
     * Reads the profile slot by its cached index; after setFields it may hold the '#'-joined
     * values packNumbers produced, which go to Utils.stringToIntArray. Null when empty, unknown or
     * unparsed.
     */
    public int[] getProfileIds() {
        String data = getFieldValue(mProfileIndex);
        int[] ids = null;
        if (data != null && data.length() > 0) {
            ids = Utils.stringToIntArray(data);
            if (ids != null)
                return ids;
        }

        return null;
    }
}

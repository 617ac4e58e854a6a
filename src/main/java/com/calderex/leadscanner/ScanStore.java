/*
 * Keeps scanned visitor records in the scans table and a change log in the log table, both reached
 * through one DatabaseHelper. storeScan is the write path: it finds an existing row by scan id or
 * visitor id, then either inserts a new row or merges changed fields. The log records for each
 * change are written inside that same transaction. Field indexes and names come from the
 * ReaderConfig layout given at construction. Log rows carry a communicated value, and the cursor,
 * mark, count and reset methods use numeric bands of that value to separate rows still to be sent
 * from rows already sent.
 */
package com.calderex.leadscanner;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class ScanStore {
    private static final String TAG = ScanStore.class.getSimpleName();

    private DatabaseHelper dbHelper;
    private String sortColumn;
    private File backupDir;
    private ReaderConfig layout;

    ScanStore(Context context, ReaderConfig config) {
        layout = config;
        dbHelper = new DatabaseHelper(context);
        sortColumn = "_id";
        String filesPath = BaseApplication.getInstance().getFilesPath();
        backupDir = new File(filesPath + "/backups");
    }

    // Scans sort by the layout's name value for scan_time, looked up at each query: it is known
    // only once a configuration is loaded, and until then the "_id" default stands in.
    private String sortColumn() {
        String column = layout.getNameValue("scan_time");
        return column != null ? column : sortColumn;
    }

    /**
     * Adds one change row to the log table, stamped with the application's current time in
     * milliseconds as text, and returns the new row id, or -1 when the insert throws. These rows
     * are the ones that getTransactionRecordCursor and the communicated counters later query.
     */
    private long addLogRecord(String visitorId, int field, String newValue) {
        long result = -1;
        String timeMs = Long.toString(BaseApplication.getInstance().getCurrentTimeMillis());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("visitor_id", visitorId);
        values.put("field_id", field);
        values.put("field_value", newValue);
        values.put("logged", timeMs);
        try {
            result = db.insertOrThrow("log", null, values);
        } catch (Exception exception) {
            Log.e(TAG, "Database addLogRecord exception: " + exception);
            Log.e(TAG, "ContentValues:  " + values);
        }
        Utils.logInfo(TAG, String.format("Database log record inserted: { visitor_id=%s, field_id=%d, field_value=\"%s\" }",
                visitorId, field, newValue));
        return result;
    }

    /**
     * Returns SCAN_ADDED for a new row, SCAN_UPDATED when any field changed, SCAN_UNCHANGED when
     * nothing did and SCAN_EXCEPTION on a database failure. noLog suppresses the log records, and
     * on success the scan gets its stored row id written back.
     */
    private ScanResult storeScanRecord(VisitorRecord scan, boolean noLog) {
        ScanResult result = ScanResult.SCAN_EXCEPTION;
        // These are the layout indexes of the bookkeeping fields. The merge paths never compare
        // reader_id or visitor_id as ordinary data, and compare scan_time only on a non-QR rescan.
        int timeStampIndex = layout.getNameIndex("scan_time");
        int readerIdIndex = layout.getNameIndex("reader_id");
        int visitorIdIndex = layout.getNameIndex("visitor_id");
        ContentValues values = new ContentValues();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        VisitorRecord existingScan;
        long scanId = -1;
        String visitorId;

        long lookupId = scan.getScanId();
        // A positive scan id means the caller is editing a stored row, so that row and its visitor
        // id are used; otherwise the scan's own visitor id decides between a new row and a repeat
        // visitor.
        if (lookupId > 0) {
            existingScan = getScanById(lookupId);
            visitorId = existingScan.getVisitorId();
        } else {
            visitorId = scan.getVisitorId();
            existingScan = getScanByVisitorId(visitorId);
        }
        BaseApplication application = BaseApplication.getInstance();
        String timestamp = Long.toString(application.getCurrentTimeMillis());
        // Stays empty unless this is a QR scan with a key; a non-empty key makes a new row store
        // the QR text and log the key under field id 99.
        String qrDataValue = "";
        if (scan.isQrScan()) {
            qrDataValue = scan.getQrKey();
            if (qrDataValue == null) {
                qrDataValue = "";
            }
        }
        // QR updates never write log records, whatever the caller passed for noLog.
        if (scan.isQrUpdate()) {
            noLog = true;
            Utils.logWarning(TAG, "storeScanRecord(): isQrUpdate = " + scan.isQrUpdate());
        }
        Utils.logWarning(TAG, "storeScanRecord(): isQrScan = " + scan.isQrScan());
        if (existingScan != null) {
            scanId = existingScan.getScanId();
            // Log rows added inside this transaction persist only if setTransactionSuccessful is
            // reached, so an unchanged result also rolls back the rescan record written just
            // below.
            db.beginTransaction();
            try {
                // A repeat scan logs the current time under the scan_time index before any field
                // is compared.
                if (!noLog && scan.isRescan()) {
                    Utils.logInfo(TAG, "Adding rescan to transaction log");
                    addLogRecord(visitorId, timeStampIndex, timestamp);
                }
                // A QR update merges fields without writing log records and without touching the
                // modified column.
                if (scan.isQrUpdate()) {
                    ArrayList<String> changes = new ArrayList<String>();
                    String origValue;
                    String oldValue;
                    String value;
                    String[] origFields = existingScan.getQrDataFields();
                    int i;
                    for (i = 0; i < layout.getNumberEnd(); i++) {
                        if ((i != readerIdIndex) && (i != visitorIdIndex) && (i != timeStampIndex)) {
                            value = scan.getFieldValue(i);
                            if (value == null) {
                                value = "";
                            }
                            oldValue = existingScan.getFieldValue(i);
                            if (oldValue == null) {
                                oldValue = "";
                            }
                            // origFields is null for a row without QR data; otherwise it needs at
                            // least getNumberEnd() entries.
                            origValue = origFields == null ? null : origFields[i];
                            Utils.logInfo(TAG, "Compare: " + origValue + " <=> " + oldValue + " <=> " + value);
                            // With an original QR value, a field is overwritten only while the
                            // stored value still equals that original and the new value differs
                            // from it. For example, with original Acme, stored Acme and new Acme
                            // Inc, the field updates; if the stored value is Acme Ltd, edited
                            // since, it is kept. Without an original value, only a blank stored
                            // field is filled, and only by a non-empty new value.
                            if (origValue != null) {
                                if (origValue.equals(oldValue)) {
                                    if (!origValue.equals(value)) {
                                        Utils.logInfo(TAG, "Original QR != null and original_qr_value == old_value and original_qr_value != value: Updating QR update");
                                        changes.add(layout.getNameForIndex(i));
                                        values.put(String.format("field%02d", i), value);
                                    } else {
                                        Utils.logInfo(TAG, "Original QR != null and original_qr_value == old_value and original_qr_value == value: Skipping QR update");
                                    }
                                } else {
                                    Utils.logInfo(TAG, "Original QR != null and original_qr_value != old_value: Skipping QR update");
                                }
                            } else {
                                if (oldValue.isEmpty() && !value.isEmpty()) {
                                    changes.add(layout.getNameForIndex(i));
                                    values.put(String.format("field%02d", i), value);
                                }
                            }
                        }
                    }
                    // Only the number of changes matters here; with none, nothing is written and
                    // endTransaction rolls back.
                    if (changes.size() > 0) {
                        scan.buildSearchable();
                        values.put("searchable", scan.getSearchable());
                        db.update("scans", values, "_id=?", new String[]{Long.toString(scanId)});
                        db.setTransactionSuccessful();
                        result = ScanResult.SCAN_UPDATED;
                    } else {
                        result = ScanResult.SCAN_UNCHANGED;
                    }
                } else {
                    // In an ordinary merge, each field whose text differs from the stored one,
                    // with null counted as empty, is written and logged. scan_time joins the
                    // comparison only on a rescan and gets no log record here, because the rescan
                    // record above logs the current time instead.
                    ArrayList<String> changes = new ArrayList<String>();
                    String oldValue;
                    String value;
                    int i;
                    for (i = 0; i < layout.getNumberEnd(); i++) {
                        if ((i != readerIdIndex) && (i != visitorIdIndex) && ((i != timeStampIndex) || (scan.isRescan()))) {
                            value = scan.getFieldValue(i);
                            if (value == null) {
                                value = "";
                            }
                            oldValue = existingScan.getFieldValue(i);
                            if (oldValue == null) {
                                oldValue = "";
                            }
                            if (!value.contentEquals(oldValue)) {
                                changes.add(layout.getNameForIndex(i));
                                // Column names carry the field index as two digits, e.g. index 7
                                // writes field07.
                                values.put(String.format("field%02d", i), value);
                                if (!noLog && (i != timeStampIndex)) {
                                    addLogRecord(visitorId, i, value);
                                }
                            }
                        }
                    }
                    if (changes.size() > 0) {
                        // If any member of the visitor_address group changed, every other member
                        // whose name does not start with _ is written and logged as well, so the
                        // whole group is stored together.
                        String[] addressFields = layout.getPsspArray("visitor_address");
                        if (addressFields != null) {
                            boolean isChanged = false;
                            for (String field : addressFields) {
                                if (changes.contains(field)) {
                                    isChanged = true;
                                    break;
                                }
                            }
                            if (isChanged) {
                                for (String field : addressFields) {
                                    if ((!field.startsWith("_")) && (!changes.contains(field))) {
                                        i = layout.getNameIndex(field);
                                        value = scan.getFieldValue(i);
                                        values.put(String.format("field%02d", i), value);
                                        Utils.logInfo(TAG, "Adding visitor_address group field " + i + " (" + field + ") ==> '" + value + "'");
                                        if (!noLog) {
                                            addLogRecord(visitorId, i, value);
                                        }
                                    }
                                }
                            }
                        }
                        // The same group rule applies to the visitor_name group.
                        String[] nameFields = layout.getPsspArray("visitor_name");
                        if (nameFields != null) {
                            boolean isChanged = false;
                            for (String field : nameFields) {
                                if (changes.contains(field)) {
                                    isChanged = true;
                                    break;
                                }
                            }
                            if (isChanged) {
                                for (String field : nameFields) {
                                    if ((!field.startsWith("_")) && (!changes.contains(field))) {
                                        i = layout.getNameIndex(field);
                                        value = scan.getFieldValue(i);
                                        values.put(String.format("field%02d", i), value);
                                        Utils.logInfo(TAG, "Adding visitor_name group field " + i + " (" + field + ") ==> '" + value + "'");
                                        if (!noLog) {
                                            addLogRecord(visitorId, i, value);
                                        }
                                    }
                                }
                            }
                        }
                        // The update also rebuilds searchable from the incoming scan and stamps
                        // modified with the current time.
                        scan.buildSearchable();
                        values.put("searchable", scan.getSearchable());
                        values.put("modified", timestamp);
                        db.update("scans", values, "_id=?", new String[]{Long.toString(scanId)});
                        db.setTransactionSuccessful();
                        result = ScanResult.SCAN_UPDATED;
                    } else {
                        result = ScanResult.SCAN_UNCHANGED;
                    }
                }
                // This is reached after either merge path, SCAN_UNCHANGED included, so the
                // caller's record always takes the stored row id.
                scan.setScanId(scanId);
            } catch (Exception exception) {
                Log.e(TAG, "Database updateScanRecord update exception: " + exception);
                Log.e(TAG, "ContentValues:  " + values);
                result = ScanResult.SCAN_EXCEPTION;
                // Any exception here rolls back every field update and log row of this
                // transaction.
                scanId = -1;
            } finally {
                db.endTransaction();
            }
        } else {
            // No stored row matches, so the full record is inserted as a new row.
            db.beginTransaction();
            try {
                // With noLog the scan keeps its own scan_time value; otherwise it is stamped with
                // the current time, and reader_id is set to the application's serial in both
                // cases.
                if (noLog) {
                    timestamp = scan.getFieldValue(timeStampIndex);
                }
                scan.setFieldValue(timeStampIndex, timestamp);
                scan.setFieldValue(readerIdIndex, String.valueOf(application.getSerial()));
                String value;
                for (int i = 0; i < layout.getNumberEnd(); i++) {
                    value = scan.getFieldValue(i);
                    values.put(String.format("field%02d", i), value);
                }
                //  Put extra fields that are not included in the fieldNN set
                values.put("visitor_id", visitorId);
                // field39 receives the visitor mid, which readScan reads back from cursor column
                // 44.
                values.put("field39", scan.getVisitorMid());
                scan.buildSearchable();
                values.put("searchable", scan.getSearchable());
                if (!qrDataValue.isEmpty()) {
                    values.put("qr_data", scan.getQrText());
                }
                values.put("modified", timestamp);
                // A failed insert leaves scanId at -1, so the success block below is skipped and
                // the transaction rolls back.
                try {
                    scanId = db.insertOrThrow("scans", null, values);
                    scan.setScanId(scanId);
                } catch (Exception exception) {
                    Log.e(TAG, "Database updateScanRecord insert exception: " + exception);
                    Log.e(TAG, "ContentValues: " + values);
                    scanId = -1;
                    result = ScanResult.SCAN_EXCEPTION;
                }
                if (scanId >= 0) {
                    // A new row logs its scan_time and, for a QR scan with a key, that key under
                    // field id 99; noLog skips both.
                    if (!noLog) {
                        addLogRecord(visitorId, timeStampIndex, timestamp);
                        if (!qrDataValue.isEmpty()) {
                            addLogRecord(visitorId, 99, qrDataValue);
                        }
                    }
                    db.setTransactionSuccessful();
                    result = ScanResult.SCAN_ADDED;
                }
            } catch (Exception exception) {
                Log.e(TAG, "Database updateScanRecord exception: " + exception);
                Log.e(TAG, "ContentValues:  " + values);
                result = ScanResult.SCAN_EXCEPTION;
            } finally {
                db.endTransaction();
            }
        }
        // Runs for every result, failures included. It refreshes the ticker's log and scan counts,
        // schedules a communication tick and clears the rescan flag.
        application.getTicker().setTotalRecords(countLogs());
        application.getTicker().setUniqueScans(countScans());
        Utils.logInfo(TAG, "Database updateScanRecord: " + result + ", " + scanId);
        // Schedule a communication tick
        application.scheduleCommTick(false);
        scan.clearRescan();
        return result;
    }

    /**
     * Only the value is bound as a parameter while the column name is placed into the SQL text, so
     * the callers here pass fixed names such as _id or visitor_id. Rows come back in ascending
     * sortColumn() order.
     */
    private Cursor queryScansByField(String column, String value) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return db.query("scans",
                ScanColumns.columns,
                column + "=?",
                new String[]{value},
                null,
                null,
                sortColumn());
    }

    /**
     * The communicated value sorts the rows first, then f99 descending, then _id ascending. The
     * LIMIT is attached to the order clause, so maxRecords 50 appends LIMIT 50.
     */
    public Cursor getTransactionRecordCursor(int maxRecords) {
        Cursor result = null;
        //  Only return log rows whose communicated value lies in [0, 10000000)
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("log",
                LogColumns.logColumnsWithF99,
                "communicated < 10000000 AND communicated >= 0",
                null,
                null,
                null,
                "communicated,f99 DESC, _id ASC LIMIT " + String.valueOf(maxRecords));
        // An empty result is closed and null is returned instead; a non-null cursor is left open
        // for the caller to close.
        if (cursor.getCount() > 0) {
            result = cursor;
            Utils.logInfo(TAG, "getTransactionRecordCursor(" + maxRecords + "): count = " + cursor.getCount());
        } else {
            cursor.close();
        }
        return result;
    }

    /**
     * Returns null when no row has this _id, and closes the cursor on both paths.
     */
    public VisitorRecord getScanById(long id) {
        VisitorRecord result = null;
        Cursor cursor;
        cursor = queryScansByField("_id", Long.toString(id));
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            result = readScan(cursor);
            cursor.close();
        } else {
            cursor.close();
        }
        return result;
    }

    /**
     * Expects the ScanColumns.columns order: _id at 0, searchable at 2, QR data at 4, field values
     * from 5 onward and the mid at 44. Field values are joined with "|", and a NULL column becomes
     * the text "null".
     */
    public VisitorRecord readScan(Cursor cursor) {
        VisitorRecord result = new VisitorRecord(layout);
        StringBuilder sb = new StringBuilder();
        int columnCount = cursor.getColumnCount();

        for (int i = 5; i < columnCount; i++) {  // Skip over the first five non-field columns
            if (i > 5) {
                sb.append("|");
            }
            // For example, columns 5, 6 and 7 holding a, NULL and c build the line a|null|c.
            sb.append(cursor.getString(i));
        }
        result.setFieldsFromLine(sb.toString());
        result.setScanId(cursor.getLong(0));

        try {
            // Read inside try, so a failing read of column 44 just leaves the mid unset.
            String mid = cursor.getString(44);
            if (mid != null) {
                result.setVisitorMid(mid);
            }
        } catch (Exception ignored) {
        }

        // An empty stored searchable value is rebuilt from the fields just read.
        String searchable = cursor.getString(2);
        if (searchable.isEmpty()) {
            result.buildSearchable();
        } else {
            result.setSearchable(searchable);
        }
        String qrData = cursor.getString(4);
        result.parseQrScanData(qrData);
        return result;
    }

    /**
     * If several rows share the visitor id, the first one in sortColumn() order is returned; if
     * none match, the result is null.
     */
    public VisitorRecord getScanByVisitorId(String id) {
        //  SELECT * FROM scans WHERE visitor_id = ?
        VisitorRecord result = null;
        Cursor cursor;
        cursor = queryScansByField("visitor_id", id);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            result = readScan(cursor);
            cursor.close();
        } else {
            cursor.close();
        }
        return result;
    }

    /**
     * Asks for normal logging, although storeScanRecord still turns logging off for QR updates.
     */
    public ScanResult storeScan(VisitorRecord scan) {
        return storeScanRecord(scan, false);
    }

    /**
     * Afterwards, methods that reach the database need a new ScanStore; close itself tolerates
     * repeated calls.
     */
    public void close() {
        if (dbHelper != null) {
            dbHelper.close();
        }
        dbHelper = null;
    }

    /**
     * Sets the communicated value of the log row with this _id. The change commits only when a row
     * matched, and false is returned for no match or an exception. The value written decides which
     * of the range queries in this class include the row.
     */
    public boolean markTransactionCommunicated(String logId, String communicated) {
        int affectedRows = 0;
        boolean execOk = true;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("communicated", communicated);
        try {
            affectedRows = db.update("log", values, "_id= ?", new String[]{logId});
            execOk = affectedRows > 0;
            if (execOk) {
                db.setTransactionSuccessful();
            }
        } catch (Exception exception) {
            Log.e(TAG, "Exception in markTransactionCommunicated(" + logId + ")");
            execOk = false;
        } finally {
            db.endTransaction();
        }
        return execOk;
    }

    /**
     * COUNT(*) yields exactly one row, so the 0 default stands only if the cursor is empty.
     */
    public int countScans() {
        int result = 0;
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM scans", null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }

    /**
     * With null or empty criteria, every scan is returned. Otherwise the text is lowercased,
     * passed through Utils.stripAccents and wrapped as %...% for a substring LIKE match on
     * searchable, so Smith matches any searchable containing smith. Results come newest sort value
     * first, and the caller closes the cursor.
     */
    public Cursor searchScans(String criteria) {
        Cursor cursor;
        String table = "scans";
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if ((criteria == null) || (criteria.isEmpty())) {
            cursor = db.query(table, ScanColumns.columns, null, null, null, null, sortColumn() + " DESC");
        } else {
            // A % or _ inside the criteria still acts as a LIKE wildcard, because only the
            // surrounding % signs are added here.
            criteria = "%" + Utils.stripAccents(criteria.toLowerCase()) + "%";
            cursor = db.query(table,
                    ScanColumns.columns,
                    "searchable LIKE ?",
                    new String[]{criteria},
                    null,
                    null, sortColumn() + " DESC");
        }
        return cursor;
    }

    public int countLogs() {
        int result = 0;
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM log", null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Counts rows outside the band that getTransactionRecordCursor reads, meaning rows above
     * 10000000 or below 0.
     */
    public int countCommunicatedLogs() {
        int result = 0;
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM log WHERE communicated>10000000 OR communicated<0", null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Puts log rows back into the band that getTransactionRecordCursor returns, so they are handed
     * out for communication again.
     */
    public boolean resetCommunicatedTimestampForAllTransactions() {
        boolean execOk = true;

        long startTime = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            values.clear();
            values.put("communicated", "1");
            // Rows above 1000000 go back to 1 and negative rows go back to 0, e.g. a row at
            // 20000000 becomes 1 and falls inside [0, 10000000) again.
            int affectedRows = db.update("log", values, "communicated>?", new String[]{"1000000"});
            Utils.logInfo(TAG, "resetCommunicatedTimestampForAllTransactions() updated " + affectedRows + " records for 'communicated>1000000'");
            values.clear();
            values.put("communicated", "0");
            affectedRows = db.update("log", values, "communicated<?", new String[]{"0"});
            Utils.logInfo(TAG, "resetCommunicatedTimestampForAllTransactions() updated " + affectedRows + " records for 'communicated<0'");
            // Both updates commit together, or neither does if an exception occurs.
            db.setTransactionSuccessful();
        } catch (Exception exception) {
            execOk = false;
            Log.e(TAG, "Exception in resetCommunicatedTimestampForAllTransactions(): " + exception.getMessage());
        } finally {
            db.endTransaction();
        }
        Utils.logInfo(TAG, "Run time for 'resetCommunicatedTimestampForAllTransactions()': " + ((System.currentTimeMillis() - startTime) / 1000f) + " seconds");
        return execOk;
    }

    /**
     * Runs three separate statements with no transaction around them.
     */
    public void clearAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("DELETE FROM scans");
        db.execSQL("DELETE FROM log");
        // Emptying sqlite_sequence restarts the AUTOINCREMENT counters, so new rows in the emptied
        // tables get ids from 1 again.
        db.execSQL("DELETE FROM sqlite_sequence");
    }
}

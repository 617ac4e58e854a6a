/*
 * Opens the app's SQLite database and hands table creation and schema upgrades to
 * LeadDatabaseHelper.
 */
package com.calderex.leadscanner;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context) {
        // Raising version 4 makes SQLiteOpenHelper run onUpgrade on existing databases.
        super(context, "MBR2.db", null, 4);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LeadDatabaseHelper.createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LeadDatabaseHelper.upgradeDatabase(db, oldVersion, newVersion);
    }
}

/*
 * Defines the lead store's SQLite schema. createTables builds the scans table, with text columns
 * field00 to field39 beside visitor_id, searchable, modified and qr_data. It also builds the log
 * table of visitor, field id and value rows with logged and communicated integers. It then indexes
 * each column listed in ScanColumns.scanIndexColumns and LogColumns.logIndexColumns.
 * upgradeDatabase rebuilds this schema from scratch, so stored scans and log rows are lost on any
 * version change.
 */
package com.calderex.leadscanner;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class LeadDatabaseHelper
{
	private static final String	tag	= LeadDatabaseHelper.class.getSimpleName();

	public static void createTables(SQLiteDatabase leadsDatabase)
	{
		// The logged statements are literal copies of the executed ones, so a schema change must
		// be made in both strings to keep the log accurate.
		Utils.logInfo	(tag, "CREATE TABLE scans"
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT" +
				                    ", visitor_id TEXT NOT NULL" +
				                    ", searchable TEXT DEFAULT \"\"" +
				                    ", modified INTEGER DEFAULT 0" +
				                    ", qr_data TEXT" +
				                    ",field00 TEXT, field01 TEXT, field02 TEXT, field03 TEXT, field04 TEXT" +
				                    ", field05 TEXT, field06 TEXT, field07 TEXT, field08 TEXT, field09 TEXT" +
				                    ", field10 TEXT, field11 TEXT, field12 TEXT, field13 TEXT, field14 TEXT" +
				                    ", field15 TEXT, field16 TEXT, field17 TEXT, field18 TEXT, field19 TEXT" +
				                    ", field20 TEXT, field21 TEXT, field22 TEXT, field23 TEXT, field24 TEXT" +
				                    ", field25 TEXT, field26 TEXT, field27 TEXT, field28 TEXT, field29 TEXT" +
				                    ", field30 TEXT, field31 TEXT, field32 TEXT, field33 TEXT, field34 TEXT" +
				                    ", field35 TEXT, field36 TEXT, field37 TEXT, field38 TEXT, field39 TEXT)");
		
		
		Utils.logInfo	(tag, "CREATE TABLE log" +
				"(_id INTEGER PRIMARY KEY AUTOINCREMENT" +
				", visitor_id TEXT NOT NULL" +
				", field_id INT1 NOT NULL" +
				", field_value TEXT NOT NULL" +
				", logged INTEGER DEFAULT 0" +
				", communicated INTEGER DEFAULT 0)");

		leadsDatabase.execSQL("CREATE TABLE scans"
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT" +
				                    ", visitor_id TEXT NOT NULL" +
				                    ", searchable TEXT DEFAULT \"\"" +
				                    ", modified INTEGER DEFAULT 0" +
				                    ", qr_data TEXT" +
				                    ",field00 TEXT, field01 TEXT, field02 TEXT, field03 TEXT, field04 TEXT" +
				                    ", field05 TEXT, field06 TEXT, field07 TEXT, field08 TEXT, field09 TEXT" +
				                    ", field10 TEXT, field11 TEXT, field12 TEXT, field13 TEXT, field14 TEXT" +
				                    ", field15 TEXT, field16 TEXT, field17 TEXT, field18 TEXT, field19 TEXT" +
				                    ", field20 TEXT, field21 TEXT, field22 TEXT, field23 TEXT, field24 TEXT" +
				                    ", field25 TEXT, field26 TEXT, field27 TEXT, field28 TEXT, field29 TEXT" +
				                    ", field30 TEXT, field31 TEXT, field32 TEXT, field33 TEXT, field34 TEXT" +
				                    ", field35 TEXT, field36 TEXT, field37 TEXT, field38 TEXT, field39 TEXT)");

		leadsDatabase.execSQL("CREATE TABLE log" +
				"(_id INTEGER PRIMARY KEY AUTOINCREMENT" +
				", visitor_id TEXT NOT NULL" +
				", field_id INT1 NOT NULL" +
				", field_value TEXT NOT NULL" +
				", logged INTEGER DEFAULT 0" +
				", communicated INTEGER DEFAULT 0)");

		// Prepare custom indices.
		for (int ix = 0; ix < ScanColumns.scanIndexColumns.length; ++ix) {
			// Index names join the table name and a two-digit position; position 0 on scans gives
			// "CREATE INDEX scans_00 ON scans(<column>)".
			leadsDatabase.execSQL(String.format("CREATE INDEX %s_%02d ON %s(%s)",
					"scans", ix, "scans", ScanColumns.scanIndexColumns[ix]));
		}

		// logIndexColumns holds only visitor_id, so this loop issues CREATE INDEX log_00 ON
		// log(visitor_id).
		for (int ix = 0; ix < LogColumns.logIndexColumns.length; ++ix) {
			leadsDatabase.execSQL(String.format("CREATE INDEX %s_%02d " +
							"ON %s(%s)",
					"log", ix, "log", LogColumns.logIndexColumns[ix]));
		}
	}
	
	
	public static void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// BIG FAT WARNING: ALL LOCAL DATA WILL BE LOST BY DELETING THIS DATABASE!
		Log.w	(tag, "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		// IF EXISTS lets the drops succeed when a table is missing. The versions are only logged
		// and never compared, so every upgrade ends with empty tables.
		db.execSQL	("DROP TABLE IF EXISTS scans");
		db.execSQL	("DROP TABLE IF EXISTS log");
		createTables(db);
	}
}

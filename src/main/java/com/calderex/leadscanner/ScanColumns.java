/*
 * Lists the scans table's column names: the index list names only visitor_id, while the full list
 * has five fixed columns followed by forty generic fields, field00 to field39.
 */
package com.calderex.leadscanner;

public final class ScanColumns
{
	public static final String[]	scanIndexColumns	= { "visitor_id" };

	/**
	 * The scans columns in CREATE TABLE order: the generic field nn is column nn + 5.
	 */
	public static final String[]	columns = { "_id", "visitor_id", "searchable", "modified", "qr_data",
			"field00", "field01", "field02", "field03", "field04", "field05", "field06", "field07", "field08", "field09",
			"field10", "field11", "field12", "field13", "field14", "field15", "field16", "field17", "field18", "field19",
			"field20", "field21", "field22", "field23", "field24", "field25", "field26", "field27", "field28", "field29",
			"field30", "field31", "field32", "field33", "field34", "field35", "field36", "field37", "field38", "field39" };

	/**
	 * Refers to the same array object as columns, so a change to an element through either name
	 * shows through the other.
	 */
	public static final String[]	columnNames			= columns;
}

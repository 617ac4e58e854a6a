/*
 * Column name lists and index columns for the log table.
 */
package com.calderex.leadscanner;

public final class LogColumns
{
	public static final String[]	logIndexColumns		= { "visitor_id" };

	public static final String[]	logColumns = { "_id", "visitor_id", "field_id", "field_value", "logged", "communicated" };
	/**
	 * Adds f99, an expression that is 1 for field 99 rows and 0 otherwise.
	 */
	public static final String[]	logColumnsWithF99	= { "_id", "visitor_id", "field_id", "field_value", "logged", "communicated", "field_id = 99 as f99" };
}

/*
 * Tracks a reply's parse outcome: not yet parsed, failed, or successful.
 */
package com.calderex.leadscanner;

public enum ParseStatus {
	NOT_PARSED,
	PARSE_FAILED, 
	PARSE_SUCCESFUL
}

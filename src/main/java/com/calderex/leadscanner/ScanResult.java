/*
 * Outcomes of storing a scan, as returned by ScanStore's storeScan.
 */
package com.calderex.leadscanner;

public enum ScanResult {
    SCAN_NOT_FOUND,
    SCAN_UPDATED,
    SCAN_ADDED,
    SCAN_UNCHANGED,
    SCAN_EXCEPTION
}

/*
 * Enumerates three field kinds: FREE_STRING, LIMITED_SET and LIMITED_DICT.
 */
package com.calderex.leadscanner;

public enum FieldType {
    FREE_STRING,
    LIMITED_SET,
    LIMITED_DICT
}

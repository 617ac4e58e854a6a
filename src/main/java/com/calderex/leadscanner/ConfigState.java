/*
 * Enumerates configuration states; toString returns each constant's declared name unchanged.
 */
package com.calderex.leadscanner;

public enum ConfigState {
    CONFIG_UNKNOWN_DEVICE,
    CONFIG_EMPTY,
    CONFIG_INVALID,
    CONFIG_SHOW_ASSIGNED,
    CONFIG_SHOW,
    CONFIG_COMPLETE;

    @Override
    public String toString() {
        return name();
    }
}

/*
 * Assigns notification priorities fixed levels from 1 (EXTREME) to 5 (INFORMATIONAL), kept in a
 * private field that nothing in this enum reads.
 */
package com.calderex.leadscanner;

public enum NotificationPriority {
    BASE_NOTIFICATION_PRIORITY_EXTREME(1),
    BASE_NOTIFICATION_PRIORITY_SEVERE(2),
    BASE_NOTIFICATION_PRIORITY_IMPORTANT(3),
    BASE_NOTIFICATION_PRIORITY_NORMAL(4),
    BASE_NOTIFICATION_PRIORITY_INFORMATIONAL(5);

    private final int level;
    NotificationPriority(int level) {
        this.level = level;
    }
}

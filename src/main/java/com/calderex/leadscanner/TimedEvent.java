/*
 * Records a notification's priority and tag with an optional lifetime on the uptime clock. A
 * positive timeout in seconds sets an expiry time and schedules a handler message for that moment,
 * while zero or a negative timeout makes the event never expire.
 */
package com.calderex.leadscanner;

import android.os.SystemClock;

class TimedEvent {
    final BaseApplication application;
    private NotificationPriority priority;
    private String tag;
    private long expiresAt;
    private int durationMs;

    public TimedEvent(BaseApplication base, NotificationPriority prio, String uniqueTag, int timeout) {
        application = base;
        priority = prio;
        tag = uniqueTag;
        if (timeout > 0) {
            // For example, a timeout of 5 gives durationMs 5000 and an expiry 5000 ms after the
            // current uptime.
            durationMs = timeout * 1000;
            expiresAt = SystemClock.uptimeMillis() + durationMs;
            application.messageHandler.sendEmptyMessageAtTime(30, expiresAt);
        } else {
            durationMs = -1;
            expiresAt = -1;
        }
    }

    public String getTag() {
        return tag;
    }

    public NotificationPriority getPriority() {
        return priority;
    }

    public boolean isExpired() {
        //  If expiresAt is not positive, this event will never expire
        return (expiresAt > 0) && (SystemClock.uptimeMillis() >= expiresAt);
    }

}

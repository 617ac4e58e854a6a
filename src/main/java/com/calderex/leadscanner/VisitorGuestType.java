/*
 * Enumerates six visitor guest types, from an unknown show to a foreign show.
 */
package com.calderex.leadscanner;

public enum VisitorGuestType {
    VISITOR_GUEST_SHOW_UNKNOWN,
    VISITOR_GUEST_THIS_SHOW,
    VISITOR_GUEST_THIS_SUB_SHOW,
    VISITOR_GUEST_OTHER_SUB_SHOW,
    VISITOR_GUEST_GUEST_SHOW,
    VISITOR_GUEST_FOREIGN_SHOW;
}

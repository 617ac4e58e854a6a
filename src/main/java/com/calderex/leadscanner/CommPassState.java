/*
 * States of the last communication pass, beginning at `LAST_COMM_PASS_INIT`.
 */
package com.calderex.leadscanner;

public enum CommPassState {
   LAST_COMM_PASS_INIT,                //start
   LAST_COMM_PASS_FAILED,
   LAST_COMM_PASS_STARTED,
   LAST_COMM_PASS_SUCCESSFUL,          //last communication passed
   LAST_COMM_PASS_FAILED_LONG
}

/*
 * One user action to report: its type, time, amount and win status.
 */
package com.tapsdk.tapad;

public class UserAction {
    public int actionType;
    public long actionTime;
    public long amount;
    public int winStatus;
}

/*
 * Holds how many user actions the server counted from one report; the test expects 2 for three
 * slots holding one null.
 */
package com.tapsdk.tapad.model.entities;

public class UserActionResult {
    public int actionCount;
}

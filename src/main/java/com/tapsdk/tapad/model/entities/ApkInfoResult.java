/*
 * Wraps one apk record; a record may come back with a null package name.
 */
package com.tapsdk.tapad.model.entities;

public class ApkInfoResult {
    public ApkInfoDetails apkInfoDetails;
}

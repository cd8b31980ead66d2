/*
 * Describes a downloadable apk: its package, version, size and download URL.
 */
package com.tapsdk.tapad.model.entities;

public class ApkInfoDetails {
    public String packageName;
    public String versionName;
    public long apkSize;
    public String downloadUrl;
}

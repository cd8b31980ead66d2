/*
 * Name, version and developer of the advertised app, for display.
 */
package com.tapsdk.tapad;

public interface ComplianceInfo {
    String getAppName();

    String getAppVersion();

    String getDeveloperName();
}

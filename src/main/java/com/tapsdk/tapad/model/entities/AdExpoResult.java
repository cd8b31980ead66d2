/*
 * Wraps a list of per-ad exposure entries, each a track id with its status.
 */
package com.tapsdk.tapad.model.entities;

import java.util.List;

public class AdExpoResult {
    public List<AdExpoInfo> expoInfoList;
}

/*
 * Wraps the list of ads carried by one ad response.
 */
package com.tapsdk.tapad.model.entities;

import java.util.List;

public class AdInfoResult {
    public List<AdInfo> adInfoList;
}

/*
 * Holds the server's verdict on whether a reward claim is valid.
 */
package com.tapsdk.tapad.model.entities;

public class RewardResult {
    public boolean valid;
}

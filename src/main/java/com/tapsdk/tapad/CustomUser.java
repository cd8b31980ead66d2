package com.tapsdk.tapad;

/**
 * Each field left at -1 is not sent.
 */
public class CustomUser {
    /**
     * -1 marks a field as unset, so 0 is a real value and is sent.
     */
    public int realAge = -1;
    public int realSex = -1;
    public int avatarSex = -1;
    public int avatarLevel = -1;
    public int newUserStatus = -1;
    public int payedUserStatus = -1;
    public int beginMissionFinished = -1;
    public int avatarPayedToolCnt = -1;
}

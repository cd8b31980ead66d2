/*
 * Keeps the two strings as final fields and moves them through a Parcel, writing and reading them
 * in the same order.
 */
package com.tapsdk.tapad.model.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A downloaded app whose installer was opened: its package name and the apk file path.
 */
public class UninstalledAdInfo implements Parcelable {
    public final String packageName;
    public final String apkPath;

    public UninstalledAdInfo(String packageName, String apkPath) {
        this.packageName = packageName;
        this.apkPath = apkPath;
    }

    @Override
    public int describeContents() {
        // Nothing such as a file descriptor is written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(apkPath);
    }

    public static final Creator<UninstalledAdInfo> CREATOR = new Creator<UninstalledAdInfo>() {
        @Override
        public UninstalledAdInfo createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the first readString fills packageName
            // and the second apkPath, matching writeToParcel; reordering either side would swap
            // the fields.
            return new UninstalledAdInfo(source.readString(), source.readString());
        }

        @Override
        public UninstalledAdInfo[] newArray(int size) {
            return new UninstalledAdInfo[size];
        }
    };
}

package com.tapsdk.tapad.internal;

import android.content.Context;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;

public class DownloadFiles {

    /**
     * Where the ad's apk is kept: one file per package under the app's files.
     */
    public static File fileFor(Context context, AdInfo adInfo) {
        // The same package name always gives the same file, so a later download resumes or
        // overwrites it.
        return new File(new File(context.getFilesDir(), "tapad_apk"), adInfo.materialInfo.packageName + ".apk");
    }
}

/*
 * Turns ad interactions into system actions: opening a link through ACTION_VIEW, or listing
 * permissions in a dialog.
 */
package com.tapsdk.tapad.internal.router;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.tapsdk.tapad.model.entities.InteractionInfo;

import java.util.List;

/**
 * Opens what an ad's views lead to.
 */
public class InteractionRouter {

    public static void handleInteraction(Activity activity, InteractionInfo interactionInfo) {
        // Every interaction is handled as a link to interactionInfo.url.
        openPrivacyLink(activity, interactionInfo.url);
    }

    public static void openPrivacyLink(Activity activity, String url) {
        // A null or empty url does nothing, and no intent is started.
        if (url != null && url.length() > 0) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    public static void showPermissions(Activity activity, List<String> permissions) {
        // A null list shows a dialog with no items and only the OK button.
        String[] items = permissions != null ? permissions.toArray(new String[0]) : new String[0];
        new AlertDialog.Builder(activity)
                .setItems(items, null)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}

/*
 * Adds three app-level actions to what it inherits: a feedback mail, a changelog dialog and a
 * startup-dialog hook that always returns null. Each method is static and needs only the context
 * or activity it is given.
 */
package com.evrarel.hidephotos.basic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evrarel.hidephotos.R;
import com.evrarel.widget.CustomDialog;

/**
 * The app's helper class: every helper of MediaFileHelper and Util, plus the feedback mail and the
 * two dialogs that no other class holds.
 */
public class RI extends MediaFileHelper {

    private static final String FEEDBACK_ADDRESS = "support@vendor.example";

    /**
     * Opens a mail to the support address through the chooser; text, when given, is the body.
     */
    public static void sendFeedback(Context context, String text) {
        // ACTION_SENDTO with a mailto: Uri limits the choice to mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + FEEDBACK_ADDRESS));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        // A null title leaves the chooser with the system's default heading.
        Intent chooser = Intent.createChooser(intent, null);
        // As in Util's startActivity, a context that is not an Activity needs the new-task flag,
        // set here on the chooser.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /**
     * Shows the version history.
     */
    public static void showChangelog(Activity activity) {
        // The OK button has no listener, so it only closes the dialog.
        new CustomDialog(activity)
                .setTitle(R.string.changelog_title)
                .setMessage(R.string.changelog_text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Returns the dialog it shows at start, or null when none is due. This app has none.
     */
    public static CustomDialog showStartupDialog(Activity activity) {
        return null;
    }
}

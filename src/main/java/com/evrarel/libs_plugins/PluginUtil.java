/*
 * Talks to the app-lock app only through Android's package and intent APIs. launch and
 * confirmPassword start its password screen for a result, while isAppLockInstalled and
 * isAppLockInitialized query the PackageManager so callers can decide whether to offer that route.
 * Every request is built by confirmIntent, so the action, target package and key extra are the
 * same on every path.
 */
package com.evrarel.libs_plugins;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

/**
 * Bridge to the separate app-lock app (package com.evrarel.applock). That app answers
 * ACTION_CONFIRM_PASSWORD, with the caller's key in EXTRA_KEY, by asking its password and
 * returning RESULT_OK when it was right; the answer comes back with REQUEST_CODE.
 */
public class PluginUtil {

    public static final String APP_LOCK_PACKAGE = "com.evrarel.applock";
    public static final String ACTION_CONFIRM_PASSWORD = "com.evrarel.applock.action.CONFIRM_PASSWORD";
    public static final String EXTRA_KEY = "key";
    public static final int REQUEST_CODE = 4132;

    /**
     * setPackage limits intent resolution to the app-lock package, so only its activities can
     * answer this request.
     */
    private static Intent confirmIntent(String key) {
        return new Intent(ACTION_CONFIRM_PASSWORD).setPackage(APP_LOCK_PACKAGE).putExtra(EXTRA_KEY, key);
    }

    /**
     * Asks the app-lock app for its password; the activity's onActivityResult gets REQUEST_CODE.
     * With the app gone nothing is started and the activity stays as it is.
     */
    public static void launch(Activity activity, String key) {
        try {
            activity.startActivityForResult(confirmIntent(key), REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
        }
    }

    /** As launch, with the answer going to the fragment's onActivityResult. */
    public static void confirmPassword(Activity activity, Fragment fragment, String key) {
        try {
            fragment.startActivityForResult(confirmIntent(key), REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
        }
    }

    public static boolean isAppLockInstalled(Activity activity) {
        try {
            // Flags 0 is enough here, because only whether the package exists matters;
            // NameNotFoundException is the not-installed answer.
            activity.getPackageManager().getPackageInfo(APP_LOCK_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Installed and answering the password action: the app-lock app offers that action only once
     * a password has been set in it.
     */
    public static boolean isAppLockInitialized(Activity activity) {
        // The probe intent carries a null key. Extras take no part in activity matching, so this
        // finds the same activities that launch would start.
        return isAppLockInstalled(activity)
                && !activity.getPackageManager().queryIntentActivities(confirmIntent(null), 0).isEmpty();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply writes the default preferences file in the background, so the call returns before
        // the disk write ends.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Called when the protection screen is created. The bridge keeps no state: every call above
     * asks the PackageManager afresh, so an app-lock app installed or set up meanwhile is seen.
     */
    public static void prepare(Activity activity) {
    }
}

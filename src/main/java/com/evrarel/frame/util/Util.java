/*
 * Static helpers whose only shared state is tag and cacheDir. The preference getters and
 * putPreference all use the default SharedPreferences, so a value put with one type must be read
 * back with the getter of that type. Every intent helper goes through the private startActivity,
 * which adds the new-task flag for non-Activity contexts and lets ActivityNotFoundException
 * through, which openMarket relies on.
 */
package com.evrarel.frame.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.Toast;

import com.evrarel.widget.CustomDialog;
import com.evrarel.widget.CustomProgrssDialog;

import java.io.File;

/** Generic helpers of the frame library: preferences, sizes, strings, intents, toasts, dialogs. */
public class Util {

    /** Log tag of the app; the application sets it at start. */
    public static String tag = "DoMo";

    /** Folder for files handed to other apps, such as the share image; set by prepareExit. */
    public static File cacheDir;

    // ---- preferences (the default SharedPreferences) ----

    public static SharedPreferences getPreferences(Context context) {
        // Always the same file for a given app, so every helper here reads and writes one shared
        // store.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBooleanPreference(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    public static int getIntPreference(Context context, String key, int defValue) {
        return getPreferences(context).getInt(key, defValue);
    }

    public static long getLongPreference(Context context, String key, long defValue) {
        return getPreferences(context).getLong(key, defValue);
    }

    /** Stores the value by its type, so that the typed getters read it back. */
    public static void putPreference(Context context, String key, Object value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Anything else, e.g. a Double 1.5, is stored as its toString text "1.5" and must be
            // read back as a String.
            editor.putString(key, value == null ? null : value.toString());
        }
        // apply writes asynchronously; a read right afterwards through the same SharedPreferences
        // object already sees the new value.
        editor.apply();
    }

    // ---- sizes and strings ----

    public static int dpToPx(Context context, float dp) {
        // applyDimension multiplies by the display density; at density 2.0, 1.3 dp gives 2.6 px,
        // rounded to 3.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static String concat(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            // append(Object) goes through String.valueOf, so a null part adds "null": concat("a",
            // 1, null) gives "a1null".
            builder.append(part);
        }
        return builder.toString();
    }

    public static Point getScreenSize(WindowManager windowManager) {
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        return size;
    }

    public static int resolveAttrResId(Context context, int attrId) {
        TypedValue value = new TypedValue();
        // true follows references to the final resource; an attribute the theme lacks throws
        // instead of returning 0.
        if (!context.getTheme().resolveAttribute(attrId, value, true)) {
            throw new IllegalArgumentException("attribute not in the theme: " + attrId);
        }
        return value.resourceId;
    }

    // ---- intents ----

    private static void startActivity(Context context, Intent intent) {
        // Starting an activity from a context that is not an Activity, such as the application,
        // needs FLAG_ACTIVITY_NEW_TASK or Android throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void openUrl(Context context, String url) {
        startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openMarket(Context context, String packageName) {
        // The market: Uri opens the store app; when nothing handles it, startActivity throws
        // ActivityNotFoundException and the store's web page for the same id opens instead. A
        // failure of that second call is not caught.
        try {
            openUrl(context, "market://details?id=" + packageName);
        } catch (ActivityNotFoundException e) {
            openUrl(context, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    public static void rateApp(Context context) {
        openMarket(context, context.getPackageName());
    }

    /** Sends the text, and the image when its path is given, through the system chooser. */
    public static void share(Context context, String title, String message, String imagePath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        // With an image, the type becomes image/png and the file goes as a file: Uri in
        // EXTRA_STREAM; without one, only text is sent.
        if (imagePath != null) {
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
        } else {
            intent.setType("text/plain");
        }
        // The chooser, not the send intent, gets the new-task flag when the context is not an
        // Activity.
        startActivity(context, Intent.createChooser(intent, title));
    }

    // ---- toasts and dialogs ----

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToastRes(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static CustomProgrssDialog createProgressDialog(Activity activity, String title, String message) {
        CustomProgrssDialog dialog = new CustomProgrssDialog(activity);
        // A null title or message leaves the dialog's own default in place.
        if (title != null) dialog.setTitle(title);
        if (message != null) dialog.setMessage(message);
        return dialog;
    }

    public static void dismissDialog(CustomDialog dialog) {
        // Accepts null and an already dismissed dialog, so it can be called from any teardown
        // path.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static void prepareExit(Activity activity) {
        // cacheDir stays null until this runs.
        cacheDir = activity.getCacheDir();
    }

    /** Asks before leaving; yes finishes the activity. */
    public static void confirmExit(final Activity activity) {
        // The negative button has no listener, so it only closes the dialog and the activity
        // stays.
        new android.app.AlertDialog.Builder(activity)
                .setMessage(android.R.string.dialog_alert_title)
                .setPositiveButton(android.R.string.yes, (d, w) -> activity.finish())
                .setNegativeButton(android.R.string.no, null)
                .show();
    }
}

/*
 * Static helpers for fingerprint availability, for showing a scanner dialog wired to
 * FingerPrintLock, and for storing the chosen protection type in default shared preferences under
 * key_advance_protected_type. Fingerprint checks return false below API 23 before the
 * FingerprintManager class is touched, since it exists only from that level.
 */
package com.evrarel.lib_protect;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.evrarel.widget.CustomDialog;

public class Utils {

    /**
     * SDK above 22, which means API 23 (M) or later.
     */
    public static final boolean isMarshmallowOrLater = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    public static final int sdkVersion = Build.VERSION.SDK_INT;

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isFingerprintReady(@NonNull Context context){
        if (!isMarshmallowOrLater) return false;
        // A missing manager service counts as not ready.
        FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
        return fingerprintManager != null && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isFingerprintHardwareDetected(@NonNull Context context){
        if (!isMarshmallowOrLater) return false;
        FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
        return fingerprintManager != null && fingerprintManager.isHardwareDetected();
    }

    @Nullable
    public static FingerPrintLock createFingerPrintLock(@NonNull Context context, @NonNull FingerprintUiHelper.Callback callback) {
        // Null when fingerprint is not ready; showFingerprintDialog then shows nothing and returns
        // null.
        return isMarshmallowOrLater && isFingerprintReady(context) ? new FingerPrintLock(context, callback) : null;
    }

    public static CustomDialog showFingerprintDialog(@NonNull final Activity activity, @NonNull final FingerprintUiHelper.Callback callback) {
        return showFingerprintDialog(activity, callback, null);
    }

    public static CustomDialog showFingerprintDialog(@NonNull final Activity activity, @NonNull final FingerprintUiHelper.Callback callback, @Nullable final PopupWindow.OnDismissListener listener) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        final View fingerprintDialogView = inflater.inflate(R.layout.dialog_fingerprint_scanner, null);
        final FingerPrintStateView stateView = (FingerPrintStateView) fingerprintDialogView.findViewById(R.id.lib_protect_fingerprint_state_view);
        // The wrapper updates the state view before forwarding. Errors leave the view unchanged
        // and are passed straight on.
        final FingerPrintLock lock = Utils.createFingerPrintLock(activity, new FingerprintUiHelper.Callback() {
            @Override
            public void onSuccess() {
                stateView.setState(FingerPrintStateView.STATE_SUCCESS);
                if (callback != null)
                    callback.onSuccess();
            }

            @Override
            public void onError(int errorCode, CharSequence errString) {
                if (callback != null)
                    callback.onError(errorCode, errString);
            }

            @Override
            public void onFailed() {
                stateView.setState(FingerPrintStateView.STATE_FAILED);
                if (callback != null)
                    callback.onFailed();
            }
        });

        // Callers must cope with a null dialog, as AdvanceProtectFragment does by checking
        // mShowingDialog.
        if (lock == null) {
            return null;
        }

        // Scanning starts before the dialog appears. Any dismissal, whether by touching outside,
        // back, or a delayed dismiss, stops it and then calls the caller's listener.
        lock.startListening();
        CustomDialog dialog = new CustomDialog(activity, R.style.lib_protect_dialog_fingerprint_scanner);
        dialog.setView(fingerprintDialogView, true);
        dialog.setCanceledOnTouchOutside(true)
        .setCancelable(true);
        dialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        lock.stopListening();
                        if (listener != null) listener.onDismiss();
                    }
                })
        .show();

       return dialog;
    }

    public static int getProtectType(Context context) {
        // Returns 0 (none) when no type has been saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("key_advance_protected_type", 0);
    }

    public static void setProtectType(Context context, int type) {
        // commit writes synchronously; its success result is ignored.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("key_advance_protected_type", type).commit();
    }

}

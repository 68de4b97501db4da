/*
 * Adapts the support-library fingerprint callbacks to the smaller Callback interface and owns the
 * cancellation signal of the current scan. authenticate starts a scan only when hardware and
 * enrolled fingerprints exist and the screen is interactive. cancelAuthentication stops the scan
 * and sets cancelled, so the error the cancellation triggers is not reported. Instances are made
 * only through FingerprintUiHelperBuilder.
 */
package com.evrarel.lib_protect;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;

public class FingerprintUiHelper extends FingerprintManagerCompat.AuthenticationCallback {

    private final FingerprintManagerCompat fingerprintManager;
    private final Callback callback;

    private final PowerManager powerManager;
    private CancellationSignal cancellationSignal;

    /**
     * Set by cancelAuthentication and cleared by each new authenticate; read in
     * onAuthenticationError.
     */
    boolean cancelled;

    public interface Callback {

        void onSuccess();
        void onError(int errorCode, CharSequence errString);
        void onFailed();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private FingerprintUiHelper(Context context, FingerprintManagerCompat fingerprintManager, Callback callback) {

        // getSystemService(Class) exists only from API 23.
        powerManager = context.getSystemService(PowerManager.class);
        this.fingerprintManager = fingerprintManager;
        this.callback = callback;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public static boolean isScreenInteractive(PowerManager powerManager) {
        // Older releases only offer isScreenOn.
        if (Utils.sdkVersion >= Build.VERSION_CODES.KITKAT_WATCH)
            return powerManager.isInteractive();
        else return powerManager.isScreenOn();
    }

    public boolean isFingerprintAvailable() {
        return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
    }

    public void authenticate(@NonNull FingerprintManagerCompat.CryptoObject cryptoObject) {
        // When unavailable or the screen is off, no scan starts and no callback ever fires.
        if (!isFingerprintAvailable() || !isScreenInteractive(powerManager)) {}
        else {
            cancellationSignal = new CancellationSignal();
            cancelled = false;
            // Flags are 0 and no handler is given; results arrive in the overrides below.
            fingerprintManager.authenticate(cryptoObject, 0, cancellationSignal, this, null);
        }
    }

    public void cancelAuthentication() {

        // Before any scan, or after a previous cancel, the signal is null and this does nothing.
        if (cancellationSignal != null) {
            cancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // errors caused by our own cancellation are not reported
        if (!cancelled && callback != null) {
            callback.onError(errorCode, errString);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {}

    @Override
    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
        if (callback != null)
            callback.onSuccess();
    }

    /**
     * A finger was read but not matched; the scan itself goes on.
     */
    @Override
    public void onAuthenticationFailed() {
        if (callback != null)
            callback.onFailed();
    }

    public static class FingerprintUiHelperBuilder {

        private final FingerprintManagerCompat fingerprintManager;

        public FingerprintUiHelperBuilder(FingerprintManagerCompat fingerprintManager) {
            this.fingerprintManager = fingerprintManager;
        }

        public FingerprintUiHelper build(Context context, Callback callback) {
            return new FingerprintUiHelper(context, fingerprintManager, callback);
        }
    }
}

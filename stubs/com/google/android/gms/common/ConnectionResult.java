// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (not served):
// the outcome of a failed GoogleApiClient connection. The stand-in's sign-in offers no resolution.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * No account picker or consent screen stands behind the stand-in's sign-in.
     */
    public boolean hasResolution() {
        return false;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // Always throws, whereas Play services' ConnectionResult does nothing here when
        // hasResolution() is false.
        throw new IntentSender.SendIntentException("no resolution for error " + errorCode);
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + GoogleApiAvailability.getInstance().getErrorString(errorCode) + "}";
    }
}

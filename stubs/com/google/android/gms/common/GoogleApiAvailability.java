// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability (not served):
// names a connection error code.
package com.google.android.gms.common;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public String getErrorString(int errorCode) {
        // Only 0 is named, unlike Play services.
        return errorCode == 0 ? "SUCCESS" : "UNKNOWN_ERROR_CODE(" + errorCode + ")";
    }
}

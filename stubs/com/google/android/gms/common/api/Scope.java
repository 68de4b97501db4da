// Stand-in for Google Play services' com.google.android.gms.common.api.Scope (not served):
// an OAuth scope a GoogleApiClient asks for (Drive.SCOPE_APPFOLDER).
package com.google.android.gms.common.api;

public final class Scope {

    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    @Override
    public String toString() {
        return scopeUri;
    }
}

// Stand-in for Google Play services' com.google.android.gms.common.api.Api (not served):
// names an API a GoogleApiClient is built with (Drive.API).
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

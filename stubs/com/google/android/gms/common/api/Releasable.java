// Stand-in for Google Play services' com.google.android.gms.common.api.Releasable (not served):
// a result holding data that is given back when done.
package com.google.android.gms.common.api;

public interface Releasable {

    void release();
}

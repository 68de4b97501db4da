// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult (not served):
// the stand-in does each call at once, on the calling thread, so await() hands its result back.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }
}

// Stand-in for Google Play services' com.google.android.gms.drive.events.CompletionEvent (not
// served): tells the app's DriveEventService that a file it created with notifyOnCompletion is
// committed (status 0) or failed, with the file's id and the creation's tracking tags.
package com.google.android.gms.drive.events;

import com.google.android.gms.drive.DriveId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CompletionEvent {

    public static final int STATUS_SUCCESS = 0;

    private final DriveId driveId;
    private final int status;
    private final List<String> trackingTags;
    private final String accountName;

    /**
     * Made by the Drive stand-in; the stand-in's sign-in has no account, so accountName is null.
     */
    public CompletionEvent(DriveId driveId, int status, List<String> trackingTags, String accountName) {
        this.driveId = driveId;
        this.status = status;
        this.trackingTags = Collections.unmodifiableList(new ArrayList<>(trackingTags));
        this.accountName = accountName;
    }

    public int getStatus() {
        return status;
    }

    public String getAccountName() {
        return accountName;
    }

    public List<String> getTrackingTags() {
        return trackingTags;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    /**
     * The stand-in delivers each event once, so a handled event needs nothing more.
     */
    public void dismiss() {
    }
}

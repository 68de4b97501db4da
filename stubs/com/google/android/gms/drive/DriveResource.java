// Stand-in for Google Play services' com.google.android.gms.drive.DriveResource (not served):
// a file or folder in Drive, with its metadata, that can be deleted.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public interface DriveResource {

    interface MetadataResult extends Result {
        Metadata getMetadata();
    }

    PendingResult<MetadataResult> getMetadata(GoogleApiClient client);

    PendingResult<Status> delete(GoogleApiClient client);
}

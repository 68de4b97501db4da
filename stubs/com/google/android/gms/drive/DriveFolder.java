// Stand-in for Google Play services' com.google.android.gms.drive.DriveFolder (not served):
// a folder whose children are listed and into which files are created.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface DriveFolder extends DriveResource {

    interface DriveFileResult extends Result {
        DriveFile getDriveFile();
    }

    PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient client);

    PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet,
                                              DriveContents contents, ExecutionOptions options);
}

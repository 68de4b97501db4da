// Stand-in for Google Play services' com.google.android.gms.drive.DriveFile (not served):
// a file whose contents are opened for reading.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface DriveFile extends DriveResource {

    int MODE_READ_ONLY = 268435456;

    interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }

    /**
     * Opens the contents for reading, the one mode the stand-in has.
     */
    PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, DownloadProgressListener listener);
}

// Stand-in for Google Play services' com.google.android.gms.drive.DriveContents (not served):
// the bytes of a new file (written) or of an opened one (read).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.InputStream;
import java.io.OutputStream;

public interface DriveContents {

    OutputStream getOutputStream();

    InputStream getInputStream();

    void discard(GoogleApiClient client);
}

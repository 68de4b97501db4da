// Stand-in for Google Play services' com.google.android.gms.drive.Metadata (not served):
// a Drive file's title, id, custom properties and size, as DriveStandIn's folder holds them.
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.CustomPropertyKey;

import java.util.Collections;
import java.util.Map;

public class Metadata {

    private final DriveId driveId;
    private final String title;
    private final Map<CustomPropertyKey, String> customProperties;
    private final long fileSize;

    Metadata(DriveId driveId, String title, Map<CustomPropertyKey, String> customProperties, long fileSize) {
        this.driveId = driveId;
        this.title = title;
        this.customProperties = Collections.unmodifiableMap(customProperties);
        this.fileSize = fileSize;
    }

    public String getTitle() {
        return title;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public Map<CustomPropertyKey, String> getCustomProperties() {
        return customProperties;
    }

    public long getFileSize() {
        return fileSize;
    }
}

// Stand-in for Google Play services' com.google.android.gms.drive.DriveId (not served):
// names one entry of DriveStandIn's folder, with the resource id it was given on creation.
package com.google.android.gms.drive;

/**
 * The stub keeps Object's identity equals and hashCode, so two DriveIds for the same entry are
 * unequal; the library's DriveId compares them by id.
 */
public class DriveId {

    final String localId;
    private final String resourceId;

    DriveId(String localId, String resourceId) {
        this.localId = localId;
        this.resourceId = resourceId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String encodeToString() {
        return "DriveId:" + localId;
    }

    public DriveFile asDriveFile() {
        return new DriveStandIn.LocalFile(this);
    }

    @Override
    public String toString() {
        return encodeToString();
    }
}

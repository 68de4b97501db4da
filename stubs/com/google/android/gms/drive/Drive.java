// Stand-in for Google Play services' com.google.android.gms.drive.Drive (not served; the Drive
// service behind it was turned down): the entry points, backed by DriveStandIn's local folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {

    public static final Api API = new Api("Drive.API");

    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");

    public static final DriveApi DriveApi = new DriveStandIn();

    private Drive() {
    }
}

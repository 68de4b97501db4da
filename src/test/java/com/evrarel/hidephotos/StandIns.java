/*
 * Puts the services the app reads from the device into the state a device would have;
 * TestApp.setUp calls install once per test.
 */
package com.evrarel.hidephotos;

import android.app.Application;
import android.os.Environment;
import android.provider.MediaStore;

import com.evrarel.standin.AndroidKeyStoreStandIn;
import com.evrarel.standin.MediaStoreStandIn;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Installs the device parts the app expects, as a device has them: mounted shared storage with
 * free space (1 GiB), the media store (provider for authority "media" plus the media scanner's
 * broadcast) and the AndroidKeyStore provider. The
 * Google Drive stand-in needs no install; its folder is the system property drive.standin.dir.
 */
public final class StandIns {

    private StandIns() {
    }

    public static void install(Application app) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // ShadowStatFs counts in 4096-byte blocks, so 1 << 18 = 262,144 total, free and available
        // blocks give 262,144 × 4096 bytes, which is 1 GiB of shared storage.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 18, 1 << 18, 1 << 18);
        // Content resolver calls for the media authority reach the provider that
        // MediaStoreStandIn.install builds for this application.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, MediaStoreStandIn.install(app));
        AndroidKeyStoreStandIn.install();
    }
}

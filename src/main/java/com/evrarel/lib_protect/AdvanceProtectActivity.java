/*
 * Shows an AdvanceProtectFragment after setting key_applock_protect_status to true through
 * PluginUtil. It then titles the action bar with this activity's manifest label, or
 * lib_protect_type when none is set.
 */
package com.evrarel.lib_protect;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.StringRes;

import com.evrarel.frame.DoMoActivity;
import com.evrarel.libs_plugins.PluginUtil;

public class AdvanceProtectActivity extends DoMoActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PluginUtil.putBoolean(this, "key_applock_protect_status", true);

        showFragment(new AdvanceProtectFragment());

        // If looking up this activity's info throws, the title is left unchanged.
        try {
            ActivityInfo activityInfo = getPackageManager().getActivityInfo(getComponentName(), 0);
            @StringRes int labelId = activityInfo.labelRes == 0 ? R.string.lib_protect_type : activityInfo.labelRes;
            setActionBarTitle(labelId);
        } catch (Exception e) {
        }
    }
}

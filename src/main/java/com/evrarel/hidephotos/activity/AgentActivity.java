/*
 * Hosts a single fragment picked by the launching intent, and applies an optional theme before the
 * activity is created. The int extra "extra_fragment" selects one of seven built-in fragments. Any
 * other value falls back to building the class named in "extra_fragment_classname" by reflection.
 * All intent extras become the fragment's arguments, and when no fragment can be made the activity
 * closes itself.
 */
package com.evrarel.hidephotos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.evrarel.frame.DoMoFragment;
import com.evrarel.hidephotos.R;
import com.evrarel.hidephotos.basic.BasicActivity;
import com.evrarel.hidephotos.fragment.GalleryBucketFragment;
import com.evrarel.hidephotos.fragment.MoreSettingFragment;
import com.evrarel.hidephotos.fragment.PickBucketFragment;
import com.evrarel.hidephotos.fragment.PickMediaFragment;
import com.evrarel.hidephotos.fragment.SettingAboutFragment;
import com.evrarel.hidephotos.fragment.SettingHelpFragment;
import com.evrarel.hidephotos.fragment.VideoPlayFragment;

public class AgentActivity extends BasicActivity {

    private int fragmentType;
    private String fragmentClassName;
    protected int theme;
    public View rootView;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // setTheme must run before super.onCreate and inflation so the chosen style applies to the
        // views; without the extra, CustomMainTheme is used.
        theme = intent.getIntExtra("extra_activity_theme", R.style.CustomMainTheme);
        setTheme(theme);

        super.onCreate(savedInstanceState);

        rootView = getLayoutInflater().inflate(R.layout.activity_agent, null);
        setContentView(rootView);

        fragmentClassName = intent.getStringExtra("extra_fragment_classname");
        // A missing extra gives -1, which reaches the default branch and the class-name fallback.
        fragmentType = intent.getIntExtra("extra_fragment", -1);


        Bundle extras = getIntent().getExtras();

        DoMoFragment fragment = null;

        // For example, MainActivity sends 3 for SettingAboutFragment and 7 for
        // SettingHelpFragment.
        switch (fragmentType) {
            case 1: {
                fragment = new MoreSettingFragment();
                break;
            }
            case 2: {
                fragment = new GalleryBucketFragment();
                break;
            }
            case 3: {
                fragment = new SettingAboutFragment();
                break;
            }
            case 4: {
                fragment = new PickBucketFragment();
                break;
            }
            case 5: {
                fragment = new PickMediaFragment();
                break;
            }
            case 6 : {
                fragment = new VideoPlayFragment();
                break;
            }
            case 7: {
                fragment = new SettingHelpFragment();
                break;
            }
            default:
            {
                // Fall back to instantiating the fragment by its class name
                try {
                    if (!TextUtils.isEmpty(fragmentClassName)) {
                        // Any failure here, such as an unknown class, no public no-arg
                        // constructor, or a class that is not a DoMoFragment, is caught and leaves
                        // fragment null.
                        Class fragmentClass = Class.forName(fragmentClassName);
                        fragment = (DoMoFragment) fragmentClass.newInstance();
                    }
                }
                catch (Exception e) {

                }
                break;
            }
        }

        // A null fragment means there is nothing to show, so finishing avoids leaving an empty
        // screen.
        if (fragment != null) {
            fragment.setArguments(extras);
            showFragment(fragment);
        }
        else {
            finish();
        }
    }

    @Override
    public boolean isDrawerEnabled() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}

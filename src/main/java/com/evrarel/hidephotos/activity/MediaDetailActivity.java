package com.evrarel.hidephotos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evrarel.hidephotos.R;
import com.evrarel.hidephotos.basic.BasicActivity;
import com.evrarel.hidephotos.fragment.MediaDetailFragment;

/**
 * Full-screen viewer of one bucket: hosts MediaDetailFragment with the intent's extras
 * (params_current_bean, params_show_type) as its arguments. The fragment draws its own title and
 * option bars, so the toolbar is hidden.
 */
public class MediaDetailActivity extends BasicActivity {

    protected int theme;

    @Override
    public View createContentView() {
        return getLayoutInflater().inflate(R.layout.activity_agent, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Falls back to CustomDetailTheme when the starter passes no extra_activity_theme.
        theme = intent.getIntExtra("extra_activity_theme", R.style.CustomDetailTheme);
        // The theme has to be set before super.onCreate, which builds the window and views with
        // whatever theme is in force then.
        setTheme(theme);

        super.onCreate(savedInstanceState);

        hideActionBar();

        MediaDetailFragment fragment = new MediaDetailFragment();
        // getExtras returns null when the intent carries no extras; the fragment then receives
        // null arguments.
        fragment.setArguments(intent.getExtras());
        showFragment(fragment);
    }

    @Override
    public boolean isDrawerEnabled() {
        return false;
    }
}

/*
 * Runs the app's cover screen: it shows MainFragment with a drawer of settings shortcuts, and a
 * long press on the toolbar or on the tip popup is the way into HideMainActivity. The long press
 * reads the protection type. It then opens the hidden screen at once, or shows a fingerprint
 * dialog whose callbacks set protectPending before the dismiss listener decides, or launches a
 * plugin whose result arrives in onActivityResult. When storage permission is missing, the main
 * content, local backup and Drive setup wait for onRequestPermissionsResult. The startup dialog
 * and the long-click tip are coordinated through startupDialogShowing so only one shows at a time.
 * A second back press within two seconds exits every activity.
 */
package com.evrarel.hidephotos.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.evrarel.frame.util.Util;
import com.evrarel.hidephotos.R;
import com.evrarel.hidephotos.adapter.SettingsAdapter;
import com.evrarel.hidephotos.basic.BasicActivity;
import com.evrarel.hidephotos.basic.RI;
import com.evrarel.hidephotos.custom.LongClickTipDialog;
import com.evrarel.hidephotos.drive.GoogleDriveUtils;
import com.evrarel.hidephotos.fragment.MainFragment;
import com.evrarel.hidephotos.utils.LocalBackupUtils;
import com.evrarel.lib_protect.FingerprintUiHelper;
import com.evrarel.lib_protect.Utils;
import com.evrarel.libs_plugins.PluginUtil;
import com.evrarel.widget.CustomDialog;

public class MainActivity extends BasicActivity implements View.OnClickListener, FingerprintUiHelper.Callback {

    /**
     * Main-thread handler used only to clear exitPending after the two-second back-press window.
     */
    private Handler handler = new Handler();

    private TextView leftTitleView;
    public View leftMoreSettingLayout;
    public RecyclerView leftRecyclerView;

    private SettingsAdapter settingsAdapter;
    private CustomDialog protectDialog;
    private CustomDialog startupDialog;
    private LongClickTipDialog longClickTipDialog;

    private boolean longClickTipEnabled;
    private int protectType;

    /**
     * Request code 0x0065 (101), which onRequestPermissionsResult matches to know the storage
     * request came back.
     */
    private int storageRequestCode = 0x0065;

    /**
     * True while the startup dialog is up; it blocks the long-click tip until that dialog is
     * dismissed.
     */
    private boolean startupDialogShowing = false;
    private boolean exitPending = false;
    /**
     * Set true only by a fingerprint success; protectDismissListener reads it to choose between
     * opening the hidden screen and cancelling.
     */
    private boolean protectPending = false;

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Read on every long press, so a changed protection setting applies at once: 0 opens
            // directly, 1 uses fingerprint, 2 hands off to a plugin, and any other value does
            // nothing but still consumes the press.
            protectType = Utils.getProtectType(MainActivity.this);
            switch (protectType) {
                case 0: {
                    openHideMain();
                    break;
                }
                case 1: {
                    if ( !Utils.isFingerprintReady(MainActivity.this) ) {
                        openHideMain();
                        break;
                    }
                    // Cleared before showing so that any dismiss without a success counts as a
                    // cancel.
                    protectPending = false;
                    protectDialog = Utils.showFingerprintDialog(MainActivity.this, MainActivity.this, protectDismissListener);
                    break;
                }
                case 2: {
                    // onActivityResult handles the answer that carries PluginUtil.REQUEST_CODE.
                    PluginUtil.launch(MainActivity.this, "key_applock_protect_status");
                    break;
                }
            }
            return true;
        }
    };

    /**
     * Runs on every dismissal of the fingerprint dialog, whether from onSuccess, a lockout in
     * onError, or onStop, so protectPending alone decides the outcome.
     */
    private PopupWindow.OnDismissListener protectDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            if (protectPending) {
                openHideMain();
            } else {
                onUnlockCancelled();
            }
        }
    };

    @Override
    public View createContentView() {
        return getLayoutInflater().inflate(R.layout.activity_main, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        leftTitleView = (TextView)findViewById(R.id.activity_setting_left_title);
        leftMoreSettingLayout = findViewById(R.id.activity_setting_left_more_setting_layout);
        leftRecyclerView = (RecyclerView)findViewById(R.id.activity_setting_left_recyclerview);

        longClickTipDialog = new LongClickTipDialog(this);
        longClickTipDialog.setOnLongClickListener(longClickListener);
        setActionBarTitle(R.string.main_title);
        // A long press on the toolbar is one entry to the hidden screen; the tip popup carries the
        // same listener.
        toolbar.setOnLongClickListener(longClickListener);
        leftTitleView.setText(R.string.app_name);
        leftMoreSettingLayout.setVisibility(View.GONE);
        leftRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        leftRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        settingsAdapter = new SettingsAdapter();
        settingsAdapter.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter position picks the action: 0 rate, 1 feedback, 2 share, 3 fan page,
                // 4 about, 5 help; this order must match the rows SettingsAdapter shows.
                int index = leftRecyclerView.getChildAdapterPosition(v);
                switch (index) {
                    case 0: {
                        RI.rateApp(getApplicationContext());
                        break;
                    }
                    case 1: {
                        RI.sendFeedback(getApplicationContext(), null);
                        break;
                    }
                    case 2: {
                        try {
                            PackageManager pm = getPackageManager();
                            PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
                            String subject = getString(R.string.domo_share_message_title);
                            // The message template gets the app label, the version name, the
                            // package name and the label again; any lookup or share error is
                            // caught and nothing is shared.
                            String message = getString(R.string.domo_share_message, info.applicationInfo.loadLabel(pm), info.versionName, info.packageName, info.applicationInfo.loadLabel(pm));
                            Util.share(getApplicationContext(), subject, message, null);
                        } catch (Exception e) {
                        }
                        break;
                    }
                    case 3: {
                        String facebookUrl = "https://fanpage.example/page-0000";
                        try {
                            // The in-app deep link is used only when the social app's package
                            // exists and is enabled; NameNotFoundException keeps the plain web
                            // address.
                            ApplicationInfo ai = getPackageManager().getApplicationInfo("com.facebook.katana", 0);
                            if (ai.enabled) {
                                facebookUrl = RI.concat("fb://facewebmodal/f?href=", "https://fanpage.example/page-0000");
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                        }

                        try {
                            RI.openUrl(getApplicationContext(), facebookUrl);
                        }
                        catch (Exception e) {
                        }

                        break;
                    }
                    case 4: {
                        Intent intent = new Intent(getApplicationContext(), AgentActivity.class);
                        // Fragment type 3 makes AgentActivity show SettingAboutFragment.
                        intent.putExtra("extra_fragment", 3);
                        startActivity(intent);
                        break;
                    }
                    case 5: {
                        Intent intent = new Intent(getApplicationContext(), AgentActivity.class);
                        intent.putExtra("extra_fragment", 7);
                        // Type 7 opens SettingHelpFragment, themed with CustomHideTheme instead of
                        // AgentActivity's default.
                        intent.putExtra("extra_activity_theme", R.style.CustomHideTheme);
                        startActivity(intent);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        });
        leftRecyclerView.setAdapter(settingsAdapter);

        // Runtime permissions exist from API 23. Only write access is checked here, and if it is
        // missing the main content waits for onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            String[] PERMISSIONS_STORAGE = {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS
            };
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, storageRequestCode);
        } else {
            // Same start-up order as the grant path in onRequestPermissionsResult; change both
            // together.
            showFragment(new MainFragment());
            LocalBackupUtils.init();
            LocalBackupUtils.backup(false);
            GoogleDriveUtils.getInstance().init(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Auto-repeats from a held back key are ignored, and every first back press is consumed
        // here whichever branch runs.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (getActionBarHelper().isInSearchMode()) {
                getActionBarHelper().clearSearch();
            }
            else if (longClickTipDialog.isShowing()) {
                // Closing the tip with back stores false, so checkLongClickTip, which defaults to
                // true, never shows it again.
                RI.putPreference(this, "pref_main_long_click_tip", false);
                longClickTipDialog.dismiss();
            }
            else if (exitPending) {
                // After all activities close, the shared RI flags return to the values a fresh
                // launch expects, with freshLaunch true until the next onResume.
                RI.finishAllActivities();

                RI.freshLaunch = true;
                RI.exiting = false;
                RI.resetOnNextStart = false;
                RI.startedCount = 0;
                RI.running = true;
            }
            else {
                // Second back press within two seconds exits the app
                Toast.makeText(this, R.string.toast_exit_app, Toast.LENGTH_SHORT).show();
                exitPending = true;
                final Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        exitPending = false;
                    }
                };
                // After 2000 ms the flag clears. For example, presses 1.5 s apart exit, while
                // presses 3 s apart only show the toast again.
                handler.postDelayed(task, 2000);
            }
        }
        else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // freshLaunch stays true only until the first resume after a launch or an exit.
        if (RI.freshLaunch) {
            RI.freshLaunch = false;
        }
    }

    /**
     * The dismissed fingerprint dialog runs protectDismissListener, normally with protectPending
     * false, which counts as a cancel.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if ( longClickTipDialog.isShowing() ) {
            longClickTipDialog.dismiss();
        }

        if ( protectDialog != null && protectDialog.isShowing() ) {
            protectDialog.dismiss();
        }

        if ( startupDialog != null && startupDialog.isShowing() ) {
            startupDialog.dismiss();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs on every focus gain, such as after a dialog or another activity closes, so both
        // helpers recheck their own conditions.
        if ( hasFocus ) {
            showStartupDialog();
            checkLongClickTip();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == storageRequestCode) {
            // Only the first result, READ_EXTERNAL_STORAGE, is checked; a denial closes every
            // activity through RI.finishAllActivities.
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The startup dialog is requested before the tip so that startupDialogShowing can
                // hold the tip back.
                showStartupDialog();
                checkLongClickTip();
                showFragment(new MainFragment());
                LocalBackupUtils.init();
                LocalBackupUtils.backup(false);
                GoogleDriveUtils.getInstance().init(this);
            }
            else {
                RI.finishAllActivities();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result from the plugin protection started in the long-click listener: RESULT_OK opens
        // the hidden screen, and anything else counts as a cancel.
        if (PluginUtil.REQUEST_CODE == requestCode) {
            if ( resultCode == RESULT_OK ) {
                openHideMain();
            } else {
                onUnlockCancelled();
            }
        }
    }

    @Override
    public void onError(int msgId, CharSequence errString) {
        protectPending = false;
        // Only a lockout closes the dialog and warns; other errors leave it open for another try,
        // with protectPending already false.
        if (FingerprintManager.FINGERPRINT_ERROR_LOCKOUT == msgId) {
            protectDialog.dismiss();
            Toast.makeText(this, R.string.finger_print_error_attempts, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSuccess() {
        // Set before dismiss because dismissing triggers protectDismissListener, which reads the
        // flag to open the hidden screen.
        protectPending = true;
        protectDialog.dismiss();
    }

    @Override
    public void onFailed() {
        protectPending = false;
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    private void checkLongClickTip() {
        // The tip needs storage permission and no startup dialog; while that dialog is up, its
        // dismiss listener calls this method again later.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && !startupDialogShowing)
        {
            longClickTipEnabled = RI.getBooleanPreference(this, "pref_main_long_click_tip", true);
            if (longClickTipEnabled) {
                if ( !longClickTipDialog.isShowing() ) {
                    // A y offset of minus the toolbar height lifts the popup from below the
                    // toolbar onto it; a 56 px toolbar, for example, gives -56.
                    longClickTipDialog.showAsDropDown(toolbar, 0, -toolbar.getHeight());
                }
            }
        }
    }

    private void showStartupDialog() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // RI decides whether a dialog is due; a null return leaves startupDialogShowing false
            // so the tip may show.
            startupDialog = RI.showStartupDialog(this);
            if (startupDialog != null) {
                startupDialogShowing = true;
                startupDialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        startupDialogShowing = false;
                        checkLongClickTip();
                    }
                });
            }
        }
    }

    /**
     * finish removes this cover screen from the back stack, so back from HideMainActivity does not
     * return here.
     */
    private void openHideMain() {
        Intent intent  = new Intent(MainActivity.this, HideMainActivity.class);
        startActivity(intent);
        finish();
    }

    private void onUnlockCancelled() {
    }
}

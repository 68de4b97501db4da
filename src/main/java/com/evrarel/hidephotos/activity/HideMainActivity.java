/*
 * Runs the main screen of the hidden-media area. It hosts HideMainFragment, a side drawer with a
 * settings list and a cloud sync status line, and a round floating menu that expands to offer
 * photo capture, video capture and picking existing media. Each lifecycle pass through onResume
 * registers for sync and local-restore callbacks, reads the pending local-restore result from
 * preferences, and then shows either the local-backup dialog or the cloud backup prompts. The
 * three dialogs are guarded so that only one of them shows at a time. A capture stores its
 * MediaBean and target File in fields before launching the camera with request code 100, and
 * onActivityResult hands the finished file to the fragment.
 */
package com.evrarel.hidephotos.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrarel.frame.util.Logger;
import com.evrarel.frame.util.Util;
import com.evrarel.graphics.drawable.RoundedCornersDrawable;
import com.evrarel.hidephotos.R;
import com.evrarel.hidephotos.adapter.SettingsAdapter;
import com.evrarel.hidephotos.basic.BasicActivity;
import com.evrarel.hidephotos.basic.BasicApplication;
import com.evrarel.hidephotos.basic.RI;
import com.evrarel.hidephotos.bean.MediaBean;
import com.evrarel.hidephotos.custom.OperationConfirmDialog;
import com.evrarel.hidephotos.database.service.MediaService;
import com.evrarel.hidephotos.drive.GoogleDriveSyncService;
import com.evrarel.hidephotos.drive.GoogleDriveUtils;
import com.evrarel.hidephotos.drive.listener.connect.GoogleDriveConnectListener;
import com.evrarel.hidephotos.drive.listener.sync.SyncListener;
import com.evrarel.hidephotos.drive.listener.sync.SyncListenerManager;
import com.evrarel.hidephotos.fragment.HideMainFragment;
import com.evrarel.hidephotos.fragment.MoreSettingFragment;
import com.evrarel.hidephotos.listener.LocalRestoreListener;
import com.evrarel.hidephotos.listener.LocalRestoreListenerManager;
import com.evrarel.hidephotos.utils.LocalBackupUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Set;

/**
 * Listens to the sync and local-restore managers only between onResume and onPause. Click events
 * for the drawer items and the floating menu all go through the onClick switch below.
 */
public class HideMainActivity extends BasicActivity implements
        View.OnClickListener, SyncListener, LocalRestoreListener {

    private TextView titleText;

    /**
     * These drawer views are public fields, so code holding this activity can reach them directly.
     */
    public View moreSettingLayout;

    public RecyclerView settingsRecyclerView;

    public TextView localRestoreRunningText;

    public View cloudBottomLayout;

    public TextView cloudSyncStateText;

    /**
     * Animated container of the floating menu. Its layout params are cast to
     * RelativeLayout.LayoutParams, so its parent must be a RelativeLayout. Its width, height, top
     * margin and rounded background all change on each animation frame.
     */
    private FrameLayout menuLayout;

    /**
     * Toggle icon inside the menu. During the animations it rotates between 0 and 225 degrees,
     * slides between the collapsed and expanded top offsets, and changes height.
     */
    private ImageView menuCloseIcon;

    private View menuVideoLayout;

    private View menuPhotoLayout;

    private View menuMediasLayout;

    /**
     * Created in onCreate from the launching intent's extras. It receives captured media in
     * onActivityResult and a view refresh when a local restore finds data.
     */
    private HideMainFragment mainFragment;

    private SettingsAdapter settingsAdapter;

    /**
     * Set immediately before a capture launch and read back in onActivityResult. captureMedia is
     * saved in onSaveInstanceState, and captureFile is rebuilt from its data path in onCreate.
     */
    private MediaBean captureMedia;
    private File captureFile;

    private MediaService mediaService = new MediaService();

    /**
     * At most one of these three dialogs is shown at a time, because each show is preceded by a
     * check that none of the others is showing. onStop dismisses all three.
     */
    private AlertDialog localBackupDialog;
    private OperationConfirmDialog firstBackupDialog;
    private AlertDialog accountChangedDialog;
    /**
     * Kept up to date by the drawer listener. While it is true, checkBackupPrompts returns early
     * and onResume/onRestoreEnd skip the local-backup dialog; the deferred prompt is shown when
     * the drawer closes.
     */
    private boolean drawerOpened = false;

    /**
     * Created while the activity is constructed, so posted runnables run on the thread that owns
     * the views. Listener callbacks use it before touching any widget.
     */
    private Handler handler = new Handler();


    /**
     * Called from onResume and onRestoreEnd when there is no local-restore result to report.
     */
    private void showPendingPrompts() {
        checkBackupPrompts();
    }

    /**
     * The close control is hidden, so the dialog can only be left through its two buttons. Both
     * buttons clear pref_first_internet_backup_open, and after that checkBackupPrompts never shows
     * this dialog again.
     */
    private void setupCloudBackupDialog() {
        firstBackupDialog = new OperationConfirmDialog(this);
        firstBackupDialog.setCloseVisible(false);
        firstBackupDialog.setIcon(R.drawable.icon_dialog_operation_cloud);
        firstBackupDialog.messageView.setText(R.string.google_drive_first_tip);
        firstBackupDialog.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firstBackupDialog.dismiss();
                RI.putPreference(HideMainActivity.this, "pref_first_internet_backup_open", false);

                // Opens the settings fragment (extra_fragment 1) with the auto operation that
                // switches cloud backup on. The same intent is built by the account dialog and by
                // the drawer's cloud row.
                Intent intent = new Intent(getApplicationContext(), AgentActivity.class);
                intent.putExtra("extra_fragment", 1);
                intent.putExtra("extra_activity_theme", R.style.CustomHideTheme);
                intent.putExtra("params_auto_operation", MoreSettingFragment.auto_operation_turn_on_cloud);
                startActivity(intent);
            }
        });
        firstBackupDialog.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firstBackupDialog.dismiss();
                RI.putPreference(HideMainActivity.this, "pref_first_internet_backup_open", false);
            }
        });
    }

    private void buildAccountChangedDialog() {
        // The dialog is not cancelable and has only a positive button, so it is closed either by
        // OK or by the dismiss in onStop.
        accountChangedDialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.cloud_backup_not_account_changed)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_confirm_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Accepting turns the internet backup flag off before the screen opens
                        // to turn cloud backup on.
                        RI.putPreference(HideMainActivity.this, "pref_internet_backup", false);
                        Intent intent = new Intent(getApplicationContext(), AgentActivity.class);
                        intent.putExtra("extra_fragment", 1);
                        intent.putExtra("extra_activity_theme", R.style.CustomHideTheme);
                        intent.putExtra("params_auto_operation", MoreSettingFragment.auto_operation_turn_on_cloud);
                        startActivity(intent);

                    }
                })
                .create();

    }

    /**
     * Decides which cloud prompt to show. Example: the first-open flag is still true, internet
     * backup is off and there are 3 media, so firstBackupDialog is shown. If internet backup is
     * on, the first-open flag is cleared instead. Then, if pref_internet_backup_need_account is
     * true (also its default), the account dialog is shown; otherwise Drive is connected
     * non-interactively and an auto sync runs once the connection is made.
     */
    private void checkBackupPrompts() {
        if (drawerOpened) {
            return;
        }
        // countMedia is called with no conditions. Its result is compared only against zero.
        final int mediaCount = mediaService.countMedia(null);
        boolean internetBackup = RI.getBooleanPreference(HideMainActivity.this, "pref_internet_backup", false);
        if (RI.getBooleanPreference(HideMainActivity.this, "pref_first_internet_backup_open", true)
                && !internetBackup && mediaCount > 0) {
            // firstBackupDialog and accountChangedDialog are dereferenced without null checks, so
            // they must already have been built in onCreate.
            if ((localBackupDialog == null || !localBackupDialog.isShowing()) && !firstBackupDialog.isShowing() && !accountChangedDialog.isShowing()) {
                firstBackupDialog.show();
            }
        } else {
            if (internetBackup) {
                RI.putPreference(HideMainActivity.this, "pref_first_internet_backup_open", false);
                if (RI.getBooleanPreference(HideMainActivity.this, "pref_internet_backup_need_account", true)) {
                    if (drawerOpened) {
                        return;
                    }
                    if ((localBackupDialog == null || !localBackupDialog.isShowing()) && !firstBackupDialog.isShowing() && !accountChangedDialog.isShowing()) {
                        accountChangedDialog.show();
                    }
                } else {
                    // Passes false here, while the drawer's cloud row passes true for a tap by the
                    // user. On failure the prompt stays silent and only records the state.
                    GoogleDriveUtils.getInstance().connectForActivity(HideMainActivity.this, false, new GoogleDriveConnectListener() {
                        @Override
                        public void onCancelled() {
                        }

                        @Override
                        public void onFailure(String error) {
                            // With this flag false, updateCloudSyncState shows the running label
                            // rather than a last-sync time.
                            RI.putPreference(HideMainActivity.this, "pref_is_cloud_restore_succeed", false);
                        }

                        @Override
                        public void onConnected() {
                            GoogleDriveUtils.getInstance().autoSyncCloud(HideMainActivity.this, false);
                        }
                    });
                }
            }

        }
    }

    /**
     * Posted to the handler so that sync callbacks can call it from any thread. With internet
     * backup off it shows the closed label. Otherwise it shows the running label if any work is
     * pending, and else the formatted time of the last auto sync (the default is -1 when no time
     * has been stored).
     */
    private void updateCloudSyncState() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean internetBackup = RI.getBooleanPreference(HideMainActivity.this, "pref_internet_backup", false);
                if (internetBackup) {
                    HashMap<String, String> conditions = new HashMap<>();
                    // Media rows whose data_resource_id matches these two markers count as
                    // pending. Example: 2 with "_not_sync" plus 1 with "_syncing" gives
                    // notSyncCount 3, so the running label is shown.
                    conditions.put("data_resource_id", "_not_sync");
                    int notSyncCount = mediaService.countMedia(conditions);
                    // The same map is reused, so it must be cleared or the second count would
                    // carry both conditions.
                    conditions.clear();
                    conditions.put("data_resource_id", "_syncing");
                    notSyncCount = notSyncCount + mediaService.countMedia(conditions);

                    Set<String> deletingData = GoogleDriveUtils.getDeleteIds(HideMainActivity.this);
                    boolean cloudSucceed = RI.getBooleanPreference(HideMainActivity.this, "pref_is_cloud_restore_succeed", false);
                    long lastSyncTime = RI.getLongPreference(BasicApplication.getInstance(), "pref_last_time_auto_sync_cloud_time", -1L);
                    // Any one of four cases shows the running state: pending media, pending cloud
                    // deletions, a restore not marked as succeeded, or a live sync service that
                    // reports it is syncing.
                    if (notSyncCount > 0 || deletingData.size() > 0 || !cloudSucceed || (GoogleDriveSyncService.getInstance() != null && GoogleDriveSyncService.getInstance().isSyncing())) {
                        cloudSyncStateText.setText(R.string.activity_setting_left_cloud_sync_state_running);
                    } else {
                        cloudSyncStateText.setText(RI.formatLastTime(HideMainActivity.this, lastSyncTime));
                    }
                } else {
                    cloudSyncStateText.setText(R.string.activity_setting_left_cloud_sync_state_closed);
                }
            }
        });
    }

    /**
     * The success argument is ignored. The label is recomputed from preferences and the database
     * either way.
     */
    @Override
    public void onSyncFinished(boolean success) {
        updateCloudSyncState();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);

    }

    /**
     * While the close animation runs, menuAnimating is true, so further outside touches fall
     * through instead of starting a second close. During opening, menuExpanded is still false, so
     * this check does not fire then either.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch outside the expanded menu closes it and is consumed
        if (!menuAnimating && menuExpanded && !RI.isPointInView(menuLayout, (int) ev.getX(), (int) ev.getY())) {
            animateMenuClose(null);
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Collapses the menu by running five animators together for animationDuration. The optional
     * listener is forwarded each callback, so callers can launch an action only after the menu has
     * finished shrinking. menuExpanded becomes false only in onAnimationEnd.
     */
    private void animateMenuClose(Animator.AnimatorListener listener) {
        // The animators reuse the shared update listeners that animateMenuOpen also uses, only
        // with the start and end values swapped.
        ValueAnimator widthAnimator = ValueAnimator.ofInt(expandedMenuWidth, collapsedMenuWidth);
        widthAnimator.addUpdateListener(widthUpdateListener);

        ValueAnimator heightAnimator = ValueAnimator.ofInt(expandedMenuHeight, collapsedMenuHeight);
        heightAnimator.addUpdateListener(heightUpdateListener);

        // The icon slides up from the expanded top (275dp) to the collapsed top (10dp). Each menu
        // item is hidden once the icon's top offset reaches or passes that item's bottom edge.
        ValueAnimator iconTopAnimator = ValueAnimator.ofInt(expandedIconTop, collapsedIconTop);
        iconTopAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int top = (Integer) animation.getAnimatedValue();
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) menuCloseIcon.getLayoutParams();
                params.setMargins(0, top, 0, 0);
                menuCloseIcon.setLayoutParams(params);

                if (top <= menuVideoLayout.getBottom()) {
                    menuVideoLayout.setVisibility(View.GONE);
                }
                if (top <= menuPhotoLayout.getBottom()) {
                    menuPhotoLayout.setVisibility(View.GONE);
                }
                if (top <= menuMediasLayout.getBottom()) {
                    menuMediasLayout.setVisibility(View.GONE);
                }

            }
        });

        // On close the icon grows back from the small size (25dp) to the large size (35dp).
        ValueAnimator iconSizeAnimator = ValueAnimator.ofInt(menuIconSmallSize, menuIconLargeSize);
        iconSizeAnimator.addUpdateListener(iconSizeUpdateListener);

        // Turns the icon back from the 225 degrees reached when opening.
        ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(menuCloseIcon, "rotation", 225f, 0f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(animationDuration);
        animatorSet.play(widthAnimator).with(heightAnimator).with(iconTopAnimator).with(iconSizeAnimator).with(rotationAnimator);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The items and the icon are disabled for the length of the animation, so taps
                // cannot start a capture or another toggle halfway through.
                menuMediasLayout.setEnabled(false);
                menuPhotoLayout.setEnabled(false);
                menuVideoLayout.setEnabled(false);
                menuCloseIcon.setEnabled(false);
                if (listener != null) {
                    listener.onAnimationStart(animation);
                }
                // Set after the caller's start callback has run. dispatchTouchEvent reads it to
                // ignore outside touches until onAnimationEnd clears it.
                menuAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                menuMediasLayout.setEnabled(true);
                menuPhotoLayout.setEnabled(true);
                menuVideoLayout.setEnabled(true);
                menuCloseIcon.setEnabled(true);
                // Cleared before the caller's end callback runs, so a capture launched from that
                // callback sees the menu as collapsed.
                menuExpanded = false;
                menuAnimating = false;
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (listener != null) {
                    listener.onAnimationCancel(animation);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                if (listener != null) {
                    listener.onAnimationRepeat(animation);
                }
            }
        });
        animatorSet.start();
    }

    /**
     * Pixel values derived from dp in initDimensions. They are all zero until initDimensions has
     * run.
     */
    private int collapsedMenuWidth;
    private int collapsedMenuHeight;

    private int expandedMenuWidth;
    private int expandedMenuHeight;

    private int menuIconLargeSize;
    private int menuIconSmallSize;

    private int collapsedIconTop;
    private int expandedIconTop;

    /**
     * menuExpanded turns true only at the end of the open animation and false at the end of the
     * close animation. onClick, onKeyDown and dispatchTouchEvent all branch on it.
     */
    private boolean menuExpanded = false;
    /**
     * Written by the open animation's start and end callbacks.
     */
    private boolean menuOpening = false;

    private boolean menuAnimating = false;

    /**
     * In milliseconds. It is applied to the whole AnimatorSet, so all five animators share it.
     */
    private final long animationDuration = 300;

    /**
     * Wraps the layout's current background in a RoundedCornersDrawable on the first call and
     * reuses that wrapper afterwards. Colour and radius are then reapplied. With radius set to
     * half the width, a 56dp by 56dp collapsed menu becomes a circle (radius 28dp), and the
     * 90dp-wide expanded menu gets fully rounded ends (radius 45dp).
     */
    private void updateMenuBackground(int radius) {
        Drawable background = menuLayout.getBackground();
        RoundedCornersDrawable roundedCornersDrawable;
        if (!(background instanceof RoundedCornersDrawable)) {
            roundedCornersDrawable = new RoundedCornersDrawable(background);
        } else {
            roundedCornersDrawable = (RoundedCornersDrawable) background;
        }
        // A fixed opaque colour is reapplied on every call, whatever colour the wrapped background
        // has.
        roundedCornersDrawable.setColor(Color.argb(0xff, 10, 120, 237));
        roundedCornersDrawable.setRadius(radius);
        // Older releases fall back to setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            menuLayout.setBackground(roundedCornersDrawable);
        } else {
            menuLayout.setBackgroundDrawable(roundedCornersDrawable);
        }
    }

    /**
     * Runs on every onResume so the collapsed menu starts with its circular background. The margin
     * work is posted so it runs after layout, when the toolbar and menu have measured sizes.
     */
    private void updateMenuLayout() {
        updateMenuBackground(collapsedMenuWidth / 2);
        menuLayout.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) menuLayout.getLayoutParams();
                // Top margin is the toolbar height minus half the menu width, which centres the
                // menu on the toolbar's bottom edge. Example: a 168px toolbar and a 168px-wide
                // menu give a top margin of 84px. The right margin is 16dp.
                params.setMargins(0, toolbar.getMeasuredHeight() - menuLayout.getMeasuredWidth() / 2, RI.dpToPx(HideMainActivity.this, 16), 0);
            }
        });
    }

    /**
     * Shared by both animations. Each frame it sets the width, recomputes the top margin from the
     * menu's measured width, and keeps the corner radius at half the new width so the ends stay
     * round.
     */
    private final ValueAnimator.AnimatorUpdateListener widthUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            int width = (Integer) animation.getAnimatedValue();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) menuLayout.getLayoutParams();
            params.width = width;
            params.setMargins(0, toolbar.getMeasuredHeight() - menuLayout.getMeasuredWidth() / 2, RI.dpToPx(HideMainActivity.this, 16), 0);
            menuLayout.setLayoutParams(params);

            updateMenuBackground(width / 2);
        }
    };

    /**
     * Shared by both animations. It only changes the height; the top margin is handled by the
     * width listener.
     */
    private final ValueAnimator.AnimatorUpdateListener heightUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            int height = (Integer) animation.getAnimatedValue();
            ViewGroup.LayoutParams params = menuLayout.getLayoutParams();
            params.height = height;
            menuLayout.setLayoutParams(params);
        }
    };

    /**
     * The icon spans the full menu width, and only its height follows the animated size.
     */
    private final ValueAnimator.AnimatorUpdateListener iconSizeUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            int size = (Integer) animation.getAnimatedValue();
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) menuCloseIcon.getLayoutParams();
            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
            params.height = size;
            menuCloseIcon.setLayoutParams(params);
        }
    };

    /**
     * Must run before the first animation or layout update; otherwise every size is zero. All
     * values are in dp and converted to pixels for this display.
     */
    private void initDimensions() {
        collapsedMenuWidth = RI.dpToPx(this, 56);
        expandedMenuWidth = RI.dpToPx(this, 90);

        collapsedMenuHeight = RI.dpToPx(this, 56);
        expandedMenuHeight = RI.dpToPx(this, 340);

        menuIconLargeSize = RI.dpToPx(this, 35);
        menuIconSmallSize = RI.dpToPx(this, 25);

        collapsedIconTop = RI.dpToPx(this, 10);
        expandedIconTop = RI.dpToPx(this, 275);


    }

    /**
     * Mirror of animateMenuClose without a caller listener. The menu grows from a 56dp circle to
     * 90 by 340dp, the icon slides down and shrinks, and it rotates to 225 degrees. menuExpanded
     * turns true only when the animation ends.
     */
    private void animateMenuOpen() {
        ValueAnimator widthAnimator = ValueAnimator.ofInt(collapsedMenuWidth, expandedMenuWidth);
        widthAnimator.addUpdateListener(widthUpdateListener);

        ValueAnimator heightAnimator = ValueAnimator.ofInt(collapsedMenuHeight, expandedMenuHeight);
        heightAnimator.addUpdateListener(heightUpdateListener);

        ValueAnimator iconTopAnimator = ValueAnimator.ofInt(collapsedIconTop, expandedIconTop);
        iconTopAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int top = (Integer) animation.getAnimatedValue();
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) menuCloseIcon.getLayoutParams();
                params.setMargins(0, top, 0, 0);
                menuCloseIcon.setLayoutParams(params);

                // Items appear in turn as the icon passes below them. Example: an item whose
                // bottom is at 120px becomes visible on the first frame where the icon's top
                // offset is at least 120px.
                if (top >= menuVideoLayout.getBottom()) {
                    menuVideoLayout.setVisibility(View.VISIBLE);
                }
                if (top >= menuPhotoLayout.getBottom()) {
                    menuPhotoLayout.setVisibility(View.VISIBLE);
                }
                if (top >= menuMediasLayout.getBottom()) {
                    menuMediasLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // On open the icon shrinks from the large size (35dp) to the small size (25dp), the
        // reverse of the close animation.
        ValueAnimator iconSizeAnimator = ValueAnimator.ofInt(menuIconLargeSize, menuIconSmallSize);
        iconSizeAnimator.addUpdateListener(iconSizeUpdateListener);

        ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(menuCloseIcon, "rotation", 0f, 225f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(animationDuration);
        animatorSet.play(widthAnimator).with(heightAnimator).with(iconTopAnimator).with(iconSizeAnimator).with(rotationAnimator);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                menuMediasLayout.setEnabled(false);
                menuPhotoLayout.setEnabled(false);
                menuVideoLayout.setEnabled(false);
                menuCloseIcon.setEnabled(false);

                // Only this open animation sets menuOpening. menuAnimating, which the touch check
                // reads, is set by the close animation alone.
                menuOpening = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                menuMediasLayout.setEnabled(true);
                menuPhotoLayout.setEnabled(true);
                menuVideoLayout.setEnabled(true);
                menuCloseIcon.setEnabled(true);

                menuExpanded = true;
                menuOpening = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
    }

    /**
     * The order matters here. Views are bound and both prompt dialogs are built before onResume,
     * which can call checkBackupPrompts or showLocalBackupDialog and dereference them. The
     * fragment is attached last, with the launching intent's extras.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate. It is cleared again in onDestroy, on a toolbar long press,
        // and on a confirmed back-press exit.
        RI.exiting = true;
        LocalBackupUtils.scheduleRestoreFromLocal();
        super.onCreate(savedInstanceState);
        // A capture started before the activity was recreated still gets its result here.
        if (savedInstanceState != null && savedInstanceState.getSerializable("state_capture_media") != null) {
            captureMedia = (MediaBean) savedInstanceState.getSerializable("state_capture_media");
            captureFile = new File(captureMedia.data);
        }
        // Inflated with a null root and then set as the content view; the reference is kept in the
        // contentView field.
        contentView = getLayoutInflater().inflate(R.layout.activity_hide_main, null);
        setContentView(contentView);
        titleText = (TextView) findViewById(R.id.activity_setting_left_title);
        moreSettingLayout = findViewById(R.id.activity_setting_left_more_setting_layout);
        settingsRecyclerView = (RecyclerView) findViewById(R.id.activity_setting_left_recyclerview);
        localRestoreRunningText = (TextView) findViewById(R.id.activity_hide_main_local_restore_running);
        cloudBottomLayout = findViewById(R.id.activity_setting_left_bottom_layout);
        cloudSyncStateText = (TextView) findViewById(R.id.activity_setting_left_cloud_sync_state);
        // Made visible and clickable here. A tap on it goes to the
        // activity_setting_left_bottom_layout case of onClick.
        cloudBottomLayout.setVisibility(View.VISIBLE);
        cloudBottomLayout.setOnClickListener(this);
        menuLayout = (FrameLayout) findViewById(R.id.popup_hide_menu_layout);
        menuCloseIcon = (ImageView) findViewById(R.id.popup_hide_menu_close);
        menuMediasLayout = findViewById(R.id.popup_hide_menu_medias_layout);
        menuPhotoLayout = findViewById(R.id.popup_hide_menu_photo_layout);
        menuVideoLayout = findViewById(R.id.popup_hide_menu_video_layout);
        menuCloseIcon.setOnClickListener(this);
        menuMediasLayout.setOnClickListener(this);
        menuPhotoLayout.setOnClickListener(this);
        menuVideoLayout.setOnClickListener(this);
        // Computes the pixel sizes before any menu layout or animation can run.
        initDimensions();
        // Both prompt dialogs are built once and reused; later code calls isShowing on them
        // without null checks.
        setupCloudBackupDialog();
        buildAccountChangedDialog();
        // Writes false to pref_main_long_click_tip on every creation of this activity.
        RI.putPreference(this, "pref_main_long_click_tip", false);

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                drawerOpened = true;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                drawerOpened = false;
                // A pending local-restore result (-1, or a positive count) takes priority over the
                // cloud prompts. Because checkBackupPrompts returns early while the drawer is
                // open, this is where prompts skipped at that time are shown.
                if (localBackupRestoreCount == -1 || localBackupRestoreCount > 0) {
                    showLocalBackupDialog();
                } else {
                    checkBackupPrompts();
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        getSupportActionBar().setTitle(R.string.hide_main_title);
        titleText.setText(R.string.app_name);

        moreSettingLayout.setVisibility(View.VISIBLE);
        moreSettingLayout.setOnClickListener(this);
        settingsRecyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        settingsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        settingsAdapter = new SettingsAdapter();
        settingsAdapter.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter position decides the action: 0 rate, 1 feedback, 2 share, 3 social
                // page, 4 about, 5 help. Any other position does nothing.
                int position = settingsRecyclerView.getChildAdapterPosition(v);
                switch (position) {
                    case 0:
                        // Cases 0 to 3 call RI.markExiting before handing off to another app.
                        // Cases 4 and 5 open in-app screens and do not.
                        RI.markExiting();
                        RI.rateApp(getApplicationContext());
                        break;
                    case 1:
                        RI.markExiting();
                        RI.sendFeedback(getApplicationContext(), null);
                        break;
                    case 2:
                        RI.markExiting();
                        try {
                            PackageManager manager = getPackageManager();
                            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
                            String title = getString(R.string.domo_share_message_title);
                            // The label is passed twice, around the version name and the package
                            // name, to fill the share string. Any exception here is swallowed and
                            // nothing is shared.
                            String message = getString(R.string.domo_share_message, info.applicationInfo.loadLabel(manager), info.versionName, info.packageName, info.applicationInfo.loadLabel(manager));
                            Util.share(getApplicationContext(), title, message, null);
                        } catch (Exception e) {
                        }

                        break;
                    case 3:
                        RI.markExiting();
                        // Starts as the web address. It is replaced with the app deep link only
                        // when the package is found and enabled; a missing package leaves the web
                        // address in place.
                        String facebookUrl = "https://social.example/app-page";
                        try {
                            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo("com.facebook.katana", 0);
                            if (applicationInfo.enabled) {
                                // Open the page in the Facebook app when it is installed
                                facebookUrl = RI.concat("fb://facewebmodal/f?href=", "https://social.example/app-page");
                            }
                        } catch (PackageManager.NameNotFoundException ignored) {
                        }
                        try {
                            RI.openUrl(getApplicationContext(), facebookUrl);
                        } catch (Exception e) {
                        }
                        break;
                    case 4:
                        // The about screen is opened without a theme extra, unlike the help screen
                        // below.
                        Intent aboutIntent = new Intent(getApplicationContext(), AgentActivity.class);
                        aboutIntent.putExtra("extra_fragment", 3);
                        startActivity(aboutIntent);
                        break;
                    case 5:
                        Intent helpIntent = new Intent(getApplicationContext(), AgentActivity.class);
                        helpIntent.putExtra("extra_fragment", 7);
                        helpIntent.putExtra("extra_activity_theme", R.style.CustomHideTheme);
                        startActivity(helpIntent);
                        break;
                }

            }
        });
        settingsRecyclerView.setAdapter(settingsAdapter);

        // The extras may be null when the intent carries none; they are passed to the fragment as
        // its arguments either way.
        Bundle extras = getIntent().getExtras();
        mainFragment = new HideMainFragment();
        mainFragment.setArguments(extras);
        showFragment(mainFragment);

        // A long press on the toolbar clears RI.exiting, opens MainActivity and finishes this
        // activity. Returning true consumes the press.
        toolbar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                RI.exiting = false;
                Intent intent = new Intent(HideMainActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared after super.onDestroy, undoing the value set at the start of onCreate.
        RI.exiting = false;
    }

    /**
     * -99 means there is nothing to report, -1 selects the not-enough-space message, and a
     * positive value is the number of items found. The value is read from preferences in onResume
     * and onRestoreEnd and reset to -99 when the dialog's Close button is pressed.
     */
    private int localBackupRestoreCount = -99;

    /**
     * Builds a new dialog on every call, with a message chosen by localBackupRestoreCount. Its
     * dismiss listener calls checkBackupPrompts, so a cloud prompt can follow right after it.
     */
    private void showLocalBackupDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_button_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both the field and the preference are reset, so a later onResume, drawer close
                // or restore end does not show the same result again.
                localBackupRestoreCount = -99;
                RI.putPreference(BasicApplication.getInstance(), "pref_local_backup_restore_count", -99);
            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                checkBackupPrompts();
            }
        });

        if (localBackupRestoreCount == -1) {
            builder.setMessage(R.string.local_backup_not_enough_space);
        } else if (localBackupRestoreCount > 0) {
            // Example: a count of 5 is turned into "5" and formatted into the found-data string.
            // The fragment view is refreshed here even if the guard below then keeps the dialog
            // from showing.
            builder.setMessage(String.format(getResources().getString(R.string.toast_local_backup_found_data), localBackupRestoreCount + ""));
            mainFragment.updateView();
        }
        // If another dialog is showing, nothing is shown. The count and preference stay as they
        // are, so the next onResume, drawer close or restore end tries again.
        if ((localBackupDialog == null || !localBackupDialog.isShowing()) && !firstBackupDialog.isShowing() && !accountChangedDialog.isShowing()) {
            localBackupDialog = builder.show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // captureMedia may be null. onCreate restores the capture only when the saved value is
        // non-null.
        outState.putSerializable("state_capture_media", captureMedia);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Photo and video capture share request code 100, so the result relies on captureMedia and
        // captureFile as set just before the launch (kept across a recreation by
        // onSaveInstanceState). The file must exist and be a regular file before its length is
        // taken.
        if (100 == requestCode && resultCode == RESULT_OK && captureFile.exists() && captureFile.isFile()) {
            Logger.debug("CAPTURE_MEDIA ok");
            // The size is taken from the file on disk before the bean is handed to the fragment. A
            // cancelled or failed capture only logs.
            captureMedia.size = captureFile.length();
            mainFragment.startOperation(captureMedia, captureFile);
        } else {
            Logger.debug("user canceled");
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id. The drawer rows, the menu toggle and the three menu items are
        // all registered with this listener in onCreate.
        switch (v.getId()) {
            case R.id.activity_setting_left_more_setting_layout:
                // Opens the settings fragment with no auto operation, unlike the cloud row below.
                Intent intent = new Intent(getApplicationContext(), AgentActivity.class);
                intent.putExtra("extra_fragment", 1);
                intent.putExtra("extra_activity_theme", R.style.CustomHideTheme);
                startActivity(intent);
                break;
            case R.id.activity_setting_left_bottom_layout:
                boolean internetBackup = RI.getBooleanPreference(HideMainActivity.this, "pref_internet_backup", false);
                // With backup on, a tap connects interactively (true) and shows a toast with the
                // error on failure. With backup off, it clears the first-open flag and opens
                // settings with the cloud auto operation, just as the first-backup dialog's
                // confirm button does.
                if (internetBackup) {
                    GoogleDriveUtils.getInstance().connectForActivity(this, true, new GoogleDriveConnectListener() {
                        @Override
                        public void onCancelled() {
                        }

                        @Override
                        public void onFailure(String error) {
                            RI.putPreference(HideMainActivity.this, "pref_is_cloud_restore_succeed", false);
                            Toast.makeText(HideMainActivity.this, error, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onConnected() {
                            GoogleDriveUtils.getInstance().autoSyncCloud(HideMainActivity.this, true);
                        }
                    });
                } else {
                    RI.putPreference(this, "pref_first_internet_backup_open", false);

                    Intent cloudBackupIntent = new Intent(getApplicationContext(), AgentActivity.class);
                    cloudBackupIntent.putExtra("extra_fragment", 1);
                    cloudBackupIntent.putExtra("extra_activity_theme", R.style.CustomHideTheme);
                    cloudBackupIntent.putExtra("params_auto_operation", MoreSettingFragment.auto_operation_turn_on_cloud);
                    startActivity(cloudBackupIntent);
                }
                break;
            case R.id.popup_hide_menu_close:
                // The icon is disabled during both animations, so this toggle is never reached
                // halfway through one.
                if (menuExpanded) {
                    this.animateMenuClose(null);
                } else {
                    this.animateMenuOpen();
                }
                break;
            case R.id.popup_hide_menu_video_layout: {
                // The capture starts only after the close animation ends, so the camera opens once
                // the menu has collapsed. needToCheckRemainTask is set to false on the fragment
                // before leaving the app.
                this.animateMenuClose(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        RI.markExiting();

                        mainFragment.needToCheckRemainTask = false;
                        captureMedia = RI.createVideoBean(HideMainActivity.this);
                        captureFile = new File(captureMedia.data);
                        // The camera app writes straight to this path through EXTRA_OUTPUT, so the
                        // parent directory is created first when it is missing.
                        if (!captureFile.getParentFile().exists()) {
                            captureFile.getParentFile().mkdirs();
                        }

                        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(captureFile));
                        // Value 1 selects the high-quality setting of MediaStore's video capture.
                        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                        // Photo and video both use request code 100; onActivityResult tells them
                        // apart only through captureMedia.
                        startActivityForResult(intent, 100);
                    }
                });

            }
            break;
            case R.id.popup_hide_menu_photo_layout: {
                this.animateMenuClose(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        RI.markExiting();

                        mainFragment.needToCheckRemainTask = false;
                        // Same flow as video, except the bean comes from createImageBean and no
                        // quality extra is sent.
                        captureMedia = RI.createImageBean(HideMainActivity.this);
                        captureFile = new File(captureMedia.data);
                        if (!captureFile.getParentFile().exists()) {
                            captureFile.getParentFile().mkdirs();
                        }

                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(captureFile));
                        startActivityForResult(intent, 100);
                    }
                });
            }
            break;
            case R.id.popup_hide_menu_medias_layout: {
                // Opens the picker fragment (4) with the pick theme and ShowType.visible once the
                // menu has closed. RI.markExiting is not called here because the picker is an
                // in-app screen.
                this.animateMenuClose(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        Intent intent = new Intent(HideMainActivity.this, AgentActivity.class);
                        intent.putExtra("extra_fragment", 4);
                        intent.putExtra("extra_activity_theme", R.style.CustomHidePickTheme);
                        intent.putExtra("params_show_type", MediaBean.ShowType.visible);
                        startActivity(intent);
                    }
                });

            }
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles only the first event of a back press, so holding the key does not repeat it.
        // Priority order: clear the search, then collapse the menu, then the two-press exit.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (getActionBarHelper().isInSearchMode()) {
                getActionBarHelper().clearSearch();
            } else if (this.menuExpanded) {
                animateMenuClose(null);
            } else {
                // A second back press within two seconds exits the app
                if (exitPending) {
                    // After finishing every activity, the shared RI flags are reset to their
                    // start-up values.
                    RI.finishAllActivities();
                    RI.freshLaunch = true;
                    RI.exiting = false;
                    RI.resetOnNextStart = false;
                    RI.startedCount = 0;
                    RI.running = true;
                } else {
                    Toast.makeText(this, R.string.toast_exit_app, Toast.LENGTH_SHORT).show();
                    exitPending = true;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            exitPending = false;
                        }
                    }, 2000);
                }
            }

            // Back is always consumed here, so super.onKeyDown never sees it.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Armed by the first back press and cleared by a runnable posted two seconds later.
     */
    private boolean exitPending = false;

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters the two listeners that onResume added, so no callbacks reach the activity
        // while it is paused.
        LocalRestoreListenerManager.getInstance().removeListener(this);
        SyncListenerManager.getInstance().removeListener(this);
    }

    /**
     * Re-registers the listeners, restores the menu's collapsed layout, and then shows either the
     * local-restore result or the cloud prompts. Finally it refreshes the sync label and the
     * restore-running label from LocalBackupUtils.restoreRunning.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LocalRestoreListenerManager.getInstance().addListener(this);
        SyncListenerManager.getInstance().addListener(this);
        updateMenuLayout();

        // Read from the application-wide preferences each time, because the restore may have
        // written the value while this activity was in the background.
        localBackupRestoreCount = RI.getIntPreference(BasicApplication.getInstance(), "pref_local_backup_restore_count", -99);
        if (!drawerOpened && (localBackupRestoreCount == -1 || localBackupRestoreCount > 0)) {
            showLocalBackupDialog();
        } else {
            showPendingPrompts();
        }
        updateCloudSyncState();
        if (LocalBackupUtils.restoreRunning) {
            localRestoreRunningText.setVisibility(View.VISIBLE);
        } else {
            localRestoreRunningText.setVisibility(View.GONE);
        }
    }

    /**
     * Dismisses any showing dialog while the activity is stopped. localBackupRestoreCount and its
     * preference are left unchanged, so the local-backup dialog comes back on the next resume
     * unless Close was pressed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (firstBackupDialog.isShowing()) {
            firstBackupDialog.dismiss();
        }
        if (accountChangedDialog.isShowing()) {
            accountChangedDialog.dismiss();
        }
        if (localBackupDialog != null && localBackupDialog.isShowing()) {
            localBackupDialog.dismiss();
        }
    }

    /**
     * Posted because the restore callback may come from another thread; it shows the
     * restore-running label.
     */
    @Override
    public void onRestoreStart() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                localRestoreRunningText.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Hides the running label and then re-reads the stored count, so a result written by the
     * restore is shown straight away unless the drawer is open.
     */
    @Override
    public void onRestoreEnd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                localRestoreRunningText.setVisibility(View.GONE);
                localBackupRestoreCount = RI.getIntPreference(BasicApplication.getInstance(), "pref_local_backup_restore_count", -99);
                if (!drawerOpened && (localBackupRestoreCount == -1 || localBackupRestoreCount > 0)) {
                    showLocalBackupDialog();
                } else {
                    showPendingPrompts();
                }
            }
        });
    }

    /**
     * Holds the root view inflated in onCreate.
     */
    private View contentView;

    /**
     * Refreshes the label so the running state appears as soon as a sync begins.
     */
    @Override
    public void onSyncStarted() {
        updateCloudSyncState();
    }

}

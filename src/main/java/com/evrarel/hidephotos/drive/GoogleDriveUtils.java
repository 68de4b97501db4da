/*
 * Singleton that connects a GoogleApiClient for Drive's app-folder scope, reports how each
 * connection attempt ends to one GoogleDriveConnectListener, and decides when to start
 * GoogleDriveSyncService or ask it to sync. connectForActivity stores the activity, the popup flag
 * and the listener, can show a full-screen popup, and then connects with this object as the client
 * callbacks. onConnected, onConnectionFailed, onActivityResultFailed and dismissal of the popup
 * set connectResult and call a notify method, except when a resolution screen is launched. The
 * notify method calls the listener once, clears it and drops the activity. Static helpers keep a
 * set of pending delete keys in the default SharedPreferences, and one shared lock guards the
 * writes.
 */
package com.evrarel.hidephotos.drive;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.evrarel.frame.util.Logger;
import com.evrarel.hidephotos.R;
import com.evrarel.hidephotos.basic.BasicActivity;
import com.evrarel.hidephotos.basic.BasicApplication;
import com.evrarel.hidephotos.basic.RI;
import com.evrarel.hidephotos.database.service.MediaService;
import com.evrarel.hidephotos.drive.listener.connect.GoogleDriveConnectListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class GoogleDriveUtils implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static GoogleDriveUtils sInstance = null;

    /**
     * Each showConnectingPopup call builds a new popup. The field still points to it after
     * dismissal, which is why every dismiss call first checks isShowing.
     */
    private PopupWindow connectingPopup;
    /**
     * The activity and the listener belong to the current attempt only; each notify method clears
     * them, so a second outcome finds no listener and reports nothing.
     */
    private BasicActivity activity;
    private boolean showProgress;
    private GoogleDriveConnectListener connectListener;
    private GoogleApiClient apiClient;
    /**
     * These two are read only when a new client is built, that is while apiClient is null.
     * Changing them while a client exists has no effect until disconnect nulls the client.
     */
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks;
    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener;

    private Integer connectState = 0; // 0 初始化 1 连接成功 2 已断开
    /**
     * The popup's dismiss listener acts only on 0, so every outcome path sets this value before it
     * dismisses the popup.
     */
    private int connectResult = -1; // -1未初始化 0 连接中 1 弹窗被关闭 2 为连接成功 3 连接失败

    /**
     * Synchronized, so two threads that call this first at the same moment still share one
     * instance.
     */
    public static synchronized GoogleDriveUtils getInstance() {
        if (sInstance == null) {
            sInstance = new GoogleDriveUtils();
        }
        return sInstance;
    }

    /**
     * Example: ("f", "p") gives "f#tyujnb#p"; add and remove must build the key the same way to
     * match.
     */
    public static String makeDeleteKey(String fileEncrypt, String pathEncrypt) {
        return fileEncrypt + "#tyujnb#" + pathEncrypt;
    }

    /**
     * Serialises the read-modify-write of the stored set among the three writers in this process.
     */
    private static final Object deleteIdsLock = new Object();

    /**
     * 删除任务列表中指定的id
     */
    public static void removeDeleteId(Context context, String fileEncrypt, String pathEncrypt) {
        // A null or empty part is ignored, which matches addDeleteId, since it never stores such a
        // key.
        if (TextUtils.isEmpty(fileEncrypt) || TextUtils.isEmpty(pathEncrypt)) {
            return;
        }
        Set<String> deleteIds = getDeleteIds(context);
        // The check outside the lock skips both the lock and a disk write when there is nothing to
        // remove.
        if (deleteIds.contains(makeDeleteKey(fileEncrypt, pathEncrypt))) {
            synchronized (deleteIdsLock) {
                // Read again under the lock, so a change made meanwhile is kept.
                deleteIds = getDeleteIds(context);
                deleteIds.remove(makeDeleteKey(fileEncrypt, pathEncrypt));
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
                // The copy made by getDeleteIds is stored, not the set instance that the
                // preferences hold.
                editor.putStringSet("pref_google_drive_delete_ids", deleteIds);
                // commit writes before it returns, so the whole write finishes inside the lock.
                editor.commit();
            }

        }

    }

    /**
     * 添加一个删除任务，三个参数均不可为空
     */
    public static void addDeleteId(Context context, String dataDriveId, String fileEncrypt, String pathEncrypt) {
        // dataDriveId is checked but is not part of the stored key.
        if (TextUtils.isEmpty(dataDriveId) || TextUtils.isEmpty(fileEncrypt) || TextUtils.isEmpty(pathEncrypt)) {
            // For example ("id", "f", "") returns here and stores nothing.
            return;
        }
        Set<String> deleteIds = getDeleteIds(context);
        // Adding a key that is already present does nothing.
        if (!deleteIds.contains(makeDeleteKey(fileEncrypt, pathEncrypt))) {
            synchronized (deleteIdsLock) {
                // Reading again under the lock keeps a key that another thread added between the
                // check and the lock.
                deleteIds = getDeleteIds(context);
                deleteIds.add(makeDeleteKey(fileEncrypt, pathEncrypt));
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putStringSet("pref_google_drive_delete_ids", deleteIds);
                editor.commit();
            }
        }

    }

    /**
     * 删除顺利完成后需要同步任务列表
     */
    public static void saveDeleteIds(Context context, Set<String> deleteIds) {
        // Replaces the whole stored set, so keys added after the caller's own getDeleteIds read
        // are gone unless the caller merged them in.
        synchronized (deleteIdsLock) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet("pref_google_drive_delete_ids", deleteIds);
            editor.commit();
        }
    }

    /**
     * 获取删除任务列表（副本，修改后需重新保存）
     */
    public static Set<String> getDeleteIds(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // SharedPreferences must not have its returned set modified, hence the copy. The empty
        // default means the result is never null.
        return new HashSet<String>(prefs.getStringSet("pref_google_drive_delete_ids", new HashSet<String>()));
    }

    /**
     * Builds the client only once and reuses it. A call made while the client is connected or
     * connecting does not restart it.
     */
    public void connect(Context context) {

        synchronized (connectState) {
            connectState = 0;

            if (apiClient == null) {
                final GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context)
                        .addApi(Drive.API)
                        .addScope(Drive.SCOPE_APPFOLDER);

                // 连接监听
                if (connectionCallbacks != null) builder.addConnectionCallbacks(connectionCallbacks);
                if (connectionFailedListener != null) builder.addOnConnectionFailedListener(connectionFailedListener);

                // The client is kept until disconnect sets it back to null.
                apiClient = builder.build();
            }

            if (!apiClient.isConnected() && !apiClient.isConnecting()) {
                apiClient.connect();
            }
        }

    }

    /**
     * 加入自定义监听的连接
     */
    public void connectWithCallbacks(Context context, final GoogleApiClient.ConnectionCallbacks connectionCallbacks, final GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        // Overwrites any earlier callbacks; they take effect only if connect has to build a new
        // client.
        this.connectionCallbacks = connectionCallbacks;
        this.connectionFailedListener = connectionFailedListener;
        connect(context);
    }

    /**
     * @param context
     * @param isForceSync：是否是强制同步
     */
    public void autoSyncCloud(Context context, boolean isForceSync) {

        // 默认3小时同步云端
        final long lastSyncTime = RI.getLongPreference(BasicApplication.getInstance(), "pref_last_time_auto_sync_cloud_time", -1L);
        // 10800000 ms is 3 × 3600 × 1000, that is 3 hours. If no sync was ever recorded,
        // lastSyncTime is -1, the difference is larger than that, and the sync runs.
        if (isForceSync || (System.currentTimeMillis() - lastSyncTime) >  10800000L) {

            // With no service instance the service is started. An idle instance gets startSync,
            // and one that is already syncing is left alone.
            if (GoogleDriveSyncService.getInstance() == null) {
                final Intent syncServiceIntent = new Intent(context, GoogleDriveSyncService.class);
                context.startService(syncServiceIntent);

            } else if (!GoogleDriveSyncService.getInstance().isSyncing()) {
                GoogleDriveSyncService.getInstance().startSync();
            }
            // Recorded whichever branch ran above, even when a sync was already in progress.
            RI.putPreference(BasicApplication.getInstance(), "pref_last_time_auto_sync_cloud_time", System.currentTimeMillis());

        } else {
            // Outside the 3-hour window a sync still starts when media are counted as unsynced,
            // delete keys are pending, or no restore has been recorded as successful. This branch
            // does not update the timestamp.
            MediaService mediaService = new MediaService();
            HashMap<String, String> contrastMap = new HashMap<>();
            contrastMap.put("data_resource_id", "_not_sync");
            int notSynCloudCount = mediaService.countMedia(contrastMap);
            Set<String> deleteIds = getDeleteIds(context);
            // The default is false, so until a successful restore is recorded, every call reaches
            // the sync start.
            boolean isRestoredSucceed = RI.getBooleanPreference(context, "pref_is_cloud_restore_succeed", false);
            if (notSynCloudCount > 0 || deleteIds.size() > 0 || !isRestoredSucceed) {
                if (GoogleDriveSyncService.getInstance() == null) {
                    final Intent syncServiceIntent = new Intent(context, GoogleDriveSyncService.class);
                    context.startService(syncServiceIntent);
                } else if (!GoogleDriveSyncService.getInstance().isSyncing()) {
                    GoogleDriveSyncService.getInstance().startSync();
                }
            }
        }
    }

    /**
     * Called when the app starts: runs the automatic backup when it is due.
     */
    public void init(BasicActivity activity) {
        checkAutoBackup(activity);
    }

    /**
     * Called at the end of every sync pass. Each pass connects first, so the client is released.
     */
    public void finishSync() {
        disconnect();
    }

    /**
     * 开启了自动备份、有存储权限且已有账号时，距上次同步超过3小时则连接并触发同步
     */
    public void checkAutoBackup(final BasicActivity activity) {
        // All three must hold: backup switched on (off by default), storage permission granted on
        // Android M and above, and the account flag cleared. That flag defaults to true and is
        // cleared only in onConnected.
        if (RI.getBooleanPreference(activity, "pref_internet_backup", false)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                && !RI.getBooleanPreference(activity, "pref_internet_backup_need_account", true)) {
            // 默认3小时同步云端
            final long lastSyncTime = RI.getLongPreference(BasicApplication.getInstance(), "pref_last_time_auto_sync_cloud_time", -1L);
            if ((System.currentTimeMillis() - lastSyncTime) > 10800000L) {
                //主动触发同步
                connectForActivity(activity, false, new GoogleDriveConnectListener() {
                    @Override
                    public void onCancelled() {
                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        // Clearing the restore flag makes later autoSyncCloud calls inside the
                        // 3-hour window still start a sync.
                        RI.putPreference(activity, "pref_is_cloud_restore_succeed", false);
                    }

                    @Override
                    public void onConnected() {
                        // Reported once the client is connected, so the sync is forced regardless
                        // of the timer.
                        autoSyncCloud(activity, true);
                    }
                });
                // Set as soon as the attempt starts, before its result is known, so a failed
                // attempt also waits 3 hours before this check runs again.
                RI.putPreference(BasicApplication.getInstance(), "pref_last_time_auto_sync_cloud_time", System.currentTimeMillis());
            }
        }
    }

    /**
     * 连接 Google Drive，结果通过 listener 回调
     */
    public void connectForActivity(BasicActivity activity, boolean showProgress, GoogleDriveConnectListener listener) {
        // Replaces any listener from an earlier attempt; if that one was still pending, it never
        // gets a callback.
        this.activity = activity;
        this.showProgress = showProgress;
        this.connectListener = listener;
        // Must be 0 before the popup can be dismissed, so that a dismissal counts as a cancel.
        connectResult = 0; // 连接中

        // 如果原先已连接，直接进行前台传入的消息
        if (this.activity != null && isConnected()) {
            // Already connected: the listener gets onConnected at once and no popup is shown.
            notifyConnected();
            return;
        }

        // The popup is full-screen and focusable. Closing it while connectResult is still 0
        // cancels the attempt and disconnects.
        if (showProgress) {
            showConnectingPopup();
            connectingPopup.showAtLocation(this.activity.getWindow().getDecorView().getRootView(), Gravity.NO_GRAVITY, 0, 0);
        }

        // This object's callbacks reach a client only if a new client is built here; an existing
        // client keeps the callbacks it was built with.
        connectWithCallbacks(this.activity, this, this);
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        // Nulling the client makes the next connect build a fresh one. connectState becomes 2 only
        // if a client existed.
        synchronized (connectState) {
            if (apiClient != null) {
                Logger.log("call googleApiClient disConnect");
                apiClient.disconnect();
                apiClient = null;
                connectState = 2;
            }
        }
    }

    public GoogleApiClient getApiClient() {
        return apiClient;
    }

    /**
     * Returns false while apiClient is null, because the resulting exception is caught.
     */
    public boolean isConnected() {
        boolean isConnected = false;
        try {
            isConnected = apiClient.isConnected();
        } catch (Exception ignore) {

        }
        return isConnected;
    }

    /**
     * Ends the attempt as failed from outside the client callbacks. Setting 3 before dismissing
     * keeps the dismiss listener from reporting a cancel.
     */
    public void onActivityResultFailed() {
        Logger.log("GoogleApiClient connectFailedFromActivityResult");
        connectResult = 3;
        if (connectingPopup != null && connectingPopup.isShowing()) connectingPopup.dismiss();
        notifyFailure(BasicApplication.getInstance().getString(R.string.google_drive_connection_failed));
    }

    /**
     * Of the three notify methods, only this one also disconnects the client.
     */
    private void notifyCancelled() {
        disconnect();
        if (connectListener != null) {
            connectListener.onCancelled();
            connectListener = null;
        }
        activity = null;
    }

    private void notifyFailure(final String errorMessage) {
        if (connectListener != null) {
            connectListener.onFailure(errorMessage);
            connectListener = null;
        }
        activity = null;
    }

    private void notifyConnected() {
        if (connectListener != null) {
            connectListener.onConnected();
            connectListener = null;
        }
        activity = null;
    }

    private void showConnectingPopup() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View popupBody = inflater.inflate(R.layout.popup_google_drive_connecting, null);
        // The final true makes the popup focusable, so it takes key input away from the activity
        // below it.
        connectingPopup = new PopupWindow(popupBody, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        int color = ResourcesCompat.getColor(activity.getResources(), android.R.color.transparent, null);
        // A transparent background lets the activity show through the full-screen popup.
        connectingPopup.setBackgroundDrawable(new ColorDrawable(color));
        connectingPopup.setOutsideTouchable(false);
        connectingPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Dismissal while still connecting (0) sets result 1 and reports onCancelled.
                // Dismissal after a result is already set does nothing.
                if (connectResult == 0) {
                    connectResult = 1;
                    notifyCancelled();
                }
            }
        });
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Logger.log("GoogleApiClient onConnected--");

        synchronized (connectState) {
            connectState = 1;
        }
        // Clearing this flag allows checkAutoBackup to start its own connections later.
        RI.putPreference(activity, "pref_internet_backup_need_account", false);
        // Must be set before the dismiss below, or the dismiss listener would call notifyCancelled.
        connectResult = 2;
        if (connectingPopup != null && connectingPopup.isShowing()) connectingPopup.dismiss();
        notifyConnected();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspension is only logged; connectResult and the listener stay as they were.
        Logger.log("GoogleApiClient disConnected : " + i);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Logger.log("GoogleApiClient connection failed: " + connectionResult.toString());
        if (!connectionResult.hasResolution()) {
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            // If Google Play services gives no text for the error code, the app's own failure
            // string is used.
            String errorMessage = apiAvailability.getErrorString(connectionResult.getErrorCode());
            if (TextUtils.isEmpty(errorMessage)) errorMessage = activity.getString(R.string.google_drive_connection_failed);
            connectResult = 3;
            if (connectingPopup != null && connectingPopup.isShowing()) connectingPopup.dismiss();
            notifyFailure(errorMessage);
        } else {
            // With a resolution, the account is marked as needed again. The listener hears of it
            // from onActivityResult once the resolution UI is launched, else at once.
            RI.putPreference(activity, "pref_internet_backup_need_account", true);
            if (showProgress) {
                try {
                    // The resolution result comes back to the activity's onActivityResult with
                    // this request code. The return keeps connectResult at 0 and the listener
                    // pending.
                    connectionResult.startResolutionForResult(activity, 1098);
                    return;
                } catch (IntentSender.SendIntentException e) {
                    // If the resolution cannot be launched, the code falls through and the attempt
                    // ends as a failure.
                    Logger.logError("Exception while starting resolution activity", e);
                }
            }
            // Without a resolution UI the attempt ends here, as a failure.
            connectResult = 3;
            if (connectingPopup != null && connectingPopup.isShowing()) connectingPopup.dismiss();
            notifyFailure(BasicApplication.getInstance().getString(R.string.google_drive_connection_failed));
        }
    }
}

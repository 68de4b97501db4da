/*
 * Settings screen that shows the current lock method and two switches, local backup and cloud
 * backup, whose stored values are the "pref_local_backup" and "pref_internet_backup" preferences.
 * Turning a switch off first opens a risk dialog. The isCloseBackupConfirm flag marks the next
 * checked change as already answered, so the listener does not ask again. Turning cloud on goes
 * through a Google Drive connection before the preference is written. A local backup change copies
 * each media file to its public path, or deletes those copies, on a pool thread, and progress
 * comes back through mHandler to ui().
 */
package com.evrarel.hidephotos.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evrarel.frame.DoMoFragment;
import com.evrarel.hidephotos.R;
import com.evrarel.hidephotos.basic.BasicActivity;
import com.evrarel.hidephotos.basic.RI;
import com.evrarel.hidephotos.bean.MediaBean;
import com.evrarel.hidephotos.custom.ProgressDialog;
import com.evrarel.hidephotos.custom.RiskConfirmDialog;
import com.evrarel.hidephotos.database.service.MediaService;
import com.evrarel.hidephotos.drive.GoogleDriveUtils;
import com.evrarel.hidephotos.drive.listener.connect.GoogleDriveConnectListener;
import com.evrarel.hidephotos.listener.StreamProgressListener;
import com.evrarel.hidephotos.utils.ThreadPoolUtils;
import com.evrarel.lib_protect.AdvanceProtectActivity;
import com.evrarel.lib_protect.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * 更多设置
 */
public class MoreSettingFragment extends DoMoFragment implements CompoundButton.OnCheckedChangeListener, StreamProgressListener {

    //自动执行的操作
    public static final String PARAMS_AUTO_OPERATION = "params_auto_operation";

    /**
     * Value of PARAMS_AUTO_OPERATION that makes onResume turn the cloud switch on 800 ms after the
     * screen shows.
     */
    public static final int auto_operation_turn_on_cloud = 0;


    /**
     * Read again on every onResume from Utils.getProtectType; only 0, 1 and 2 get a label.
     */
    private int mProtectType;//保护类型
    private View mLockView;//锁屏方式
    private TextView mCurrentLockView;//当前锁屏方式

    //文本
    private TextView mLocalBackupTextView;//本地备份文本

    private View mLocalBackupView;//本地备份布局
    private SwitchCompat mLocalBackupSwitch;//本地备份开关

    private View mCloudBackupView;//云端备份布局
    private SwitchCompat mCloudBackupSwitch;//云端备份开关

    /**
     * Mirror of the stored preference; init overwrites it with the stored value (default true).
     */
    private boolean mIsLocalBackup = true;//是否本地备份
    /**
     * init overwrites this with the stored value, whose default is false, so the initial true
     * never shows.
     */
    private boolean mIsCloudBackup = true;//是否云端备份

    /**
     * -1 means no automatic action; onResume resets it to -1 after using it once.
     */
    private int mAutoOperation = -1;

    /**
     * Message codes handled by ui(); the worker thread posts them so views are touched only on the
     * handler's thread.
     */
    private static final int MSG_MEMORY_NOT_ENOUGH = 0;
    private static final int MSG_LOCAL_BACKUP_UPDATE_VIEW = 1;

    /**
     * Built lazily by initLocalBackupOnProgress, so it stays null until a backup over 512 MiB is
     * turned on.
     */
    private ProgressDialog mProgressDialog;

    private MediaService mMediaService = new MediaService();

    //备份相关
    private ArrayList<MediaBean> mMediaBeanList;
    /**
     * Sum of every media file's size, reset on each local backup change; it is the denominator of
     * the progress percent.
     */
    private long mTotalSize = 0;
    /**
     * Grows in onRunning by the bytes each copy reports.
     */
    private long mFinishSize = 0;
    private int mTotalCount;
    /**
     * Counts every file the worker visits, whether it was copied, deleted or skipped, so it
     * reaches mTotalCount when the pass ends.
     */
    private int mFinishCount;

    private TextView mCloudBackupEmailView;

    private RiskConfirmDialog mRiskConfirmDialog;
    /**
     * Switch of the most recent checked change; the risk dialog buttons and onStop act on it.
     */
    private CompoundButton currentButtonView;
    /**
     * When true, the next onCheckedChanged skips both the risk dialog and the Drive connection.
     * localBackupChanged and internetBackupChanged reset it to false.
     */
    private boolean isCloseBackupConfirm = false;

    @Override
    public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_more_setting, null);

        mLockView = rootView.findViewById(R.id.fragment_more_setting_lock);
        mCurrentLockView = (TextView) rootView.findViewById(R.id.fragment_more_setting_current_lock);

        mLocalBackupView = rootView.findViewById(R.id.fragment_more_setting_local_backup);
        mLocalBackupTextView = (TextView) rootView.findViewById(R.id.fragment_more_setting_local_backup_text);
        mLocalBackupSwitch = (SwitchCompat) rootView.findViewById(R.id.fragment_more_setting_local_backup_switch);

        mCloudBackupView = rootView.findViewById(R.id.fragment_more_setting_internet_backup);
        mCloudBackupEmailView = (TextView) rootView.findViewById(R.id.fragment_more_setting_internet_backup_email);
        mCloudBackupSwitch = (SwitchCompat) rootView.findViewById(R.id.fragment_more_setting_internet_backup_switch);

        // The defaults differ: local backup counts as on until stored, cloud backup as off.
        mIsLocalBackup = RI.getBooleanPreference(mActivity, "pref_local_backup", true);
        mIsCloudBackup = RI.getBooleanPreference(mActivity, "pref_internet_backup", false);

        // setChecked runs before the listeners are attached, so restoring the stored state
        // triggers no change handling.
        mLocalBackupSwitch.setChecked(mIsLocalBackup);
        mCloudBackupSwitch.setChecked(mIsCloudBackup);

        mLocalBackupSwitch.setOnCheckedChangeListener(this);
        mCloudBackupSwitch.setOnCheckedChangeListener(this);

        mLockView.setOnClickListener(this);
        mLocalBackupView.setOnClickListener(this);
        mCloudBackupView.setOnClickListener(this);

        // A missing key gives -1, meaning no automatic action.
        mAutoOperation = getArguments().getInt(PARAMS_AUTO_OPERATION, -1);

        // Same text choice that localBackupChanged makes after a change, so the row matches the
        // stored state.
        if (mIsLocalBackup) {
            mLocalBackupTextView.setText(R.string.setting_local_backup_text);
        } else {
            mLocalBackupTextView.setText(R.string.setting_backup_close_risk);
        }

        if (mIsCloudBackup) {
            mCloudBackupEmailView.setText(R.string.setting_internet_backup_text);
        } else {
            mCloudBackupEmailView.setText(R.string.setting_backup_close_risk);
        }

    }

    /** 本地备份进度框 */
    private void initLocalBackupOnProgress(){
        // Built once and reused; the hidden cancel button and outside touches cannot close it
        // while files are copied.
        if(mProgressDialog == null){
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.cancelButton.setOnClickListener(null);
            mProgressDialog.cancelButton.setVisibility(View.GONE);
        }
        mProgressDialog.titleView.setText(R.string.local_backup_open_title);
        mProgressDialog.messageView.setText(R.string.local_backup_open_text);
    }

    /**
     * Confirm makes the switch-off permanent through the change method. Cancel turns the switch
     * back on.
     */
    private void initRiskConfirmDialog() {
        mRiskConfirmDialog = new RiskConfirmDialog(mActivity);
        mRiskConfirmDialog.setCancelableOnTouchOutside(false);
        mRiskConfirmDialog.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentButtonView != null) {
                    isCloseBackupConfirm = true;
                    switch (currentButtonView.getId()) {
                        case R.id.fragment_more_setting_local_backup_switch:
                            // localBackupChanged writes false and starts removing the public
                            // copies.
                            localBackupChanged(false);
                            break;
                        case R.id.fragment_more_setting_internet_backup_switch:
                            internetBackupChanged(false);
                            break;
                    }
                }
                mRiskConfirmDialog.dismiss();
            }
        });

        mRiskConfirmDialog.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag makes the resulting onCheckedChanged(true) skip the dialog and the
                // Drive branch. It then reaches the change method, which finds the stored value
                // still true and writes nothing.
                if (currentButtonView != null) {
                    isCloseBackupConfirm = true;
                    currentButtonView.setChecked(true);
                }
                mRiskConfirmDialog.dismiss();
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Records the switch first, so the dialog buttons know which backup they answer.
        currentButtonView = buttonView;
        switch (buttonView.getId()){
            case R.id.fragment_more_setting_local_backup_switch:
                mIsLocalBackup = isChecked;
                break;
            case R.id.fragment_more_setting_internet_backup_switch:
                mIsCloudBackup = isChecked;
                break;
        }

        // An off change not yet confirmed stops here; the preference stays unchanged until the
        // dialog is answered.
        if (!isChecked && !isCloseBackupConfirm) {
            if (mRiskConfirmDialog == null) {
                initRiskConfirmDialog();
            }

            if (!mRiskConfirmDialog.isShowing()) {
                mRiskConfirmDialog.show();
            }
            return;
        }

        // A user turning cloud backup on goes through the Drive connection first. The stored value
        // changes only once onConnected runs.
        if (isChecked && !isCloseBackupConfirm
                && buttonView.getId() == R.id.fragment_more_setting_internet_backup_switch) {
            turnOnInternetBackup();
            return;
        }

        // Reached for confirmed offs, for local ons, and for flagged cloud changes.
        switch (buttonView.getId()){
            case R.id.fragment_more_setting_local_backup_switch:
                localBackupChanged(isChecked);
                break;
            case R.id.fragment_more_setting_internet_backup_switch:
                internetBackupChanged(isChecked);
                break;
        }
    }


    /**
     * Disables both the row and the switch while the worker runs, so a second change cannot start
     * a parallel pass.
     */
    private void setLocalBackupEnabled(boolean enable){
        mLocalBackupView.setEnabled(enable);
        mLocalBackupSwitch.setEnabled(enable);
    }

    /** 开启云备份
     */
    private void turnOnInternetBackup(){
        // On cancel or failure the flag is set before unchecking. That makes the resulting change
        // land in internetBackupChanged(false), which finds the stored value still false and
        // writes nothing.
        GoogleDriveUtils.getInstance().connectForActivity((BasicActivity)mActivity, true, new GoogleDriveConnectListener() {
            @Override
            public void onCancelled() {
                isCloseBackupConfirm = true;
                mCloudBackupSwitch.setChecked(false);
                Toast.makeText(mActivity, R.string.google_drive_connection_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(String message) {
                isCloseBackupConfirm = true;
                mCloudBackupSwitch.setChecked(false);
                Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onConnected() {
                // Only a successful connection writes the cloud preference, and then autoSyncCloud
                // runs.
                internetBackupChanged(true);
                GoogleDriveUtils.getInstance().autoSyncCloud(mActivity, true);
            }
        });
    }

    /**
     * Rereads the preference and acts only on a real change. For example, a cancelled dialog
     * re-sends true while true is stored, and nothing happens.
     */
    private void localBackupChanged(final boolean enabled) {
        isCloseBackupConfirm = false;
        mIsLocalBackup = RI.getBooleanPreference(mActivity, "pref_local_backup", true);
        if(mIsLocalBackup != enabled){
            mIsLocalBackup = enabled;
            RI.putPreference(mActivity, "pref_local_backup", mIsLocalBackup);
            if (mIsLocalBackup) {
                mLocalBackupTextView.setText(R.string.setting_local_backup_text);
            } else {
                mLocalBackupTextView.setText(R.string.setting_backup_close_risk);
            }

            // With an empty list the preference still flips, but no file work starts and the
            // switch stays enabled.
            mMediaBeanList = mMediaService.queryMedia(null);
            if(mMediaBeanList.size() > 0){
                mTotalCount = mMediaBeanList.size();
                mFinishCount = 0;

                mTotalSize = 0;
                mFinishSize = 0;
                for(MediaBean mediaBean : mMediaBeanList){
                    mTotalSize += mediaBean.size;
                }

                // 512 * 1024 * 1024 = 536,870,912 bytes. Smaller backups and any switch-off run
                // without a dialog.
                if(enabled && mTotalSize > 512 * 1024 * 1024){
                    initLocalBackupOnProgress();
                    mProgressDialog.show();
                }

                setLocalBackupEnabled(false);
                ThreadPoolUtils.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        // The free-space check happens on the worker thread. On failure the
                        // preference is already true, and ui() then switches it back off.
                        if(enabled && mTotalSize > RI.getAvailableStorage()){
                            mHandler.sendEmptyMessage(MSG_MEMORY_NOT_ENOUGH);
                            return;
                        }

                        for(MediaBean mediaBean : mMediaBeanList){
                            File privateFile = new File(RI.getInternalFilePath(mActivity, mediaBean.fileEncrypt));
                            File publicFile = new File(mediaBean.tempData);
                            // Turning on copies only missing files, so existing copies are kept.
                            // Turning off deletes only copies that exist. The private file is the
                            // source in both cases.
                            if(enabled && !publicFile.exists()){
                                RI.copyFileWithMd5(privateFile, publicFile, MoreSettingFragment.this);
                            }else if(!enabled && publicFile.exists()){
                                //备份文件关闭时
                                publicFile.delete();
                            }
                            mFinishCount ++;
                        }

                        // The final update message; updateLocalBackupProgress sees mFinishCount >=
                        // mTotalCount and re-enables the switch.
                        mHandler.sendEmptyMessage(MSG_LOCAL_BACKUP_UPDATE_VIEW);
                    }
                });
            }
        }
    }

    /**
     * Same compare-then-write pattern as localBackupChanged, but it changes only the preference
     * and the row text.
     */
    private void internetBackupChanged(boolean enabled) {
        isCloseBackupConfirm = false;
        mIsCloudBackup = RI.getBooleanPreference(mActivity, "pref_internet_backup", false);
        if (mIsCloudBackup != enabled) {
            mIsCloudBackup = enabled;
            RI.putPreference(mActivity, "pref_internet_backup", mIsCloudBackup);
            if (mIsCloudBackup) {
                mCloudBackupEmailView.setText(R.string.setting_internet_backup_text);
            } else {
                mCloudBackupEmailView.setText(R.string.setting_backup_close_risk);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fragment_more_setting_local_backup:
                // A row tap toggles the switch from the field, so it goes through onCheckedChanged
                // exactly as a direct tap does.
                mLocalBackupSwitch.setChecked(!mIsLocalBackup);
                break;
            case R.id.fragment_more_setting_internet_backup:
                mCloudBackupSwitch.setChecked(!mIsCloudBackup);
                break;
            case R.id.fragment_more_setting_lock:
                RI.markExiting();

                Intent intent = new Intent(mActivity, AdvanceProtectActivity.class);
                startActivity(intent);
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        mDoMoActivity.hideShadow();

        // Any value other than 0, 1 or 2 leaves the previous label.
        mProtectType = Utils.getProtectType( mActivity);
        switch (mProtectType) {
            case 0:
                mCurrentLockView.setText(R.string.title_protect_none);
                break;
            case 1:
                mCurrentLockView.setText(R.string.title_protect_fingerprint);
                break;
            case 2:
                mCurrentLockView.setText(R.string.title_protect_applock);
                break;
        }

        //备份相关
        if(mTotalCount > 0 && mFinishCount < mTotalCount
                && mProgressDialog != null && !mProgressDialog.isShowing()){
            mProgressDialog.show();
        }else {
            switch (mAutoOperation) {
                case auto_operation_turn_on_cloud:
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // This fires the listener only if the switch is off; it then goes
                            // through the Drive connection in turnOnInternetBackup.
                            mCloudBackupSwitch.setChecked(true);
                        }
                    }, 800);
                    break;
            }
            mAutoOperation = -1;
        }
    }

    @Override
    public void ui(int what, Message msg) {
        // Dispatches on msg.what rather than the what parameter.
        switch (msg.what) {
            case MSG_MEMORY_NOT_ENOUGH:
                if(mProgressDialog != null && mProgressDialog.isShowing()){
                    mProgressDialog.dismiss();
                }

                //空间不足
                Toast.makeText(mActivity, R.string.dialog_failed_not_enough_space, Toast.LENGTH_SHORT).show();
                setLocalBackupEnabled(true);
                // With the flag set, the switch-off skips the risk dialog and reaches
                // localBackupChanged(false). That writes false and deletes any copies already
                // made.
                isCloseBackupConfirm = true;
                mLocalBackupSwitch.setChecked(false);
                break;
            case MSG_LOCAL_BACKUP_UPDATE_VIEW:
                updateLocalBackupProgress();
                break;
        }
    }

    /**
     * Re-enables the switch once the count is complete; otherwise it redraws the dialog when one
     * exists.
     */
    private void updateLocalBackupProgress(){
        if(mFinishCount >= mTotalCount){
            setLocalBackupEnabled(true);
        }


        if(mProgressDialog != null){
            if(mFinishCount >= mTotalCount){
                //备份完成
                if(mProgressDialog.isShowing()){
                    mProgressDialog.dismiss();
                }
            }else {
                // Example: 150 MiB done of 600 MiB gives 25. With a total size of 0, the float
                // division yields NaN, which casts to 0.
                int progress = (int) ((float)mFinishSize/mTotalSize * 100);
                if(progress > 100){
                    progress = 100;
                }
                mProgressDialog.progressBar.setMax(100);
                mProgressDialog.progressBar.setProgress(progress);
                mProgressDialog.countView.setText(mFinishCount + "/" + mTotalCount);
                mProgressDialog.percentView.setText(progress + "%");
            }
        }


    }

    @Override
    public void onStop() {
        super.onStop();

        // Only pending messages are removed. The worker keeps running and counting, and any
        // message it sends later is still delivered.
        mHandler.removeMessages(MSG_MEMORY_NOT_ENOUGH);
        mHandler.removeMessages(MSG_LOCAL_BACKUP_UPDATE_VIEW);

        //关闭本地备份的进度框
        if(mProgressDialog != null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }

        // Leaving the screen counts as answering the risk dialog with Cancel.
        if (mRiskConfirmDialog != null && mRiskConfirmDialog.isShowing()) {
            // Leaving the screen answers the dialog as Cancel: the switch goes back on, as the
            // stored value still is.
            if (currentButtonView != null) {
                isCloseBackupConfirm = true;
                currentButtonView.setChecked(true);
            }
            mRiskConfirmDialog.dismiss();
        }
    }

    @Override
    public void onRunning(File inputFile, int bytesRead) {
        mFinishSize += bytesRead;
        mHandler.sendEmptyMessage(MSG_LOCAL_BACKUP_UPDATE_VIEW);
    }

    @Override
    public void onFinish(File sourceFile, String md5, boolean isComplete) {

    }

}

/*
 * Shows one bucket of media full-screen in a ViewPager, starting on the item passed in the
 * arguments. Hidden items come from the app's own database and visible ones from the system media
 * store. Page changes keep currentBean and currentIndex in step, and the toolbar acts on them:
 * delete removes the item directly, unlock writes one task under mMediaWriteBucketPath and hands
 * it to OperationService, and share and details read the item's file. TaskListener callbacks
 * arrive while the fragment is resumed, are filtered by runTaskKey and group key, recompute the
 * progress counters and post messages to a Handler that drives the progress and result dialogs. A
 * single tap toggles the title and option bars unless a double tap or button click clears it
 * before the 250 ms delay runs out.
 */
package com.evrarel.hidephotos.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.evrarel.frame.DoMoFragment;
import com.evrarel.hidephotos.R;
import com.evrarel.hidephotos.activity.AgentActivity;
import com.evrarel.hidephotos.adapter.MediaDetailAdapter;
import com.evrarel.hidephotos.basic.RI;
import com.evrarel.hidephotos.bean.MediaBean;
import com.evrarel.hidephotos.bean.MediaBucketBean;
import com.evrarel.hidephotos.bean.TaskBean;
import com.evrarel.hidephotos.custom.MediaDetailLayout;
import com.evrarel.hidephotos.custom.OperationConfirmDialog;
import com.evrarel.hidephotos.custom.ProgressDialog;
import com.evrarel.hidephotos.custom.TaskFinishDialog;
import com.evrarel.hidephotos.database.service.MediaService;
import com.evrarel.hidephotos.database.service.TaskService;
import com.evrarel.hidephotos.listener.TaskListener;
import com.evrarel.hidephotos.listener.TaskListenerManager;
import com.evrarel.hidephotos.service.OperationService;
import com.evrarel.hidephotos.utils.SystemMediaUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class MediaDetailFragment extends DoMoFragment implements TaskListener {
    /**
     * These three codes are posted to handler, and onStop removes all three, so none of them runs
     * after the fragment has stopped.
     */
    private static final int MSG_FINISH_TASK_LIST = 0; // 表示任务列表执行结束
    private static final int MSG_SERVICE_DESTROY = 1; // 表示服务被关闭或异常结束
    private static final int MSG_UPDATE_UI = 2; // 表示需要更新UI

    /**
     * Created on the first delete click and reused afterwards; its confirm button deletes
     * currentBean and then moves the pager.
     */
    private OperationConfirmDialog mDeleteConfirmDialog;
    private OperationConfirmDialog mConfirmDialog; // 提示用户确认操作的对话框
    private ProgressDialog mProgressDialog; // 操作进度对话框
    private TaskFinishDialog mTaskFinishDialog; // 任务结束对话框

    /**
     * Argument key for the MediaBean to open first; init also reads an optional params_show_type
     * ShowType, which picks the source getBucket queries.
     */
    public static final String params_current_bean = "params_current_bean";

    private MediaDetailLayout mMediaDetailLayout;
    private ViewPager viewPager;
    private ImageView videoTypeView;

    private int currentIndex; // 当前在viewPager中的位置编号
    private MediaBean currentBean; // 当前显示的Media
    private MediaBucketBean mediaBucket;

    private View optionLayout;
    private ImageView deleteView;
    private ImageView unlockView;
    private ImageView shareView;
    private ImageView moreView;

    private View titleLayout;
    private ImageView backView;
    private TextView titleView;

    private String mMediaWriteBucketPath; // 记录当前UI中所展示的图片是从哪个里面被查询出来的
    private MediaService mediaService = new MediaService(); // 数据库缓存数据的操作类
    private MediaDetailAdapter mediaDetailAdapter;

    /**
     * Stays visible when the arguments carry no show type; hide makes getBucket query the app
     * database and shows unlock instead of share.
     */
    private MediaBean.ShowType fragmentShowType = MediaBean.ShowType.visible;

    private TaskService mTaskService = new TaskService();	// 任务数据库的操作类
    private ArrayList<TaskBean> mRemainTaskBeanList = new ArrayList<>(); // 用于获取剩下的任务列表（包含未执行的/正在执行的）
    private String runTaskKey; // 当前正在执行的任务列表的key

    /**
     * The detail popup and its views are built on the first more click and refilled from
     * currentBean on every click after that.
     */
    private PopupWindow detailWindow;
    private ImageView detailCloseView;
    private TextView detailDateView;
    private TextView detailNameView;
    private TextView detailSizeView;
    private TextView detailResolutionView;
    private TextView detailPathView;

    /**
     * The last state received in onFinishTaskList. Any state short of a failure counts as success.
     */
    private int mFinishState;
    private int finishCount; // 表示本次操作已完成的文件数目（包含以前已完成的）
    private int failedCount; // 表示本次操作失败的文件数目
    private int totalCount; // 表示本次操作一共需要操作的文件数目（只包含本组操作）
    private float finishSize; // 表示所有已完成的文件大小之和（包含以前已完成的）
    private float totalSize; // 表示所有需要操作的文件大小之和（只包含本组操作）
    private int showFinishSize; // 记录当前需要显示的进度
    private int showTotalSize; // 记录当前需要显示的进度总长度

    /**
     * Query parameters shared by getBucket calls; the map is cleared first each time so keys from
     * an earlier query never carry over.
     */
    private HashMap<String, String> params = new HashMap<>();

    /**
     * Recomputes every counter from scratch out of the full list the service reports, so repeated
     * callbacks never add up twice. A null or empty list leaves the previous values in place.
     * A running task adds its partial size, a done one counts as finished, and a failed one counts
     * as failed with its whole size, so a failed file still moves the bar toward the end.
     */
    private void fixValues(ArrayList<TaskBean> taskBeans) {
        // Example: two tasks of total sizes 100 and 300, the first done with finishSize 100 and
        // the second running with finishSize 150, give finishSize 250 of 400, so showFinishSize is
        // (int)(250 / 400 * 100) = 62 and the count label reads 1/2.
        if (taskBeans != null && taskBeans.size() > 0) {
            totalSize = 0;
            finishSize = 0;
            showTotalSize = 100;
            finishCount = 0;
            failedCount = 0;
            totalCount = taskBeans.size();
            for (TaskBean bean : taskBeans) {
                totalSize += bean.totalSize;
                if(bean.state == TaskBean.STATE_TASKBEAN_ING) {
                    finishSize += bean.finishSize;
                } else if(bean.state < TaskBean.STATE_TASKBEAN_FAILED) {
                    finishCount++;
                    finishSize += bean.finishSize;
                } else if(bean.state >= TaskBean.STATE_TASKBEAN_FAILED) {
                    // 失败的任务按全部大小计入进度
                    failedCount++;
                    finishSize += bean.totalSize;
                }
            }
            // Float division, then truncation toward zero; if every task reports a totalSize of 0,
            // a zero finishSize gives NaN, which casts to 0, and a positive one gives infinity,
            // which the clamp below caps at 100.
            showFinishSize = (int) (finishSize / totalSize * showTotalSize);
            // Keeps the bar from passing showTotalSize when the summed finished sizes exceed the
            // summed totals.
            if (showFinishSize > showTotalSize) {
                showFinishSize = showTotalSize;
            }
        }
    }

    /**
     * Loads the bucket that holds currentBean by matching a path prefix plus the display name, and
     * keeps the first match. Hidden items are looked up in the app database, where the ####_data
     * value is a complete LIKE clause. Visible ones go to the system media store, with the prefix
     * pattern as the DATA value. An empty result makes get(0) throw IndexOutOfBoundsException, and
     * the catch turns that into closing the activity, so on the first call mediaBucket stays null.
     */
    private void getBucket(){
        try {
            params.clear();
            if(fragmentShowType == MediaBean.ShowType.hide){
                params.put("####_data", "_data like \"" + currentBean.bucketPath + "%\"");
                params.put("bucket_display_name", currentBean.bucketDisplayName);
                mediaBucket = mediaService.queryBuckets(params).get(0);
            } else {
                params.put(MediaStore.MediaColumns.DATA, currentBean.bucketPath + "%");
                params.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, currentBean.bucketDisplayName);
                mediaBucket = SystemMediaUtil.getInstance().queryMediaBuckets(mActivity, params).get(0);
            }
        } catch (RuntimeException e){
            e.printStackTrace();
            mActivity.finish();
        }
    }

    /**
     * Builds the delete confirmation. Confirming deletes currentBean through the store that
     * matches its own showType. Then it either closes the screen when this was the only item, or
     * removes the page and syncs currentBean again from the new position.
     */
    private void initDeleteConfirmDialog(){
        mDeleteConfirmDialog = new OperationConfirmDialog(mActivity);
        mDeleteConfirmDialog.setCanceledOnTouchOutside(false);
        mDeleteConfirmDialog.setIcon(R.drawable.icon_dialog_operation_delete);
        mDeleteConfirmDialog.messageView.setText(R.string.dialog_confirm_delete);
        mDeleteConfirmDialog.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDeleteConfirmDialog.dismiss();
                if(currentBean.showType == MediaBean.ShowType.hide){
                    mediaService.deleteMedia(mActivity, currentBean);
                } else {
                    SystemMediaUtil.getInstance().deleteMedia(mActivity, currentBean);
                }
                // The size is read before removal, so a size of 1 means the item being deleted is
                // the last one left.
                if(mediaBucket.media_list.size() <= 1) {
                    mActivity.finish();
                } else {
                    mediaDetailAdapter.removeItem(currentIndex);
                    // Clamp after removal: deleting the last of five pages, at index 4, leaves
                    // media_list with four items, so the index moves back to 3; any other index
                    // now points at the item that followed the deleted one.
                    if(currentIndex >= mediaBucket.media_list.size()) {
                        currentIndex = mediaBucket.media_list.size() - 1;
                    }
                    // When setCurrentItem lands on the position the pager already has, no
                    // page-selected callback fires, so viewPagerItemChange is called directly to
                    // refresh currentBean, the video icon and the title.
                    viewPager.setCurrentItem(currentIndex);
                    viewPagerItemChange();
                }
                Toast.makeText(mActivity, R.string.toast_delete_succeed, Toast.LENGTH_SHORT).show();
            }
        });
        mDeleteConfirmDialog.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDeleteConfirmDialog.dismiss();
            }
        });
    }

    /**
     * Builds the detail popup from its layout: full width, focusable, animated with
     * anim_up_animation, and as tall as half the root height plus 56 dp. rootView has to be laid
     * out by then, or getHeight() returns 0 and the window is only 56 dp tall.
     */
    private void initDetailWindow(LayoutInflater inflater){
        View popupView = inflater.inflate(R.layout.popup_detail_view, null);
        detailCloseView = (ImageView) popupView.findViewById(R.id.popup_detail_view_close);
        detailDateView = (TextView) popupView.findViewById(R.id.popup_detail_view_date);
        detailNameView = (TextView) popupView.findViewById(R.id.popup_detail_view_name);
        detailSizeView = (TextView) popupView.findViewById(R.id.popup_detail_view_size);
        detailResolutionView = (TextView) popupView.findViewById(R.id.popup_detail_view_resolution);
        detailPathView = (TextView) popupView.findViewById(R.id.popup_detail_view_path);
        detailWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, rootView.getHeight()/2 + RI.dpToPx(mActivity, 56.0F), true);
        detailWindow.setAnimationStyle(R.style.anim_up_animation);
        int color = ResourcesCompat.getColor(mActivity.getResources(), android.R.color.transparent, null);
        // A background drawable, here transparent, is set so that setOutsideTouchable lets a touch
        // outside the popup dismiss it.
        detailWindow.setBackgroundDrawable(new ColorDrawable(color));
        detailWindow.setOutsideTouchable(true);
        detailCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(detailWindow.isShowing()){
                    detailWindow.dismiss();
                }
            }
        });
    }

    /**
     * Creates the unlock confirm, progress and finish dialogs together; onClick treats a null
     * mProgressDialog as meaning none of the three exists yet, so all three have to be assigned
     * here.
     */
    private void initTaskRunView(){
        mConfirmDialog = new OperationConfirmDialog(mActivity);
        mConfirmDialog.setCanceledOnTouchOutside(false);
        mConfirmDialog.setIcon(R.drawable.icon_dialog_operation_unlock);
        mConfirmDialog.messageView.setText(R.string.dialog_confirm_unlock_single);
        mConfirmDialog.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mConfirmDialog.dismiss();
                startOperation();
            }
        });
        mConfirmDialog.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mConfirmDialog.dismiss();
            }
        });
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.titleView.setText(R.string.dialog_unlock_running_title);
        mProgressDialog.cancelButton.setText(R.string.dialog_unlock_cancel);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling drops the pending list and calls deleteGroupWithFiles for
                // mMediaWriteBucketPath. If a key has been adopted and the service instance
                // exists, it also cancels that key and stops the service before closing the
                // dialog.
                mRemainTaskBeanList.clear();
                mTaskService.deleteGroupWithFiles(mMediaWriteBucketPath);
                if(runTaskKey != null && OperationService.getInstance() != null) {
                    OperationService.getInstance().cancelTask(runTaskKey);
                    OperationService.getInstance().stopSelf();
                }
                mProgressDialog.dismiss();
            }
        });
        mTaskFinishDialog = new TaskFinishDialog(mActivity);
        // Dismissing the finish dialog repeats the cancel cleanup, so the group is cleared and the
        // service stopped however the result dialog is closed, including from onStop.
        mTaskFinishDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mRemainTaskBeanList.clear();
                mTaskService.deleteGroupWithFiles(mMediaWriteBucketPath);
                if(runTaskKey != null && OperationService.getInstance() != null) {
                    OperationService.getInstance().cancelTask(runTaskKey);
                    OperationService.getInstance().stopSelf();
                }
            }
        });
    }

    private void setTitle(){
        titleView.setText(currentBean.displayName);
    }

    /**
     * runTaskKey is cleared so the next callback's key becomes the one this fragment follows.
     * Tasks are written to the database under mMediaWriteBucketPath, the group the cancel and
     * finish cleanup remove, before the service is started, because the start intent carries only
     * the group key, not the list. The progress dialog is shown only if the insert
     * succeeded.
     */
    private void startOperation() {
        runTaskKey = null;
        mRemainTaskBeanList.clear();
        mRemainTaskBeanList.add(TaskBean.createFromMedia(mActivity, currentBean, mMediaWriteBucketPath));
        if (mTaskService.insertTasks(mRemainTaskBeanList)) {
            mProgressDialog.show();
            // A non-null OperationService instance is taken to mean the service is running and can
            // take the list directly; otherwise it is started with the group key alone.
            if (OperationService.getInstance() == null) {
                Intent intent = new Intent(mActivity, OperationService.class);
                intent.putExtra("intent_group_key", mMediaWriteBucketPath);
                mActivity.startService(intent);
            } else {
                OperationService.getInstance().addTaskList(mRemainTaskBeanList);
            }
        }
    }

    /**
     * Updates progress only while the progress dialog is showing. The first callback key after
     * startOperation becomes runTaskKey, and callbacks for any other key are dropped, so lists run
     * under other keys never move this bar. The view changes are posted to handler instead of
     * being made here.
     */
    private void updateUIByListener(String key, ArrayList<TaskBean> taskBeanList) {
        if(mProgressDialog != null && mProgressDialog.isShowing()) {
            if (runTaskKey == null) {
                runTaskKey = key;
            } else if (!runTaskKey.equals(key)){
                return;
            }

            fixValues(taskBeanList);

            handler.sendEmptyMessage(MSG_UPDATE_UI);
        }
    }

    // UI变化处理
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // Success and a kept source both drop the current page, or close the screen when it was
            // the last item. A kept source also warns through dialog_warn_can_not_delete_source.
            // The known failures map to the error strings shown, and any other state gets the
            // generic single-unlock failure.
            switch (message.what){
                case MSG_FINISH_TASK_LIST:
                    // The progress dialog is closed before any result dialog or toast appears.
                    mProgressDialog.dismiss();
                    if(mFinishState == TaskBean.STATE_TASKBEAN_COMPLETED){
                        // Same last-item rule as delete: with one item left the screen closes with
                        // a toast instead of showing the finish dialog.
                        if(mediaBucket.media_list.size() <= 1) {
                            Toast.makeText(mActivity, R.string.dialog_operation_succeed_text, Toast.LENGTH_SHORT).show();
                            mActivity.finish();
                        } else {
                            mediaDetailAdapter.removeItem(currentIndex);
                            if(currentIndex >= mediaBucket.media_list.size()){
                                currentIndex = mediaBucket.media_list.size() - 1;
                            }
                            viewPager.setCurrentItem(currentIndex);
                            viewPagerItemChange();
                            mTaskFinishDialog.showSuccess();
                        }
                    } else if(mFinishState == TaskBean.STATE_TASKBEAN_WARN_DELETE_SOURCE){
                        if(mediaBucket.media_list.size() <= 1) {
                            String warn = MediaDetailFragment.this.getResources().getString(R.string.toast_warn_can_not_delete_source);
                            // currentBean.data is filled into the warning so the toast names the
                            // source file that was left in place.
                            Toast.makeText(mActivity, String.format(warn, currentBean.data), Toast.LENGTH_SHORT).show();
                            mActivity.finish();
                        } else {
                            mediaDetailAdapter.removeItem(currentIndex);
                            if(currentIndex >= mediaBucket.media_list.size()){
                                currentIndex = mediaBucket.media_list.size() - 1;
                            }
                            viewPager.setCurrentItem(currentIndex);
                            viewPagerItemChange();
                            mTaskFinishDialog.showMessageAndExit(true,R.string.dialog_warn_can_not_delete_source);
                        }
                    } else if(mFinishState == TaskBean.STATE_TASKBEAN_FAILED_TARGET_EXISTS){
                        mTaskFinishDialog.showError(R.string.dialog_failed_target_exists);
                    } else if(mFinishState == TaskBean.STATE_TASKBEAN_FAILED_NOT_ENOUGH_SPACE){
                        mTaskFinishDialog.showError(R.string.dialog_failed_not_enough_space);
                    } else if(mFinishState == TaskBean.STATE_TASKBEAN_FAILED_SOURCE_NOT_FOUND){
                        mTaskFinishDialog.showError(R.string.dialog_failed_source_not_found);
                    }else {
                        mTaskFinishDialog.showError(R.string.dialog_unlock_failed_single);
                    }
                    break;
                // Posted only when the service ended while the progress dialog was still up and
                // the list had not succeeded.
                case MSG_SERVICE_DESTROY:
                    mProgressDialog.dismiss();
                    mTaskFinishDialog.showError(R.string.dialog_unlock_failed_interrupt);
                    break;
                case MSG_UPDATE_UI:
                    // Reads the counters fixValues last wrote; the max is 100, so the percent
                    // label matches the bar position, e.g. 62 shows as 62%.
                    mProgressDialog.progressBar.setMax(showTotalSize);
                    mProgressDialog.progressBar.setProgress(showFinishSize);
                    mProgressDialog.countView.setText((finishCount + failedCount) + "/" + totalCount);
                    mProgressDialog.percentView.setText(showFinishSize + "%");
                    break;
            }
        }
    };

    /**
     * Whether the title and option bars are showing now; mClickRunnable flips it on each single
     * tap that is carried out.
     */
    private boolean actionBarShowed = true;
    /**
     * Cleared by a double tap or by any button click, so a pending single-tap toggle does nothing.
     */
    private boolean executeSingleTap = true;

    private GestureDetector.SimpleOnGestureListener mOnGestureListener = new GestureDetector.SimpleOnGestureListener(){
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            executeSingleTap = false;
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            executeSingleTap = true;
            // The toggle waits 250 ms so that a double tap or button click arriving before it runs
            // can clear executeSingleTap first; returning false leaves the event unconsumed.
            mMediaDetailLayout.postDelayed(mClickRunnable, 250);
            return false;
        }
    };

    private Runnable mClickRunnable = new Runnable() {

        @Override
        public void run() {
            if(executeSingleTap){
                if(actionBarShowed){
                    optionLayout.setVisibility(View.GONE);
                    titleLayout.setVisibility(View.GONE);
                    actionBarShowed = false;
                } else {
                    optionLayout.setVisibility(View.VISIBLE);
                    titleLayout.setVisibility(View.VISIBLE);
                    actionBarShowed = true;
                }
            }
        }
    };

    /**
     * US locale: month without padding, day padded to two digits, 12-hour clock and an AM/PM
     * marker; used for the date line in the detail popup.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("M/dd/yyyy hh:mm:ss a", Locale.US);

    /**
     * Syncs currentBean with currentIndex and refreshes the video play icon and the title; every
     * path that changes the page or the list calls it.
     */
    private void viewPagerItemChange(){
        currentBean = mediaBucket.media_list.get(currentIndex);
        if(currentBean.mediaBeanType == MediaBean.MediaBeanType.video){
            videoTypeView.setVisibility(View.VISIBLE);
        } else {
            videoTypeView.setVisibility(View.GONE);
        }
        setTitle();
    }

    @Override
    public void init(LayoutInflater inflater, ViewGroup container,
                     Bundle savedInstanceState) {

        // Inflates the views, resolves the bucket and start position, then wires the pager. It
        // stops right after getBucket when no bucket was found, because every later step reads
        // mediaBucket.
        rootView = inflater.inflate(R.layout.fragment_media_detail, null);
        mMediaDetailLayout = (MediaDetailLayout) rootView.findViewById(R.id.fragment_media_detail_touch_layout);
        viewPager = (ViewPager) rootView.findViewById(R.id.fragment_media_detail_pages);
        videoTypeView = (ImageView) rootView.findViewById(R.id.fragment_media_detail_type_video);

        optionLayout = rootView.findViewById(R.id.fragment_media_detail_option_layout);
        deleteView = (ImageView) rootView.findViewById(R.id.fragment_media_detail_delete);
        unlockView = (ImageView) rootView.findViewById(R.id.fragment_media_detail_unlock);
        shareView = (ImageView) rootView.findViewById(R.id.fragment_media_detail_share);
        moreView = (ImageView) rootView.findViewById(R.id.fragment_media_detail_more);

        titleLayout = rootView.findViewById(R.id.fragment_media_detail_title_layout);
        backView = (ImageView) rootView.findViewById(R.id.fragment_media_detail_title_back);
        titleView = (TextView) rootView.findViewById(R.id.fragment_media_detail_title_text);

        currentBean = (MediaBean) getArguments().getSerializable(params_current_bean);
        if(getArguments() != null && getArguments().getSerializable("params_show_type") != null){
            fragmentShowType = (MediaBean.ShowType) getArguments().getSerializable("params_show_type");
        }

        getBucket();
        // 查询相册失败时界面已在关闭
        if(mediaBucket == null) {
            return;
        }

        // Visible items can be shared but not unlocked; hidden items can be unlocked but not
        // shared.
        if(fragmentShowType == MediaBean.ShowType.visible){
            unlockView.setVisibility(View.GONE);
            shareView.setVisibility(View.VISIBLE);
        } else {
            unlockView.setVisibility(View.VISIBLE);
            shareView.setVisibility(View.GONE);
        }

        // mMediaWriteBucketPath is the group key for unlock tasks and is compared with
        // mediaBucket.path to decide whether a visible item may be deleted; falling back to the
        // bucket path makes the two equal.
        mMediaWriteBucketPath = MediaBean.buildSdcardPath(mediaBucket.path);
        // 转化不成功的找真实路径
        if(TextUtils.isEmpty(mMediaWriteBucketPath)) {
            mMediaWriteBucketPath = mediaBucket.path;
        }

        // currentBean is found in the bucket by equals; if nothing matches, currentIndex keeps its
        // earlier value, which is 0 on a new fragment.
        for(int i = 0; i < mediaBucket.media_list.size(); i++){
            if(currentBean.equals(mediaBucket.media_list.get(i))){
                currentIndex = i;
                break;
            }
        }

        if(currentIndex < 0){
            currentBean = mediaBucket.media_list.get(0);
            currentIndex = 0;
        }

        // 添加按钮监听器
        videoTypeView.setOnClickListener(this);
        deleteView.setOnClickListener(this);
        unlockView.setOnClickListener(this);
        shareView.setOnClickListener(this);
        moreView.setOnClickListener(this);
        backView.setOnClickListener(this);
        mMediaDetailLayout.setOnGestureListener(mOnGestureListener);

        // Keeps two pages on each side of the current one alive in the pager.
        viewPager.setOffscreenPageLimit(2);
        // The adapter gets media_list, the same list the delete and unlock paths size-check around
        // removeItem.
        mediaDetailAdapter = new MediaDetailAdapter(this, mediaBucket.media_list);
        viewPager.setAdapter(mediaDetailAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                viewPagerItemChange();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Moving a new pager to item 0 fires no page-selected callback, so the start page 0 is
        // synced directly; setTitle below runs for both branches.
        if(currentIndex > 0) viewPager.setCurrentItem(currentIndex);
        else viewPagerItemChange();

        setTitle();
    }

    @Override
    public boolean isFragmentWithoutDoMoActionBar() {
        return false;
    }

    @Override
    public void onCreateCustomOptionsMenus(Menu menu, MenuInflater inflater) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void ui(int msgWhat, Message msg) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is registered only between onResume and onPause, so progress and results
        // reported while the fragment is paused are never seen here.
        TaskListenerManager.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        TaskListenerManager.getInstance().addListener(this);
        mDoMoActivity.hideShadow();
    }

    private boolean allTaskSucceed = false; // 记录当前任务列表是否全部成功完成

    @Override
    public void onRunSingleTask(String key,TaskBean task,ArrayList<TaskBean> taskBeanList) {
        // Per-task callbacks only refresh progress; filtering by key happens in
        // updateUIByListener.
        updateUIByListener(key, taskBeanList);
    }

    @Override
    public void onFinishSingleTask(String key, TaskBean task,ArrayList<TaskBean> taskBeanList) {
        updateUIByListener(key, taskBeanList);
    }

    /** 任务列表结束时处理任务记录并清空mRemainTaskBeanList **/
    @Override
    public void onFinishTaskList(String key, int state, ArrayList<TaskBean> taskBeanList) {
        // A list that did not fail counts as success: only the task records are removed. Otherwise
        // the group is removed together with its files. The finish message is posted only while the
        // progress dialog is up. Lists of other groups are not this unlock's result and are left
        // alone.
        if (!taskBeanList.get(0).groupKey.equals(mMediaWriteBucketPath)) {
            return;
        }
        mFinishState = state;
        allTaskSucceed = mFinishState < TaskBean.STATE_TASKBEAN_FAILED;
        // Progress is refreshed from the final list before the records are deleted and before the
        // finish message is posted, so the bar shows the closing counts.
        updateUIByListener(key, taskBeanList);
        if(allTaskSucceed && taskBeanList != null && taskBeanList.size() > 0) {
            mTaskService.deleteTasksByGroup(taskBeanList.get(0).groupKey);
        } else if(!allTaskSucceed){
            mTaskService.deleteGroupWithFiles(taskBeanList.get(0).groupKey);
        }
        // The pending list is cleared whatever the outcome, once the list belongs to this group.
        mRemainTaskBeanList.clear();
        if(mProgressDialog != null && mProgressDialog.isShowing()) { // 只有当显示时才会给予回调
            handler.sendEmptyMessage(MSG_FINISH_TASK_LIST);
        }
    }

    @Override
    public void onStartTaskList(String key, ArrayList<TaskBean> taskBeanList) {
        allTaskSucceed = false; // 开始任务列表说明必定任务没有结束
        // Resets the counters from the starting list under the same key filter as the other
        // callbacks.
        updateUIByListener(key, taskBeanList);
    }

    @Override
    public void onServiceDestroy() {
        // 当Service意外结束的时候
        if(mProgressDialog != null && mProgressDialog.isShowing() && !allTaskSucceed){
            handler.sendEmptyMessage(MSG_SERVICE_DESTROY);
        }
    }

    @Override
    public void onClick(View view) {
        // Any button click also cancels a pending single-tap toggle. The file is resolved before
        // the switch for share and details: hidden items use RI.getInternalFilePath of
        // fileEncrypt, visible ones their data path, and any other show type leaves it null.
        executeSingleTap = false;
        File file = null;
        if(currentBean.showType == MediaBean.ShowType.hide){
            file = new File(RI.getInternalFilePath(mActivity, currentBean.fileEncrypt));
        } else if(currentBean.showType == MediaBean.ShowType.visible){
            file = new File(currentBean.data);
        }
        switch (view.getId()){
            case R.id.fragment_media_detail_type_video:
                // Starts AgentActivity with the current item carried under
                // params_video_media_bean.
                Intent intent = new Intent(mActivity, AgentActivity.class);
                intent.putExtra("extra_fragment", 6);
                intent.putExtra("params_video_media_bean", currentBean);
                startActivity(intent);
                break;
            case R.id.fragment_media_detail_title_back:
                mActivity.finish();
                break;
            case R.id.fragment_media_detail_delete:
                // A visible item whose bucket path converted to a different write path is refused
                // with a toast; hidden items, and visible ones whose two paths match, get the
                // confirmation.
                if(currentBean.showType == MediaBean.ShowType.visible && !mMediaWriteBucketPath.equals(mediaBucket.path)){
                    Toast.makeText(mActivity, R.string.toast_media_can_not_delete, Toast.LENGTH_SHORT).show();
                } else {
                    if(mDeleteConfirmDialog == null) {
                        initDeleteConfirmDialog();
                    }
                    mDeleteConfirmDialog.show();
                }
                break;
            case R.id.fragment_media_detail_unlock:
                // A null mProgressDialog means none of the three task dialogs exists yet, so the
                // first unlock click builds them before mConfirmDialog is shown.
                if(mProgressDialog == null) {
                    initTaskRunView();
                }
                mConfirmDialog.show();
                break;
            case R.id.fragment_media_detail_share:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // Both kinds are shared through a chooser with a file Uri; video also sets the
                // subject and title from the item.
                if(currentBean.mediaBeanType == MediaBean.MediaBeanType.image){
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                    startActivity(Intent.createChooser(shareIntent, mActivity.getString(R.string.share_photo_title)));
                } else {
                    shareIntent.setType("video/*");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, currentBean.displayName);
                    shareIntent.putExtra(Intent.EXTRA_TITLE, currentBean.title);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                    startActivity(Intent.createChooser(shareIntent, mActivity.getString(R.string.share_video_title)));
                }
                break;
            case R.id.fragment_media_detail_more:
                // The popup is built on first use with the activity's inflater; the root height is
                // read at that moment, so the popup keeps the size it got then.
                if(detailWindow == null) {
                    initDetailWindow(getActivity().getLayoutInflater());
                }
                // The path line is shown only for visible items, and the resolution line only for
                // images, taken from the decoded bounds of the resolved file.
                if(currentBean.showType == MediaBean.ShowType.visible){
                    detailPathView.setVisibility(View.VISIBLE);
                    String pathFormat = getResources().getString(R.string.popup_detail_view_path);
                    detailPathView.setText(String.format(pathFormat, currentBean.data));
                } else {
                    detailPathView.setVisibility(View.GONE);
                }
                if(currentBean.mediaBeanType == MediaBean.MediaBeanType.image){
                    detailResolutionView.setVisibility(View.VISIBLE);
                    BitmapFactory.Options options = RI.decodeBounds(file);
                    String resolutionWxH = options.outWidth +" x "+options.outHeight;
                    String resolutionFormat = getResources().getString(R.string.popup_detail_view_resolution);
                    detailResolutionView.setText(String.format(resolutionFormat, resolutionWxH));
                } else {
                    detailResolutionView.setVisibility(View.GONE);
                }
                String dateFormat = getResources().getString(R.string.popup_detail_view_date);
                String nameFormat = getResources().getString(R.string.popup_detail_view_name);
                String sizeFormat = getResources().getString(R.string.popup_detail_view_size);
                detailDateView.setText(String.format(dateFormat, sdf.format(new Date(currentBean.dateTaken))));
                detailNameView.setText(String.format(nameFormat, currentBean.displayName));
                detailSizeView.setText(String.format(sizeFormat, RI.formatFileSize(currentBean.size)));
                // Placed with its top edge at half the root height, the same half the popup's
                // height was sized from.
                detailWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, rootView.getHeight()/2);
                break;
        }
    }

    @Override
    public void onStop() {
        // Pending messages are dropped and open task dialogs closed, so nothing touches the
        // dialogs after the fragment stops. Dismissing mTaskFinishDialog here also runs its
        // dismiss listener, which clears the group and stops the service.
        super.onStop();
        handler.removeMessages(MSG_FINISH_TASK_LIST);
        handler.removeMessages(MSG_SERVICE_DESTROY);
        handler.removeMessages(MSG_UPDATE_UI);
        if(mProgressDialog != null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
        if(mTaskFinishDialog != null && mTaskFinishDialog.isShowing()){
            mTaskFinishDialog.dismiss();
        }
    }
}

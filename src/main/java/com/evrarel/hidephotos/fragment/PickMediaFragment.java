/*
 * Shows one media bucket as a four-column grid, lets the user select items by tap, long-press drag
 * or select-all, and on confirmation turns the selection into task records grouped under the write
 * path and hands them to OperationService. Progress comes back through the TaskListener callbacks,
 * which compute counters into fields and post messages to a Handler that updates the progress
 * dialog, removes finished items and shows the final result dialog. On each start the bucket is
 * reloaded and any stored unfinished tasks of the group are reselected and offered for resuming.
 * The listener is registered only between onResume and onPause, and onStop drops queued messages
 * and closes the dialogs.
 */
package com.evrarel.hidephotos.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.evrarel.frame.DoMoFragment;
import com.evrarel.hidephotos.R;
import com.evrarel.hidephotos.adapter.PickMediaAdapter;
import com.evrarel.hidephotos.basic.RI;
import com.evrarel.hidephotos.bean.MediaBean;
import com.evrarel.hidephotos.bean.MediaBucketBean;
import com.evrarel.hidephotos.bean.TaskBean;
import com.evrarel.hidephotos.custom.DragSelectTouchListener;
import com.evrarel.hidephotos.custom.OperationConfirmDialog;
import com.evrarel.hidephotos.custom.ProgressDialog;
import com.evrarel.hidephotos.custom.RemoveFirstItemAnimator;
import com.evrarel.hidephotos.custom.TaskFinishDialog;
import com.evrarel.hidephotos.database.service.TaskService;
import com.evrarel.hidephotos.listener.TaskListener;
import com.evrarel.hidephotos.listener.TaskListenerManager;
import com.evrarel.hidephotos.service.OperationService;
import com.evrarel.hidephotos.utils.SystemMediaUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class PickMediaFragment extends DoMoFragment implements TaskListener {

    /**
     * Message codes handled by the handler; onStop removes all five, so none is delivered after
     * the fragment stops.
     */
    private static final int MSG_DELAYED_SCROLL = 0;
    private static final int MSG_FINISH_SINGLE_TASK = 1;
    private static final int MSG_FINISH_TASK_LIST = 2;
    private static final int MSG_SERVICE_DESTROY = 3;
    private static final int MSG_UPDATE_UI = 4;

    private RecyclerView mRecyclerview;
    private PickMediaAdapter mAdapter;
    private DragSelectTouchListener mDragSelectTouchListener;
    private OperationConfirmDialog mConfirmDialog;
    private ProgressDialog mProgressDialog;
    private TaskFinishDialog mTaskFinishDialog;

    private MediaBucketBean mMediaBucket = new MediaBucketBean();
    /**
     * The read path is the bucket path from the arguments and drives the media query; the write
     * path is also the group key of every task this fragment stores, queries or deletes.
     */
    private String mMediaReadBucketPath;
    private String mMediaWriteBucketPath;
    private String mMediaBucketName;

    /**
     * Picks the dialog texts and result dialogs: hide uses the unlock texts, any other type the
     * lock texts.
     */
    private MediaBean.ShowType mFragmentShowType = MediaBean.ShowType.visible;

    /**
     * Tasks of the current or resumed run; filled by checkRemainTask or MSG_DELAYED_SCROLL,
     * trimmed as single tasks finish and cleared on success, cancel or decline.
     */
    private ArrayList<TaskBean> mRemainTaskBeanList = new ArrayList<>();
    private TaskService mTaskService = new TaskService();
    private Menu mMenu;
    private OperationConfirmDialog mRemainTipDialog = null;

    /**
     * Query values for updateView, cleared and refilled on every call.
     */
    private HashMap<String, String> params = new HashMap<>();

    /**
     * Key of the task list whose callbacks drive the progress dialog; latched by the first
     * callback while the dialog shows and reset to null before a new selection run.
     */
    private String runTaskKey;
    /**
     * Aggregates written by fixValues and read by MSG_UPDATE_UI; they keep their last values when
     * a callback brings a null or empty list.
     */
    private float totalSize;
    private float finishSize;
    private int showTotalSize;
    private int showFinishSize;
    private int finishCount;
    private int totalCount;
    private int failedCount;
    /**
     * Finish state of the last matching list, stored for MSG_FINISH_TASK_LIST to choose the result
     * dialog.
     */
    private int mFinishState;

    @Override
    public void onServiceDestroy() {
        // A destroyed service only counts as an interruption while the progress dialog is still up
        // and the last list did not succeed.
        if (mProgressDialog != null && mProgressDialog.isShowing() && !allTaskSucceed){
            handler.sendEmptyMessage(MSG_SERVICE_DESTROY);
        }
    }

    @Override
    public void ui(int msgWhat, Message msg) {}

    @Override
    public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_pick_media, null);
        mRecyclerview = (RecyclerView) rootView.findViewById(R.id.fragment_pick_media_recyclerview);

        mMediaReadBucketPath = getArguments().getString("params_media_bucket_path");
        mMediaWriteBucketPath = MediaBean.buildSdcardPath(mMediaReadBucketPath);
        // When no separate sdcard path is derived, tasks are grouped under and written to the read
        // path itself.
        if (TextUtils.isEmpty(mMediaWriteBucketPath)) {
            mMediaWriteBucketPath = mMediaReadBucketPath;
        }

        mMediaBucketName = getArguments().getString("params_media_bucket_name");
        if (getArguments() != null && getArguments().getSerializable("params_show_type") != null) {
            mFragmentShowType = (MediaBean.ShowType) getArguments().getSerializable("params_show_type");
        }

        GridLayoutManager layoutManager = new GridLayoutManager(mActivity, 4);

        mAdapter = new PickMediaAdapter(this, mMediaBucket);
        mRecyclerview.setLayoutManager(layoutManager);
        mRecyclerview.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Every grid cell gets a 2 dp top gap.
                outRect.top = RI.dpToPx(mActivity, 2.0F);
            }
        });

        mDragSelectTouchListener = new DragSelectTouchListener();
        mAdapter.setLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press selects the item and starts drag selection at it, so later finger
                // movement extends the range through onSelectChange.
                int position = mRecyclerview.getChildAdapterPosition(v);
                mAdapter.selectItem(position);
                mDragSelectTouchListener.startDragSelection(position);
                setTitle();

                mAdapter.setBucket(null);
                return false;
            }
        });
        mAdapter.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = mRecyclerview.getChildAdapterPosition(v);
                // A tap flips the item's selection and refreshes the count in the title.
                if (mAdapter.isSelected(position)) {
                    mAdapter.toggleSelection(position, false);
                } else {
                    mAdapter.toggleSelection(position, true);
                }
                setTitle();
            }
        });
        mRecyclerview.addOnItemTouchListener(mDragSelectTouchListener);
        mDragSelectTouchListener.setOnSelectListener(new DragSelectTouchListener.onSelectListener() {
            @Override
            public void onSelectChange(int first, int last) {
                // first and last are the adapter positions of the dragged range; onSelectEnd
                // resets the range so the next drag starts fresh.
                mAdapter.updateSelectionRange(first, last);
                setTitle();
            }

            @Override
            public void onSelectEnd() {
                mAdapter.resetRange();
            }
        });
        mRecyclerview.setItemAnimator(new RemoveFirstItemAnimator());
        mRecyclerview.setAdapter(mAdapter);

        mConfirmDialog = new OperationConfirmDialog(mActivity);
        mConfirmDialog.setCanceledOnTouchOutside(false);
        if (mFragmentShowType == MediaBean.ShowType.hide) {
            mConfirmDialog.setIcon(R.drawable.icon_dialog_operation_unlock);
            mConfirmDialog.messageView.setText(R.string.dialog_confirm_unlock);
        } else {
            mConfirmDialog.messageView.setText(R.string.dialog_confirm_lock);
            mConfirmDialog.setIcon(R.drawable.icon_dialog_operation_lock);
        }
        // Confirm goes to startOperation, which either resumes the remaining tasks or builds new
        // ones from the selection.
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


        String message = mActivity.getString(R.string.dialog_lock_running_title);
        if (mFragmentShowType == MediaBean.ShowType.hide) {
            message = mActivity.getString(R.string.dialog_unlock_running_title);
        }

        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.titleView.setText(message);
        mProgressDialog.cancelButton.setText(R.string.dialog_unlock_cancel);
        mProgressDialog.setCanceledOnTouchOutside(false);
        // Cancel drops the in-memory tasks, calls deleteGroupWithFiles for the write path, and
        // cancels the latched list and stops the service only if a key was latched and the service
        // exists.
        mProgressDialog.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRemainTaskBeanList.clear();
                mTaskService.deleteGroupWithFiles(mMediaWriteBucketPath);
                if (runTaskKey != null && OperationService.getInstance() != null) {
                    OperationService.getInstance().cancelTask(runTaskKey);
                    OperationService.getInstance().stopSelf();
                }
                mProgressDialog.dismiss();
            }
        });

        mTaskFinishDialog = new TaskFinishDialog(mActivity);
        // Any dismissal of the result dialog, including after success, runs the same cleanup as
        // the cancel button.
        mTaskFinishDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mRemainTaskBeanList.clear();
                mTaskService.deleteGroupWithFiles(mMediaWriteBucketPath);
                if (runTaskKey != null && OperationService.getInstance() != null) {
                    OperationService.getInstance().cancelTask(runTaskKey);
                    OperationService.getInstance().stopSelf();
                }
            }
        });

    }

    @Override
    public void onCreateCustomOptionsMenus(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_pick_to_operation, menu);
        // Kept so setTitle can swap the select-all icon; until this runs setTitle skips the icon.
        mMenu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handle = true;
        switch (item.getItemId()) {
            case R.id.menu_pick_operation_select_all:
                mAdapter.toggleSelectAll();
                setTitle();
                break;
            case R.id.menu_pick_operation_hide:
                ArrayList<MediaBean> selectedMedias = mAdapter.getSelectedMedia();
                // Nothing selected shows a toast and no confirm dialog.
                if (selectedMedias == null || selectedMedias.size() < 1) {
                    Toast.makeText(mActivity, R.string.toast_media_select_null, Toast.LENGTH_SHORT).show();
                    break;
                }

                mConfirmDialog.show();
                break;
            default:
                handle = super.onOptionsItemSelected(item);
        }

        return handle;
    }

    @Override
    public void onStart() {
        super.onStart();
        // updateView must come first so setTitle reads the loaded bucket's name and
        // checkRemainTask marks items of that bucket.
        updateView();
        setTitle();
        checkRemainTask();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Callbacks arriving while the fragment is paused are not received.
        TaskListenerManager.getInstance().addListener(this);
        mDoMoActivity.onFragmentResumed();
    }

    @Override
    public void onPause() {
        super.onPause();
        TaskListenerManager.getInstance().removeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // A queued MSG_DELAYED_SCROLL is dropped too, so a stop within 100 ms of confirming means
        // no tasks are built or stored.
        handler.removeMessages(MSG_DELAYED_SCROLL);
        handler.removeMessages(MSG_FINISH_SINGLE_TASK);
        handler.removeMessages(MSG_FINISH_TASK_LIST);
        handler.removeMessages(MSG_SERVICE_DESTROY);
        handler.removeMessages(MSG_UPDATE_UI);

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        if (mTaskFinishDialog != null && mTaskFinishDialog.isShowing()) {
            mTaskFinishDialog.dismiss();
        }
    }

    /**
     * Tasks are grouped by the write path. Pending and failed tasks are
     * reselected and moved to the front. An empty group is deleted. When no service is running the
     * user is asked to retry; otherwise the progress dialog is reattached.
     */
    private void checkRemainTask() {
        // Local map, separate from the params field used by updateView.
        HashMap<String, Object> params = new HashMap<>();
        params.put("group_key", mMediaWriteBucketPath);
        ArrayList<TaskBean> taskBeens = mTaskService.queryTasks(params);

        mRemainTaskBeanList.clear();
        if (taskBeens != null && taskBeens.size() > 0) {
            MediaBean mediaBean;
            for (TaskBean taskBean : taskBeens) {
                // keep tasks that are still pending or that failed
                if (taskBean.state == TaskBean.STATE_TASKBEAN_ING || taskBean.state >= TaskBean.STATE_TASKBEAN_FAILED) {
                    mRemainTaskBeanList.add(taskBean);
                    // The task's tag carries the MediaBean, whose id reselects the item in the
                    // grid.
                    mediaBean = (MediaBean) taskBean.tag;
                    mAdapter.setItemSelected(mediaBean.id, true);
                }
            }

            // Reselected items are moved to the front, where new runs also place their selection.
            mAdapter.moveSelectedToFront();
        }

        // With nothing pending or failed, the group's stored task records are deleted.
        if (mRemainTaskBeanList.size() < 1) {
            //删除无用组
            mTaskService.deleteTasksByGroup(mMediaWriteBucketPath);
        } else {
            setTitle();

            // No service instance means the earlier run stopped, so the user is asked to retry;
            // with a live service the progress dialog is reshown and the next callback latches
            // runTaskKey.
            if (OperationService.getInstance() == null) {
                // Built once and reused across starts.
                if (mRemainTipDialog == null) {
                    mRemainTipDialog = new OperationConfirmDialog(mActivity);
                    mRemainTipDialog.setIconVisible(false);
                    mRemainTipDialog.messageView.setText(R.string.dialog_lock_failed_last);
                    mRemainTipDialog.confirmButton.setText(R.string.dialog_button_yes);
                    mRemainTipDialog.cancelButton.setText(R.string.dialog_button_no);

                    mRemainTipDialog.confirmButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mRemainTipDialog.dismiss();
                            startOperation();
                        }
                    });
                    mRemainTipDialog.cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Declining discards the stored group and its files.
                            mRemainTaskBeanList.clear();
                            mTaskService.deleteGroupWithFiles(mMediaWriteBucketPath);
                            mRemainTipDialog.dismiss();
                        }
                    });
                }

                mRemainTipDialog.show();
            } else {
                if (mProgressDialog != null && !mProgressDialog.isShowing()) {
                    mProgressDialog.show();
                }
            }
        }
    }

    private void startOperation() {
        // Remaining tasks are already stored, so they are resent as they are without a new insert.
        if (mRemainTaskBeanList.size() > 0) {
            mProgressDialog.show();

            // A fresh service gets only the group key in the intent; a running one gets the task
            // list directly.
            if (OperationService.getInstance() == null) {
                Intent intent = new Intent(mActivity, OperationService.class);
                intent.putExtra("intent_group_key", mMediaWriteBucketPath);
                mActivity.startService(intent);
            } else {
                OperationService.getInstance().addTaskList(mRemainTaskBeanList);
            }
        } else {
            if (mAdapter.getSelectedCount() > 0) {
                // Clearing the key lets the first callback of the new list latch it.
                runTaskKey = null;
                mAdapter.moveSelectedToFront();

                // Scrolling and task creation happen in MSG_DELAYED_SCROLL 100 ms later.
                handler.sendEmptyMessageDelayed(MSG_DELAYED_SCROLL, 100L);
            } else {
                Toast.makeText(mActivity, R.string.toast_media_select_null, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void setTitle() {
        int count = mAdapter.getSelectedCount();
        // For example a bucket named Camera with three items selected shows Camera (3).
        mActivity.setTitle(mMediaBucket.bucketDisplayName + " (" + count + ")");
        // The filled select-all icon shows once the selected count reaches the item count, so an
        // empty bucket with zero selected shows it too.
        if (mMenu != null && count >= mAdapter.getItemCount()) {
            mMenu.findItem(R.id.menu_pick_operation_select_all).setIcon(R.drawable.menu_white_select_all);
        } else {
            if (mMenu != null) {
                mMenu.findItem(R.id.menu_pick_operation_select_all).setIcon(R.drawable.menu_white_unselect_all);
            }
        }
    }

    private void updateView() {
        try {
            params.clear();
            // The first matching bucket is taken from the query by the read path plus % and the
            // bucket name.
            params.put("_data", mMediaReadBucketPath + "%");
            params.put("bucket_display_name", mMediaBucketName);
            ArrayList<MediaBucketBean> mediaBuckets = SystemMediaUtil.getInstance().queryMediaBuckets(mActivity, params);

            // An empty list throws IndexOutOfBoundsException, caught below; the catch shows an
            // empty bucket while mMediaBucket keeps its previous value for the title.
            mMediaBucket = mediaBuckets.get(0);
            mAdapter.setBucket(mMediaBucket);
        } catch (RuntimeException e) {
            mAdapter.setBucket(new MediaBucketBean());
        }
    }

    @Override
    public void onStartTaskList(String taskKey, ArrayList<TaskBean> beanList) {
        // Reset at each new list so onServiceDestroy reports an interruption for the run now in
        // progress.
        allTaskSucceed = false;
        updateUIByListener(taskKey, beanList);
    }

    @Override
    public void onRunSingleTask(String taskKey, TaskBean taskBean, ArrayList<TaskBean> beanList) {
        updateUIByListener(taskKey, beanList);
    }

    private void updateUIByListener(String taskKey, ArrayList<TaskBean> beanList) {
        // Progress is only tracked while the dialog shows, so runTaskKey is never latched from a
        // hidden dialog.
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            return;
        }

        // The first key seen is adopted; callbacks carrying any other key are ignored.
        if (runTaskKey == null) {
            runTaskKey = taskKey;
        } else if (!runTaskKey.equals(taskKey)) {
            return;
        }

        // Counters are computed here in the caller's thread and displayed later by the handler.
        fixValues(beanList);
        handler.sendEmptyMessage(MSG_UPDATE_UI);
    }

    /**
     * Set by onFinishTaskList, reset by onStartTaskList, read by onServiceDestroy.
     */
    private boolean allTaskSucceed = false;

    @Override
    public void onFinishSingleTask(String taskKey, TaskBean taskBean, ArrayList<TaskBean> beanList) {
        updateUIByListener(taskKey, beanList);

        // The finished bean goes to MSG_FINISH_SINGLE_TASK, after the progress update has been
        // queued.
        Message msg = Message.obtain();
        msg.what = MSG_FINISH_SINGLE_TASK;
        msg.obj = taskBean;
        handler.sendMessage(msg);
    }

    @Override
    public void onFinishTaskList(String taskKey, int finishState, ArrayList<TaskBean> beanList) {
        // Lists of other groups are not this selection's result and are left alone.
        if (!beanList.get(0).groupKey.equals(mMediaWriteBucketPath)) {
            return;
        }
        mFinishState = finishState;
        // A list that did not fail (success or source kept) counts as success. The known failures
        // map to the source-not-found, no-space and target-exists messages in the handler.
        allTaskSucceed = finishState < TaskBean.STATE_TASKBEAN_FAILED;
        updateUIByListener(taskKey, beanList);

        // After success the in-memory list is dropped, so the next confirm builds tasks from the
        // new selection.
        if (allTaskSucceed && beanList != null && beanList.size() > 0) {
            mRemainTaskBeanList.clear();
        } else if (!allTaskSucceed){
        }

        // The result dialog is only queued while the progress dialog still shows, for example not
        // after cancel.
        if (mProgressDialog != null && mProgressDialog.isShowing()){
            handler.sendEmptyMessage(MSG_FINISH_TASK_LIST);
        }
    }

    /**
     * Worked case: three tasks of totalSize 100, one running with finishSize 40, one completed
     * with 100, one failed; finishSize is 40+100+100 = 240 of 300, giving 80 percent and a count
     * of 2/3.
     */
    private void fixValues(ArrayList<TaskBean> beanList) {
        if (beanList != null && beanList.size() > 0) {
            totalSize = 0;
            finishSize = 0;
            showTotalSize = 100;
            finishCount = 0;
            failedCount = 0;
            totalCount = beanList.size();

            for (TaskBean taskBean : beanList) {
                totalSize += taskBean.totalSize;
                if (taskBean.state == TaskBean.STATE_TASKBEAN_ING) {
                    finishSize += taskBean.finishSize;
                } else if (taskBean.state < TaskBean.STATE_TASKBEAN_FAILED) {
                    finishCount ++;
                    finishSize += taskBean.finishSize;
                } else if (taskBean.state >= TaskBean.STATE_TASKBEAN_FAILED) {
                    // failed tasks count as fully processed
                    failedCount ++;
                    finishSize += taskBean.totalSize;
                }
            }

            // The cast truncates; a zero total with zero finished gives NaN and so 0, while a zero
            // total with a positive finish gives Integer.MAX_VALUE, clamped to 100 below.
            showFinishSize = (int)(finishSize / totalSize * showTotalSize);
            if (showFinishSize > showTotalSize) {
                showFinishSize = showTotalSize;
            }
        }
    }

    /**
     * Created with the default constructor, so it runs on the looper of the thread that builds the
     * fragment.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_FINISH_TASK_LIST:
                    // The progress dialog closes before one result dialog is chosen by show type
                    // and finish state.
                    mProgressDialog.dismiss();

                    if (mFragmentShowType == MediaBean.ShowType.hide){
                        if (mFinishState == TaskBean.STATE_TASKBEAN_COMPLETED) {
                            mTaskFinishDialog.showSuccess();
                        } else if (mFinishState == TaskBean.STATE_TASKBEAN_WARN_DELETE_SOURCE) {
                            mTaskFinishDialog.showMessageAndExit(true, R.string.dialog_warn_can_not_delete_source);
                        } else if (mFinishState == TaskBean.STATE_TASKBEAN_FAILED_TARGET_EXISTS) {
                            mTaskFinishDialog.showError(R.string.dialog_failed_target_exists);
                        } else if (mFinishState == TaskBean.STATE_TASKBEAN_FAILED_NOT_ENOUGH_SPACE) {
                            mTaskFinishDialog.showError(R.string.dialog_failed_not_enough_space);
                        } else if (mFinishState == TaskBean.STATE_TASKBEAN_FAILED_SOURCE_NOT_FOUND) {
                            mTaskFinishDialog.showError(R.string.dialog_failed_source_not_found);
                        }else {
                            mTaskFinishDialog.showError(R.string.dialog_unlock_failed_some);
                        }
                    } else {
                        if (mFinishState == TaskBean.STATE_TASKBEAN_COMPLETED) {
                            mTaskFinishDialog.showBackupResult(true);
                        } else if (mFinishState == TaskBean.STATE_TASKBEAN_WARN_DELETE_SOURCE) {
                            mTaskFinishDialog.showSuccessAndExit(true, R.string.dialog_warn_can_not_delete_source);
                        } else if (mFinishState == TaskBean.STATE_TASKBEAN_FAILED_TARGET_EXISTS) {
                            mTaskFinishDialog.showFailure(R.string.dialog_failed_target_exists);
                        } else if (mFinishState == TaskBean.STATE_TASKBEAN_FAILED_NOT_ENOUGH_SPACE) {
                            mTaskFinishDialog.showFailure(R.string.dialog_failed_not_enough_space);
                        } else if (mFinishState == TaskBean.STATE_TASKBEAN_FAILED_SOURCE_NOT_FOUND) {
                            mTaskFinishDialog.showFailure(R.string.dialog_failed_source_not_found);
                        } else {
                            mTaskFinishDialog.showFailure(R.string.dialog_lock_failed_some);
                        }
                    }

                    break;
                case MSG_FINISH_SINGLE_TASK:
                    TaskBean sourceBean = (TaskBean) msg.obj;
                    MediaBean mediaBean;
                    // Only the head of the list is compared; a finished task that is not first
                    // stays in the list.
                    Iterator<TaskBean> iterator = mRemainTaskBeanList.iterator();
                    if (iterator.hasNext() && iterator.next().key.equals(sourceBean.key)) {
                        iterator.remove();
                    }
                    // Only a completed task removes the item from the grid. A kept source or an
                    // existing target keeps it and shows the source path in a toast.
                    if (sourceBean.state == TaskBean.STATE_TASKBEAN_COMPLETED) {
                        mediaBean = (MediaBean) sourceBean.tag;
                        mAdapter.removeMedia(mediaBean.id);
                    } else if (sourceBean.state == TaskBean.STATE_TASKBEAN_WARN_DELETE_SOURCE) {
                        String warnMessage = getResources().getString(R.string.toast_warn_can_not_delete_source);
                        Toast.makeText(mActivity, String.format(warnMessage, sourceBean.sourcePath), Toast.LENGTH_SHORT).show();
                    } else if (sourceBean.state == TaskBean.STATE_TASKBEAN_FAILED_TARGET_EXISTS) {
                        String warnMessage = getResources().getString(R.string.toast_item_failed_target_exists);
                        Toast.makeText(mActivity, String.format(warnMessage, sourceBean.sourcePath), Toast.LENGTH_SHORT).show();
                    }

                    // The title count follows removals from the grid.
                    setTitle();
                    break;
                case MSG_SERVICE_DESTROY:
                    // The service went away mid-run, so the progress closes and an interruption
                    // failure is shown.
                    mProgressDialog.dismiss();

                    if (mFragmentShowType == MediaBean.ShowType.hide) {
                        mTaskFinishDialog.showError(R.string.dialog_unlock_failed_interrupt);
                    } else {
                        mTaskFinishDialog.showFailure(R.string.dialog_lock_failed_interrupt);
                    }
                    break;
                case MSG_UPDATE_UI:
                    // The maximum is 100, so progress and percent text show the same value.
                    mProgressDialog.progressBar.setMax(showTotalSize);
                    mProgressDialog.progressBar.setProgress(showFinishSize);

                    mProgressDialog.countView.setText((finishCount + failedCount) + "/" + totalCount);
                    mProgressDialog.percentView.setText(showFinishSize + "%");
                    break;
                case MSG_DELAYED_SCROLL:
                    // Selected items were moved to the front, so the view returns to the top where
                    // they are.
                    mRecyclerview.smoothScrollToPosition(0);
                    ArrayList<MediaBean> medias = mAdapter.getSelectedMedia();
                    for (MediaBean media : medias) {
                        // Each selected item becomes one task under the write path, appended after
                        // any tasks already in the list.
                        mRemainTaskBeanList.add(TaskBean.createFromMedia(mActivity, media, mMediaWriteBucketPath));
                    }

                    // The service is only started or fed once the tasks were stored.
                    if (mTaskService.insertTasks(mRemainTaskBeanList)) {
                        mProgressDialog.show();
                        if (OperationService.getInstance() == null) {
                            Intent intent = new Intent(mActivity, OperationService.class);
                            intent.putExtra("intent_group_key", mMediaWriteBucketPath);
                            mActivity.startService(intent);
                        } else {
                            OperationService.getInstance().addTaskList(mRemainTaskBeanList);
                        }
                    } else {
                        // Tasks that were not stored are dropped, so the next confirm builds them
                        // from the selection again.
                        mRemainTaskBeanList.clear();
                    }
                    break;

            }
        }
    };
}

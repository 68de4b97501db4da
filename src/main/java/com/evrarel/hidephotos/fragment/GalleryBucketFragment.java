/*
 * Shows one media bucket as a four-column grid where items can be picked by long press, tap or
 * drag and then deleted or, for the hide show type, queued as tasks for OperationService. init
 * builds the adapter, the drag-select listener and every dialog. onStart reloads the bucket
 * through updateView and, for hidden media, resumes stored tasks through checkRemainTask.
 * TaskListener callbacks only update shared fields and post handler messages, and ui() applies
 * them to the views. The pending task list, runTaskKey, the progress counters and mFinishState are
 * shared between the callbacks, the dialogs and ui(); onStop drops queued scroll and task messages
 * and closes the dialogs.
 */
package com.evrarel.hidephotos.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.evrarel.frame.DoMoActivity;
import com.evrarel.frame.DoMoFragment;
import com.evrarel.hidephotos.R;
import com.evrarel.hidephotos.activity.MediaDetailActivity;
import com.evrarel.hidephotos.adapter.GalleryBucketFragmentAdapter;
import com.evrarel.hidephotos.basic.RI;
import com.evrarel.hidephotos.bean.MediaBean;
import com.evrarel.hidephotos.bean.MediaBucketBean;
import com.evrarel.hidephotos.bean.TaskBean;
import com.evrarel.hidephotos.custom.DragSelectTouchListener;
import com.evrarel.hidephotos.custom.OperationConfirmDialog;
import com.evrarel.hidephotos.custom.RemoveFirstItemAnimator;
import com.evrarel.hidephotos.custom.TaskFinishDialog;
import com.evrarel.hidephotos.database.service.MediaService;
import com.evrarel.hidephotos.database.service.TaskService;
import com.evrarel.hidephotos.listener.TaskListener;
import com.evrarel.hidephotos.listener.TaskListenerManager;
import com.evrarel.hidephotos.service.OperationService;
import com.evrarel.hidephotos.utils.SystemMediaUtil;
import com.evrarel.hidephotos.utils.ThreadPoolUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class GalleryBucketFragment extends DoMoFragment implements android.support.v7.view.ActionMode.Callback,
        DoMoActivity.onKeyEventListener, TaskListener {

    /**
     * Message codes handled in ui(). MSG_DELAYED_SCROLL is posted by startOperation and builds and
     * submits tasks once the grid has scrolled to the top.
     */
    private static final int MSG_DELAYED_SCROLL = 0;
    private static final int MSG_FINISH_SINGLE_TASK = 1;
    private static final int MSG_FINISH_TASK_LIST = 2;
    private static final int MSG_SERVICE_DESTROY = 3;
    private static final int MSG_UPDATE_UI = 4;
    private static final int MSG_DELETE_FINISH = 5;

    /**
     * The read path is where media is queried. The write path comes from
     * MediaBean.buildSdcardPath, falls back to the read path when that result is empty, and serves
     * as the task group key. The visible-mode delete is allowed only when the two paths are equal.
     */
    private String mMediaBucketName;
    private String mMediaReadBucketPath;
    private String mMediaWriteBucketPath;

    /**
     * The adapter is built around this empty instance; updateView replaces it with the queried
     * bucket and passes it to the adapter.
     */
    private MediaBucketBean mMediaBucket = new MediaBucketBean();
    private com.evrarel.hidephotos.custom.ProgressDialog mProgressDialog;
    private OperationConfirmDialog mConfirmDialog;
    private ProgressDialog mDeleteProgressDialog;
    private OperationConfirmDialog mDeleteConfirmDialog;
    private TaskFinishDialog mTaskFinishDialog;
    private ActionMode mActionMode;

    private RecyclerView mRecyclerview;
    private GalleryBucketFragmentAdapter mAdapter;
    private DragSelectTouchListener mDragSelectTouchListener;

    /**
     * Progress figures computed by fixValues and drawn by MSG_UPDATE_UI. showTotalSize is set to
     * 100, so showFinishSize is a whole percentage.
     */
    private int showTotalSize;
    private int showFinishSize;
    private int totalCount;
    private int finishCount;
    private int failedCount;
    private float totalSize;
    private float finishSize;
    /**
     * List state received in onFinishTaskList; MSG_FINISH_TASK_LIST reads it to choose which
     * finish dialog to show.
     */
    private int mFinishState;

    private MediaBean.ShowType mFragmentShowType = MediaBean.ShowType.visible;

    private MediaService mMediaService = new MediaService();
    private TaskService mTaskService = new TaskService();

    /**
     * Tasks still to run for this bucket, filled by checkRemainTask or MSG_DELAYED_SCROLL. Its
     * head is removed as each task finishes, and it is cleared on cancel, on finish-dialog dismiss
     * and on full success. While it is non-empty, startOperation resubmits it instead of building
     * tasks from the selection.
     */
    private ArrayList<TaskBean> mRemainTaskBeanList = new ArrayList<TaskBean>();
    private OperationConfirmDialog mRemainTipDialog = null;
    /**
     * Group key taken from the first progress callback while the progress dialog shows; callbacks
     * carrying another key are then ignored. startOperation resets it to null before a new
     * selection is queued.
     */
    private String runTaskKey;

    /**
     * Query map reused by updateView, which clears it before each query.
     */
    private HashMap<String, String> params = new HashMap<String, String>();

    /**
     * Set in onFinishTaskList and reset in onStartTaskList; onServiceDestroy reports an
     * interruption only while it is false.
     */
    private boolean allTaskSucceed = false;

    @Override
    public void init(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_main, null);
        mRecyclerview = (RecyclerView) rootView.findViewById(R.id.fragment_main_recyclerview);

        // 获取参数
        mMediaReadBucketPath = this.getArguments().getString("params_media_bucket_path");
        mMediaWriteBucketPath = MediaBean.buildSdcardPath(mMediaReadBucketPath);
        if (TextUtils.isEmpty(mMediaWriteBucketPath)) {
            mMediaWriteBucketPath = mMediaReadBucketPath;
        }

        mMediaBucketName = this.getArguments().getString("params_media_bucket_name");
        // The show type picks the action menu, the delete and query back end, and whether
        // checkRemainTask runs in onStart.
        mFragmentShowType = (MediaBean.ShowType) this.getArguments().getSerializable("params_show_type");

        // 设置布局
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mActivity, 4);
        mAdapter = new GalleryBucketFragmentAdapter(this, mMediaBucket);
        mRecyclerview.setLayoutManager(gridLayoutManager);
        mRecyclerview.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Every cell gets a 2 dp top gap; the other offsets stay zero.
                outRect.top = RI.dpToPx(mActivity, 2.0F);
            }
        });
        mDragSelectTouchListener = new DragSelectTouchListener();

        // 设置监听器
        mAdapter.setLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Start ActionMode
                if (!mAdapter.getMultiSelect()) {
                    mAdapter.setMultiSelect(true);
                    // Only the first long press enters multi-select and starts the action mode,
                    // with a title count of 1 for the item selected just below. Later long presses
                    // add their item and start a new drag from it.
                    mActionMode = mActivity.startSupportActionMode(GalleryBucketFragment.this);
                    setActionModeTitle(1);
                }
                // 将当前的Item选择上
                int position = mRecyclerview.getChildAdapterPosition(view);
                mAdapter.selectItem(position);
                mDragSelectTouchListener.startDragSelection(position);
                mAdapter.setBucket(null);
                return false;
            }
        });
        mAdapter.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = mRecyclerview.getChildAdapterPosition(view);
                // In multi-select a tap flips the tapped item's selection and refreshes the count;
                // otherwise it opens MediaDetailActivity with the bean at that position and the
                // show type.
                if (mAdapter.getMultiSelect()) {
                    if (mAdapter.isSelected(position)) {
                        mAdapter.toggleSelection(position, false);
                    } else {
                        mAdapter.toggleSelection(position, true);
                    }
                    setActionModeTitle(mAdapter.getSelectedCount());
                } else {
                    // Open Detail
                    Intent intent = new Intent(mActivity, MediaDetailActivity.class);
                    intent.putExtra("params_current_bean", mMediaBucket.media_list.get(position));
                    intent.putExtra("params_show_type", mFragmentShowType);
                    startActivity(intent);
                }
            }
        });
        mRecyclerview.addOnItemTouchListener(mDragSelectTouchListener);
        mDragSelectTouchListener.setOnSelectListener(new DragSelectTouchListener.onSelectListener() {
            @Override
            public void onSelectChange(int start, int end) {
                // The touch listener reports the dragged start and end positions, the adapter
                // applies that range, and the title count follows. onSelectEnd clears the
                // adapter's stored range.
                mAdapter.updateSelectionRange(start, end);
                setActionModeTitle(mAdapter.getSelectedCount());
            }

            @Override
            public void onSelectEnd() {
                mAdapter.resetSelectionRange();
            }
        });

        RemoveFirstItemAnimator animator = new RemoveFirstItemAnimator();
        mRecyclerview.setItemAnimator(animator);
        mRecyclerview.setAdapter(mAdapter);

        // Unlock confirmation, opened from the hide menu item; confirming runs startOperation.
        mConfirmDialog = new OperationConfirmDialog(mActivity);
        mConfirmDialog.setCanceledOnTouchOutside(false);
        mConfirmDialog.setIcon(R.drawable.icon_dialog_operation_unlock);
        mConfirmDialog.messageView.setText(R.string.dialog_confirm_unlock);
        mConfirmDialog.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mConfirmDialog.dismiss();
                startOperation();
            }
        });
        mConfirmDialog.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mConfirmDialog.dismiss();
            }
        });

        mProgressDialog = new com.evrarel.hidephotos.custom.ProgressDialog(mActivity);
        mProgressDialog.titleView.setText(R.string.dialog_unlock_running_title);
        mProgressDialog.cancelButton.setText(R.string.dialog_unlock_cancel);
        mProgressDialog.setCanceledOnTouchOutside(false);
        // Cancelling drops the pending tasks and deletes this group's stored tasks with their
        // files. When a run key is known and OperationService.getInstance returns an instance,
        // that group is cancelled and the service stopped.
        mProgressDialog.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
        // Closing the finish dialog does the same cleanup as cancelling the progress dialog, then
        // ends the activity once the grid is empty, for example after every item was unlocked.
        mTaskFinishDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mRemainTaskBeanList.clear();
                mTaskService.deleteGroupWithFiles(mMediaWriteBucketPath);
                if (runTaskKey != null && OperationService.getInstance() != null) {
                    OperationService.getInstance().cancelTask(runTaskKey);
                    OperationService.getInstance().stopSelf();
                }
                if (mAdapter.getItemCount() < 1) {
                    mActivity.finish();
                }
            }
        });

        mDeleteConfirmDialog = new OperationConfirmDialog(mActivity);
        mDeleteConfirmDialog.setCanceledOnTouchOutside(false);
        mDeleteConfirmDialog.setIcon(R.drawable.icon_dialog_operation_delete);
        mDeleteConfirmDialog.messageView.setText(R.string.dialog_confirm_delete);
        mDeleteConfirmDialog.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDeleteConfirmDialog.dismiss();
                // A selection above 50 items is deleted on a pool thread behind a spinner; 50 or
                // fewer are deleted inline. For example, 51 items go to deleteOnOtherThread and 50
                // do not. Hidden media goes through MediaService, visible media through
                // SystemMediaUtil.
                if (mAdapter.getSelectedCount() > 50) {
                    deleteOnOtherThread();
                } else {
                    if (mFragmentShowType == MediaBean.ShowType.hide) {
                        mMediaService.deleteMediaList(mActivity, mAdapter.getSelectedMedia());
                    } else {
                        SystemMediaUtil.getInstance().deleteMediaList(mActivity, mAdapter.getSelectedMedia());
                    }
                    // 清除ActionMode
                    mActionMode.finish();
                    // 更新数量
                    updateView();
                    Toast.makeText(mActivity, R.string.toast_delete_succeed, Toast.LENGTH_SHORT).show();
                    if (mAdapter.getItemCount() < 1) {
                        mActivity.finish();
                    }
                }
            }
        });
        mDeleteConfirmDialog.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDeleteConfirmDialog.dismiss();
            }
        });

        // Routes key events here so the back key can close the action mode in onKeyDown.
        mDoMoActivity.setKeyEventListener(this);
    }

    @Override
    public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
        // The hide type inflates the menu whose ids are menu_hide_main_operation_*; the visible
        // type inflates the menu_main_operation_* one, matching the cases in onActionItemClicked.
        if (mFragmentShowType == MediaBean.ShowType.hide) {
            mode.getMenuInflater().inflate(R.menu.menu_hide_main_operation, menu);
        } else {
            mode.getMenuInflater().inflate(R.menu.menu_main_operation, menu);
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
        // Each action first checks for a non-empty selection and shows its confirm dialog, or a
        // toast if nothing is selected. Select-all toggles the whole grid and refreshes the title
        // and icon.
        switch (item.getItemId()) {
            case R.id.menu_hide_main_operation_select_all:
            case R.id.menu_main_operation_select_all:
                mAdapter.toggleSelectAll();
                setActionModeTitle(mAdapter.getSelectedCount());
                break;
            case R.id.menu_hide_main_operation_hide:
                if (mAdapter.getSelectedMedia() != null && mAdapter.getSelectedMedia().size() > 0) {
                    mConfirmDialog.show();
                } else {
                    Toast.makeText(mActivity, R.string.toast_media_select_null, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.menu_hide_main_operation_delete:
                if (mAdapter.getSelectedMedia() != null && mAdapter.getSelectedMedia().size() > 0) {
                    mDeleteConfirmDialog.show();
                } else {
                    Toast.makeText(mActivity, R.string.toast_media_select_null, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.menu_main_operation_delete:
                // Visible media can be deleted only when buildSdcardPath gave no separate write
                // path; otherwise a toast refuses the delete.
                if (mMediaReadBucketPath.equals(mMediaWriteBucketPath)) {
                    if (mAdapter.getSelectedMedia() != null && mAdapter.getSelectedMedia().size() >= 1) {
                        mDeleteConfirmDialog.show();
                    } else {
                        Toast.makeText(mActivity, R.string.toast_media_select_null, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mActivity, R.string.toast_media_can_not_delete, Toast.LENGTH_SHORT).show();
                }
                break;
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
        // Runs however the mode ends (back key, menu, or code), clearing the selection and leaving
        // multi-select so the next tap opens details again.
        mActionMode = null;
        if (mAdapter.getMultiSelect()) {
            mAdapter.clearSelection();
            mAdapter.setMultiSelect(false);
            mAdapter.setBucket(null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press, not auto-repeats, closes an open action mode and consumes the
        // event; otherwise false lets the activity handle it.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (mActionMode != null) {
                mActionMode.finish();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Other key events are not handled here.
        return false;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Sets the title to "bucketDisplayName (count)" and picks the select-all icon: the selected
     * variant when the grid is non-empty and the count reaches the item count, else the unselected
     * one. White icons are for the hide menu and black for the visible one. For example, 12 items
     * with 12 selected shows select_all; an empty grid always shows unselect_all. Without an
     * action mode nothing changes.
     */
    private void setActionModeTitle(int selectedCount) {
        if (mActionMode != null) {
            mActionMode.setTitle(mMediaBucket.bucketDisplayName + " (" + selectedCount + ")");
            if (mFragmentShowType == MediaBean.ShowType.hide) {
                if (mAdapter.getItemCount() > 0
                        && selectedCount >= mAdapter.getItemCount()) {
                    mActionMode.getMenu().findItem(R.id.menu_hide_main_operation_select_all).setIcon
                            (R.drawable.menu_white_select_all);
                } else {
                    mActionMode.getMenu().findItem(R.id.menu_hide_main_operation_select_all).setIcon
                            (R.drawable.menu_white_unselect_all);
                }
            } else {
                if (mAdapter.getItemCount() > 0
                        && selectedCount >= mAdapter.getItemCount()) {
                    mActionMode.getMenu().findItem(R.id.menu_main_operation_select_all).setIcon
                            (R.drawable.menu_black_select_all);
                } else {
                    mActionMode.getMenu().findItem(R.id.menu_main_operation_select_all).setIcon
                            (R.drawable.menu_black_unselect_all);
                }
            }
        }
    }

    private void setTitle() {
        mActivity.setTitle(mMediaBucket.bucketDisplayName);
    }

    /**
     * Reloads the bucket. Hidden media uses MediaService with a "####_data" entry holding a raw
     * like clause on the read path prefix; visible media uses SystemMediaUtil with a "_data"
     * prefix pattern. Both filter by bucket name and take the first result. An empty bucket, or
     * any RuntimeException such as get(0) on an empty list, ends the activity.
     */
    private void updateView() {
        try {
            params.clear();
            if (mFragmentShowType == MediaBean.ShowType.hide) {
                params.put("####_data", "_data like \"" + mMediaReadBucketPath + "%\"");
                params.put("bucket_display_name", mMediaBucketName);
                ArrayList<MediaBucketBean> list = mMediaService.queryBuckets(params);
                mMediaBucket = list.get(0);
            } else {
                params.put("_data", mMediaReadBucketPath + "%");
                params.put("bucket_display_name", mMediaBucketName);
                ArrayList<MediaBucketBean> list = SystemMediaUtil.getInstance().queryMediaBuckets(mActivity, params);
                mMediaBucket = list.get(0);
            }
            if (mMediaBucket.media_list == null || mMediaBucket.media_list.size() < 1) {
                mActivity.finish();
            } else
                mAdapter.setBucket(mMediaBucket);
        } catch (RuntimeException e) {
            e.printStackTrace();
            mActivity.finish();
        }
    }

    /**
     * Sums every task's totalSize. A running task adds its finishSize; other states below FAILED
     * count as finished and add finishSize; states at or above FAILED count as failed and add
     * their full totalSize, so failures fill the bar. Example: 100 done of 100 plus 150 running of
     * 300 gives 250/400*100 = 62.5, cast to 62. The result is capped at 100; a null or empty list
     * keeps the previous values.
     */
    private void fixValues(ArrayList<TaskBean> list) {
        if (list != null && list.size() > 0) {
            totalSize = 0;
            finishSize = 0;
            showTotalSize = 100;
            finishCount = 0;
            failedCount = 0;
            totalCount = list.size();
            for (TaskBean item : list) {
                totalSize += item.totalSize;
                if (item.state == TaskBean.STATE_TASKBEAN_ING) {
                    finishSize += item.finishSize;
                } else if (item.state < TaskBean.STATE_TASKBEAN_FAILED) {
                    finishCount += 1;
                    finishSize += item.finishSize;
                } else if (item.state >= TaskBean.STATE_TASKBEAN_FAILED) {
                    failedCount += 1;
                    finishSize += item.totalSize;
                }
            }
            showFinishSize = (int) (finishSize / totalSize * showTotalSize);
            if (showFinishSize > showTotalSize) {
                showFinishSize = showTotalSize;
            }
        }
    }

    /**
     * Acts only while the progress dialog shows. The first key seen becomes runTaskKey and other
     * groups are dropped; the counters are then recomputed and MSG_UPDATE_UI is posted so ui()
     * redraws the dialog.
     */
    private void updateUIByListener(String key, ArrayList<TaskBean> list) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            if (runTaskKey == null) {
                runTaskKey = key;
            } else if (!runTaskKey.equals(key)) {
                return;
            }
            fixValues(list);
            mHandler.sendEmptyMessage(MSG_UPDATE_UI);
        }
    }

    /**
     * Shows the spinner, creating it on first use, runs the delete on the ThreadPoolUtils pool
     * with the adapter's selection read inside the runnable, then posts MSG_DELETE_FINISH so the
     * handler closes the spinner and reloads the grid.
     */
    private void deleteOnOtherThread() {
        if (mDeleteProgressDialog == null) {
            initDeleteProgress();
        }
        if (!mDeleteProgressDialog.isShowing()) {
            mDeleteProgressDialog.show();
        }
        ThreadPoolUtils.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (mFragmentShowType == MediaBean.ShowType.hide) {
                    mMediaService.deleteMediaList(mActivity, mAdapter.getSelectedMedia());
                } else {
                    SystemMediaUtil.getInstance().deleteMediaList(mActivity, mAdapter.getSelectedMedia());
                }
                mHandler.sendEmptyMessage(MSG_DELETE_FINISH);
            }
        });
    }

    /**
     * Not cancelable, so the spinner stays up until MSG_DELETE_FINISH or onStop dismisses it.
     */
    private void initDeleteProgress() {
        if (mDeleteProgressDialog == null) {
            mDeleteProgressDialog = new ProgressDialog(mActivity);
        }
        mDeleteProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDeleteProgressDialog.setTitle(mActivity.getString(R.string.dialog_delete_progress_title));
        mDeleteProgressDialog.setMessage(mActivity.getString(R.string.dialog_delete_progress_text));
        mDeleteProgressDialog.setIndeterminate(false);
        mDeleteProgressDialog.setCancelable(false);
    }

    @Override
    public void onStartTaskList(String groupKey, ArrayList<TaskBean> list) {
        // A new list resets the flag so a later service destroy counts as an interruption.
        allTaskSucceed = false;
        updateUIByListener(groupKey, list);
    }

    @Override
    public void onRunSingleTask(String groupKey, TaskBean currentTask, ArrayList<TaskBean> list) {
        updateUIByListener(groupKey, list);
    }

    @Override
    public void onFinishSingleTask(String groupKey, TaskBean currentTask, ArrayList<TaskBean> list) {
        updateUIByListener(groupKey, list);
        // The finished task rides in msg.obj so ui() can pop it from the pending list and update
        // or remove its grid item.
        Message msg = Message.obtain();
        msg.what = MSG_FINISH_SINGLE_TASK;
        msg.obj = currentTask;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onFinishTaskList(String groupKey, int taskListState, ArrayList<TaskBean> list) {
        // Lists of other groups are not this bucket's result and are left alone.
        if (!list.get(0).groupKey.equals(mMediaWriteBucketPath)) {
            return;
        }
        mFinishState = taskListState;
        // A list that did not fail counts as success, matching the task states in fixValues.
        allTaskSucceed = (mFinishState < TaskBean.STATE_TASKBEAN_FAILED);
        updateUIByListener(groupKey, list);
        // Full success empties the pending list so the next startOperation builds tasks from the
        // current selection.
        if (allTaskSucceed && list != null && list.size() > 0) {
            mRemainTaskBeanList.clear();
        } else if (!allTaskSucceed) {
        }
        // The finish dialog is only raised while progress is shown; after a cancel the dialog is
        // already dismissed and no message is posted.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mHandler.sendEmptyMessage(MSG_FINISH_TASK_LIST);
        }
    }

    @Override
    public void onServiceDestroy() {
        // The service ending while progress shows and before a successful list is reported as an
        // unlock interruption.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            if (!allTaskSucceed) {
                mHandler.sendEmptyMessage(MSG_SERVICE_DESTROY);
            }
        }
    }

    /**
     * Reloads this bucket's stored tasks by write path. Tasks not yet run or failed are queued
     * again, and their items are selected and moved to the top.
     */
    private void checkRemainTask() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("group_key", mMediaWriteBucketPath);
        ArrayList<TaskBean> list = mTaskService.queryTasks(params);
        mRemainTaskBeanList.clear();
        if (list != null && list.size() > 0) {
            for (TaskBean item : list) {
                // 未执行或执行失败的任务需要重新执行
                if (item.state == TaskBean.STATE_TASKBEAN_ING || item.state >= TaskBean.STATE_TASKBEAN_FAILED) {
                    mRemainTaskBeanList.add(item);
                    // Each stored task carries its MediaBean in tag; that bean's id marks the grid
                    // item selected before all selected items move to the top.
                    MediaBean tempMedia = (MediaBean) item.tag;
                    mAdapter.setItemSelected(tempMedia.id, true);
                }
            }
            mAdapter.moveSelectedToTop();
        }
        // With nothing pending, the group's stored tasks are deleted through deleteTasksByGroup.
        // Otherwise the title shows the pending count. If getInstance returns null, a reused
        // dialog asks whether to retry: yes runs startOperation, no clears the list and deletes
        // the group with its files. If an instance exists, the progress dialog is shown again.
        if (mRemainTaskBeanList.size() < 1) {
            mTaskService.deleteTasksByGroup(mMediaWriteBucketPath);
        } else {
            setActionModeTitle(mRemainTaskBeanList.size());
            if (OperationService.getInstance() == null) {
                if (mRemainTipDialog == null) {
                    mRemainTipDialog = new OperationConfirmDialog(mActivity);
                    mRemainTipDialog.setIconVisible(false);
                    mRemainTipDialog.messageView.setText(R.string.dialog_unlock_failed_last);
                    mRemainTipDialog.confirmButton.setText(R.string.dialog_button_yes);
                    mRemainTipDialog.cancelButton.setText(R.string.dialog_button_no);
                    mRemainTipDialog.confirmButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mRemainTipDialog.dismiss();
                            startOperation();
                        }
                    });
                    mRemainTipDialog.cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mRemainTaskBeanList.clear();
                            mTaskService.deleteGroupWithFiles(mMediaWriteBucketPath);
                            mRemainTipDialog.dismiss();
                        }
                    });
                }
                mRemainTipDialog.show();
            } else if (mProgressDialog != null && !mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        }
    }

    /**
     * With pending tasks, shows progress and either starts OperationService with the write path as
     * group key or hands the list to the existing instance. With only a selection, it clears
     * runTaskKey, moves the selected items to the top and posts MSG_DELAYED_SCROLL after 100 ms,
     * where the tasks are built. With neither, a toast asks for a selection.
     */
    private void startOperation() {
        if (mRemainTaskBeanList.size() > 0) {
            mProgressDialog.show();
            if (OperationService.getInstance() == null) {
                Intent intent = new Intent(mActivity, OperationService.class);
                intent.putExtra("intent_group_key", mMediaWriteBucketPath);
                mActivity.startService(intent);
            } else {
                OperationService.getInstance().addTaskList(mRemainTaskBeanList);
            }
        } else if (mAdapter.getSelectedCount() > 0) {
            runTaskKey = null;
            mAdapter.moveSelectedToTop();
            mHandler.sendEmptyMessageDelayed(MSG_DELAYED_SCROLL, 100);
        } else {
            Toast.makeText(mActivity, R.string.toast_media_select_null, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Progress callbacks reach this fragment only while it is resumed; onStart rebuilds the
        // pending state from stored tasks through checkRemainTask.
        TaskListenerManager.getInstance().addListener(this);
        mDoMoActivity.hideShadow();
    }

    @Override
    public void onStart() {
        super.onStart();
        // updateView runs first so the adapter holds the bucket before checkRemainTask selects and
        // moves items. Finishing an action mode left open clears its selection through
        // onDestroyActionMode.
        updateView();
        setTitle();
        if (mFragmentShowType == MediaBean.ShowType.hide) {
            checkRemainTask();
        }
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        TaskListenerManager.getInstance().removeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Queued scroll and task messages are dropped and the progress, finish and delete dialogs
        // are closed while the fragment is stopped.
        mHandler.removeMessages(MSG_DELAYED_SCROLL);
        mHandler.removeMessages(MSG_FINISH_SINGLE_TASK);
        mHandler.removeMessages(MSG_FINISH_TASK_LIST);
        mHandler.removeMessages(MSG_SERVICE_DESTROY);
        mHandler.removeMessages(MSG_UPDATE_UI);
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (mTaskFinishDialog != null && mTaskFinishDialog.isShowing()) {
            mTaskFinishDialog.dismiss();
        }
        if (mDeleteProgressDialog != null && mDeleteProgressDialog.isShowing()) {
            mDeleteProgressDialog.dismiss();
        }
    }

    @Override
    public void ui(int what, Message msg) {
        switch (msg.what) {
            case MSG_DELAYED_SCROLL:
                // The selected items were moved to the top, so scrolling to position 0 brings them
                // into view. Each selected media then becomes one TaskBean grouped by the write
                // path. The service is started or fed only if insertTasks returns true.
                mRecyclerview.smoothScrollToPosition(0);
                // 遍历所有要遍历的文件，添加到任务列表中
                for (MediaBean item : mAdapter.getSelectedMedia()) {
                    TaskBean task = TaskBean.createFromMedia(mActivity, item, mMediaWriteBucketPath);
                    mRemainTaskBeanList.add(task);
                }
                // 保存任务后交给服务执行
                if (mTaskService.insertTasks(mRemainTaskBeanList)) {
                    mProgressDialog.show();
                    if (OperationService.getInstance() == null) {
                        Intent intent = new Intent(mActivity, OperationService.class);
                        intent.putExtra("intent_group_key", mMediaWriteBucketPath);
                        mActivity.startService(intent);
                    } else {
                        OperationService.getInstance().addTaskList(mRemainTaskBeanList);
                    }
                }
                break;

            case MSG_FINISH_SINGLE_TASK:
                TaskBean taskBean = (TaskBean) msg.obj;
                // 只比较列表中的第一个任务
                Iterator<TaskBean> iterator = mRemainTaskBeanList.iterator();
                // Only the head is compared, so a finished task that is not first in the list
                // stays in it.
                if (iterator.hasNext() && iterator.next().key.equals(taskBean.key)) {
                    iterator.remove();
                }
                setActionModeTitle(mRemainTaskBeanList.size());
                // A completed task removes the item from the grid at once. A kept source or an
                // existing target only shows a toast naming the source path.
                if (taskBean.state == TaskBean.STATE_TASKBEAN_COMPLETED) {
                    // 单个任务执行成功后，立即移除列表中的条目
                    MediaBean tempMedia = (MediaBean) taskBean.tag;
                    mAdapter.removeItem(tempMedia.id);
                } else if (taskBean.state == TaskBean.STATE_TASKBEAN_WARN_DELETE_SOURCE) {
                    String warn = getResources().getString(R.string.toast_warn_can_not_delete_source);
                    Toast.makeText(mActivity, String.format(warn, taskBean.sourcePath), Toast.LENGTH_SHORT).show();
                } else if (taskBean.state == TaskBean.STATE_TASKBEAN_FAILED_TARGET_EXISTS) {
                    String warn = getResources().getString(R.string.toast_item_failed_target_exists);
                    Toast.makeText(mActivity, String.format(warn, taskBean.sourcePath), Toast.LENGTH_SHORT).show();
                }
                break;

            case MSG_FINISH_TASK_LIST:
                // mFinishState chooses the finish dialog; only the completed and
                // delete-source-warning states may end the action mode.
                mProgressDialog.dismiss();
                // Success ends the action mode only when nothing is left selected. The known
                // failures show their own error string, and any other state shows the generic
                // unlock failure.
                if (mFinishState == TaskBean.STATE_TASKBEAN_COMPLETED) {
                    mTaskFinishDialog.showSuccess();
                    if (mActionMode != null && mAdapter.getSelectedCount() < 1) {
                        mActionMode.finish();
                    }
                } else if (mFinishState == TaskBean.STATE_TASKBEAN_WARN_DELETE_SOURCE) {
                    mTaskFinishDialog.showMessageAndExit(true, R.string.dialog_warn_can_not_delete_source);
                    if (mActionMode != null && mAdapter.getSelectedCount() < 1) {
                        mActionMode.finish();
                    }
                } else if (mFinishState == TaskBean.STATE_TASKBEAN_FAILED_TARGET_EXISTS) {
                    mTaskFinishDialog.showError(R.string.dialog_failed_target_exists);
                } else if (mFinishState == TaskBean.STATE_TASKBEAN_FAILED_NOT_ENOUGH_SPACE) {
                    mTaskFinishDialog.showError(R.string.dialog_failed_not_enough_space);
                } else if (mFinishState == TaskBean.STATE_TASKBEAN_FAILED_SOURCE_NOT_FOUND) {
                    mTaskFinishDialog.showError(R.string.dialog_failed_source_not_found);
                } else {
                    // 任务没执行成功，在此弹出提示
                    mTaskFinishDialog.showError(R.string.dialog_unlock_failed_single);
                }
                break;

            case MSG_SERVICE_DESTROY:
                // Shown only when onServiceDestroy saw no successful finish while progress was
                // visible.
                mProgressDialog.dismiss();
                mTaskFinishDialog.showError(R.string.dialog_unlock_failed_interrupt);
                break;

            case MSG_UPDATE_UI:
                // Example: 3 finished, 1 failed of 10 with showFinishSize 62 gives "4/10" and
                // "62%" on a bar whose maximum is 100.
                mProgressDialog.progressBar.setMax(showTotalSize);
                mProgressDialog.progressBar.setProgress(showFinishSize);
                mProgressDialog.countView.setText((finishCount + failedCount) + "/" + totalCount);
                mProgressDialog.percentView.setText(showFinishSize + "%");
                break;

            case MSG_DELETE_FINISH:
                // The spinner may already be closed by onStop, hence the check.
                if (mDeleteProgressDialog != null && mDeleteProgressDialog.isShowing()) {
                    mDeleteProgressDialog.dismiss();
                }
                // 清除ActionMode
                // onStart may already have ended it while the delete ran.
                if (mActionMode != null) {
                    mActionMode.finish();
                }
                // 更新数量
                updateView();
                Toast.makeText(mActivity, R.string.toast_delete_succeed, Toast.LENGTH_SHORT).show();
                if (mAdapter.getItemCount() < 1) {
                    mActivity.finish();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}

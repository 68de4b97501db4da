/*
 * Lists the buckets of hidden media and runs one hide operation at a time for a media item and its
 * file, showing progress and a result dialog. A tap on a bucket opens AgentActivity on that
 * bucket, and each resume refreshes the list and tidies stored tasks. startOperation(MediaBean,
 * File) saves a task through TaskService and hands it to OperationService. Progress comes back
 * through the TaskListener callbacks, which work out the figures and post messages to the handler,
 * and only the handler changes dialogs and views. The callbacks share mRemainTaskBeanList,
 * runTaskKey and the progress counters. They arrive only between onResume and onPause, when the
 * fragment is registered.
 */
package com.evrarel.hidephotos.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrarel.frame.DoMoFragment;
import com.evrarel.hidephotos.R;
import com.evrarel.hidephotos.activity.AgentActivity;
import com.evrarel.hidephotos.adapter.MainFragmentAdapter;
import com.evrarel.hidephotos.bean.MediaBean;
import com.evrarel.hidephotos.bean.MediaBucketBean;
import com.evrarel.hidephotos.bean.TaskBean;
import com.evrarel.hidephotos.custom.ProgressDialog;
import com.evrarel.hidephotos.custom.TaskFinishDialog;
import com.evrarel.hidephotos.database.service.MediaService;
import com.evrarel.hidephotos.database.service.TaskService;
import com.evrarel.hidephotos.listener.TaskListener;
import com.evrarel.hidephotos.listener.TaskListenerManager;
import com.evrarel.hidephotos.service.OperationService;
import com.evrarel.hidephotos.utils.SystemMediaUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class HideMainFragment extends DoMoFragment implements TaskListener {

    private RecyclerView mRecyclerview;
    private MainFragmentAdapter mAdapter;
    private View mNothingLayout;

    /**
     * Nothing in this class reassigns it, so updateView always reads MediaService and taps pass
     * the hide type on.
     */
    private MediaBean.ShowType mFragmentShowType = MediaBean.ShowType.hide;

    private MediaService mMediaService = new MediaService();
    private TaskService mTaskService = new TaskService();

    /**
     * updateView replaces this list with a new object, so the adapter must be handed the new
     * reference each time.
     */
    private ArrayList<MediaBucketBean> mMediaBucketList = new ArrayList<MediaBucketBean>();

    private ProgressDialog mProgressDialog;
    private TaskFinishDialog mTaskFinishDialog;

    /**
     * Set by startOperation(MediaBean, File). Its bucketPath is the group key used to build tasks,
     * start the service, filter onFinishTaskList and clean up in both dialog listeners.
     */
    private MediaBean mTempHideMedia;
    private File mTempHideMediaFile;

    /**
     * Written by fixValues from the listener callbacks and read by the MSG_UPDATE_UI case.
     */
    private int finishCount, failedCount, totalCount, showFinishSize, showTotalSize;
    private float finishSize, totalSize;

    private int mFinishState;

    /**
     * Group key of the run the progress dialog follows. The first callback after a reset adopts
     * its key, and callbacks for other keys are then ignored.
     */
    private String runTaskKey;

    /**
     * Listener callbacks post these codes, so dialogs and views are changed only inside
     * handleMessage.
     */
    private static final int MSG_UPDATE_LIST_VIEW = 0;
    private static final int MSG_FINISH_SINGLE_TASK = 1;
    private static final int MSG_FINISH_TASK_LIST = 2;
    private static final int MSG_SERVICE_DESTROY = 3;
    private static final int MSG_UPDATE_UI = 4;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_LIST_VIEW:
                    // Because updateView swaps in a new list object, an existing adapter must get
                    // it through setBuckets.
                    if (mAdapter == null) {
                        mAdapter = new MainFragmentAdapter(HideMainFragment.this, mMediaBucketList);
                        mRecyclerview.setAdapter(mAdapter);
                    } else {
                        mAdapter.setBuckets(mMediaBucketList);
                    }
                    // The placeholder layout replaces the list when there are no buckets.
                    if(mMediaBucketList == null || mMediaBucketList.size() < 1) {
                        mNothingLayout.setVisibility(View.VISIBLE);
                    } else {
                        mNothingLayout.setVisibility(View.GONE);
                    }
                    break;
                case MSG_FINISH_SINGLE_TASK:
                    TaskBean task = (TaskBean) msg.obj;
                    // Only the first remaining task is compared against the finished one
                    Iterator<TaskBean> iterator = mRemainTaskBeanList.iterator();
                    if (iterator.hasNext()) {
                        TaskBean firstTask = iterator.next();
                        if (firstTask.key.equals(task.key)) {
                            iterator.remove();
                        }
                    }
                    break;
                // Success and a kept source refresh the list. The known failures get specific
                // messages, and every other state gets the generic one.
                case MSG_FINISH_TASK_LIST:
                    mProgressDialog.dismiss();
                    if (mFinishState == TaskBean.STATE_TASKBEAN_COMPLETED) {
                        mTaskFinishDialog.showBackupResult(false);
                        updateView();
                    } else if (mFinishState == TaskBean.STATE_TASKBEAN_WARN_DELETE_SOURCE) {
                        mTaskFinishDialog.showSuccessAndExit(true, R.string.dialog_warn_can_not_delete_source);
                        updateView();
                    } else if (mFinishState == TaskBean.STATE_TASKBEAN_FAILED_TARGET_EXISTS) {
                        mTaskFinishDialog.showFailure(R.string.dialog_failed_target_exists);
                    } else if (mFinishState == TaskBean.STATE_TASKBEAN_FAILED_NOT_ENOUGH_SPACE) {
                        mTaskFinishDialog.showFailure(R.string.dialog_failed_not_enough_space);
                    } else if (mFinishState == TaskBean.STATE_TASKBEAN_FAILED_SOURCE_NOT_FOUND) {
                        mTaskFinishDialog.showFailure(R.string.dialog_failed_source_not_found);
                    } else {
                        mTaskFinishDialog.showFailure(R.string.dialog_lock_failed_some);
                    }
                    break;
                // Posted only when the service stops while the progress dialog is open and the
                // last list did not succeed.
                case MSG_SERVICE_DESTROY:
                    mProgressDialog.dismiss();
                    mTaskFinishDialog.showFailure(R.string.dialog_lock_failed_interrupt);
                    break;
                case MSG_UPDATE_UI:
                    // Max is 100 after fixValues, so the bar value and the percent text are the
                    // same number.
                    mProgressDialog.progressBar.setMax(showTotalSize);
                    mProgressDialog.progressBar.setProgress(showFinishSize);
                    // The sum is an int addition before the text is joined, so 2 finished and 1
                    // failed of 5 shows "3/5".
                    mProgressDialog.countView.setText(finishCount + failedCount +"/" + totalCount);
                    mProgressDialog.percentView.setText(showFinishSize +"%");
                    break;
            }
        }
    };

    /**
     * Tasks queued here whose finish has not been seen. If it is not empty, startOperation resends
     * these tasks instead of building a new one.
     */
    private ArrayList<TaskBean> mRemainTaskBeanList = new ArrayList<TaskBean>();

    /**
     * When set to false, the next onResume skips checkRemainTask once and sets it back to true.
     */
    public boolean needToCheckRemainTask = true;

    @Override
    public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main, null);

        mRecyclerview = (RecyclerView) rootView.findViewById(R.id.fragment_main_recyclerview);
        mNothingLayout = rootView.findViewById(R.id.fragment_main_nothing_layout);

        setTitle();

        mRecyclerview.setLayoutManager(new LinearLayoutManager(mActivity));
        mRecyclerview.setOverScrollMode(View.OVER_SCROLL_NEVER);

        mAdapter = new MainFragmentAdapter(this, mMediaBucketList);
        mRecyclerview.setAdapter(mAdapter);

        // The child's adapter position indexes mMediaBucketList. The extras pick fragment 2 in
        // AgentActivity with the hide theme and pass the bucket path, name and show type.
        mAdapter.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = mRecyclerview.getChildAdapterPosition(v);

                Intent intent = new Intent(mActivity, AgentActivity.class);
                intent.putExtra("extra_fragment", 2);
                intent.putExtra("extra_activity_theme", R.style.CustomHideTheme);
                intent.putExtra("params_media_bucket_path", mMediaBucketList.get(position).path);
                intent.putExtra("params_media_bucket_name", mMediaBucketList.get(position).bucketDisplayName);
                intent.putExtra("params_show_type", mFragmentShowType);
                startActivity(intent);
            }
        });
    }

    private void setTitle() {
       mActivity.setTitle(R.string.hide_main_title);
    }

    /**
     * Cleans up the stored tasks on every resume. Done tasks are deleted. For pending or failed
     * tasks, a missing source means the target file and the task row are removed. If
     * the source still exists, that task's media is used to reopen its bucket.
     */
    private void checkRemainTask() {
        // Overwritten by each surviving task, so the last one in query order decides which bucket
        // opens.
        MediaBean hideMedia = null;
        ArrayList<TaskBean> taskBeanList = mTaskService.queryTasks(null);
        if(taskBeanList != null && taskBeanList.size() > 0) {
            for(Iterator<TaskBean> it = taskBeanList.iterator(); it.hasNext();) {
                TaskBean taskBean = it.next();
                if(taskBean.state != TaskBean.STATE_TASKBEAN_ING && taskBean.state < TaskBean.STATE_TASKBEAN_FAILED) {
                    mTaskService.deleteTask(taskBean);
                } else {
                    File file = new File(taskBean.sourcePath);
                    if(!file.exists()) {
                        file = new File(taskBean.targetPath);
                        mTaskService.deleteTask(taskBean);
                        if(file.exists()) {
                            file.delete();
                        }
                    } else {
                        hideMedia = (MediaBean)taskBean.tag;
                    }
                }
            }
        }

        // The media's show type picks the screen: hide opens fragment 2 with the hide theme, and
        // any other type opens fragment 5 with the pick theme.
        if (hideMedia != null) {
            if (hideMedia.showType == MediaBean.ShowType.hide) {
                Intent intent = new Intent(mActivity, AgentActivity.class);
                intent.putExtra("extra_fragment", 2);
                intent.putExtra("extra_activity_theme", R.style.CustomHideTheme);
                intent.putExtra("params_media_bucket_path", hideMedia.bucketPath);
                intent.putExtra("params_media_bucket_name", hideMedia.bucketDisplayName);
                intent.putExtra("params_show_type", hideMedia.showType);
                startActivity(intent);
            } else {
                Intent intent = new Intent(mActivity, AgentActivity.class);
                intent.putExtra("extra_fragment", 5);
                intent.putExtra("extra_activity_theme", R.style.CustomHidePickTheme);
                intent.putExtra("params_media_bucket_path", hideMedia.bucketPath);
                intent.putExtra("params_media_bucket_name", hideMedia.bucketDisplayName);
                intent.putExtra("params_show_type", hideMedia.showType);
                startActivity(intent);
            }
        }
    }

    /**
     * Sums the tasks into dialog progress, scaled so showTotalSize is 100. Pending tasks add the
     * bytes done so far. Finished tasks add their finishSize. Failed tasks add their whole
     * totalSize, so failures still move the bar. Example: a finished task of 100 and a pending
     * task with 50 of 100 done gives 150/200*100 = 75. A null or empty list leaves the previous
     * values untouched.
     */
    private void fixValues(ArrayList<TaskBean> taskBeanList) {
        // The counters are reset on each call because the list passed in is the whole group, not a
        // change.
        if (taskBeanList != null && taskBeanList.size() > 0) {
            totalSize = 0; finishSize = 0; showTotalSize = 100; finishCount = 0; failedCount = 0;
            totalCount = taskBeanList.size();
            for (Iterator<TaskBean> iterator = taskBeanList.iterator(); iterator.hasNext();) {
                TaskBean task = iterator.next();
                totalSize += task.totalSize;
                if (task.state == TaskBean.STATE_TASKBEAN_ING) {
                    finishSize += task.finishSize;
                } else if (task.state < TaskBean.STATE_TASKBEAN_FAILED) {
                    finishCount++;
                    finishSize += task.finishSize;
                } else if (task.state >= TaskBean.STATE_TASKBEAN_FAILED) {
                    failedCount++;
                    finishSize += task.totalSize;
                }
            }
            // Both sizes are floats, so the ratio is not truncated. The int cast floors the
            // result, so 2 of 3 gives 66.
            showFinishSize = (int) ((finishSize / totalSize) * showTotalSize);
            // Caps the percent at 100, for example when the counted bytes exceed the total because
            // failed tasks add their whole size.
            if (showFinishSize > showTotalSize) {
                showFinishSize = showTotalSize;
            }
        }
    }

    private void initTaskRunView() {
        // Both dialogs are built once. startOperation(MediaBean, File) calls this only while
        // mProgressDialog is null.
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.titleView.setText(R.string.dialog_lock_running_title);
        mProgressDialog.cancelButton.setText(R.string.dialog_unlock_cancel);

        // Touching outside cannot close the running dialog, so the cancel button is the only way
        // to abort.
        mProgressDialog.setCanceledOnTouchOutside(false);
        // Cancel forgets pending tasks, deletes the group keyed by the bucket path through
        // TaskService, then cancels the tracked run and stops the service if it is running.
        mProgressDialog.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRemainTaskBeanList.clear();
                mTaskService.deleteGroupWithFiles(mTempHideMedia.bucketPath);
                if (runTaskKey != null && OperationService.getInstance() != null) {
                    OperationService.getInstance().cancelTask(runTaskKey);
                    OperationService.getInstance().stopSelf();
                }
                mProgressDialog.dismiss();
            }
        });

        mTaskFinishDialog = new TaskFinishDialog(mActivity);
        // Runs after every close of the result dialog, including the dismiss in onStop, and does
        // the same group cleanup as the cancel button.
        mTaskFinishDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mRemainTaskBeanList.clear();
                mTaskService.deleteGroupWithFiles(mTempHideMedia.bucketPath);
                if (runTaskKey != null && OperationService.getInstance() != null) {
                    OperationService.getInstance().cancelTask(runTaskKey);
                    OperationService.getInstance().stopSelf();
                }
            }
        });
    }

    private void startOperation() {
        // Leftover tasks are resent: a running service gets them directly, otherwise a new service
        // is started with only the group key.
        if (mRemainTaskBeanList.size() > 0) { //遗留任务
            mProgressDialog.show();
            if (OperationService.getInstance() == null) {
                Intent intent = new Intent(mActivity, OperationService.class);
                intent.putExtra("intent_group_key", mTempHideMedia.bucketPath);
                mActivity.startService(intent);
            } else {
                OperationService.getInstance().addTaskList(mRemainTaskBeanList);
            }
        } else {
            // Cleared so that the first callback of the new run sets the key again.
            runTaskKey = null;
            TaskBean task = TaskBean.createFromMedia(mActivity, mTempHideMedia, mTempHideMedia.bucketPath);
            // The task's source becomes the absolute path of the given file, whatever
            // createFromMedia set.
            task.sourcePath = mTempHideMediaFile.getAbsolutePath();
            mRemainTaskBeanList.add(task);

            // The dialog and service start only if the insert succeeds. If it fails, the task is
            // dropped, so the next call builds a task for its own media.
            boolean success = mTaskService.insertTasks(mRemainTaskBeanList);
            if (success) {
                mProgressDialog.show();
                if (OperationService.getInstance() == null) {
                    Intent intent = new Intent(mActivity, OperationService.class);
                    intent.putExtra("intent_group_key", mTempHideMedia.bucketPath);
                    mActivity.startService(intent);
                } else {
                    OperationService.getInstance().addTaskList(mRemainTaskBeanList);
                }
            } else {
                mRemainTaskBeanList.clear();
            }
        }
    }

    private void updateUIByListener(String runGroupKey, ArrayList<TaskBean> taskBeanList) {
        // Callbacks are ignored unless the progress dialog is open, so nothing is computed after
        // cancel or onStop.
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            return;
        }
        if (runTaskKey == null) {
            runTaskKey = runGroupKey;
        } else if (!runTaskKey.equals(runGroupKey)) {
            return;
        }
        fixValues(taskBeanList);
        handler.sendEmptyMessage(MSG_UPDATE_UI);
    }

    @Override
    public void onServiceDestroy() {
        // Stays silent once onFinishTaskList has marked the list as succeeded, so a normal service
        // stop after success reports nothing.
        if (mProgressDialog != null && mProgressDialog.isShowing() && !allTaskSucceed) {
            handler.sendEmptyMessage(MSG_SERVICE_DESTROY);
        }
    }

    @Override
    public void onRunSingleTask(String runGroupKey, TaskBean task, ArrayList<TaskBean> taskBeanList) {
        updateUIByListener(runGroupKey, taskBeanList);
    }

    @Override
    public void onFinishSingleTask(String finishGroupKey, TaskBean task, ArrayList<TaskBean> taskBeanList) {
        // Progress is updated first. The finished task is then posted so the handler removes it
        // from mRemainTaskBeanList.
        updateUIByListener(finishGroupKey, taskBeanList);
        Message msg = Message.obtain();
        msg.what = MSG_FINISH_SINGLE_TASK;
        msg.obj = task;
        handler.sendMessage(msg);
    }

    /**
     * Reset by onStartTaskList and set by onFinishTaskList for this fragment's group.
     */
    private boolean allTaskSucceed = false;

    @Override
    public void onStartTaskList(String runGroupKey, ArrayList<TaskBean> taskBeanList) {
        allTaskSucceed = false;
        updateUIByListener(runGroupKey, taskBeanList);
    }

    @Override
    public void onFinishTaskList(String finishGroupKey, int finishState, ArrayList<TaskBean> taskBeanList) {
        // Lists of other groups are not this fragment's result and are left alone.
        if (mTempHideMedia == null || !taskBeanList.get(0).groupKey.equals(mTempHideMedia.bucketPath)) {
            return;
        }
        mFinishState = finishState;
        // A list that did not fail counts as success. onServiceDestroy then stays silent.
        allTaskSucceed = finishState < TaskBean.STATE_TASKBEAN_FAILED;
        // Progress is updated before the finish message, so the bar shows the final values when
        // the result dialog opens.
        updateUIByListener(finishGroupKey, taskBeanList);
        // On success the leftover list is emptied, so the next startOperation builds a new task.
        if(allTaskSucceed && taskBeanList != null && taskBeanList.size() > 0) {
            mRemainTaskBeanList.clear();
        } else if(!allTaskSucceed) {

        }
        // The result dialog shows only while the progress dialog is still open, so a cancelled or
        // stopped run gets none.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            handler.sendEmptyMessage(MSG_FINISH_TASK_LIST);
        }
    }

	@Override
	public void onStop() {
		super.onStop();
		// Drops any queued messages so none reach the views after the fragment stops.
		handler.removeMessages(MSG_UPDATE_LIST_VIEW);
		handler.removeMessages(MSG_FINISH_SINGLE_TASK);
		handler.removeMessages(MSG_FINISH_TASK_LIST);
        handler.removeMessages(MSG_SERVICE_DESTROY);
        handler.removeMessages(MSG_UPDATE_UI);
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
        // Dismissing the result dialog triggers its dismiss listener, which runs the group
        // cleanup.
        if (mTaskFinishDialog != null && mTaskFinishDialog.isShowing()) {
            mTaskFinishDialog.dismiss();
        }
	}

	@Override
	public void ui(int what, Message msg) {
	}

	@Override
	public void onResume() {
		super.onResume();
        // Registered here and removed in onPause, so progress callbacks sent while the fragment is
        // paused are not received.
        TaskListenerManager.getInstance().addListener(this);
		mDoMoActivity.hideShadow();
		// The bucket list is refreshed before the stored tasks are checked.
		updateView();
		if(needToCheckRemainTask) {
            checkRemainTask();
        } else {
            needToCheckRemainTask = true;
        }
	}

    @Override
    public void onPause() {
        super.onPause();
        TaskListenerManager.getInstance().removeListener(this);
    }

    /**
	 * 方法描述：开始操作相册
	 */
	public void startOperation(MediaBean mediaBean, File tempFile) {
		// These must be set before initTaskRunView, because its dialog listeners read
		// mTempHideMedia.bucketPath.
		mTempHideMedia = mediaBean;
		mTempHideMediaFile = tempFile;

		if(mProgressDialog == null) {
			initTaskRunView();
		}
		startOperation();
	}

	/**
	 * 方法描述：更新相册列表
	 */
	public void updateView() {
		if (mMediaBucketList != null) {
			mMediaBucketList.clear();
		}
		// Hide type reads buckets from MediaService, and any other type reads them from
		// SystemMediaUtil.
		if(mFragmentShowType == MediaBean.ShowType.hide) {
			mMediaBucketList = mMediaService.queryBuckets(null);
		} else {
			mMediaBucketList = SystemMediaUtil.getInstance().queryMediaBuckets(mActivity, null);
		}
		// The adapter update is posted, so it runs inside handleMessage rather than in this call.
		handler.sendEmptyMessage(MSG_UPDATE_LIST_VIEW);
	}

}

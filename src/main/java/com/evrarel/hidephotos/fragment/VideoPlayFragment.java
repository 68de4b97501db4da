/*
 * Plays one video described by a MediaBean passed in the fragment arguments. For hidden items it
 * reads the path RI.getInternalFilePath builds from fileEncrypt, and for visible ones it reads the
 * bean's data path. init wires the views and starts playback. onStart launches a pool-thread loop
 * that, every 500 ms while playing, posts seek bar and time label updates to the main thread, and
 * onStop ends that loop and pauses. Tapping the video toggles the title and control bars together,
 * the control button switches between pause and play, and releasing the seek bar seeks to its
 * progress.
 */
package com.evrarel.hidephotos.fragment;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.evrarel.frame.DoMoFragment;
import com.evrarel.hidephotos.R;
import com.evrarel.hidephotos.basic.RI;
import com.evrarel.hidephotos.bean.MediaBean;
import com.evrarel.hidephotos.utils.ThreadPoolUtils;

import java.io.File;

public class VideoPlayFragment extends DoMoFragment {
	
	/**
	 * The caller must store a Serializable MediaBean under this argument key, because init reads
	 * it without a null check.
	 */
	public static final String PARAMS_VIDEO_MEDIA_BEAN = "params_video_media_bean";
	
	private MediaBean mediaBean;
	private File file = null;
	
	private View playLayout;
	private VideoView mVideoView;
	private View mTitleLayout;
	private ImageView mTitleBack;
	private TextView mTitleText;
	private View mControlLayout;
	private ImageView mControlButton;
	private SeekBar mControlSeek;
	private TextView mControlCurrentTime;
	private TextView mControlTotalTime;
	
	/**
	 * Cleared in onStop to end the polling loop that onStart starts.
	 */
	private volatile boolean continueRun = true;
	private Handler mHandler = new Handler();
	
	@Override
	public void ui(int what, Message msg) {
		
	}
	
	@Override
	public void init(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_video_play, null);
		
		playLayout = rootView.findViewById(R.id.fragment_video_play_layout);
		mVideoView = (VideoView) rootView.findViewById(R.id.fragment_video_play_video);
		mTitleLayout = rootView.findViewById(R.id.fragment_video_play_title_layout);
		mTitleBack = (ImageView) rootView.findViewById(R.id.fragment_video_play_title_back);
		mTitleText = (TextView) rootView.findViewById(R.id.fragment_video_play_title_text);
		mControlLayout = rootView.findViewById(R.id.fragment_video_play_control_layout);
		mControlButton = (ImageView) rootView.findViewById(R.id.fragment_video_play_control_button);
		mControlSeek = (SeekBar) rootView.findViewById(R.id.fragment_video_play_control_seek);
		mControlCurrentTime = (TextView) rootView.findViewById(R.id.fragment_video_play_control_current_time);
		mControlTotalTime = (TextView) rootView.findViewById(R.id.fragment_video_play_control_total_time);
		
		mDoMoActivity.hideActionBar();
		
		mediaBean = (MediaBean) getArguments().getSerializable(PARAMS_VIDEO_MEDIA_BEAN);
		mTitleText.setText(mediaBean.displayName);
		
		playLayout.setOnClickListener(this);
		mTitleBack.setOnClickListener(this);
		mControlButton.setOnClickListener(this);
		mControlSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Seek bar max and progress are both in milliseconds, set by the poller from
				// getDuration and getCurrentPosition. A bar with max 90000 released at 45000
				// therefore seeks to the 45 second mark.
				if (mVideoView != null) {
					mVideoView.seekTo(seekBar.getProgress());
				}
				
				// The total label is filled once, by whichever of this listener or the poller
				// first finds it empty.
				if (TextUtils.isEmpty(mControlTotalTime.getText())) {
					mControlTotalTime.setText(RI.formatDuration(mVideoView.getDuration()));
				}
				mControlCurrentTime.setText(RI.formatDuration(mVideoView.getCurrentPosition()));
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				
			}
		});
		
		if (mediaBean.showType == MediaBean.ShowType.hide) {
			file = new File(RI.getInternalFilePath(mActivity, mediaBean.fileEncrypt));
		} else if (mediaBean.showType == MediaBean.ShowType.visible) {
			file = new File(mediaBean.data);
		}
		mVideoView.setVideoPath(file.getAbsolutePath());
		mVideoView.start();
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// On completion the player rewinds to 0 and shows the play icon, so the next
				// button tap restarts from the beginning.
				mVideoView.seekTo(0);
				mControlSeek.setProgress(0);
				mControlCurrentTime.setText(RI.formatDuration(mVideoView.getCurrentPosition()));
				mControlButton.setImageResource(R.drawable.icon_video_play);
			}
		});
		mControlSeek.setProgress(0);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The poller runs on a pool thread and posts every view update through mHandler, which was
		// created with the fragment on the main thread. onStop ends it, so each return restarts it.
		continueRun = true;
		ThreadPoolUtils.getInstance().execute(updateSeekRun);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fragment_video_play_layout:
			// The title bar's visibility stands for both bars, which keeps them shown or hidden
			// together.
			if (mTitleLayout.getVisibility() == View.VISIBLE) {
				mTitleLayout.setVisibility(View.GONE);
				mControlLayout.setVisibility(View.GONE);
			} else {
				mTitleLayout.setVisibility(View.VISIBLE);
				mControlLayout.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.fragment_video_play_title_back:
			mActivity.finish();
			break;
		case R.id.fragment_video_play_control_button:
			// The icon shows what the next tap will do: play while paused, pause while playing.
			if (mVideoView.isPlaying()) {
				mControlButton.setImageResource(R.drawable.icon_video_play);
				mVideoView.pause();
			} else {
				mControlButton.setImageResource(R.drawable.icon_video_puase);
				mVideoView.start();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The poller stops after its current 500 ms sleep. Playback is paused, so the button shows play.
		continueRun = false;
		mVideoView.pause();
		mControlButton.setImageResource(R.drawable.icon_video_play);
	}

	// Polls the playback position every 500 ms and updates the seek bar and time labels on the UI thread
	private Runnable updateSeekRun = new Runnable() {
		@Override
		public void run() {
			// continueRun is volatile so that this pool thread sees the false that onStop writes
			// on the main thread.
			while (continueRun) {
				// Nothing is posted while paused, so the bar and labels keep their last values.
				if (mVideoView.isPlaying()) {
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							// Max is reset on every tick from getDuration, so it is in place
							// before the progress is set against it.
							mControlSeek.setMax(mVideoView.getDuration());
							mControlSeek.setProgress(mVideoView.getCurrentPosition());
							
							if (TextUtils.isEmpty(mControlTotalTime.getText())) {
								mControlTotalTime.setText(RI.formatDuration(mVideoView.getDuration()));
							}
							mControlCurrentTime.setText(RI.formatDuration(mVideoView.getCurrentPosition()));
						}
					});
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
}

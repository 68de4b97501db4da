/*
 * Shows a result dialog with an icon, a title, an optional risk section and a close label. The
 * views are inflated once in the constructor, and each show method refills them before calling
 * show(). show() and dismiss() also toggle a mask view when the context is a DoMoActivity. A flag
 * set by showBackupResult and the two AndExit methods makes dismissing a showing dialog finish
 * every activity in MediaFileHelper.activities except HideMainActivity instances. showSuccess,
 * showFailure and showError leave that flag unchanged, so it carries over on a reused instance.
 */
package com.evrarel.hidephotos.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrarel.frame.DoMoActivity;
import com.evrarel.hidephotos.R;
import com.evrarel.hidephotos.activity.HideMainActivity;
import com.evrarel.hidephotos.basic.BasicApplication;
import com.evrarel.hidephotos.basic.MediaFileHelper;

public class TaskFinishDialog extends AlertDialog{

    public Context context;
	private View contentView;
    private ImageView iconView;
    private TextView titleView;
    private RelativeLayout riskLayout;
	private TextView closeView;
	private boolean finishActivities = false;
    
    public TaskFinishDialog(Context con) {
        super(con, R.style.CustomDialog);
        context = con;
        
        // The views are inflated here rather than in onCreate so the show methods can fill them
        // before the dialog is first created; onCreate then attaches this same view.
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_task_finish, null);
        iconView = (ImageView) contentView.findViewById(R.id.dialog_task_finish_icon);
        titleView = (TextView) contentView.findViewById(R.id.dialog_task_finish_title);
        riskLayout = (RelativeLayout) contentView.findViewById(R.id.dialog_task_finish_risk_layout);
        closeView = (TextView) contentView.findViewById(R.id.dialog_task_close);
        closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
        });
    }
    
    public void showSuccess() {
        
        iconView.setImageResource(R.drawable.icon_dialog_operation_succeed);
        titleView.setText(R.string.dialog_operation_succeed_text);
        riskLayout.setVisibility(View.GONE);
        // Height is reset to 60 dp and the typeface to normal on every call, because an earlier
        // showBackupResult on this instance may have left a wrap-content height and bold text.
        ViewGroup.LayoutParams params = titleView.getLayoutParams();
        params.height = MediaFileHelper.dpToPx(context, 60);
        titleView.setLayoutParams(params);
        titleView.setTypeface(null, Typeface.NORMAL);
        show();
    }
    
    public void showFailure(int resId) {
        iconView.setImageResource(R.drawable.icon_dialog_operation_failed);
        titleView.setText(resId);
        riskLayout.setVisibility(View.GONE);
        ViewGroup.LayoutParams params = titleView.getLayoutParams();
        params.height = MediaFileHelper.dpToPx(context, 60);
        titleView.setLayoutParams(params);
        titleView.setTypeface(null, Typeface.NORMAL);
        show();
        
    }
    
    /**
     * If the "pref_local_backup" preference reads false, the risk layout is shown and the title
     * wraps its content in bold. Otherwise the dialog looks like showSuccess. The flag is stored
     * either way.
     */
    public void  showBackupResult( boolean finishActivities ){
        this.finishActivities = finishActivities;
        iconView.setImageResource(R.drawable.icon_dialog_operation_succeed);
        titleView.setText(R.string.dialog_operation_succeed_text);
        ViewGroup.LayoutParams params = titleView.getLayoutParams();
        if( MediaFileHelper.getBooleanPreference(BasicApplication.getInstance(), "pref_local_backup", true)){
            riskLayout.setVisibility(View.GONE);
            params.height = MediaFileHelper.dpToPx(context, 60);
            titleView.setTypeface(null, Typeface.NORMAL);
        }else{
            riskLayout.setVisibility(View.VISIBLE);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            titleView.setTypeface(null, Typeface.BOLD);
        }
        titleView.setLayoutParams(params);
        show();
    }
    
    
    /**
     * Looks like showSuccess but shows the caller's text, and stores finish so that closing the
     * dialog decides whether tracked activities end.
     */
    public void showSuccessAndExit(boolean finish, int resId) {
    	finishActivities = finish;
        iconView.setImageResource(R.drawable.icon_dialog_operation_succeed);
        titleView.setText(resId);
        riskLayout.setVisibility(View.GONE);
        ViewGroup.LayoutParams params = titleView.getLayoutParams();
        params.height = MediaFileHelper.dpToPx(context, 60);
        titleView.setLayoutParams(params);
        titleView.setTypeface(null, Typeface.NORMAL);
        show();
    }

    public void showError(int resId) {
        iconView.setImageResource(R.drawable.icon_dialog_operation_failed);
        titleView.setText(resId);
        riskLayout.setVisibility(View.GONE);
        ViewGroup.LayoutParams params = titleView.getLayoutParams();
        params.height = MediaFileHelper.dpToPx(context, 60);
        titleView.setLayoutParams(params);
        titleView.setTypeface(null, Typeface.NORMAL);
        show();
    }
    
    public void showMessageAndExit(boolean finish, int resId) {
    	finishActivities = finish;
        iconView.setImageResource(R.drawable.icon_dialog_operation_succeed);
        titleView.setText(resId);
        riskLayout.setVisibility(View.GONE);
        ViewGroup.LayoutParams params = titleView.getLayoutParams();
        params.height = MediaFileHelper.dpToPx(context, 60);
        titleView.setLayoutParams(params);
        titleView.setTypeface(null, Typeface.NORMAL);
        show();
    }
    
    @Override
    public void dismiss() {
		if (context instanceof DoMoActivity) {
			View view = ((DoMoActivity) context).findViewById(R.id.custom_dialog_mask);
			if (view != null) {
				view.setVisibility(View.GONE);
			}
		}
		
		// Activities are finished only if the dialog was actually showing, so a second dismiss
		// call does not run the loop again; the window closes before the loop starts.
		if (isShowing()) {
			super.dismiss();

			// For example, with activities [HideMainActivity, A, B] and the flag true, A and B are
			// finished and HideMainActivity stays.
			if (finishActivities) {
				for (Activity activity : MediaFileHelper.activities) {
					if (activity instanceof HideMainActivity) {
						continue;
					}
					activity.finish();
				}
			}
		}
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Attaches the view built in the constructor; this runs on the first show().
    	setContentView(contentView);
    }

    @Override
	public void show() {
		if (context instanceof DoMoActivity) {
			View view = ((DoMoActivity)context).findViewById(R.id.custom_dialog_mask);
			if (view != null) {
				view.setVisibility(View.VISIBLE);
			}
		}
		super.show();
	}
}

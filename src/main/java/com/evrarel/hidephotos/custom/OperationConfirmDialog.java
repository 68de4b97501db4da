package com.evrarel.hidephotos.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrarel.hidephotos.R;

/**
 * Confirmation with an icon, a message, confirm and cancel buttons and a close control. The
 * buttons do nothing until the caller sets their listeners; the caller dismisses the dialog.
 * Like TaskFinishDialog, the views are inflated in the constructor so they can be filled before
 * the first show(), and the activity's custom_dialog_mask is shown while the dialog is.
 */
public class OperationConfirmDialog extends AlertDialog {

    public TextView messageView;
    public TextView confirmButton;
    public TextView cancelButton;

    private Activity activity;
    private View contentView;
    private ImageView iconView;
    private View closeView;

    public OperationConfirmDialog(Activity activity) {
        super(activity, R.style.CustomDialog);
        this.activity = activity;

        contentView = LayoutInflater.from(activity).inflate(R.layout.custom_operation_confirm_dialog, null);
        iconView = (ImageView) contentView.findViewById(R.id.custom_operation_confirm_icon);
        messageView = (TextView) contentView.findViewById(R.id.custom_operation_confirm_message);
        confirmButton = (TextView) contentView.findViewById(R.id.custom_operation_confirm_ok);
        cancelButton = (TextView) contentView.findViewById(R.id.custom_operation_confirm_cancel);
        closeView = contentView.findViewById(R.id.custom_operation_confirm_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void setIcon(int resId) {
        iconView.setImageResource(resId);
    }

    public void setIconVisible(boolean visible) {
        iconView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setCloseVisible(boolean visible) {
        closeView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(contentView);
    }

    @Override
    public void show() {
        setMaskVisible(activity, true);
        super.show();
    }

    @Override
    public void dismiss() {
        setMaskVisible(activity, false);
        super.dismiss();
    }

    /** Shows or hides the activity's dimming mask, when its layout has one. */
    static void setMaskVisible(Activity activity, boolean visible) {
        View mask = activity.findViewById(R.id.custom_dialog_mask);
        if (mask != null) {
            mask.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}

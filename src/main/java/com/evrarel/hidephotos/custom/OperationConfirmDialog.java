/*
 * Looks up its views once in the constructor, so callers can set text and listeners on the public
 * fields before show. The close control is the only one wired here; it calls dismiss, which also
 * hides the mask.
 */
package com.evrarel.hidephotos.custom;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrarel.hidephotos.R;

/**
 * Confirmation with an icon, a message, confirm and cancel buttons and a close control. The
 * buttons do nothing until the caller sets their listeners; the caller dismisses the dialog.
 */
public class OperationConfirmDialog extends MaskedDialog {

    public TextView messageView;
    public TextView confirmButton;
    public TextView cancelButton;
    private ImageView iconView;
    private View closeView;

    public OperationConfirmDialog(Activity activity) {
        super(activity, R.layout.custom_operation_confirm_dialog);
        iconView = (ImageView) contentView.findViewById(R.id.custom_operation_confirm_icon);
        messageView = (TextView) contentView.findViewById(R.id.custom_operation_confirm_message);
        confirmButton = (TextView) contentView.findViewById(R.id.custom_operation_confirm_ok);
        cancelButton = (TextView) contentView.findViewById(R.id.custom_operation_confirm_cancel);
        closeView = contentView.findViewById(R.id.custom_operation_confirm_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss rather than cancel, so no cancel listener runs when the user closes it
                // this way.
                dismiss();
            }
        });
    }

    /**
     * Overrides AlertDialog's setIcon so the icon goes into the layout's own ImageView instead of
     * the alert's title area.
     */
    @Override
    public void setIcon(int resId) {
        iconView.setImageResource(resId);
    }

    public void setIconVisible(boolean visible) {
        // GONE frees the icon's space instead of leaving a gap.
        iconView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setCloseVisible(boolean visible) {
        closeView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}

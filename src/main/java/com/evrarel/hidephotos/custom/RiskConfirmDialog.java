/*
 * Finds the two buttons in its layout at construction; nothing is wired here, so the buttons do
 * nothing until the caller sets listeners.
 */
package com.evrarel.hidephotos.custom;

import android.app.Activity;
import android.view.View;

import com.evrarel.hidephotos.R;

/**
 * Asks before a backup is turned off, warning that hidden files are lost with the app when no
 * backup exists. confirmButton turns it off, cancelButton keeps it; the caller sets both
 * listeners and dismisses the dialog.
 */
public class RiskConfirmDialog extends MaskedDialog {

    public View confirmButton;
    public View cancelButton;

    public RiskConfirmDialog(Activity activity) {
        super(activity, R.layout.custom_risk_confirm_dialog);
        confirmButton = contentView.findViewById(R.id.custom_risk_confirm_off);
        cancelButton = contentView.findViewById(R.id.custom_risk_confirm_keep);
    }

    /**
     * false: neither a touch outside nor the back key closes the dialog, so the switch it was
     * opened for is settled by one of the two buttons.
     */
    public void setCancelableOnTouchOutside(boolean cancelable) {
        // setCancelable covers the back key and setCanceledOnTouchOutside the touch outside; true
        // turns both back on together.
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
    }
}

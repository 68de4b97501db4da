/*
 * The subclass passes a layout, and the constructor inflates it into contentView so fields can be
 * looked up and filled right away. onCreate, which runs on the first show, installs that view.
 * show and dismiss switch the activity's mask on and off around the base calls.
 */
package com.evrarel.hidephotos.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.evrarel.hidephotos.R;

/**
 * An AlertDialog in the app's CustomDialog theme showing one layout. Like TaskFinishDialog, the
 * views are inflated in the constructor so they can be filled before the first show(), and the
 * activity's custom_dialog_mask is shown while the dialog is.
 */
public abstract class MaskedDialog extends AlertDialog {

    protected final Activity activity;
    protected final View contentView;

    /**
     * Package-private: only dialogs in this package can extend it.
     */
    MaskedDialog(Activity activity, int layoutRes) {
        super(activity, R.style.CustomDialog);
        this.activity = activity;
        contentView = LayoutInflater.from(activity).inflate(layoutRes, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, so the inflated layout replaces AlertDialog's own content.
        setContentView(contentView);
    }

    @Override
    public void show() {
        setMaskVisible(true);
        super.show();
    }

    @Override
    public void dismiss() {
        // Dialog.cancel also ends in dismiss, so the back key and a touch outside hide the mask as
        // well.
        setMaskVisible(false);
        super.dismiss();
    }

    /** Shows or hides the activity's dimming mask, when its layout has one. */
    private void setMaskVisible(boolean visible) {
        View mask = activity.findViewById(R.id.custom_dialog_mask);
        if (mask != null) {
            mask.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}

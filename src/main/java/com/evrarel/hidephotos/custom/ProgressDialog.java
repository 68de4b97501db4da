/*
 * Finds its six views once at construction. The caller fills title, message, bar, count and
 * percent and sets the cancel listener. Whether the message shows is decided only in show, so a
 * message set later keeps the visibility chosen then.
 */
package com.evrarel.hidephotos.custom;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrarel.hidephotos.R;

/**
 * Progress of a running hide, unhide or backup: a title, an optional message, a horizontal bar
 * with "done/total" and "n%" under it, and a cancel button whose listener the caller sets.
 */
public class ProgressDialog extends MaskedDialog {

    public TextView titleView;
    public TextView messageView;
    public TextView cancelButton;
    public ProgressBar progressBar;
    public TextView countView;
    public TextView percentView;

    public ProgressDialog(Activity activity) {
        super(activity, R.layout.custom_progress_dialog);
        titleView = (TextView) contentView.findViewById(R.id.custom_progress_title);
        messageView = (TextView) contentView.findViewById(R.id.custom_progress_message);
        cancelButton = (TextView) contentView.findViewById(R.id.custom_progress_cancel);
        progressBar = (ProgressBar) contentView.findViewById(R.id.custom_progress_bar);
        countView = (TextView) contentView.findViewById(R.id.custom_progress_count);
        // Nothing here ties countView or percentView to progressBar; the caller writes all three
        // as work advances.
        percentView = (TextView) contentView.findViewById(R.id.custom_progress_percent);
    }

    @Override
    public void show() {
        // Only some callers set a message; an empty one takes no room.
        messageView.setVisibility(TextUtils.isEmpty(messageView.getText()) ? View.GONE : View.VISIBLE);
        super.show();
    }
}

/*
 * A progress dialog built on CustomDialog: its init puts a spinner or horizontal progress layout
 * into the middle panel through setView. Each setter forwards to the ProgressBar when it exists
 * and otherwise stores the value, which init then replays once the bar is created. In the
 * horizontal style, every change asks a Handler to redraw the count and percent texts. The static
 * showProgress methods set the title, message, indeterminate and cancelable flags, then show the
 * dialog.
 */
package com.evrarel.widget;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrarel.appkit.R;

import java.text.NumberFormat;

public class CustomProgrssDialog extends CustomDialog {
    private static final int STYLE_SPINNER = 0;

    private static final int STYLE_HORIZONTAL = 1;

    private int progressStyle = STYLE_SPINNER;

    private TextView spinnerMessageView;
    private ProgressBar progressBar;

    private CharSequence pendingMessage;

    private int pendingProgress;
    private int pendingSecondaryProgress;
    private int pendingIncrement;
    private int pendingSecondaryIncrement;

    private int maxValue;

    private Drawable progressDrawable;

    private Drawable indeterminateDrawable;

    private boolean indeterminate;

    private TextView numberView;

    private String progressFormat;

    private TextView percentView;

    private NumberFormat percentFormat;

    private Handler progressHandler;

    public CustomProgrssDialog(Activity activity) {
        super(activity);
    }

    public static CustomProgrssDialog showProgress(Activity activity, String title, String message) {
        return showProgress(activity, title, message, false);
    }

    /**
     * indeterminate defaults to false, and in the three-argument form cancelable also defaults to
     * false.
     */
    public static CustomProgrssDialog showProgress(Activity activity, String title, String message, boolean indeterminate) {
        return showProgress(activity, title, message, indeterminate, false);
    }

    public static CustomProgrssDialog showProgress(Activity activity, String title,
                                                   String message, boolean indeterminate,
                                                   boolean cancelable) {
        CustomProgrssDialog dialog = new CustomProgrssDialog(activity);
        dialog.setTitle(title).setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable).show();
        return dialog;
    }



    /**
     * progressFormat's width flags pad the numbers. For example, progress 5 of max 9 gives "5/ 9",
     * and 30 of 120 gives "30/120". Percentages are shown without decimals.
     */
    private void initFormats() {
        progressFormat = "%1d/%2d";
        percentFormat = NumberFormat.getPercentInstance();
        percentFormat.setMaximumFractionDigits(0);
    }

    // asks the handler to refresh the number and percent texts of the horizontal style
    private void onProgressChanged() {
        if (progressStyle == STYLE_HORIZONTAL && progressHandler != null && !progressHandler.hasMessages(0)) {
            progressHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public CustomDialog setMessage(CharSequence msg) {
        // Routes every base-class message call, including setMessage(int), through the
        // progress-aware path.
        return setProgressMessage(msg);

    }

    public CustomProgrssDialog setProgressMessage(CharSequence msg) {
        if (progressBar != null) {
            // The horizontal layout uses the base message view. The spinner layout has its own
            // message text next to the spinner.
            if (progressStyle == STYLE_HORIZONTAL) {
                super.setMessage(msg);
            } else {
                spinnerMessageView.setText(msg);
            }
        } else {
            pendingMessage = msg;
        }
        return this;
    }

    @Override
    public void init() {
        // CustomDialog's constructor calls this override, so it runs before this class's field
        // initializers. progressStyle is the only one with an initializer, and it assigns the same
        // 0 it already holds.
        super.init();

        initFormats();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view;
        if (progressStyle == STYLE_HORIZONTAL) {
            progressHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    // Reads the live bar, so the text always reflects its latest values. For
                    // example, progress 30 of max 120 shows "30/120" and a bold "25%".
                    int progress = progressBar.getProgress();
                    int max = progressBar.getMax();
                    if (progressFormat != null) {
                        String format = progressFormat;
                        numberView.setText(String.format(format, progress, max));
                    } else {
                        numberView.setText("");
                    }

                    if (percentFormat != null) {
                        double percent = (double) progress / (double) max;
                        SpannableString tmp = new SpannableString(percentFormat.format(percent));
                        tmp.setSpan(new StyleSpan(Typeface.BOLD), 0, tmp.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        percentView.setText(tmp);
                    } else {
                        percentView.setText("");
                    }
                }
            };

            view = inflater.inflate(R.layout.progress_dialog_horizontal, null);
            progressBar = (ProgressBar) view.findViewById(R.id.progress);
            numberView = (TextView) view.findViewById(R.id.progress_number);
            percentView = (TextView) view.findViewById(R.id.progress_percent);
            setView(view);

        } else {
            view = inflater.inflate(R.layout.progress_dialog_spinner, null);
            progressBar = (ProgressBar) view.findViewById(R.id.progress);
            spinnerMessageView = (TextView) view.findViewById(R.id.message);
            setView(view);


        }


        // apply values that were set before the progress bar existed
        if (maxValue > 0) {
            setMax(maxValue);
        }
        if (pendingProgress > 0) {
            setProgress(pendingProgress);
        }

        if (pendingSecondaryProgress > 0) {
            setSecondaryProgress(pendingSecondaryProgress);
        }

        if (pendingIncrement > 0) {
            incrementProgressBy(pendingIncrement);
        }

        if (pendingSecondaryIncrement > 0) {
            incrementSecondaryProgressBy(pendingSecondaryIncrement);
        }

        if (progressDrawable != null) {
            setProgressDrawable(progressDrawable);
        }

        if (indeterminateDrawable != null) {
            setIndeterminateDrawable(indeterminateDrawable);
        }

        // Runs after setView, so setMessage in the horizontal style writes into the base message
        // view inside the new layout.
        if (pendingMessage != null) {
            setProgressMessage(pendingMessage);
        }

        setIndeterminate(indeterminate);
        // Draws the initial number and percent texts of the horizontal style.
        onProgressChanged();
    }

    public void setProgressDrawable(Drawable d) {
        if (progressBar != null) {
            progressBar.setProgressDrawable(d);
        } else {
            progressDrawable = d;
        }
    }

    public void setIndeterminateDrawable(Drawable d) {
        if (progressBar != null) {
            progressBar.setIndeterminateDrawable(d);
        } else {
            indeterminateDrawable = d;
        }
    }

    public void setProgress(int value) {
        if (progressBar != null) {
            progressBar.setProgress(value);
            onProgressChanged();
        } else {
            pendingProgress = value;
        }
    }

    public void setIndeterminate(boolean indeterminate) {
        if (progressBar != null) {
            progressBar.setIndeterminate(indeterminate);
        } else {
            this.indeterminate = indeterminate;
        }
    }

    public void setSecondaryProgress(int secondaryProgress) {
        if (progressBar != null) {
            progressBar.setSecondaryProgress(secondaryProgress);
            onProgressChanged();
        } else {
            pendingSecondaryProgress = secondaryProgress;
        }
    }

    public void setMax(int max) {
        if (progressBar != null) {
            progressBar.setMax(max);
            onProgressChanged();
        } else {
            maxValue = max;
        }
    }

    public void incrementProgressBy(int diff) {
        if (progressBar != null) {
            progressBar.incrementProgressBy(diff);
            onProgressChanged();
        } else {
            // Increments add up while there is no bar. For example, incrementProgressBy(3) twice
            // stores 6, which init replays as a single increment of 6.
            pendingIncrement += diff;
        }
    }

    public void incrementSecondaryProgressBy(int diff) {
        if (progressBar != null) {
            progressBar.incrementSecondaryProgressBy(diff);
            onProgressChanged();
        } else {
            // Accumulates the same way as pendingIncrement, and is replayed after any pending
            // secondary progress.
            pendingSecondaryIncrement += diff;
        }
    }
}

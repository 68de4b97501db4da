/*
 * Robolectric tests of CustomDialog on a freshly set-up AppCompatActivity. The first fills the
 * title, message and both buttons, checks the views shown, then clicks OK and expects the listener
 * to run and the dialog to close. The second checks that a delayed dismissal asked for right after
 * show() still waits its full delay. Both run the main looper's queued and delayed work by hand
 * with idle and idleFor.
 */
package com.evrarel.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.evrarel.appkit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogTest {

    @Test
    public void showsTitleMessageAndButtonsAndDismissesOnClick() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // A one-element array, because the anonymous listener may only capture effectively final
        // locals yet must record the click.
        final boolean[] clicked = {false};
        CustomDialog dialog = new CustomDialog(activity);
        dialog.setTitle("Delete files");
        dialog.setMessage("Three files will be deleted.");
        dialog.setNegativeButton("Cancel", null);
        dialog.setPositiveButton("Ok", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked[0] = true;
            }
        });
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());

        // parentPanel and messageView are read straight from the dialog's fields rather than
        // looked up by id.
        View cardParent = dialog.parentPanel;
        assertEquals("Delete files", ((TextView) cardParent.findViewById(R.id.custom_dialog_title)).getText().toString());
        assertTrue(cardParent.findViewById(R.id.custom_dialog_title).isShown());
        assertTrue(dialog.messageView.isShown());
        assertEquals("Three files will be deleted.", dialog.messageView.getText().toString());
        TextView cancel = (TextView) cardParent.findViewById(R.id.custom_dialog_cancel);
        TextView ok = (TextView) cardParent.findViewById(R.id.custom_dialog_ok);
        assertTrue(cancel.isShown());
        assertEquals("OK", ok.getText().toString());

        ok.performClick();
        // One second of looper time lets the click's listener and any delayed dismissal run before
        // the checks.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(clicked[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void dismissDelayedBeforeTheDialogAppearsKeepsItsDelay() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CustomDialog dialog = new CustomDialog(activity);
        dialog.setMessage("Fingerprint recognised.");
        dialog.show();
        dialog.dismissDelayed(2000L);
        // At 1 s into the 2000 ms delay the dialog must still show; the next 2 s bring the clock
        // to 3 s, past the delay, so it must be gone.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertFalse(dialog.isShowing());
    }
}

/*
 * Base activity that registers each live instance in RI.activities and passes the result of
 * request 1098 to GoogleDriveUtils. It counts started screens in RI.startedCount: onStart adds one
 * and onStop removes one. When the count reaches zero while RI.exiting is set, onStop sets
 * RI.resetOnNextStart, and the next onStart acts on it.
 */
package com.evrarel.hidephotos.basic;

import android.content.Intent;
import android.os.Bundle;

import com.evrarel.frame.DoMoActivity;
import com.evrarel.hidephotos.activity.MainActivity;
import com.evrarel.hidephotos.drive.GoogleDriveUtils;

public class BasicActivity extends DoMoActivity {
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// RESULT_OK reconnects with this activity, and any other result code reports failure.
		if (requestCode == 1098) {
			if (resultCode == RESULT_OK) {
				GoogleDriveUtils.getInstance().connect(this);
			} else {
				GoogleDriveUtils.getInstance().onActivityResultFailed();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		RI.activities.add(this);
	}

	@Override
    protected void onDestroy() {
		// Unregisters before the superclass teardown, pairing with the add in onCreate.
		RI.activities.remove(this);

		super.onDestroy();
	}

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!RI.running) {
        	RI.running = true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

		// resetOnNextStart is set by onStop when the started count hits zero while exiting. The
		// next start then finishes every screen and reopens MainActivity, or just resets the state.
		if (RI.resetOnNextStart) {
			if (RI.exiting) {
				RI.running = false;
				RI.finishAllActivities();

				RI.running = true;
				// The count restarts at 1 to count this screen, the only one known to be started
				// now.
				RI.startedCount = 1;
				RI.exiting = false;
				RI.resetOnNextStart = false;
				RI.freshLaunch = true;

				startActivity(new Intent(this, MainActivity.class));
			} else {
				RI.startedCount = 1;
				RI.exiting = false;
				RI.resetOnNextStart = false;
			}

		} else {

			// Starts while running is false are not counted.
			if (!RI.running) return;

			// Guards against a negative count left from earlier calls before incrementing.
			if (RI.startedCount < 0) RI.startedCount = 0;
			RI.startedCount++;
		}
    }

    @Override
    protected void onStop() {
        super.onStop();

		if (!RI.running) return;
		// While a reset is pending, stops do not change the count.
		if (RI.resetOnNextStart) return;

        RI.startedCount--;
        if (RI.startedCount < 0) RI.startedCount = 0;

        // Example: two started screens with exiting set stop in turn, so the count goes 2, 1, 0
        // and the second stop sets the reset flag.
        if (RI.startedCount < 1 && RI.exiting) RI.resetOnNextStart = true;
    }
}

package com.evrarel.hidephotos.basic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evrarel.frame.DoMoActivity;
import com.evrarel.hidephotos.activity.MainActivity;
import com.evrarel.hidephotos.drive.GoogleDriveUtils;

public class BasicActivity extends DoMoActivity {
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results for request 1098 go to GoogleDriveUtils: RESULT_OK connects, anything else
		// reports failure.
		if (requestCode == 1098) {
			if (resultCode == RESULT_OK) {
				GoogleDriveUtils.getInstance().connect((Context) this);
			} else {
				GoogleDriveUtils.getInstance().onActivityResultFailed();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every screen registers itself here so RI.finishAllActivities can reach it. onDestroy
		// removes it again.
		RI.activities.add(this);
	}

	@Override
    protected void onDestroy() {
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

		// enabledFlag is set by onStop when the started count hits zero while exiting. The next
		// start then finishes every screen and reopens MainActivity, or just resets the state.
		if (RI.enabledFlag) {
			if (RI.exiting) {
				RI.running = false;
				RI.finishAllActivities();

				RI.running = true;
				// Counts this newly started screen as the only one.
				RI.sCount = 1;
				RI.exiting = false;
				RI.enabledFlag = false;
				RI.debugMode = true;

				startActivity(new Intent(this, MainActivity.class));
			} else {
				RI.sCount = 1;
				RI.exiting = false;
				RI.enabledFlag = false;
			}

		} else {

			if (!RI.running) return;

			if (RI.sCount < 0) RI.sCount = 0;
			RI.sCount++;
		}
    }

    @Override
    protected void onStop() {
        super.onStop();

		if (!RI.running) return;
		if (RI.enabledFlag) return;

        // Started-screen counter, clamped at zero so extra stops cannot drive it negative.
        RI.sCount--;
        if (RI.sCount < 0) RI.sCount = 0;

        if (RI.sCount < 1 && RI.exiting) RI.enabledFlag = true;
    }
}

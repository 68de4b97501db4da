/*
 * Keeps the one Application instance for static access, records the main thread, opens DoDB when
 * the app is created, and closes it on terminate.
 */
package com.evrarel.hidephotos.basic;

import android.app.Application;
import android.os.Handler;

import com.evrarel.hidephotos.database.DoDB;

public class BasicApplication extends Application {
	private static BasicApplication instance;

	private DoDB database;
	private Thread mainThread;

	private Handler handler = new Handler();

	public static BasicApplication getInstance() {
		return instance;
	}

	static {
		RI.tag = "HideMedia";
	}

	@Override
	public void onCreate() {
		super.onCreate();

        instance = this;
        instance.mainThread = Thread.currentThread();

		// Any failure while opening the database is swallowed, leaving database null.
		try {
			database = DoDB.getInstance(this);
			DoDB.getDatabase().getVersion();
		} catch (Exception e) {
		}
    }

	@Override
	public void onTerminate() {
		super.onTerminate();

		// Closes only when opening succeeded.
		if (database != null) {
			database.close();
		}
	}
}

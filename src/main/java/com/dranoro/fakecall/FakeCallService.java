package com.dranoro.fakecall;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

/**
 * Runs DBHelper.checkFakeCallTime once a second for as long as the service runs.
 */
public class FakeCallService extends Service {

	DBHelper db;
	private Handler customHandler = new Handler();
	Boolean isRunning = false;

	private Runnable checkThread = new Runnable() {
		public void run() {
			db.checkFakeCallTime();
			// The next pass starts just after the next whole second of the wall clock, so no
			// second is skipped; a first call fires only during its exact second.
			customHandler.postDelayed(this, 1000 - System.currentTimeMillis() % 1000);
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each schedule starts the service again; the passes are started only once.
		if(!isRunning)
		{
			isRunning = true;
			db = new DBHelper(getApplicationContext());
			customHandler.post(checkThread);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		customHandler.removeCallbacks(checkThread);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

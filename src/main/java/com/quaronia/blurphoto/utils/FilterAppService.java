package com.quaronia.blurphoto.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Loads the installed app list into {@link AppUtils#appList} on a background thread, then stops.
 */
public class FilterAppService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					AppUtils.appList = AppUtils.loadInstalledApps(FilterAppService.this);
				} finally {
					stopSelf(startId);
				}
			}
		}).start();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

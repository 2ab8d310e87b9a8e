/*
 * Schedules the periodic scan check. Creating the service sets a repeating ELAPSED_REALTIME_WAKEUP
 * alarm that fires at once and then every INTERNEL_EIGHT_HOURS. Each firing sends a broadcast to
 * ScheduleScanReceiver, which decides whether a full scan is due. Bound clients reach the service
 * instance through LocalBinder.
 */
package com.nd.android.smarthome.filemanager.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;

import com.nd.android.smarthome.filemanager.receiver.ScheduleScanReceiver;
import com.nd.android.smarthome.filemanager.util.FileManagerConstants;
import com.nd.android.smarthome.filemanager.util.Logger;

/**
 * 定时扫描service
 * 
 */
public class ScheduleScanService extends Service {
	private AlarmManager am;
	private Context context;
	private final IBinder mBinder = new LocalBinder();

	/**
	 * 重载onCreate
	 */
	@Override
	public void onCreate() {
		Logger.DEBUG(FileManagerConstants.TAG,
				"ScheduleScanService onCreate()");
		am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// The application context builds the alarm's intent and PendingIntent.
		context = getApplicationContext();
		startScanSchedule();

	}

	/**
	 * 本地Binder类，返回本类对象取代aidl
	 */
	public class LocalBinder extends Binder {
		/**
		 * Gives clients in the same process direct access to this service object.
		 */
		public ScheduleScanService getService() {
			return ScheduleScanService.this;
		}
	}

	/**
	 * 初始化定时扫描闹钟
	 */
	private void startScanSchedule() {
		Logger.DEBUG(FileManagerConstants.TAG, "startScanSchedule()");
		
		Intent intent = new Intent();
		//设置intent的类名
		intent.setClass(context, ScheduleScanReceiver.class);
		// The request code is fixed, so each creation finds the same PendingIntent and setRepeating
		// replaces its alarm instead of adding another.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
		
		//此定时器将会在SystemClock.elapsedRealtime()的时刻启动，然后每隔8小时再启动1次，直到取消
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
				FileManagerConstants.INTERNEL_EIGHT_HOURS, pi);
	}

	/**
	 * 重载onDestroy
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 重载onBind
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Every bind returns the same LocalBinder held in mBinder.
		return mBinder;
	}

}

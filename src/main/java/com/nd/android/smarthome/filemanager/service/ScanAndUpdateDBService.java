/*
 * Runs file scans as a foreground service. onStart hands the requested scan type to a new
 * FileManagerCategoryScanRunnable thread. The receiver registered in onCreate waits for that
 * thread's ACTION_SCAN_FILES_COMPLETED broadcast, relays it as ACTION_REFRESH_COMPLETED and stops
 * the service. onDestroy unregisters the receiver and clears ScanAndUpdateDBReceiver.isRefreshing.
 */
package com.nd.android.smarthome.filemanager.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.nd.android.smarthome.filemanager.receiver.ScanAndUpdateDBReceiver;
import com.nd.android.smarthome.filemanager.scan.FileManagerCategoryScanRunnable;
import com.nd.android.smarthome.filemanager.util.FileManagerConstants;
import com.nd.android.smarthome.filemanager.util.Logger;

/**
 * 此类用于扫描并更新数据库
 * 
 */
public class ScanAndUpdateDBService extends Service {
	// 记录开始时间
	private static long t1 = 0;
	//接受广播的BroadcastReceiver
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			//消息是否是扫描完毕
			if (FileManagerConstants.ACTION_SCAN_FILES_COMPLETED
					.equals(action)) {
				
				Intent it = new Intent();
				//通知刷新完成
				it.setAction(FileManagerConstants.ACTION_REFRESH_COMPLETED);
				// ScanAndUpdateDBReceiver handles this by clearing isRefreshing and asking the UI
				// to refresh.
				context.sendBroadcast(it);

				long t2 = System.currentTimeMillis();
				Logger.DEBUG(FileManagerConstants.TAG, "total use "
						+ ((t2 - t1) / 1000.0) + " seconds..");
				//停止service
				stopSelf();
			}
		}
	};

	/**
	 * 重载onCreate函数
	 */
	@Override
	public void onCreate() {
		Logger.DEBUG(FileManagerConstants.TAG,
				"-------------------\nScanAndUpdateDBService onCreate()\n-------------------");
		super.onCreate();
		IntentFilter filter = new IntentFilter();
		// 注册监听扫描完成的广播
		filter.addAction(FileManagerConstants.ACTION_SCAN_FILES_COMPLETED);
		registerReceiver(mReceiver, filter);
		setForeground(true);
		Notification notification = new Notification();
		// 设置为前台service
		startForeground(1, notification);
	}

	/**
	 * 重载onBind函数
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * 重载onStart函数
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		Logger.DEBUG(FileManagerConstants.TAG,
				"-------------------\nScanAndUpdateDBService onStart()\n-------------------");
		super.onStart(intent, startId);
		// Overwritten on every start, so the logged total covers the latest start only.
		t1 = System.currentTimeMillis();

		//获得需要扫描的类型
		// A restart of the sticky service brings no intent, and then everything is scanned.
		int scanType = intent == null ? FileManagerCategoryScanRunnable.SCAN_TYPE_ALL
				: intent.getIntExtra("scanType", FileManagerCategoryScanRunnable.SCAN_TYPE_ALL);

		// 开启文件扫描线程
		Thread thread = new Thread(new FileManagerCategoryScanRunnable(
				getApplicationContext(), scanType));
		// Each start spawns its own scan thread, and the first completion broadcast stops the
		// service.
		thread.start();
	}

	/**
	 * 重载onDestroy函数
	 */
	@Override
	public void onDestroy() {
		Logger.DEBUG(FileManagerConstants.TAG,
				"-------------------\nScanAndUpdateDBService onDestroy()\n-------------------");
		super.onDestroy();
		// 取消BroadcastReceiver
		unregisterReceiver(mReceiver);
		// Clears the gate even when the service ends without a completion broadcast, so later
		// refresh requests are not dropped for good.
		if (ScanAndUpdateDBReceiver.isRefreshing) {
			ScanAndUpdateDBReceiver.isRefreshing = false;
		}
	}

}

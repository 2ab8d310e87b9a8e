/*
 * Runs on each schedule alarm. It broadcasts ACTION_REFRESH with SCAN_TYPE_ALL only when the last
 * completed full scan is older than INTERNEL_ONE_DAY, and ScanAndUpdateDBReceiver may still drop
 * that request while a refresh is running.
 */
package com.nd.android.smarthome.filemanager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.nd.android.smarthome.filemanager.db.FileManagerDBUtil;
import com.nd.android.smarthome.filemanager.db.FileManagerDao;
import com.nd.android.smarthome.filemanager.scan.FileManagerCategoryScanRunnable;
import com.nd.android.smarthome.filemanager.util.FileManagerConstants;

/**
 * 定时扫描receiver
 * 
 */
public class ScheduleScanReceiver extends BroadcastReceiver {
	private FileManagerDBUtil dbUtil;

	/**
	 * 接收广播事件
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (dbUtil == null) {
			dbUtil = new FileManagerDBUtil(context);
		}

		try {
			long lastScanMillis = 0;
			//获取上次扫描时间
			String lastScanTimeMillisStr = FileManagerDao.getCommonValue(
					dbUtil, FileManagerConstants.LAST_SCAN_TOTAL_FILES_TIME);
			// A missing or empty value leaves lastScanMillis at 0, so the gap is measured from the
			// epoch and a scan is requested; a non-numeric value makes parseLong throw, which is
			// only logged below, and no scan is requested.
			if (lastScanTimeMillisStr != null
					&& !"".equals(lastScanTimeMillisStr)) {
				lastScanMillis = Long.parseLong(lastScanTimeMillisStr);
			}
			// The alarm fires every 8 h, so most alarms request nothing; only
			// a completed full scan moves this time forward.
			long currentTime = System.currentTimeMillis();
			//判断当前扫描时间距离上次扫描时间是否超过24小时
			if ((currentTime - lastScanMillis) > FileManagerConstants.INTERNEL_ONE_DAY) {
				//发扫描Intent
				Intent it = new Intent();
				it.setAction(FileManagerConstants.ACTION_REFRESH);
				//全部扫描多媒体文件
				it.putExtra("scanType",
						FileManagerCategoryScanRunnable.SCAN_TYPE_ALL);
				// Goes to ScanAndUpdateDBReceiver, which starts the scan service unless a refresh
				// or file operation is in progress.
				context.sendBroadcast(it);
			}
		} catch (Exception e) {
			Log.e(FileManagerConstants.TAG, e.toString());
		} finally {
			if (dbUtil != null) {
				dbUtil.close();
			}
		}
	}

}

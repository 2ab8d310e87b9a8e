/*
 * Gates file-scan refreshes with two shared static flags. An ACTION_REFRESH broadcast starts
 * ScanAndUpdateDBService with the requested scan type, but only when an SD card is present and
 * neither flag is set. ACTION_REFRESH_COMPLETED clears isRefreshing and broadcasts
 * ACTION_REFRESH_CATEGORY_TIPS so the UI reloads.
 */
package com.nd.android.smarthome.filemanager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nd.android.smarthome.filemanager.scan.FileManagerCategoryScanRunnable;
import com.nd.android.smarthome.filemanager.service.ScanAndUpdateDBService;
import com.nd.android.smarthome.filemanager.util.FileManagerConstants;
import com.nd.android.smarthome.filemanager.util.FileManagerUtil;

/**
 *此类用于扫描并更新数据库
 * 
 */
public class ScanAndUpdateDBReceiver extends BroadcastReceiver {
	/** 标志是否正在扫描中 */
	public static volatile boolean isRefreshing = false;
	/** 标志是否有删除、复制、粘帖操作 */
	public static volatile boolean isInAction = false;

	/**
	 * 接收广播
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (FileManagerConstants.ACTION_REFRESH.equals(action)) {
			if (FileManagerUtil.isSdCardExsited()) {
				// 如果已经在扫描过程中或者当前磁盘有删除、复制、粘帖操作
				if (isRefreshing || isInAction) {
					//不进行扫描
					return;
				}
				
				// Set before the service starts, so another refresh that arrives during the scan
				// returns early; it is cleared on completion or when the service is destroyed.
				isRefreshing = true;

				int scanType = intent.getIntExtra("scanType", FileManagerCategoryScanRunnable.SCAN_TYPE_ALL);
				//生成扫描service
				Intent it = new Intent();
				it.setClass(context, ScanAndUpdateDBService.class);
				//设置扫描类型
				it.putExtra("scanType", scanType);
				//开启service
				context.startService(it);
			}
		} else if (FileManagerConstants.ACTION_REFRESH_COMPLETED
				.equals(action)) {
			//修改是否在刷新的标志为false
			isRefreshing = false;

			Intent it = new Intent();
			//告诉UI数据已经更新完毕，需要UI层更新
			it.setAction(FileManagerConstants.ACTION_REFRESH_CATEGORY_TIPS);
			it.putExtra("isRefreshLayout", true);
			context.sendBroadcast(it);
		}
	}
}

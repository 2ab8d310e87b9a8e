/*
 * Rebuilds the file records on a background thread. run first marks the records of the scan type
 * FALSE, then rescans the bluetooth folders and, for a full scan, the root folder through
 * DirFilter while skipping bluetooth and application folders. Each file found is written back with
 * TRUE, records left FALSE are cleaned up, and the transaction is committed. Then
 * ACTION_SCAN_FILES_COMPLETED is sent, which ScanAndUpdateDBService waits for. Progress notices
 * carrying fileCount go out every 50 files.
 */
package com.nd.android.smarthome.filemanager.scan;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.nd.android.smarthome.filemanager.db.FileManagerDBUtil;
import com.nd.android.smarthome.filemanager.db.FileManagerDao;
import com.nd.android.smarthome.filemanager.util.FileManagerConstants;
import com.nd.android.smarthome.filemanager.util.FileManagerUtil;
import com.nd.android.smarthome.filemanager.util.Logger;

import java.io.File;
import java.io.FilenameFilter;

/**
 * 文件扫描线程
 * 
 */
public class FileManagerCategoryScanRunnable implements Runnable {
	public static final int SCAN_TYPE_ALL = 0;
	public static final int SCAN_TYPE_BLUETOOTH_RECEIVED = 10;
	private int scanType = 0;
	private Context context;
	private FileManagerDBUtil dbUtil;
	/**
	 * Counts files across every scanFolder call in one run, bluetooth folders and root scan
	 * together, and drives the progress notices.
	 */
	private long fileCount = 0;

	private double insert_total_time = 0;
	private Intent updateTipsIntent;

	public FileManagerCategoryScanRunnable(Context context, int scanType) {
		this.context = context;
		this.scanType = scanType;
	}

	/**
	 * 重载run方法，扫描线程主执行方法
	 */
	@Override
	public void run() {
		long t1 = System.currentTimeMillis();
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		if (updateTipsIntent == null)
			updateTipsIntent = new Intent();
		updateTipsIntent
				.setAction(FileManagerConstants.ACTION_REFRESH_CATEGORY_TIPS);
		if (dbUtil == null) {
			dbUtil = new FileManagerDBUtil(context);
		}

		try {
			// The reset, rescan and cleanup share one transaction, which is marked successful only
			// after the cleanup.
			dbUtil.beginTransaction();

			//在数据库中将全部记录设为可删除
			//本次扫描到的记录将被设为不可删除的
			FileManagerDao.setRecordsUpdateState(dbUtil,
					Boolean.FALSE.toString(), scanType);

			//判断扫描的类型
			//如果扫描类型是全部扫描或者是蓝牙传输文件夹
			if (scanType == SCAN_TYPE_ALL
					|| scanType == SCAN_TYPE_BLUETOOTH_RECEIVED) {
				//遍历蓝牙传输文件夹
				for (String path : FileManagerConstants.BLUETOOTH_DIRS) {
					// Strips one trailing slash, e.g. "/sdcard/bluetooth/" becomes
					// "/sdcard/bluetooth", because this string is stored as the folder of files
					// found directly in it. No filter or ignore list is passed, so every file
					// there is recorded with the bluetooth flag set.
					if (path.endsWith("/")) {
						path = path.substring(0, path.length() - 1);
					}
					//扫描蓝牙传输文件夹
					scanFolder(path, null, null, true);
				}
				//将蓝牙文件夹的扫描时间保存到数据库中
				Object[] params = {
						FileManagerConstants.LAST_SCAN_BLUETOOTH_FILES_TIME,
						String.valueOf(System.currentTimeMillis()) };
				FileManagerDao.insertOrUpdateCommonValue(dbUtil, params);
			}

			//如果是全部扫描
			if (scanType == SCAN_TYPE_ALL) {
				//扫描全部文件
				String[] ingoreFolders = new String[FileManagerConstants.BLUETOOTH_DIRS.length
						+ FileManagerConstants.APPLICATION_DIRS.length];

				//将需要排除在外的文件夹放入忽略列表
				for (int i = 0; i < FileManagerConstants.BLUETOOTH_DIRS.length; i++) {
					ingoreFolders[i] = FileManagerConstants.BLUETOOTH_DIRS[i];
				}
				// Fills the tail after the bluetooth entries: with 2 bluetooth and 3 application
				// folders, indices 0-1 hold the bluetooth paths and indices 2-4 take
				// APPLICATION_DIRS[i - 2].
				for (int i = FileManagerConstants.BLUETOOTH_DIRS.length; i < ingoreFolders.length; i++) {
					ingoreFolders[i] = FileManagerConstants.APPLICATION_DIRS[i
							- FileManagerConstants.BLUETOOTH_DIRS.length];
				}
				//扫描磁盘根目录
				scanFolder(FileManagerConstants.ROOT_PATH, new DirFilter(
						FileManagerUtil.getAllFilterTypes()), ingoreFolders,
						false);

				//扫描完成，保存扫描时间在数据库中
				Object[] params = new Object[2];
				// One timestamp string stays in params[1] while params[0] switches key, so every
				// category below gets the same full-scan time.
				params[0] = FileManagerConstants.LAST_SCAN_TOTAL_FILES_TIME;
				params[1] = String.valueOf(System.currentTimeMillis());
				FileManagerDao.insertOrUpdateCommonValue(dbUtil, params);
				params[0] = FileManagerConstants.LAST_SCAN_GALLERY_FILES_TIME;
				FileManagerDao.insertOrUpdateCommonValue(dbUtil, params);
				params[0] = FileManagerConstants.LAST_SCAN_ALBUM_FILES_TIME;
				FileManagerDao.insertOrUpdateCommonValue(dbUtil, params);
				params[0] = FileManagerConstants.LAST_SCAN_WALLPAPER_FILES_TIME;
				FileManagerDao.insertOrUpdateCommonValue(dbUtil, params);
				params[0] = FileManagerConstants.LAST_SCAN_MUSIC_FILES_TIME;
				FileManagerDao.insertOrUpdateCommonValue(dbUtil, params);
				params[0] = FileManagerConstants.LAST_SCAN_RING_FILES_TIME;
				FileManagerDao.insertOrUpdateCommonValue(dbUtil, params);
				params[0] = FileManagerConstants.LAST_SCAN_VIDEO_FILES_TIME;
				FileManagerDao.insertOrUpdateCommonValue(dbUtil, params);
				params[0] = FileManagerConstants.LAST_SCAN_THEME_FILES_TIME;
				FileManagerDao.insertOrUpdateCommonValue(dbUtil, params);
				params[0] = FileManagerConstants.LAST_SCAN_INSTALLATION_FILES_TIME;
				FileManagerDao.insertOrUpdateCommonValue(dbUtil, params);
				params[0] = FileManagerConstants.LAST_SCAN_DOCUMENT_FILES_TIME;
				FileManagerDao.insertOrUpdateCommonValue(dbUtil, params);
				params[0] = FileManagerConstants.LAST_SCAN_ARCHIVE_FILES_TIME;
				FileManagerDao.insertOrUpdateCommonValue(dbUtil, params);
				params[0] = FileManagerConstants.LAST_SCAN_OTHER_FILES_TIME;
				FileManagerDao.insertOrUpdateCommonValue(dbUtil, params);
			}

			//将前次扫描的但是此次扫描没找到的文件从数据库中删除
			FileManagerDao.cleanFilesAndFolders(dbUtil);

			dbUtil.setTransactionSuccessful();
			dbUtil.endTransaction();

			Intent intent = new Intent();
			intent.setAction(FileManagerConstants.ACTION_SCAN_FILES_COMPLETED);

			// ScanAndUpdateDBService waits for this to report completion and stop itself; it is
			// not sent when a step above throws.
			context.sendBroadcast(intent);

			long t2 = System.currentTimeMillis();

			Logger.DEBUG(FileManagerConstants.TAG, "Final File Count: "
					+ fileCount);
			Logger.DEBUG(FileManagerConstants.TAG, "scan files total use "
					+ ((t2 - t1) / 1000.0) + " seconds..");
		} finally {
			if (dbUtil != null) {
				dbUtil.close();
			}
		}

	}

	/**
	 * 扫描文件夹中的所有文件
	 * 
	 * @param path
	 *            文件夹路径
	 * @param filenameFilter
	 *            文件过滤器
	 * @param ingoreFolder
	 *            要忽略扫描的路径
	 * @param isBluetoothReceivedPath
	 *            此路径是否是蓝牙接收路径的标志
	 */
	private void scanFolder(String path, FilenameFilter filenameFilter,
			String[] ingoreFolder, boolean isBluetoothReceivedPath) {
		// The try covers the whole listing, so an error on one entry, such as getCanonicalPath
		// throwing, ends this folder's loop; each recursive call has its own try, so a failed
		// subfolder does not stop its parent.
		try {
			Logger.DEBUG(FileManagerConstants.TAG, "folder Path: " + path);
			File folder = new File(path);
			//判断文件夹是否有效
			if (folder.exists()) {
				//获得符合过滤器的当前目录下的所有的文件、文件夹
				File[] files = folder.listFiles(filenameFilter);
				//如果文件列表无效
				if (files == null) {
					Log.e(FileManagerConstants.TAG, "Files is null, folder path = " + path);
					return;
				}

				//遍历扫描到的所有文件
				for (File file : files) {
					if (file == null) {
						Log.e(FileManagerConstants.TAG, "File is null");
						continue;
					}
					//如果文件是目录
					String filepath = file.getCanonicalPath();
					if (file.isDirectory()) {
						//如果此目录不在忽略的目录范围中
						if (!FileManagerUtil.isInPath(ingoreFolder, filepath)) {
							//递归扫描此目录
							scanFolder(filepath, filenameFilter, ingoreFolder,
									isBluetoothReceivedPath);
						}
					} else {
						//如果非目录，即文件，将扫描到的文件插入到数据库中
						Logger.DEBUG(FileManagerConstants.TAG, "file path = "
								+ filepath);
						fileCount++;
						Logger.DEBUG(FileManagerConstants.TAG,
								"Scan Files Count: " + fileCount);

						// Record fields: name, the containing folder as passed in, type code,
						// bluetooth flag, last-modified millis, size, and TRUE to mark the record
						// as seen in this pass, against the FALSE set at the start of run.
						String[] objs = new String[7];
						objs[0] = file.getName();
						objs[1] = path;
						objs[2] = String.valueOf(FileManagerUtil.getFileType(
								objs[1], objs[0]));
						objs[3] = (isBluetoothReceivedPath ? Boolean.TRUE
								.toString() : Boolean.FALSE.toString());
						objs[4] = String.valueOf(file.lastModified());
						objs[5] = String.valueOf(FileManagerUtil
								.getFileSize(file));
						objs[6] = Boolean.TRUE.toString();

						long t1 = System.currentTimeMillis();
						FileManagerDao.insertOrUpdateRecord(dbUtil, objs);

						//每扫描到50个文件就通知1次ui更新
						if ((fileCount - 1) % 50 == 0) {
							// Each notice sends its own copy, so the threads share nothing.
							final Intent tipsIntent = new Intent(updateTipsIntent)
									.putExtra("fileCount", fileCount);
							// fileCount was already incremented, so notices go out at files 1, 51,
							// 101 and so on; each broadcast runs on a new thread, not the scan
							// thread.
							new Thread() {
								public void run() {
									context.sendBroadcast(tipsIntent);
								}
							}.start();
						}
						long t2 = System.currentTimeMillis();

						insert_total_time += ((t2 - t1) / 1000.0);

						Logger.DEBUG(FileManagerConstants.TAG, "insert record use "
								+ ((t2 - t1) / 1000.0) + " seconds..");
						Logger.DEBUG(FileManagerConstants.TAG,
								"insert records total use " + insert_total_time
										+ " seconds..");

					}
				}
			}
		} catch (Exception e) {
			Log.e(FileManagerConstants.TAG, e.toString());
		}
	}

	/**
	 * Accepts every readable directory, and a readable file only when the text from its last dot
	 * matches a type ignoring case, so "Song.MP3" matches ".mp3" but a type without a leading dot
	 * never matches. A name with no dot, or an empty type list, rejects the file.
	 */
	public class DirFilter implements FilenameFilter {
		private String[] types;

		public DirFilter(String[] types) {
			this.types = types;
		}

		public boolean accept(File dir, String name) {
			File f = new File(dir + "/" + name);
			if (!(f.exists() && f.canRead())) {
				return false;
			} else if (f.isDirectory()) {
				return true;
			}
			String filename = f.getName();
			for (String type : types) {
				int dot = filename.lastIndexOf(".");
				if (dot == -1) {
					return false;
				}
				String str = filename.substring(dot);
				if (str.equalsIgnoreCase(type)) {
					return true;
				}
			}
			return false;
		}
	}

}

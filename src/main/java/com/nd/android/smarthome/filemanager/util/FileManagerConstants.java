/*
 * Holds shared values used across the file manager: preference keys, time spans, category type
 * codes, file-extension lists, storage directory paths and broadcast action names. Every value is
 * a static final. The storage paths are built from the external storage directory once, when the
 * class is first loaded, so they do not follow any later change to that directory.
 */
package com.nd.android.smarthome.filemanager.util;

import android.os.Environment;

import java.text.SimpleDateFormat;

public class FileManagerConstants
{
	public static final String TAG = "FileManager";
	/**
	 * Name of the preferences store that the KEY_ and LAST_SCAN_ entries below are kept in.
	 */
	public static final String SETTING_NAME = "file_manager_config";
	/**
	 * Opening and closing brackets kept as string constants.
	 */
	public static final String OP_START = "(";
	public static final String OP_END = ")";
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	
	/**
	 * Flags and choices stored in preferences: whether to show the wallpaper and ringtone tips,
	 * and the view and sort mode for the card and category screens.
	 */
	public static final String KEY_FILE_MANAGER_SHOW_WALLPAPER_TIPS = "file_manager_show_wallpaper_tips";
	public static final String KEY_FILE_MANAGER_SHOW_RINGTONE_TIPS = "file_manager_show_ringtone_tips";
	public static final String KEY_FILE_MANAGER_SDCARD_VIEW_TYPE = "file_manager_sdcard_view_type";
	public static final String KEY_FILE_MANAGER_SDCARD_SORT_TYPE = "file_manager_sdcard_sort_type";
	public static final String KEY_FILE_MANAGER_CATEGORY_FILE_VIEW_TYPE = "file_manager_category_file_view_type";
	public static final String KEY_FILE_MANAGER_CATEGORY_FILE_SORT_TYPE = "file_manager_category_file_sort_type";
	
	/**
	 * One key for each file category, holding when that category was last scanned.
	 */
	public static final String LAST_SCAN_TOTAL_FILES_TIME = "last_scan_total_files_time";
	public static final String LAST_SCAN_WALLPAPER_FILES_TIME = "last_scan_wallpaper_files_time";
	public static final String LAST_SCAN_RING_FILES_TIME = "last_scan_ring_files_time";
	public static final String LAST_SCAN_VIDEO_FILES_TIME = "last_scan_video_files_time";
	public static final String LAST_SCAN_MUSIC_FILES_TIME = "last_scan_music_files_time";
	public static final String LAST_SCAN_BLUETOOTH_FILES_TIME = "last_scan_bluetooth_files_time";
	public static final String LAST_SCAN_ALBUM_FILES_TIME = "last_scan_album_files_time";
	public static final String LAST_SCAN_GALLERY_FILES_TIME = "last_scan_gallery_files_time";
	public static final String LAST_SCAN_THEME_FILES_TIME = "last_scan_theme_files_time";
	public static final String LAST_SCAN_DOCUMENT_FILES_TIME = "last_scan_document_files_time";
	public static final String LAST_SCAN_OTHER_FILES_TIME = "last_scan_other_files_time";
	public static final String LAST_SCAN_INSTALLATION_FILES_TIME = "last_scan_installation_files_time";
	public static final String LAST_SCAN_ARCHIVE_FILES_TIME = "last_scan_archive_files_time";
	

	/**
	 * Time spans in milliseconds: eight hours is 8 × 3600 × 1000 = 28,800,000.
	 */
	public static final long INTERNEL_EIGHT_HOURS = 8l * 3600 * 1000;
	/**
	 * Thirty days is 2,592,000,000 ms, which is above the int maximum of 2,147,483,647, so the
	 * long suffix on the first factor is needed to keep the product from overflowing.
	 */
	public static final long INTERNEL_ONE_MONTH = 30l * 24 * 3600 * 1000;
	public static final long INTERNEL_ONE_DAY = 24l * 3600 * 1000;
	/**
	 * A single shared formatter; SimpleDateFormat is not synchronized, so concurrent use from
	 * several threads needs outside locking.
	 */
	public static final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
	
	/**
	 * Category codes take each value from 1 to 14 exactly once, declared out of numeric order, so
	 * any code stored or compared elsewhere must keep these exact numbers.
	 */
	public static final int TYPE_DIRECTORY = 13;
	public static final int TYPE_WALLPAPER = 3;
	public static final int TYPE_MUSIC = 4;
	public static final int TYPE_RING = 5;
	public static final int TYPE_VIDEO = 6;
	public static final int TYPE_THEME = 7;
	public static final int TYPE_INSTALLATION = 8;
	public static final int TYPE_DOCUMENT = 9;
	public static final int TYPE_BLUETOOTH_RECEIVED = 10;
	public static final int TYPE_ALBUM = 2;
	public static final int TYPE_GALLERY = 1;
	public static final int TYPE_ARCHIVE = 11;
	public static final int TYPE_OTHER = 12;
	public static final int TYPE_FAVORITES = 14;


	/**
	 * Stored under the view-type keys: 0 for grid, 1 for list.
	 */
	public static final int FILE_MANAGER_VIEW_GRID = 0;
	public static final int FILE_MANAGER_VIEW_LIST = 1;
	
	/**
	 * Stored under the sort-type keys: name or date, each ascending or descending.
	 */
	public static final int FILE_MANAGER_SORT_NAME_ASC = 0;
	public static final int FILE_MANAGER_SORT_NAME_DESC = 1;
	public static final int FILE_MANAGER_SORT_DATE_ASC = 2;
	public static final int FILE_MANAGER_SORT_DATE_DESC = 3;
	
	//最多支持发送文件个数
	public static final int SEND_FILES_MAX_NUM = 20;
	
	/**
	 * Root of external storage as a path string, with no trailing slash.
	 */
	public static final String ROOT_PATH = Environment.getExternalStorageDirectory().toString();
	
	/**
	 * Extensions are lower case and include the leading dot, so they match the end of a file name
	 * directly.
	 */
	public static final String[] MUSIC_TYPES = new String[]{".mp3", ".m4a", ".wav",".wma", ".xmf"};
	public static final String[] RING_TYPES = new String[]{".amr", ".imy",".mid",".awb", ".rtttl", ".smf", ".ogg"};
	public static final String[] VIDEO_TYPES = new String[]{".mp4", ".m4v",".3gp", ".3gpp", ".3g2", ".3gpp2", ".wmv", ".avi", ".rm", ".rmvb"};
	public static final String[] GALLERY_TYPES = new String[]{".jpg", ".jpeg", ".gif", ".png", ".bmp", ".wbmp"};
	public static final String[] THEME_TYPES = new String[]{".apt"};
	public static final String[] DOCUMENT_TYPES = new String[]{".txt", ".chm", ".doc", ".docx", ".xls", ".xlsx", ".ppt",".pptx", ".pdf"};
	public static final String[] ARCHIVE_TYPES = new String[]{".zip", ".rar"};
	public static final String[] INSTALLATION_TYPES = new String[]{".apk"};
	
	/**
	 * Candidate camera folders; each path ends with a slash.
	 */
	public static final String[] ALBUM_DIRS = new String[]{Environment.getExternalStorageDirectory()+ "/DCIM/Camera/",
		Environment.getExternalStorageDirectory()+ "/DCIM/100MEDIA/", 
		Environment.getExternalStorageDirectory()+ "/DCIM/100ANDRO/", 
		Environment.getExternalStorageDirectory()+ "/CAMERA/"};
	public static final String[] WALLPAPER_DIRS = new String[]{Environment.getExternalStorageDirectory() + "/wallpaper/", 
		Environment.getExternalStorageDirectory() + "/SmartHome/Pictures/", 
		Environment.getExternalStorageDirectory() + "/PandaSpace/pictures/"};
	public static final String[] BLUETOOTH_DIRS = new String[]{Environment.getExternalStorageDirectory() + "/bluetooth/", 
		Environment.getExternalStorageDirectory() + "/Downloads/bluetooth/"};
	public static final String[] APPLICATION_DIRS = new String[]{Environment.getExternalStorageDirectory() + "/.android_secure/"};
	
	/**
	 * Intent action strings for the file manager's refresh and scan-completed broadcasts.
	 */
	public static final String ACTION_REFRESH = "com.nd.smarthome.filemanager.refresh";
	public static final String ACTION_REFRESH_CATEGORY_TIPS = "com.nd.smarthome.filemanager.refreshCategoryTips";
	public static final String ACTION_SCAN_FILES_COMPLETED = "com.nd.smarthome.filemanager.scanfilesCompleted";
	public static final String ACTION_REFRESH_COMPLETED = "com.nd.smarthome.filemanager.refreshCompleted";
}

/*
 * Plain record for one file entry. It serves both as an item of ListFileAdapter and as the tag its
 * row views carry, and it holds no row views.
 */
package com.nd.android.smarthome.filemanager.view.adapter;

public class ViewHolder {
	/**
	 * Stays -1 until a caller assigns a value.
	 */
	public int id = -1;
	public String filename;
	public String filepath;
	public String folderpath;
	public int filetype;
	public boolean isBluetoothReceived;
	public long lastModified;
	public long size;
	
	public static final int NOT_THEME = -1;
	public static final int SMART_HOME_THEME = 0;
	public static final int PANDA_HOME_THEME = 1;
	public static final int OTHER_THEME = 2;
	/**
	 * Starts as NOT_THEME, and ListFileAdapter sets it again on each bind.
	 */
	public int themeType = NOT_THEME;

	public static ViewHolder copy(ViewHolder holder) {
		// Copies field by field. The strings are shared by reference, and Java strings cannot
		// change.
		ViewHolder newHolder = new ViewHolder();
		newHolder.id = holder.id;
		newHolder.filename = holder.filename;
		newHolder.filepath = holder.filepath;
		newHolder.folderpath = holder.folderpath;
		newHolder.filetype = holder.filetype;
		newHolder.isBluetoothReceived = holder.isBluetoothReceived;
		newHolder.lastModified = holder.lastModified;
		newHolder.size = holder.size;
		newHolder.themeType = holder.themeType;
		return newHolder;
	}
}

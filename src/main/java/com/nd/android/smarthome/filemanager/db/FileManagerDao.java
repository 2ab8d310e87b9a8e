/*
 * Static data-access helpers over the file manager's SQLite index, each reached through a
 * FileManagerDBUtil passed into the call. Files live in FILE_MANAGER_RECORDS as a name plus a
 * file_path_id that points at a shared FILE_MANAGER_FILE_PATHS row, so every record write first
 * resolves or creates the directory row through getFilePathId. Favorites and key/value settings
 * live in their own tables and store plain paths. A rescan depends on call order:
 * setRecordsUpdateState resets is_updated, insertOrUpdateRecord writes the given flag for each
 * file found, and cleanFilesAndFolders then deletes records still marked 'false' along with
 * directories that no longer exist. Every method returns a neutral value (0, -1, null or false),
 * or does nothing, when dbUtil is null, and the methods that return a Cursor hand it over open for
 * the caller to close.
 */
package com.nd.android.smarthome.filemanager.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.nd.android.smarthome.filemanager.util.FileManagerConstants;
import com.nd.android.smarthome.filemanager.util.FileManagerUtil;
import com.nd.android.smarthome.filemanager.util.Logger;

import java.io.File;

/**
 * Holds only static methods and no state. Each method works on the dbUtil it is given, and only
 * getFilesTotalCount calls close on that dbUtil.
 */
public class FileManagerDao {


    /**
     * Counts every row of FILE_MANAGER_RECORDS. count(*) yields one row even for an empty table,
     * so the getCount() check only guards against a cursor with no result. A null dbUtil and any
     * exception both return 0, the same as an empty table.
     */
    public static long getFilesTotalCount(FileManagerDBUtil dbUtil) {
        if (dbUtil == null) {
            return 0;
        }
		Cursor mCursor = null;
		try {

		    mCursor = dbUtil.query("select count(*) from FILE_MANAGER_RECORDS");
			if (mCursor == null || mCursor.getCount() == 0)
				return 0;
			mCursor.moveToFirst();
			return mCursor.getLong(0);

		} catch (Exception e) {
			Log.e(FileManagerConstants.TAG, e.toString());
		} finally {
            // Unlike the other counters, this one also calls close on the dbUtil, on both the
            // success path and the failure path. Callers that share one dbUtil across several
            // calls need to allow for that.
            FileManagerDBUtil.tryClose(mCursor);
            if (dbUtil != null) {
                dbUtil.close();
            }
        }
		return 0;
	}
	
	/**
	 * The int type is bound as its decimal string, so type 3 binds "3".
	 */
	public static long getFilesCount(FileManagerDBUtil dbUtil, int fileType) {
	     if (dbUtil == null) {
	         return 0;
	     }
        Cursor mCursor = null;
        try {
            mCursor = dbUtil.query("select count(*) from FILE_MANAGER_RECORDS where file_type = ?", new String[] {String.valueOf(fileType)});
            if (mCursor == null || mCursor.getCount() == 0)
                return 0;
            mCursor.moveToFirst();
            return mCursor.getLong(0);

        } catch (Exception e) {
			Log.e(FileManagerConstants.TAG, e.toString());
        } finally {
            FileManagerDBUtil.tryClose(mCursor);
        }
        return 0;
	}
	
	/**
	 * The bluetooth flag is stored as text, so only rows holding exactly the string 'true' are
	 * counted.
	 */
	public static long getBluetoothFilesCount(FileManagerDBUtil dbUtil) {
	     if (dbUtil == null) {
	         return 0;
	     }
        Cursor mCursor = null;
        try {
            mCursor = dbUtil.query("select count(*) from FILE_MANAGER_RECORDS where is_bluetooth_received = 'true'");
            if (mCursor == null || mCursor.getCount() == 0)
                return 0;
            mCursor.moveToFirst();
            return mCursor.getLong(0);

        } catch (Exception e) {
			Log.e(FileManagerConstants.TAG, e.toString());
        } finally {
            FileManagerDBUtil.tryClose(mCursor);
        }
        return 0;
	}
	
	/**
	 * Sums size for one file_type. Because the where clause and the group by use the same column,
	 * the query gives one row when any record matches and no rows otherwise. With no match, the
	 * getCount() check returns 0.
	 */
	public static long getFilesSize(FileManagerDBUtil dbUtil, int fileType) {
	     if (dbUtil == null) {
	         return 0;
	     }
        Cursor mCursor = null;
        try {
        	mCursor = dbUtil.query("SELECT sum(size) FROM file_manager_records where file_type = ? group by file_type", new String[] {String.valueOf(fileType)});
        	if (mCursor == null || mCursor.getCount() == 0)
                return 0;
            mCursor.moveToFirst();
            return mCursor.getLong(0);

        } catch (Exception e) {
            Log.e(FileManagerConstants.TAG, e.toString());
        } finally {
            FileManagerDBUtil.tryClose(mCursor);
        }
        return 0;
	}
	
	/**
	 * Upsert keyed on the pair (file_name, directory id). Layout of params: [0] name, [1]
	 * directory path, [2] file_type, [3] bluetooth flag, [4] last_modified, [5] size, [6]
	 * is_updated. Every entry is cast to String, so an element of another type throws
	 * ClassCastException. The method tries an update first and inserts only when the update
	 * touched no row.
	 */
	public static void insertOrUpdateRecord(FileManagerDBUtil dbUtil, Object[] params) {
	     if (dbUtil == null) {
	         return;
	     }
		//insert or update
		
		long time1 = System.currentTimeMillis();
		// getFilePathId may insert a new FILE_MANAGER_FILE_PATHS row as a side effect. A null
		// result means that insert failed, and the record is then skipped without notice. The
		// timings only feed debug logs, where the milliseconds are divided by 1000f, so 250 ms
		// logs as 0.25 seconds.
		Long filePathId = getFilePathId(dbUtil, (String)params[1]);
		long time2 = System.currentTimeMillis();
		Logger.DEBUG("FileManagerDao", "getFilePathId() use " + ((time2 - time1) / 1000f) + " seconds..");
		if (filePathId == null) {
			return;
		}
		ContentValues values = new ContentValues();
        // The update leaves file_name and file_path_id untouched because they form the match key.
        values.put("file_type", (String) params[2]);
        values.put("is_bluetooth_received", (String) params[3]);
        values.put("last_modified", (String) params[4]);
        values.put("size", (String) params[5]);
        values.put("is_updated", (String) params[6]);
        long time21 = System.currentTimeMillis();
        int count = dbUtil.update("FILE_MANAGER_RECORDS", values, "file_name = ? and file_path_id = ?", new String[]{(String) params[0], String.valueOf(filePathId)});
        long time22 = System.currentTimeMillis();
        Logger.DEBUG("FileManagerDao", "update record use " + ((time22 - time21) / 1000f) + " seconds..");
        // count is the number of rows matched. Zero means this directory has no record of that
        // name yet. If duplicates exist, all of them were updated.
        if (count == 0) {
			//insert
		    values = new ContentValues();
			values.put("file_name", (String)params[0]);
            values.put("file_path_id", filePathId);
            values.put("file_type", (String) params[2]);
            values.put("is_bluetooth_received", (String) params[3]);
            values.put("last_modified", (String) params[4]);
            values.put("size", (String) params[5]);
            values.put("is_updated", (String) params[6]);
            long time31 = System.currentTimeMillis();
	        dbUtil.insert("FILE_MANAGER_RECORDS", null, values);
	        long time32 = System.currentTimeMillis();
	        Logger.DEBUG("FileManagerDao", "insert record use " + ((time32 - time31) / 1000f) + " seconds..");
		}
	}
	
	/**
	 * params is bound in order as file_name, then file_path_id given as a string. The method
	 * returns the first matching _id, or -1 if there is none. There is no catch, so query errors
	 * propagate, but the finally block still closes the cursor.
	 */
	public static int getRecordId(FileManagerDBUtil dbUtil, String[] params) {
	     if (dbUtil == null) {
	         return -1;
	     }
        Cursor mCursor = null;
        try {
            mCursor = dbUtil.query("select _id from FILE_MANAGER_RECORDS where file_name = ? and file_path_id = ?", params);
            if (mCursor != null && mCursor.moveToNext())
                return mCursor.getInt(0);
        } finally {
            FileManagerDBUtil.tryClose(mCursor);
        }
        return -1;
    }
	
	/**
	 * The int fileType is boxed into the Object bind arguments. Records left at 'false' by this
	 * call and not rewritten before cleanFilesAndFolders runs are deleted there.
	 */
	public static void setRecordsUpdateState(FileManagerDBUtil dbUtil, String isUpdated, int fileType) {
        if (dbUtil == null) {
            return;
        }
        String sql = "update FILE_MANAGER_RECORDS set is_updated = ?";
        Object[] bindArgs = new Object[]{isUpdated};
        // scan type 0 covers all records
        if (fileType != 0) {
            sql = "update FILE_MANAGER_RECORDS set is_updated = ? where file_type = ?";
            bindArgs = new Object[]{isUpdated, fileType};
        }
        dbUtil.execSQL(sql, bindArgs);
	}
	
	/**
	 * Adds a directory row and returns its new _id, or -1 when the insert fails. It does not check
	 * for an existing row; getFilePathId does that check before calling here.
	 */
	public static long insertFilePath(FileManagerDBUtil dbUtil, String filePath) {
	     if (dbUtil == null) {
	         return -1;
	     }
		ContentValues values = new ContentValues();
		values.put("file_path", filePath);
        return dbUtil.insert("FILE_MANAGER_FILE_PATHS", null, values);
	}
	
	/**
	 * Look-up-or-create for a directory id, with three outcomes: an existing _id, a newly inserted
	 * _id, or null when the insert returns -1. A null dbUtil gives -1L rather than null.
	 */
	public static Long getFilePathId(FileManagerDBUtil dbUtil, String filePath) {
	     if (dbUtil == null) {
	         return -1L;
	     }
        Cursor mCursor = null;
        long filePathId = 0;
        try {
            mCursor = dbUtil.query("select _id from FILE_MANAGER_FILE_PATHS where file_path = ? ", new String[]{filePath});
            if (mCursor == null || !mCursor.moveToNext()) {
                // The empty cursor is closed before the insert. The finally block calls tryClose
                // on this same cursor a second time.
                FileManagerDBUtil.tryClose(mCursor);
                filePathId = insertFilePath(dbUtil, filePath);
                // Returning a Long lets null signal failure: a failed insert maps -1 to null,
                // while a new row with id 42 returns 42.
                return filePathId == -1 ? null : filePathId;
            }
            filePathId = mCursor.getLong(0);
        } finally {
            FileManagerDBUtil.tryClose(mCursor);
        }
        return filePathId;
    }
	
    /**
     * Cleanup after a scan, done in two passes. The first pass drops records still flagged
     * 'false'. The second walks every stored directory and, for each one gone from the file
     * system, drops the path row and every record pointing at it.
     */
    public static void cleanFilesAndFolders(FileManagerDBUtil dbUtil) {
        //delete the records that have been deleted  
        if (dbUtil == null) {
            return;
        }
         
        dbUtil.execSQL("delete from FILE_MANAGER_RECORDS where is_updated = 'false'");
        // Each prefix gets the id appended as a quoted literal. For example, id 7 yields "delete
        // from FILE_MANAGER_FILE_PATHS where _id = '7'".
        String[] sql = new String[] {"delete from FILE_MANAGER_FILE_PATHS where _id = ", "delete from FILE_MANAGER_RECORDS where file_path_id = "};
        Cursor mCursor = null;
        try {
            mCursor = dbUtil.query("select _id, file_path from FILE_MANAGER_FILE_PATHS");
            if (mCursor != null) {
                while (mCursor.moveToNext()) {
                    // This is an existence check only: a stored path that now names a regular file
                    // still counts as present and is kept.
                    File file = new File(mCursor.getString(1));
                    if (!file.exists()) {
                        String[] deleteSql = new String[] {
                                sql[0] + "'" + mCursor.getInt(0) + "'",
                                sql[1] + "'" + mCursor.getInt(0) + "'"};
                        // Each missing directory is deleted in its own batch, and the deletes run
                        // while the cursor over FILE_MANAGER_FILE_PATHS is still being iterated.
                        dbUtil.execBatchSQL(deleteSql, true);
                    }
                }
            }
        } finally {
            FileManagerDBUtil.tryClose(mCursor);
        }
    }
	
	/**
	 * Key/value upsert on FILE_MANAGER_COMMON, where params[0] is the key and params[1] the value,
	 * both cast to String. An insert happens only when no row already has that key, so writes made
	 * through here keep one row per key.
	 */
	public static void insertOrUpdateCommonValue(FileManagerDBUtil dbUtil, Object[] params) {
	     if (dbUtil == null) {
	         return;
	     }
		//insert or update
		
		ContentValues values = new ContentValues();
		values.put("value", (String)params[1]);
        int count = dbUtil.update("FILE_MANAGER_COMMON", values, "key = ?", new String[]{(String)params[0]});
        if (count == 0) {
			//insert
            values = new ContentValues();
			values.put("key", (String)params[0]);
            values.put("value", (String) params[1]);
	        dbUtil.insert("FILE_MANAGER_COMMON", null, values);
		}
	}
	
	/**
	 * Returns null both when the key is absent and when dbUtil is null, so callers cannot tell
	 * these cases apart.
	 */
	public static String getCommonValue(FileManagerDBUtil dbUtil, String key) {
        if (dbUtil == null) {
            return null;
        }
        Cursor mCursor = null;
        try {
            mCursor = dbUtil.query("select value from FILE_MANAGER_COMMON where key = ? ", new String[]{key});
            if (mCursor != null && mCursor.moveToNext())
                return mCursor.getString(0);

        } finally {
            FileManagerDBUtil.tryClose(mCursor);
        }
        return null;
    }
	
	/**
	 * sortType picks one of four ORDER BY clauses, and any other value leaves orderby null, so
	 * rows come back in no defined order. The join gives each record its full directory path.
	 * Callers that read by column index depend on the projection order _id, file_name, file_path,
	 * file_type, is_bluetooth_received, last_modified, size.
	 */
	public static Cursor queryCategoryRecords(FileManagerDBUtil dbUtil, int categoryType, int sortType) {
	     if (dbUtil == null) {
	         return null;
	     }
		String orderby = null;
		// COLLATE LOCALIZED is Android's locale-aware text collation, so last_modified is ordered
		// as text. Chronological order then holds only if the stored text sorts the same way as
		// time.
		if (sortType == FileManagerConstants.FILE_MANAGER_SORT_DATE_ASC) {
			orderby = "a.last_modified COLLATE LOCALIZED asc";
		} else if (sortType == FileManagerConstants.FILE_MANAGER_SORT_DATE_DESC) {
			orderby = "a.last_modified COLLATE LOCALIZED desc";
		} else if (sortType == FileManagerConstants.FILE_MANAGER_SORT_NAME_ASC) {
			orderby = "a.file_name COLLATE LOCALIZED asc";
		} else if (sortType == FileManagerConstants.FILE_MANAGER_SORT_NAME_DESC) {
			orderby = "a.file_name COLLATE LOCALIZED desc";
		} 
        return dbUtil.select("FILE_MANAGER_RECORDS a, FILE_MANAGER_FILE_PATHS b", 
									new String[]{"a._id", "a.file_name", "b.file_path", "a.file_type", "a.is_bluetooth_received", "a.last_modified", "a.size"}, 
									"a.file_path_id = b._id and a.file_type = ?", new String[]{String.valueOf(categoryType)}, null, null, orderby);
	}
	
	/**
	 * Uses the same projection and sort choices as queryCategoryRecords, but filters on the 'true'
	 * bluetooth flag instead of file_type.
	 */
	public static Cursor queryBluetoothRecords(FileManagerDBUtil dbUtil, int sortType) {
        if (dbUtil == null) {
            return null;
        }
		String orderby = null;
		if (sortType == FileManagerConstants.FILE_MANAGER_SORT_DATE_ASC) {
			orderby = "a.last_modified COLLATE LOCALIZED asc";
		} else if (sortType == FileManagerConstants.FILE_MANAGER_SORT_DATE_DESC) {
			orderby = "a.last_modified COLLATE LOCALIZED desc";
		} else if (sortType == FileManagerConstants.FILE_MANAGER_SORT_NAME_ASC) {
			orderby = "a.file_name COLLATE LOCALIZED asc";
		} else if (sortType == FileManagerConstants.FILE_MANAGER_SORT_NAME_DESC) {
			orderby = "a.file_name COLLATE LOCALIZED desc";
		} 
        return dbUtil.select("FILE_MANAGER_RECORDS a, FILE_MANAGER_FILE_PATHS b", 
									new String[]{"a._id", "a.file_name", "b.file_path", "a.file_type", "a.is_bluetooth_received", "a.last_modified", "a.size"}, 
									"a.file_path_id = b._id and a.is_bluetooth_received = ?", new String[]{"true"}, null, null, orderby);
	}
	
	/**
	 * whereClause is placed inside "a._id in ( ... )", so it has to be an id list such as "3,5,9"
	 * or a subquery. The cursor carries only id, name and path.
	 */
	public static Cursor queryRecords(FileManagerDBUtil dbUtil, String whereClause) {
	     if (dbUtil == null) {
	         return null;
	     }
		String sql = "select a._id, a.file_name, b.file_path from FILE_MANAGER_RECORDS a, FILE_MANAGER_FILE_PATHS b " +
				"where a.file_path_id = b._id and a._id in ( " + whereClause + " )";
		return dbUtil.query(sql);
	}
	
	/**
	 * The single-id form of queryRecords, with the id bound as a parameter rather than pasted into
	 * the SQL.
	 */
	public static Cursor queryRecord(FileManagerDBUtil dbUtil, String id) {
        if (dbUtil == null) {
            return null;
        }
		String sql = "select a._id, a.file_name, b.file_path from FILE_MANAGER_RECORDS a, FILE_MANAGER_FILE_PATHS b " +
				"where a.file_path_id = b._id and a._id = ? ";
		return dbUtil.query(sql, new String[]{id});
	}
	
	/**
	 * id is placed inside an IN list, so it may hold several ids, such as "3,5". Only records are
	 * deleted; their path rows remain until cleanFilesAndFolders finds the directory gone.
	 */
	public static boolean deleteRecords(FileManagerDBUtil dbUtil, String id) {
        if (dbUtil == null) {
            return false;
        }
		String sql = "delete from FILE_MANAGER_RECORDS where _id in ( " + id + " )";
		return dbUtil.execSQL(sql);
	}
	
	public static boolean deleteRecord(FileManagerDBUtil dbUtil, int id) {
        if (dbUtil == null) {
            return false;
        }
		String sql = "delete from FILE_MANAGER_RECORDS where _id = ?";
		return dbUtil.execSQL(sql, new String[]{String.valueOf(id)});
	}
	
	/**
	 * Rewrites every column except is_updated for the record with this _id. Indices 0 to 5 of
	 * params follow the insertOrUpdateRecord layout. The directory is resolved again, which may
	 * insert a new path row. The result is false for a null dbUtil, a failed path insert, or an
	 * unknown id.
	 */
	public static boolean updateRecord(FileManagerDBUtil dbUtil, String[] params, int id) {
        if (dbUtil == null) {
            return false;
        }
		Long filePathId = getFilePathId(dbUtil, params[1]);
		if (filePathId == null) {
			return false;
		}
		ContentValues values = new ContentValues();
		//update
        values.put("file_name", params[0]);
        values.put("file_path_id", filePathId);
        values.put("file_type", params[2]);
        values.put("is_bluetooth_received", params[3]);
        values.put("last_modified", params[4]);
        values.put("size", params[5]);
        
        return dbUtil.update("FILE_MANAGER_RECORDS", values, "_id = ?", new String[]{String.valueOf(id)}) > 0;
	}
	
	/**
	 * Rewrites every stored directory that is src or lies below it so that it starts with dst, for
	 * example "/sdcard/a/x" becomes "/sdcard/b/x" when src is "/sdcard/a" and dst is "/sdcard/b".
	 * Records under a moved path may also change their bluetooth flag or file_type.
	 */
	public static boolean updatePaths(FileManagerDBUtil dbUtil, String dst, String src) {
        if (dbUtil == null) {
            return false;
        }
         
         // Single quotes are doubled so a path like "/sdcard/it's" stays inside the SQL literal.
         // LIKE also treats % and _ in src as wildcards, so the startsWith test below makes the
         // final decision.
         String sql = "select _id, file_path from FILE_MANAGER_FILE_PATHS where file_path like '"
                     + src.replaceAll("\'", "''") + "%'";
         Cursor mCursor = null;
         try {
             mCursor = dbUtil.query(sql);
             if (mCursor != null) {
                 ContentValues cv = null;
                 // The path rewrites and the flag and type updates all run in one transaction,
                 // which is marked successful only after the whole loop completes.
                 dbUtil.beginTransaction();
                 while (mCursor.moveToNext()) {
                     int filePathId = mCursor.getInt(0);
                     String oldFilePath = mCursor.getString(1);
                     // The LIKE prefix also matches siblings such as src + "2"; they stay.
                     if (!(oldFilePath + "/").startsWith(src + "/")) {
                         continue;
                     }
                     // Swaps the src prefix for dst. For example, with src "/sdcard/a", the old
                     // path "/sdcard/a/x/y" becomes dst + "/x/y", and the old path "/sdcard/a"
                     // itself becomes dst.
                     String newFilePath = dst + oldFilePath.substring(src.length());
                     cv = new ContentValues();
                     cv.put("file_path", newFilePath);
                     dbUtil.update("FILE_MANAGER_FILE_PATHS", cv, "_id = ?", new String[]{String.valueOf(filePathId)});
                     
                     //检查该路径是否是蓝牙接收路径或者相册路径
                     boolean isOldPathInBluetoothDirs = false;
                     if (FileManagerUtil.isInPath(FileManagerConstants.BLUETOOTH_DIRS, oldFilePath)) {
                         isOldPathInBluetoothDirs = true;
                     }
                     boolean isNewPathInBluetoothDirs = false;
                     if (FileManagerUtil.isInPath(FileManagerConstants.BLUETOOTH_DIRS, newFilePath)) {
                         isNewPathInBluetoothDirs = true;
                     }
                     // The flag changes only when the move crosses the boundary of the bluetooth
                     // directories. A move within them, or one that stays entirely outside them,
                     // leaves the records unchanged.
                     if (isOldPathInBluetoothDirs != isNewPathInBluetoothDirs) {
                         //update bluetooth records
                         String update_bluetooth_sql = "update FILE_MANAGER_RECORDS set is_bluetooth_received = ? where file_path_id = ?";
                         // Applies to every record in this directory, whatever its file_type.
                         dbUtil.execSQL(update_bluetooth_sql, new String[]{isNewPathInBluetoothDirs ? "true" : "false" , String.valueOf(filePathId)});
                     }
                     
                     //update相册
                     boolean isOldPathInAlbumDirs = false;
                     if (FileManagerUtil.isInPath(FileManagerConstants.ALBUM_DIRS, oldFilePath)) {
                         isOldPathInAlbumDirs = true;
                     }
                     boolean isOldPathInWallpaperDirs = false;
                     if (FileManagerUtil.isInPath(FileManagerConstants.WALLPAPER_DIRS, oldFilePath)) {
                         isOldPathInWallpaperDirs = true;
                     }
                     boolean isNewPathInAlbumDirs = false;
                     if (FileManagerUtil.isInPath(FileManagerConstants.ALBUM_DIRS, newFilePath)) {
                         isNewPathInAlbumDirs = true;
                     }
                     boolean isNewPathInWallpaperDirs = false;
                     if (FileManagerUtil.isInPath(FileManagerConstants.WALLPAPER_DIRS, newFilePath)) {
                         isNewPathInWallpaperDirs = true;
                     }
                     
                     // New type precedence: album wins over wallpaper, and a path in neither
                     // becomes TYPE_GALLERY. The where clause limits the change to records already
                     // typed gallery, album or wallpaper, so other types in the directory keep
                     // theirs. For example, moving a directory out of an album directory to a
                     // plain one turns its TYPE_ALBUM records into TYPE_GALLERY.
                     if ((isOldPathInAlbumDirs != isNewPathInAlbumDirs) || (isOldPathInWallpaperDirs != isNewPathInWallpaperDirs)) {
                         int type_new = FileManagerConstants.TYPE_GALLERY;
                         if (isNewPathInAlbumDirs) {
                             type_new = FileManagerConstants.TYPE_ALBUM;
                         } else if (isNewPathInWallpaperDirs) {
                             type_new = FileManagerConstants.TYPE_WALLPAPER;
                         }
                         String update_album_sql = "update FILE_MANAGER_RECORDS set file_type = ? where file_path_id = ? and (file_type = ? or file_type = ? or file_type = ?)";
                         dbUtil.execSQL(update_album_sql, new String[]{String.valueOf(type_new), 
                                 String.valueOf(filePathId), 
                                 String.valueOf(FileManagerConstants.TYPE_GALLERY), 
                                 String.valueOf(FileManagerConstants.TYPE_ALBUM), 
                                 String.valueOf(FileManagerConstants.TYPE_WALLPAPER)});
                     }
                 }
                 // When no row matched, an empty transaction is still begun and committed. When
                 // mCursor is null, no transaction is begun and true is returned.
                 dbUtil.setTransactionSuccessful();
                 dbUtil.endTransaction();
             }
             
             return true;
         
         } catch (Exception e) {
            Log.e(FileManagerConstants.TAG, e.toString());
            // Ends a transaction that a failed update left open, without success, so it rolls back.
            dbUtil.endTransaction();
            return false;
        } finally {
             FileManagerDBUtil.tryClose(mCursor);
        }
     }
	
	/**
	 * params is bound as file_name, then file_path. The result is the first matching favorite id,
	 * or -1.
	 */
	public static long getFavoritesRecordId(FileManagerDBUtil dbUtil, String[] params) {
	     if (dbUtil == null) {
	         return -1;
	     }
        Cursor mCursor = null;
        try {
            mCursor = dbUtil.query("select _id from FILE_MANAGER_FAVORITES where file_name = ? and file_path = ?", params);
            if (mCursor != null && mCursor.moveToNext())
                return mCursor.getLong(0);
        } finally {
            FileManagerDBUtil.tryClose(mCursor);
        }
        return -1;
    }
	
	/**
	 * values[0] is the name and values[1] the path. The insert does not look for an existing pair;
	 * getFavoritesRecordId and getFavoritesFileId report whether one exists. Returns the new row
	 * id, or -1.
	 */
	public static long insertFavorites(FileManagerDBUtil dbUtil, String[] values) {
	     if (dbUtil == null) {
	         return -1;
	     }
		ContentValues contentValues = new ContentValues();
		contentValues.put("file_name", values[0]);
		contentValues.put("file_path", values[1]);
		return dbUtil.insert("FILE_MANAGER_FAVORITES", null, contentValues);
	}
	
	/**
	 * Follows the same count pattern as getFilesCount: 0 for a null dbUtil, an exception or an
	 * empty result.
	 */
	public static long getFavoritesFilesCount(FileManagerDBUtil dbUtil) {
	     if (dbUtil == null) {
	         return 0;
	     }
        Cursor mCursor = null;
        try {
            mCursor = dbUtil.query("select count(*) from FILE_MANAGER_FAVORITES");
            if (mCursor == null || mCursor.getCount() == 0)
                return 0;
            mCursor.moveToFirst();
            return mCursor.getLong(0);

        } catch (Exception e) {
			Log.e(FileManagerConstants.TAG, e.toString());
        } finally {
            FileManagerDBUtil.tryClose(mCursor);
        }
        return 0;
	}
	
	/**
	 * Returns every favorite, unsorted, as _id, file_name, file_path, and the caller must close
	 * the cursor.
	 */
	public static Cursor queryFavoritesRecords(FileManagerDBUtil dbUtil) {
        if (dbUtil == null) {
            return null;
        }
		return dbUtil.select("FILE_MANAGER_FAVORITES", 
				new String[]{"_id", "file_name", "file_path"}, 
				null, null, null, null, null);
	}
	
	/**
	 * The id is bound as its decimal string, and the result of execSQL is returned as is.
	 */
	public static boolean deleteFavoritesRecord(FileManagerDBUtil dbUtil, long id) {
        if (dbUtil == null) {
            return false;
        }
		String sql = "delete from FILE_MANAGER_FAVORITES where _id = ?";
		return dbUtil.execSQL(sql, new String[]{String.valueOf(id)});
	}
	
	/**
	 * Applies the same prefix rewrite as updatePaths to each favorite's own file_path. There are
	 * no flags or types to recompute here. In the loop, filePathId holds the favorite's _id, not a
	 * FILE_MANAGER_FILE_PATHS id.
	 */
	public static boolean updateFavoritesPaths(FileManagerDBUtil dbUtil, String dst, String src) {
        if (dbUtil == null) {
            return false;
        }
         
         String sql = "select _id, file_path from FILE_MANAGER_FAVORITES where file_path like '"
                 + src.replaceAll("\'", "''") + "%'";
         Cursor mCursor = null;
         try {
             mCursor = dbUtil.query(sql);
             if (mCursor != null) {
                 ContentValues cv = null;
                 dbUtil.beginTransaction();
                 while (mCursor.moveToNext()) {
                     int filePathId = mCursor.getInt(0);
                     String oldFilePath = mCursor.getString(1);
                     // The LIKE prefix also matches siblings such as src + "2"; they stay.
                     if (!(oldFilePath + "/").startsWith(src + "/")) {
                         continue;
                     }
                     String newFilePath = dst + oldFilePath.substring(src.length());
                     cv = new ContentValues();
                     cv.put("file_path", newFilePath);
                     dbUtil.update("FILE_MANAGER_FAVORITES", cv, "_id = ?", new String[]{String.valueOf(filePathId)});
                 }
                 dbUtil.setTransactionSuccessful();
                 dbUtil.endTransaction();
             }
             
             return true;
             
         } catch (Exception e) {
             Log.e(FileManagerConstants.TAG, e.toString());
             dbUtil.endTransaction();
             return false;
         } finally {
             FileManagerDBUtil.tryClose(mCursor);
         }
     }
	
	/**
	 * Overwrites both name and path of one favorite, and returns true only when at least one row
	 * changed.
	 */
	public static boolean updateFavoritesRecord(FileManagerDBUtil dbUtil, String name, String path, long id) {
	     if (dbUtil == null) {
	         return false;
	     }
	     ContentValues contentValues = new ContentValues();
	     contentValues.put("file_name", name);
	     contentValues.put("file_path", path);
	     int rowCount = dbUtil.update("FILE_MANAGER_FAVORITES", contentValues, "_id = ?", new String[]{String.valueOf(id)});
	     return rowCount > 0;
	}
	
	/**
	 * Returns a boxed Long that is never null: -1L covers both a missing pair and a null dbUtil.
	 */
	public static Long getFavoritesFileId(FileManagerDBUtil dbUtil, String name, String path) {
        if (dbUtil == null) {
            return -1L;
        }
        Cursor mCursor = null;
        try {
            mCursor = dbUtil.query("select _id from FILE_MANAGER_FAVORITES where file_name = ? and file_path = ? ", new String[]{name, path});
            if (mCursor != null && mCursor.moveToNext())
                return mCursor.getLong(0);
        } finally {
            FileManagerDBUtil.tryClose(mCursor);
        }
        return  -1L;
    }
}

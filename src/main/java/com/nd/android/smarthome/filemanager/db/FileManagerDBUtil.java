/*
 * Wraps one SQLite database through an inner SQLiteOpenHelper and keeps a single connection in
 * mDb, opened lazily by whichever method needs it. Raw queries reuse any open connection, while
 * every write, transaction start and select first closes a read-only connection and reopens it
 * writable. Transactions span calls: beginTransaction, setTransactionSuccessful and endTransaction
 * act on the same mDb, so it must not be closed between them. close releases both the helper and
 * the connection, and the next call reopens it.
 */
package com.nd.android.smarthome.filemanager.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class FileManagerDBUtil {
	
	/**
	 * Passed to the helper; raising it makes SQLiteOpenHelper call onUpgrade for an existing
	 * database.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DB_NAME = "file_manager.db";
	public static final String TAG = "FileManagerDBUtil";
	private DBHelper helper;
	private SQLiteDatabase mDb;
	private Context context;
	
	
	public FileManagerDBUtil(Context c){
		context = c;
		init();
	}
	
	private void init(){
		helper = new DBHelper(context);
	}
	
	public FileManagerDBUtil open() throws SQLException {
		if (helper == null) {
			helper = new DBHelper();
		} else {
			helper.onOpen(mDb);
		}
		return this;
	}
	
	/**
	 * Returns false only when closing throws an SQLException, after logging it; other exceptions
	 * propagate.
	 */
	public boolean close() {
		boolean isSucc = true;
		try {
			helper.close();
			if (mDb != null) {
				mDb.close();
			}
		} catch (SQLException ex) {
			Log.e(TAG, "close db error" + ex.toString());
			isSucc = false;
		}
		return isSucc;
	}
	
	public Cursor query(String sql) {
		// Reuses whatever connection is open, writable or not; only a missing or closed one is
		// reopened readable. The caller owns the returned cursor and should close it, for example
		// with tryClose.
		if(mDb == null || !mDb.isOpen()){
			mDb = helper.getReadableDatabase();
		}
		return mDb.rawQuery(sql, null);
	}
	
	/**
	 * 带参数的sql查询
	 * @param sql
	 * @param params
	 * @return
	 */
	public Cursor query(String sql,String[] params){
		if(mDb == null || !mDb.isOpen()){
			mDb = helper.getReadableDatabase();
		}
		return mDb.rawQuery(sql, params);
	}
	
	public boolean execSQL(String sql) {
		if (mDb == null || !mDb.isOpen()) {
			mDb = helper.getWritableDatabase();
		} else{
			// A read-only connection, as a query may leave, cannot run writes, so it is closed and
			// reopened writable.
			if(mDb.isReadOnly()){
				mDb.close();
				mDb = helper.getWritableDatabase();
			}
		}
		// SQL errors are logged and reported as false rather than thrown.
		boolean isSucc = false;
		try {
			mDb.execSQL(sql);
			isSucc = true;
		} catch (SQLException ex) {
			Log.e(TAG, "execSQL:" + sql + " ex:" + ex.toString());
		}
		return isSucc;
	}
	
	/**
	 * 执行带占位符的sql语句 bindArgs null将插入null值
	 * 
	 * @param sql
	 * @return
	 */
	public boolean execSQL(String sql, Object[] obj) {
		if (mDb == null || !mDb.isOpen()) {
			mDb = helper.getWritableDatabase();
		} else{
			if(mDb.isReadOnly()){
				mDb.close();
				mDb = helper.getWritableDatabase();
			}
		}
		boolean isSucc = false;
		try {
			mDb.execSQL(sql, obj);
			isSucc = true;
		} catch (SQLException ex) {
			Log.e(TAG, "execSQL:" + sql + " ex:" + ex.toString());
		}
		return isSucc;
	}
	
	/**
	 * 批量执行sql语句
	 * @param sqls
	 * @return
	 */
	public boolean execBatchSQL(String[] sqls,boolean isTransaction){
		if (mDb == null || !mDb.isOpen()) {
			mDb = helper.getWritableDatabase();
		} else{
			if(mDb.isReadOnly()){
				mDb.close();
				mDb = helper.getWritableDatabase();
			}
		}
		// With isTransaction, a failing statement ends the transaction without marking it
		// successful, so every earlier statement in the batch is rolled back; without it,
		// statements run before the failure stay applied. Null entries are skipped. For three
		// statements where the second fails, the transactional call keeps none and the plain call
		// keeps the first.
		if(isTransaction)
			mDb.beginTransaction();
		for (String s : sqls) {
			if (s != null)
				try {
					mDb.execSQL(s);
				} catch (Exception ex) {
					Log.e(TAG, "execSQL:[" + s + "] ex:" + ex);
					if(isTransaction)
						mDb.endTransaction();
					return false;
				}
		}
		if(isTransaction){
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		}
		return true;
	}
	
	public void beginTransaction(){
		if (mDb == null || !mDb.isOpen()) {
			mDb = helper.getWritableDatabase();
		} else{
			if(mDb.isReadOnly()){
				mDb.close();
				mDb = helper.getWritableDatabase();
			}
		}
		mDb.beginTransaction();
	}
	
	public void setTransactionSuccessful(){
		// Must follow beginTransaction on the same open connection; with mDb still null this
		// throws a NullPointerException.
		mDb.setTransactionSuccessful();
	}
	
	/**
	 * Also called after a failure, when the transaction may not have begun; it then does nothing.
	 */
	public void endTransaction(){
		if (mDb != null && mDb.inTransaction())
			mDb.endTransaction();
	}
	
	/**
	 * Null-safe helper for closing cursors returned by query and select.
	 */
	public static void tryClose(Cursor cursor){
		if(null != cursor)
			cursor.close();
	}
	
	/*
	 * 插入一条记录
	 * */
	public long insert(String table,String nullColumnHack,ContentValues values){
		if (mDb == null || !mDb.isOpen()) {
			mDb = helper.getWritableDatabase();
		} else{
			if(mDb.isReadOnly()){
				mDb.close();
				mDb = helper.getWritableDatabase();
			}
		}
		return mDb.insert(table, nullColumnHack, values);
	}
	
	/**
	 * 修改
	 * @param values
	 * @return
	 */
	public int update(String table,ContentValues values,String whereClause,String[] whereArgs){
		if (mDb == null || !mDb.isOpen()) {
			mDb = helper.getWritableDatabase();
		} else{
			if(mDb.isReadOnly()){
				mDb.close();
				mDb = helper.getWritableDatabase();
			}
		}
		return mDb.update(table, values, whereClause, whereArgs);
	}
	
	/**
	 * 该接口方法更易于构建查询和调用
	 * 
	 * @param table
	 * @param columns
	 * @param selection
	 * @param selectionArgs
	 * @param groupBy
	 * @param having
	 * @param orderBy
	 * @return
	 */
	public Cursor select(String table,String[] columns,String selection,String[] selectionArgs,String groupBy,String having,String orderBy){
		if (mDb == null || !mDb.isOpen()) {
			mDb = helper.getWritableDatabase();
		} else{
			if(mDb.isReadOnly()){
				mDb.close();
				mDb = helper.getWritableDatabase();
			}
		}
		// Opens writable even though it only reads, so a select never leaves a read-only
		// connection behind.
		return mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

    /**
     * A non-static inner class, so the no-argument constructor can use the outer instance's
     * context.
     */
    private class DBHelper extends SQLiteOpenHelper {
    	
        public DBHelper() {
        	super(context, DB_NAME, null, DATABASE_VERSION);
        }
        
        public DBHelper(Context context){
        	super(context, DB_NAME, null, DATABASE_VERSION);
        }
        
        public DBHelper(Context context, String name,SQLiteDatabase.CursorFactory factory, int version){
        	super(context, name, factory, version);
        }
        
    	@Override
    	public void onCreate(SQLiteDatabase db) {
    		Log.v(TAG,"DBUtil onCreate...");
    		// Runs only when the database has no schema yet. The CREATE INDEX statements below
    		// lack IF NOT EXISTS, so they depend on this single run.
    		db.execSQL("CREATE TABLE IF NOT EXISTS 'FILE_MANAGER_RECORDS' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT, 'file_name' text, 'file_path_id' long, 'file_type' integer, 'is_bluetooth_received' varchar(5), 'last_modified' long, 'size' long, 'is_updated' varchar(5))");
    		db.execSQL("CREATE TABLE IF NOT EXISTS 'FILE_MANAGER_FILE_PATHS' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT, 'file_path' text)");
    		db.execSQL("CREATE TABLE IF NOT EXISTS 'FILE_MANAGER_COMMON' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT, 'key' varchar(100), 'value' varchar(100))");
    		db.execSQL("CREATE TABLE IF NOT EXISTS 'FILE_MANAGER_FAVORITES' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT, 'file_name' text, 'file_path' text)");
    		db.execSQL("CREATE INDEX 'AK_FILE_MANAGER_RECORDS' on FILE_MANAGER_RECORDS (file_name ASC, file_path_id ASC)");
    		db.execSQL("CREATE INDEX 'AK_FILE_MANAGER_FILE_PATHS' on FILE_MANAGER_FILE_PATHS (file_path ASC)");
    		db.execSQL("CREATE INDEX 'AK_FILE_MANAGER_COMMON' on FILE_MANAGER_COMMON (key ASC)");
    		db.execSQL("CREATE INDEX 'AK_FILE_MANAGER_FAVORITES' on FILE_MANAGER_FAVORITES (file_name ASC, file_path ASC)");
    	}
    
    	@Override
    	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    		Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
    		
    	}
    	
    }
}

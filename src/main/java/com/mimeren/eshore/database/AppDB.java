/*
 * Wraps the app's SQLite helper for generic insert, update, delete and query, and reads rows of
 * app_update_table into maps or value objects. Writes go through one shared instance. Whenever
 * insert, update or delete reports at least one affected row, every listener still reachable
 * through its weak reference gets onStatusChanged on the writing thread. The static select methods
 * bypass that instance and its listeners, open the same DBHelper themselves, and close their
 * cursors before returning. query instead hands its cursor to the caller, who must close it.
 */
package com.mimeren.eshore.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.text.TextUtils;
import android.util.TimingLogger;

import com.mimeren.eshore.util.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AppDB {
    private static final String TAG = AppDB.class.getSimpleName();
    /**
     * Shared helper from DBHelper.getInstance; every instance method asks it for a database on
     * each call instead of keeping one open.
     */
    private DBHelper mDatabaseHelper;
    private static AppDB sInstance;
    
    private AppDB(Context context) {
        mDatabaseHelper = DBHelper.getInstance(context);
    }
    
    /**
     * Listeners are held weakly, so registering one does not keep it alive. Entries whose referent
     * was collected stay in the list until removeListener prunes them, and notifyListeners skips
     * them.
     */
    private ArrayList<WeakReference<IAppDBStatusListener>> mListeners = 
            new ArrayList<WeakReference<AppDB.IAppDBStatusListener>>();
    
    public void addListener(IAppDBStatusListener listener) {
        // Registration is by identity: a listener already present, compared with ==, is not added
        // a second time.
        Iterator<WeakReference<IAppDBStatusListener>> iter = mListeners.iterator();
        while(iter.hasNext()) {
            WeakReference<IAppDBStatusListener> ref = iter.next();
            IAppDBStatusListener obj = ref.get();
            if (obj == listener) {
                LogUtil.d(TAG, "addListener, listener exist.");
                return;
            }
        }
        mListeners.add(new WeakReference<IAppDBStatusListener>(listener));
        LogUtil.d(TAG, "addListener, listener count: " + mListeners.size());
    }
    
    public void removeListener(IAppDBStatusListener listener) {
        Iterator<WeakReference<IAppDBStatusListener>> iter = mListeners.iterator();
        while(iter.hasNext()) {
            WeakReference<IAppDBStatusListener> ref = iter.next();
            IAppDBStatusListener obj = ref.get();
            // Removes the given listener and, in the same pass, every entry whose referent has
            // been collected.
            if (obj == null || obj == listener) {
                iter.remove();
            }
        }
    }
    
    public void clearListeners() {
        // Drops all registrations; later writes notify nobody until addListener runs again.
        mListeners.clear();
    }
    
    /**
     * The first caller's context builds the instance; the argument is ignored after that.
     */
    public static synchronized AppDB getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppDB(context);
        }
        return sInstance;
    }
    
    /**
     * 插入数据到具体的数据库表中
     * 
     * @param table
     *            具体的表名
     * @param values
     *            ContentValues
     */
    @SuppressLint("NewApi")
    public long insert(String table, ContentValues values) {
        // Stays -1 when the database cannot be opened, when the insert throws on older platforms,
        // or when a conflicting row is ignored.
        long result = -1;
        SQLiteDatabase database = null;
        try {
        	database = mDatabaseHelper.getWritableDatabase();
        	if (database != null) {
        		// insertWithOnConflict exists only from FROYO (API 8). Older platforms use
        		// insertOrThrow and log its exceptions, and the NewApi suppression covers the
        		// other branch.
        		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
					try {
						result = database.insertOrThrow(table, null, values);
					} catch (Exception e) {
						LogUtil.i(AppDB.class,e.toString());
					}
				} else {
					// CONFLICT_IGNORE skips a row that breaks a uniqueness constraint and returns
					// -1, so a duplicate insert does not notify listeners.
					result = database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
				}
        	}
        } catch (SQLiteException e) {
        	e.printStackTrace();
        } 
        // Only a returned row id above 0 notifies listeners; failures stay silent.
        if (result > 0) {
            notifyListeners();
        }
        return result;
    }
    
    private void notifyListeners() {
        // Timings are written only when the TimingLogger tag is loggable at VERBOSE; otherwise
        // addSplit and dumpToLog do nothing.
        TimingLogger timeLogger = new TimingLogger("TimingLogger", "notifyListeners");
        
        int count = 0;
        Iterator<WeakReference<IAppDBStatusListener>> iterator = mListeners.iterator();
        while(iterator.hasNext()) {
            WeakReference<IAppDBStatusListener> ref = iterator.next();
            IAppDBStatusListener listener = ref.get();
            if (listener != null) {
                // Runs synchronously on the thread that did the write, so a slow listener delays
                // the insert, update or delete that triggered it.
                listener.onStatusChanged();
                // Counts only live listeners, and only for the timing log.
                ++count;
            }
        }
        
        timeLogger.addSplit("notify done, count: " + count);
        timeLogger.dumpToLog();
    }
    
    /**
     * 更新数据
     * 
     * @param table
     *            String目标表名称
     * @param values
     *            ContentValues
     * @param where
     *            where String
     * @param whereArgs
     *            where String[]
     */
    public int update(String table, ContentValues values, String where, String[] whereArgs) {
        LogUtil.i(TAG, "come to update the database");
        // Stays 0 if opening the database or the update fails, so a caller cannot tell an error
        // from no matching rows.
        int result = 0;
        SQLiteDatabase database = null;
        try {
            database = mDatabaseHelper.getWritableDatabase();
            if (database != null) {
                LogUtil.i(TAG, "database is not null , change the database");
                // Returns the number of rows changed; a null where updates every row of the table.
                result = database.update(table, values, where, whereArgs);
                LogUtil.i(TAG, "change database result is # " + result);
            }
        } catch (SQLiteException e) {
            LogUtil.i(TAG, "update database error");
            LogUtil.i(getClass().getSimpleName(), e.toString());
        }
        if (result > 0) {
            notifyListeners();
        }
        return result;
    }
    
    /**
     * 删除某张表里的数据
     * 
     * @param table  数据库表名
     * @param where  where String
     * @param whereArgs  where String[]
     */
    public int delete(String table, String where, String[] whereArgs) {
        int result = 0;
        SQLiteDatabase database = null;
        try {
            database = mDatabaseHelper.getWritableDatabase();
            if (database != null) {
                result = database.delete(table, where, whereArgs);
                
            }
        } catch (SQLiteException e) {
            LogUtil.i(TAG, "delete database error " + e.toString());
        }
        // Only a positive row count notifies listeners.
        if (result > 0) {
            notifyListeners();
        }
        return result;
    }
    
    /**
     * 查询表里的数据
     * 
     * @param table
     *            目标表名称
     * @param columns
     *            需要返回的列名
     * @param selection
     *            查询条件
     * @param selectionArgs
     *            查询参数
     * @param groupBy
     *            groupBy
     * @param having
     *            groupBy条件
     * @param orderBy
     *            排序描述
     * @return Cursor
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        Cursor cursor = null;
        SQLiteDatabase database = null;
        try {
            database = mDatabaseHelper.getReadableDatabase();
            if (database != null) {
                cursor = database.query(table, columns, selection, selectionArgs, groupBy, having,
                        orderBy);
            }
        } catch (SQLiteException e) {
            LogUtil.i(TAG, "query database error " + e.toString());
        }
        // Null when the database cannot be opened or the query fails; otherwise the caller owns
        // the open cursor and must close it.
        return cursor;
    }
    
    /**
     * 查询PackageHash
     * 
     * @param packageName
     * @return String
     */
    public String queryPackageHash(String packageName) {
        Cursor cursor = null;
        try {
            String[] projection = new String[] {
                DBColumns.AppUpdateTable.COLUMN_HASH
            };
            // Only the first matching row is read; if several rows share the package name,
            // SQLite's row order decides which hash is returned.
            cursor = query("app_update_table", projection,
                    DBColumns.AppUpdateTable.COLUMN_PACKAGE_NAME + "=?", new String[] {
                        packageName
                    }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor
                        .getColumnIndex(DBColumns.AppUpdateTable.COLUMN_HASH));
            }
            // Null both when no row matches and when query returned null after an error.
            return null;
        } finally {
            // The finally block closes the cursor even on the early return with the hash.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * 查询已安装的应用
     * @param context
     * @return ArrayList<HashMap<String, String>>
     */
    public static ArrayList<HashMap<String, String>> selectInstalled(Context context) {
        // Null, rather than an empty list, signals that the query itself failed; an empty table
        // gives an empty list.
        ArrayList<HashMap<String, String>> resultList = null;

        DBHelper mOpenHelper = DBHelper.getInstance(context);
        String[] projection = new String[] { DBColumns.ID_COL,
                DBColumns.AppUpdateTable.COLUMN_APPID,
                DBColumns.AppUpdateTable.COLUMN_DOWNLOADTID,
                DBColumns.AppUpdateTable.COLUMN_BACKUP_TID,
                DBColumns.AppUpdateTable.COLUMN_PACKAGE_VERSION_NAME,
                DBColumns.AppUpdateTable.COLUMN_PACKAGE_VERSION_ID,
                DBColumns.AppUpdateTable.COLUMN_ICON_URL,
                DBColumns.AppUpdateTable.COLUMN_APPNAME,
                DBColumns.AppUpdateTable.COLUMN_PACKAGE_NAME,
                DBColumns.AppUpdateTable.COLUMN_PACKAGE_SIG,
                DBColumns.AppUpdateTable.COLUMN_APK_SIZE
                 };
        
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            // Rows are sorted by COLUMN_APPID descending, and the list keeps that order.
            cursor = db.query("app_update_table", 
    				projection, 
    				null, 
    				null, 
    				null, 
    				null, 
    				DBColumns.AppUpdateTable.COLUMN_APPID + " desc");
            // On an empty table moveToFirst returns false, and the loop below runs zero times
            // because getCount is 0.
            cursor.moveToFirst();
        }catch (Exception e) {
        	LogUtil.i(TAG, "selectInstalled error " + e.toString());
        	if (cursor != null) {
        		cursor.close();
        	}
        	return resultList;
		}
        
        resultList = new ArrayList<HashMap<String, String>>();
		try {
			// Iterates by count and steps with moveToNext, so it relies on moveToFirst above
			// having placed the cursor on the first row.
			for (int i = 0; i < cursor.getCount(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("appId",cursor.getString(cursor.getColumnIndex(DBColumns.AppUpdateTable.COLUMN_APPID)));
				String tempAppName = cursor.getString(cursor.getColumnIndex(DBColumns.AppUpdateTable.COLUMN_APPNAME));
				if (!TextUtils.isEmpty(tempAppName)) {
					// Every ".apk" is removed, so "Game.apk" becomes "Game"; null or empty names
					// are stored unchanged.
					if (tempAppName.contains(".apk")) {
						tempAppName = tempAppName.replace(".apk", "");
					}
				}
				map.put("appName", tempAppName);
				map.put("pkg",cursor.getString(cursor.getColumnIndex(DBColumns.AppUpdateTable.COLUMN_PACKAGE_NAME)));
				map.put("curVersion",cursor.getString(cursor.getColumnIndex(DBColumns.AppUpdateTable.COLUMN_PACKAGE_VERSION_NAME)));
				// The version code is read as an int and stored as its decimal string; for
				// example, 42 becomes "42".
				map.put("curVersionCode",""+ cursor.getInt(cursor.getColumnIndex(DBColumns.AppUpdateTable.COLUMN_PACKAGE_VERSION_ID)));
				// "clicked" is not a column; every map starts with "0".
				map.put("clicked", "0");
				map.put("packageSig",cursor.getString(cursor.getColumnIndex(DBColumns.AppUpdateTable.COLUMN_PACKAGE_SIG)));
				map.put("download_tid",cursor.getString(cursor.getColumnIndex(DBColumns.AppUpdateTable.COLUMN_DOWNLOADTID)));
				map.put("backup_tid",cursor.getString(cursor.getColumnIndex(DBColumns.AppUpdateTable.COLUMN_BACKUP_TID)));
				map.put("size",cursor.getString(cursor.getColumnIndex(DBColumns.AppUpdateTable.COLUMN_APK_SIZE)));
				map.put("appIconUrl",cursor.getString(cursor.getColumnIndex(DBColumns.AppUpdateTable.COLUMN_ICON_URL)));
				resultList.add(map);
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return resultList;
    }

    /**
     * 查询已安装的应用，以map形式返回，key为包名，value为map
     * @param context
     * @return HashMap<String, HashMap<String, String>>
     */
    public static HashMap<String, HashMap<String, String>> selectInstalledMap(Context context) {
    	HashMap<String, HashMap<String, String>> resultList = null;
    	
    	DBHelper mOpenHelper = DBHelper.getInstance(context);
    	String[] projection = new String[] { DBColumns.ID_COL, DBColumns.AppUpdateTable.COLUMN_APPID,
    			DBColumns.AppUpdateTable.COLUMN_DOWNLOADTID,
    			DBColumns.AppUpdateTable.COLUMN_BACKUP_TID,
    			DBColumns.AppUpdateTable.COLUMN_PACKAGE_VERSION_NAME,
    			DBColumns.AppUpdateTable.COLUMN_PACKAGE_VERSION_ID,
    			DBColumns.AppUpdateTable.COLUMN_ICON_URL, DBColumns.AppUpdateTable.COLUMN_APPNAME,
    			DBColumns.AppUpdateTable.COLUMN_PACKAGE_NAME, DBColumns.AppUpdateTable.COLUMN_PACKAGE_SIG,
    			DBColumns.AppUpdateTable.COLUMN_APK_SIZE };
    	
    	Cursor cursor = null;
    	try {
    		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
    		cursor = db.query("app_update_table", projection, null, null, null, null,
    				DBColumns.AppUpdateTable.COLUMN_APPID + " desc");
    		cursor.moveToFirst();
    	} catch (Exception e) {
    		// Failures return null without logging, unlike selectInstalled.
    		if (cursor != null) {
    			cursor.close();
    		}
    		return resultList;
    	}
    	
        resultList = new HashMap<String, HashMap<String, String>>();
        try {
            for(int i = 0; i < cursor.getCount(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("appId",cursor.getString(cursor.getColumnIndex(DBColumns.AppUpdateTable.COLUMN_APPID)));
                String tempAppName = cursor.getString(cursor.getColumnIndex(DBColumns.AppUpdateTable.COLUMN_APPNAME));
                if (!TextUtils.isEmpty(tempAppName)) {
                	if (tempAppName.contains(".apk")) {
                		tempAppName = tempAppName.replace(".apk", "");
                	}
                }
                map.put("appName", tempAppName);
                map.put("pkg",cursor.getString(cursor.getColumnIndex(DBColumns.AppUpdateTable.COLUMN_PACKAGE_NAME)));
                map.put("curVersion",cursor.getString(cursor.getColumnIndex(DBColumns.AppUpdateTable.COLUMN_PACKAGE_VERSION_NAME)));
                map.put("curVersionCode",""+ cursor.getInt(cursor.getColumnIndex(DBColumns.AppUpdateTable.COLUMN_PACKAGE_VERSION_ID)));
                map.put("clicked", "0");
                map.put("packageSig",cursor.getString(cursor.getColumnIndex(DBColumns.AppUpdateTable.COLUMN_PACKAGE_SIG)));
                map.put("download_tid",cursor.getString(cursor.getColumnIndex(DBColumns.AppUpdateTable.COLUMN_DOWNLOADTID)));
                map.put("backup_tid",cursor.getString(cursor.getColumnIndex(DBColumns.AppUpdateTable.COLUMN_BACKUP_TID)));
                map.put("size",cursor.getString(cursor.getColumnIndex(DBColumns.AppUpdateTable.COLUMN_APK_SIZE)));
                map.put("appIconUrl",cursor.getString(cursor.getColumnIndex(DBColumns.AppUpdateTable.COLUMN_ICON_URL)));
                
                // Keyed by package name, so rows sharing a name overwrite each other and the row
                // sorted last by the descending COLUMN_APPID order remains; for example, ids 9
                // then 4 for one package leave the entry for 4.
                resultList.put(map.get("pkg"), map);
                cursor.moveToNext();
            }
        } finally {
        	if (cursor != null) {
        		cursor.close();
        	}
        }
        
        return resultList;
    }

    /**
     * 查询已安装的应用，只返回backup_tid和对应的appId
     * @param context
     * @return HashMap<String, String>
     */
    public static HashMap<String, String> selectInstalledJustIds(Context context) {
        HashMap<String, String> resultList = null;

        DBHelper mOpenHelper = DBHelper.getInstance(context);
        // Only the row id, app id and backup tid columns are fetched.
        String[] projection = new String[] { DBColumns.ID_COL,
                DBColumns.AppUpdateTable.COLUMN_APPID,
                DBColumns.AppUpdateTable.COLUMN_BACKUP_TID
                 };
        
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            cursor = db.query("app_update_table", 
    				projection, 
    				null, 
    				null, 
    				null, 
    				null, 
    				DBColumns.AppUpdateTable.COLUMN_APPID + " desc");
            cursor.moveToFirst();
        }catch (Exception e) {
        	if (cursor != null) {
        		cursor.close();
        	}
        	return resultList;
		}
        
        resultList = new HashMap<String, String>();
		try {
			for (int i = 0; i < cursor.getCount(); i++) {
				String backUpTId = cursor.getString(cursor.getColumnIndex(DBColumns.AppUpdateTable.COLUMN_BACKUP_TID));
				String appId = cursor.getString(cursor.getColumnIndex(DBColumns.AppUpdateTable.COLUMN_APPID));
				// Maps backup tid to app id. A repeated backup tid keeps the app id of the row
				// sorted last, and a NULL backup tid becomes the null key.
				resultList.put(backUpTId, appId);
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return resultList;
    }

    /**
     * 查询包名与App信息的对应关系
     * @param context
     * @return Map<String, AppPackageAppIdMappingInfo>  PackageName做Key-AppPackageAppIdMappingInfo做Value
     */
    public static Map<String, AppPackageAppIdMappingInfo> selectAppPackageAppIdMappingInfo(Context context){
    	
        DBHelper mOpenHelper = DBHelper.getInstance(context);
        String[] projection = new String[] { 
                DBColumns.AppUpdateTable.COLUMN_PACKAGE_NAME,
        		DBColumns.AppUpdateTable.COLUMN_APPID,
        		DBColumns.AppUpdateTable.COLUMN_DOWNLOADTID,
        		DBColumns.AppUpdateTable.COLUMN_APPNAME,
        		DBColumns.AppUpdateTable.COLUMN_ICON_URL,
        		DBColumns.AppUpdateTable.COLUMN_APK_SIZE,
        		DBColumns.AppUpdateTable.COLUMN_PACKAGE_VERSION_NAME,
        		DBColumns.AppUpdateTable.COLUMN_APP_RATE
        };
        
        Cursor cursor = null;
        Map<String, AppPackageAppIdMappingInfo> resultMap;
        try {
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            // No ordering is requested, so when package names repeat, which row survives in the
            // map is not fixed.
            cursor = db.query("app_update_table", 
    				projection, 
    				null, 
    				null, 
    				null, 
    				null, 
    				null);
            
            if (cursor == null) {
            	// Returns the immutable Collections.emptyMap, so callers must not add to the
            	// result in this case.
            	return Collections.emptyMap();
            }
            
            resultMap = new HashMap<String, AppPackageAppIdMappingInfo>();
            if (cursor.moveToFirst()) {
            	
            	// Column indices are looked up once, before the loop, rather than for every row.
            	int idxForPackageName = cursor.getColumnIndex(DBColumns.AppUpdateTable.COLUMN_PACKAGE_NAME);
            	int idxForAppId = cursor.getColumnIndex(DBColumns.AppUpdateTable.COLUMN_APPID);
            	int idxForTid = cursor.getColumnIndex(DBColumns.AppUpdateTable.COLUMN_DOWNLOADTID);
            	int idxForAppName = cursor.getColumnIndex(DBColumns.AppUpdateTable.COLUMN_APPNAME);
            	int idxForIconUrl = cursor.getColumnIndex(DBColumns.AppUpdateTable.COLUMN_ICON_URL);
            	int idxForApkSize = cursor.getColumnIndex(DBColumns.AppUpdateTable.COLUMN_APK_SIZE);
            	int idxForVersionName = cursor.getColumnIndex(DBColumns.AppUpdateTable.COLUMN_PACKAGE_VERSION_NAME);
            	int idxForAppRate = cursor.getColumnIndex(DBColumns.AppUpdateTable.COLUMN_APP_RATE);
            	
            	do {
            		final AppPackageAppIdMappingInfo mappingInfo = new AppPackageAppIdMappingInfo(
            								cursor.getString(idxForPackageName),
            								cursor.getString(idxForAppId),
            								cursor.getString(idxForTid),
            								cursor.getString(idxForAppName),
            								cursor.getString(idxForIconUrl),
            								cursor.getString(idxForApkSize),
            								cursor.getString(idxForVersionName),
            								cursor.getString(idxForAppRate));
            		resultMap.put(mappingInfo.packageName, mappingInfo);
            	}while(cursor.moveToNext());
            }
        }catch (Exception e) {
        	// Any failure, including one while reading rows, discards the partial map and returns
        	// an immutable empty map; the finally block still closes the cursor.
        	return Collections.emptyMap();
		} finally {
        	if (cursor != null) {
        		cursor.close();
        	}
		}
		
		// A mutable HashMap is returned here, and it is empty if the table has no rows.
		return resultMap;
    }
    
    public interface IAppDBStatusListener {
        /**
         * Called with no details after any write that changed at least one row, on the thread that
         * wrote.
         */
        public void onStatusChanged();
    }
    
    /**
     * Plain holder for one app_update_table row. Every field is a public mutable String taken as
     * read from the cursor, so columns such as apkSize and appRate arrive as text.
     */
    public static final class AppPackageAppIdMappingInfo{
    	/**
    	 * 包名
    	 */
    	public String packageName;
    	/**
    	 * AppID
    	 */
    	public String appId;
    	/**
    	 * TId
    	 */
    	public String tId;
    	/**
    	 * App名称
    	 */
    	public String appName;
    	/**
    	 * appIcon的地址
    	 */
    	public String iconUrl;
    	
    	/**
    	 * Size as the text stored in COLUMN_APK_SIZE; no unit conversion is done here.
    	 */
    	public String apkSize;
    	
    	public String versionName;
    	
    	/**
    	 * App评分
    	 */
    	public String appRate;
    	
    	public AppPackageAppIdMappingInfo(String packageName,
    									  String appId,
    									  String tId,
    									  String appName,
    									  String iconUrl,
    									  String apkSize,
    									  String versionName,
    									  String appRate){
    		this.packageName = packageName;
    		this.appId = appId;
    		this.tId = tId;
    		this.appName = appName;
    		this.iconUrl = iconUrl;
    		this.apkSize = apkSize;
    		this.versionName = versionName;
    		this.appRate = appRate;
    	}
    }
}

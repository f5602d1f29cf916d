/*
 * Opens the SDK's SQLite database through one process-wide helper and defines its only table, with
 * at most one row per package name holding version, download and display fields. Schema changes
 * are handled by dropping and recreating that table.
 */
package com.mimeren.eshore.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mimeren.eshore.database.DBColumns.AppUpdateTable;

/**
 * SDK 的数据库，目前只有应用更新表 app_update_table
 */
public class DBHelper extends SQLiteOpenHelper {
    /**
     * 数据库文件名，Ctsdk.setStoreConfig 会给它加前缀，所以不是 final
     */
    public static String DATABASE_NAME = "ctsdk.db";
    /**
     * Raising this value makes onUpgrade run on the next open, which discards every stored row.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_APP_UPDATE = "app_update_table";

    private static DBHelper sInstance;

    private DBHelper(Context context) {
        // The name is read once, here. A prefix must therefore be set before the first
        // getInstance; later changes do not affect the singleton.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized DBHelper getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept so the singleton holds no Activity. The file itself
            // is not opened until a readable or writable database is first requested.
            sInstance = new DBHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created. Package name is UNIQUE, so a plain
        // second insert for the same name breaks the constraint. Counters, status and the
        // force-show flag default to 0, and APK and patch sizes are stored as text.
        db.execSQL("CREATE TABLE " + TABLE_APP_UPDATE + " ("
                + DBColumns.ID_COL + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + AppUpdateTable.COLUMN_APPID + " TEXT, "
                + AppUpdateTable.COLUMN_APPNAME + " TEXT, "
                + AppUpdateTable.COLUMN_PACKAGE_NAME + " TEXT UNIQUE, "
                + AppUpdateTable.COLUMN_PACKAGE_VERSION_NAME + " TEXT, "
                + AppUpdateTable.COLUMN_PACKAGE_VERSION_ID + " INTEGER, "
                + AppUpdateTable.COLUMN_PACKAGE_SIG + " TEXT, "
                + AppUpdateTable.COLUMN_IGNORE_VERSION_ID + " INTEGER DEFAULT "
                + AppUpdateTable.IGNORE_VERSION_ID_DEFAULT_VALUE + ", "
                + AppUpdateTable.COLUMN_ICON_URL + " TEXT, "
                + AppUpdateTable.COLUMN_DOWNLOADTID + " TEXT, "
                + AppUpdateTable.COLUMN_BACKUP_TID + " TEXT, "
                + AppUpdateTable.COLUMN_APK_URL + " TEXT, "
                + AppUpdateTable.COLUMN_APK_SIZE + " TEXT, "
                + AppUpdateTable.COLUMN_DOWNLOADPATH + " TEXT, "
                + AppUpdateTable.COLUMN_DESC + " TEXT, "
                + AppUpdateTable.COLUMN_UPDATE_NOTE + " TEXT, "
                + AppUpdateTable.COLUMN_UPDATE_DATE + " INTEGER, "
                + AppUpdateTable.COLUMN_FREQUENCY + " INTEGER DEFAULT 0, "
                + AppUpdateTable.COLUMN_DOWNLOADCOUNT + " INTEGER DEFAULT 0, "
                + AppUpdateTable.COLUMN_DOWNLOADSTATUS + " INTEGER DEFAULT 0, "
                + AppUpdateTable.COLUMN_HASH + " TEXT, "
                + AppUpdateTable.COLUMN_PATCH_SIZE + " TEXT, "
                + AppUpdateTable.COLUMN_FORCE_SHOW + " INTEGER DEFAULT 0, "
                + AppUpdateTable.COLUMN_PACKAGE_OLD_VERSION_ID + " INTEGER DEFAULT 0, "
                + AppUpdateTable.COLUMN_PACKAGE_OLD_VERSION_NAME + " TEXT, "
                + AppUpdateTable.COLUMN_APP_RATE + " REAL, "
                + AppUpdateTable.COLUMN_APP_RATE_COUNT + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping and recreating ignores oldVersion, so every upgrade empties the table rather
        // than migrating rows.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_APP_UPDATE);
        onCreate(db);
    }
}

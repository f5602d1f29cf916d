/*
 * Holds the column names of app_update_table as string constants, so AppDB's queries and row
 * readers name the same columns. The string values are the real SQLite column names. Changing a
 * value changes which column every query reads, while the Java constant names can be renamed
 * freely.
 */
package com.mimeren.eshore.database;

/**
 * 各个表的字段名
 */
public class DBColumns {
    /**
     * Row key column, listed first in AppDB's projections; "_id" is the name Android cursor
     * adapters look for.
     */
    public static final String ID_COL = "_id";
    
    /**
     * An inner class used only as a namespace. Its constants are compile-time values reached as
     * DBColumns.AppUpdateTable.X, without an instance.
     */
    public class AppUpdateTable {
        // AppId
        public static final String COLUMN_APPID = "id";
        
        // App名称
        public static final String COLUMN_APPNAME = "name";
        
        // packagename
        public static final String COLUMN_PACKAGE_NAME = "packagename";
        
        // versionName
        public static final String COLUMN_PACKAGE_VERSION_NAME = "packageversionname";
        
        // versionCode
        public static final String COLUMN_PACKAGE_VERSION_ID = "packageversion";
        
        // 签名
        public static final String COLUMN_PACKAGE_SIG = "packagesig";
        
        // 忽略更新的版本
        public static final String COLUMN_IGNORE_VERSION_ID = "ignoreversion";
        
        // AppIcon的地址
        public static final String COLUMN_ICON_URL = "iconurl";
        
        // downloadTId
        public static final String COLUMN_DOWNLOADTID = "download_Id";
        
        // backupTId
        public static final String COLUMN_BACKUP_TID = "backup_tid";
        
        // Apkurl
        public static final String COLUMN_APK_URL = "apkurl";
        
        // Apk文件Size
        public static final String COLUMN_APK_SIZE = "apksize";
        
        // 下载地址
        public static final String COLUMN_DOWNLOADPATH = "downloadpath";
        
        // 简介
        public static final String COLUMN_DESC = "desk";
        
        // 修改说明
        public static final String COLUMN_UPDATE_NOTE = "update_note";
        
        // 更新时间
        public static final String COLUMN_UPDATE_DATE = "updatedate";
        
        // frequency
        public static final String COLUMN_FREQUENCY = "frequency";
        
        // 下载次数
        public static final String COLUMN_DOWNLOADCOUNT = "downloadcount";
        
        // 下载状态
        public static final String COLUMN_DOWNLOADSTATUS = "downloadstatus";
        
        // hash值
        public static final String COLUMN_HASH = "hash";
        
        // 补丁大小
        public static final String COLUMN_PATCH_SIZE = "patch_size";
        
        // force_show
        public static final String COLUMN_FORCE_SHOW = "force_show";
        
        // 老版本id
        public static final String COLUMN_PACKAGE_OLD_VERSION_ID = "package_oldversion";
        
        // 老版本名称
        public static final String COLUMN_PACKAGE_OLD_VERSION_NAME = "package_oldversionname";
        
        //应用评分
        public static final String COLUMN_APP_RATE = "apprate";
        
        //应用评分次数
        public static final String COLUMN_APP_RATE_COUNT = "apprate_count";
        
        /**
         * ignoreversion默认值
         */
        public static final long IGNORE_VERSION_ID_DEFAULT_VALUE = -1L;
        
        /**
         * Three distinct long codes numbered 0 to 2; a new state needs a value not already taken.
         */
        public static final long STATUS_NOT_START = 0L;
        public static final long STATUS_DOWNLOADING = 1L;
        public static final long STATUS_FINISHED = 2L;
    }
}

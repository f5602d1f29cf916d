/*
 * Holds one app's catalog and download-state record and converts it between three forms: server
 * JSON (the JSON constructor, parse and parseList), an Android ContentValues row for database
 * writes, and a Cursor row read back through parse(Cursor) and parseList(Cursor). The column names
 * written by toContentValues are the ones initIndex looks up, so the two must change together.
 * Cursor column positions are cached in static fields shared by all instances and resolved once,
 * from the first cursor parsed. isBaseAppInfoValid and equalWithoutDownload check and compare the
 * catalog fields while ignoring local download state.
 */
package com.mimeren.eshore.apps;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.mimeren.eshore.util.MySetting;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SuggestAppInfo reuses the JSON constructor and toJson, adding its own key on top.
 */
public class BaseAppInfo {
    // 应用相关
    protected String mApkSize;

    protected String mApkUrl;

    protected String mDesc;

    protected String mIconUrl;

    protected String mId;

    protected String mName;

    protected String mPackageName;

    protected String mPackageSig;

    protected int mPackageVersionCode;

    protected String mPackageVersionName;

    protected String mPatchSize;

    /**
     * NaN when the JSON has no usable rate, which is optDouble's default; toJson then omits it and
     * isBaseAppInfoValid rejects the record.
     */
    protected double mAppRate;

    protected long mAppRateCount;

    /**
     * Must be non-negative for isBaseAppInfoValid to accept the record.
     */
    protected long mUpdateDate;

    protected String mTid;

    /**
     * Text form of a numeric JSON value; see the JSON constructor for how it is built.
     */
    protected String mBackupTid;

    protected long mDownloadCount;

    // 应用状态相关
    protected int mPackageOldVersionCode;

    /**
     * Like the old version code, filled only from a cursor or a setter; the JSON constructor
     * leaves both unset.
     */
    protected String mPackageOldVersionName;

    /**
     * Local state: reset to 0 by the JSON constructor, persisted through toContentValues, and
     * excluded from equalWithoutDownload.
     */
    protected long mDownloadStatus;

    protected String mUpdateNote;

    protected String mDownloadPath;

    // 视客户端配置而定
    protected int mForceShow;

    /**
     * Server JSON keys, shared by the constructor and toJson. Old version, download status and
     * download path are never written to or read from JSON, so they do not survive a round trip.
     */
    private static String JSON_APPNAME = "name";

    private static String JSON_PACKAGENAME = "package_name";

    private static String JSON_PACKAGESIG = "package_sig";

    private static String JSON_PACKAGEVERSION = "version_code";

    private static String JSON_PACKAGEVERSION_NAME = "version";

    private static String JSON_ICONURL = "icon_url";

    private static String JSON_APKURL = "download_url";

    private static String JSON_APKSIZE = "size";

    private static String JSON_DESCRIPTION = "description";

    private static String JSON_APPID = "id";

    private static String JSON_DOWNLOAD_COUNT = "download_count";

    private static String JSON_RATE = "rate";

    private static String JSON_RATE_COUNT = "rate_count";

    private static String JSON_UPDATE_DATE = "update_date";

    private static String JSON_PATCH_SIZE = "patch_size";

    private static String JSON_TID = "download_tid";

    private static String JSON_BACKUP_TID = "backup_tid";

    private static String JSON_UPDATE_NOTE = "update_note";

    private static String JSON_FORCE_SHOW = "force_show";

    /**
     * Cursor column positions, filled once by initIndex and shared by every parse(Cursor) call
     * across all instances.
     */
    private static int sIndexApkSize;

    private static int sIndexApkUrl;

    private static int sIndexAppId;

    private static int sIndexAppName;

    private static int sIndexDownloadStatus;

    private static int sIndexDesc;

    private static int sIndexIconUrl;

    private static int sIndexPackageName;

    private static int sIndexPackageSig;

    private static int sIndexPackageVersionCode;

    private static int sIndexPackageVersionName;

    private static int sIndexPackageOldVersionCode;

    private static int sIndexPackageOldVersionName;

    private static int sIndexDownloadPath;

    private static int sIndexDownloadCount;

    private static int sIndexAppRate;

    private static int sIndexAppRateCount;

    private static int sIndexPatchSize;

    private static int sIndexUpdateDate;

    private static int sIndexTid;

    private static int sIndexBackupTid;

    private static int sIndexUpdateNote;

    private static int sIndexForceShow;

    /**
     * Never reset, so every cursor passed to parse must have the same column layout as the first
     * one.
     */
    private static boolean sIsIndexInit = false;

    /**
     * 功能：默认构造函数
     */
    public BaseAppInfo() {
    }

    /**
     * 功能：copy constructor
     * 
     * @param baseAppInfo
     */
    public BaseAppInfo(BaseAppInfo baseAppInfo) {
        // Copies every field, local download state included; String fields are shared, which is
        // harmless because strings are immutable.
        this.mName = baseAppInfo.mName;
        this.mPackageName = baseAppInfo.mPackageName;
        this.mPackageSig = baseAppInfo.mPackageSig;
        this.mPackageVersionCode = baseAppInfo.mPackageVersionCode;
        this.mPackageVersionName = baseAppInfo.mPackageVersionName;
        this.mPackageOldVersionCode = baseAppInfo.mPackageOldVersionCode;
        this.mPackageOldVersionName = baseAppInfo.mPackageOldVersionName;
        this.mIconUrl = baseAppInfo.mIconUrl;
        this.mApkUrl = baseAppInfo.mApkUrl;
        this.mApkSize = baseAppInfo.mApkSize;
        this.mPatchSize = baseAppInfo.mPatchSize;
        this.mDesc = baseAppInfo.mDesc;
        this.mId = baseAppInfo.mId;
        this.mDownloadStatus = baseAppInfo.mDownloadStatus;
        this.mDownloadCount = baseAppInfo.mDownloadCount;
        this.mAppRate = baseAppInfo.mAppRate;
        this.mAppRateCount = baseAppInfo.mAppRateCount;
        this.mUpdateDate = baseAppInfo.mUpdateDate;
        this.mTid = baseAppInfo.mTid;
        this.mBackupTid = baseAppInfo.mBackupTid;
        this.mDownloadPath = baseAppInfo.mDownloadPath;
        this.mUpdateNote = baseAppInfo.mUpdateNote;
        this.mForceShow = baseAppInfo.mForceShow;
    }

    /**
     * Missing keys give org.json defaults: an empty string, 0, or NaN for the rate. A null object
     * leaves all strings null and all numbers 0.
     */
    public BaseAppInfo(JSONObject jsonObj) {
        if (jsonObj != null) {
            this.mName = jsonObj.optString(JSON_APPNAME);
            this.mPackageName = jsonObj.optString(JSON_PACKAGENAME);
            this.mPackageSig = jsonObj.optString(JSON_PACKAGESIG);
            this.mPackageVersionCode = jsonObj.optInt(JSON_PACKAGEVERSION);
            this.mPackageVersionName = jsonObj.optString(JSON_PACKAGEVERSION_NAME);
            this.mIconUrl = jsonObj.optString(JSON_ICONURL);
            this.mApkUrl = jsonObj.optString(JSON_APKURL);
            this.mApkSize = jsonObj.optString(JSON_APKSIZE);
            this.mDesc = jsonObj.optString(JSON_DESCRIPTION);
            this.mId = jsonObj.optString(JSON_APPID);
            this.mDownloadCount = jsonObj.optLong(JSON_DOWNLOAD_COUNT);
            this.mAppRate = jsonObj.optDouble(JSON_RATE);
            this.mAppRateCount = jsonObj.optLong(JSON_RATE_COUNT);
            this.mUpdateDate = jsonObj.optLong(JSON_UPDATE_DATE);
            this.mPatchSize = jsonObj.optString(JSON_PATCH_SIZE);
            this.mTid = jsonObj.optString(JSON_TID);
            // Read as a number and then turned into text, so a missing key yields "0" rather than
            // an empty string, and 12345 gives "12345".
            this.mBackupTid = jsonObj.optLong(JSON_BACKUP_TID) + "";
            // optString returns an empty string rather than null for a missing key, so trim always
            // has a string to work on; surrounding whitespace from the server is dropped.
            this.mUpdateNote = jsonObj.optString(JSON_UPDATE_NOTE).trim();

            // Force-show is parsed only when the client setting allows it; otherwise it is 0, so
            // isForceShow returns false.
            if (MySetting.mEnableAnalysisForceShowFiled) {
                this.mForceShow = jsonObj.optInt(JSON_FORCE_SHOW);
            } else {
                this.mForceShow = 0;
            }
        }
        // Set outside the null check, so every record built from JSON starts in status 0 whatever
        // the server sent.
        this.mDownloadStatus = 0;
    }

    public static BaseAppInfo parse(JSONObject jsonObject) {
        return new BaseAppInfo(jsonObject);
    }

    /**
     * A null array gives an empty list.
     */
    public static List<BaseAppInfo> parseList(JSONArray jsonArray) {
        List<BaseAppInfo> list = new ArrayList<BaseAppInfo>();
        if (null != jsonArray) {
            for (int i = 0; i < jsonArray.length(); i++) {
                // optJSONObject gives null for entries that are not objects; these still become
                // records with null strings and are kept, so the list length always equals the
                // array length. isBaseAppInfoValid rejects such records.
                JSONObject obj = jsonArray.optJSONObject(i);
                BaseAppInfo item = parse(obj);
                list.add(item);
            }
        }
        return list;
    }

    /**
     * 功能：get JSONObject from this object
     * 
     * @return JSONObject
     */
    public JSONObject toJson() {
        // Exceptions are swallowed, so a failure returns the fields put so far. Null string fields
        // end up absent, because org.json's put removes a key when given null.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(JSON_APPNAME, mName);
            jsonObject.put(JSON_PACKAGENAME, mPackageName);
            jsonObject.put(JSON_PACKAGESIG, mPackageSig);
            jsonObject.put(JSON_PACKAGEVERSION, mPackageVersionCode);
            jsonObject.put(JSON_PACKAGEVERSION_NAME, mPackageVersionName);
            jsonObject.put(JSON_APKSIZE, mApkSize);
            jsonObject.put(JSON_APKURL, mApkUrl);
            jsonObject.put(JSON_DESCRIPTION, mDesc);
            jsonObject.put(JSON_ICONURL, mIconUrl);
            jsonObject.put(JSON_APPID, mId);
            jsonObject.put(JSON_DOWNLOAD_COUNT, mDownloadCount);
            // A missing rate (NaN) stays missing: put throws on NaN.
            if (!Double.isNaN(mAppRate)) {
                jsonObject.put(JSON_RATE, mAppRate);
            }
            jsonObject.put(JSON_RATE_COUNT, mAppRateCount);
            jsonObject.put(JSON_UPDATE_DATE, mUpdateDate);
            jsonObject.put(JSON_PATCH_SIZE, mPatchSize);
            jsonObject.put(JSON_TID, mTid);
            jsonObject.put(JSON_UPDATE_NOTE, mUpdateNote);
            jsonObject.put(JSON_BACKUP_TID, mBackupTid);
            jsonObject.put(JSON_FORCE_SHOW, mForceShow);
        } catch (Exception e) {
        }
        return jsonObject;
    }

    /**
     * 功能：get ContentValues from this object
     * 
     * @return ContentValues
     */
    public ContentValues toContentValues() {
        // Column names must match those read in initIndex, for example "desk" for the description
        // and "download_Id" for the tid. The old version fields are read by parse(Cursor) but are
        // not written here.
        ContentValues contentValues = new ContentValues();

        contentValues.put("apksize", this.mApkSize);
        contentValues.put("apkurl", this.mApkUrl);
        contentValues.put("id", this.mId);
        contentValues.put("name", this.mName);
        contentValues.put("desk", this.mDesc);
        contentValues.put("iconurl", this.mIconUrl);
        contentValues.put("packagename", this.mPackageName);
        contentValues.put("packagesig", this.mPackageSig);
        contentValues.put("packageversion", this.mPackageVersionCode);
        contentValues.put("packageversionname", this.mPackageVersionName);
        contentValues.put("downloadstatus", this.mDownloadStatus);
        contentValues.put("downloadpath", this.mDownloadPath);
        contentValues.put("downloadcount", this.mDownloadCount);
        contentValues.put("apprate", this.mAppRate);
        contentValues.put("apprate_count", this.mAppRateCount);
        contentValues.put("updatedate", this.mUpdateDate);
        contentValues.put("patch_size", this.mPatchSize);
        contentValues.put("download_Id", this.mTid);
        contentValues.put("backup_tid", this.mBackupTid);
        contentValues.put("update_note", this.mUpdateNote);
        contentValues.put("force_show", this.mForceShow);
        return contentValues;
    }

    /**
     * Resolves column positions by name on the first call only; getColumnIndex gives -1 for a
     * column the cursor lacks.
     */
    private static void initIndex(Cursor cur) {
        if (!sIsIndexInit) {
            sIndexApkSize = cur.getColumnIndex("apksize");
            sIndexApkUrl = cur.getColumnIndex("apkurl");
            sIndexAppId = cur.getColumnIndex("id");
            sIndexAppName = cur.getColumnIndex("name");
            sIndexDesc = cur.getColumnIndex("desk");
            sIndexIconUrl = cur.getColumnIndex("iconurl");
            sIndexPackageName = cur.getColumnIndex("packagename");
            sIndexPackageSig = cur.getColumnIndex("packagesig");
            sIndexPackageVersionCode = cur.getColumnIndex("packageversion");
            sIndexPackageVersionName = cur.getColumnIndex("packageversionname");
            sIndexPackageOldVersionCode = cur.getColumnIndex("package_oldversion");
            sIndexPackageOldVersionName = cur.getColumnIndex("package_oldversionname");
            sIndexDownloadStatus = cur.getColumnIndex("downloadstatus");
            sIndexDownloadPath = cur.getColumnIndex("downloadpath");
            sIndexDownloadCount = cur.getColumnIndex("downloadcount");
            sIndexAppRate = cur.getColumnIndex("apprate");
            sIndexAppRateCount = cur.getColumnIndex("apprate_count");
            sIndexPatchSize = cur.getColumnIndex("patch_size");
            sIndexUpdateDate = cur.getColumnIndex("updatedate");
            sIndexTid = cur.getColumnIndex("download_Id");
            sIndexBackupTid = cur.getColumnIndex("backup_tid");
            sIndexUpdateNote = cur.getColumnIndex("update_note");
            sIndexForceShow = cur.getColumnIndex("force_show");
        }
        // Set after the if block, so the lookups run at most once per process.
        sIsIndexInit = true;
    }

    /**
     * 功能：parse BaseAppInfo from Cursor
     * 
     * @param cur
     * @return
     */
    public static BaseAppInfo parse(Cursor cur) {
        // Reads the cursor's current row without moving the cursor, so the caller must position it
        // first; a null cursor gives null.
        if (null == cur) {
            return null;
        } else {
            initIndex(cur);
            BaseAppInfo baseAppInfo = new BaseAppInfo();
            baseAppInfo.mApkSize = cur.getString(sIndexApkSize);
            baseAppInfo.mApkUrl = cur.getString(sIndexApkUrl);
            baseAppInfo.mDesc = cur.getString(sIndexDesc);
            baseAppInfo.mIconUrl = cur.getString(sIndexIconUrl);
            baseAppInfo.mId = cur.getString(sIndexAppId);
            baseAppInfo.mName = cur.getString(sIndexAppName);
            baseAppInfo.mPackageName = cur.getString(sIndexPackageName);
            baseAppInfo.mPackageSig = cur.getString(sIndexPackageSig);
            baseAppInfo.mPackageVersionCode = cur.getInt(sIndexPackageVersionCode);
            baseAppInfo.mPackageVersionName = cur.getString(sIndexPackageVersionName);
            baseAppInfo.mPackageOldVersionCode = cur.getInt(sIndexPackageOldVersionCode);
            baseAppInfo.mPackageOldVersionName = cur.getString(sIndexPackageOldVersionName);
            baseAppInfo.mDownloadStatus = cur.getLong(sIndexDownloadStatus);
            baseAppInfo.mDownloadPath = cur.getString(sIndexDownloadPath);
            baseAppInfo.mDownloadCount = cur.getLong(sIndexDownloadCount);
            baseAppInfo.mAppRate = cur.getDouble(sIndexAppRate);
            baseAppInfo.mAppRateCount = cur.getLong(sIndexAppRateCount);
            baseAppInfo.mPatchSize = cur.getString(sIndexPatchSize);
            baseAppInfo.mUpdateDate = cur.getLong(sIndexUpdateDate);
            baseAppInfo.mTid = cur.getString(sIndexTid);
            baseAppInfo.mBackupTid = cur.getString(sIndexBackupTid);
            baseAppInfo.mUpdateNote = cur.getString(sIndexUpdateNote);
            baseAppInfo.mForceShow = cur.getInt(sIndexForceShow);

            return baseAppInfo;
        }
    }

    /**
     * 功能：parse a list of BaseAppInfo from Cursor
     * 
     * @param cur
     * @return
     */
    public static List<BaseAppInfo> parseList(Cursor cur) {
        List<BaseAppInfo> list = new ArrayList<BaseAppInfo>();
        // moveToFirst is false on an empty cursor, which gives an empty list. The loop leaves the
        // cursor past the last row and does not close it.
        if (null != cur && cur.moveToFirst()) {
            do {
                list.add(parse(cur));
            } while (cur.moveToNext());
        }
        return list;
    }

    public static boolean isBaseAppInfoValid(BaseAppInfo baseAppInfo) {

        // Only the apk size must be non-empty; the other strings need only be non-null, so empty
        // strings from missing JSON keys pass. Numbers must be non-negative, and a NaN rate fails
        // because 0 <= NaN is false, so JSON without a rate is rejected. Old version, download
        // path, download status and update note are not checked.
        return null != baseAppInfo && !TextUtils.isEmpty(baseAppInfo.mApkSize)
                && null != baseAppInfo.mApkUrl && null != baseAppInfo.mDesc
                && null != baseAppInfo.mIconUrl && null != baseAppInfo.mId
                && null != baseAppInfo.mName && null != baseAppInfo.mPackageName
                && null != baseAppInfo.mPackageSig
                && 0 <= baseAppInfo.mPackageVersionCode && null != baseAppInfo.mPackageVersionName
                && 0 <= baseAppInfo.mDownloadCount && 0 <= baseAppInfo.mAppRate
                && 0 <= baseAppInfo.mAppRateCount && 0 <= baseAppInfo.mUpdateDate
                && null != baseAppInfo.mPatchSize
                && null != baseAppInfo.mTid && null != baseAppInfo.mBackupTid
                && 0 <= baseAppInfo.mForceShow;
    }

    public String getApkSize() {
        return mApkSize;
    }

    public void setApkSize(String apkSize) {
        this.mApkSize = apkSize;
    }

    public String getApkUrl() {
        return mApkUrl;
    }

    public void setApkUrl(String apkUrl) {
        this.mApkUrl = apkUrl;
    }

    public String getDesc() {
        return mDesc;
    }

    public void setDesc(String desc) {
        this.mDesc = desc;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.mIconUrl = iconUrl;
    }

    public String getBackupTid() {
        return mBackupTid;
    }

    public void setBackupTid(String nBackupTid) {
        this.mBackupTid = nBackupTid;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        this.mPackageName = packageName;
    }

    public double getAppRate() {
        return mAppRate;
    }

    public void setAppRate(double nAppRate) {
        this.mAppRate = nAppRate;
    }

    public long getAppRateCount() {
        return mAppRateCount;
    }

    public void setAppRateCount(long nAppRateCount) {
        this.mAppRateCount = nAppRateCount;
    }

    public long getUpdateDate() {
        return mUpdateDate;
    }

    public void setUpdateDate(long nUpdateDate) {
        this.mUpdateDate = nUpdateDate;
    }

    public String getPackageSig() {
        return mPackageSig;
    }

    public void setPackageSig(String packageSig) {
        this.mPackageSig = packageSig;
    }

    public long getDownloadCount() {
        return mDownloadCount;
    }

    public void setDownloadCount(long downloadCount) {
        this.mDownloadCount = downloadCount;
    }

    /**
     * Returns the numeric version code, not the version name.
     */
    public int getPackageVersion() {
        return mPackageVersionCode;
    }

    public String getPackageVersionName() {
        return mPackageVersionName;
    }

    public void setPackageVersion(int packageVersion) {
        this.mPackageVersionCode = packageVersion;
    }

    public void setPackageVersionName(String strVersionName) {
        this.mPackageVersionName = strVersionName;
    }

    public int getPackageOldVersion() {
        return mPackageOldVersionCode;
    }

    public void setPackageOldVersion(int nOldVersion) {
        this.mPackageOldVersionCode = nOldVersion;
    }

    public String getPackageOldVersionName() {
        return mPackageOldVersionName;
    }

    public void setPackageOldVersionName(String oldVersionName) {
        this.mPackageOldVersionName = oldVersionName;
    }

    public long getDownloadStatus() {
        return mDownloadStatus;
    }

    public void setDownloadStatus(long downloadStatus) {
        this.mDownloadStatus = downloadStatus;
    }

    public String getDownloadPath() {
        return mDownloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        this.mDownloadPath = downloadPath;
    }

    public String getTid() {
        return mTid;
    }

    public void setTid(String nTid) {
        this.mTid = nTid;
    }

    /**
     * Not trimmed here, unlike the value set by the JSON constructor.
     */
    public void setUpdateNote(String updateNote) {
        this.mUpdateNote = updateNote;
    }

    public String getUpdateNote() {
        return this.mUpdateNote;
    }

    /**
     * Only the value 1 counts; 2 or any other non-zero value gives false.
     */
    public boolean isForceShow() {
        return this.mForceShow == 1;
    }

    /**
     * Compares the catalog fields, leaving out download status, download path, old version and
     * update note. It calls equals on this object's strings, so they and the argument must be
     * non-null; only the two tids use the null-tolerant TextUtils.equals. Rates are compared with
     * ==, so two NaN rates compare unequal.
     */
    public boolean equalWithoutDownload(BaseAppInfo baseAppInfo) {

        return this.mApkSize.equals(baseAppInfo.getApkSize())
                && this.mApkUrl.equals(baseAppInfo.getApkUrl())
                && this.mDesc.equals(baseAppInfo.getDesc())
                && this.mIconUrl.equals(baseAppInfo.getIconUrl())
                && this.mId.equals(baseAppInfo.getId())
                && this.mName.equals(baseAppInfo.getName())
                && this.mPackageName.equals(baseAppInfo.getPackageName())
                && this.mPackageSig.equals(baseAppInfo.getPackageSig())
                && this.mPackageVersionCode == baseAppInfo.getPackageVersion()
                && this.mPackageVersionName.equals(baseAppInfo.getPackageVersionName())
                && this.mDownloadCount == baseAppInfo.getDownloadCount()
                && this.mAppRate == baseAppInfo.getAppRate()
                && this.mAppRateCount == baseAppInfo.getAppRateCount()
                && this.mUpdateDate == baseAppInfo.getUpdateDate()
                && this.mPatchSize.equals(baseAppInfo.mPatchSize)
                && TextUtils.equals(this.mTid, baseAppInfo.getTid())
                && TextUtils.equals(this.mBackupTid, baseAppInfo.getBackupTid())
                && this.mForceShow == baseAppInfo.mForceShow;
    }
}

/*
 * Holds one update entry and moves it between three forms: a server JSON object, a Parcel, and
 * JSON text written back for storage. fromJson builds instances, fills every field from fixed
 * keys, and drops skin entries. The array form keeps only entries that pass isValidInfo.
 * isValidInfo checks the required fields and the download URLs, then compares the offered version
 * code with the installed one. toJson uses the same keys as fromJson, so stored text can be parsed
 * again with fromJson.
 */
package com.cybelix.update;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.mimeren.eshore.update.model.DialogButton;
import com.mimeren.browser.update.model.UpdateInfo;
import com.cybelix.game.android.utils.Log;
import com.mimeren.browser.util.PackageUtil;
import com.cybelix.game.android.AppContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DolphinUpdateInfo implements UpdateInfo {
    /**
     * Set by default to the dolphin type, so an instance built in createFromParcel keeps it
     * without reading it from the parcel.
     */
    protected String mType = TYPE_DOLPHIN;

    public static final String TYPE_DOLPHIN = "dolphin";

    /**
     * Entries of this type are turned away: fromJson returns null for them.
     */
    public static final String TYPE_SKIN = "skin";

    /**
     * When mIncrement is true this is the patch URL; otherwise it is the full APK URL.
     */
    private String mUrl;

    private String mVersionName;

    private int mVersionCode;

    private boolean mIsPromote;

    private String mTitle;

    private String mContentTitle;

    private String mUpdateTime;

    private String mChangeLog;

    private boolean mForceUpdate = false;

    // Default value is auto=true
    private boolean mIsAuto = true;

    private String mPackageName;

    /**
     * Size text as the server sends it (for example "12.5MB"); mApkSize holds the same size parsed
     * into bytes.
     */
    private String mSize;

    /**
     * Not parcelled or written to JSON; it is recomputed from mSize each time an instance is
     * built.
     */
    private int mApkSize;

    /**
     * True when mUrl points to a .patch file that must be applied, with mApkUrl as the
     * full-package fallback.
     */
    private boolean mIncrement;

    private String mIncSize;

    private String mApkUrl;

    /**
     * Identifies this update; the manager compares it with the stored apply-error hash to decide
     * whether to abandon the patch.
     */
    private String mHashCode;

    /**
     * Converts size text to bytes using 1024-based units. "12.5MB" becomes "12.5m", giving
     * 13107200. "300KB" gives 307200, "512b" gives 512, and "1024" parses as plain bytes.
     * Unparsable text such as "" or "abc" yields 0 through the swallowed exception.
     */
    private static int getApkSizeFromString(String apkSizeString) {
        int apkSize = 0;
        apkSizeString = apkSizeString.toLowerCase();
        // Drops the trailing "b" of "mb"/"kb" so the single-letter branches below handle both
        // spellings.
        if (apkSizeString.endsWith("mb") || apkSizeString.endsWith("kb")) {
            apkSizeString = apkSizeString.substring(0, apkSizeString.length() - 1);
        }
        try {
            if (apkSizeString.endsWith("m")) {
                String sizeInMB = apkSizeString.substring(0, apkSizeString.length() - 1);
                Double value = Double.valueOf(sizeInMB);
                apkSize = (int)(value * 1024 * 1024);
            } else if (apkSizeString.endsWith("k")) {
                String sizeInKB = apkSizeString.substring(0, apkSizeString.length() - 1);
                Double value = Double.valueOf(sizeInKB);
                apkSize = (int)(value * 1024);
            } else if (apkSizeString.endsWith("b")) {
                String sizeInB = apkSizeString.substring(0, apkSizeString.length() - 1);
                Double value = Double.valueOf(sizeInB);
                // intValue truncates fractions, so "10.9b" gives 10.
                apkSize = value.intValue();
            } else {
                apkSize = Integer.valueOf(apkSizeString);
            }
        } catch (Exception e) {
        }
        return apkSize;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mType);
        dest.writeString(mUrl);
        dest.writeString(mVersionName);
        dest.writeInt(mVersionCode);
        dest.writeInt(mIsPromote ? 1 : 0);
        dest.writeString(mTitle);
        dest.writeString(mContentTitle);
        dest.writeString(mUpdateTime);
        dest.writeString(mChangeLog);
        dest.writeInt(mForceUpdate ? 1 : 0);
        dest.writeInt(mIsAuto ? 1 : 0);
        dest.writeString(mPackageName);
        dest.writeString(mSize);
        dest.writeInt(mIncrement ? 1 : 0);
        dest.writeString(mIncSize);
        dest.writeString(mApkUrl);
        dest.writeString(mHashCode);
    }

    public static final Parcelable.Creator<DolphinUpdateInfo> CREATOR
            = new Parcelable.Creator<DolphinUpdateInfo>() {
        public DolphinUpdateInfo createFromParcel(Parcel in) {
            DolphinUpdateInfo info = null;
            // The type is read first to keep the parcel cursor aligned with writeToParcel, even
            // though the dolphin instance does not store it.
            String type = in.readString();
            if (TextUtils.equals(type, TYPE_SKIN)) {
                assert (false);
            } else {
                info = new DolphinUpdateInfo();
            }
            info.mUrl = in.readString();
            info.mVersionName = in.readString();
            info.mVersionCode = in.readInt();
            info.mIsPromote = in.readInt() == 1 ? true : false;
            info.mTitle = in.readString();
            info.mContentTitle = in.readString();
            info.mUpdateTime = in.readString();
            info.mChangeLog = in.readString();
            info.mForceUpdate = in.readInt() == 1;
            info.mIsAuto = in.readInt() == 1;
            info.mPackageName = in.readString();
            info.mSize = in.readString();
            // Rebuilds the byte size from the size text, since writeToParcel does not write it.
            info.mApkSize = getApkSizeFromString(info.mSize);
            info.mIncrement = in.readInt() == 1;
            info.mIncSize = in.readString();
            info.mApkUrl = in.readString();
            info.mHashCode = in.readString();
            return info;
        }

        public DolphinUpdateInfo[] newArray(int size) {
            return new DolphinUpdateInfo[size];
        }
    };

    /**
     * A null object gives null, and so does a skin entry. Missing keys fall back to optString's
     * "", optInt's 0 and optBoolean's false. The exceptions are is_force, which defaults to false,
     * and is_auto, which defaults to true. The result is not validated here.
     */
    public static UpdateInfo fromJson(JSONObject info) throws JSONException {
        DolphinUpdateInfo dolphinUpdateInfo = null;
        if (null != info) {
            String type = info.optString("type");
            if (TextUtils.equals(type, TYPE_SKIN)) {
                return null;
            } else {
                dolphinUpdateInfo = new DolphinUpdateInfo();
                dolphinUpdateInfo.mType = TYPE_DOLPHIN;
            }

            dolphinUpdateInfo.mUrl = info.optString("download_url");
            dolphinUpdateInfo.mVersionName = info.optString("version_name");
            dolphinUpdateInfo.mVersionCode = info.optInt("version_code");
            dolphinUpdateInfo.mIsPromote = info.optBoolean("channel_promote");
            dolphinUpdateInfo.mTitle = info.optString("title");
            dolphinUpdateInfo.mContentTitle = info.optString("content_title");
            dolphinUpdateInfo.mUpdateTime = info.optString("update_time");
            dolphinUpdateInfo.mChangeLog = info.optString("change_log");
            dolphinUpdateInfo.mForceUpdate = info.optBoolean("is_force", false);
            dolphinUpdateInfo.mIsAuto = info.optBoolean("is_auto", true);
            dolphinUpdateInfo.mPackageName = info.optString("package");
            dolphinUpdateInfo.mSize = info.optString("apk_size");
            dolphinUpdateInfo.mApkSize = getApkSizeFromString(dolphinUpdateInfo.mSize);
            dolphinUpdateInfo.mIncrement = info.optBoolean("increment");
            dolphinUpdateInfo.mIncSize = info.optString("inc_size");
            dolphinUpdateInfo.mApkUrl = info.optString("apk_url");
            dolphinUpdateInfo.mHashCode = info.optString("hashcode");
        }
        return dolphinUpdateInfo;
    }

    /**
     * Never returns null: a null or empty array gives an empty list. Elements that are not JSON
     * objects reach fromJson as null and are skipped, as are skin and invalid entries.
     */
    public static List<UpdateInfo> fromJson(JSONArray infos) throws JSONException {
        List<UpdateInfo> updateInfos = new ArrayList<UpdateInfo>();

        if (null != infos && infos.length() > 0) {
            int count = infos.length();
            for (int i = 0; i < count; ++i) {
                // optJSONObject returns null for a non-object element instead of throwing.
                JSONObject infoObj = infos.optJSONObject(i);
                UpdateInfo info = fromJson(infoObj);
                if (null != info && info.isValidInfo()) {
                    updateInfos.add(info);
                }
            }
        }

        return updateInfos;
    }

    /**
     * Writes the keys that fromJson reads, so toJson followed by fromJson restores the fields.
     * mApkSize is recomputed from apk_size on the way back.
     */
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", mType);
            json.put("download_url", mUrl);
            json.put("version_name", mVersionName);
            json.put("version_code", mVersionCode);
            json.put("channel_promote", mIsPromote);
            json.put("title", mTitle);
            json.put("content_title", mContentTitle);
            json.put("update_time", mUpdateTime);
            json.put("change_log", mChangeLog);
            json.put("is_force", mForceUpdate);
            json.put("is_auto", mIsAuto);
            json.put("package", mPackageName);
            json.put("apk_size", mSize);
            json.put("increment", mIncrement);
            json.put("inc_size", mIncSize);
            json.put("apk_url", mApkUrl);
            json.put("hashcode", mHashCode);
        } catch (JSONException e) {
            Log.e(e.toString());
        }

        return json;
    }

    @Override
    public String getType() {
        return mType;
    }

    @Override
    public int getApkSize() {
        return mApkSize;
    }

    @Override
    public String getSize() {
        return mSize;
    }

    @Override
    public String getIncSize() {
        return mIncSize;
    }

    @Override
    public String getApkUrl() {
        return mApkUrl;
    }

    @Override
    public String getHashCode() {
        return mHashCode;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    @Override
    public String getVersionName() {
        return mVersionName;
    }

    @Override
    public int getVersionCode() {
        return mVersionCode;
    }

    @Override
    public boolean isPromote() {
        return mIsPromote;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getContentTitle() {
        return mContentTitle;
    }

    @Override
    public String getUpdateTime() {
        return mUpdateTime;
    }

    @Override
    public String getChangeLog() {
        return mChangeLog;
    }

    /**
     * Returns a new empty list on every call; buttons passed to setButtons are not stored.
     */
    @Override
    public List<DialogButton> getButtons() {
        return new ArrayList<DialogButton>();
    }

    @Override
    public void setUrl(String url) {
        mUrl = url;
    }

    @Override
    public void setVersionName(String versionName) {
        mVersionName = versionName;
    }

    @Override
    public void setVersionCode(int versionCode) {
        mVersionCode = versionCode;
    }

    @Override
    public void setIsPromote(boolean isPromote) {
        mIsPromote = isPromote;
    }

    @Override
    public void setTitle(String title) {
        mTitle = title;
    }

    @Override
    public void setContentTitle(String contentTitle) {
        mContentTitle = contentTitle;
    }

    @Override
    public void setUpdateTime(String updateTime) {
        mUpdateTime = updateTime;
    }

    @Override
    public void setChangeLog(String changeLog) {
        mChangeLog = changeLog;
    }

    @Override
    public void setButtons(List<DialogButton> buttons) {

    }

    @Override
    public boolean isForceUpdate() {
        return mForceUpdate;
    }

    @Override
    public void setForceUpdate(boolean forceUpdate) {
        mForceUpdate = forceUpdate;
    }

    @Override
    public boolean isAuto() {
        return mIsAuto;
    }

    @Override
    public void setIsAuto(boolean isAuto) {
        mIsAuto = isAuto;
    }

    @Override
    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    @Override
    public String getPackageName() {
        return mPackageName;
    }

    @Override
    public boolean isIncrement() {
        return mIncrement;
    }

    @Override
    public void setIncrement(boolean increment) {
        mIncrement = increment;
    }

    /**
     * Fails if any required field is empty, the version code is 0 or the URLs do not match the
     * expected file types. It succeeds only if the offered version code is strictly greater than
     * the installed one: 120 against 118 passes, while an equal code fails.
     */
    @Override
    public boolean isValidInfo() {
        if (!isDownloadUrlValid()
                || TextUtils.isEmpty(mTitle)
                || TextUtils.isEmpty(mContentTitle)
                || TextUtils.isEmpty(mVersionName)
                || mVersionCode == 0
                || TextUtils.isEmpty(mChangeLog)
                || TextUtils.isEmpty(mPackageName)) {
            return false;
        }

        // Reads the installed version of the package the update targets, through the
        // application-wide context.
        int currentVersionCode = PackageUtil.getVersionCode(AppContext.getInstance(), mPackageName);
        if (mVersionCode > currentVersionCode) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Patch updates need both a .patch URL and a full .apk URL, because autoDownloadUpdate
     * switches to the .apk when applying the patch has failed. Full updates need only an .apk URL.
     */
    private boolean isDownloadUrlValid() {
        if (mIncrement) {
            return !TextUtils.isEmpty(mUrl) && mUrl.endsWith(".patch")
                    && !TextUtils.isEmpty(mApkUrl) && mApkUrl.endsWith(".apk");
        } else {
            return !TextUtils.isEmpty(mUrl) && mUrl.endsWith(".apk");
        }
    }
}

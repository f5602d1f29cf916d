/*
 * Holds the information offered for a new app version and converts it from and to JSON and across
 * Parcels. fromJson reads each field with lenient defaults and hands the button array to
 * DialogButton.parse; toJson writes the fields back as a string. writeToParcel and CREATOR share
 * one fixed field order. isValidInfo combines checks for required text with a comparison against
 * the running app's version code, so an offer for the same or an older version is rejected.
 */
package com.mimeren.eshore.update.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.mimeren.eshore.ctsdk.AppConfiguration;
import com.mimeren.eshore.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 升级信息模型
 */
public class UpdateInfo implements Parcelable {
	private static final String TAG = "UpdateInfo";

	/**
	 * These key names are shared by fromJson and toJson; renaming one breaks the round trip for
	 * that field.
	 */
	public static final String KEY_VERSION_CODE = "version_code";
	public static final String KEY_VERSION_NAME = "version_name";
	public static final String KEY_PROMOTE = "channel_promote";
	public static final String KEY_UPDATE_TIME = "update_time";
	public static final String KEY_CHANGELOG = "change_log";
	public static final String KEY_TITLE = "title";
	public static final String KEY_CONTENT_TITLE = "content_title";
	public static final String KEY_URL = "download_url";
	public static final String KEY_BUTTON = "button";
	public static final String KEY_FORCE_UPDATE = "is_force";
	public static final String KEY_IS_AUTO = "is_auto";

	public static final String KEY_PACKAGE_HASH = "package_hash";
	public static final String KEY_FILE_HASH = "file_hash";

	/**
	 * 新版本的下载链接
	 */
	private String mUrl;

	/**
	 * 新版本的版本名称
	 */
	private String mVersionName;

	/**
	 * 新版本的版本号
	 */
	private int mVersionCode;

	/**
	 * 是否为当前渠道推广升级
	 */
	private boolean mIsPromote;

	/**
	 * 升级对话框的标题
	 */
	private String mTitle;

	/**
	 * 升级对话框的内容标题
	 */
	private String mContentTitle;

	/**
	 * 最新版本的更新时间
	 */
	private String mUpdateTime;

	/**
	 * 本次更新的内容
	 */
	private String mChangeLog;

	/**
	 * 升级对话框中的按钮
	 */
	private List<DialogButton> mButtons;

	/**
	 * 是否为强制升级
	 */
	private boolean mForceUpdate = false;

	/**
	 * 是否为后台自动检测升级流程，默认为true
	 */
	private boolean mIsAuto = true;

	/**
	 * the hash of complete installation package
	 */
	private String mPackageHash;
	/**
	 * the hash of downloaded file (patch or complete package)
	 */
	private String mFileHash;

	/**
	 * 从Json串反序列化为升级信息对象
	 * 
	 * @param json
	 * @return
	 * @throws JSONException
	 */
	public static UpdateInfo fromJson(JSONObject json) throws JSONException {
		// A null object still yields an instance holding only defaults: version code zero, null
		// strings and buttons, force update off and automatic on. Such an instance always fails
		// isValidInfo.
		UpdateInfo info = new UpdateInfo();
		if (json != null) {
			info.mUrl = json.optString(KEY_URL);
			info.mVersionName = json.optString(KEY_VERSION_NAME);
			info.mVersionCode = json.optInt(KEY_VERSION_CODE);
			info.mIsPromote = json.optBoolean(KEY_PROMOTE);
			info.mTitle = json.optString(KEY_TITLE);
			info.mContentTitle = json.optString(KEY_CONTENT_TITLE);
			info.mUpdateTime = json.optString(KEY_UPDATE_TIME);
			info.mChangeLog = json.optString(KEY_CHANGELOG);
			// This is null when the key is missing or the array is empty, following
			// DialogButton.parse.
			info.mButtons = DialogButton.parse(json.optJSONArray(KEY_BUTTON));
			// The explicit defaults match the field initialisers, so a missing key keeps force
			// update off and the automatic flag on.
			info.mForceUpdate = json.optBoolean(KEY_FORCE_UPDATE, false);
			info.mIsAuto = json.optBoolean(KEY_IS_AUTO, true);
			info.mPackageHash = json.optString(KEY_PACKAGE_HASH);
			info.mFileHash = json.optString(KEY_FILE_HASH);
		}
		return info;
	}

	public String toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put(KEY_URL, mUrl);
			json.put(KEY_VERSION_NAME, mVersionName);
			json.put(KEY_VERSION_CODE, mVersionCode);
			json.put(KEY_PROMOTE, mIsPromote);
			json.put(KEY_TITLE, mTitle);
			json.put(KEY_CONTENT_TITLE, mContentTitle);
			json.put(KEY_UPDATE_TIME, mUpdateTime);
			json.put(KEY_CHANGELOG, mChangeLog);
			// Buttons are always written as an array. A null list becomes an empty array, which
			// fromJson turns back into null through DialogButton.parse.
			json.put(KEY_BUTTON, toArray(mButtons));
			json.put(KEY_PACKAGE_HASH, mPackageHash);
			json.put(KEY_FILE_HASH, mFileHash);
			json.put(KEY_FORCE_UPDATE, mForceUpdate);
			json.put(KEY_IS_AUTO, mIsAuto);
		} catch (JSONException e) {
			LogUtil.i(TAG, e.toString());
		}
		// If a put throws, the exception is only logged, and whatever was already added is still
		// returned as a string.
		return json.toString();
	}

	private JSONArray toArray(List<DialogButton> buttons) {
		JSONArray array = new JSONArray();
		// A null list produces an empty JSONArray instead of null.
		if (buttons != null) {
			for (int index = 0; index < buttons.size(); index++) {
				DialogButton button = buttons.get(index);
				array.put(button.toJson());
			}
		}
		return array;
	}

	/*
	 * 获取新版本下载的URL
	 */
	public String getUrl() {
		return mUrl;
	}

	public String getVersionName() {
		return mVersionName;
	}

	public int getVersionCode() {
		return mVersionCode;
	}

	public boolean isPromote() {
		return mIsPromote;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getContentTitle() {
		return mContentTitle;
	}

	public String getUpdateTime() {
		return mUpdateTime;
	}

	public String getChangeLog() {
		return mChangeLog;
	}

	public List<DialogButton> getButtons() {
		return mButtons;
	}

	public String getPackageHash() {
		return mPackageHash;
	}

	public String getFileHash() {
		return mFileHash;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public void setVersionName(String mVersionName) {
		this.mVersionName = mVersionName;
	}

	public void setVersionCode(int mVersionCode) {
		this.mVersionCode = mVersionCode;
	}

	public void setIsPromote(boolean mIsPromote) {
		this.mIsPromote = mIsPromote;
	}

	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public void setContentTitle(String mContentTitle) {
		this.mContentTitle = mContentTitle;
	}

	public void setUpdateTime(String mUpdateTime) {
		this.mUpdateTime = mUpdateTime;
	}

	public void setChangeLog(String mChangeLog) {
		this.mChangeLog = mChangeLog;
	}

	public void setButtons(List<DialogButton> buttons) {
		this.mButtons = buttons;
	}

	public boolean isForceUpdate() {
		return mForceUpdate;
	}

	public void setForceUpdate(boolean mForceUpdate) {
		this.mForceUpdate = mForceUpdate;
	}

	public boolean isAuto() {
		return mIsAuto;
	}

	public void setIsAuto(boolean mIsAuto) {
		this.mIsAuto = mIsAuto;
	}

	/**
	 * 升级信息有效的情况为<br>
	 * 链接有效，版本号有效，对话框显示信息有效，新版本更新内容有效
	 * 
	 * @return
	 */
	public boolean isValidInfo() {
		// Every listed text must be non-empty, and the version code must be nonzero and strictly
		// greater than the installed version code from AppConfiguration. For example, with an
		// installed code of 12, an offer of 12 fails and an offer of 13 passes if the texts are
		// present. Update time, buttons and hashes are not checked here.
		return !TextUtils.isEmpty(mUrl) && !TextUtils.isEmpty(mTitle) && !TextUtils.isEmpty(mContentTitle)
				&& !TextUtils.isEmpty(mVersionName) && mVersionCode != 0 && !TextUtils.isEmpty(mChangeLog)
				&& mVersionCode > AppConfiguration.getInstance().getVersionCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This sequence defines the parcel layout that createFromParcel reads back step by step.
		// The booleans go last, encoded as the ints 1 and 0.
		dest.writeString(mUrl);
		dest.writeString(mVersionName);
		dest.writeInt(mVersionCode);
		dest.writeString(mTitle);
		dest.writeString(mContentTitle);
		dest.writeString(mUpdateTime);
		dest.writeString(mChangeLog);
		dest.writeTypedList(mButtons);
		dest.writeString(mPackageHash);
		dest.writeString(mFileHash);
		dest.writeInt(mIsPromote ? 1 : 0);
		dest.writeInt(mForceUpdate ? 1 : 0);
		dest.writeInt(mIsAuto ? 1 : 0);
	}

	public static final Creator<UpdateInfo> CREATOR = new Creator<UpdateInfo>() {
		@Override
		public UpdateInfo[] newArray(int size) {
			return new UpdateInfo[size];
		}

		@Override
		public UpdateInfo createFromParcel(Parcel source) {
			UpdateInfo info = new UpdateInfo();
			info.mUrl = source.readString();
			info.mVersionName = source.readString();
			info.mVersionCode = source.readInt();
			info.mTitle = source.readString();
			info.mContentTitle = source.readString();
			info.mUpdateTime = source.readString();
			info.mChangeLog = source.readString();
			// readTypedList fills this fresh list, so an object rebuilt from a Parcel always has a
			// non-null button list, unlike one built by fromJson.
			info.mButtons = new ArrayList<DialogButton>();
			source.readTypedList(info.mButtons, DialogButton.CREATOR);
			info.mPackageHash = source.readString();
			info.mFileHash = source.readString();
			// Any nonzero int reads as true, which matches the 1 or 0 written for each flag.
			info.mIsPromote = source.readInt() != 0;
			info.mForceUpdate = source.readInt() != 0;
			info.mIsAuto = source.readInt() != 0;
			return info;
		}
	};

}

/*
 * Models one button of the update dialog and converts it between the JSON carried in the update
 * info and a Parcel used to pass it through intents. parse builds buttons from a JSON object or
 * array, toJson writes the same three keys back, and getButtonId turns the stored order value into
 * the platform dialog constants. Only text, action and id take part in the JSON and Parcel
 * conversions; package name and url are reached only through their accessors.
 */
package com.mimeren.eshore.update.model;

import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.mimeren.eshore.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 升级对话框中按钮部分的模型
 */
public class DialogButton implements Parcelable {
	/**
	 * This is also the id that parse gives when the order key is missing, because optInt falls
	 * back to zero.
	 */
	public static final int BUTTON_UNKNOWN = 0;

	/**
	 * 升级对话框中,正向按钮,一般表示升级
	 */
	public static final int BUTTON_POSITIVE = 1;
	/**
	 * 升级对话框中，中立按钮，一般表示否定的含义
	 */
	public static final int BUTTON_NEUTRAL = 2;
	/**
	 * 升级对话框中，负向按钮，一般表示取消的含义
	 */
	public static final int BUTTON_NEGATIVE = 3;

	public static final String ACTION_DOWNLOAD = "download";

	private static final String TAG = "DialogButton";
	/** 按钮上显示的文字 */
	private String mText;
	/** 按钮对应的行为 @see {@link #ACTION_DOWNLOAD} */
	private String mAction;
	/** 按钮对应的id @see {@link #BUTTON_POSITIVE} {@link #BUTTON_NEGATIVE} {@link #BUTTON_NEUTRAL} */
	private int mId;
	/** 按钮对应的包名 */
	private String mPackageName;
	/** 按钮对应的地址 */
	private String mUrl;

	/**
	 * The id travels under "order", so toJson and parse must keep using the same three keys for a
	 * button to survive a round trip.
	 */
	private static final String KEY_NAME = "btn";
	private static final String KEY_ACTION = "action";
	private static final String KEY_ID = "order";

	/**
	 * 获取显示在按钮上的文字
	 */
	public String getButtonText() {
		return mText;
	}

	/**
	 * 设置显示在按钮上的文字
	 * 
	 * @param text
	 */
	public void setButtonText(String text) {
		mText = text;
	}

	/**
	 * 获取按钮对应的行为</br> <code>null</code>表示该按钮的行为通过编译期设定,例如点此按钮取消升级，点击按钮是否触发升级行为,都是写死的</br>
	 * 非<code>null</code>表示该按钮由服务端控制,如果按钮有升级相关的行为,可以配置成 {@link #ACTION_DOWNLOAD}
	 * 
	 * @return
	 */
	public String getButtonAction() {
		return mAction;
	}

	public void setButtonAction(String action) {
		mAction = action;
	}

	/**
	 * 获取按钮的id
	 * 
	 * @return
	 */
	public int getButtonId() {
		// Maps the model's ids onto DialogInterface constants; for example, a stored 3 returns
		// DialogInterface.BUTTON_NEGATIVE. Any other value, including BUTTON_UNKNOWN, returns 0.
		switch (mId) {
		case BUTTON_POSITIVE:
			return DialogInterface.BUTTON_POSITIVE;
		case BUTTON_NEGATIVE:
			return DialogInterface.BUTTON_NEGATIVE;
		case BUTTON_NEUTRAL:
			return DialogInterface.BUTTON_NEUTRAL;
		default:
			return 0;
		}
	}

	/**
	 * 设置按钮的ID
	 * 
	 * @param id
	 */
	public void setButtonId(int id) {
		mId = id;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public void setPackageName(String packageName) {
		mPackageName = packageName;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put(KEY_ID, mId);
			json.put(KEY_NAME, mText);
			json.put(KEY_ACTION, mAction);
		} catch (JSONException e) {
			LogUtil.i(TAG, e.toString());
		}
		return json;
	}

	public static DialogButton parse(JSONObject json) {
		// A null object yields null. Missing keys give empty strings for text and action rather
		// than null, since optString supplies a default.
		DialogButton button = null;
		if (json != null) {
			button = new DialogButton();
			button.mText = json.optString(KEY_NAME);
			button.mAction = json.optString(KEY_ACTION);
			button.mId = json.optInt(KEY_ID);
		}
		return button;
	}

	public static List<DialogButton> parse(JSONArray array) {
		List<DialogButton> btnList = null;
		// A null or empty array gives null, not an empty list, so callers must check for null.
		// Entries that are not JSON objects make the inner parse return null and are skipped, so
		// the list can be shorter than the array.
		if (array != null && array.length() > 0) {
			int length = array.length();
			btnList = new ArrayList<DialogButton>(length);
			for (int i = 0; i < length; i++) {
				DialogButton button = parse(array.optJSONObject(i));
				if (button != null) {
					btnList.add(button);
				}
			}
		}
		return btnList;
	}

	public static final Creator<DialogButton> CREATOR = new Creator<DialogButton>() {
		@Override
		public DialogButton createFromParcel(Parcel source) {
			// Fields are read in the same order writeToParcel writes them: text, action, then id.
			DialogButton button = new DialogButton();
			button.mText = source.readString();
			button.mAction = source.readString();
			button.mId = source.readInt();
			return button;
		}

		@Override
		public DialogButton[] newArray(int size) {
			return new DialogButton[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Changing this order, or adding a field here, requires the same change in
		// CREATOR.createFromParcel.
		dest.writeString(mText);
		dest.writeString(mAction);
		dest.writeInt(mId);
	}
}

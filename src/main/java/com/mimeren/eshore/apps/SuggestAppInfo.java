/*
 * Extends the base app record with an auto-install flag, read from and written to the same JSON
 * object as the base fields. Parsing, serialising and validation otherwise reuse the base class
 * unchanged.
 */
package com.mimeren.eshore.apps;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuggestAppInfo extends BaseAppInfo {
    /**
     * Key shared by the constructor and toJson.
     */
    private static final String JSON_AUTOINSTALL = "autoInstall";

    private boolean mAutoInstall;

    public SuggestAppInfo(JSONObject jsonObj) {
        super(jsonObj);

        // A missing key or a null object leaves the flag false.
        if (jsonObj != null) {
            mAutoInstall = jsonObj.optBoolean(JSON_AUTOINSTALL);
        }
    }

    public static SuggestAppInfo parse(JSONObject jsonObject) {
        return new SuggestAppInfo(jsonObject);
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = super.toJson();
        if (jsonObject != null) {
            try {
                jsonObject.put(JSON_AUTOINSTALL, mAutoInstall);
            } catch (JSONException e) {
            }
        }

        return jsonObject;
    }

    public boolean isAutoInstall() {
        return mAutoInstall;
    }

    public void setAutoInstall(boolean isAutoInstall) {
        this.mAutoInstall = isAutoInstall;
    }

    public static List<SuggestAppInfo> parseSuggestList(JSONArray jsonArray) {
        List<SuggestAppInfo> list = new ArrayList<SuggestAppInfo>();
        if (null != jsonArray) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.optJSONObject(i);
                // Built directly rather than through parse, which gives the same result; null
                // entries still yield records.
                SuggestAppInfo item = new SuggestAppInfo(obj);
                list.add(item);
            }
        }
        return list;
    }
    
    /**
     * The auto-install flag plays no part in validity.
     */
    public static boolean isSuggestAppInfoValid(SuggestAppInfo suggestAppInfo) {
        return isBaseAppInfoValid(suggestAppInfo);
    }
}

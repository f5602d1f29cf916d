/*
 * Stand-in for the outside update library's BaseAppInfo: one installed app as the update check
 * reports it (package, channels, version code, package hash, type), written into the request JSON.
 */
package com.mimeren.browser.update.model;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseAppInfo {
    private String mPackageName;
    private String mChannelName;
    private String mApkChannelName;
    private int mVersionCode;
    private String mHashCode;
    private String mType;

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public void setChannelName(String channelName) {
        mChannelName = channelName;
    }

    public void setApkChannelName(String apkChannelName) {
        mApkChannelName = apkChannelName;
    }

    public void setVersionCodes(int versionCode) {
        mVersionCode = versionCode;
    }

    public void setHashCode(String hashCode) {
        mHashCode = hashCode;
    }

    public void setType(String type) {
        mType = type;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("pn", mPackageName);
        json.put("src", mChannelName);
        json.put("apk_src", mApkChannelName);
        json.put("vn", mVersionCode);
        json.put("hashcode", mHashCode);
        json.put("type", mType);
        return json;
    }
}

/*
 * Stand-in for the outside update library's UpdateServiceUrlBuilder: builds the JSON of the update
 * check request (device facts and the apps to check).
 */
package com.mimeren.browser.update.model;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateServiceUrlBuilder {
    private final List<BaseAppInfo> mInfos;
    private final String mAndroidIdHash;
    private final String mOsType;
    private final String mOsVersion;
    private final int mWidth;
    private final int mHeight;
    private final String mCpuName;
    private final String mModel;
    private final String mRom;
    private boolean mAuto;

    public UpdateServiceUrlBuilder(List<BaseAppInfo> infos, String androidIdHash, String osType,
            String osVersion, int width, int height, String cpuName, String model, String rom) {
        mInfos = infos;
        mAndroidIdHash = androidIdHash;
        mOsType = osType;
        mOsVersion = osVersion;
        mWidth = width;
        mHeight = height;
        mCpuName = cpuName;
        mModel = model;
        mRom = rom;
    }

    public void setAuto(boolean auto) {
        mAuto = auto;
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("auto", mAuto);
        json.put("did", mAndroidIdHash);
        json.put("os", mOsType);
        json.put("osvn", mOsVersion);
        json.put("re", mWidth + "*" + mHeight);
        json.put("cpu", mCpuName);
        json.put("md", mModel);
        json.put("rom", mRom);
        JSONArray apps = new JSONArray();
        for (BaseAppInfo info : mInfos) {
            apps.put(info.toJson());
        }
        json.put("apps", apps);
        return json;
    }
}

/*
 * Holds the device and app values for an update query and turns them into a GET URL. The
 * constructor parses the base API string once, and buildUrlForUpdateService appends thirteen query
 * parameters to it each time it is called. Because the stored values never change after
 * construction, repeated calls give the same URL.
 */
package com.mimeren.eshore.update.service;

import android.net.Uri;

import com.mimeren.eshore.util.Constants;

public class UpdateServiceUrlBuilder {
    private Uri mApiUri;
    private String mPackageName;
    private String mChannelName;
    private int mVersionCode;
    private String mAndroidId;
    private String mOsType;
    private String mOsVersion;
    private int mScreenWidth;
    private int mScreenHeight;
    private String mCpuName;
    private String mModel;
    private String mRom;
    private String mOldHash;
    
    public UpdateServiceUrlBuilder(String apiUri, String packageName, 
    							String channelName, int versionCode, 
    							String androidId, String osType, String osVersion, int screenWidth, 
    							int screenHeight, String cpuName, String model, String romInfo,
    							String oldHash) {
        mApiUri = Uri.parse(apiUri);
        mPackageName = packageName;
        mChannelName = channelName;
        mVersionCode = versionCode;
        mAndroidId = androidId;
        mOsType = osType;
        mOsVersion = osVersion;
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
        mCpuName = cpuName;
        mModel = model;
        mRom = romInfo;
        mOldHash = oldHash;
    }
    
    public String buildUrlForUpdateService() {
        // buildUpon starts from a copy of the parsed URI, so parameters never pile up in mApiUri
        // across calls, and Uri.Builder encodes each key and value.
        Uri.Builder builder = mApiUri.buildUpon()
                .appendQueryParameter("pn", mPackageName)
                .appendQueryParameter("src", mChannelName)
                .appendQueryParameter("vn", String.valueOf(mVersionCode))
                .appendQueryParameter("did", mAndroidId)
                .appendQueryParameter("os", mOsType)
                .appendQueryParameter("osvn", mOsVersion)
                .appendQueryParameter("re", mScreenWidth + "*" + mScreenHeight)
                .appendQueryParameter("clientid", mAndroidId)
                .appendQueryParameter("md", mModel)
                .appendQueryParameter("cpu", mCpuName)
                .appendQueryParameter("rom", mRom)
                .appendQueryParameter("chn", Constants.CHANNEL_APP_KEY)
                .appendQueryParameter("old_hash", mOldHash);
        
        return builder.toString();
    }
}

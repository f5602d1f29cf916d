/*
 * Supplies the update client with the service host and the device facts sent in each request: the
 * Android ID hash from the app Configuration, a fixed OS type, Android build values for OS
 * version, model and ROM fingerprint, and the CPU name from CpuUtil.
 */
package com.cybelix.update;

import android.os.Build;

import com.mimeren.browser.update.service.IUpdateServiceConfiguration;
import com.mimeren.eshore.util.CpuUtil;
import com.cybelix.game.android.Configuration;

public class DolphinUpdateServiceConfiguration implements IUpdateServiceConfiguration {
    private static final String UPDATE_SERVICE_HOST = "http://update.vendor.example/";

    private String mHost = null;

    public DolphinUpdateServiceConfiguration() {
        
    }
    
    public DolphinUpdateServiceConfiguration(String host) {
        mHost = host;
    }

    @Override
    public String getHost() {
        // A null host, as the no-argument constructor leaves it, falls back to the built-in host,
        // which ends with the slash the client's relative path needs.
        return mHost == null ? UPDATE_SERVICE_HOST : mHost;
    }

    @Override
    public String getAndroidIdHash() {
        return Configuration.getInstance().getAndroidIdHash();
    }

    @Override
    public String getOsType() {
        return "Android";
    }

    @Override
    public String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    @Override
    public String getCpuName() {
        return CpuUtil.getCpuName();
    }

    @Override
    public String getModel() {
        return android.os.Build.MODEL;
    }

    @Override
    public String getRom() {
        return android.os.Build.FINGERPRINT;
    }

    /**
     * Always returns null, so no channel id is supplied.
     */
    public String getChannelId() {
        return null;
    }

}

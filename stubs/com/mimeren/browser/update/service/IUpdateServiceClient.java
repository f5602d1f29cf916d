/*
 * Stand-in for the outside update library's IUpdateServiceClient: the base of the client that asks
 * the update service for the updates of the given apps.
 */
package com.mimeren.browser.update.service;

import com.mimeren.browser.update.model.BaseAppInfo;
import com.mimeren.browser.update.model.UpdateInfo;
import com.mimeren.eshore.update.service.UpdateServiceException;

import java.util.List;

public abstract class IUpdateServiceClient {
    protected IUpdateServiceConfiguration mConfig;

    public IUpdateServiceClient(IUpdateServiceConfiguration config) {
        mConfig = config;
    }

    public abstract List<UpdateInfo> getUpdateInfo(boolean auto, List<BaseAppInfo> infos)
            throws UpdateServiceException;
}

/*
 * Stand-in for the outside update library's MergedInfo: the update entries of one check taken
 * together for the update dialog (forced if any is forced; valid when the first one is).
 */
package com.mimeren.browser.update.model;

import java.util.List;

public class MergedInfo {
    private final List<UpdateInfo> mInfos;

    public MergedInfo(List<UpdateInfo> infos) {
        mInfos = infos;
    }

    public List<UpdateInfo> getInfos() {
        return mInfos;
    }

    public UpdateInfo getFirstUpdate() {
        return mInfos == null || mInfos.isEmpty() ? null : mInfos.get(0);
    }

    public boolean isValidInfo() {
        UpdateInfo first = getFirstUpdate();
        return first != null && first.isValidInfo();
    }

    public boolean isForceUpdate() {
        if (mInfos != null) {
            for (UpdateInfo info : mInfos) {
                if (info.isForceUpdate()) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getTitle() {
        UpdateInfo first = getFirstUpdate();
        return first == null ? null : first.getTitle();
    }
}

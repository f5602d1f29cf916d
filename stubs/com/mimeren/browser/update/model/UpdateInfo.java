/*
 * Stand-in for the outside update library's UpdateInfo: the interface of one update entry that
 * com.cybelix.update.DolphinUpdateInfo implements, with only the members the project calls.
 */
package com.mimeren.browser.update.model;

import android.os.Parcelable;

import com.mimeren.eshore.update.model.DialogButton;

import java.util.List;

import org.json.JSONObject;

public interface UpdateInfo extends Parcelable {
    JSONObject toJson();

    String getType();

    int getApkSize();

    String getSize();

    String getIncSize();

    String getApkUrl();

    String getHashCode();

    String getUrl();

    String getVersionName();

    int getVersionCode();

    boolean isPromote();

    String getTitle();

    String getContentTitle();

    String getUpdateTime();

    String getChangeLog();

    List<DialogButton> getButtons();

    void setUrl(String url);

    void setVersionName(String versionName);

    void setVersionCode(int versionCode);

    void setIsPromote(boolean isPromote);

    void setTitle(String title);

    void setContentTitle(String contentTitle);

    void setUpdateTime(String updateTime);

    void setChangeLog(String changeLog);

    void setButtons(List<DialogButton> buttons);

    boolean isForceUpdate();

    void setForceUpdate(boolean forceUpdate);

    boolean isAuto();

    void setIsAuto(boolean isAuto);

    String getPackageName();

    void setPackageName(String packageName);

    boolean isIncrement();

    void setIncrement(boolean increment);

    boolean isValidInfo();
}

/*
 * Fetches update descriptions from the update service and prepares them for the caller.
 * getUpdateInfo builds a JSON description of the device and its apps, posts it URL-encoded to the
 * configured host, and decodes the JSON array reply into UpdateInfo objects. It then rewrites
 * entries that point at other packages, stores a newer browser update through
 * DolphinUpdateManager, and moves the running app's entry to the front. HTTP status, I/O, JSON,
 * illegal-argument and out-of-memory failures reach the caller as UpdateServiceException, through
 * requestUri and request. All settings come from the mConfig given to the constructor.
 */
package com.cybelix.update;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.mimeren.eshore.network.HttpRequester;
import com.mimeren.eshore.util.HttpUtils;
import com.mimeren.browser.update.model.BaseAppInfo;
import com.mimeren.eshore.update.model.DialogButton;
import com.mimeren.browser.update.model.UpdateInfo;
import com.mimeren.browser.update.model.UpdateServiceUrlBuilder;
import com.mimeren.browser.update.service.IUpdateServiceClient;
import com.mimeren.browser.update.service.IUpdateServiceConfiguration;
import com.mimeren.eshore.update.service.UpdateServiceException;
import com.cybelix.game.android.utils.Log;
import com.mimeren.browser.util.TraceLog;
import com.cybelix.game.android.AppUtil;
import com.cybelix.game.android.Configuration;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DolphinUpdateServiceClient extends IUpdateServiceClient {

    /**
     * Status codes for UpdateServiceException: in this class requestUri throws STATUS_NO_UPDATE
     * and STATUS_ERROR, while STATUS_UNKNOWN and STATUS_OK are not used here.
     */
    public static final int STATUS_UNKNOWN = 0;

    public static final int STATUS_OK = 1;

    public static final int STATUS_ERROR = 2;

    public static final int STATUS_NO_UPDATE = 3;

    public interface UpdateServiceListener {
        void onStatusChanged(int status);
    }

    private static final String TAG = "UpdateServiceClient";

    public DolphinUpdateServiceClient(IUpdateServiceConfiguration config) {
        super(config);
    }

    /**
     * Casts without a check, so it throws ClassCastException if the client was built with any
     * other IUpdateServiceConfiguration.
     */
    public DolphinUpdateServiceConfiguration getConfiguration() {
        return (DolphinUpdateServiceConfiguration) mConfig;
    }

    @Override
    public List<UpdateInfo> getUpdateInfo(final boolean auto, final List<BaseAppInfo> infos)
            throws UpdateServiceException {
        // Runs the whole exchange inside request, so checked I/O and JSON failures surface as
        // UpdateServiceException.
        return request(new RequestRunnable<List<UpdateInfo>>() {
            @Override
            public List<UpdateInfo> run() throws IllegalArgumentException, IOException, JSONException,
                    UpdateServiceException {
                String url = getRequestUrl();
                String body = buildUpdateRequestBody(infos, auto);
                Log.d(TAG, "request url:" + url);
                Log.d(TAG, "request body:" + body);
                HttpEntity entity = requestUri(url, body);
                JSONArray jsonArray = HttpUtils.decodeEntityAsJSONArray(entity);
                Log.d(TAG, "response json: " + jsonArray);
                List<UpdateInfo> updateInfos = DolphinUpdateInfo.fromJson(jsonArray);
                // Must run before the reordering below: it edits buttons and may replace an
                // entry's package name, and it saves any browser update newer than the installed
                // version code.
                saveUpdateData2File(updateInfos);
                return ensureBrowserUpdateAtFirstPos(updateInfos);
            }

            private String getRequestUrl() {
                // The relative path is appended directly, so the host must end with a slash, as
                // the default host does.
                return mConfig.getHost() + "api/4/updateservice.json";
            }
        });
    }

    /**
     * Puts the app list, the device data (Android ID hash, OS type and version, screen pixels from
     * the system display metrics, CPU, model, ROM) and the auto flag into one JSON object.
     */
    private String buildUpdateRequestBody(List<BaseAppInfo> infos, boolean auto) throws JSONException {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        UpdateServiceUrlBuilder uploadInfo = new UpdateServiceUrlBuilder(infos, mConfig.getAndroidIdHash(),
                mConfig.getOsType(), mConfig.getOsVersion(), dm.widthPixels, dm.heightPixels, mConfig.getCpuName(),
                mConfig.getModel(), mConfig.getRom());
        uploadInfo.setAuto(auto);
        JSONObject result = uploadInfo.toJsonObject();
        Log.d(TAG, "request json: " + result.toString());
        // The single-argument URLEncoder.encode uses the platform default charset, and the encoded
        // text becomes the POST body.
        return URLEncoder.encode(result.toString());
    }

    /**
     * Swaps the first entry whose package equals the running app's package into index 0, in place;
     * e.g. [A, app, C] becomes [app, A, C]. Only the first match moves, and a list without one
     * comes back unchanged.
     */
    private List<UpdateInfo> ensureBrowserUpdateAtFirstPos(List<UpdateInfo> infos) {
        String browserPackage = Configuration.getInstance().getPackageName();
        for (int i = 0; i < infos.size(); i++) {
            UpdateInfo info = infos.get(i);
            if (browserPackage.equals(info.getPackageName())) {
                if (i != 0) {
                    // browser update info not at first pos, so swap with first index
                    UpdateInfo tmp = infos.get(0);
                    infos.set(0, info);
                    infos.set(i, tmp);
                }
                break;
            }
        }
        return infos;
    }

    /**
     * An entry counts as an update for another app when any button names a package other than the
     * entry's; buttons without a package take the entry's. In that case every other button is
     * dropped, the last differing button is kept, and the entry takes its package; e.g. an entry
     * for P with buttons [none, Q, R] ends with the single button R and package R.
     */
    private boolean isOtherUpdate(UpdateInfo info) {
        List<DialogButton> buttons = info.getButtons();
        boolean result = false;
        // the last button pointing to another package is kept
        DialogButton valiedButton = null;
        for (DialogButton button : buttons) {
            if (TextUtils.isEmpty(button.getPackageName())) {
                // a button may come without a package name,
                // so take the one of the update info
                button.setPackageName(info.getPackageName());
            } else if (!TextUtils.equals(button.getPackageName(), info.getPackageName())) {
                // only other update has this case
                valiedButton = button;
                result = true;
            }
        }

        if (result) {
            buttons.clear();
            buttons.add(valiedButton);
            info.setPackageName(valiedButton.getPackageName());
        }
        return result;
    }

    /**
     * Fits an other-app entry's buttons to the device: a launch button for an app that isn't
     * installed becomes download, and a download button for an installed app is removed on
     * automatic checks and becomes launch otherwise.
     */
    private void checkOtherUpdate(UpdateInfo info) {
        List<DialogButton> buttons = info.getButtons();
        DialogButton button;
        String action;
        for (int i = 0; i < buttons.size(); i++) {
            button = buttons.get(i);
            action = button.getButtonAction();
            if (TextUtils.equals(action, "launch")) {
                // show launch dialog but the app is uninstalled, show download instead
                if (!AppUtil.isAppInstalled(button.getPackageName())) {
                    button.setButtonAction("download");
                }
            } else if (TextUtils.equals(action, "download")) {
                // show download dialog but the app has installed
                if (AppUtil.isAppInstalled(button.getPackageName())) {
                    if (info.isAuto()) {
                        // Removing shifts later buttons down one index, so i steps back to visit
                        // the button that moved into this slot.
                        buttons.remove(button);
                        i--;
                    } else {
                        // show launch button instead
                        button.setButtonAction("launch");
                    }
                }
            }
        }
    }

    /**
     * Only entries found to target another package get their buttons adjusted.
     */
    private void checkUpdateInfo(List<UpdateInfo> infos) {
        for (UpdateInfo info : infos) {
            if (isOtherUpdate(info)) {
                checkOtherUpdate(info);
            }
        }
    }

    /**
     * Returns at once on null or empty input. Otherwise it normalises every entry. For each entry
     * with the running app's package and a version code above the installed one, it saves the
     * entry's JSON and hash code through DolphinUpdateManager; an entry whose toJson yields null
     * is skipped.
     */
    private void saveUpdateData2File(List<UpdateInfo> updateInfos) {
        // save browser update data to file
        if (updateInfos == null || updateInfos.isEmpty()) {
            return;
        }
        checkUpdateInfo(updateInfos);
        // check browser new version
        String browserPackageName = Configuration.getInstance().getPackageName();
        int browserVersionCode = Configuration.getInstance().getVersionCode();
        for (UpdateInfo updateInfo : updateInfos) {
            String packageName = updateInfo.getPackageName();
            if (TextUtils.equals(packageName, browserPackageName)) {
                // browser update
                if (updateInfo.getVersionCode() > browserVersionCode) {
                    JSONObject obj = updateInfo.toJson();
                    if (obj != null) {
                        DolphinUpdateManager.getInstance().saveBrowserUpdateDataToFile(obj.toString());
                        DolphinUpdateManager.getInstance().saveBrowserLatestHashCode(updateInfo.getHashCode());
                    }
                }
            }
        }
    }

    /**
     * Posts the body, with no entity when the body is empty, with SSL certificate checking on, and
     * times the call with TraceLog. A 304 Not Modified reply raises STATUS_NO_UPDATE, any other
     * status except 200 raises STATUS_ERROR, and only a 200 reply returns its entity.
     */
    private HttpEntity requestUri(String uri, String body) throws IOException, UpdateServiceException {
        StringEntity entity = null;
        if (!TextUtils.isEmpty(body)) {
            entity = new StringEntity(body);
        }

        HttpRequester.Builder builder = new HttpRequester.Builder(uri);
        builder.CheckSSLCertificate(true);
        HttpRequester requester = builder.Entity(entity).build();

        TraceLog log = TraceLog.start(String.format("Request URL: %s.", uri));
        HttpUtils.HttpRequestResult result = requester.request(true);
        int statusCode = result.status.getStatusCode();
        log.end();

        if (statusCode == HttpStatus.SC_NOT_MODIFIED) {
            // not modified
            throw new UpdateServiceException(STATUS_NO_UPDATE);
        }

        if (statusCode != HttpStatus.SC_OK) {
            throw new UpdateServiceException(STATUS_ERROR);
        }

        Log.d(TAG, "Url %s request success. ", uri);
        return result.entity;
    }

    /**
     * Body of a request call; it may throw the checked exceptions that request converts.
     */
    private interface RequestRunnable<T> {
        T run() throws IllegalArgumentException, IOException, JSONException, UpdateServiceException;
    }

    /**
     * Wraps IllegalArgumentException, IOException, JSONException and OutOfMemoryError from r into
     * UpdateServiceException. An UpdateServiceException thrown by r passes through unchanged, as
     * do other unchecked exceptions.
     */
    public <T> T request(RequestRunnable<T> r) throws UpdateServiceException {
        try {
            return r.run();
        } catch (IllegalArgumentException e) {
            throw new UpdateServiceException(e);
        } catch (IOException e) {
            throw new UpdateServiceException(e);
        } catch (JSONException e) {
            throw new UpdateServiceException(e);
        } catch (OutOfMemoryError e) { // NOSONAR
            throw new UpdateServiceException(e);
        }
    }
}

/*
 * Fetches update information for the running app from a remote service. The first getUpdateInfo
 * call with a context builds an UpdateServiceUrlBuilder from device and app values plus the MD5 of
 * the installed APK, and caches it in the singleton. Each fetch runs through request(), which
 * wraps I/O, argument, JSON and memory failures in UpdateServiceException. requestUri turns HTTP
 * statuses other than 200 into status-coded exceptions, which getUpdateInfo tracks and rethrows.
 */
package com.mimeren.eshore.update.service;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.mimeren.eshore.ctsdk.AppConfiguration;
import com.mimeren.eshore.network.HttpRequester;
import com.mimeren.eshore.update.model.UpdateInfo;
import com.mimeren.eshore.util.ApiTracker;
import com.mimeren.eshore.util.Constants;
import com.mimeren.eshore.util.HttpUtils;
import com.mimeren.eshore.util.LogUtil;
import com.mimeren.eshore.util.PackageInfoUtil;
import com.mimeren.eshore.util.SecurityUtil;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateServiceClient {
    private static final String TAG = "UpdateServiceClient";
    
    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_OK = 1;
    public static final int STATUS_ERROR = 2;
    public static final int STATUS_NO_UPDATE = 3;
    
    private static UpdateServiceClient sInstance = null;
    /**
     * Built once and never replaced, so the device values and APK hash it holds are captured at
     * first use.
     */
    private UpdateServiceUrlBuilder mUrlBuilder = null;
    
    private UpdateServiceClient() {}
    
    public static synchronized UpdateServiceClient getInstance() {
        if (sInstance == null) {
            sInstance = new UpdateServiceClient();
        }
        
        return sInstance;
    }
    
    /**
     * 获取升级信息
     * 
     * @param context
     * @return UpdateInfo，context 为空且尚未初始化时返回 null
     * @throws UpdateServiceException 
     */
    public UpdateInfo getUpdateInfo(Context context) throws UpdateServiceException {
    	// Once the builder exists the context is not used, so a null context returns null only
    	// before the first setup.
    	if (mUrlBuilder == null) {
    		if (context == null) {
    			return null;
    		}
    		
    		AppConfiguration appConf = AppConfiguration.getInstance();
        	// Screen size comes from the system resources, so it does not depend on the given
        	// context.
        	DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        	// The last argument is the lowercased MD5 of this app's own APK, which the URL sends
        	// as old_hash.
        	mUrlBuilder = new UpdateServiceUrlBuilder(Constants.getUpdateApi(), 
        										appConf.getPackageName(), 
        										appConf.getChannelName(), 
        										appConf.getVersionCode(), 
        										appConf.getAndroidIdHash(context), 
        										appConf.getOsType(), 
        										appConf.getOsVersion(), 
        										dm.widthPixels, dm.heightPixels, 
        										appConf.getCpuName(), 
        										appConf.getModel(),
        										appConf.getRom(),
        										SecurityUtil.md5(new File(PackageInfoUtil.getApkUrlByPackageName(context, context.getPackageName()))).toLowerCase());
    	}
        
        return request(new RequestRunnable<UpdateInfo>() {

            @Override
            public UpdateInfo run() throws IllegalArgumentException, IOException, JSONException, UpdateServiceException {
                String uri = mUrlBuilder.buildUrlForUpdateService();
                try {
                    HttpEntity entity = requestUri(uri);
                    // The decoded body is tracked with status 200 and its text, then parsed by
                    // UpdateInfo.fromJson.
                    JSONObject jsonObj = HttpUtils.decodeEntityAsJSONObject(entity);
                    ApiTracker.trackApiRequest(uri, HttpGet.METHOD_NAME, null, null, 
                            HttpStatus.SC_OK, jsonObj == null ? null : jsonObj.toString());
                    return UpdateInfo.fromJson(jsonObj);
                } catch (UpdateServiceException ue) {
                    // Only the statuses requestUri sets are tracked, STATUS_ERROR as -1 and
                    // STATUS_NO_UPDATE as 304; any other status passes untracked. The rethrow
                    // keeps the original status for the caller.
                    switch (ue.getStatus()) {
                    case STATUS_ERROR:
                        ApiTracker.trackApiRequest(uri, HttpGet.METHOD_NAME, null, null, -1, null);
                        break;
                    case STATUS_NO_UPDATE:
                        ApiTracker.trackApiRequest(uri, HttpGet.METHOD_NAME, null, null, HttpStatus.SC_NOT_MODIFIED, null);
                        break;
                    default:
                        break;
                    }
                    throw ue;
                }
            }
        });
    }
    
    private HttpEntity requestUri(String uri) throws IOException, UpdateServiceException {
        return requestUri(uri, null);
    }
    
    /**
     * A null or empty body string sends the request with no entity.
     */
    private HttpEntity requestUri(String uri, String entity) throws IOException, UpdateServiceException {
    	StringEntity stringEntity = null;
    	if (!TextUtils.isEmpty(entity)) {
    		stringEntity = new StringEntity(entity);
    	}
    	
        HttpUtils.HttpRequestResult result = new HttpRequester.Builder(uri)
                .Entity(stringEntity)
                .build()
                .request(true);

        // Only 200 returns the entity; for example 304 becomes STATUS_NO_UPDATE, and 404 or 500
        // becomes STATUS_ERROR.
        switch (result.status.getStatusCode()) {
        case HttpStatus.SC_OK:
            return result.entity;
        case HttpStatus.SC_NOT_MODIFIED:
            throw new UpdateServiceException(STATUS_NO_UPDATE);
        default:
            throw new UpdateServiceException(STATUS_ERROR);
        }
    }
    
    /**
     * Converts IllegalArgumentException, IOException, JSONException and OutOfMemoryError into an
     * UpdateServiceException with STATUS_UNKNOWN that keeps the cause for getMessage.
     * UpdateServiceException and other runtime exceptions pass through unchanged.
     */
    public <T> T request(RequestRunnable<T> runnable) throws UpdateServiceException {
        try {
            return runnable.run();
        } catch (IllegalArgumentException e) {
            LogUtil.i(TAG, "IllegalArgumentException ");
            throw new UpdateServiceException(e);
        } catch (IOException e) {
        	LogUtil.i(TAG, "IOException ");
            throw new UpdateServiceException(e);
        } catch (JSONException e) {
        	LogUtil.i(TAG, "JSONException ");
            throw new UpdateServiceException(e);
        } catch (OutOfMemoryError e) {
        	LogUtil.i(TAG, "OutOfMemoryError ");
            throw new UpdateServiceException(e);
        }
    }
    
    public interface UpdateServiceListener {
    	void onStatusChanged(int status);
    }
    
    /**
     * Its throws clause matches what request() converts, plus UpdateServiceException, which
     * request() lets through.
     */
    private interface RequestRunnable<T> {
        T run() throws IllegalArgumentException, IOException, JSONException, UpdateServiceException;
    }
}

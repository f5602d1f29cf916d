/*
 * Reports the device's launcher-visible apps and device details to the upload API and hands the
 * JSON array reply to a listener. upload puts device parameters in the query string and posts the
 * app list as the single form field appinfos, in name:version:hash entries joined by |. Only HTTP
 * 200 counts as success. requireUpload runs upload on an AsyncTask and requireUploadSync runs it
 * on the calling thread; either way the listener is called once per run unless the context is
 * null. getInstalledApps builds the same list as JSON objects.
 */
package com.mimeren.eshore.upload;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Xml;

import com.mimeren.eshore.ctsdk.AppConfiguration;
import com.mimeren.eshore.network.HttpRequester;
import com.mimeren.eshore.util.ApiTracker;
import com.mimeren.eshore.util.Constants;
import com.mimeren.eshore.util.HttpUtils;
import com.mimeren.eshore.util.LogUtil;
import com.mimeren.eshore.util.MySetting;
import com.mimeren.eshore.util.PackageInfoUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class UploadManager {

    private static final String TAG = "UploadManager";
    
    private static UploadManager sInstance;
    
    private UploadManager() {}
    
    public static synchronized UploadManager getInstance() {
        if (sInstance == null) {
            sInstance = new UploadManager();
        }
        
        return sInstance;
    }
    
    /**
     * Only packages named in the launcher set are kept, so packages without a launcher entry are
     * left out.
     */
    private String getInstalledAppsInCompactFormat(Context context) {
        long begin = System.currentTimeMillis();
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
        HashSet<String> launcherApps = PackageInfoUtil.resolveLauncherApps(context);
        StringBuilder appinfos = new StringBuilder();
        for (PackageInfo pi : packageInfos) {
            if (launcherApps.contains(pi.packageName)) {
                AppInfo appInfo = AppInfo.parse(context, pm, pi);
                
                appinfos.append(appInfo.toCharSequenceInCompactFormat());
                appinfos.append('|');
            }
        }
        
        // Each entry ends with |, so the final one is trimmed; two apps give a:1:h1|b:2:h2, and no
        // apps give an empty string.
        int len = appinfos.length();
        if (len > 0 && appinfos.charAt(len - 1) == '|') {
            appinfos.setLength(len - 1);
        }
        
        LogUtil.v(TAG, "getInstalledAppsInCompactFormat time cost: " + (System.currentTimeMillis() - begin));
        return appinfos.toString();
    }
    
    /**
     * Same filtering and AppDB lookup as the compact form, but one logged JSONObject per app.
     */
    private JSONArray getInstalledApps(Context context) {
        JSONArray appInfos = new JSONArray();
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
        HashSet<String> launcherApps = PackageInfoUtil.resolveLauncherApps(context);
        for (PackageInfo pi : packageInfos) {
        	if (launcherApps.contains(pi.packageName)) {
                AppInfo appInfo = AppInfo.parse(context, pm, pi);
                JSONObject app = appInfo.toJson();
                appInfos.put(app);
                
                LogUtil.d(TAG, "appInfo: " + app.toString());
            }
        }
        
        return appInfos;
    }
    
    private boolean upload(Context context, UploadListener listener) {
    	// 上报已安装的应用列表，返回app升级信息
    	LogUtil.i(TAG, "upload E");
    	boolean result = false;
    	
    	// With no context nothing is sent, the listener is not called, and false is returned.
    	if (context == null) {
    		return result;
    	}
    	
        AppConfiguration appConfiguration = AppConfiguration.getInstance();
        String androidId = appConfiguration.getAndroidIdHash(context);
        // Device parameters go in the URL query, while the app list goes in the POST body.
        StringBuilder url = new StringBuilder(Constants.getUploadApi()).append('?');
        
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("clientid", androidId));
        // Package name and version code are joined by _, so com.x with version 12 gives com.x_12.
        params.add(new BasicNameValuePair("source", 
                                        appConfiguration.getPackageName() + "_" + appConfiguration.getVersionCode()));
        params.add(new BasicNameValuePair("device_model", Build.MODEL));
        params.add(new BasicNameValuePair("os", String.valueOf(appConfiguration.getOsVersionLevel())));
        params.add(new BasicNameValuePair("screensize", appConfiguration.getScreenSize(context)));
        params.add(new BasicNameValuePair("chn", Constants.CHANNEL_APP_KEY));
        String rsahash = appConfiguration.getPhoneNumberRsaHash(context);
        if (!TextUtils.isEmpty(rsahash)) {
        	params.add(new BasicNameValuePair("usrpn", rsahash));
        }
		
		// Extra pairs from settings are appended after the fixed ones, so a key that is already
		// present appears twice in the query.
		ArrayList<BasicNameValuePair> extraParams = MySetting.getInstance(context).getExtraParams();
		if (extraParams != null) {
			for (BasicNameValuePair pair : extraParams) {
				params.add(pair);
			}
		}
		
        params.add(new BasicNameValuePair("retlevel", "2"));
        url.append(URLEncodedUtils.format(params, "UTF-8"));
        LogUtil.i(TAG, "upload, url = " + url);
        
        // The same list is reused for the body, so it is cleared only after the query string is
        // built; clearing it earlier would empty the URL.
        params.clear();
        params.add(new BasicNameValuePair("appinfos", getInstalledAppsInCompactFormat(context)));
        UrlEncodedFormEntity entity = null;
        JSONArray jsonArray = null;
        try {
        	entity = new UrlEncodedFormEntity(params, "UTF-8");
        	HttpRequester httpRequester = new HttpRequester.Builder(url.toString())
			        	.KeepAlive(false)
			        	.Method("POST")
			        	.Entity(entity)
			        	.InterceptRequest(new HttpRequester.InterceptRequest() {
							@Override
							public void intercept(HttpRequestBase httpRequest) {
								// Adds a gzip request only when no Accept-Encoding header is set
								// yet, so an existing header is not duplicated.
								if (!httpRequest.containsHeader("Accept-Encoding")) {
								    httpRequest.addHeader("Accept-Encoding", "gzip");
								}
							}
						}).build();
        	HttpUtils.HttpRequestResult httpRequestResult = httpRequester.request(true);
        	int retStatus = httpRequestResult.status.getStatusCode();
        	LogUtil.i(TAG, "upload, statusCode: " + retStatus);
        	
        	// Only 200 decodes the body as a JSON array; a decode failure jumps to the catch
        	// before result is set, so it counts as failure. Other statuses leave jsonArray null
        	// but are still tracked with their code.
        	if (retStatus == HttpStatus.SC_OK) {
        		HttpEntity rsp = httpRequestResult.entity;
        		jsonArray = HttpUtils.decodeEntityAsJSONArray(rsp);
        		
        		result = true;
        	}
        	
        	ApiTracker.trackApiRequest(url.toString(), "POST", entity, null, retStatus, jsonArray == null ? null : jsonArray.toString());
		} catch (Exception ex) {
			LogUtil.i(getClass().getSimpleName(), ex.toString());
		}
        
        // Whenever result is false, jsonArray is null, because it is assigned only just before
        // result becomes true.
        if (listener != null) {
            listener.onReceivedUpload(result, jsonArray);
        }
        
        LogUtil.i(TAG, "upload, X");
        return result;
    }
    
    /**
     * Send upload request asynchronously
     * 
     * @param context
     * @param listener
     */
    public void requireUpload(final Context context, final UploadListener listener) {
    	LogUtil.d(TAG, "requireUpload E");
        
        UploadTask uploadTask = new UploadTask();
        try {
        	UploadTaskParam taskParam = new UploadTaskParam(context, listener);
            uploadTask.execute(taskParam);
        } catch (Exception ex) {
        	LogUtil.i(TAG, "Oops! Error occured in requireUpload, ex: " + ex);
        }
        LogUtil.d(TAG, "requireUpload X");
    }
    
    /**
     * 上报数据接口，同步方法
     * @param context
     * @param listener
     */
    public void requireUploadSync(final Context context, final UploadListener listener) {
    	LogUtil.d(TAG, "requireUploadSync E");
    	upload(context, listener);
    	LogUtil.d(TAG, "requireUploadSync X");
    }
    
    /**
     * Runs upload on a background thread. Only the first parameter is used.
     */
    private class UploadTask extends AsyncTask<UploadTaskParam, Void, Void> {

        @Override
        protected Void doInBackground(UploadTaskParam... params) {
            if (params != null && params.length > 0) {
            	UploadTaskParam uploadParam = params[0];
                upload(uploadParam.mContext, uploadParam.mListener);
            }
            
            return null;
        }
    }
    
    /**
     * Bundles context and listener because AsyncTask takes a single parameter type.
     */
    private static final class UploadTaskParam {
    	private Context mContext;
    	private UploadListener mListener;
    	
    	public UploadTaskParam(Context context, UploadListener listener) {
    		mContext = context;
    		mListener = listener;
    	}
    }
    
    public interface UploadListener {
        public void onReceivedUpload(Boolean status, JSONArray array);
    }
}

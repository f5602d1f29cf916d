/*
 * Runs on the IntentService worker thread to decide whether to upload the installed-app list and
 * then handles the reply. onHandleIntent skips the upload when the last recorded update time is
 * within the configured interval, unless the force extra is set. Otherwise it calls the
 * synchronous upload with itself as listener, so onReceivedUpload runs before onHandleIntent
 * returns. onReceivedUpload records the time when an array came back, checks the parsed list with
 * AppsManager, may show an update notification, and then broadcasts ACTION_UPDATABLE_APP_CHANGED.
 */
package com.mimeren.eshore.upload;

import android.app.IntentService;
import android.content.Intent;
import android.util.TimingLogger;

import com.mimeren.eshore.apps.AppsManager;
import com.mimeren.eshore.apps.BaseAppInfo;
import com.mimeren.eshore.ctsdk.AppConfiguration;
import com.mimeren.eshore.ctsdk.CtsdkSetting;
import com.mimeren.eshore.message.PushNotificationManager;
import com.mimeren.eshore.message.model.Command;
import com.mimeren.eshore.util.LogUtil;
import com.mimeren.eshore.util.MySetting;

import java.util.List;

import org.json.JSONArray;

/**
 * Intent-based 的 Service
 * 
 */
public class UploadService extends IntentService implements UploadManager.UploadListener {
    private static final String TAG = "UploadService";
    public static final String ACTION_UPDATABLE_APP_CHANGED = "com.mimeren.eshore.action.UPDATABLE_APP_CHANGED";
    public static final String EXTRA_KEY_FORCE = "extra_force";
    public static final String EXTRA_KEY_FORCE_SHOW = "extra_force_show";
    
    /**
     * Set from each intent before the upload and read in onReceivedUpload; this works because the
     * callback runs within the same onHandleIntent call.
     */
    private boolean mBForceService = false;
    private boolean mBForceShow = false;
    
    public UploadService() {
        super("uploadserver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	// 确保在服务中也已初始化
    	AppConfiguration appConf = AppConfiguration.getInstance();
        appConf.initIfNeeded(this);
        
    	mBForceService = intent.getBooleanExtra(EXTRA_KEY_FORCE, false);
    	mBForceShow = intent.getBooleanExtra(EXTRA_KEY_FORCE_SHOW, false);
    	
        long nLastUpdateTime = CtsdkSetting.getInstance(this).getLastUpdateNotificationTime();
        long currentTime = System.currentTimeMillis();
        // abs makes a stored time in the future count by its distance too, so a time one hour
        // ahead still skips the upload when the interval is two hours.
        long diffTime = Math.abs(currentTime - nLastUpdateTime);
        LogUtil.d(TAG, "onHandleIntent entry, mBForceService: " + mBForceService + " , mBForceShow: " + mBForceShow + " , " +
	        "nLastUpdateTime: " + nLastUpdateTime + " , " +
	        "currentTime: " + currentTime + ", " +
	        "diffTime: " + diffTime);
        
        if (!mBForceService && diffTime <= MySetting.getInstance(this).getUpdateInterval()) {
            // 距离上次获取应用更新信息的时间未超过更新间隔
            LogUtil.d(TAG, "onHandleIntent no need to require upload, just ignore it");
            stopSelf();
        } else {
        	LogUtil.d(TAG, "onHandleIntent begin to require upload");
        	UploadManager.getInstance().requireUploadSync(this, this);
        }
    }
    
    @Override
    public void onReceivedUpload(Boolean status, JSONArray array) {
        LogUtil.d(TAG, "onReceivedUpload entry, result: " + status + ", array: " + array);
        TimingLogger timings = new TimingLogger("TimingLogger", "onReceivedUpload");
        
        // Only a non-null array, which means a 200 reply with a decoded body, updates the time, so
        // after a failure the next intent tries again instead of waiting an interval.
        if (array != null) {
            long nCurrentTime = System.currentTimeMillis();
            LogUtil.d(TAG, "onReceivedUpload, setLastUpdateNotificationTime: " + nCurrentTime);
            CtsdkSetting.getInstance(this).setLastUpdateNotificationTime(nCurrentTime);
        }
        
        List<BaseAppInfo> pendingUpgradeAppList = BaseAppInfo.parseList(array);
        
        timings.addSplit("BaseAppInfo#parseList");
        
        boolean change = AppsManager.getInstance(this).checkAppUpdateChange(pendingUpgradeAppList);

        timings.addSplit("AppsManager#checkAppUpdateChange");
        
        LogUtil.d(TAG, "onReceivedUpload change: " + change + ", mBForceService: " + mBForceService + ", mBForceShow: " + mBForceShow);
        // A notification needs a successful upload and approval from PushNotificationManager,
        // given whether the list changed and the force-show flag.
        if (status && 
				PushNotificationManager.getInstance(this).canShowAppUpdateNotification(change, mBForceShow)) {
        	Command.Notification.showAppsUpdateNotification(this, null);
        }
        
        // The broadcast goes out after every reply, successful or not.
        sendBroadcastUpdatableAppRefreshed();
        LogUtil.d(TAG, "onReceivedUpload exit");
        
        // stopSelf comes before the last timing split, so that split covers the broadcast and stop
        // as well as the notification.
        stopSelf();
        
        timings.addSplit("showAppsUpdateNotification");
        timings.dumpToLog();
    }
    
    private void sendBroadcastUpdatableAppRefreshed() {
        Intent intent = new Intent(ACTION_UPDATABLE_APP_CHANGED);
        sendBroadcast(intent);
    }
}

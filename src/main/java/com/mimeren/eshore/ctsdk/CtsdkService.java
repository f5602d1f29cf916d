/*
 * Downloads a client update package on the IntentService worker thread, then installs it or, for
 * background requests, broadcasts and posts a "downloaded" notification. onStartCommand admits one
 * request at a time. While a download runs, later starts are dropped, but they can raise
 * visibility and their start id is kept so onHandleIntent can stop the service with it. Progress
 * updates go through a 100 ms throttle to a Handler made in onCreate, which builds or cancels the
 * status-bar notification. Layout and view ids are looked up by name in the host app's resources.
 */
package com.mimeren.eshore.ctsdk;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.mimeren.eshore.update.model.UpdateInfo;
import com.mimeren.eshore.update.service.Download;
import com.mimeren.eshore.util.LogUtil;
import com.mimeren.eshore.util.MySetting;
import com.mimeren.eshore.util.PackageInfoUtil;

public class CtsdkService extends IntentService{
	/**
	 * Action of the broadcast sent by notifyAutoUpdateCompleted.
	 */
	public static final String ACTION_CLIENT_UPDATE_DOWNLOADED = "com.mimeren.eshore.action.CLIENT_UPDATE_DOWNLOADED";
	
	public static final String EXTRA_KEY_URL = "url";
	public static final String EXTRA_KEY_CLIENT_UPDATE = "update";
	public static final String EXTRA_KEY_UPDATE_INFO = "update_info";
	public static final String EXTRA_KEY_VISIBILITY = "visibility";
	
	private static final String TAG = "CtsdkService";
	/**
	 * Message codes handled by MyHandler.
	 */
	private static final int UPDATE_NOTIFICATION = 0;
	private static final int CANCEL_NOTIFICATION = 1;

	private String mPackageName;
	/**
	 * Time of the last progress post, used by the 100 ms throttle.
	 */
	private long mLastPostTime;
	
	/**
	 * Looked up by name in initResourceIdentifier; getIdentifier yields 0 when a name is not
	 * found.
	 */
	private int mLayoutStatusBarDownloading;
	private int mIdAppIcon;
	private int mDrawableLogoLauncher;
	private int mIdProgressBar;
	private int mIdProgressText;
	private int mIdTitle;
	private Download mDownload;
	private Handler mHandler;
	/**
	 * Volatile because onStartCommand writes these while the worker thread and the download
	 * progress path read them.
	 */
	private volatile boolean mIsDownloading = false;
	private volatile boolean mIsVisible = true;
	private boolean mBClientUpdate = true;
	/**
	 * Start id of the latest dropped request; 0 marks none.
	 */
	private int mIgnoredStartId = 0;
	
	public CtsdkService() {
		super("CtsdkService");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Stays 0 for a dropped request instead of IntentService's own return value.
		int ret = 0;
		synchronized(this) {
			if (!mIsDownloading) {
				mIsVisible = intent.getBooleanExtra(CtsdkService.EXTRA_KEY_VISIBILITY, true);
				mIsDownloading = true;
				LogUtil.d(TAG, "Post a new update request visible:" + mIsVisible);
				// Only admitted intents reach super and get queued for onHandleIntent.
				ret = super.onStartCommand(intent, flags, startId);
			}
			else {
				// OR keeps visibility sticky. For example, a hidden download is running and a
				// visible request arrives: mIsVisible becomes true, so a success installs the APK
				// instead of notifying.
				mIsVisible = mIsVisible || intent.getBooleanExtra(CtsdkService.EXTRA_KEY_VISIBILITY, true);
				mIgnoredStartId = startId;
				LogUtil.d(TAG, "Ignore a new update request visible:" + mIsVisible);
			}
		}
		return ret;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Ensures getVersionName is filled before notifyAutoUpdateCompleted reads it.
		AppConfiguration.getInstance().initIfNeeded(this);
		String strUrl = intent.getStringExtra(CtsdkService.EXTRA_KEY_URL);
		mBClientUpdate = intent.getBooleanExtra(CtsdkService.EXTRA_KEY_CLIENT_UPDATE, true);
		UpdateInfo updateInfo = intent.getParcelableExtra(EXTRA_KEY_UPDATE_INFO);

		if (!TextUtils.isEmpty(strUrl)) {

			// Without UpdateInfo, both hashes are passed as null.
			mDownload.setDownloadTarget(strUrl, (updateInfo != null) ? updateInfo.getPackageHash() : null,
					(updateInfo != null) ? updateInfo.getFileHash() : null);
			// An already-ready package skips the download and goes straight to onUpdateSuccess.
			if (!mDownload.isUpdatePackageReady()) {
				LogUtil.d(TAG, "target " + strUrl + " has not been downloaded successfully");
				mDownload.initApkFile();
				if (mDownload.download()) {
					String updateLabel = PackageInfoUtil.getClientUpdateLabel(this);
					LogUtil.i("beluga_show", "update_client-->download_success-->" + updateLabel);
					onUpdateSuccess(updateInfo);
				}
				else {
					LogUtil.i(TAG, "target " + strUrl + " download failed");
				}
				// Clears the progress notification after a success or a failure; the
				// already-downloaded path posts none, so it has nothing to clear.
				cancelNotification();
			}
			else {
				LogUtil.d(TAG, "target " + strUrl + " has been downloaded successfully");
				onUpdateSuccess(updateInfo);
			}
		} else {
			LogUtil.d(TAG, "invalid url");
		}
		
		synchronized(this) {
			// Cleared under the same lock as onStartCommand, so any start after this point is
			// queued normally.
			mIsDownloading = false;
			// a start ignored during this download is the latest one: stop with its id
			if (mIgnoredStartId != 0) {
				stopSelf(mIgnoredStartId);
				mIgnoredStartId = 0;
			}
		}
	}
	
	private void onUpdateSuccess(UpdateInfo updateInfo) {
		// Visible requests install at once. Hidden ones notify only when MySetting allows it, and
		// then record the time.
		if (mIsVisible) {
			mDownload.installApk();
		}
		else {
			MySetting settings = MySetting.getInstance(getApplicationContext());
			if (settings.shouldNotifyClientUpdate()) {
				notifyAutoUpdateCompleted(updateInfo);
				settings.setNotifyClientUpdateTime();
			}
		}
	}
	
	/**
	 * Tapping the notification restarts this service with the same URL and visibility true, so
	 * onHandleIntent finds the package ready and installs it.
	 */
	private void notifyAutoUpdateCompleted(UpdateInfo updateInfo) {
		// Broadcast the event
		Intent intentBroadcast = new Intent(ACTION_CLIENT_UPDATE_DOWNLOADED);
		intentBroadcast.putExtra(EXTRA_KEY_UPDATE_INFO, updateInfo);
		sendBroadcast(intentBroadcast);

		// Publish a notification in status bar
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification n = new Notification();
		n.icon = CtsdkSetting.getInstance(this).getNotificationIconResourceId();
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		n.when = System.currentTimeMillis();
		
		Intent i = new Intent(this, CtsdkService.class);
		i.putExtra(CtsdkService.EXTRA_KEY_UPDATE_INFO, updateInfo);
		i.putExtra(CtsdkService.EXTRA_KEY_URL, updateInfo.getUrl());
		i.putExtra(CtsdkService.EXTRA_KEY_VISIBILITY, true);
		
		String packageName = getPackageName();
		Resources res = getResources();
		AppConfiguration appConfig = AppConfiguration.getInstance();
		appConfig.initIfNeeded(this);
		// This string id also serves as the PendingIntent request code and the notification id.
		int strContentId = res.getIdentifier("client_update_downloaded_notification_content", "string", packageName);
		RemoteViews remoteView = new RemoteViews(packageName, 
				res.getIdentifier("client_update_downloaded", "layout", packageName));
		int versionInfoId = res.getIdentifier("version_info", "id", packageName);
		remoteView.setTextViewText(versionInfoId, 
				res.getString(strContentId, appConfig.getVersionName(), updateInfo.getVersionName()));
		
		PendingIntent pendingIntent = PendingIntent.getService(this, strContentId, i, 
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		n.contentView = remoteView;
		n.contentIntent = pendingIntent;
		
		// Send the notification, using the string resource id as notification id.
		nm.notify(strContentId, n);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mDownload = Download.getInstance(this);
		// Created here, so messages are handled on the thread that runs onCreate.
		mHandler = new MyHandler();
		
		initResourceIdentifier();
	}

	private void initResourceIdentifier() {
		Resources res = getResources();
		mPackageName = getPackageName();
		
		mLayoutStatusBarDownloading = res.getIdentifier("status_bar_downloading", "layout", mPackageName);
		mIdAppIcon = res.getIdentifier("appIcon", "id", mPackageName);
		mDrawableLogoLauncher = res.getIdentifier("logo_launcher", "drawable", mPackageName);
		mIdProgressBar = res.getIdentifier("progress_bar", "id", mPackageName);
		mIdProgressText = res.getIdentifier("progress_text", "id", mPackageName);
		mIdTitle = res.getIdentifier("title", "id", mPackageName);
	}
	
	public void updateNotification(int downloadSize, int totalSize) {
		long currentTime = System.currentTimeMillis();
		// Throttle example: calls at 0, 50 and 120 ms post at 0 and 120 only. When the service is
		// hidden, mLastPostTime is not updated, so each call past the window sends a cancel.
		if (currentTime - mLastPostTime >= 100) {
			if (mIsVisible) {
				// Drops any pending, older progress message so only the newest one is drawn.
				mHandler.removeMessages(UPDATE_NOTIFICATION);
				mHandler.obtainMessage(UPDATE_NOTIFICATION, downloadSize, totalSize).sendToTarget();
				mLastPostTime = currentTime;
			}
			else {
				cancelNotification();
			}
		}
	}

	/**
	 * cancel notification status bar
	 */
	public void cancelNotification() {
		mHandler.obtainMessage(CANCEL_NOTIFICATION).sendToTarget();
	}

	void postNotification(int downloadSize, int totalSize) {
		Notification n = new Notification();
		n.icon = CtsdkSetting.getInstance(this).getNotificationIconResourceId();
		n.flags |= Notification.FLAG_AUTO_CANCEL;

		RemoteViews remoteview = new RemoteViews(mPackageName, mLayoutStatusBarDownloading);
		remoteview.setImageViewResource(mIdAppIcon, mDrawableLogoLauncher);
		// The bar is indeterminate when the total is unknown (0).
		remoteview.setProgressBar(mIdProgressBar, totalSize, downloadSize, (totalSize == 0));
		if (totalSize != 0) {
			// Example: 512 of 2048 gives 25, shown as "25%".
			int percent = (int)(((float)downloadSize/(float)totalSize) * 100);
			remoteview.setTextViewText(mIdProgressText, percent + "%");
		}
		// Fixed title text.
		remoteview.setTextViewText(mIdTitle, "正在下载中");
		n.contentView = remoteview;
				
		Intent intent = new Intent();
		// Tapping opens the activity class named in CtsdkSetting.
		intent.setClassName(mPackageName, CtsdkSetting.getInstance(this).getClientupdateNotificationClassName());
		n.contentIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		n.when = System.currentTimeMillis();
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// mIdAppIcon is the notification id, so CANCEL_NOTIFICATION cancels this same notification
		// and not the one posted by notifyAutoUpdateCompleted.
		nm.notify(mIdAppIcon, n);
		
	}
	
	class MyHandler extends Handler {
		public void handleMessage(Message message) {
			// arg1 and arg2 carry the downloaded and total sizes set in updateNotification.
			if (message.what == UPDATE_NOTIFICATION) {
				int downloadSize = message.arg1;
				int totalSize = message.arg2;
				postNotification(downloadSize, totalSize);
			}
			else if (message.what == CANCEL_NOTIFICATION) {
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				nm.cancel(mIdAppIcon);
			}
		}
	}
}

/*
 * Static methods that native game code calls to reach Android features: dialogs and web views,
 * local push notifications, activation, file transfer, APK downloads, email, phone calls, the
 * clipboard, exiting the process, and reflective calls into provider classes. Most of them take
 * their context from GameActivityBase.getInstance(), so the activity must exist before they are
 * called. UI work is posted through UIThread.run or UIThread.runDelayed, while the file, download,
 * notification and settings methods run on the caller's thread. The only state this class holds is
 * jsMap, guarded by the class lock.
 */
package com.cybelix.game.android.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.mimeren.browser.activation.ActivationManager;
import com.mimeren.eshore.message.PushNotificationManager;
import com.cybelix.game.android.AppContext;
import com.cybelix.game.android.message.LocalPushManager;
import com.cybelix.game.android.ui.AnnouncementWebView;
import com.cybelix.game.client.MjWebDialog;
import com.cybelix.game.android.utils.NetworkUtil;
import com.cybelix.game.android.utils.UIThread;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ClientBaseJavaExports {

	/**
	 * Shared static store written by setJsValue; getJsValues returns a copy, taken under the same
	 * lock.
	 */
	private static final Map<String,String> jsMap = new HashMap<String, String>();
	
	/**
	 * The current thread's id is compared with the main looper's thread. Off the main thread, the
	 * dialog is posted through UIThread; on it, the dialog is shown at once without queuing.
	 */
	public static void onSelectImageFile()
	{
		if(Looper.getMainLooper().getThread().getId() != Thread.currentThread().getId()){
			UIThread.run(new Runnable() {
				
				@Override
				public void run() {
					GameActivityBase.getInstance().showSelectImageDialog();
				}
			});
		}else{
			GameActivityBase.getInstance().showSelectImageDialog();
		}
	}


    /**
     * Waits 2000 ms, then passes url to the activity's uninstallWatcherStart on the UI thread. The
     * caller returns right away.
     */
    public static void unstallWatcherStart(final String url){
	    UIThread.runDelayed(new Runnable() {

		    @Override
		    public void run() {
			    GameActivityBase.getInstance().uninstallWatcherStart(url);
		    }
	    },2000);

    }

    /**
     * Does nothing when the listener asks to skip activation. Otherwise asynchronous activation
     * starts on the UI thread with the configured channel id, and the same listener singleton gets
     * the result.
     */
    public static void completeActivation()
    {
        if(!GameActivationListener.getInstance().shouldSkipActivation())
        {
            UIThread.run(new Runnable() {

                @Override
                public void run() {

                    ActivationManager.activateAsync(AppContext.getInstance(), CommonSettings.getSharedInstance().getChannelId(), false, false, true, GameActivationListener.getInstance());

                }
            });
        }
    }

    /**
     * Both transfer methods call NetworkUtil directly on the calling thread and return its boolean
     * result unchanged.
     */
    public static boolean uploadFile(String fileName, String serverUrl)
    {
        return NetworkUtil.uploadFile(fileName, serverUrl);
    }

    public static boolean downloadFile(String serverUrl, String fileName)
    {
       return NetworkUtil.downloadFile(serverUrl, fileName);
    }

    /**
     * 处理设置变更
     */
    public static void onSettingsChanged(final String key, boolean value) {
        // "KeepScreenOn" must match exactly, but the push key is matched ignoring case. Any other
        // key is ignored.
        if ("KeepScreenOn".equals(key)) {
            AppUtils.keepScreenOn(GameActivityBase.getInstance(), value);
        } else if ("push_notification_enable".equalsIgnoreCase(key)) {
            if (value) {
                PushNotificationManager.start(GameActivityBase.getInstance(), true, null);
            } else {
                PushNotificationManager.stop(GameActivityBase.getInstance());
            }
        }
    }

    /**
     * 发送一条本地推送消息
     */
    public static void sendNotification(String title, String text, int delayTimeInMilsec) {
        AppConfig conf = AppConfig.getInstance();
        Context thisContext = GameActivityBase.getInstance();
        // A null or empty title is replaced by the app name. For example, sending ("", "Hi",
        // 60000) posts a notice titled with the app name after 60000 ms.
        title = TextUtils.isEmpty(title) ? AppUtils.getAppName(thisContext) : title;
        // Nothing is scheduled when "push_notification_enable" is false in AppConfig. If the key
        // is unset, the default of true lets the notice through.
        if (conf.getValue("push_notification_enable", true)) {
            LocalPushManager.startLocalPushForceEx(thisContext, title, text ,delayTimeInMilsec);
        }
    }

    /**
     * Uses the same title and enable checks, but schedules within a start and end hour window,
     * with repeat and next-day flags.
     */
    public static void sendNotification(String title, String text, int startHour, int endHour,
                                        boolean isRepeat, boolean forceNextDay)
    {
        AppConfig conf = AppConfig.getInstance();
        Context thisContext = GameActivityBase.getInstance();
        title = TextUtils.isEmpty(title) ? AppUtils.getAppName(thisContext) : title;
        if (conf.getValue("push_notification_enable", true)) {
            LocalPushManager.startLocalPushForceEx(thisContext, title, text ,startHour ,endHour ,isRepeat , forceNextDay );
        }
    }

    /**
     * 发送一条本地推送消息
     */
    public static void sendNotification(String title, String text, int startHour, int endHour,
                                           boolean isRepeat, int delayTimeInMilsec) {
        AppConfig conf = AppConfig.getInstance();
        Context thisContext = GameActivityBase.getInstance();
        title = TextUtils.isEmpty(title) ? AppUtils.getAppName(thisContext) : title;
        if (conf.getValue("push_notification_enable", true)) {
            LocalPushManager.startLocalPushForceEx(thisContext
                    , title, text ,startHour ,endHour ,isRepeat ,
                    delayTimeInMilsec);
        }
    }

    /**
     * 发送一条本地推送消息
     **/
    public static void sendNotificationDelayDays(String title, String text, int startHour, int endHour,
                                        boolean isRepeat, int delayTimeByDays) {
        // Here the delay is counted in days, not milliseconds.
        AppConfig conf = AppConfig.getInstance();
        Context thisContext = GameActivityBase.getInstance();
        title = TextUtils.isEmpty(title) ? AppUtils.getAppName(thisContext) : title;
        if (conf.getValue("push_notification_enable", true)) {
            LocalPushManager.startLocalPushForceExDelayDays(thisContext, title, text ,startHour ,endHour ,isRepeat ,delayTimeByDays);
        }
    }

	/**
     * 获取启动参数
     * 
     * @see {@link CommonSettings} 作为配置项的来源
     */
    public static StartupOptions getStartupOptions() {
        // Only the server address and port come from CommonSettings. Every other StartupOptions
        // field keeps its default.
        StartupOptions options = new StartupOptions();
        CommonSettings appSettings = CommonSettings.getSharedInstance();
        options.serverAddress = appSettings.getGameServerAddress();
        options.serverPort = appSettings.getGameServerPort();
        return options;
    }

    /**
     * 在对话框中显示指定的网页
     */
    public static void showWebviewBroad(final String url) {
        // Passes a null layout file through to the dialog's setLayoutFile.
        showWebviewBroad(url, null);
    }

    public static void showWebviewBroad(final String url, final String layoutFile) {
        UIThread.run(new Runnable() {
            @Override
            public void run() {
                Context activity = GameActivityBase.getInstance();
                // Without a network connection, a short toast is shown and no dialog is built.
                if (!NetworkUtil.isConnected(activity)) {
                    Toast.makeText(activity, "抱歉，当前无网络连接", Toast.LENGTH_SHORT).show();
                    return ;
                }
                // The style is looked up by name at run time. getIdentifier returns 0 when the
                // package has no such style.
                int theme = activity.getResources().getIdentifier(
                        "Transparent_Dialog", "style", activity.getPackageName());

                MjWebDialog webDialog = new MjWebDialog(activity, theme);
                webDialog.setRequestUrl(url);
                webDialog.setLayoutFile(layoutFile);
                webDialog.show();
            }
        });
    }



    public static void showAnnouncementWebView(final String url, final String layoutFile) {
        UIThread.run(new Runnable() {
            @Override
            public void run() {
                Context activity = GameActivityBase.getInstance();
                if (!NetworkUtil.isConnected(activity)) {
                    Toast.makeText(activity, "抱歉，当前无网络连接", Toast.LENGTH_SHORT).show();
                    return ;
                }
                // destroyAnnouncementWebView reaches the view through the same getInstance call,
                // but it runs on the caller's thread rather than being posted.
                AnnouncementWebView announcementWebView = AnnouncementWebView.getInstance
                        (GameActivityBase.getInstance());
                announcementWebView.setRequestUrl(url);
                announcementWebView.setLayoutFile(layoutFile);
                announcementWebView.showAnnouncement();
            }
        });
    }

    public static void destroyAnnouncementWebView() {

            AnnouncementWebView.getInstance
                        (GameActivityBase.getInstance()).destroyAnnouncement();
    }

	public static final void sendEmail(String to, String subject, String body) {
        final Intent sendIntent =
            new Intent(Intent.ACTION_SENDTO);
        // The recipient goes into a mailto URI for ACTION_SENDTO. Subject and body go in as
        // extras.
        sendIntent.setData(Uri.parse("mailto:" + to));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, body);
        
        // The chooser has no title. When no app can handle it, ActivityNotFoundException is
        // swallowed and nothing happens.
        try {
        	GameActivityBase.getInstance().startActivity(Intent.createChooser(sendIntent, null));
        } catch(ActivityNotFoundException ex) {
        	
        }
    }

    public static void exitgame()
    {
        // The order matters. onDestroy runs first on the calling thread, then finish runs on the
        // UI thread. The process is killed 100 ms after finish.
        GameActivityBase.getInstance().onDestroy();
        UIThread.run(new Runnable() {
            @Override public void run() {
                GameActivityBase.getInstance().finish();
                UIThread.runDelayed(new Runnable() {
                    @Override
                    public void run() {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }, 100);
            }
        });
    }

    public static int downloadApk(final String url){
        Context context = GameActivityBase.getInstance();
        // The id returned by ApkDownloader is cast to int. This is the value
        // getApkDownloadStatusWithId expects.
        return (int)ApkDownloader.downloadApk(context, url);
    }
 /**
	*
	* @param downloadId download reference id
	* @return download status
	*/
    public static int getApkDownloadStatusWithId(int downloadId){
        Context context = GameActivityBase.getInstance();
        return ApkDownloader.getApkDownloadStatus(context, downloadId);
    }
	
	public static int getApkDownloadStatusWithUrl(String url){
        Context context = GameActivityBase.getInstance();
		// The download id is found from the url, and its status is then read the same way as
		// getApkDownloadStatusWithId.
		int downloadId = ApkDownloader.queryDownload(context, url);
        return ApkDownloader.getApkDownloadStatus(context, downloadId);
    }

    public static void copyToSystemClipboard(final String value)
    {
        UIThread.run(new Runnable() {
            @Override
            public void run() {
                CopyToSystemClipboard.copyToClipboard(value);
            }
        });
    }

    public static void callAPhone(String phoneNum)
    {
        Context thisContext = GameActivityBase.getInstance();
        // ACTION_CALL dials directly instead of opening the dialer. Without the call permission,
        // startActivity throws SecurityException, which is printed here like a missing handler.
        Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+phoneNum));
        try
        {
            thisContext.startActivity(intent);
        }
        catch (SecurityException | ActivityNotFoundException e)
        {
            e.printStackTrace();
        }

    }
    /**
     * This method and the three after it each post one callSEOMethod call to the UI thread. Each
     * pairs a settings key for the class name with the name of a static method that takes no
     * arguments.
     */
    public static void registerNewGamer()
    {
        UIThread.run(new Runnable() {
            @Override
            public void run() {
                callSEOMethod("onRegisterClassName", "onRegister");
            }
        });
    }

    public static void launchApp()
    {
        UIThread.run(new Runnable() {
            @Override
            public void run() {
                callSEOMethod("onLaunchClassName", "onLaunch");
            }
        });
    }

    public static void loginServerSuccess()
    {
        UIThread.run(new Runnable() {
            @Override
            public void run() {
                callSEOMethod("onLoginClassName", "onLogin");
            }
        });
    }

    public static void logoutApp()
    {
        UIThread.run(new Runnable() {
            @Override
            public void run() {
                callSEOMethod("onLogoutClassName", "onLogout");
            }
        });
    }

    /**
     * Because it is static synchronized, it shares the class lock with getJsValues.
     */
    public static synchronized void setJsValue(String key, String value)
    {
        jsMap.put(key, value);
    }

    public static synchronized Map<String,String> getJsValues()
    {
        // A fresh HashMap copy is returned, so callers can iterate it without holding the lock,
        // and later writes do not change it.
        return new HashMap<String, String>(jsMap);
    }

    private static void callSEOMethod(String classNameKey, String methodName)
    {
        // Runs once for each provider id configured in CommonSettings. With an empty array,
        // nothing is called.
        int[] kitProviders = CommonSettings.getSharedInstance().getProvidersKit();
        for (int provider : kitProviders)
        {
            String className = PaymentSetting.getSharedInstance().getClassNameByProvider(provider, classNameKey);
            // A provider with no class name under classNameKey is skipped.
            if (!TextUtils.isEmpty(className))
            {
                try
                {
                    Class<?> providerClass = Class.forName(className);
                    Method method = providerClass.getMethod(methodName);
                    // The null receiver makes this a static call. A missing class or method, or a
                    // throwing method, is printed and the loop goes on. For example, with
                    // providers {3, 7}, a ClassNotFoundException for 3 still lets 7's method run.
                    method.invoke(null);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}

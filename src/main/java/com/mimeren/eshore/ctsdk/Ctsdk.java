package com.mimeren.eshore.ctsdk;

import android.app.Activity;
import android.content.Context;

import com.mimeren.eshore.crashreport.ErrorReporter;
import com.mimeren.eshore.database.DBHelper;
import com.mimeren.eshore.message.AlarmController;
import com.mimeren.eshore.message.PushNotificationManager;
import com.mimeren.eshore.message.model.Command;
import com.mimeren.eshore.upload.UploadManager;
import com.mimeren.eshore.util.Constants;
import com.mimeren.eshore.util.MySetting;
import com.mimeren.eshore.util.RemoteImageLoader;

/**
 * The entry points of this SDK.
 */
public class Ctsdk {

    /**
     * Used by the hosting application to configure Alarm Strategies
     * and determine the push messages checking interval.
     *
     * @param policy the {@code PushMessagePolicy}
     *               to uses
     */
    public static void setPushMessagePolicy(PushMessagePolicy policy) {
        // A null policy throws NullPointerException. Both values are forwarded unchanged.
        PushNotificationManager.setCheckingInterval(policy.mCheckingInterval);
        AlarmController.setAlarmStrategy(policy.mAlarmStrategy);
    }

    /**
     * This method is used to customize the server configurations.
     *
     * @param serverConfig
     *            The new server configurations.
     */

    public static void setServerConfig(ServerConfig serverConfig) {
        // All four values are forwarded together. A null argument is passed on as null rather than
        // keeping an earlier value.
        Constants.initServerConfig(serverConfig.mPushServer, serverConfig.mUpdateApi, serverConfig.mCrashReportApi, serverConfig.mUploadApi);

    }

    /**
     * This method is used to customize the Notification configurations.
     *
     * @param notificationConfig
     * 			  The new Notification configurations.
     */

    public static void setNotificationConfig(NotificationConfig notificationConfig) {
        // Settings are stored through the context carried in the config. The config's context must
        // be non-null to reach these singletons.
        CtsdkSetting ctsdkSetting = CtsdkSetting.getInstance(notificationConfig.mContext);
        ctsdkSetting.setNotificationIconResourceId(notificationConfig.mDrawableResId);
        ctsdkSetting.setClientupdateNotificationClassName(notificationConfig.mClientUpdateNotificationClassName);
        MySetting mySetting = MySetting.getInstance(notificationConfig.mContext);
        mySetting.putOftenUseUpdateNum(notificationConfig.mOftenUsedAppCount);
        Command.Notification.setShowAppCountInIcon(notificationConfig.mShowAppCountInIcon);
    }

    /**
     * This method is used to customize the Remote ImageLoader configurations.
     *
     * @param remoteImageLoaderConfig
     *      	The new Remote ImageLoader configurations.
     */

    public static void setRemoteImageloaderConfig(RemoteImageLoaderConfig remoteImageLoaderConfig) {
        RemoteImageLoader remoteImageLoader = RemoteImageLoader.getInstance(remoteImageLoaderConfig.mContext);
        remoteImageLoader.setIconImagePinToMemCache(remoteImageLoaderConfig.mIconImagePinToMemCache);
    }

    /**
     * This method is used to customize the Update configurations.
     *
     * @param updateConfig
     *      	The new Update configurations.
     */

    public static void setUpdateConfig(Context context, UpdateConfig updateConfig) {
        MySetting mySetting = MySetting.getInstance(context);
        mySetting.setAnalysisForceShowFiled(updateConfig.mAnalysisSpecialField);
        mySetting.setForceShowUpdateNotification(updateConfig.mForceShowUpdateNotification);
    }

    /**
     * Used by the hosting application to init SDK.
     * @param context
     *          The application context.
     * @param activity
     *          The hosting application's main activity.
     */
    public static void init(Context context, Activity activity) {
    	// Every public entry point calls initIfNeeded first. Only the first call with a non-null
    	// context does work.
    	AppConfiguration.getInstance().initIfNeeded(context);
        CtsdkSetting settings = CtsdkSetting.getInstance(context);
        // The update check runs on every init. The app list upload runs only while the setting
        // reports it has not been uploaded.
        UpdateManager.getInstance().requireUpdate(activity);        
        if (!settings.isApplistUpload()) {
        	UploadManager.getInstance().requireUpload(context, null);
        }
    }
    
    /**
     * Used by the hosting application to check update.
     * 
     * @param context
     *         	The application context.
     * @param activity
     *         	The hosting application's activities.
     * @param listener
     *         	application's listener
     */
    public static void requireUpdate(Context context, Activity activity, UpdateListener listener) {
    	AppConfiguration.getInstance().initIfNeeded(context);
        UpdateManager.getInstance().requireUpdate(activity, listener);
  	   
    }
    
    /**
     * Used by the hosting application to submit crash report.
     * @param context
     *          The application context.
     * @param activity
     *          The hosting application's main activity.
     */
    public static void requireUploadCrashReport(Context context, Activity activity) {
    	AppConfiguration.getInstance().initIfNeeded(context);
        ErrorReporter.getInstance().init(context);
    }
    
    /**
     * Used by the hosting application to upload apklist.
     * 
     * @param context
     *         	The application context.
     * @param activity
     *         	The hosting application's main activity.
     */
    public static void requireUploadAppInfos(Context context, Activity activity) {
    	// Same app list rule as init, without the update check.
    	AppConfiguration.getInstance().initIfNeeded(context);
    	CtsdkSetting settings = CtsdkSetting.getInstance(context);
        if (!settings.isApplistUpload()) {
        	UploadManager.getInstance().requireUpload(context, null);
        }
    }

    /**
     * Indicates the name rule of the SharedPreference XML file and databases.
     * The prefixes are prepended to the default SharedPreference file name and database name,
     * e.g. with the prefix com.example.app- the file name becomes com.example.app-&lt;default name&gt;
     */
    public static final class StoreConfig {
        /**
         * Read only by setStoreConfig. The fields cannot change after construction.
         */
        private String mSharedPreferenceFileNamePrefix;
        private String mDatabaseNamePrefix;

        /**
         * Creates a new StoreConfig.
         *
         * @param sharedPreferenceFileNamePrefix
         * @param databaseNamePrefix
         */
        public StoreConfig(String sharedPreferenceFileNamePrefix,
                           String databaseNamePrefix) {
            mSharedPreferenceFileNamePrefix = sharedPreferenceFileNamePrefix;
            mDatabaseNamePrefix = databaseNamePrefix;
        }
    }

    /**
     * Each prefix is prepended to the current static value. Calling this twice with "a-" gives
     * "a-a-" plus the default name. A null prefix becomes the text "null". The new names apply
     * only to names read after this call.
     */
    public static void setStoreConfig(StoreConfig config) {
        Constants.SETTINGS_PREF = config.mSharedPreferenceFileNamePrefix + Constants.SETTINGS_PREF;
        DBHelper.DATABASE_NAME = config.mDatabaseNamePrefix + DBHelper.DATABASE_NAME;
    }

    /**
     * The PushMessagePolicy class encapsulates settings for the push
     * notification mechanism including the checking interval and the Alarm
     * Strategy to use
     * <p/>
     * PushMessagePolicy should be constructed by calling the constructor.
     */
    public static final class PushMessagePolicy {
        /**
         * Set once in the constructor and read by setPushMessagePolicy.
         */
        private long mCheckingInterval;
        private AlarmController.AlarmStrategy mAlarmStrategy;

        /**
         * Creates a new PushMessagePolicy.
         *
         * @param checkingInterval the push messages checking interval
         * @param alarmStrategy    the {@code AlarmStrategy}
         *                         to uses
         */
        public PushMessagePolicy(long checkingInterval, AlarmController.AlarmStrategy alarmStrategy){
            mCheckingInterval = checkingInterval;
            mAlarmStrategy = alarmStrategy;
        }
    }

    /**
     * The ServerConfig class encapsulates the server configurations to use
     * <p/>
     * ServerConfig should be constructed by calling the constructor.
     *
     */
    public static final class ServerConfig {
        private String mPushServer;
        private String mUpdateApi;
        private String mCrashReportApi;
        private String mUploadApi;

        /**
         * Creates a new ServerConfig.
         *
         * @param pushServer the push messages server
         * @param updateApi the update api
         * @param crashReportApi the crash report api
         * @param uploadApi the upload api
         */
        public ServerConfig(String pushServer, String updateApi, String crashReportApi, String uploadApi){
            mPushServer = pushServer;
            mUpdateApi = updateApi;
            mCrashReportApi = crashReportApi;
            mUploadApi = uploadApi;
        }
    }

    /**
     * The NotificationConfig class encapsulates the Notification configurations to use
     *
     * NotificationConfig should be constructed by calling the constructor.
     *
     */
    public static final class NotificationConfig {
        /**
         * The context is held for as long as the config is referenced. setNotificationConfig uses
         * it to reach the setting singletons.
         */
        private Context mContext;
        private int mDrawableResId;
        private String mClientUpdateNotificationClassName;
        private int mOftenUsedAppCount;
        private boolean mShowAppCountInIcon;

        /**
         * Creates a new NotificationConfig
         *
         * @param context                         the application context
         * @param drawableResId                   the resource Id of the drawable to use as the icon in the status bar
         * @param clientUpdateNotificationClassName the class name of the notification to use for client update
         * @param oftenUsedAppCount               the count of often used apps
         * @param showAppCountInIcon              whether to show the count of apps in the icon
         */
        public NotificationConfig(Context context, int drawableResId,
                                  String clientUpdateNotificationClassName, int oftenUsedAppCount, boolean showAppCountInIcon) {
            mContext = context;
            mDrawableResId = drawableResId;
            mClientUpdateNotificationClassName = clientUpdateNotificationClassName;
            mOftenUsedAppCount = oftenUsedAppCount;
            mShowAppCountInIcon = showAppCountInIcon;
        }
    }

    /**
     * The RemoteImageLoaderConfig class encapsulates the RemoteImageLoader configurations to use
     *
     * RemoteImageLoaderConfig should be constructed by calling the constructor.
     *
     */
    public static final class RemoteImageLoaderConfig {
        /**
         * setRemoteImageloaderConfig uses this context to get the RemoteImageLoader instance.
         */
        private Context mContext;
        private boolean mIconImagePinToMemCache;

        /**
         * Creates a new RemoteImageLoaderConfig
         *
         * @param context                         the application context
         * @param iconImagePinToMemCache          whether to pin the icon to memory cache
         */
        public RemoteImageLoaderConfig(Context context, boolean iconImagePinToMemCache) {
            mContext = context;
            mIconImagePinToMemCache = iconImagePinToMemCache;
        }
    }

    /**
     * The UpdateConfig class encapsulates the Update configurations to use
     *
     * UpdateConfig should be constructed by calling the constructor.
     *
     */
    public static final class UpdateConfig {
        /**
         * setUpdateConfig copies both flags into MySetting.
         */
        private boolean mAnalysisSpecialField;
        private boolean mForceShowUpdateNotification;
        
        /**
         * Creates a new UpdateConfig
         *
         * @param analysisSpecialField            whether to use the Analysis Special Field;
         * @param forceShowUpdateNotification     whether to force show the Update Notification
         */
        public UpdateConfig(boolean analysisSpecialField, boolean forceShowUpdateNotification) {
            mAnalysisSpecialField = analysisSpecialField;
            mForceShowUpdateNotification = forceShowUpdateNotification;
        }
    }
}

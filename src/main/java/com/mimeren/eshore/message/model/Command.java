/*
 * Turns pushed commands, each an action string with JSON arguments, into runnable objects and
 * carries them out on the device. The static parse method maps the action to a nested subclass and
 * returns a shared empty command when nothing matches. A caller then sets the message id, message
 * type and an optional completion listener, and calls execute with a Context. Each subclass acts
 * through activities, services, broadcasts, notifications, alert dialogs or shared preferences,
 * and most report the end of their work through onCompleted. Notification and Dialog parse further
 * commands from their own JSON. These run later through DialogActivity or button clicks, and
 * Notification also holds the static helpers that build the app-update notification.
 */
package com.mimeren.eshore.message.model;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.mimeren.eshore.apps.AppsManager;
import com.mimeren.eshore.apps.BaseAppInfo;
import com.mimeren.eshore.ctsdk.CtsdkService;
import com.mimeren.eshore.ctsdk.CtsdkSetting;
import com.mimeren.eshore.message.DialogActivity;
import com.mimeren.eshore.message.LaunchedAppManager;
import com.mimeren.eshore.message.PushNotificationManager;
import com.mimeren.eshore.util.LogUtil;
import com.mimeren.eshore.util.MySetting;
import com.mimeren.eshore.util.RemoteImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下发的命令的基类
 *
 */
public abstract class Command {

    /**
     * Log tag used by LaunchB. Notification, Popup, OpenUrl, DownloadB and CreateShortCut each
     * declare their own TAG, which hides this one inside those classes.
     */
    private static final String TAG = "Command";

    /**
     * 完成时响应的接口
     * @see #setCompletedListener(OnCompletedListener) 
     */
    public interface OnCompletedListener {
        /**
         * Called through onCompleted. Most subclasses call it at the end of execute, but Dialog
         * calls it only when its dialog is dismissed.
         */
        public void onCompleted();
    }
    
    /**
     * 显示Dialog
     */
    protected static final String ACTION_POPUP = "Popup";
    /**
     * 显示Alert窗口
     */
    protected static final String ACTION_DIALOG = "Dialog";
    /**
     * 打开URL
     */
    protected static final String ACTION_OPENURL = "OpenURL";
    /**
     * 显示Notification
     */
    protected static final String ACTION_NOTIFICATION = "Notification";
    
    /**
     * 隐式下载B包
     */
    public static final String ACTION_DOWNLOADB = "DownloadB";
    
    /**
     * 创建快捷方式
     */
    public static final String ACTION_CREATESHORTCUT = "CreateShortcut";
    
    /**
     * 启动
     */
    public static final String ACTION_LAUNCH = "Launch";
    
    /**
     * 启动或者下载
     */
    public static final String ACTION_LAUNCHORDOWNLOAD = "LaunchOrDownload";
    
    /**
     * 启动或者打开网页，优先启动
     */
    public static final String ACTION_LAUNCH_OR_OPENURL = "LaunchOrOpenURL";
    
    /**
     * 更新应用列表
     */
    public static final String ACTION_APPUPDATELIST = "AppUpdateList";
    
    /**
     * 解析BX包
     */
    public static final String ACTION_LAUNCH_B = "LaunchB";
    
    //TODO 提取以下两个常量为通用
    /**
     * 点击操作的后台Service传递intent Extra参数: int 通知栏的id
     */
    public static final String NOTIFICATION_ID_FOR_DOWNLOAD_BACKGROUND
             = "update_notification";
    
    /**
     * Extra key under which the detail notification's click intent carries a DetailObject
     * parcelable; see buildBackgroundDetailCommandIntent.
     */
    public static final String NOTIFICATION_DETAIL_FOR_DOWNLOAD_DETAIL_BACKGROUND
             = "push_detail";
    
    /**
     * 点击操作的后台Service传递intent Extra参数: boolean 表明是否更新常用应用
     */
    public static final String NOTIFICATION_ID_FOR_DOWNLOAD_BACKGROUND_DOWNLOAD_OFTEN
        = "download_often";
    
    /**
     * 点击操作的后台Service传递intent Extra参数: ArrayList<String> 表明已选中的应用列表
     */
    public static final String NOTIFICATION_ID_FOR_DOWNLOAD_BACKGROUND_SELECTED_APPIDS
        = "selected_appid";
    
    /**
     * 点击操作的后台Service传递intent Extra参数: String 表明更新最常使用的应用列表的应用AppId
     */
    public static final String NOTIFICATION_ID_FOR_DOWNLOAD_BACKGROUND_DOWNLOAD_APPID
        = "download_often_appid";

    /**
     * Compared with the platform API level parsed from Build.VERSION.SDK. At 11 or above,
     * notification layouts get clickable action buttons; below it, those buttons are hidden.
     */
    private static final int VERSION_USE_NEW_UI = 11;
    
    /**
     * parse returns this single instance for any unknown or null action. A message id or
     * completion listener set on it is therefore shared by every caller that received NONE.
     * buildCommandIntent compares against it by reference to leave out the command extras.
     */
    private static final Command NONE = new Empty("");
    
    private final String mAction;
    /**
     * The JSON arguments the command was parsed from. It is null for Empty and for an
     * AppUpdateList built with null, which is why getValueString checks for null.
     */
    protected final JSONObject mValue;
    /**
     * Optional listener; while it is null, onCompleted does nothing.
     */
    private OnCompletedListener mCompletedListener;
    /**
     * Stays 0 until setMessageId is called. Subclasses read it inside execute and put it into
     * intent extras, so it must be set before execute runs.
     */
    private int mMessageId;
    private String mMessageType;

    /**
     * 根据命令的参数解析出一个Command.
     *
     * @param action 命令动作, {@link #getAction()}.
     * @param value 命令参数.
     * @return 命令
     */
    public static Command parse(String action, JSONObject value) {
        // The first nine actions match without regard to case, but LaunchOrOpenURL and LaunchB
        // must match exactly, so "launchb" returns NONE. A null or empty action matches none of
        // the branches, because equals and equalsIgnoreCase return false for null, and yields
        // NONE. Each chosen constructor reads its fields from value right away.
        return ACTION_POPUP.equalsIgnoreCase(action) ? new Popup(action, value)
                : ACTION_DIALOG.equalsIgnoreCase(action) ? new Dialog(action, value)
                : ACTION_OPENURL.equalsIgnoreCase(action) ? new OpenUrl(action, value)
                : ACTION_NOTIFICATION.equalsIgnoreCase(action) ? new Notification(action, value)
                : ACTION_APPUPDATELIST.equalsIgnoreCase(action) ? new AppUpdateList(action, value)
                : ACTION_LAUNCH.equalsIgnoreCase(action) ? new Launch(action, value)
                : ACTION_LAUNCHORDOWNLOAD.equalsIgnoreCase(action) ? new LaunchOrDownload(action, value)
                : ACTION_CREATESHORTCUT.equalsIgnoreCase(action) ? new CreateShortCut(action, value)
                : ACTION_DOWNLOADB.equalsIgnoreCase(action) ? new DownloadB(action, value)
                : ACTION_LAUNCH_OR_OPENURL.equals(action) ? new LaunchOrOpenUrl(value)
                : ACTION_LAUNCH_B.equals(action) ? new LaunchB(value)
                : NONE;
    }

    public Command(String action, JSONObject value) {
        mAction = action;
        mValue = value;
    }

    /**
     * 返回Command的动作命令.
     */
    public String getAction() {
        return mAction;
    }

    /**
     * 返回Command的动作参数.
     */
    public JSONObject getValue() {
        return mValue;
    }
    
    /**
     * 返回Command的动作参数字符串表示.
     */
    public String getValueString() {
        // Returns the JSON text, or "" when there is no value. buildCommandIntent sends this
        // string as the command_value extra.
        return mValue != null ? mValue.toString() : "";
    }
    
    /**
     * 设置相关消息的id
     * @param id
     */
    public void setMessageId(int id) {
        mMessageId = id;
    }
    
    /**
     * 返回Command的相关消息的id
     */
    public int getMessageId() {
        return mMessageId;
    }
    
    /**
     * 返回Command的相关消息类型
     */
    public String getMessageType() {
        return mMessageType;
    }
    
    /**
     * 设置该Command相关消息的类型
     * @param messageType
     */
    public void setMessageType(String messageType) {
        mMessageType = messageType;
    }

    /**
     * 设置一个 {@link OnCompletedListener}, {@link #execute(Context)} 后监听的是不是完成.
     *
     * @param l 完成监听器.
     */
    public void setCompletedListener(OnCompletedListener l) {
        mCompletedListener = l;
    }

    /**
     * 该方法被子类调用, 表示此Command处理完毕.
     */
    protected final void onCompleted() {
        // The null check lets a command run without any listener attached.
        if (mCompletedListener != null)
            mCompletedListener.onCompleted();
    }

    /**
     * 执行此Command.
     *
     * @param context 上下文.
     */
    public abstract void execute(Context context);

    /**
     * 类似Launch的Command, 根据package来做相应处理
     */
    private static class LaunchB extends Command {

        /**
         * JSON key for the app name that the constructor reads.
         */
        private static final String JSON_APP_NAME = "name";
        /**
         * JSON key for the package that canExecuted and doLaunchB look up.
         */
        private static final String JSON_PACKAGE_NAME = "package_name";
        
        private String mPackageName;
        /**
         * This field hides the inherited JSONObject mValue. Inside LaunchB, mValue is the JSON
         * text, and that text is what saveAppLaunchedMessage stores.
         */
        private String mValue;
        private String mAppName;
        
        /**
         * optString gives "" for missing keys, so mPackageName is never null but may be empty.
         */
        public LaunchB(JSONObject value) {
            super(ACTION_LAUNCH_B, value);
            mValue = value.toString();
            mPackageName = value.optString(JSON_PACKAGE_NAME);
            mAppName = value.optString(JSON_APP_NAME);
        }

        /**
         * 用户设备上是否已安装要启动的应用
         * @param context 上下文
         */
        protected boolean canExecuted(Context context) {
            // The app counts as installed when the package manager returns a launch intent for it.
            // An empty or unknown package gives null, and so false.
            PackageManager pm = context.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(mPackageName);
            return intent != null;
        }

        @Override
        public void execute(Context context) {
            //判断程序是否安装
            if (canExecuted(context)) {
                // The flow runs in two steps keyed on the message id. The first execution for an
                // id only saves the message JSON. A later execution with the same id, once
                // LaunchedAppManager reports the message, starts the app. If the package isn't
                // installed, neither step runs.
                LaunchedAppManager appManager = LaunchedAppManager.getInstance();
                //若消息已存在, 则启动应用
                if (appManager.hasMessage(getMessageId())) {
                    doLaunchB(context);
                //若消息不存在, 则保存消息
                } else {
                    LaunchedAppManager.getInstance().
                    saveAppLaunchedMessage(getMessageId(), mValue);
                }
            }
        }
        
        /**
         * 实际执行传入该Command的packageName参数对应的程序
         * @param context 上下文
         */
        private void doLaunchB(Context context) {
            //判断程序是否已安装
            if (canExecuted(context)) {
                // The guard repeats execute's check, so doLaunchB only calls putExtra on a launch
                // intent the package manager actually returned.
                PackageManager pm = context.getPackageManager();
                Intent intent = pm.getLaunchIntentForPackage(mPackageName);
                // Marks the launch intent with a boolean extra named "LaunchB" set to true, which
                // the started activity can read.
                intent.putExtra("LaunchB", true);
                context.startActivity(intent);
                // After the activity starts, the message id and package are handed to
                // LaunchedAppManager.
                LaunchedAppManager.getInstance().postEnterHomeTask(getMessageId(), mPackageName);
                LogUtil.d(TAG, mPackageName + " launched successfully");
            }
        }
        
    }
    
    
    /**
     * 当前应用在用户设备上是否已安装，若已安装则直接启动；若未安装转入OpenURL行为.
     *
     * <dl>
     * <dt>value</dt>
     * <dd>{@link OpenUrl OpenURL}</dd>
     * <dd>{@link Launch Launch}</dd>
     * </dl>
     */
    public static class LaunchOrOpenUrl extends Command {
        
        /**
         * Both sub-commands are built from the same value object. Launch reads its "app" key and
         * OpenUrl reads its "url" key, so one JSON payload carries both.
         */
        private final OpenUrl mOpenUrl;
        private final Launch mLaunch;
        
        public LaunchOrOpenUrl(JSONObject value) {
            super(ACTION_LAUNCH_OR_OPENURL, value);
            mOpenUrl = new OpenUrl(ACTION_OPENURL, value);
            // At construction getMessageId() still returns 0, because the outer id is only set
            // afterwards; execute copies it again.
            mOpenUrl.setMessageId(getMessageId());
            mLaunch = new Launch(ACTION_LAUNCH, value);
            mLaunch.setMessageId(getMessageId());
        }

        @Override
        public void execute(Context context) {
            // 消息id在构造之后才设置, 执行前同步给子命令
            mOpenUrl.setMessageId(getMessageId());
            mLaunch.setMessageId(getMessageId());
            // Launch wins when its package has a launch intent; otherwise OpenUrl runs, which does
            // nothing but complete if url is empty. The sub-commands have no listeners of their
            // own, so completion is reported once, after whichever one ran.
            if (mLaunch.canExecute(context)) {
                mLaunch.execute(context);
            } else {
                mOpenUrl.execute(context);
            }
            onCompleted();
        }
    }

    /**
     * 如果该软件安装了的话, 则启动指定的软件.
     *
     * <dl>
     * <dt>value
     * <dd>{@code app} 要启动的软件的包名.</dd>
     * </dt>
     * </dl>
     */
    public static class Launch extends Command {

        /**
         * JSON key that holds the package name to launch.
         */
        private static final String JSON_APP = "app";

        private String mPackageName;

        public Launch(String action, JSONObject value) {

            super(action, value);

            // optString yields "" when "app" is absent, so the field is never null.
            mPackageName = value.optString(JSON_APP);
        }

        /**
         * 用户设备上是否已安装要启动的应用
         * @param context 上下文
         */
        protected boolean canExecute(Context context) {
            // Returns false for an empty package name and for a package with no launch intent;
            // LaunchOrOpenUrl uses this result to choose between launching and opening the url.
            if (!TextUtils.isEmpty(mPackageName)) {
                PackageManager manager = context.getPackageManager();
                if (manager.getLaunchIntentForPackage(mPackageName) != null) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void execute(Context context) {

            if (null != mPackageName) {
                PackageManager manager = context.getPackageManager();
                // When no launch intent exists, nothing starts, but the command still completes
                // below.
                Intent i = manager.getLaunchIntentForPackage(mPackageName);
                if (i != null) {
                    context.startActivity(i);
                }
            }
            onCompleted();
        }
    }
    
    /**
     * Parcelable that carries app detail fields from a notification's click_value to the detail
     * background service. writeToParcel and the Parcel constructor must handle the five strings in
     * the same order: appId, appName, packageName, iconUrl, versionName. Otherwise the fields swap
     * when the object is rebuilt.
     */
    public static class DetailObject implements Parcelable {
        
        private String mAppId;
        private String mAppName;
        private String mPackageName;
        private String mIconUrl;
        private String mVersionName = ""; // 避免NPE问题!
        
        public DetailObject(){
            
        }
        
        /**
         * Reads the fields in writeToParcel's order. A null written for versionName comes back as
         * null and replaces the "" default.
         */
        public DetailObject(Parcel parcel){
            this.mAppId = parcel.readString();
            this.mAppName = parcel.readString();
            this.mPackageName = parcel.readString();
            this.mIconUrl = parcel.readString();
            this.mVersionName = parcel.readString();
        }

        public String getAppId() {
            return mAppId;
        }
        public void setAppId(String mAppId) {
            this.mAppId = mAppId;
        }
        public String getAppName() {
            return mAppName;
        }
        public void setAppName(String mAppName) {
            this.mAppName = mAppName;
        }
        public String getPackageName() {
            return mPackageName;
        }
        public void setPackageName(String mPackageName) {
            this.mPackageName = mPackageName;
        }
        public String getIconUrl() {
            return mIconUrl;
        }
        public void setIconUrl(String mIconUrl) {
            this.mIconUrl = mIconUrl;
        }
        public String getVersionName() {
            return mVersionName;
        }
        public void setVersionName(String mVersionName) {
            this.mVersionName = mVersionName;
        }

        @Override
        public int describeContents() {
            // Returns 0 because the object holds no file descriptors, only strings.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.mAppId);
            dest.writeString(this.mAppName);
            dest.writeString(this.mPackageName);
            dest.writeString(this.mIconUrl);
            dest.writeString(this.mVersionName);
        }
        
        /**
         * The static CREATOR that Android's Parcelable contract uses to rebuild single objects and
         * arrays from a Parcel.
         */
        public static final Parcelable.Creator<DetailObject> CREATOR 
        = new Parcelable.Creator<DetailObject>() {
            
            @Override
            public DetailObject[] newArray(int size) {
                return new DetailObject[size];
            }

            @Override
            public DetailObject createFromParcel(Parcel source) {
                return new DetailObject(source);
            }
        };
    }

    /**
     * 显示Notification提示.
     * <p>
     * Notification可以点击，点击后执行value中click_action指定的Command，该Command不可再为本Command，防止栈溢出.
     * </p>
     * <p>
     * 在关闭Notification栏时，执行delete_action中指定的命令，该命令不可为本Command，防止栈溢出.
     * </p>
     *
     * <dl>
     * <dt>value
     * <dd>{@code title} 通知栏和推送窗口启动后窗口显示的标题.</dd>
     * <dd>{@code description} 通知栏显示的描述及推送窗口显示的内容.</dd>
     * <dd>{@code clearable} 在通知栏中的通知是否可以删除.</dd>
     * <dd>{@code click_action} 点击后的动作命令.</dd>
     * <dd>{@code click_value} 点击后的动作参数.</dd>
     * <dd>{@code delete_action} 删除后的动作命令.</dd>
     * <dd>{@code delete_value} 删除后的动作参数.</dd>
     * </dl>
     */
    public static class Notification extends Command implements RemoteImageLoader.Callback {
        /**
         * Hides Command.TAG for every log call in Notification, including the static
         * update-notification helpers.
         */
        private static final String TAG = "Notification";

        /**
         * 此常量对应的值必须大于0
         */
        public static final int NOTIFICATION_ID_SUGGEST = 0x19870416;

        /**
         * 此常量对应的值必须大于0
         */
        public static final int NOTIFICATION_ID_PUSH = 0x19870417;

        /**
         * 此常量对应的值必须大于0
         */
        public static final int NOTIFICATION_ID_UPDATE = 0x19870415;
        
        //常量名保持不变
        public static final String PREFFERENCE_PENDING_NOTIFICATION = "pending_notification";
        
        /**
         * Prefix that marks a click_value url as a detail-page link; see isOpenDetailNotification.
         */
        private static final String DETAIL_COMMAND_PREFIX = "estore://app_detail_page";

        /**
         * Preferences key under which executeDialog stores the whole value JSON for a pending
         * dialog.
         */
        public static final String KEY_DIALOG = "dialog";
        
        /**
         * The display_area values are 0 (normal) and 2 (bitmap), both posted through
         * executeNotification, and 1, which stores a pending dialog. Areas 0 and 2 differ in
         * layout filling and in the image type requested.
         */
        private static final int DISPLAY_AREA_NORMAL_NOTIFICATION = 0;
        private static final int DISPLAY_AREA_DIALOG = 1;
        private static final int DISPLAY_AREA_BITMAP_NOTIFICATION = 2;
        
        private static final String KEY_DISPLAY_AREA = "display_area";
        
        /**
         * Set by execute so that the image loader callbacks, which receive no Context, can still
         * post the notification.
         */
        private Context mContext;
        private String mTitle;
        private String mDescription;
        /**
         * Never null, because parse returns NONE when click_action is missing or unknown.
         * mDeleteCommand follows the same rule.
         */
        private Command mClickCommand;
        private Command mDeleteCommand;
        private boolean mClearable;
        /**
         * Overwritten in the constructor by optInt, which returns 0 when display_area is missing
         * or not numeric. A missing key therefore means a normal notification.
         */
        private int mDisplayArea = DISPLAY_AREA_NORMAL_NOTIFICATION;
        /**
         * optString on a nested object returns its JSON text, or "" when the key is absent.
         * isOpenDetailNotification and getDetailObject parse that text again.
         */
        private String mClickValue;
        
        /**
         * Static, so one call to setShowAppCountInIcon affects every later update notification
         * built by the plain-list branch.
         */
        private static boolean sShowAppCountInIcon;

        Notification(String action, JSONObject value) {
            super(action, value);
            mTitle = value.optString("title");
            mDescription = value.optString("description");
            // When clearable is absent, the default of true lets the user swipe the notification
            // away.
            mClearable = value.optBoolean("clearable", true);
            // Click and delete commands are parsed recursively from the same payload. Only their
            // action and JSON text are later packed into PendingIntents.
            mClickCommand = Command.parse(value.optString("click_action"), value
                            .optJSONObject("click_value"));
            mDeleteCommand = Command.parse(value.optString("delete_action"), value
                            .optJSONObject("delete_value"));
            
            mDisplayArea = value.optInt(KEY_DISPLAY_AREA);
            
            //用于判断是否为新的、推荐详情页
            mClickValue = value.optString("click_value");
        }
        
        @Override
        public void execute(Context context) {
            
            // Must be assigned before executeNotification starts the image load, because both
            // loader callbacks post with this context.
            mContext = context;
            
            // Tags the click command, which getClickCommand also exposes, with this message's id.
            // If that command is NONE, the shared instance receives the id.
            mClickCommand.setMessageId(getMessageId());
            
            switch (mDisplayArea) {
            
                case DISPLAY_AREA_NORMAL_NOTIFICATION:
                case DISPLAY_AREA_BITMAP_NOTIFICATION:
                    LogUtil.d(TAG, "execute display a push notification, title: " + mTitle);
                    executeNotification(context);
                    break;
                
                case DISPLAY_AREA_DIALOG:
                    LogUtil.d(TAG, "execute display a push dialog, title: " + mTitle);
                    executeDialog(context);
                    break;
                    
                default:
                    // An unknown area throws before onCompleted, so the listener is not called.
                    throw new IllegalArgumentException("Unknown display area: " + mDisplayArea);
            
            }
            
            // Completion is reported right after dispatch returns, whether or not the image loader
            // has called back yet.
            onCompleted();

        }
        
        @SuppressWarnings("deprecation")
        private void executeNotification(Context context) {

            String strImageUrl = mValue.optString("icon_url");
            
            LogUtil.d(TAG, "executeNotification id: " + getMessageId() + " iconUrl: " + strImageUrl);
            
            /**
             * 若无Icon，则不需要下载图片
             */
            if (!TextUtils.isEmpty(strImageUrl)) {
                // The normal area asks the loader for the ICON type and the bitmap area for
                // DIALOG_ITEM. Both onImageLoaded and onImageLoadFailed end in notifyWithBitmap,
                // so a failed load still posts the notification without an image.
                RemoteImageLoader.Image_Type iconType = (mDisplayArea == DISPLAY_AREA_NORMAL_NOTIFICATION)
                        ? RemoteImageLoader.Image_Type.ICON
                        : RemoteImageLoader.Image_Type.DIALOG_ITEM;
                RemoteImageLoader.getInstance(context).loadImage(strImageUrl, this,  iconType);
            } else {
                // With no icon URL, the notification is posted at once with no bitmap.
                notifyWithBitmap(context, null);
            }
            
            LogUtil.i("beluga_show", "push-->show-->" + getMessageId());
        }
        
        /**
         * Builds a custom-layout notification through the field-based android.app.Notification
         * API. Layout and view ids are looked up by name at runtime, and getIdentifier returns 0
         * for a name the package lacks.
         */
        private void notifyWithBitmap(Context context, Bitmap iconBitmap) {
            Resources resource = context.getResources();
            String strPackageName = context.getPackageName();
            NotificationManager manager = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);
            
            android.app.Notification baseNotification = new android.app.Notification();
            
            // The small status-bar icon comes from the CtsdkSetting resource id.
            baseNotification.icon = CtsdkSetting.getInstance(context).getNotificationIconResourceId();
            
            baseNotification.when = System.currentTimeMillis();
            // FLAG_AUTO_CANCEL removes the notification once its content intent is tapped.
            baseNotification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
            // The delete intent carries mDeleteCommand. buildCommandIntent gives it the push id
            // plus one as request code, so it doesn't overwrite the click intent.
            baseNotification.deleteIntent = buildCommandIntent(context, NOTIFICATION_ID_PUSH, mDeleteCommand,
                    getMessageId(), true);
            // Clearing defaults to 0 and nulling the sound posts the notification with no default
            // sound, vibration or lights.
            baseNotification.defaults &= 0;
            baseNotification.sound = null;

            final int nLayoutId = resource.getIdentifier("push_layout", "layout", strPackageName);
            final RemoteViews contentView = new RemoteViews(strPackageName, nLayoutId);
            // push_action and push_slash are either given a click intent or hidden, depending on
            // the detail check below.
            final int nActionId = resource.getIdentifier("push_action", "id", strPackageName);
            final int nSlashId = resource.getIdentifier("push_slash", "id", strPackageName);
            final int nWatermarkId = resource.getIdentifier("watermark", "id", strPackageName);

            // The normal area fills in the icon, title and description. The bitmap area only swaps
            // in the large image.
            if (mDisplayArea == DISPLAY_AREA_NORMAL_NOTIFICATION) {
                final int nIconId = resource.getIdentifier("push_icon", "id", strPackageName);
                if (iconBitmap != null)
                    contentView.setImageViewBitmap(nIconId, iconBitmap);
                
                final int nTitleId = resource.getIdentifier("push_title", "id", strPackageName);
                contentView.setTextViewText(nTitleId, mTitle);
                
                final int nDescId = resource.getIdentifier("push_content", "id", strPackageName);
                contentView.setTextViewText(nDescId, mDescription);
                
                //判断是否为新详情页的机制
                if (Integer.parseInt(Build.VERSION.SDK) >= VERSION_USE_NEW_UI
                    && isOpenDetailNotification(mClickValue)) {
                    // The detail-page branch needs API level 11 or higher and a click_value url
                    // that starts with DETAIL_COMMAND_PREFIX. The action button then starts the
                    // detail background service, using push_action's resource id as request code,
                    // and the watermark is shown only if the layout defines it (id not 0).
                    contentView.setOnClickPendingIntent(nActionId,
                                    buildBackgroundDetailCommandIntent(context,
                                            resource.getIdentifier("push_action", "id", strPackageName)));
                    if (nWatermarkId != 0) {
                        contentView.setViewVisibility(nWatermarkId, View.VISIBLE);
                    }
                } else {
                    // Outside the detail branch, the action button and its separator are hidden,
                    // leaving only the body click.
                    contentView.setViewVisibility(nActionId, View.GONE);
                    contentView.setViewVisibility(nSlashId, View.GONE);
                }

            } else {
                // In the bitmap area with no bitmap, the layout is left as inflated; neither text
                // nor image is set.
                if (iconBitmap != null) {
                    int nIconId = resource.getIdentifier("push_large_icon", "id", strPackageName);
                    contentView.setImageViewBitmap(nIconId, iconBitmap);
                    
                    contentView.setViewVisibility(
                            resource.getIdentifier("push_item", "id", strPackageName),
                            View.GONE);
                    
                    contentView.setViewVisibility(nActionId,View.GONE);
                    contentView.setViewVisibility(nSlashId,View.GONE);
                    contentView.setViewVisibility(nIconId,View.VISIBLE);
                }
            }
            
            // clearable false adds FLAG_NO_CLEAR, so clear-all leaves this notification in place.
            if (!mClearable)
                baseNotification.flags |= android.app.Notification.FLAG_NO_CLEAR;
            baseNotification.contentView = contentView;
            
            // Tapping the body opens DialogActivity with the click command's action, value and
            // this message id.
            baseNotification.contentIntent = buildCommandIntent(context, NOTIFICATION_ID_PUSH,
                    mClickCommand, getMessageId(), false);

            // Every push uses the same notification id, so a new push replaces the one shown
            // before.
            manager.notify(NOTIFICATION_ID_PUSH, baseNotification);
            
        }

        /**
         * 图片加载完成后显示带图片的通知
         */
        @Override
        public void onImageLoaded(String url, RemoteImageLoader.Image_Type type, Bitmap bitmap) {
            LogUtil.d(TAG, "onImageLoaded id: " + getMessageId());
            // Posts using the context stored by execute, since this callback receives none.
            notifyWithBitmap(mContext, bitmap);
        }

        @Override
        public void onImageLoadFailed(String url, RemoteImageLoader.Image_Type type) {
            LogUtil.d(TAG, "onImageLoaded id field. ");
            notifyWithBitmap(mContext, null);
        }

        /**
         * Returns true only when clickValue parses as JSON and its url starts with
         * DETAIL_COMMAND_PREFIX. For example, {"url": prefix + "/x"} gives true, while a url with
         * another scheme, a missing url (optString gives ""), an empty string or invalid JSON give
         * false.
         */
        public boolean isOpenDetailNotification(String clickValue) {
            boolean bFlag = false;
            if (!TextUtils.isEmpty(clickValue)) {
                try {

                    String url = new JSONObject(clickValue).optString("url");
                    if (url.startsWith(DETAIL_COMMAND_PREFIX)) {

                        bFlag = true;

                    }

                } catch (JSONException e) {
                    LogUtil.i(getClass().getSimpleName(), e.toString());
                }
            }

            return bFlag;
        }

        /**
         * Returns null for an empty or unparsable clickValue. Otherwise it returns a DetailObject
         * whose missing keys become "" through optString.
         */
        public DetailObject getDetailObject(String clickValue) {
            DetailObject object = null;
            if (!TextUtils.isEmpty(clickValue)) {
                try {

                    JSONObject json = new JSONObject(clickValue);
                    object = new DetailObject();
                    object.setAppId(json.optString("app_id"));
                    object.setAppName(json.optString("name"));
                    object.setIconUrl(json.optString("icon_url"));
                    object.setPackageName(json.optString("package_name"));
                    object.setVersionName(json.optString("version_name"));

                } catch (JSONException e) {
                    LogUtil.i(getClass().getSimpleName(), e.toString());
                    object = null;
                }
            }

            return object;
        }
        
        /**
         * Targets the service by explicit class name, the app package plus
         * ".service.DetailBackgroundService". FLAG_UPDATE_CURRENT replaces the extras of an
         * existing PendingIntent with the same request code, so the latest detail wins.
         */
        private PendingIntent buildBackgroundDetailCommandIntent(Context context, int nNotificationId) {
            final Intent intent = new Intent();
            intent.setClassName(context.getPackageName(),
                            context.getPackageName() + ".service.DetailBackgroundService");
            // Tells the service the push notification id it was started from.
            intent.putExtra(NOTIFICATION_ID_FOR_DOWNLOAD_BACKGROUND, NOTIFICATION_ID_PUSH);
            
            // It can be null only for an unparsable click_value. The detail branch runs only after
            // isOpenDetailNotification has parsed the same text successfully.
            intent.putExtra(NOTIFICATION_DETAIL_FOR_DOWNLOAD_DETAIL_BACKGROUND, getDetailObject(mClickValue));

            return PendingIntent.getService(
                            context,
                            nNotificationId, 
                            intent, 
                            PendingIntent.FLAG_UPDATE_CURRENT);
        }

        /**
         * Shows nothing now. It stores the value JSON and message id in private preferences, and
         * each call overwrites the previous pair, so only one pending dialog is kept. commit
         * writes synchronously before execute completes.
         */
        private void executeDialog(Context context) {
            final SharedPreferences.Editor editor = context.getSharedPreferences(PREFFERENCE_PENDING_NOTIFICATION,
                    Context.MODE_PRIVATE).edit();
            editor.putString(KEY_DIALOG, mValue.toString());
            editor.putInt("message_id", getMessageId());
            editor.commit();
        }

        /**
         * Builds the activity PendingIntent for a notification's click or delete.
         * FLAG_ACTIVITY_NEW_TASK is needed because the PendingIntent can fire from outside any
         * activity.
         */
        private static PendingIntent buildCommandIntent(Context context, int nNotificationId,
                Command command, int nMsgId, boolean bIsDeleteCommand) {

            final Intent intent = new Intent(context, DialogActivity.class);
            intent.putExtra("is_deleting_intent", bIsDeleteCommand);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The reference check against NONE leaves the intent with only is_deleting_intent when
            // the command is unknown or missing.
            if (command != NONE) {
                intent.putExtra("command_action", command.getAction());
                intent.putExtra("command_value", command.getValueString());
                intent.putExtra("message_id", nMsgId);
            }

            // For example, the push notification's click uses NOTIFICATION_ID_PUSH and its delete
            // uses NOTIFICATION_ID_PUSH + 1. The two distinct request codes keep
            // FLAG_UPDATE_CURRENT from merging them into one PendingIntent.
            return PendingIntent.getActivity(
                    context,
                    bIsDeleteCommand ? (nNotificationId + 1) : nNotificationId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        
        /**
         * Starts the update background service by explicit class name. The intent carries the
         * update notification id and the download-often flag.
         */
        private static PendingIntent buildBackgroundCommandIntent
            (Context context, int nNotificationId,
                            Command command, int nMsgId, boolean bIsDeleteCommand, boolean isUpdateOften) {

            final Intent intent = new Intent();
            intent.setClassName(context.getPackageName(), 
                            context.getPackageName() + ".service.UpdateBackgroundService");
            intent.putExtra(NOTIFICATION_ID_FOR_DOWNLOAD_BACKGROUND, NOTIFICATION_ID_UPDATE);
            intent.putExtra(NOTIFICATION_ID_FOR_DOWNLOAD_BACKGROUND_DOWNLOAD_OFTEN, isUpdateOften);

            return PendingIntent.getService(context,
                            nNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        
        /**
         * Adds the tapped slot's appId and the selected id list to the service intent. A null list
         * becomes an empty ArrayList, so the list extra is always present.
         */
        private static PendingIntent buildIconBackgroundCommandIntent
        (Context context, int nNotificationId,
                        Command command, int nMsgId, boolean bIsDeleteCommand, boolean isUpdateOften, 
                        String downloadAppId, ArrayList<String> selectedAppidList) {

            final Intent intent = new Intent();
            intent.setClassName(context.getPackageName(), 
                            context.getPackageName() + ".service.UpdateBackgroundService");
            intent.putExtra(NOTIFICATION_ID_FOR_DOWNLOAD_BACKGROUND, NOTIFICATION_ID_UPDATE);
            intent.putExtra(NOTIFICATION_ID_FOR_DOWNLOAD_BACKGROUND_DOWNLOAD_OFTEN, isUpdateOften);
            intent.putExtra(NOTIFICATION_ID_FOR_DOWNLOAD_BACKGROUND_DOWNLOAD_APPID, downloadAppId);
            intent.putExtra(NOTIFICATION_ID_FOR_DOWNLOAD_BACKGROUND_SELECTED_APPIDS,
                            selectedAppidList == null ? new ArrayList<String>() : selectedAppidList);

            return PendingIntent.getService(context,
                            nNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        
        /**
         * 设置应用图标上是否用数字展示应用更新情况
         * 
         * @param bShowAppCountInIcon :
         *            true if show app count in its icon
         */
        public static void setShowAppCountInIcon(boolean bShowAppCountInIcon){
            // Only the plain-list layout in showAppsUpdateNotification reads this flag.
            sShowAppCountInIcon = bShowAppCountInIcon;
        }
        
        /**
         * 展示应用更新信息栏
         */
        @SuppressWarnings("deprecation")
        public static boolean showAppsUpdateNotification(Context context,
                                                        ArrayList<String> selectedAppIds) {
            // Returns false without touching any notification when update notifications are
            // disabled in settings or the icon id isn't positive.
            boolean bAppUpdateNotificationEnabled
                            = CtsdkSetting.getInstance(context).getAppUpdateNotificationEnabled();
            if (!bAppUpdateNotificationEnabled) {
                return false;
            }
            
            int nIcon = CtsdkSetting.getInstance(context).getNotificationIconResourceId();
            if (nIcon <= 0) {
                return false;
            }
            
            Resources resource = context.getResources();
            String strPackageName = context.getPackageName();
            
            try {
                NotificationManager manager = (NotificationManager) 
                                context.getSystemService(Context.NOTIFICATION_SERVICE);
                //需要更新的应用个数
                int num = AppsManager.getInstance(context).getUpdateAppsCount();
                // Zero pending updates cancels any update notification already shown.
                if (num == 0) {
                    //让通知栏消失
                    manager.cancel(NOTIFICATION_ID_UPDATE);
                    return false;
                }
                //适配经常使用的
                List<BaseAppInfo> updateAppNames = 
                                AppsManager.getInstance(context).getAllInstalledAppNames();
                
                // With no app names, it returns false and leaves any existing update notification
                // in place.
                if (updateAppNames == null || updateAppNames.size() < 1) {
                    return false;
                }
                
                android.app.Notification baseNotification = new android.app.Notification();
                
                //用户可设置的常用个数
                int maxOftenUseCount = MySetting.getInstance(context).getOftenUseUpdateNum();
                // A user setting of 0 selects the text-list layout. Any other value selects the
                // icon-slot layout with up to four app icons.
                if (maxOftenUseCount == 0) {
                    // The update_apps_notification string resource is formatted with the update
                    // count.
                    String title = context.getString(resource.
                                    getIdentifier(
                                                    "update_apps_notification", 
                                                    "string", 
                                                    strPackageName), num);
                    
                    // Lists the name of every entry from getAllInstalledAppNames, each followed by
                    // a comma.
                    StringBuilder description = new StringBuilder();
                    for (BaseAppInfo info : updateAppNames) {
                        description.append(info.getName() + ",");
                    }
                    
                    //创建更新列表命令
                    Command command = Command.parse(ACTION_APPUPDATELIST, null);
                    
                    //设置图标
                    baseNotification.icon = nIcon;
                    baseNotification.tickerText = title;
                    baseNotification.when = System.currentTimeMillis();
                    
                    baseNotification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
                    baseNotification.defaults &= 0;
                    baseNotification.sound = null;
                    // number shows the full update count on the notification.
                    baseNotification.number = num;
                    
                    //创建RemoteViews
                    Log.i(TAG, "packageName:" + strPackageName);
                    String strLayout = "update_layout";
                    RemoteViews contentView = new RemoteViews(strPackageName, 
            resource.getIdentifier(strLayout, "layout", strPackageName));
                    Log.i(TAG, "layoutId:" + resource.getIdentifier(
                                                    strLayout, 
                                                    "layout",
                                                    strPackageName));
                    int titleId = resource.getIdentifier("update_title", "id", strPackageName);
                    contentView.setTextViewText(titleId, title);
                    Log.i(TAG, "titleId:" + resource.getIdentifier(
                                    "update_title", "id", strPackageName));
                    int contentId = resource.getIdentifier("update_content", "id", strPackageName);
                    // Drops the trailing comma: names "A" and "B" build "A,B," of length 4, and
                    // subSequence(0, 3) gives "A,B". The list is non-empty here, so the length is
                    // at least 2.
                    contentView.setTextViewText(contentId, description.subSequence(
                                                                    0, 
                                                                    description.length() - 1));
                    Log.i(TAG, "contentId:" + resource.getIdentifier(
                                                    "update_content", "id", 
                                                    strPackageName));
                    // The count goes into updates_num only after setShowAppCountInIcon(true).
                    if (sShowAppCountInIcon) {
		        int updates_num = resource.getIdentifier("updates_num", "id", strPackageName);
		        contentView.setTextViewText(updates_num, "" +num);
                    }
                    baseNotification.contentView = contentView;
                    // Tapping the body opens DialogActivity with the AppUpdateList command and
                    // message id 0. That command's value is null, so command_value is "".
                    baseNotification.contentIntent = buildCommandIntent(
                                    context, 
                                    NOTIFICATION_ID_UPDATE, 
                                    command, 
                                    0, 
                                    false);//构建PendingIntent
                    
                    // At API level 11 or higher, update_action starts the background service with
                    // download-often false, using its own resource id as request code. Below that,
                    // the action button and its separator are hidden.
                    if (Integer.parseInt(Build.VERSION.SDK) >= VERSION_USE_NEW_UI) {
                                    contentView.setOnClickPendingIntent(
                                                    resource.getIdentifier("update_action", "id", strPackageName), 
                                                    buildBackgroundCommandIntent(context,
                                                        resource.getIdentifier("update_action", "id", strPackageName), 
                                                        command, 0, false, false));
                                    Log.i(TAG, "update_action:" + resource.getIdentifier("update_action", "id", strPackageName));
                                } else {
                                    contentView.setViewVisibility(
                                                    resource.getIdentifier("update_slash", "id", strPackageName), 
                                                    View.GONE);
                                    contentView.setViewVisibility(
                                                    resource.getIdentifier("update_action", "id", strPackageName), 
                                                    View.GONE);
                                }
                } else {
                    //取最小
                    int oftenUseCount = Math.min(maxOftenUseCount, num);
                    
                    // The title is formatted with min(setting, count), not with the full count.
                    String title = context.getString(resource.
                                    getIdentifier(
                                                    "update_update_often", 
                                                    "string", 
                                                    strPackageName), oftenUseCount);
                    
                    StringBuilder description = new StringBuilder();
                    //用户预设置的展示在通知栏的应用个数
                    for (int i = 0; i < maxOftenUseCount && i < num; ++i) {
                        description.append(updateAppNames.get(i).getName() + ",");
                    }
                    
                    //创建更新列表命令
                    Command command = Command.parse(ACTION_APPUPDATELIST, null);
                    
                    //设置图标
                    baseNotification.icon = nIcon;
                    baseNotification.tickerText = title;
                    baseNotification.when = System.currentTimeMillis();
                    
                    baseNotification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
                    baseNotification.defaults &= 0;
                    baseNotification.sound = null;
                    baseNotification.number = num;
                    
                    //创建RemoteViews
                    Log.i(TAG, "packageName:" + strPackageName);
                    RemoteViews contentView = new RemoteViews(strPackageName, 
                    resource.getIdentifier("update_layout_often", "layout", strPackageName));
                    
                    Log.i(TAG, "layoutId:" + resource.getIdentifier(
                                                    "update_layout_often", 
                                                    "layout",
                                                    strPackageName));
                    int titleId = resource.getIdentifier("update_title", "id", strPackageName);
                    contentView.setTextViewText(titleId, title);
                    Log.i(TAG, "titleId:" + resource.getIdentifier(
                                    "update_title", "id", strPackageName));
                    
                    //如果系统版本在Android3.0或以上,则可以设置点击动作
                    boolean canDefineClickAction;
                    // The same level-11 threshold used elsewhere decides whether icon slots and
                    // the action button get click intents.
                    if (Integer.parseInt(Build.VERSION.SDK) >= VERSION_USE_NEW_UI) {
                        canDefineClickAction = true;
                    } else {
                        canDefineClickAction = false;
                    }
                    // For example, a setting of 3 with 5 updates gives oftenUseCount 3. Slots 1 to
                    // 3 show the first three entries, and slot 4 gets a null package and is
                    // hidden. A value above 4 falls into default, so no slot is set up.
                    switch (oftenUseCount) {
                    case 1:
                        initIconView(contentView, 1, context, 
                                        updateAppNames.get(0).getPackageName(), 
                                        updateAppNames.get(0).getId(), 
                                        command, 
                                        canDefineClickAction,
                                        selectedAppIds);
                        
                        initIconView(
                                        contentView, 2, 
                                        context, null, null, null, 
                                        canDefineClickAction,
                                        selectedAppIds);
                        
                        initIconView(
                                        contentView, 3, 
                                        context, null, null, null, 
                                        canDefineClickAction,
                                        selectedAppIds);
                        
                        initIconView(
                                        contentView, 4, 
                                        context, null, null, null, 
                                        canDefineClickAction,
                                        selectedAppIds);
                        break;
                    case 2:
                        initIconView(contentView, 1, context, 
                                        updateAppNames.get(0).getPackageName(), 
                                        updateAppNames.get(0).getId(), 
                                        command, 
                                        canDefineClickAction,
                                        selectedAppIds);
                        
                        initIconView(contentView, 2, context, 
                                        updateAppNames.get(1).getPackageName(), 
                                        updateAppNames.get(1).getId(), 
                                        command, 
                                        canDefineClickAction,
                                        selectedAppIds);
                        
                        initIconView(
                                        contentView, 3, 
                                        context, null, null, null, 
                                        canDefineClickAction,
                                        selectedAppIds);
                        
                        initIconView(
                                        contentView, 4, 
                                        context, null, null, null, 
                                        canDefineClickAction,
                                        selectedAppIds);
                        break;
                    case 3:
                        initIconView(contentView, 1, context, 
                                        updateAppNames.get(0).getPackageName(), 
                                        updateAppNames.get(0).getId(), 
                                        command, 
                                        canDefineClickAction,
                                        selectedAppIds);
                        
                        initIconView(contentView, 2, context, 
                                        updateAppNames.get(1).getPackageName(), 
                                        updateAppNames.get(1).getId(), 
                                        command, 
                                        canDefineClickAction,
                                        selectedAppIds);
                        
                        initIconView(contentView, 3, context, 
                                        updateAppNames.get(2).getPackageName(), 
                                        updateAppNames.get(2).getId(), 
                                        command, 
                                        canDefineClickAction,
                                        selectedAppIds);
                        
                        initIconView(
                                        contentView, 4, 
                                        context, null, null, null, 
                                        canDefineClickAction,
                                        selectedAppIds);
                        
                        break;
                    case 4:
                        initIconView(contentView, 1, context, 
                                        updateAppNames.get(0).getPackageName(), 
                                        updateAppNames.get(0).getId(), 
                                        command, 
                                        canDefineClickAction,
                                        selectedAppIds);
                        
                        initIconView(contentView, 2, context, 
                                        updateAppNames.get(1).getPackageName(), 
                                        updateAppNames.get(1).getId(), 
                                        command, 
                                        canDefineClickAction,
                                        selectedAppIds);
                        
                        initIconView(contentView, 3, context, 
                                        updateAppNames.get(2).getPackageName(), 
                                        updateAppNames.get(2).getId(), 
                                        command, 
                                        canDefineClickAction,
                                        selectedAppIds);
                        
                        initIconView(contentView, 4, context, 
                                        updateAppNames.get(3).getPackageName(), 
                                        updateAppNames.get(3).getId(), 
                                        command, 
                                        canDefineClickAction,
                                        selectedAppIds);
                        
                        break;
                    default:
                        break;
                    }
                    // Unlike the plain branch, this layout always shows the count, whatever
                    // sShowAppCountInIcon holds.
                    contentView.setTextViewText(
                                    resource.getIdentifier("updates_num", "id", strPackageName),
                                    "" + num);
                    
                    baseNotification.contentView = contentView;
                    baseNotification.contentIntent = buildCommandIntent(
                                    context, 
                                    NOTIFICATION_ID_UPDATE, 
                                    command, 
                                    0, 
                                    false);//构建PendingIntent
                    
                    // In this branch the background intent passes download-often true. Below level
                    // 11, only the action button is hidden.
                    if (canDefineClickAction) {
                                    contentView.setOnClickPendingIntent(
                                                    resource.getIdentifier("update_action", "id", strPackageName), 
                                                    buildBackgroundCommandIntent(context,
                                                        resource.getIdentifier("update_action", "id", strPackageName), 
                                                        command, 0, false, true));
                                } else {
                                    contentView.setViewVisibility(
                                                    resource.getIdentifier("update_action", "id", strPackageName), 
                                                    View.GONE);
                                }
                }
                
                // The notification is posted under the fixed update id, replacing any earlier one.
                // The post time is then recorded in PushNotificationManager.
                manager.notify(NOTIFICATION_ID_UPDATE, baseNotification);
                
                PushNotificationManager pushManager 
                    = PushNotificationManager.getInstance (context);
                pushManager.setLastAppsNotificationTime (System.currentTimeMillis ());
            } catch (Exception e) {
                // Any exception while building or posting is logged and returns false; the post
                // time is not recorded.
                LogUtil.i(TAG, e.toString());
                return false;
            }
            
            return true;
            
        }
        
        /**
         * Fills one of the four icon slots of the often layout for the given 1-based position. A
         * null context leaves the views untouched.
         */
        public static void initIconView(RemoteViews contentView,
                    int position, 
                    Context context, 
                    String iconPackageName,
                    String appId, 
                    Command updateCommand, 
                    boolean canDefineClickAction,
                    ArrayList<String> selectedAppIds) {
            if (context != null) {
                // View names are built from the position. Position 2, for example, gives "icon_2",
                // "icon_2_button", "icon_2_indicator" and "icon_2_mask".
                String strButtonId = "icon_" + position + "_button";
                String strIconId = "icon_" + position;
                String strIconIndicatorId = "icon_" + position + "_indicator";
                //涂灰层id
                String strMaskId = "icon_" + position + "_mask";
                Resources resources = context.getResources();
                String packageName = context.getPackageName();

                // An empty package hides the icon and indicator; the button and mask views are
                // left as they are.
                if (TextUtils.isEmpty(iconPackageName)) {
                    contentView.setViewVisibility(
                                                    resources.getIdentifier(strIconId, "id", packageName), 
                                                    View.GONE);
                    contentView.setViewVisibility(
                                                    resources.getIdentifier(strIconIndicatorId, "id", packageName), 
                                                    View.GONE);
                } else {
                    PackageManager packageManager = context.getPackageManager();
                    // A package with no loadable icon hides the slot the same way as an empty
                    // package.
                    Bitmap iconBitmap = getBitmapFromPackageName(packageManager, iconPackageName);
                    if (iconBitmap == null) {
                        contentView.setViewVisibility( 
                                        resources.getIdentifier(strIconId, "id", packageName), 
                                        View.GONE);
                        contentView.setViewVisibility(
                                        resources.getIdentifier(strIconIndicatorId, "id", packageName),
                                        View.GONE);
                    } else {
                        contentView.setViewVisibility(
                                        resources.getIdentifier(strIconId, "id", packageName), 
                                        View.VISIBLE);
                        contentView.setViewVisibility(
                                        resources.getIdentifier(strIconIndicatorId, "id", packageName), 
                                        View.VISIBLE);
                        contentView.setImageViewBitmap(
                                        resources.getIdentifier(strIconId, "id", packageName),
                                        iconBitmap);
                        
                        // For an app already in selectedAppIds, the icon and indicator are hidden
                        // and the mask view shows the same bitmap in their place.
                        if (selectedAppIds != null && selectedAppIds.contains(appId)) {
                            contentView.setViewVisibility(
                                            resources.getIdentifier(strIconId, "id", packageName), 
                                            View.GONE);
                            contentView.setViewVisibility(
                                            resources.getIdentifier(strIconIndicatorId, "id", packageName),
                                            View.GONE);
                            contentView.setViewVisibility( 
                                            resources.getIdentifier(strMaskId, "id", packageName),
                                            View.VISIBLE);
                            contentView.setImageViewBitmap( 
                                            resources.getIdentifier(strMaskId, "id", packageName),
                                            iconBitmap);
                        }
                        
                        // The button's click starts the background service with this slot's appId.
                        // Its request code is the icon view's resource id, which keeps the slots'
                        // PendingIntents apart as long as those ids differ.
                        if (canDefineClickAction) {
                            contentView.setOnClickPendingIntent( 
                                            resources.getIdentifier(strButtonId, "id", packageName),
                                            buildIconBackgroundCommandIntent(context, 
                                                resources.getIdentifier(strIconId, "id", packageName), 
                                                updateCommand, 
                                                0, false, true, appId, selectedAppIds));
                        }
                        // Logs the notification's own package name together with the slot's app
                        // id.
                        LogUtil.i(TAG, "initIconView # packageName is "+ packageName + " appId is " + appId);
                    }
                }
            }
        }
        
        /**
         * Returns null for a null manager, an empty package or an unknown package.
         */
        public static Bitmap getBitmapFromPackageName(PackageManager packageManager , String packageName) {
            Bitmap iconBitmap = null;
            
            if (packageManager != null && !TextUtils.isEmpty(packageName)) {
                try {
                    Drawable drawableIcon = packageManager.getApplicationIcon(packageName);
                    // A BitmapDrawable's bitmap is used directly. Any other drawable is drawn into
                    // a new ARGB_8888 bitmap at its intrinsic size.
                    if (drawableIcon instanceof BitmapDrawable) {
                        iconBitmap = ((BitmapDrawable)drawableIcon).getBitmap();
                    } else {
                        iconBitmap = Bitmap.createBitmap(drawableIcon.getIntrinsicWidth(),
                                drawableIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(iconBitmap);
                        drawableIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        drawableIcon.draw(canvas);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // An unknown package is logged, and null is returned.
                    LogUtil.i(TAG, e.toString());
                }
            }
            
            return iconBitmap;
        }
        
        private static String getAppSuggestTitleString(final Context context, String suggestAppName) {
            // Reads the app_name string resource of the running package by name.
            final int nAppNameId = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
            final String strAppName = context.getString(nAppNameId);
            // Removes no-break spaces (U+00A0) and trims the name before the fixed suffix and the
            // suggested app name are appended.
            final StringBuilder sb = new StringBuilder(strAppName.replace(String.valueOf('\u00A0') , "").trim());
            sb.append("\u63A8\u8350:").append(suggestAppName);

            return sb.toString();
        }
        
        /**
         * 获取Notification的标题.
         */
        public String getTitle () {
            return mTitle;
        }
        
        /**
         * 获取Notification中的描述.
         */
        public String getDescription () {
            return mDescription;
        }
        
        /**
         * 获取Notification点击的command.
         */
        public Command getClickCommand () {
            return mClickCommand;
        }
    }

    /**
     * 显示一个对话框，可以有多个按钮.
     *
     * <dl>
     * <dt>value
     * <dd>{@code title} 对话框的标题.</dd>
     * <dd>{@code description} 对话框的描述.</dd>
     * <dd>{@code cancelable} 对话框是否可以关闭.</dd>
     * <dd>{@code buttons[1,2,3]} 对话框上的按钮，最多3个.</dd>
     * </dl>
     */
    private static class Dialog extends Command {

        private String mTitle;
        private String mMessage;
        private boolean mCancelable;
        /**
         * Buttons parsed from the "buttons" array, in array order.
         */
        private Button[] mButtonCommands;

        Dialog(String action, JSONObject value) {
            super(action, value);
            mTitle = value.optString("title");
            mMessage = value.optString("description");
            mCancelable = value.optBoolean("cancelable", true);
            // A missing "buttons" array gives an empty array, and the dialog then has no buttons.
            JSONArray buttons = value.optJSONArray("buttons");
            if (buttons == null) {
                mButtonCommands = new Button[0];
            } else {
                Button[] list = new Button[buttons.length()];
                // Each element becomes a Button whose command is parsed recursively from its own
                // action and value.
                for (int i = 0; i < list.length; ++i)
                    list[i] = new Button(buttons.optJSONObject(i));
                mButtonCommands = list;
            }
        }

        @Override
        public void execute(Context context) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setTitle(mTitle);
            builder.setMessage(mMessage);
            builder.setCancelable(mCancelable);

            final Button[] buttons = mButtonCommands;

            // The fall-through is deliberate. A count of 3 sets the negative, neutral and positive
            // buttons, 2 sets neutral and positive, 1 sets positive, and 0 sets none. buttons[0]
            // is always the positive button, and entries past the third are ignored.
            switch (Math.min(mButtonCommands.length, 3)) {
                case 3:
                    Button button3 = buttons[2];
                    builder.setNegativeButton(button3.getText(), new ButtonClickListener(context, button3));
                case 2:
                    Button button2 = buttons[1];
                    builder.setNeutralButton(button2.getText(), new ButtonClickListener(context, button2));
                case 1:
                    Button button1 = buttons[0];
                    builder.setPositiveButton(button1.getText(), new ButtonClickListener(context, button1));
            }
            try {
                AlertDialog dialog = builder.create();
                // Completion is tied to dismissal, which covers button clicks as well as
                // cancelling.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        onCompleted();
                    }
                });
                dialog.show();
            } catch (Exception excep) {
                // If create or show throws, the error is logged. The dismiss listener then never
                // fires, so onCompleted is not called.
                LogUtil.i(getClass().getSimpleName(), excep.toString());
            }

        }

    }

    /**
     * 通过DialogActivity弹出对话框.
     *
     * <dl>
     * <dt>value
     * <dd>{@code title} Dialog显示的标题.</dd>
     * <dd>{@code description} Dialog的描述.</dd>
     * <dd>{@code cancelable} 对话框是否可以关闭.</dd>
     * </dl>
     */
    private static class Popup extends Command {

        private static final String TAG = "Command#Popup";

        /**
         * Hides the inherited JSONObject mValue; it holds the JSON text passed to DialogActivity.
         */
        private String mValue;

        Popup(String action, JSONObject value) {

            super(action, value);
            mValue = value.toString();
        }

        @Override
        public void execute(Context context) {

            try {
                // Hands the whole value to DialogActivity as a Dialog command. The Popup completes
                // right after startActivity, before the user answers.
                Intent intent = new Intent(context, DialogActivity.class);
                intent.putExtra("command_action", ACTION_DIALOG);
                intent.putExtra("command_value", mValue);
                // NEW_TASK lets the activity start from a non-activity context such as a service.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception excep) {
                LogUtil.i(TAG, excep.toString());
            }

            onCompleted();
        }
    }

    /**
     * 打开一个Url，可以是打开浏览器或者是应用市场.
     *
     * <dl>
     * <dt>value
     * <dd>{@code url} 在浏览器中打开的url或者是浏览市场打开应用的url.</dd>
     * </dl>
     */
    private static class OpenUrl extends Command {
        private static final String TAG = "Command#OpenUrl";
        private static final String ESTORE_COMMAND_PREFIX = "estore://";
        private String mUrl;

        OpenUrl(String action, JSONObject value) {
            super(action, value);
            // optString gives "" when url is absent, and execute then only completes.
            mUrl = value.optString("url");
        }

        @Override
        public void execute(Context context) {

            String strUrl = mUrl;

            if (!TextUtils.isEmpty(strUrl)) {
                // A url made of ESTORE_COMMAND_PREFIX followed by "abc" sends "abc" on the
                // app-page action. Any other url is sent whole on the url action, and both
                // broadcasts carry the message id.
                if (strUrl.startsWith(ESTORE_COMMAND_PREFIX)) {

                    String strParamsString = strUrl.substring(ESTORE_COMMAND_PREFIX.length(), strUrl.length());

                    Intent updateIntent = new Intent("com.mimeren.eshore.action.apppage");
                    // setPackage limits delivery to receivers in this app's own package.
                    updateIntent.setPackage(context.getPackageName());
                    updateIntent.putExtra("apppage_params", strParamsString);
                    LogUtil.i(TAG, "msg id :" + getMessageId());
                    updateIntent.putExtra("message_id", getMessageId());
                    context.sendBroadcast(updateIntent);

                } else {
                    Intent openUrlIntent = new Intent("com.mimeren.eshore.action.apppage.url");
                    openUrlIntent.setPackage(context.getPackageName());
                    openUrlIntent.putExtra("apppage_params", strUrl);
                    LogUtil.i(TAG, "msg id :" + getMessageId());
                    openUrlIntent.putExtra("message_id", getMessageId());
                    context.sendBroadcast(openUrlIntent);
                }
            }

            onCompleted();
        }
    }

    /**
     * 空命令.
     */
    private static class Empty extends Command {

        Empty(String action) {
            // Carries no value, so getValueString returns "".
            super(action, null);
        }

        @Override
        public void execute(Context context) {
            // Completes at once without doing anything.
            onCompleted();
        }
    }

    /**
     * Dialog上Button的点击动作
     */
    private static class ButtonClickListener implements DialogInterface.OnClickListener {

        private Context mContext;
        private Button mButton;

        ButtonClickListener(Context context, Button button) {
            mContext = context;
            mButton = button;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Runs the button's command on each click. No completion listener is set on that
            // command here, so its completion isn't observed.
            mButton.getCommand().execute(mContext);
        }

    }

    /**
     * Dialog上的Button对象.
     *
     * <dl>
     * <dt>json
     * <dd>{@code text} button上的文字.</dd>
     * <dd>{@code action} 点击button后的动作命令.</dd>
     * <dd>{@code value} 点击button后的动作参数.</dd>
     * </dl>
     */
    private static class Button {

        private String mText;
        private Command mCommand;

        Button(JSONObject json) {
            mText = json.optString("text");
            // A missing or unknown action parses to NONE, so the button only closes the dialog.
            mCommand = Command.parse(json.optString("action"), json.optJSONObject("value"));
        }

        public String getText() {
            return mText;
        }

        public Command getCommand() {
            return mCommand;
        }
    }

    /**
     * 若已安装则启动应用, 否则下载.
     *
     * <dl>
     * <dt>value
     * <dd>{@code download_url} 下载地址, 非空时直接打开或下载.</dd>
     * <dd>{@code name} 软件名称.</dd>
     * <dd>{@code package_name} 软件的包名.</dd>
     * <dd>{@code icon_url} 软件图标地址.</dd>
     * <dd>{@code app_id} 软件的编号.</dd>
     * <dd>{@code tid} tid.</dd>
     * <dd>{@code force} 是否强制.</dd>
     * </dl>
     */
    public static class LaunchOrDownload extends Command {

        /**
         * All fields stay at their defaults when value is null; execute then finds neither a url
         * nor a package and falls through to the download broadcast.
         */
        private String mStrDownloadUrl = null;
        private String mStrIconUrl = null;
        private String mStrAppName = null;
        private String mStrPkgName = null;
        private String mStrAppId = null;
        private String mTid = null;
        private boolean mIsBackground = false;
        private boolean mIsForce = false;

        public LaunchOrDownload(String action, JSONObject value) {
            super(action, value);
            if (value != null) {
                mStrDownloadUrl = value.optString("download_url");
                mStrAppName = value.optString("name");
                mStrPkgName = value.optString("package_name");
                mStrIconUrl = value.optString("icon_url");
                // optLong returns 0 for a missing app_id, so the field becomes "0" rather than
                // empty.
                mStrAppId = String.valueOf(value.optLong("app_id"));
                mTid = value.optString("tid");
                mIsForce = value.optBoolean("force", false);
            }
        }

        /**
         * The only way to change the flag sent as is_background; it must be called before execute,
         * and without it the default is foreground.
         */
        public void setIsBackground(boolean isBackground) {
            LogUtil.d("LaunchOrDownload", "Set " + mStrAppName + " to be "
                    + (isBackground ? "background" : "foreground"));
            mIsBackground = isBackground;
        }

        @Override
        public void execute(Context context) {
            LogUtil.d("beluga_show", "LaunchOrDownload-->push-->click-->" + getMessageId());
            // A non-empty download_url takes precedence over launching by package name.
            if (!TextUtils.isEmpty(mStrDownloadUrl)) {
                // Only the exact suffixes ".apk" and ".APK" go to the download service. A mixed
                // case such as ".Apk" is opened as a VIEW intent instead.
                if (!mStrDownloadUrl.endsWith(".apk") && !mStrDownloadUrl.endsWith(".APK")) {
                    // 非apk地址直接打开
                    try {
                        // Opens the url with ACTION_VIEW. A failure to start, such as no matching
                        // activity, is silently ignored.
                        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(mStrDownloadUrl));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        // 打开失败时忽略
                    }
                } else {
                    // apk地址交给下载服务
                    try {
                        // Passes the apk url to CtsdkService with update set to false.
                        Intent intent = new Intent(context, CtsdkService.class);
                        intent.putExtra("url", mStrDownloadUrl);
                        intent.putExtra("update", false);
                        context.startService(intent);
                    } catch (Exception e) {
                        // 启动服务失败时忽略
                    }
                }
            } else {
                boolean bOpened = false;
                if (!TextUtils.isEmpty(mStrPkgName)) {
                    try {
                        Intent intent = context.getPackageManager().getLaunchIntentForPackage(mStrPkgName);
                        if (intent != null) {
                            bOpened = true;
                            // The launch intent's action is replaced with ACTION_VIEW before it is
                            // started.
                            intent.setAction(Intent.ACTION_VIEW);
                            context.startActivity(intent);
                        }
                    } catch (Exception e) {
                        // A failed launch counts as not opened, so the download broadcast below is
                        // sent instead.
                        bOpened = false;
                    }
                }
                // Reached when the package is empty, not installed or failed to launch. The
                // broadcast asks the downloader to fetch or install the app, carrying the app
                // fields and the message id.
                if (!bOpened) {
                    Intent intent = new Intent("com.mimeren.downloader.action.DOWNLOAD_OR_INSTALL_EXTERNAL");
                    intent.putExtra("key_tid", mTid);
                    intent.putExtra("key_appid", mStrAppId);
                    intent.putExtra("key_app_name", mStrAppName);
                    intent.putExtra("key_icon_url", mStrIconUrl);
                    intent.putExtra("is_background", mIsBackground);
                    intent.putExtra("key_pkgname", mStrPkgName);
                    intent.putExtra("is_force", mIsForce);
                    intent.putExtra("message_id", getMessageId());
                    context.sendBroadcast(intent);
                }
            }
            // Completion is reported immediately; it doesn't wait for the launch, the service or
            // any broadcast receiver.
            onCompleted();
        }
    }

    /**
     * 更新应用列表.
     * <dl>
     * <dt>value
     * <dd>{@code apps} 需要更新的应用列表.</dd>
     * </dl>
     */
    public static class AppUpdateList extends Command {

        private static final String JSON_APPS = "apps";

        private JSONArray mAppUpdateArray;

        public AppUpdateList(String action, JSONObject value) {
            super(action, value);

            // A null value or a missing "apps" array leaves this null, and execute then only
            // broadcasts.
            mAppUpdateArray = (value != null) ? value.optJSONArray(JSON_APPS) : null;
        }

        @Override
        public void execute(Context context) {
            
            if (mAppUpdateArray != null) {
                // 记录下由云端接口返回的需要更新的应用列表
                List<BaseAppInfo> appList = BaseAppInfo.parseList(mAppUpdateArray);
                AppsManager.getInstance(context).checkAppUpdateChange(appList);
            }
            
            // 发送Broadcast通知应用更新信息已变化
            Intent updateIntent = new Intent("com.mimeren.eshore.action.appUpdateAction");
            // This broadcast is sent even when no list was given.
            context.sendBroadcast(updateIntent);
            
            onCompleted();
        }
    }
    
    /**
     * 将后台下发的DownloadB参数通过广播传递出去.
     */
    public static class DownloadB extends Command {

        private static final String TAG = "DownloadB";
        
        private String mValue;
        
        public DownloadB(String action, JSONObject value) {
            super(action, value);
            LogUtil.d(TAG, "Constructor value: " + value);
            // Keeps the JSON text that execute forwards as the "value" extra.
            mValue = value.toString();
        }

        @Override
        public void execute(Context context) {
            Intent updateIntent = new Intent("com.mimeren.eshore.action.DownloadB");
            updateIntent.putExtra("value", mValue);
            updateIntent.putExtra("message_id", getMessageId());
            // Sends the raw value and message id; the command itself does no other work.
            context.sendBroadcast(updateIntent);
        }
    }
    
    /**
     * 将后台下发的创建快捷方式参数通过广播传递出去.
     */
    public static class CreateShortCut extends Command {

        private static final String TAG = "CreateShortCut";
        
        private String mValue;
        
        public CreateShortCut(String action, JSONObject value) {
            super(action, value);
            LogUtil.d(TAG, "Constructor value: " + value);
            // Keeps the JSON text that execute forwards as the "value" extra.
            mValue = value.toString();
        }

        @Override
        public void execute(Context context) {
            Intent updateIntent = new Intent("com.mimeren.eshore.action.createShortCut");
            updateIntent.putExtra("value", mValue);
            updateIntent.putExtra("message_id", getMessageId());
            // Sends the raw value and message id for a receiver to create the shortcut.
            context.sendBroadcast(updateIntent);
        }
    }
}

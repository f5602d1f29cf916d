/*
 * Exposes the game's configuration through typed getters over one Properties object, loaded from
 * the common.properties and game.properties assets when the shared instance is built. Getters pass
 * defaults for missing keys. Most getters read the properties on every call, while the merged
 * provider list, the download server Uri and the channel id are computed once and kept. Provider
 * lists are '|'-separated integers decoded by parseProviders. The channel id is also stored in
 * AppConfig, and the download URIs combine the server Uri, game id and channel id.
 */
package com.cybelix.game.android.app;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.cybelix.game.android.AppContext;
import com.cybelix.game.android.utils.Properties;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

@SuppressWarnings("unchecked")
public class CommonSettings {
    
    /**
     * Splits the '|'-separated provider lists in parseProviders.
     */
    public static final Pattern PRODUCT_ID_SPLITTER = Pattern.compile("\\|");
    public static final Pattern ORDER_ID_SPLITTER = Pattern.compile(":");
    
    /**
     * Creates the single instance lazily on first call and returns it cast to the type the caller
     * asks for; the cast is unchecked, so T must match the instance's real class.
     */
    public static <T extends CommonSettings> T getSharedInstance() {
        if (sInstance == null) {
            sInstance = new CommonSettings();
        }
        return (T)sInstance;
    }
    
    protected CommonSettings() {
    }
    
    /**
     * Called from the mProperties field initializer, so it runs during construction, and a
     * subclass override runs before that subclass's own fields are initialized.
     */
    protected Properties loadSettings() {
        Properties props = new Properties();
        props.loadAssets(AppContext.getInstance(), "common.properties", "game.properties");
        return props;
    }
    
    public String getPaymentCallBackServer() {
        return mProperties.getString("payment_callback_server");
    }
    
    public String getPaymentNotifyServer() {
        return mProperties.getString("payment_notify_server");
    }
    
    public String getGameId() {
        return mProperties.getString("game_id");
    }
    
    public String getPaymentNotifyAppId() {
        return mProperties.getString("payment_notify_id");
    }
    
    public int getPaymentAPIVersion() {
        return mProperties.getInt("payment_api_version", 1);
    }
    
    public int getGameType() {
        return mProperties.getInt("game_type", 2);
    }
    
    public String getDPayDevId() {
        return mProperties.getString("dpay_dev_id");
    }
    
    public String getDPayAppId() {
        return mProperties.getString("dpay_app_id");
    }
    
    /**
     * The empty default means a missing key yields null from parseProviders, not an empty array.
     */
    public int[] getDpayProviders() {
        String providersStr = mProperties.getString("dpay_provider", "");
        return parseProviders(providersStr);
    }
    
    public int getProviderLogin() {
        return mProperties.getInt("provider_login", 0);
    }
    
    public int getProviderExit() {
        return mProperties.getInt("provider_exit", 0);
    }
    
    /**
     * Splits on '|', trims each piece and parses it as an int, so "6| 7 |16" gives {6, 7, 16}.
     * Null or empty input returns null rather than an empty array; a non-numeric or empty piece,
     * as in "6||7", makes Integer.parseInt throw NumberFormatException.
     */
    public int[] parseProviders(String providerStr) {
    	int[] provsInInt = null;
        if (providerStr != null && providerStr.length() != 0) {
            final String[] provs = PRODUCT_ID_SPLITTER.split(providerStr);
            provsInInt = new int[provs.length];
            for (int i = 0; i < provs.length; ++i) {
                provsInInt[i] = Integer.parseInt(provs[i].trim());
            }
        }
        return provsInInt;
    }
    
    public int[] getProvidersPayment() {
        // Falls back to {6, 7, 16} when the key is absent.
        String providersStr = mProperties.getString("providers_payment", "6|7|16");
        return parseProviders(providersStr);
    }
    
    public int[] getProvidersKit() {
        return parseProviders(mProperties.getString("providers_kit", ""));
    }
    
    /**
     * Builds the list once and caches it in _allProviders, so later property changes are not seen.
     * Order is exit, login, kit providers, then payment providers. Exit and login are added only
     * when positive, and duplicates are kept. Example: provider_exit 0, provider_login 3, no
     * providers_kit and default payments give {3, 6, 7, 16}.
     */
    public int[] getAllProviders() {
        if (_allProviders == null) {
	        final int provider_exit = getProviderExit();
	        final int provider_login = getProviderLogin();
	        final int[] kits = getProvidersKit();
	        final int[] payments = getProvidersPayment();        
	        final ArrayList<Integer> allProviders = new ArrayList<Integer>();      
	        if (provider_exit > 0){
	        	allProviders.add(provider_exit);
	        }
	        if (provider_login > 0) {
	        	allProviders.add(provider_login);
	        }
	        // getProvidersKit returns null for an empty setting, hence the check.
	        if (kits != null) {
		        for (int kit: kits) {
		        	allProviders.add(kit);
		        }
	        }
	        if (payments != null) {
		        for (int payment: payments) {
		        	allProviders.add(payment);
		        }
	        }
	        _allProviders = new int[allProviders.size()];
	        for (int i = 0; i < allProviders.size(); ++i) {
	        	_allProviders[i] = allProviders.get(i);
	        }
        }
        
        return _allProviders;
    }
    
    public String getPaymentThirdParams() {
        return mProperties.getString("payment_third_params", "");
    }
    
    public String getPaymentMmbillingParams(){
        return mProperties.getString("payment_mm_params", "");
    }
    
    public String getPaymentMmSMSbillingParams(){
    	return mProperties.getString("payment_mmsms_params", "");
    }
    
    public String getDPayNotifyAppId() {
        return mProperties.getString("dpay_notify_id");
    }
    
    public String getWxAppId() {
        return mProperties.getString("wx_appid");
    }
    
    public String getAdsProvider() {
        return mProperties.getString("ads_provider", "");
    }
    
    public String getAdsParams(int ads_provider) {
        // The provider number is appended to the key, so provider 2 reads "ads_params2".
        return mProperties.getString("ads_params" + String.valueOf(ads_provider), "");
    }
    
    public String getAdsMode(int ads_provider) {
        return mProperties.getString("ads_mode" + String.valueOf(ads_provider), "");
    }
    
    public String getBuglyAppid() {
        return mProperties.getString("bugly_appid", "");
    }
    
    public String getFacebookAppid() {
        return mProperties.getString("fb_appid", "");
    }
    
    public String getFortumoServiceId() {
        return mProperties.getString("fortumo_serviceId", "");
    }
    
    public String getFortumoInApplicationSecret() {
        return mProperties.getString("fortumo_inApplicationSecret", "");
    }
    
    public String getSEOChannel() {
        return mProperties.getString("seo_channel", "");
    }
    
    public String getSEOKeyword() {
        return mProperties.getString("seo_keyword", "");
    }
    
    public String getSEOURL() {
        return mProperties.getString("seo_url", "");
    }
    
    @Deprecated
    public String getBelugaAppId() {
        return mProperties.getProperty("beluga_app_id");
    }
    
    public int getBelugaHostSetting() {
        return mProperties.getInt("beluga_host", 0);
    }
    
    /**
     * @return The base address of download server
     */
    public Uri getDownloadServerAddress() {
        // Set from the common.properties key "download_server".
        return mDownloadServerUri;
    }
    
    /**
     * @return The push notification service url if it is enabled, otherwise null
     */
    public String getPushNotificationUrl() {
        return mProperties.getString("pushnotification_server");
    }
    
    public String getPushNotificationAppId() {
        return mProperties.getProperty("pushnotification_app_id");
    }

    /**
     * How long to check the new message.
     * @return The time in millisecond
     */
    public int getPushCheckingInterval() {
        // The default 1000*60*240 is 14,400,000 ms, four hours.
        return mProperties.getInt("pushnotification_check_interval", 1000 * 60 * 240);
    }
    
    /**
     * Every day at which time to check the new messages.
     * @return new message check time
     */
    public int getPushAlarmHour() {
        return mProperties.getInt("pushnotification_alarm_hour", 4);
    }
    
    public String getPushIcon() {
        return mProperties.getProperty("pushnotification_icon");
    }
    
    public String getOpenMarketUpdateUrl() {
        return mProperties.getProperty("openmarket_update_url");
    }
    
    public String getPushStartActivityName() {
        return mProperties.getProperty("push_start_activity");
    }
    
    public String getBoardServiceUrl() {
        return mProperties.getProperty("board_service_url");
    }
    
    public String getActivationPrefix() {
        return mProperties.getProperty("activation_prefix");
    }
    
    /**
     * 
     * @param ver Optional package version, added as a query parameter when not empty
     */
    public Uri getPackageDownloadUri(String ver) {
        // Produces <server>/<gameId>/<channelId>?p=android&car=<operator>, plus &v=<ver> when ver
        // is non-empty. getChannelId may read or write AppConfig on first use.
        final Uri.Builder builder = mDownloadServerUri.buildUpon()
            .appendPath(getGameId())
            .appendPath(getChannelId())
            .appendQueryParameter("p", "android")
            .appendQueryParameter("car", AppUtils.getOperatorName());
        if (!TextUtils.isEmpty(ver)) {
            builder.appendQueryParameter("v", ver);
        }
        return builder.build();
    }
    
    /**
     * 
     * @param ver Version of resource
     * @return Download address
     */
    public Uri getResourceDownloadUri(String ver) {
        // Unlike getPackageDownloadUri, uses the fixed segment "res" instead of the channel id,
        // and v is always appended.
        return mDownloadServerUri.buildUpon()
            .appendPath(getGameId())
            .appendPath("res")
            .appendQueryParameter("p", "android")
            .appendQueryParameter("v", ver)
            .build();
    }
    
    /**
     * Channel id of this APK
     */
    public String getApkChannelId() {
        return mProperties.getString("channel_id", "mmarket");
    }
    
    /**
     * @return  The channel id of application.
     */
    public String getChannelId() {
        // Resolved once per instance. A non-empty value already stored in AppConfig wins.
        // Otherwise the APK's channel_id (default "mmarket") is used and saved, so later launches
        // keep that first channel even if the APK setting changes.
        if (mChannelId == null) {
            mChannelId = AppConfig.getInstance().getValue(kChannelIdKey, "");
            if (TextUtils.isEmpty(mChannelId)) {
                mChannelId = getApkChannelId();
                AppConfig.getInstance().setValue(kChannelIdKey, mChannelId);
            }
        }
        return mChannelId;
    }
    
    public File getDownloadDir(Context context) {
        File cacheDir = context.getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is unavailable, so the internal
        // files directory is used instead.
        return cacheDir != null ? cacheDir : context.getFilesDir();
    }
    
    public boolean showFPS() {
        return mShowFPS;
    }
    
    public int getGameServerPort() {
        return mProperties.getInt("game_port", 0);
    }
    
    public String getGameServerAddress() {
        return mProperties.getString("game_server");
    }
    
    public String getShopItemFilter() {
        return mProperties.getString("shop_item_filter");
    }
    
    public int getDefaultLanguage() {
        return mProperties.getInt("default_language", 1);
    }
    
    public String getLanguage() {
        return mProperties.getString("language");
    }
    
    public String getGameFilter() {
        return mProperties.getString("game_filter");
    }
    
    public String getGooglePlayParams() {
        return mProperties.getString("google_play_params", "");
    }
    
    /**
     * Field initializers run in declaration order, so this must stay above mDownloadServerUri,
     * which reads it.
     */
    protected final Properties mProperties = loadSettings();
    protected String mChannelId;
    protected boolean mShowFPS;
    protected int mGameServerPort;
    protected String mGameServerAddress;
    /**
     * Parsed once from download_server at construction; both download URI builders start from it.
     */
    protected Uri mCommonServerAddress, mDownloadServerUri = Uri.parse(mProperties.getString("download_server", ""));

    /**
     * AppConfig key under which the resolved channel id is persisted.
     */
    private static final String kChannelIdKey = "app_channel_id_key";
    private static CommonSettings sInstance;
    /**
     * Filled by getAllProviders; null until its first call.
     */
    private int[] _allProviders;
}

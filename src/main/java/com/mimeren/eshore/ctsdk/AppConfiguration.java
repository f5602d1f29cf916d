/*
 * Holds one process-wide instance that caches facts about the host app and device for the SDK's
 * modules. initIfNeeded fills the package, version, label and hashed device-id fields once,
 * keeping the application context and passing it to the trust store manager. A static flag turns
 * later calls into no-ops. Telephony and device identifiers are read lazily and cached in fields.
 * When the system gives no value, a GUID is generated and stored in default shared preferences so
 * the same value comes back on later runs.
 */
package com.mimeren.eshore.ctsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.mimeren.eshore.network.MyTrustStoreManager;
import com.mimeren.eshore.util.Constants;
import com.mimeren.eshore.util.CpuUtil;
import com.mimeren.eshore.util.LogUtil;
import com.mimeren.eshore.util.SecurityUtil;
import com.mimeren.eshore.util.TelephonyManagerUtil;

/**
 * Singleton class that use to initiate something all down. Every sdk module can get what they
 * want in this class.
 *
 */
public class AppConfiguration {

	/**
	 * Log tag for the IMSI lookups below.
	 */
	private static final String TAG = "SIMI";

	/**
	 * SharedPreference file to store login info, include user mobile number
	 */
	public static final String SHARED_PREFERENCE_LOGIN_INFO = "login_info";
	/**
	 * Key read from the login_info file when the SIM gives no line number.
	 */
	public static final String KEY_USER_MOBILE = "userMobile";

	/**
	 * Preference keys for the generated GUID fallbacks; the IMEI and Android ID fallbacks use
	 * separate keys, so each gets its own GUID.
	 */
	private static final String KEY_IMEI = "imei"; 
	private static final String KEY_UUID = "key_uuid"; 
	
	/**
	 * Created lazily by getInstance.
	 */
	private static AppConfiguration sInstance = null;
	/**
	 * Set only after every step of initIfNeeded has run, so a call that throws partway leaves it
	 * false and the next call starts over.
	 */
	private static boolean sIsInited = false;
	/**
	 * Returned only when the context has no Resources.
	 */
	private static final String DEFAULE_SCREEN_SIZE = "480x800";	
	
	private String mVersionName = null;
	private String mPackageName = null;
	private String mAppName = null;
	private String mAndroidIdHash = null;
	private int mVersionCode = 0;
	private String mTelephonyIMSI = null;
	private String mTelephonyIMEI = null;

	/**
	 * The application context rather than the caller's, so an activity passed in is not held by
	 * this singleton.
	 */
	private Context mAppContext = null;
	
	private AppConfiguration() {
	}
	
	/**
	 * Synchronized so concurrent first calls cannot create two instances.
	 */
	public synchronized static AppConfiguration getInstance() {
		if (sInstance == null) {
			sInstance = new AppConfiguration();
		}
		return sInstance;
	}
	
	public void initIfNeeded(Context context) {
		if (context != null && !sIsInited) {
			// Stored first because every later step reads mAppContext.
			mAppContext  = context.getApplicationContext();
			PackageInfo pkgInfo = getPackageInfo(mAppContext);
			mPackageName = pkgInfo.applicationInfo.packageName;
			initVersion(pkgInfo);
			initTrustManager(mAppContext);
			// mAndroidIdHash is still empty on first init, so this computes and caches the hash.
			mAndroidIdHash = getAndroidIdHash(context);
			mAppName = pkgInfo.applicationInfo.loadLabel(mAppContext.getPackageManager()).toString();
			sIsInited = true;
		}
	}
	
	private void initVersion(PackageInfo pkgInfo) {
		mVersionCode = pkgInfo.versionCode;
		mVersionName = pkgInfo.versionName;
	}
	
	/**
	 * setup default system trusted store manager
	 * @param context 
	 */
	private void initTrustManager(Context context) {
		MyTrustStoreManager.getInstance().setContext(context);
	}
	
	/**
	 * return application name in this APP
	 */
	public String getAppName() {
		return mAppName;
	}
	
	public String getPackageName() {
		return mPackageName;
	}

	public String getChannelName() {
		return Constants.getDefaultChannel();
	}

	public String getVersionName() {
		return mVersionName;
	}

	public int getVersionCode() {
		return mVersionCode;
	}

	public String getOsType() {
		return "Android";
	}

	public String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public int getOsVersionLevel() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Width comes first, e.g. 1080 wide and 1920 tall gives "1080x1920".
	 */
	public String getScreenSize(Context context) {
		String screenSize = DEFAULE_SCREEN_SIZE;
		Resources res = context.getResources();

		if (res != null) {
			DisplayMetrics dm = res.getDisplayMetrics();
			screenSize = String.format("%dx%d", dm.widthPixels, dm.heightPixels);
		}
		
		return screenSize;
	}

	public String getCpuName() {
		return CpuUtil.getCpuName();
	}
	
	public String getModel() {
		return Build.MODEL;
	}

	public String getRom() {
		return Build.FINGERPRINT;
	}

	/**
	 * Returns null after logging when the package manager does not know this app's own package.
	 */
	private PackageInfo getPackageInfo(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		PackageInfo pkgInfo = null;

		try {
			pkgInfo = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_PROVIDERS);
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.i(getClass().getSimpleName(), e.toString());
		}

		return pkgInfo;
	}
	
	public String getAndroidIdHash(Context context) {
		// Lookup order: cached hash, then ANDROID_ID, then a stored UUID, then a new GUID that is
		// persisted; whichever wins is MD5-hashed and cached.
		if (TextUtils.isEmpty(mAndroidIdHash)) {
			context = context.getApplicationContext();
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (TextUtils.isEmpty(androidId)) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				androidId = sp.getString(KEY_UUID, "");
				if (TextUtils.isEmpty(androidId)) {
					androidId = SecurityUtil.generateGUID();
					SharedPreferences.Editor editor = sp.edit().putString(KEY_UUID, androidId);
					// commit writes synchronously, so the GUID is on disk before the hash is
					// returned.
					editor.commit();
				}
			}
			mAndroidIdHash = SecurityUtil.md5Hash(androidId);
		}

		return mAndroidIdHash;
	}
	
	/**
	 * Get International Mobile Subscriber Identity number
	 * @param context context.
	 * @return IMSI number.
	 */
	private String getImsi(Context context) {
		// A null subscriber id is cached as "", which still counts as empty, so each call queries
		// the TelephonyManager again until a value appears.
		if (TextUtils.isEmpty(mTelephonyIMSI)) {
			TelephonyManager tm = TelephonyManagerUtil.getTelephonyManager(context);
			String imsi = tm.getSubscriberId();
			mTelephonyIMSI = (imsi == null) ? "" : imsi;
		}
		
		// Logs only whether the IMSI is empty, never its value.
		LogUtil.i(TAG, "getImsi empty:" + TextUtils.isEmpty(mTelephonyIMSI));
		
		return mTelephonyIMSI;
	}
	
	/**
	 * Get RSA encrypted phone imsi string. 
	 * @param context context.
	 * @return The encrypted string.
	 */
	public String getImsiDESHash(Context context){
		
		// With no IMSI available, the empty string is what gets passed to rsaEncode.
		if (TextUtils.isEmpty(mTelephonyIMSI)) {
			mTelephonyIMSI = getImsi(context);
		}
		
		LogUtil.i(TAG, "imsi empty:" + TextUtils.isEmpty(mTelephonyIMSI));
		LogUtil.i(TAG, "encrypt imsi");
		
		return SecurityUtil.rsaEncode(mTelephonyIMSI);
	}
	
	/**
	 * Get telephone IMEI number
	 * @param context context.
	 * @return IMEI.
	 */
	private String getImei(Context context) {
		// Same fallback chain as the Android ID, under KEY_IMEI. The raw value is cached here, and
		// hashing is left to getImeiMD5Hash.
		if (TextUtils.isEmpty(mTelephonyIMEI)) {
			TelephonyManager tm = TelephonyManagerUtil.getTelephonyManager(context);
			String imei = tm.getDeviceId();
			if (TextUtils.isEmpty(imei)) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				imei = sp.getString(KEY_IMEI, "");
				if (TextUtils.isEmpty(imei)) {
					imei = SecurityUtil.generateGUID();
					SharedPreferences.Editor editor = sp.edit().putString(KEY_IMEI, imei);
					editor.commit();
				}
			}
			mTelephonyIMEI = imei;
		}
		return mTelephonyIMEI;
	}
	
	/**
	 * Get the md5 hash of the device IMEI.
	 * @param context context
	 * @return return md5 code of imei.
	 */
	public String getImeiMD5Hash(Context context) {
		if (TextUtils.isEmpty(mTelephonyIMEI)) {
			mTelephonyIMEI = getImei(context);
		}
		return SecurityUtil.md5Hash(mTelephonyIMEI);
	}
	
	/**
	 * 
	 * @param context
	 * @return a rsa hash of phone number, if it's known, or an empty string.
	 */
	public String getPhoneNumberRsaHash (Context context) {
		// Stays "" when neither the SIM line number nor a stored login mobile is available.
		String encrypted = "";
		
		TelephonyManager mTelephonyManager = TelephonyManagerUtil.getTelephonyManager(context);
		String phoneNumber = mTelephonyManager.getLine1Number();
		if (!TextUtils.isEmpty(phoneNumber)) {
			encrypted = SecurityUtil.rsaEncode(phoneNumber);
		}
		else {
			// Private login_info file, separate from the default preferences used for the GUID
			// fallbacks.
			SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCE_LOGIN_INFO, Context.MODE_PRIVATE);
			
			phoneNumber = sp.getString(KEY_USER_MOBILE, "");
			if (!TextUtils.isEmpty(phoneNumber)) {
				encrypted = SecurityUtil.rsaEncode(phoneNumber);
			}
			
		}
		
		return encrypted;
	}
	
	/**
	 * Get Sim operator.
	 * @param context
	 */
	public String getSimOperator(Context context) {
		// Not cached: each call queries the TelephonyManager.
		TelephonyManager mTelephonyManager = TelephonyManagerUtil.getTelephonyManager(context);
		return mTelephonyManager.getSimOperator();
	}

}

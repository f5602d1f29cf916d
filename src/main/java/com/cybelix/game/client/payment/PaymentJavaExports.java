/*
 * Connects native game calls to per-provider SDK classes through Java reflection, and reports each
 * outcome back through PaymentNativeExports. Two SparseArrays map provider ids to classes. Their
 * public static methods are found by fixed names and invoked with a null receiver. kitListener
 * serves account work such as login, tokens and friends, while paymentListener serves payments,
 * activity results and event tracking. The lifecycle hooks work differently: for each provider in
 * CommonSettings they read a class name from PaymentSetting and load it with Class.forName. Both
 * maps are created only by the add methods, so listeners must be registered before any dispatch
 * method runs.
 */
package com.cybelix.game.client.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import com.cybelix.game.android.app.CommonSettings;
import com.cybelix.game.android.app.GameActivityBase;
import com.cybelix.game.android.app.PaymentSetting;
import com.cybelix.game.android.utils.Log;
import com.cybelix.game.android.utils.UIThread;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

public class PaymentJavaExports {
    private static final String TAG = PaymentJavaExports.class.getSimpleName();
    /**
     * Maps a provider id to the class that holds its account SDK static methods, and stays null
     * until the first addKitListener call. SparseArray keeps its keys sorted in ascending order,
     * so valueAt(0) is the class with the lowest provider id.
     */
    private static SparseArray<Class<?>> kitListener;
    /**
     * Maps a provider id to the class that holds its payment SDK static methods, such as
     * onSDKPayment, onActivityResult and trackEventForSDK.
     */
    private static SparseArray<Class<?>> paymentListener;

    static {
        // Runs once, when the class is first initialized, and registers this class with
        // GameActivityBase's activity-result listeners.
        GameActivityBase.addActivityResultListener(PaymentJavaExports.class);
    }

    /**
     * The Integer key is auto-unboxed, so a null key throws NullPointerException. Putting the same
     * key again replaces the earlier class.
     */
    public static void addKitListener(Integer key, Class<?> listener) {
        if (kitListener == null) {
            kitListener = new SparseArray<Class<?>>();
        }
        kitListener.put(key, listener);
    }

    public static void addPaymentListener(Integer key, Class<?> listener) {
        if (paymentListener == null) {
            paymentListener = new SparseArray<Class<?>>();
        }
        paymentListener.put(key, listener);
    }
    /**
     * Empties both maps but keeps the objects. After this call, the dispatch loops find no match
     * and do nothing.
     */
    public static void clearListeners() {
        if (kitListener != null) {
            kitListener.clear();
        }
        if (paymentListener != null) {
            paymentListener.clear();
        }
    }

    /**
     * The names array is built in the same order as payOrders, so the tapped index maps straight
     * back to a provider id. For example, with payOrders {3, 7}, tapping the second row sends 7.
     * Cancelling the dialog instead sends the id that PaymentSetting maps to
     * "Provider_Not_Selected", so native code gets an answer either way.
     */
    private static void showProviderSelectView(Activity context, final int[] payOrders, final BuyInfo buyInfo) {
        String[] names = new String[payOrders.length];
        for (int i = 0; i < payOrders.length; i++) {
            names[i] = PaymentSetting.getSharedInstance().getNameByProvider(payOrders[i]);
        }
        new AlertDialog.Builder(context).setTitle("选择支付方式")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PaymentNativeExports.onProviderSelectedSafe(payOrders[which]);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        PaymentNativeExports.onProviderSelectedSafe(
                                PaymentSetting.getSharedInstance().getProviderByName("Provider_Not_Selected"));
                    }
                }).show();
    }

    /**
     * Dialogs must be built on the UI thread, so the work is posted through UIThread. The activity
     * is the one current at call time, not the one current when the runnable runs.
     */
    public static void selectProvider(final int[] payOrders, final BuyInfo buyInfo) {
        Log.d(TAG, "OnAndroidGeneralPayOrder payOrders:" + payOrders);
        final Activity activity = GameActivityBase.getInstance();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                showProviderSelectView(activity, payOrders, buyInfo);
            }
        };
        UIThread.run(runnable);
    }

    /**
     * Each onPlatform* method only logs and forwards to onPlatformAccountMethod with the matching
     * SDK method name.
     */
    public static void onPlatformLogin(int provider) {
        Log.d(TAG, "onSDKLogin" + String.valueOf(provider));
        onPlatformAccountMethod(provider, "onSDKLogin");
    }

    public static void onPlatformSwitch(int provider) {
        Log.d(TAG, "onSDKSwitch" + String.valueOf(provider));
        onPlatformAccountMethod(provider, "onSDKSwitch");
    }

    public static void onPlatformExit(int provider) {
        Log.d(TAG, "onSDKExit" + String.valueOf(provider));
        onPlatformAccountMethod(provider, "onSDKExit");
    }

    public static void onPlatformLogout(int provider) {
        Log.d(TAG, "onSDKLogout" + String.valueOf(provider));
        onPlatformAccountMethod(provider, "onSDKLogout");
    }

    public static void onPlatformRegister(int provider) {
        Log.d(TAG, "onSDKRegister" + String.valueOf(provider));
        onPlatformAccountMethod(provider, "onSDKRegister");
    }

    public static void onPlatformUpdate(int provider) {
        Log.d(TAG, "onSDKUpdate" + String.valueOf(provider));
        onPlatformAccountMethod(provider, "onSDKUpdate");
    }

    /**
     * On the UI thread, it scans kitListener for the entry whose key equals provider and looks up
     * a public static method named methodStr that takes (int, Activity). It invokes that method
     * with the provider and the current activity, then stops at the first match. If no key
     * matches, nothing happens. Any reflection failure, or any exception the SDK method throws, is
     * printed and swallowed, so the caller never learns the result here.
     */
    private static void onPlatformAccountMethod(final int provider, final String methodStr) {
        UIThread.run(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "payment account provider:" + String.valueOf(provider) + "method:" + methodStr);
                try {
                    for (int i = 0; i < kitListener.size(); i++) {
                        if (kitListener.keyAt(i) == provider) {
                            Class<?> listener = kitListener.valueAt(i);
                            Method method = listener.getMethod(methodStr, new Class[]{int.class, Activity.class});
                            method.invoke(null, provider, GameActivityBase.getInstance());
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The "Provider_Not_Selected" id is rejected before any work is scheduled. This is the same
     * value the selection dialog sends on cancel.
     */
    public static void payByProvider(final int provider, final BuyInfo buyInfo) {
        Log.d(TAG, "payByProvider:" + provider);
        if (provider == PaymentSetting.getSharedInstance().getProviderByName("Provider_Not_Selected")) {
            android.util.Log.e(TAG, "payByOrder failed because provider is: Provider_Not_Selected");
            return;
        }

        // After a 100 ms delay on the UI thread, it first records a pending security verification,
        // then calls onSDKPayment(Activity, int, BuyInfo) on the matching listener. The pending
        // record is made even when no listener matches. PaymentNativeExports.onPayFinishedSafe
        // later runs the matching paymentSecurityVerify.
        UIThread.runDelayed(new Runnable() {
            @Override
            public void run() {
                PayOrderManager.pendingSecurityVerify(provider, buyInfo);
                Log.d(TAG, String.valueOf(paymentListener.size()));
                try {
                    for (int i = 0; i < paymentListener.size(); i++) {
                        Log.d(TAG, String.valueOf(paymentListener.keyAt(i)));
                        if (paymentListener.keyAt(i) == provider) {
                            Class<?> listener = paymentListener.valueAt(i);
                            Method method = listener.getMethod("onSDKPayment", new Class[]{Activity.class, int.class, BuyInfo.class});
                            Activity activity = GameActivityBase.getInstance();
                            method.invoke(null, activity, provider, buyInfo);
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 100);
    }

    public static int[] getDeviceSupportedProviders() {
        return PayOrderManager.getPaymentSupportedProviders();
    }

    public static int[] getDpaySupportedProviders() {
        return CommonSettings.getSharedInstance().getDpayProviders();
    }

    /**
     * Returns true as soon as one provider's onActivityResult has run without throwing. If the
     * invoke throws, the loop moves on to the next provider. The class invoked is the registered
     * paymentListener, not the class name PaymentSetting stores.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        for (int i = 0; i < paymentListener.size(); i++) {
            int key = paymentListener.keyAt(i);

            boolean isNeedExecSDKOnActivityResult = false;
            if (PaymentSetting.getSharedInstance().getOnActivityResultClassName(key) != "") {
                int requestCodeAmount = PaymentSetting.getSharedInstance().getRequestCodeAmount(key);
                // With exactly one configured code, the match is exact. With several, the code
                // must be in the list; for example, with list {100, 101} a requestCode of 101
                // matches. An amount of zero never matches.
                if(requestCodeAmount == 1) {
                    if(requestCode == PaymentSetting.getSharedInstance().getRequestCode(key)) {
                        isNeedExecSDKOnActivityResult = true;
                    }
                } else if(requestCodeAmount > 1) {
                    // Here requestCode is boxed to Integer for contains, so the list must hold
                    // Integer values for a match to be found.
                    java.util.List requestCodeList = PaymentSetting.getSharedInstance().getRequestCodeList(key);
                    if(requestCodeList.contains(requestCode)) {
                        isNeedExecSDKOnActivityResult = true;
                    }
                }

                if(isNeedExecSDKOnActivityResult) {
                    try {
                        // 获取listener类
                        Class<?> listener = paymentListener.valueAt(i);
                        // 反射listener类的静态方法

                        Method method = listener.getMethod("onActivityResult", new Class[]{int.class, int.class, Intent.class});
                        // 调用静态方法
                        method.invoke(null, requestCode, resultCode, data);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return false;
    }

    /**
     * It iterates every provider listed in CommonSettings, not just the registered listeners.
     * Providers with no onPause class name are skipped. A failure for one provider is printed, and
     * the loop still tries the rest.
     */
    public static void onPause() {
        Log.d(TAG, "onPause");
        int[] allProviders = CommonSettings.getSharedInstance().getAllProviders();

        for(int provider : allProviders) {
        String className = PaymentSetting.getSharedInstance().getOnPauseClassName(provider);
            String msg = String.format(Locale.CHINA, "provider:%d, className:%s.", provider, className);

            if (!TextUtils.isEmpty(className)) {
                try {
                    // 获取listener类
                    Class<?> listener = Class.forName(className);

                    // 反射onPause方法
                    Method method = listener.getMethod("onPause", new Class[]{Activity.class});
                    // 获取当前activity
                    Activity activity = GameActivityBase.getInstance();

                    // 执行onPause方法
                    method.invoke(null, activity);

                    // This log line is reached only when the hook ran without an exception.
                    Log.d(TAG, "onPause " + msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * It follows the same pattern as onPause, using the class names PaymentSetting gives for
     * resume.
     */
    public static void onResume() {
        Log.d(TAG, "onResume");
        int[] allProviders = CommonSettings.getSharedInstance().getAllProviders();

        for(int provider : allProviders) {
            String className = PaymentSetting.getSharedInstance().getOnResumeClassName(provider);
            String msg = String.format(Locale.CHINA, "provider:%d, className:%s.", provider, className);

            if (!TextUtils.isEmpty(className)) {
                try {
                    // 获取listener类
                    Class<?> listener = Class.forName(className);

                    // 反射onResume方法
                    Method method = listener.getMethod("onResume", new Class[]{Activity.class});
                    // 获取当前activity
                    Activity activity = GameActivityBase.getInstance();

                    // 执行onResume方法
                    method.invoke(null, activity);

                    Log.d(TAG, "onResume " + msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * It follows the same pattern as onPause, using the destroy class names.
     */
    public static void onDestroy() {
        Log.d(TAG, "onDestroy");
        int[] allProviders = CommonSettings.getSharedInstance().getAllProviders();

        for(int provider : allProviders) {
            String className = PaymentSetting.getSharedInstance().getOnDestroyClassName(provider);
            String msg = String.format(Locale.CHINA, "provider:%d, className:%s.", provider, className);

            if (!TextUtils.isEmpty(className)) {
                try {
                    // 获取listener类
                    Class<?> listener = Class.forName(className);

                    // 反射onDestroy方法
                    Method method = listener.getMethod("onDestroy", new Class[]{Activity.class});
                    // 获取当前activity
                    Activity activity = GameActivityBase.getInstance();

                    // 执行onDestroy方法
                    method.invoke(null, activity);

                    Log.d(TAG, "onDestroy " + msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Each provider's init class gets a static onCreate(Application). No Activity is involved, so
     * this hook does not depend on GameActivityBase.
     */
    public static void onApplicationCreate(Application app) {
        Log.d(TAG, "onApplicationCreate");
        int[] allProviders = CommonSettings.getSharedInstance().getAllProviders();

        for(int provider : allProviders) {
            String className = PaymentSetting.getSharedInstance().getInitClassName(provider);
            String msg = String.format(Locale.CHINA, "provider:%d, className:%s.", provider, className);

            if (!TextUtils.isEmpty(className)) {
                try {
                    // 获取listener类
                    Class<?> listener = Class.forName(className);

                    // 反射onCreate方法
                    Method method = listener.getMethod("onCreate", new Class[]{Application.class});

                    // 执行onCreate方法
                    method.invoke(null, app);

                    Log.d(TAG, "onApplicationCreate " + msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The result always ends with the payment API version. For example, if the provider returns
     * "abc" and the version is 3, the result is "abc|#ver:3". If the provider returns null or an
     * empty string, or has no class configured, the result is "ver:3".
     */
    public static String getPaymentExtendStr(int provider) {
        String extendStr = null;
        String className = PaymentSetting.getSharedInstance().getExtendStrClassName(provider);
        if (!TextUtils.isEmpty(className)) {
            try {
                // 获取listener类
                Class<?> listener = Class.forName(className);

                // 反射getExtendStr方法
                Method method = listener.getMethod("getExtendStr");
                // 获取当前activity
                Activity activity = GameActivityBase.getInstance();

                // 执行getExtendStr方法, 并且获取返回值
                extendStr = (String) method.invoke(null);

                Log.d(TAG, "getExtendStr");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        int apiVersion = CommonSettings.getSharedInstance().getPaymentAPIVersion();
        if(TextUtils.isEmpty(extendStr)) {
            extendStr = String.format(Locale.CHINA, "ver:%d", apiVersion);
        } else {
            extendStr = String.format(Locale.CHINA, "%s|#ver:%d", extendStr, apiVersion);
        }

        return extendStr;
    }

    public static int getPaymentLoginProvider() {
        return CommonSettings.getSharedInstance().getProviderLogin();
    }

    public static int getPaymentExitProvider() {
        return CommonSettings.getSharedInstance().getProviderExit();
    }

    public static boolean isNeedThirdLogout() {
        return PaymentSetting.getSharedInstance().isNeedThirdLogout();
    }

    /**
     * It always asks the first kit listener, the one with the lowest key, whatever the provider.
     * It returns 0 when the lookup or the call fails.
     */
    public static int onPlatformGetLoginType() {
        Integer type = 0;
        try {
            // 获取listener类
            Class<?> listener = kitListener.valueAt(0);
            // 反射listener类的静态方法

            Method method = listener.getMethod("onSDKLoginType");
            // 调用静态方法
            type = (Integer)method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return type;
    }

    /**
     * Like the token and tracking helpers below, this reflects on kitListener.valueAt(0), so it
     * targets the lowest-keyed kit class.
     */
    public static void inviteFacebookFriends(ArrayList<String> friendsToShow, String content, Bundle extras) {
        try {
            // 获取listener类
            Class<?> listener = kitListener.valueAt(0);
            // 反射listener类的静态方法

            Method method = listener.getMethod("inviteFriends", new Class[]{ArrayList.class, String.class, Bundle.class});
            // 调用静态方法
            method.invoke(null, friendsToShow, content, extras);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * It reuses the account dispatcher, so requestInvitableFriendsList must take (int, Activity),
     * and type is matched as a kitListener key.
     */
    public static void onRequestInvitableFriends(int type) {
        onPlatformAccountMethod(type, "requestInvitableFriendsList");
    }

    public static void writeTokenToFile(String accessToken, String refreshToken) {
        try {
            // 获取listener类
            Class<?> listener = kitListener.valueAt(0);
            // 反射listener类的静态方法

            Method method = listener.getMethod("writeTokenToFile", new Class[]{String.class,String.class});
            // 调用静态方法
            method.invoke(null, accessToken, refreshToken);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * It returns an empty string when the lookup or the invocation fails.
     */
    public static String readTokenFromFile() {
        String ret = "";
        try {
            // 获取listener类
            Class<?> listener = kitListener.valueAt(0);
            // 反射listener类的静态方法

            Method method = listener.getMethod("readTokenFromFile");
            // 调用静态方法
            ret = (String)method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static void trackThirdPartyLoginWithUid(String uid) {
        try {
            // 获取listener类
            Class<?> listener = kitListener.valueAt(0);
            // 反射listener类的静态方法

            Method method = listener.getMethod("trackThirdPartyLoginWithUid", new Class[]{String.class});
            // 调用静态方法
            method.invoke(null, uid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On the UI thread, it calls trackEventForSDK(int) with type on the payment listener whose key
     * equals paymentProviderEnum. Only the first match is used, and failures are printed and
     * swallowed.
     */
    public static void trackEventForSDK(final int paymentProviderEnum, final int type){
        UIThread.run(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < paymentListener.size(); i++) {
                        if (paymentListener.keyAt(i) == paymentProviderEnum) {
                            Class<?> listener = paymentListener.valueAt(i);
                            Method method = listener.getMethod("trackEventForSDK", new Class[]{int.class});
                            method.invoke(null, type);
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }
}

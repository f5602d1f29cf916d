/*
 * Passes SDK results from Java into native game code. Most *Safe wrappers first post to the UI
 * thread with a 100 ms delay, then queue the native call on the Cocos2d-x GL thread through
 * queueEvent. onProviderSelectedSafe skips the UI step and queues straight onto the GL thread. The
 * native methods are private, so other classes reach them only through these wrappers;
 * getAccountId is the one call made directly on the caller's thread.
 */
package com.cybelix.game.client.payment;

import android.os.Bundle;
import android.util.Log;

import com.cybelix.game.android.utils.UIThread;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class PaymentNativeExports {

    public static String getAccountId() {
        return nativeGetAccountId();
    }
    /**
     * Passes Bundle.EMPTY so that native code always receives a bundle.
     */
    public static void onPayFinishedSafe(final int paymentProviderEnum, final int obj){
        onPayFinishedSafe(paymentProviderEnum,obj, Bundle.EMPTY);
    }
    /**
     * The verification runs on the UI thread, and it finishes before the native notification is
     * queued. It is paired with the pendingSecurityVerify that PaymentJavaExports.payByProvider
     * records.
     */
    public static void onPayFinishedSafe(final int paymentProviderEnum, final int obj, final Bundle extras) {
        // 等待数据二次安全验证后再通知客户端支付结果
        UIThread.runDelayed(new Runnable() {
            @Override
            public void run() {
                PayOrderManager.paymentSecurityVerify(paymentProviderEnum, obj);

                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        onPayFinished(paymentProviderEnum, obj, extras);
                    }
                });
            }
        }, 100);

    }
    /**
     * It has no delay or UI-thread hop, because it is called from the selection dialog's handlers,
     * which already run on the UI thread.
     */
    public static void onProviderSelectedSafe(final int paymentProviderEnum) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                onPaymentProviderSelected(paymentProviderEnum);
            }
        });
    }
    /**
     * The native call takes success first and provider second, which is the reverse of this
     * wrapper's parameter order.
     */
    public static void onPaymentLoginFinishedSafe(final int paymentProviderEnum, final boolean success, final String uid,
            final String msg) {
        UIThread.runDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("payment login", "login call with uid: " + uid);
                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        onPaymentLoginFinished(success, paymentProviderEnum, uid, msg);
                    }
                });

            }
        }, 100);
    }
    /**
     * accountInfo reaches native code typed only as Object.
     */
    public static void thirdPartyLoginFinishedSafe(final int type, final boolean success, final ThirdPartyAccount accountInfo) {
        UIThread.runDelayed(new Runnable() {
            @Override
            public void run() {
                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        thirdPartyLoginFinished(success, type, accountInfo);
                    }
                });
            }
        }, 100);
    }
    public static void thirdPartyLogoutFinishedSafe(final int type, final boolean success) {
        UIThread.runDelayed(new Runnable() {
            @Override
            public void run() {
                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        thirdPartyLogoutFinished(success, type);
                    }
                });
            }
        }, 100);
    }
    public static void onRequestInvitableFacebookFriendsListFinishedSafe(final boolean result, final Object[] friendInfoArray) {
        UIThread.runDelayed(new Runnable() {
            @Override
            public void run() {
                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        onRequestInvitableFacebookFriendsListFinished(result, friendInfoArray);
                    }
                });
            }
        }, 100);
    }

    public static void onInviteFriendsFinishedSafe(final int result, final ArrayList<String> friendsUidList) {
        UIThread.runDelayed(new Runnable() {
            @Override
            public void run() {
                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        onInviteFriendsFinished(result, friendsUidList);
                    }
                });
            }
        }, 100);
    }
    /**
     * These JNI methods are bound by class, name and parameter types. Renaming them, changing
     * their parameters or moving this class breaks that binding at call time.
     */
    private static native void onPayFinished(int paymentProviderEnum, int result, Bundle bdl);
    private static native void onPaymentProviderSelected(int paymentProviderEnum);
    private static native void onPaymentLoginFinished(boolean success, int paymentProviderEnum, String uid, String msg);
    private static native void thirdPartyLoginFinished(boolean success, int type, Object accountInfo);
    private static native void thirdPartyLogoutFinished(boolean success, int type);
    private static native void onRequestInvitableFacebookFriendsListFinished(boolean result, Object[] friendInfoArray);
    private static native void onInviteFriendsFinished(int result, ArrayList<String> friendsUidList);
    private static native String nativeGetAccountId();
}

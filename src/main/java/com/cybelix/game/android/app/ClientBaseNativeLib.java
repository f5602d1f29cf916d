/*
 * Passes Java results to native code on the Cocos2dx GL thread. Each Safe method queues a Runnable
 * that later calls the matching native method, so it returns before native code sees the value.
 */
package com.cybelix.game.android.app;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * Hands results to native code on the GL thread, as PaymentNativeExports does.
 */
public class ClientBaseNativeLib {

    public static void callbackSelectImageResultSafe(final String path) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                callbackSelectImageResult(path);
            }
        });
    }

    public static void onPushSafe(final String params) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                onPush(params);
            }
        });
    }

    /**
     * These are implemented in native code and are reached only through the Safe wrappers, so they
     * run on the GL thread.
     */
    private static native void callbackSelectImageResult(String path);
    private static native void onPush(String params);
}

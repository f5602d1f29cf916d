package com.cybelix.game.android.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts work to the main thread; callers on any thread (native code included) use it.
 */
public class UIThread {

    /**
     * Built lazily on the main looper, so any thread may create it.
     */
    private static Handler sHandler;

    /**
     * Creates the handler early; optional, since run and runDelayed create it too.
     */
    public static void init() {
        getHandler();
    }

    public static void run(Runnable runnable) {
        getHandler().post(runnable);
    }

    public static void runDelayed(Runnable runnable, long delayMillis) {
        getHandler().postDelayed(runnable, delayMillis);
    }

    private synchronized static Handler getHandler() {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        return sHandler;
    }
}

package com.cybelix.game.android.utils;

import android.content.Context;

/**
 * Logging over android.util.Log. Messages are formatted with String.format only when arguments
 * are given, so text with a literal '%' (an encoded URL, say) is logged as it is. The calls
 * without a tag use the app package.
 */
public class Log {

    /**
     * Stays "Log" until init replaces it with the package name.
     */
    private static String sTag = "Log";

    /**
     * debug is taken in the caller's form; every level goes to android.util.Log, which filters by
     * level itself.
     */
    public static void init(Context context, boolean debug) {
        sTag = context.getPackageName();
    }

    public static void v(String tag, String fmt, Object... args) {
        android.util.Log.v(tag, format(fmt, args));
    }

    public static void d(String tag, String fmt, Object... args) {
        android.util.Log.d(tag, format(fmt, args));
    }

    public static void i(String msg) {
        android.util.Log.i(sTag, msg);
    }

    public static void i(String tag, String fmt, Object... args) {
        android.util.Log.i(tag, format(fmt, args));
    }

    public static void w(String tag, String fmt, Object... args) {
        android.util.Log.w(tag, format(fmt, args));
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, msg, tr);
    }

    public static void e(String msg) {
        android.util.Log.e(sTag, msg);
    }

    public static void e(Throwable tr) {
        // The log line is the throwable's class and message, followed by its stack trace.
        android.util.Log.e(sTag, tr.toString(), tr);
    }

    public static void e(String tag, Throwable tr) {
        android.util.Log.e(tag, tr.toString(), tr);
    }

    public static void e(String tag, String fmt, Object... args) {
        android.util.Log.e(tag, format(fmt, args));
    }

    private static String format(String fmt, Object... args) {
        // With no arguments fmt is passed through untouched, so "100%" logs fine. With arguments,
        // a stray '%' in fmt makes String.format throw.
        return args.length == 0 ? fmt : String.format(fmt, args);
    }
}

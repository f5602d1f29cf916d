/*
 * A thin wrapper over android.util.Log that writes every message directly; the Class overload uses
 * the class's simple name as the tag.
 */
package com.mimeren.eshore.util;

import android.util.Log;

/**
 * 日志工具类
 */
public class LogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i(Class<?> cls, String msg) {
        Log.i(cls.getSimpleName(), msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }
}

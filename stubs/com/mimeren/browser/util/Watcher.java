/*
 * Stand-in for the outside library's uninstall Watcher (the real one starts a native process that
 * opens the URL once the app is uninstalled): it only logs the URL it was given.
 */
package com.mimeren.browser.util;

import android.content.Context;

import com.cybelix.game.android.utils.Log;

public class Watcher {
    private static final String TAG = "Watcher";

    public static void run(Context context, String url, boolean enable) {
        Log.i(TAG, "uninstall watcher: %s (%s)", url, enable);
    }
}

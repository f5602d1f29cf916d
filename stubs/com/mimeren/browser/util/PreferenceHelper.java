/*
 * Stand-in for the outside library's PreferenceHelper: saves a preference edit (apply(), so it can
 * be called from any thread).
 */
package com.mimeren.browser.util;

import android.content.SharedPreferences;

public class PreferenceHelper {
    private static final PreferenceHelper sInstance = new PreferenceHelper();

    public static PreferenceHelper getInstance() {
        return sInstance;
    }

    public void save(SharedPreferences.Editor editor) {
        editor.apply();
    }
}

/*
 * Stand-in for TalkingData's analytics SDK com.tendcloud.tenddata.TalkingDataGA (not on Maven Central).
 * Only logs the calls the game makes.
 */
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class TalkingDataGA {

    private static final String TAG = "TalkingDataGA";

    public static int sPlatformType;
    public static boolean DEBUG;

    public static void init(Context context, String appId, String channelId) {
        Log.i(TAG, "init(" + appId + ", " + channelId + ")");
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "onPause(" + activity + ")");
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "onResume(" + activity + ")");
    }
}

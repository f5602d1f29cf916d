/*
 * Stand-in for the Egame SDK's event log cn.egame.terminal.sdk.log.EgameAgent (outside code that can't be had).
 * Only logs the events.
 */
package cn.egame.terminal.sdk.log;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EgameAgent {

    private static final String TAG = "EgameAgent";

    public static void onEvent(Context context, String event) {
        Log.i(TAG, "onEvent(" + event + ")");
    }

    public static void onEvent(Context context, String event, Map<String, String> params) {
        Log.i(TAG, "onEvent(" + event + ", " + params + ")");
    }
}

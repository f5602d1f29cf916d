/*
 * Stand-in for the outside library's TraceLog: logs a message with the time taken between start()
 * and end().
 */
package com.mimeren.browser.util;

import android.os.SystemClock;

import com.cybelix.game.android.utils.Log;

public class TraceLog {
    private static final String TAG = "TraceLog";

    private final String mMessage;
    private final long mStart;

    private TraceLog(String message) {
        mMessage = message;
        mStart = SystemClock.elapsedRealtime();
    }

    public static TraceLog start(String message) {
        return new TraceLog(message);
    }

    public void end() {
        Log.d(TAG, "%s %d ms", mMessage, SystemClock.elapsedRealtime() - mStart);
    }
}

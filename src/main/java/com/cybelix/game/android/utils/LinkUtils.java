package com.cybelix.game.android.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class LinkUtils {

    private static final String TAG = "LinkUtils";

    /**
     * Opens url in whatever app views it; a Context that is not an Activity starts a new task.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an Activity, without
        // FLAG_ACTIVITY_NEW_TASK, throws AndroidRuntimeException.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no installed app can view the URL, the error is logged, not thrown.
            Log.e(TAG, e);
        }
    }
}

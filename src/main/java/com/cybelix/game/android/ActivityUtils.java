/*
 * Wrappers that start activities and report a missing target activity as a false return instead of
 * an exception. Each startActivity overload catches only ActivityNotFoundException, and the second
 * one also shows the given prompt as a short toast. The startActivityIfNeeded overloads call the
 * Activity method of the same name, swallow every exception and log the ones that are not
 * ActivityNotFoundException as warnings.
 */
package com.cybelix.game.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.cybelix.game.android.utils.Log;

public class ActivityUtils {
    private static final String TAG = "ActivityUtils";

    public static boolean startActivity(Context context, Intent intent) {
        boolean result = false;
        try {
            context.startActivity(intent);
            result = true;
        } catch (ActivityNotFoundException e) {

            // Logs the failure and returns false; other exceptions reach the caller.
            Log.e(e);
        }

        return result;
    }

    public static boolean startActivity(Context context, Intent intent, String error_prompt) {
        boolean result = false;
        try {
            context.startActivity(intent);
            result = true;
        } catch (ActivityNotFoundException e) {

            try {
                // A failure to show the toast is ignored, so the method still returns false.
                Toast.makeText(context, error_prompt, Toast.LENGTH_SHORT).show();
            } catch (Exception e1) {
            }

        }
        return result;
    }

    /**
     * start activity for result if current activity is not in the task of destination
     * activity otherwise not start an activity, a wrapper of
     * {@link Activity#startActivityIfNeeded(Intent, int, Bundle)}
     */
    public static boolean startActivityIfNeeded(Activity activity, Intent intent,
            int requestCode, Bundle options) {
        try {
            return activity.startActivityIfNeeded(intent, requestCode, options);
        } catch (ActivityNotFoundException e) {

        } catch (Exception e) {
            Log.w(TAG, "Failed to start activity.", e);
        }
        return false;
    }

    /**
     * a wrapper of {@link Activity#startActivityIfNeeded(Intent, int)}
     */
    public static boolean startActivityIfNeeded(Activity activity, Intent intent, int requestCode) {
        try {
            return activity.startActivityIfNeeded(intent, requestCode);
        } catch (ActivityNotFoundException e) {

        } catch (Exception e) {
            Log.w(TAG, "Failed to start activity.", e);
        }
        return false;
    }

    /**
     * a wrapper of {@link Activity#startActivityIfNeeded(Intent, int)}
     */
    public static boolean startActivityIfNeeded(Activity activity, Intent intent) {
        // A request code of -1 asks for no result to be delivered back, and the options are null.
        return startActivityIfNeeded(activity, intent, -1,null);
    }
}

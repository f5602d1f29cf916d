package com.cybelix.game.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.WindowManager;
import android.widget.Toast;

import com.cybelix.game.android.utils.Log;
import com.cybelix.game.android.utils.UIThread;

public class UIUtil {

    private static final String TAG = "UIUtil";

    /**
     * Shows the toast on the main thread, whichever thread calls.
     */
    public static void showToastSafe(final Context context, final String msg) {
        // Posted even when already on the main thread, so the toast appears only after the caller
        // returns.
        UIThread.run(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows the dialog unless it is null or the Activity it was built on is finishing; a window
     * token gone stale is logged, not thrown.
     */
    public static void showDialogSafe(Dialog dialog) {
        if (dialog == null)
            return;

        Context context = dialog.getContext();
        // Unwraps layers such as ContextThemeWrapper until an Activity is reached or the chain
        // ends.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        // A context that never reaches an Activity skips the finishing check, and the dialog is
        // still shown.
        if (context instanceof Activity && ((Activity) context).isFinishing())
            return;

        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            Log.e(TAG, e);
        }
    }
}

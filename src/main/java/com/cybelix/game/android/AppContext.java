package com.cybelix.game.android;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * The application Context, reachable from code that is handed none. GameApplicationBase calls
 * init first thing in onCreate.
 */
public class AppContext extends ContextWrapper {

    /**
     * Null until init is called; a later init replaces the instance.
     */
    private static AppContext sInstance;

    private AppContext(Context base) {
        super(base);
    }

    public synchronized static void init(Context context) {
        // Wraps the application context rather than the one passed in, so an Activity is never
        // held here.
        sInstance = new AppContext(context.getApplicationContext());
    }

    public synchronized static AppContext getInstance() {
        return sInstance;
    }

    public CharSequence getAppLabel() {
        return getApplicationInfo().loadLabel(getPackageManager());
    }
}

package com.mimeren.eshore.message;

import android.database.sqlite.SQLiteOpenHelper;

import com.mimeren.eshore.apps.AppsManager;
import com.mimeren.eshore.ctsdk.AppConfiguration;
import com.mimeren.eshore.ctsdk.CtsdkSetting;
import com.mimeren.eshore.database.AppDB;
import com.mimeren.eshore.database.DBHelper;
import com.mimeren.eshore.message.service.WebServiceClient;
import com.mimeren.eshore.util.MySetting;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Shared by the push tests: the SDK singletons outlive a test in the one sandbox, so each test drops them. */
public class PushSupport {
    /** @param settingsToo also the settings the application wrote in its onCreate (only after a test) */
    public static void reset(boolean settingsToo) throws Exception {
        // Every SDK singleton that keeps a context or state across tests.
        Class<?>[] classes = {PushNotificationManager.class, MessagesStore.class, LaunchedAppManager.class,
                WebServiceClient.class, AppsManager.class, AppDB.class, DBHelper.class, AppConfiguration.class,
                CtsdkSetting.class, MySetting.class};
        for (Class<?> c : classes) {
            // CtsdkSetting and MySetting hold what the application wrote at startup. They are kept
            // before a test and dropped only after it.
            if (settingsToo || (c != CtsdkSetting.class && c != MySetting.class)) set(c, "sInstance", null);
        }
        set(AppConfiguration.class, "sIsInited", false);
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // Database helpers are closed before they are dropped, so the next test opens the database
        // afresh.
        if (f.get(null) instanceof SQLiteOpenHelper) ((SQLiteOpenHelper) f.get(null)).close();
        f.set(null, value);
    }

    /**
     * Checks every 20 ms, up to 500 times (about ten seconds), then fails the test.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}

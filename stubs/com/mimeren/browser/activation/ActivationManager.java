/*
 * Stand-in for the outside library's ActivationManager: reports the first start of the app to the
 * activation server once (GET getServerUrl()?src=&did=&uid=, values as the listener prefixed them;
 * 200 = activated), remembers a success in the preferences "activation" and skips later calls.
 * The listener's result callbacks run on the main thread.
 */
package com.mimeren.browser.activation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.cybelix.game.android.Configuration;
import com.cybelix.game.android.utils.Log;
import com.mimeren.browser.util.PreferenceHelper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

public class ActivationManager {
    private static final String TAG = "ActivationManager";

    private static final String PREF_NAME = "activation";
    private static final String PREF_ACTIVATED = "activated";

    private static final int SKIP_REFUSED = 0;
    private static final int SKIP_ACTIVATED = 1;

    public interface ActivationListener {
        boolean beforeActivation(HashMap<String, String> params);

        void afterActivation(boolean success);

        void onSkipActivation(int code);

        String getServerUrl();
    }

    public static void activateAsync(Context context, String channelId, boolean unused1,
            boolean unused2, boolean unused3, final ActivationListener listener) {
        final SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(PREF_ACTIVATED, false)) {
            listener.onSkipActivation(SKIP_ACTIVATED);
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("src", channelId);
        params.put("did", Configuration.getInstance().getAndroidIdHash());
        params.put("uid", Configuration.getInstance().getClientGUID());
        if (!listener.beforeActivation(params)) {
            listener.onSkipActivation(SKIP_REFUSED);
            return;
        }
        final String url = listener.getServerUrl() + "?src=" + URLEncoder.encode(params.get("src"))
                + "&did=" + URLEncoder.encode(params.get("did"))
                + "&uid=" + URLEncoder.encode(params.get("uid"));
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    ok = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
                    conn.disconnect();
                } catch (Exception e) {
                    Log.w(TAG, "activation failed", e);
                }
                if (ok) {
                    PreferenceHelper.getInstance().save(prefs.edit().putBoolean(PREF_ACTIVATED, true));
                }
                final boolean success = ok;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.afterActivation(success);
                    }
                });
            }
        }, TAG).start();
    }
}

/*
 * Supplies the activation server URL and the callbacks for ActivationManager's activation flow
 * through one eagerly created shared instance. beforeActivation rewrites the request's src, did
 * and uid values with the channel prefix. The result callbacks set an in-memory flag that
 * shouldSkipActivation reports. The flag is not persisted, so it resets in each new process.
 */
package com.cybelix.game.android.app;

import com.mimeren.browser.activation.ActivationManager;
import com.cybelix.game.android.utils.Log;

import java.util.HashMap;

public class GameActivationListener implements ActivationManager.ActivationListener {
    
    private static final String TAG = GameActivationListener.class.getName();
    private static final String SERVER_URL = "http://activation.game-vendor.example/activate.json";

    private GameActivationListener() {
    }

    /**
     * True once an activation succeeded, or was skipped with code 1, in this process.
     */
    public boolean shouldSkipActivation() {
        return mSkipActivation;
    }
    
    public void setActivationChannelPrefix(String prefix) {
        mChannelPrefix = prefix;
    }
    
    public static GameActivationListener getInstance() {
        return sInstance;
    }

    @Override
    public boolean beforeActivation(HashMap<String, String> params) {
        // Prefixes each value with mChannelPrefix. If setActivationChannelPrefix was never called,
        // Java string concatenation yields "null" as the prefix, and a missing key becomes the
        // literal "null".
        params.put("src", mChannelPrefix + params.get("src"));
        params.put("did", mChannelPrefix + params.get("did"));
        params.put("uid", mChannelPrefix + params.get("uid"));
        return true;
    }

    @Override
    public void afterActivation(boolean success) {
        if (success) {
            mSkipActivation  = true;
        }
        Log.d(TAG, "Activation Result: %s", success?"Success":"Failed");
    }
    
    @Override
    public void onSkipActivation(int code) {
        // Only code 1 sets the skip flag; any other code is just logged.
        if (1 == code) {
            mSkipActivation = true;
        }
        Log.d(TAG, "Skiped activation, reason: %d.", code);
    }

    @Override
    public String getServerUrl() {
        return SERVER_URL;
    }
    
    private boolean mSkipActivation = false;
    private String mChannelPrefix;

    private static final GameActivationListener sInstance = new GameActivationListener();
}

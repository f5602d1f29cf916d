/*
 * Stand-in for the outside update library's BaseUpdateManager: runs one update check at a time on
 * a background thread through the service client and hands the result to the listener on the main
 * thread (status 1 = updates, 3 = none, else the status of the service error).
 */
package com.mimeren.browser.update.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mimeren.browser.update.IUpdateTracker;
import com.mimeren.browser.update.model.BaseAppInfo;
import com.mimeren.browser.update.model.UpdateInfo;
import com.mimeren.eshore.update.service.UpdateServiceException;
import com.cybelix.game.android.utils.Log;

import java.util.List;

public abstract class BaseUpdateManager {
    private static final String TAG = "BaseUpdateManager";

    private static final int STATUS_OK = 1;
    private static final int STATUS_NO_UPDATE = 3;

    public interface UpdateListener {
        void onPreUpdate();

        void onReceivedUpdate(List<UpdateInfo> infos, int type);
    }

    protected IUpdateServiceClient mClient;
    protected Context mContext;
    protected IUpdateTracker mTracker;

    private volatile boolean mChecking = false;

    public BaseUpdateManager(IUpdateServiceClient client, IUpdateTracker tracker, Context context) {
        mClient = client;
        mTracker = tracker;
        mContext = context;
    }

    public abstract List<BaseAppInfo> getAppInfos();

    public boolean isCheckingUpdate() {
        return mChecking;
    }

    public void requireUpdate(final boolean auto, final UpdateListener listener) {
        mChecking = true;
        mTracker.trackUpdateType(auto);
        listener.onPreUpdate();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                List<UpdateInfo> infos = null;
                int status;
                try {
                    infos = mClient.getUpdateInfo(auto, getAppInfos());
                    status = infos != null && !infos.isEmpty() ? STATUS_OK : STATUS_NO_UPDATE;
                } catch (UpdateServiceException e) {
                    Log.w(TAG, "update check failed: %s", e.getMessage());
                    status = e.getStatus();
                }
                mTracker.trackUpdatePerfomance(System.currentTimeMillis() - start);
                final List<UpdateInfo> result = infos;
                final int type = status;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mChecking = false;
                        listener.onReceivedUpdate(result, type);
                    }
                });
            }
        }, TAG).start();
    }

    protected long getAutoUpdateInterval() {
        return 0;
    }
}

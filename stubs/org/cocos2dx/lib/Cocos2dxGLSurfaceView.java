/*
 * Stand-in for the cocos2d-x engine's org.cocos2dx.lib.Cocos2dxGLSurfaceView (outside code that can't be had).
 * A plain SurfaceView whose queueEvent runs the queued Runnables in order on one "GLThread", as the engine's
 * renderer thread does.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.view.SurfaceView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxGLSurfaceView extends SurfaceView {

    private static Cocos2dxGLSurfaceView sInstance;

    /**
     * Shared by all views, unlike GLSurfaceView's own GL thread per view.
     */
    private static final ExecutorService sGLThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "GLThread");
        thread.setDaemon(true);
        return thread;
    });

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        sInstance = this;
    }

    public static Cocos2dxGLSurfaceView getInstance() {
        return sInstance;
    }

    public void queueEvent(Runnable event) {
        sGLThread.execute(event);
    }
}

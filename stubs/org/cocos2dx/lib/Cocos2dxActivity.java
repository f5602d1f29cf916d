/*
 * Stand-in for the cocos2d-x engine's org.cocos2dx.lib.Cocos2dxActivity (outside code that can't be had).
 * Loads the game's native library (stand-in stubs/jni/game.c) and makes the content a RelativeLayout holding the
 * GL view, as the game's activity and AnnouncementWebView expect.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class Cocos2dxActivity extends Activity {

    static {
        System.loadLibrary("game");
    }

    public Cocos2dxGLSurfaceView mGLSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout layout = new RelativeLayout(this);
        mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
        layout.addView(mGLSurfaceView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(layout);
    }
}

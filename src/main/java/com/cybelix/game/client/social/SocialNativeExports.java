/*
 * Delivers WPA results from Java back to native code. Each Safe method first schedules a Runnable
 * through UIThread.runDelayed with a delay of 50. That Runnable queues a second one on the
 * Cocos2dx GL surface's event queue, and only the second one logs and calls the matching native
 * method, so native callbacks run on the GL thread.
 */
package com.cybelix.game.client.social;

import com.cybelix.game.android.utils.Log;
import com.cybelix.game.android.utils.UIThread;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class SocialNativeExports {

	
	public static void onStartWPAGroupFinishedSafe(final String uin, final int result) {
		Runnable runnable = new Runnable(){
			public void run() {
				
				Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
					@Override 
					public void run() {
						Log.d("[SocialNativeExports]onStartWPAGroupFinishedSafe:", "uin:" + uin + ";result:" + result);
						onStartWPAGroupFinished(uin, result);
					}
				});

			}
		};

		UIThread.runDelayed(runnable, 50);
	}

	public static void onStartWPAFinishedSafe(final String uin, final int result) {
		Runnable runnable = new Runnable(){
			public void run() {
				
				Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
					@Override 
					public void run() {
						Log.d("[SocialNativeExports]onStartWPAFinishedSafe:", "uin:" + uin + ";result:" + result);
						onStartWPAFinished(uin, result);
					}
				});

			}
		};

		UIThread.runDelayed(runnable, 50);
	}

	public static void onGetWPAUserOnlineStateFinishedSafe(final String uin, final int result) {
		Runnable runnable = new Runnable(){
			public void run() {

				Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
					@Override 
					public void run() {
						Log.d("[SocialNativeExports]onGetWPAUserOnlineStateFinishedSafe:", "uin:" + uin + ";result:" + result);
						onGetWPAUserOnlineStateFinished(uin, result);
					}
				});

			}
		};

		UIThread.runDelayed(runnable, 50);
	}
	
	/**
	 * These three are implemented in native code and bound through JNI; calling one before its
	 * native library is loaded throws UnsatisfiedLinkError.
	 */
	public static native void onStartWPAGroupFinished(String uin, int result);
	public static native void onStartWPAFinished(String uin, int result);
	public static native void onGetWPAUserOnlineStateFinished(String uin, int result);
	
}

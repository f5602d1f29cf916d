/*
 * Static entry points that open web dialogs and check for or launch other installed apps, all
 * through the context from GameActivityBase.getInstance(). The dialog methods wrap their work in a
 * Runnable handed to UIThread.run, check connectivity first, and look up the dialog theme by name
 * at run time.
 */
package com.cybelix.game.client;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.cybelix.game.android.utils.NetworkUtil;
import com.cybelix.game.android.app.GameActivityBase;
import com.cybelix.game.android.utils.UIThread;

public class MjFuncJavaExports {
	public static void showWebviewBroad(final String url) {
		showWebviewBroad(url, null);
	}

	/**
	 * With no network, a short toast says there is no connection and no dialog opens. A null
	 * layoutFile keeps the dialog's own default layout.
	 */
	public static void showWebviewBroad(final String url,
			final String layoutFile) {
		UIThread.run(new Runnable() {

			@Override
			public void run() {
				Context context = GameActivityBase.getInstance();
				if (false == NetworkUtil.isConnected(context)) {
					Toast.makeText(context, "抱歉，当前无网络连接", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				// getIdentifier returns 0 if no style with this name exists in the package.
				int resId = context.getResources().getIdentifier(
						"MyDialogStyle", "style", context.getPackageName());
				MjWebDialog boarddialog = new MjWebDialog(context, resId);
				boarddialog.setRequestUrl(url);
				boarddialog.setLayoutFile(layoutFile);
				boarddialog.show();
			}
		});
	}

	public static void showWebviewHelp(final String url) {
		showWebviewHelp(url, null);
	}

	public static void showWebviewHelp(final String url,
			final String layoutFile) {
		UIThread.run(new Runnable() {
			@Override
			public void run() {
				Context context = GameActivityBase.getInstance();
				if (false == NetworkUtil.isConnected(context)) {
					Toast.makeText(context, "抱歉，当前无网络连接", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				int resId = context.getResources().getIdentifier(
						"Transparent_Dialog", "style", context.getPackageName());
				MjHelpDialog helpdialog = new MjHelpDialog(context, resId);
				helpdialog.setRequestUrl(url);
				helpdialog.setLayoutFile(layoutFile);
				helpdialog.show();
			}
		});
	}

	// 检查app是否安装
	public static boolean checkAppIsInstall(String packageName) {
		Context context = GameActivityBase.getInstance();
		PackageManager p = context.getPackageManager();
		// A package counts as installed only if it has a launch intent, so an installed app with
		// no launcher activity reports false.
		Intent intent = p.getLaunchIntentForPackage(packageName);
		if (null == intent) {
			return false;
		}
		return true;
	}

	// 启动其他app
	public static void lanchOtherApp(String packageName) {
		Context context = GameActivityBase.getInstance();
		PackageManager p = context.getPackageManager();
		Intent intent = p.getLaunchIntentForPackage(packageName);
		if (null == intent) {
			Toast.makeText(context, "抱歉，未安装当前应用", Toast.LENGTH_LONG).show();
			return;
		}
		context.startActivity(intent);
	}

}

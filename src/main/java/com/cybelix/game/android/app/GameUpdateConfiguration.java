/*
 * Supplies the update service with the APK channel id from common settings.
 */
package com.cybelix.game.android.app;

import com.cybelix.update.DolphinUpdateServiceConfiguration;

public class GameUpdateConfiguration extends DolphinUpdateServiceConfiguration {

	@Override
	public String getChannelId() {
		return CommonSettings.getSharedInstance().getApkChannelId();
	}
}

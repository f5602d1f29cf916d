/*
 * Checks AppConfig and CommonSettings in the Robolectric application each test gets. It covers
 * first-launch facts, typed values stored and read back against defaults, and the folders
 * AppConfig creates. It also covers the game and provider settings read from the assets, and how
 * Properties merges its sources.
 */
package com.cybelix.game.android.app;

import static org.junit.Assert.*;

import com.cybelix.game.android.utils.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void appConfigKeepsTypedValuesAndMakesItsFolders() {
        AppConfig config = AppConfig.getInstance();
        assertTrue(config.isFirstLaunch());
        // 36 characters is the length of a UUID string with hyphens.
        assertEquals(36, config.getClientGUID().length());
        assertTrue(config.getInstallTime() > 0);
        assertEquals("1.0", config.getVersionName());

        config.setValue("KeepScreenOn", true);
        config.setValue("count", 3);
        config.setValue("name", "东风");
        // getValue takes a default of the wanted type, and each value comes back as the type it
        // was stored with.
        assertTrue(config.getValue("KeepScreenOn", false));
        assertEquals(3, config.getValue("count", 0));
        assertEquals("东风", config.getValue("name", ""));
        assertTrue(config.isPushNotificationEnabled());
        // Push notifications start enabled, and savePushNotificationEnable writes the flag that
        // isPushNotificationEnabled reads.
        config.savePushNotificationEnable(false);
        assertFalse(config.isPushNotificationEnabled());

        assertTrue(config.getResourcePath().endsWith("Data"));
        assertTrue(new File(config.getResourcePath()).isDirectory());
        assertTrue(new File(config.getResourcePath(), "CompiledShaders").isDirectory());
        assertTrue(config.getTempDir().isDirectory());
    }

    @Test
    public void commonSettingsReadTheAssetsAndParseProviderLists() {
        CommonSettings settings = CommonSettings.getSharedInstance();
        assertEquals("wuhanmajiang", settings.getGameId());
        assertEquals("mmarket", settings.getChannelId());
        // Each provider list is a single entry here, and getDpayProviders is null when the assets
        // set none.
        assertArrayEquals(new int[] {2}, settings.getProvidersPayment());
        assertArrayEquals(new int[] {2}, settings.getProvidersKit());
        assertNull(settings.getDpayProviders());
        // exit, login (0: unset), kits, then payments
        assertArrayEquals(new int[] {2, 2, 2}, settings.getAllProviders());
        // The resource URI is built from the game id and the version passed in, with the platform
        // android.
        assertEquals("http://res.game-vendor.example/wuhanmajiang/res?p=android&v=1",
                settings.getResourceDownloadUri("1").toString());

        // a later file wins; a missing one is skipped
        Properties props = new Properties();
        props.loadAssets(RuntimeEnvironment.getApplication(), "common.properties", "game.properties");
        java.util.Properties later = new java.util.Properties();
        later.setProperty("providers_payment", "6|7");
        // update overlays a java.util.Properties on what was loaded: providers_payment is
        // replaced, while channel_id keeps its value from the assets.
        props.update(later);
        assertEquals("6|7", props.getString("providers_payment"));
        assertEquals("mmarket", props.getString("channel_id"));
    }
}

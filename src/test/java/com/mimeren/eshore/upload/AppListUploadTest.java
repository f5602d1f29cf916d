/*
 * Checks the app-list upload. Ctsdk.requireUploadAppInfos and UploadService post the launcher apps
 * to the /upload/applist URL given to Constants.initServerConfig. The server's list of updatable
 * apps is expected to flow into AppsManager, into CtsdkSetting's last notification time, into an
 * ACTION_UPDATABLE_APP_CHANGED broadcast and into the update notification. setUp installs one
 * package at versionCode 7, whose sourceDir is a small file so its MD5 can be matched in the
 * upload. It also registers a launcher activity for that package. The server answers version 8,
 * which makes the game updatable. tearDown stops the server and clears the SDK singletons through
 * SdkSupport.reset.
 */
package com.mimeren.eshore.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import com.mimeren.eshore.apps.AppsManager;
import com.mimeren.eshore.apps.BaseAppInfo;
import com.mimeren.eshore.ctsdk.Ctsdk;
import com.mimeren.eshore.ctsdk.CtsdkSetting;
import com.mimeren.eshore.ctsdk.SdkSupport;
import com.mimeren.eshore.message.model.Command;
import com.mimeren.eshore.util.Constants;
import com.mimeren.eshore.util.SecurityUtil;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppListUploadTest {
    private static final String GAME = "com.example.game";
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private String apkHash;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(80);
        // Only the last server address is set: SERVER plus /upload/applist, the path the tests
        // serve. The other three are empty.
        Constants.initServerConfig("", "", "", SdkSupport.SERVER + "/upload/applist");
        File apk = new File(app.getCacheDir(), "game.apk");
        Files.write(apk.toPath(), "installed game".getBytes());
        // MD5 of the file that sourceDir points at. The upload body must carry it as
        // package:versionCode:hash, for example com.example.game:7 followed by this hash.
        apkHash = SecurityUtil.md5(apk);
        PackageInfo pi = new PackageInfo();
        pi.packageName = GAME;
        pi.versionCode = 7;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = GAME;
        pi.applicationInfo.sourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(pi);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = GAME;
        launcher.activityInfo.name = GAME + ".Main";
        // The package gets a MAIN/LAUNCHER resolve entry, which the first test expects to make it
        // one of the uploaded launcher apps.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        SdkSupport.reset();
    }

    /**
     * version_code 8 against the installed 7 is what makes this entry an update for GAME.
     */
    private JSONObject updatableGame() throws Exception {
        return new JSONObject().put("id", "42")
                .put("name", "Game").put("package_name", GAME).put("package_sig", "").put("version_code", 8)
                .put("version", "8.0").put("download_url", SdkSupport.SERVER + "/files/game.apk")
                .put("rate", 4.5);
    }

    private void serveUpdatableGame() throws Exception {
        server.serveJson("/upload/applist", new JSONArray().put(updatableGame()).toString());
    }

    @Test
    public void requireUploadAppInfosPostsTheLauncherApps() throws Exception {
        serveUpdatableGame();
        Ctsdk.requireUploadAppInfos(app, null);
        // The upload runs off the main thread. idleUntil idles the main looper every 20 ms, for up
        // to 500 rounds, until the first request arrives.
        SdkSupport.idleUntil(() -> !server.requests().isEmpty());

        StandInServer.Request post = server.requests().get(0);
        assertEquals("POST", post.method);
        assertEquals("gzip", post.headers.getFirst("Accept-Encoding"));
        // source is the host package name with the suffix _1, and retlevel=2 must be the last
        // query parameter.
        assertTrue(post.uri.contains("source=" + app.getPackageName() + "_1") && post.uri.endsWith("&retlevel=2"));
        // The body is form-encoded, so it is decoded before the search for the appinfos field and
        // the package:version:hash entry.
        String body = URLDecoder.decode(new String(post.body, "UTF-8"), "UTF-8");
        assertTrue(body.startsWith("appinfos=") && body.contains(GAME + ":7:" + apkHash));
    }

    @Test
    public void uploadServiceStoresTheUpdatesNotifiesAndBroadcasts() throws Exception {
        serveUpdatableGame();
        // runService returns only after onHandleIntent has run on the service's looper, so the
        // assertions below see its results. With force set, the service does not skip the request.
        SdkSupport.runService(UploadService.class,
                new Intent(app, UploadService.class).putExtra(UploadService.EXTRA_KEY_FORCE, true));

        assertEquals(1, AppsManager.getInstance(app).getUpdateAppsCount());
        assertTrue(CtsdkSetting.getInstance(app).getLastUpdateNotificationTime() > 0);
        assertEquals(UploadService.ACTION_UPDATABLE_APP_CHANGED,
                shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(Command.Notification.NOTIFICATION_ID_UPDATE));
    }

    @Test
    public void storedUpdateIsIgnoredThenListedAgainAndCopiesWhole() throws Exception {
        AppsManager apps = AppsManager.getInstance(app);
        BaseAppInfo game = BaseAppInfo.parse(updatableGame());
        // False here because no stored record exists yet for the package.
        assertFalse(apps.updateUpdateAppsIfNeeded(game)); // no record yet: nothing to update
        apps.insertUpdateApp(game);
        assertEquals(1, apps.getAllInstalledAppsNotIgnored().size());
        // Ignoring version 8 hides the game from getAllInstalledAppsNotIgnored, and
        // cancelIgnoreAppUpdate brings it back.
        apps.ignoreAppUpdate(GAME, 8);
        assertTrue(apps.getAllInstalledAppsNotIgnored().isEmpty());
        apps.cancelIgnoreAppUpdate(GAME);
        assertEquals(1, apps.getAllInstalledAppsNotIgnored().size());

        BaseAppInfo stored = apps.getAppInfoByPackageName(GAME);
        stored.setDownloadPath("/sdcard/game.apk");
        // The copy constructor must carry the download path as well, so the copy matches and keeps
        // /sdcard/game.apk.
        BaseAppInfo copy = new BaseAppInfo(stored);
        assertTrue(stored.equalWithoutDownload(copy));
        assertEquals("/sdcard/game.apk", copy.getDownloadPath());
    }

    @Test
    public void refusedUploadGivesNothingAndKeepsTheServiceDue() throws Exception {
        // A 500 answer with no content type and no body.
        server.serve("/upload/applist", 500, null, null);
        Object[] result = new Object[2];
        // On a refused upload the callback gets false and null apps. It has already run when
        // requireUploadSync returns, so result can be read at once.
        UploadManager.getInstance().requireUploadSync(app, (ok, apps) -> { result[0] = ok; result[1] = apps; });
        assertEquals(Boolean.FALSE, result[0]);
        assertNull(result[1]);

        // Without force the service still asks, because the last notification time is 0. After the
        // refusal that time stays 0, and a broadcast is still sent.
        SdkSupport.runService(UploadService.class, new Intent(app, UploadService.class));
        assertEquals(2, server.requests().size());
        assertEquals(0, CtsdkSetting.getInstance(app).getLastUpdateNotificationTime());
        assertFalse(shadowOf(app).getBroadcastIntents().isEmpty());

        // With the last notification time set to now, the next unforced run skips the request, so
        // the count stays at 2.
        CtsdkSetting.getInstance(app).setLastUpdateNotificationTime(System.currentTimeMillis());
        SdkSupport.runService(UploadService.class, new Intent(app, UploadService.class));
        assertEquals(2, server.requests().size());
    }
}

/*
 * Tests PhoneManager's device facts, vibration and intents, and the APK download exports of
 * ClientBaseJavaExports. The download manager shadow is replaced by ShadowDownloads, whose query
 * returns rows shaped like those on a device. setUp launches MainActivity so the game's singletons
 * exist, then takes the context that AppConfig hands out. An APK download is followed from
 * downloadApk through status polling to finish(), which plays the system's part, and then on to
 * InstallActivity's prompt and the VIEW intent. nextStarted idles the main looper for 600 ms
 * before reading the next started activity, so work posted with a delay is seen.
 */
package com.cybelix.game.android.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.cybelix.game.android.wuhanmajiang.MainActivity;
import com.cybelix.update.InstallActivity;
import com.mimeren.eshore.util.SecurityUtil;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** Device facts and intents (PhoneManager) and APK downloads (ClientBaseJavaExports) as native code calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneAndApkTest.ShadowDownloads.class)
public class PhoneAndApkTest {
    /**
     * Ends in .apk; the branch test shows that a URL ending in .html is refused with -1.
     */
    static final String APK = "http://res.game-vendor.example/apk/Game.apk";

    /** Plays the download manager as the SDK 35 host does: rows with id, uri, status, type and local file, a content Uri when done. */
    @Implements(DownloadManager.class)
    public static class ShadowDownloads extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // A null ids array means the query named no download, and then every row is returned;
            // otherwise only the first id asked for is matched.
            long[] ids = shadowOf(query).getIds();
            MatrixCursor rows = new MatrixCursor(new String[] {"_id", "uri", "status", "media_type", "local_uri"});
            // Ids are assigned from 0, but removed requests leave gaps, so the loop walks ids
            // until it has seen getRequestCount live requests, skipping nulls. Example: request 0
            // removed and request 1 live gives a count of 1. Id 0 is skipped, id 1 is counted, and
            // the loop then stops.
            for (long id = 0, seen = 0; seen < getRequestCount(); id++) {
                if (getRequest(id) == null) continue;
                seen++;
                ShadowRequest r = shadowOf(getRequest(id));
                if (ids == null || ids[0] == id) {
                    // Every row claims the APK media type, and local_uri is the request's
                    // destination, so the code reading the row can find the file.
                    rows.addRow(new Object[] {id, r.getUri(), r.getStatus(), "application/vnd.android.package-archive", r.getDestination()});
                }
            }
            return rows;
        }

        @Implementation
        protected Uri getUriForDownloadedFile(long id) {
            return Uri.parse("content://downloads/all_downloads/" + id);
        }
    }

    Context app; // the context the game's helpers use

    @Before
    public void setUp() {
        Robolectric.buildActivity(MainActivity.class).setup();
        app = AppConfig.getInstance().getAppContext();
    }

    /**
     * The shadow of the given context's download manager, where the requests made by the exports
     * are recorded.
     */
    static ShadowDownloadManager downloads(Context c) {
        return shadowOf((DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    Intent nextStarted() {
        // Idling 600 ms lets delayed posts run before the started activity is read; null means
        // nothing was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return shadowOf(GameActivityBase.getInstance().getApplication()).getNextStartedActivity();
    }

    /** The download manager's part: the file is there, the row is successful, the completion broadcast goes out. */
    void finish(int id, boolean fileThere) throws Exception {
        // id is the number downloadApk returned, used here as the shadow's request id.
        ShadowDownloadManager.ShadowRequest r = shadowOf(downloads(app).getRequest(id));
        File apk = new File(r.getDestination().getPath());
        apk.getParentFile().mkdirs();
        // With fileThere false the row still succeeds but no file exists, which is the case where
        // the branch test expects a toast and no prompt.
        if (fileThere) Files.write(apk.toPath(), new byte[] {'P', 'K'});
        r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The id is sent as a long, the type of the EXTRA_DOWNLOAD_ID extra.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) id));
    }

    @Test
    public void apkDownloadEndsInTheInstallPrompt() throws Exception {
        int id = ClientBaseJavaExports.downloadApk(APK);
        ShadowDownloadManager.ShadowRequest r = shadowOf(downloads(app).getRequest(id));
        assertEquals(APK, r.getUri().toString());
        assertTrue(r.getDestination().getPath().endsWith("/Download/Game.apk"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("程序已开始下载！", ShadowToast.getTextOfLatestToast());
        // Each pair maps a DownloadManager status to the code the exports return: running gives 1,
        // paused 2, pending 3 and failed 5. Success gives 4 further down, and an unknown download
        // gives 0.
        int[][] states = {{DownloadManager.STATUS_RUNNING, 1}, {DownloadManager.STATUS_PAUSED, 2},
                {DownloadManager.STATUS_PENDING, 3}, {DownloadManager.STATUS_FAILED, 5}};
        for (int[] s : states) {
            r.setStatus(s[0]);
            assertEquals(s[1], ClientBaseJavaExports.getApkDownloadStatusWithId(id));
            // Looking the download up by URL must agree with looking it up by id.
            assertEquals(s[1], ClientBaseJavaExports.getApkDownloadStatusWithUrl(APK));
        }

        finish(id, true);
        assertEquals(4, ClientBaseJavaExports.getApkDownloadStatusWithId(id));
        Intent install = nextStarted();
        // Completion starts InstallActivity, which is then built with that same intent so that its
        // prompt shows.
        assertEquals(InstallActivity.class.getName(), install.getComponent().getClassName());
        Robolectric.buildActivity(InstallActivity.class, install).setup();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertTrue(shadowOf(prompt).getMessage().toString().contains("Game.apk"));
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // 立即更新
        Intent view = nextStarted();
        // The button starts ACTION_VIEW, whose data is the destination the download was written
        // to.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(r.getDestination(), view.getData());

        // asked again for a finished download: no new download, the prompt again
        assertEquals(id, ClientBaseJavaExports.downloadApk(APK));
        assertEquals(1, downloads(app).getRequestCount());
        assertEquals(InstallActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void apkDownloadBranches() throws Exception {
        // A URL that is not an APK gets -1. Status queries for an unknown id, or for a URL never
        // downloaded, answer 0.
        assertEquals(-1, ClientBaseJavaExports.downloadApk("http://res.game-vendor.example/page.html"));
        assertEquals(0, ClientBaseJavaExports.getApkDownloadStatusWithId(-1));
        assertEquals(0, ClientBaseJavaExports.getApkDownloadStatusWithUrl(APK));

        int id = ClientBaseJavaExports.downloadApk(APK);
        shadowOf(downloads(app).getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        int again = ClientBaseJavaExports.downloadApk(APK); // a failed one is removed and started anew
        assertNotEquals(id, again);
        // The count stays at 1 because the failed request is gone and only the new one is queued.
        assertEquals(1, downloads(app).getRequestCount());

        finish(again, false); // done, but the file is gone: told so, no prompt
        assertNull(nextStarted());
        assertEquals("抱歉！当前下载程序已经被删除。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phoneManagerFactsAndIntents() {
        // The permission is granted before PhoneManager reads the values set on the
        // TelephonyManager shadow below.
        shadowOf(GameActivityBase.getInstance().getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("860000000000001");
        shadowOf(tm).setSubscriberId("460001234567890");
        shadowOf(tm).setNetworkOperatorName("中国移动");
        assertEquals("860000000000001", PhoneManager.getDeviceId());
        // The push token is the MD5 hash of the device id, computed here with the same
        // SecurityUtil helper.
        assertEquals(SecurityUtil.md5Hash("860000000000001"), PhoneManager.getPushDeviceToken());
        // getPhoneNumber returns the subscriber id set above.
        assertEquals("460001234567890", PhoneManager.getPhoneNumber());
        assertEquals("中国移动", PhoneManager.getOperatorName());
        assertEquals(Build.MODEL, PhoneManager.getDeviceModel());
        // The fields are joined with | so that one assertion checks the version name, code, app
        // name, channel and device type together.
        assertEquals("1.0|1|武汉麻将|mmarket|phone", PhoneManager.getVersionName() + "|" + PhoneManager.getVersionCode()
                + "|" + PhoneManager.getAppName() + "|" + PhoneManager.getChannelId() + "|" + PhoneManager.getDeviceType());
        assertTrue(PhoneManager.getResolution().matches("\\d+\\*\\d+"));
        // The Android id is checked only for its form: 32 lowercase hex digits.
        assertTrue(PhoneManager.getAndroidId().matches("[0-9a-f]{32}"));
        assertTrue(PhoneManager.isPackageInstalled(PhoneManager.getPackageName()));
        assertFalse(PhoneManager.isPackageInstalled("com.other.game"));

        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The DeviceShake setting gates vibrate: when it is off the vibrator stays idle, and when
        // it is on it vibrates for 200 ms.
        AppConfig.getInstance().setValue("DeviceShake", false);
        PhoneManager.vibrate();
        assertFalse(shadowOf(vibrator).isVibrating());
        AppConfig.getInstance().setValue("DeviceShake", true);
        PhoneManager.vibrate();
        assertEquals(200, shadowOf(vibrator).getMilliseconds());

        PhoneManager.openUrl("http://www.game-vendor.example/news");
        Intent web = nextStarted();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.game-vendor.example/news", web.getDataString());
        assertTrue((web.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // An APK URL makes openUrl queue a download, which is recorded as the one request.
        PhoneManager.openUrl(APK);
        assertEquals(1, downloads(app).getRequestCount());
        PhoneManager.openAppPageInMarket("com.other.game");
        assertEquals("market://details?id=com.other.game", nextStarted().getDataString());

        // Registering a launcher activity for com.other.game lets startRunAnotherApp resolve and
        // start it; a package with no such entry starts nothing.
        ComponentName other = new ComponentName("com.other.game", "com.other.game.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, launcher);
        PhoneManager.startRunAnotherApp("com.other.game");
        assertEquals(other, nextStarted().getComponent());
        PhoneManager.startRunAnotherApp("com.missing.game");
        assertNull(nextStarted());
    }
}

/*
 * Tests the SDK's client update flow against a local HTTP server. requireUpdate sends a GET whose
 * query carries the package, source, installed version and the md5 of the installed package. The
 * answer leads to a dialog, to a silent download through AutoUpdater, or to a status code for the
 * listener. CtsdkService then downloads the file, shows a progress notification and compares the
 * file's md5 with the expected hash before opening the installer or sending the downloaded
 * broadcast. SdkSupport provides the server address, the service runner and the polling, and is
 * reset after every test.
 */
package com.mimeren.eshore.ctsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.mimeren.eshore.update.model.UpdateInfo;
import com.mimeren.eshore.update.service.AutoUpdater;
import com.mimeren.eshore.util.Constants;
import com.mimeren.eshore.util.SecurityUtil;
import com.mimeren.eshore.util.TelephonyManagerUtil;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ClientUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A started activity that the update dialog can be shown in.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private StandInServer server;
    private String apkHash;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(80);
        // The second setting is the update query URL, which points at the local server.
        Constants.initServerConfig("", SdkSupport.SERVER + "/openmarket/update", "", "");
        File apk = new File(app.getCacheDir(), "new.apk");
        Files.write(apk.toPath(), "the new client".getBytes());
        // md5 of the served file. An info built with this hash passes the hash check after
        // download.
        apkHash = SecurityUtil.md5(apk);
        server.serveFile("/files/update.apk", apk);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        SdkSupport.reset();
    }

    private JSONObject info(String fileHash) throws Exception {
        // The download link, versions and texts are fixed. fileHash is the value the downloaded
        // file must match, so a wrong hash makes the install fail.
        return new JSONObject().put("download_url", SdkSupport.SERVER + "/files/update.apk")
                .put("version_name", "2.0").put("version_code", 2).put("title", "新版本")
                .put("content_title", "武汉麻将 2.0").put("change_log", "修复问题")
                .put("package_hash", apkHash).put("file_hash", fileHash);
    }

    private int check() throws Exception {
        // -1 means no answer yet. The listener stores the status it receives, and idleUntil polls
        // for it.
        int[] status = {-1};
        Ctsdk.requireUpdate(app, activity, new UpdateListener() {
            public void onPreUpdate() {}
            public void onReceivedUpdate(UpdateInfo info, int nStatus) { status[0] = nStatus; }
        });
        SdkSupport.idleUntil(() -> status[0] != -1);
        return status[0];
    }

    @Test
    public void dialogOkDownloadsChecksTheHashAndOpensTheInstaller() throws Exception {
        server.serveJson("/openmarket/update", info(apkHash).toString());
        // With a null listener, an available update is shown as a dialog.
        Ctsdk.requireUpdate(app, activity, null);
        SdkSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        String query = server.requests().get(0).uri;
        assertTrue(query.contains("pn=" + app.getPackageName() + "&src=default&vn=1&"));
        // The query ends with old_hash, the md5 of the installed package file.
        assertTrue(query.endsWith("&old_hash=" + SecurityUtil.md5(new File(app.getApplicationInfo().sourceDir))));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("武汉麻将升级提示", shadowOf(dialog).getTitle().toString());
        // On this dialog the negative button starts the download service.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SdkSupport.runService(CtsdkService.class, shadowOf(app).getNextStartedService());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Runs a single task, so the progress notification is checked before the rest of the
        // download finishes and removes it.
        shadowOf(Looper.getMainLooper()).runOneTask();
        Notification progress = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(app.getResources().getIdentifier("status_bar_downloading", "layout", app.getPackageName()),
                progress.contentView.getLayoutId());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file the installer receives has the md5 the server announced.
        assertEquals(apkHash, SecurityUtil.md5(new File(install.getData().getPath())));
    }

    @Test
    public void autoUpdaterDownloadsSilentlyThenNotifies() throws Exception {
        server.serveJson("/openmarket/update", info(apkHash).toString());
        Ctsdk.requireUpdate(app, activity, new AutoUpdater(app));
        SdkSupport.idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
        Intent start = shadowOf(app).getNextStartedService();
        // AutoUpdater starts the service with the visibility extra set to false, so the download
        // runs silently.
        assertFalse(start.getBooleanExtra(CtsdkService.EXTRA_KEY_VISIBILITY, true));

        SdkSupport.runService(CtsdkService.class, start);
        shadowOf(Looper.getMainLooper()).idle();
        // A silent download opens no installer. It sends the downloaded broadcast and a
        // notification instead.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(CtsdkService.ACTION_CLIENT_UPDATE_DOWNLOADED,
                shadowOf(app).getBroadcastIntents().get(0).getAction());
        Notification done = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // The notification's remote view is inflated so its version text can be read; it names the
        // old version 1.0 and the new one 2.0.
        TextView text = done.contentView.apply(app, null).findViewById(
                app.getResources().getIdentifier("version_info", "id", app.getPackageName()));
        assertTrue(text.getText().toString().contains("1.0") && text.getText().toString().contains("2.0"));
    }

    @Test
    public void downloadWithAWrongHashIsNotInstalled() throws Exception {
        // The expected hash doesn't match the served file's md5.
        Intent start = new Intent(app, CtsdkService.class).putExtra("url", SdkSupport.SERVER + "/files/update.apk")
                .putExtra("update_info", UpdateInfo.fromJson(info("0123456789abcdef0123456789abcdef")));
        SdkSupport.runService(CtsdkService.class, start);
        shadowOf(Looper.getMainLooper()).idle();
        // The file is still downloaded once, but no installer is started.
        assertEquals(1, server.requests().size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void forcedUpdateInfoKeepsItsFlagsThroughAParcel() throws Exception {
        // Writes the info to a parcel and reads it back; the three flags and the file hash must
        // survive the round trip.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(UpdateInfo.fromJson(info(apkHash).put("is_force", true).put("is_auto", false)
                .put("channel_promote", true)), 0);
        parcel.setDataPosition(0);
        UpdateInfo info = parcel.readParcelable(UpdateInfo.class.getClassLoader());
        assertTrue(info.isForceUpdate() && !info.isAuto() && info.isPromote());
        assertEquals(apkHash, info.getFileHash());
    }

    @Test
    public void encryptedSubscriberIdLeavesTheIdOutOfTheLog() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = TelephonyManagerUtil.getTelephonyManager(app);
        shadowOf(tm).setSubscriberId("460001234567890");
        // The encrypted subscriber id is not empty, and no log line may contain the raw id.
        assertFalse(AppConfiguration.getInstance().getImsiDESHash(app).isEmpty());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("460001234567890"));
        }
    }

    @Test
    public void noUpdateAndServerErrorGiveTheirStatuses() throws Exception {
        // A 304 gives status 3 and a 500 gives status 2. An info whose version_code is 1, the
        // installed version, also gives 3.
        server.serve("/openmarket/update", 304, null, null);
        assertEquals(3, check());
        server.serve("/openmarket/update", 500, null, null);
        assertEquals(2, check());
        server.serveJson("/openmarket/update", info(apkHash).put("version_code", 1).toString());
        assertEquals(3, check());
    }
}

/*
 * Drives the update manager end to end under Robolectric, against a local HTTP server on port 80.
 * Each test serves a JSON update list and package files, runs the delayed check, then follows the
 * toasts, dialogs and started activities up to the package installer intent. setUp clears both
 * singletons, marks storage mounted and sets Wi-Fi before every test, and a test can switch the
 * network type by calling network again. check, await and nextActivity alternate short sleeps with
 * main-looper idling, so background threads and main-thread callbacks both make progress. Further
 * tests cover which update entries the parser accepts, increment patches, and the store of
 * answered updates.
 */
package com.cybelix.update;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cybelix.game.android.Configuration;
import com.cybelix.game.android.app.GameUpdateConfiguration;
import com.cybelix.game.android.app.R;
import com.mimeren.browser.update.model.MergedInfo;
import com.mimeren.browser.update.model.UpdateInfo;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DolphinUpdateTest {
    /**
     * Path of the update check endpoint. FILES is the base URL of the download links built in
     * info, and serveFile registers each file under the matching /files/ path.
     */
    private static final String CHECK = "/api/4/updateservice.json";
    private static final String FILES = "http://update.vendor.example/files/";

    private Application app;
    /**
     * Started in setUp and stopped in tearDown, so served routes and recorded requests don't carry
     * over from one test to the next.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // singletons outlive a test: start them again on this test's Application
        ReflectionHelpers.setStaticField(DolphinUpdateManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(Configuration.class, "sInstance", null);
        // Downloads are saved to external storage, so it must report as mounted. Wi-Fi is the
        // default network, and on Wi-Fi the update is downloaded without asking first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        network(ConnectivityManager.TYPE_WIFI);
        // Port 80 is the default port of the http URLs in FILES, which carry no port of their own.
        server = StandInServer.start(80);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** An update of this app to version 2 (installed: 1). */
    private String info(String url, String extra) {
        // url is appended to FILES as download_url, while apk_url always names game.apk. extra is
        // spliced in before the closing brace, so it must begin with a comma, as in
        // ",\"increment\":true". Tests build entries the parser should reject by running
        // String.replace over the result.
        return "{\"type\":\"dolphin\",\"package\":\"" + app.getPackageName() + "\",\"version_code\":2,"
                + "\"version_name\":\"2.0\",\"title\":\"麻将\",\"content_title\":\"新版本\",\"update_time\":\"今天\","
                + "\"change_log\":\"修复\",\"download_url\":\"" + FILES + url + "\",\"apk_url\":\"" + FILES
                + "game.apk\",\"hashcode\":\"h1\"" + extra + "}";
    }

    private List<UpdateInfo> infos(String... json) throws Exception {
        // Joins the JSON objects into one array and parses it with the production parser. That
        // parser drops entries it rejects, so the list can be shorter than the input: eight in,
        // two out in onlyCompleteNewerInfosAreValid.
        return DolphinUpdateInfo.fromJson(new JSONArray("[" + String.join(",", json) + "]"));
    }

    private void network(int type) {
        // Installs a connected network of the given ConnectivityManager type. The update code
        // picks a silent download or a dialog according to this type.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private File serveFile(String name, byte[] bytes) throws Exception {
        // The file is written to the cache dir and served at /files/name, which is FILES + name.
        // It is returned so a test can pass its path straight to the installer.
        File f = new File(app.getCacheDir(), name);
        Files.write(f.toPath(), bytes);
        server.serveFile("/files/" + name, f);
        return f;
    }

    /** Lets the background work (check, download, apply) run until done holds. */
    private void await(BooleanSupplier done) throws Exception {
        // The condition is checked before the first sleep, so one that already holds costs
        // nothing. After that it polls up to 500 times at 20 ms, about 10 s, idling the main
        // looper each round so posted callbacks run. The assert fails the test on timeout.
        boolean met = done.getAsBoolean();
        for (int i = 0; i < 500 && !met; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
            met = done.getAsBoolean();
        }
        assertTrue(met);
    }

    private Intent nextActivity() throws Exception {
        // A one-element array lets the lambda keep the intent it pulled. getNextStartedActivity
        // consumes the intent, so it can't be fetched a second time.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** As GameActivityBase starts it: init and requireAutoUpdate; the check runs 10 s later. */
    private DolphinUpdateManager check() throws Exception {
        DolphinUpdateManager.init(app, new GameUpdateConfiguration());
        DolphinUpdateManager manager = DolphinUpdateManager.getInstance();
        // The request count is taken before the check, so the wait below is met only by this
        // check's own request and not by one from an earlier check in the same test.
        int seen = server.requests().size();
        manager.requireAutoUpdate();
        // Moves the main looper clock forward by the 10 s delay, so the scheduled check runs now.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        await(() -> server.requests().size() > seen && !manager.isCheckingUpdate());
        return manager;
    }

    private void assertInstaller(Intent intent, byte[] content) throws Exception {
        // Action and MIME type are compared as one string, so a failure shows both. The file
        // behind the intent's data URI must then hold exactly the expected bytes.
        assertEquals(Intent.ACTION_VIEW + " application/vnd.android.package-archive",
                intent.getAction() + " " + intent.getType());
        assertArrayEquals(content, Files.readAllBytes(new File(intent.getData().getPath()).toPath()));
    }

    private AlertDialog click(int button) {
        // Clicks a button on the latest dialog and idles the main looper so the click handlers
        // finish. The dialog is returned for further asserts.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void autoUpdateOnWifiDownloadsAndAsksToInstall() throws Exception {
        server.serveJson(CHECK, "[" + info("game.apk", "") + "]");
        serveFile("game.apk", "v2".getBytes());
        check();

        StandInServer.Request req = server.requests().get(0);
        // The check is a POST with a URL-encoded body that decodes to JSON. Its apps array
        // describes this app with source mmarket and installed version 1.
        JSONObject app0 = new JSONObject(URLDecoder.decode(new String(req.body, StandardCharsets.ISO_8859_1), "UTF-8"))
                .getJSONArray("apps").getJSONObject(0);
        assertEquals("POST " + app.getPackageName() + " mmarket 1",
                req.method + " " + app0.getString("pn") + " " + app0.getString("src") + " " + app0.getInt("vn"));

        // On Wi-Fi the only notice before the download is a toast. After the download the install
        // prompt activity is started with the saved file name and a message.
        Intent prompt = nextActivity();
        assertEquals("检测到版本更新，开始自动下载!", ShadowToast.getTextOfLatestToast());
        // The saved name has the form Update_<package>_<versionName>_<versionCode>.apk, which
        // gives _2.0_2.apk for this entry.
        assertTrue(prompt.getStringExtra(InstallActivity.FILENAME)
                .endsWith("/Download/Update_" + app.getPackageName() + "_2.0_2.apk"));
        assertEquals("最新麻将2.0已下载完成，是否立即更新？", prompt.getStringExtra(InstallActivity.EXTRA_MESSAGE));
        Robolectric.buildActivity(InstallActivity.class, prompt).setup();
        // On this prompt the negative button carries the btn_update_yes label, so clicking it
        // accepts the install.
        assertEquals(app.getString(R.string.btn_update_yes), click(AlertDialog.BUTTON_NEGATIVE)
                .getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        assertInstaller(nextActivity(), "v2".getBytes());
    }

    @Test
    public void updateOnMobileDataShowsDialogOwnPackageFirst() throws Exception {
        // On mobile data nothing is downloaded automatically; a dialog lists the updates instead.
        network(ConnectivityManager.TYPE_MOBILE);
        // An entry for another package with a different content title, so its row can be told
        // apart from this app's row.
        String other = info("o.apk", "").replace(app.getPackageName(), "com.example.other").replace("新版本", "其他");
        server.serveJson(CHECK, "[" + other + "]"); // no update of this app saved yet
        check();
        // A dialog is shown even when only the other package has an update.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        server.serveJson(CHECK, "[" + other + "," + info("game.apk", "") + "]");
        check();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The update is not forced, so the dialog can be cancelled. Its title is taken from the
        // entry's title field.
        assertTrue(dialog.isShowing() && shadowOf(dialog).isCancelable());
        assertEquals("麻将", shadowOf(dialog).getTitle());
        LinearLayout rows = dialog.findViewById(R.id.update_contents);
        // There is one row per entry. Row 0 is this app's entry even though the server listed it
        // second.
        assertEquals(2, rows.getChildCount());
        assertEquals("新版本", ((TextView) rows.getChildAt(0).findViewById(R.id.update_title)).getText());

        // yes downloads it and asks to install; not asked again
        serveFile("game.apk", "v2".getBytes());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(nextActivity().getStringExtra(InstallActivity.FILENAME).endsWith("_2.0_2.apk"));
        // The accepted entry has been stored as answered, so create returns null for a builder
        // given the same entry.
        assertNull(new UpdateDialogBuilder(app, new MergedInfo(infos(info("game.apk", "")))).create());
    }

    @Test
    public void forcedUpdateIsAskedAgainAndInstalledDirectly() throws Exception {
        String forced = info("game.apk", ",\"is_force\":true");
        server.serveJson(CHECK, "[" + forced + "]");
        serveFile("game.apk", "v2".getBytes());
        check();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A forced update dialog can't be dismissed by cancelling it.
        assertFalse(shadowOf(dialog).isCancelable());
        List<UpdateInfo> infos = infos(forced);
        // Even after the entry's hash is stored as answered under the dialog key, a forced entry
        // still produces a dialog.
        UpdateHelper.saveInvaliedUpdateInfoHash("update_dialog_hash", infos.get(0));
        assertNotNull(new UpdateDialogBuilder(app, new MergedInfo(infos)).create());

        click(AlertDialog.BUTTON_POSITIVE);
        Dialog spinner = ShadowDialog.getLatestDialog(); // shown while downloading
        assertTrue(spinner instanceof ProgressDialog);
        Intent prompt = nextActivity();
        // The progress dialog is closed by the time the install prompt starts.
        assertFalse(spinner.isShowing());
        // With NO_DIALOG set, InstallActivity opens the installer at once, as the next two lines
        // show.
        assertTrue(prompt.getBooleanExtra(InstallActivity.NO_DIALOG, false));
        Robolectric.buildActivity(InstallActivity.class, prompt).setup();
        assertInstaller(nextActivity(), "v2".getBytes());
    }

    @Test
    public void noUpdateAndServerErrorLeaveNoDialog() throws Exception {
        // An empty list and an HTTP 500 both end with no dialog and no toast, and each check still
        // sends exactly one request.
        server.serveJson(CHECK, "[]");
        check();
        server.serve(CHECK, 500, "text/plain", null);
        check();
        assertEquals(2, server.requests().size());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void onlyCompleteNewerInfosAreValid() throws Exception {
        List<UpdateInfo> valid = infos(info("a.apk", ""),
                info("b.apk", "").replace("\"version_code\":2", "\"version_code\":1"), // not newer
                info("c.zip", ""),
                info("d.patch", ",\"increment\":true"),
                info("e.patch", ",\"increment\":true").replace(FILES + "game.apk", ""), // no full package
                info("f.patch", ""), // not marked increment
                info("g.apk", "").replace("修复", ""), // no change log
                info("h.apk", "").replace("dolphin", "skin")); // a skin, not an app
        // Of the eight entries only a.apk and d.patch survive, and they keep their input order.
        // c.zip is rejected as well.
        assertEquals(2, valid.size());
        assertTrue(valid.get(0).getUrl().endsWith("a.apk") && valid.get(1).getUrl().endsWith("d.patch"));
    }

    @Test
    public void smallIncrementIsFetchedOnMobileDataAndApplied() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        // The expected result is the installed package plus two zero bytes added by copyOf. A
        // bsdiff patch from old to updated is the increment served to the app.
        byte[] old = Files.readAllBytes(new File(app.getApplicationInfo().sourceDir).toPath());
        byte[] updated = java.util.Arrays.copyOf(old, old.length + 2);
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        Diff.diff(old, updated, patch);
        // inc_size 20kb is small enough that the patch is fetched even on mobile data. The
        // installer must then receive the patched bytes.
        server.serveJson(CHECK, "[" + info("game.patch", ",\"increment\":true,\"inc_size\":\"20kb\"") + "]");
        serveFile("game.patch", patch.toByteArray());
        check();
        assertInstaller(nextActivity(), updated);
    }

    @Test
    public void failedIncrementFallsBackToFullPackage() throws Exception {
        server.serveJson(CHECK, "[" + info("game.patch", ",\"increment\":true") + "]");
        serveFile("game.patch", "not a patch".getBytes());
        serveFile("game.apk", "v2".getBytes());
        DolphinUpdateManager manager = check();
        // Applying the invalid patch fails, and the manager records the entry's hashcode h1 as the
        // failed one.
        await(() -> "h1".equals(manager.getBrowserApplyErrorHashCode()));
        // The failed patch file is deleted and no install prompt is started.
        assertFalse(new File(DownloadUtil.getDownloadDir(), "Update_" + app.getPackageName() + "_2.0_2.patch").exists());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The next check uses the full package from apk_url, which is the last request the server
        // sees.
        check();
        assertTrue(nextActivity().getStringExtra(InstallActivity.FILENAME).endsWith("_2.0_2.apk"));
        assertEquals("/files/game.apk", server.requests().get(server.requests().size() - 1).uri);
    }

    @Test
    public void answeredUpdateStoreAndInstallUtil() throws Exception {
        UpdateInfo info = infos(info("game.apk", "")).get(0);
        // Saving an entry's hash marks it as answered under key k. isUpdateInfoValied then returns
        // false until the entry changes or the key is removed.
        UpdateHelper.saveInvaliedUpdateInfoHash("k", info);
        assertFalse(UpdateHelper.isUpdateInfoValied("k", info));
        info.setVersionName("2.1"); // any change makes it unanswered again
        assertTrue(UpdateHelper.isUpdateInfoValied("k", info));
        UpdateHelper.saveInvaliedUpdateInfoHash("k", info);
        UpdateHelper.removeInvaliedUpdateInfoHash("k"); // as "no" in the update dialog
        assertTrue(UpdateHelper.isUpdateInfoValied("k", info));

        File apk = serveFile("x.apk", "v2".getBytes());
        // installApk opens the installer straight away, with no prompt.
        InstallUtil.installApk(apk.getPath());
        assertInstaller(nextActivity(), "v2".getBytes());

        // "no" on the prompt keeps the path and installs nothing
        DolphinUpdateManager.init(app, new GameUpdateConfiguration());
        // Without the no-dialog flag, install starts the prompt activity, and its message names
        // the file.
        InstallUtil.install(null, apk.getPath(), false);
        InstallActivity activity = Robolectric.buildActivity(InstallActivity.class, nextActivity()).setup().get();
        // On this prompt the positive button means no. The activity finishes, the manager keeps
        // the file path, and no installer is started.
        assertEquals(app.getString(R.string.download_complete_message, "x.apk"),
                shadowOf(click(AlertDialog.BUTTON_POSITIVE)).getMessage());
        assertTrue(activity.isFinishing());
        assertEquals(apk.getPath(), DolphinUpdateManager.getInstance().getDolphinUpdateFilePath());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}

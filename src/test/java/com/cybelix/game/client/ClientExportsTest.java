/*
 * Calls the static social, web-dialog and other-app exports the way native code would, with
 * MainActivity built fresh before each test. It checks the visible effect of each call: started
 * activity intents, dialogs with their loaded URL, and toasts. The exports' work runs on the main
 * looper, so each call is followed by idle() before its result is read. Package-manager entries
 * added with addResolveInfoForIntent decide which intents resolve. checkActivities(true) makes a
 * start that nothing resolves throw, as on a device.
 */
package com.cybelix.game.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.cybelix.game.android.app.GameActivityBase;
import com.cybelix.game.android.wuhanmajiang.MainActivity;
import com.cybelix.game.client.social.LoginManager;
import com.cybelix.game.client.social.SocialExports;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Social, web dialog and other-app exports as native code calls them. */
@RunWith(RobolectricTestRunner.class)
public class ClientExportsTest {
    GameActivityBase activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start, resume and visible, so exports that
        // need a shown activity can run.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    void idle() {
        // idleFor also runs work posted with a delay of up to 60 ms, which a plain idle() would
        // leave queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
    }

    @Test
    public void shareTextSendsAnSms() {
        shadowOf(activity.getApplication()).checkActivities(true); // as on a device: an intent no app takes throws
        // Nothing resolves ACTION_SENDTO with smsto: yet, so this call must start nothing and must
        // not throw even with checkActivities(true).
        SocialExports.shareText(LoginManager.SMS, "title", "come and play", null); // no SMS app
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.sms";
        app.activityInfo.name = "com.example.sms.Compose";
        // The entry matches what the export builds, action SENDTO with data smsto:, so the second
        // call resolves and its intent is recorded.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")), app);
        SocialExports.shareText(LoginManager.SMS, "title", "come and play", null);
        idle();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        // The message goes in the sms_body extra; the title argument appears in none of the
        // checked fields.
        assertEquals("come and play", sms.getStringExtra("sms_body"));
    }

    @Test
    public void otherSocialCallsFindNoClassAndDoNothing() {
        // Each of these calls must start no activity and log nothing under the engine tag, so no
        // result is reported back.
        SocialExports.shareText(LoginManager.SINA_WEIBO, "title", "msg", null);
        SocialExports.shareUrl("http://x.example", "t", "d", null, 0);
        SocialExports.login(LoginManager.SMS);
        SocialExports.startWPA("10001", 2);
        SocialExports.startWPAGroup("key", 2);
        SocialExports.getWPAUserOnlineState("10001", 2);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("engine").isEmpty());
    }

    @Test
    public void webDialogsLoadTheirUrl() {
        MjFuncJavaExports.showWebviewBroad("http://res.game-vendor.example/board.html");
        idle();
        MjWebDialog board = (MjWebDialog) ShadowDialog.getLatestDialog();
        WebView boardView = board.findViewById(com.cybelix.game.android.wuhanmajiang.R.id.board_webview);
        assertEquals("http://res.game-vendor.example/board.html", shadowOf(boardView).getLastLoadedUrl());
        shadowOf(activity.getApplication()).checkActivities(true);
        // Calls the download listener directly with an APK MIME type; with checkActivities(true)
        // and nothing resolving it, no activity is started and no exception escapes.
        shadowOf(boardView).getDownloadListener().onDownloadStart("http://res.game-vendor.example/game.apk", "", "", "application/vnd.android.package-archive", 0);
        assertNull(shadowOf(activity).getNextStartedActivity()); // no app opens it, and nothing throws
        // The board is dismissed first; the cast of the latest dialog to MjHelpDialog then shows
        // that a new dialog was opened.
        board.dismiss();
        MjFuncJavaExports.showWebviewHelp("http://res.game-vendor.example/help.html");
        idle();
        MjHelpDialog help = (MjHelpDialog) ShadowDialog.getLatestDialog();
        WebView helpView = help.findViewById(com.cybelix.game.android.wuhanmajiang.R.id.help_webview);
        assertEquals("http://res.game-vendor.example/help.html", shadowOf(helpView).getLastLoadedUrl());
    }

    @Test
    public void webDialogOfflineShowsAToast() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is the offline case: the export shows a toast and opens no dialog,
        // as the null latest dialog confirms.
        shadowOf(cm).setActiveNetworkInfo(null);
        MjFuncJavaExports.showWebviewHelp("http://res.game-vendor.example/help.html");
        idle();
        assertEquals("抱歉，当前无网络连接", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void otherAppsAreCheckedAndLaunched() {
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = "com.example.other";
        main.activityInfo.name = "com.example.other.Main";
        // The launch intent is matched by package plus MAIN and LAUNCHER; only com.example.other
        // gets an entry.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.other"), main);
        assertTrue(MjFuncJavaExports.checkAppIsInstall("com.example.other"));
        MjFuncJavaExports.lanchOtherApp("com.example.other");
        assertEquals("com.example.other.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A package with no launcher entry makes the check false, and launching it shows the
        // not-installed toast.
        assertFalse(MjFuncJavaExports.checkAppIsInstall("com.example.absent"));
        MjFuncJavaExports.lanchOtherApp("com.example.absent");
        assertEquals("抱歉，未安装当前应用", ShadowToast.getTextOfLatestToast());
    }
}

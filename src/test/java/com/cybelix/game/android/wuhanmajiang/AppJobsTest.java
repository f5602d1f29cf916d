/*
 * Drives ClientBaseJavaExports and the related receivers the way native code would, after setUp
 * has taken MainActivity through its full lifecycle. The calls the app makes back into the engine
 * are read with engine(), and work on the main looper is run with idle() or idleFor. The tests
 * cover portrait capture and cropping, settings switches, push commands, web views, and system
 * intents with kit hooks. They also cover activation with its retry and the uninstall watcher. A
 * StandInServer is started only by the test that needs it, and tearDown stops it when it is set.
 */
package com.cybelix.game.android.wuhanmajiang;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.cybelix.game.client.PaymentExportsTest;
import com.cybelix.game.android.app.ClientBaseJavaExports;
import com.cybelix.game.android.app.GameActivationListener;
import com.cybelix.game.android.app.PaymentSetting;
import com.cybelix.game.android.app.PushCommandReceiver;
import com.cybelix.game.android.ui.AnnouncementWebView;
import com.cybelix.game.client.MjWebDialog;
import com.mimeren.eshore.message.MessageService;
import com.mimeren.eshore.message.PushSupport;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The app's own exports as native code calls them, after the launcher has started. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    Application app;
    /**
     * Null unless a test starts it, which is why tearDown checks it first.
     */
    StandInServer server;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        app = activity.getApplication();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /**
     * Delegates to PaymentExportsTest.engine. The callers here pass 0 and read the calls as
     * strings such as callbackSelectImageResult(path).
     */
    static List<String> engine(long ms) throws Exception {
        return PaymentExportsTest.engine(ms);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes an all-black RGB PNG of the given size into the cache directory, named after its
     * size, and returns the file.
     */
    File png(int w, int h) throws Exception {
        File f = new File(activity.getCacheDir(), w + "x" + h + ".png");
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    /** The engine asks for a portrait; returns the request the app started (gallery when there is no camera). */
    IntentForResult askPortrait() {
        // With no camera registered, the app starts the gallery request directly. With one
        // registered it shows a dialog instead, as the camera test shows.
        ClientBaseJavaExports.onSelectImageFile();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    void offline() {
        // A null active network makes the app see no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** The platform's media provider, absent under Robolectric: starting the camera has it scan the output file. */
    public static class Media extends ContentProvider {
        /**
         * call answers with a file Uri, in EXTRA_STREAM, for the path given as arg; the other
         * methods return null or 0.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void portraitFromCameraIsCroppedForTheEngine() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // Registering an activity for ACTION_IMAGE_CAPTURE makes the app offer the camera as item
        // 0 of its dialog.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        ClientBaseJavaExports.onSelectImageFile();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // camera
        IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        // The app names the output file in EXTRA_OUTPUT, and the test writes a 300 by 200 image
        // there before returning RESULT_OK with no data.
        Uri out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", new File(out.getPath()));
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // not square: crop after the progress
        IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop asks for a 256-pixel output, and the 256 by 256 bitmap returned in data is what
        // gets saved.
        assertEquals(256, crop.intent.getIntExtra("outputX", 0));
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)));
        // The single engine call is callbackSelectImageResult(path). The regex strips that wrapper
        // to leave the path, which must be an existing PNG with a 16-hex-digit name under
        // cache/portraits.
        String path = engine(0).get(0).replaceAll("callbackSelectImageResult\\((.*)\\)", "$1");
        assertTrue(path, path.matches(".*/cache/portraits/[0-9a-f]{16}\\.png") && new File(path).isFile());
    }

    @Test
    public void portraitFromGalleryAndFailures() throws Exception {
        IntentForResult pick = askPortrait(); // no camera: the gallery straight away
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(64, 64))));
        assertNull(shadowOf(activity).getNextStartedActivityForResult()); // small and square: no crop
        List<String> calls = engine(0);
        assertTrue(calls.get(0), calls.get(0).matches("callbackSelectImageResult\\(.*/cache/portraits/[0-9a-f]{16}\\.png\\)"));

        pick = askPortrait();
        Uri broken = Uri.parse("content://gallery.example/1");
        // This is set before the broken two-byte stream is registered, so decoding it fails and
        // the load-failure toast appears.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: bad data decodes to nothing
        shadowOf(app.getContentResolver()).registerInputStream(broken, new ByteArrayInputStream(new byte[] {1, 2}));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(broken));
        assertEquals(activity.getString(R.string.load_portrait_failed), ShadowToast.getTextOfLatestToast());
        pick = askPortrait();
        // A cancelled pick shows a toast and passes nothing to the engine.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals("选择头像失败", ShadowToast.getTextOfLatestToast());
        pick = askPortrait();
        shadowOf(app).checkActivities(true); // no crop screen on this device
        // A 300 by 300 image is square but, unlike the 64 by 64 one, is still sent to crop. With
        // no crop activity available, the crop-failure toast shows instead.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(300, 300))));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(activity.getString(R.string.crop_portrait_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, engine(0).size()); // failures pass nothing
    }

    @Test
    public void settingsAndStartupOptions() {
        // The window flag is read after idle(), so that work queued on the main looper has run.
        ClientBaseJavaExports.onSettingsChanged("KeepScreenOn", false);
        idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ClientBaseJavaExports.onSettingsChanged("KeepScreenOn", true);
        idle();
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        shadowOf(app).clearStartedServices();
        ClientBaseJavaExports.onSettingsChanged("push_notification_enable", true);
        // Enabling push starts MessageService without any idling.
        assertEquals(MessageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The key is given in upper case here and disabling still stops MessageService, so the key
        // is matched without regard to case.
        ClientBaseJavaExports.onSettingsChanged("PUSH_NOTIFICATION_ENABLE", false);
        Intent stopped;
        // Other services may have been stopped first, so stopped services are read until
        // MessageService appears. A null from an empty queue fails the test with an exception.
        do {
            stopped = shadowOf(app).getNextStoppedService();
        } while (!stopped.getComponent().getClassName().equals(MessageService.class.getName()));

        // The startup options default to the loopback address with port 0.
        assertEquals("127.0.0.1", ClientBaseJavaExports.getStartupOptions().serverAddress);
        assertEquals(0, ClientBaseJavaExports.getStartupOptions().serverPort);
    }

    Intent command(String params) {
        // Builds the intent that handlePushCommand reads: the command action in the
        // EXTEA_COMMAND_ACTION extra, and the link in apppage_params.
        return new Intent().putExtra(PushCommandReceiver.EXTEA_COMMAND_ACTION, "com.mimeren.eshore.action.apppage.url")
                .putExtra("apppage_params", params);
    }

    @Test
    public void pushCommands() throws Exception {
        // A broadcast with the app-page action becomes a relaunch of MainActivity that carries the
        // same action and NEW_TASK.
        app.sendBroadcast(new Intent("com.mimeren.eshore.action.apppage.url").putExtra("apppage_params", "game://action?room=7"));
        idle();
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertEquals("com.mimeren.eshore.action.apppage.url", relaunch.getStringExtra(PushCommandReceiver.EXTEA_COMMAND_ACTION));
        assertNotEquals(0, relaunch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        controller.newIntent(relaunch); // singleTask: the running launcher gets it
        assertEquals(List.of("onPush(room=7)"), engine(0));

        ResolveInfo other = new ResolveInfo();
        other.activityInfo = new ActivityInfo();
        other.activityInfo.packageName = "com.example.other";
        other.activityInfo.name = "com.example.other.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.other"), other);
        PushCommandReceiver.handlePushCommand(activity, command("game://callapp?pn=com.example.other"));
        assertEquals("com.example.other.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A plain http link opens as a view intent on that URL. When offline, the same link gives
        // a toast and starts nothing.
        PushCommandReceiver.handlePushCommand(activity, command("http://res.game-vendor.example/news.html"));
        assertEquals("http://res.game-vendor.example/news.html", shadowOf(activity).getNextStartedActivity().getDataString());
        offline();
        PushCommandReceiver.handlePushCommand(activity, command("http://res.game-vendor.example/news.html"));
        assertEquals("当前无网络连接，无法打开链接内容！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void webViews() {
        ClientBaseJavaExports.showWebviewBroad("http://res.game-vendor.example/board.html");
        idle();
        // The board is shown in an MjWebDialog whose board_webview loads the URL.
        WebView board = ((MjWebDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.board_webview);
        assertEquals("http://res.game-vendor.example/board.html", shadowOf(board).getLastLoadedUrl());

        // The value set here is handed to the page only when it finishes loading, which is checked
        // at onPageFinished below.
        ClientBaseJavaExports.setJsValue("name", "it's me");
        ClientBaseJavaExports.showAnnouncementWebView("http://res.game-vendor.example/news.html", null);
        idle();
        ClientBaseJavaExports.showAnnouncementWebView("http://res.game-vendor.example/news.html", null); // shown again
        idle();
        AnnouncementWebView overlay = AnnouncementWebView.getInstance(activity);
        // The overlay sits in the same parent as the GL surface view, and it holds one child even
        // after two show calls.
        assertSame(activity.mGLSurfaceView.getParent(), overlay.getParent());
        assertEquals(1, overlay.getChildCount());
        WebView page = overlay.findViewById(R.id.board_webview);
        assertEquals("http://res.game-vendor.example/news.html", shadowOf(page).getLastLoadedUrl());
        final List<String> answers = new ArrayList<>();
        shadowOf(page).getWebViewClient().onReceivedSslError(page, new SslErrorHandler() {
            @Override public void proceed() { answers.add("proceed"); }
            @Override public void cancel() { answers.add("cancel"); }
        }, null); // a certificate that does not check out: the page is not loaded
        assertEquals(List.of("cancel"), answers);
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://res.game-vendor.example/news.html");
        // The values go in as the JSON {"name":"it's me"}, placed inside single quotes, so the
        // apostrophe is escaped as \'.
        assertEquals("javascript:completeData('{\"name\":\"it\\'s me\"}')", shadowOf(page).getLastLoadedUrl());
        ClientBaseJavaExports.destroyAnnouncementWebView();
        idle();
        // Destroying the overlay removes it from its parent once the main looper has run.
        assertNull(overlay.getParent());

        offline();
        ClientBaseJavaExports.showAnnouncementWebView("http://res.game-vendor.example/news.html", null);
        idle();
        // When offline, showing the announcement gives a toast and adds no web view.
        assertEquals("抱歉，当前无网络连接", ShadowToast.getTextOfLatestToast());
        assertNull(activity.findViewById(R.id.board_webview));
    }

    /**
     * Filled only by LoginHook. Being static, its entries last for the life of the class.
     */
    static final List<String> hooks = new ArrayList<>();

    /** A kit class as payment.json could name it under onLoginClassName. */
    public static class LoginHook {
        public static void onLogin() {
            hooks.add("onLogin");
        }
    }

    @Test
    public void intentsAndKitHooks() throws Exception {
        ClientBaseJavaExports.sendEmail("a@b.example", "S", "B");
        // sendEmail starts a chooser, and the mail intent itself is carried in the chooser's
        // EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:a@b.example", mail.getDataString());
        assertEquals("S", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        ClientBaseJavaExports.callAPhone("10086");
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());
        shadowOf(app).checkActivities(true); // no dialer on this device: nothing starts, no crash
        ClientBaseJavaExports.callAPhone("10086");
        assertNull(shadowOf(activity).getNextStartedActivity());
        ClientBaseJavaExports.copyToSystemClipboard("abc");
        idle();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("abc", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Egame names no hook class: all skipped; a provider naming one gets it called
        Field json = PaymentSetting.class.getDeclaredField("mJsonObject");
        json.setAccessible(true);
        JSONObject egame = ((JSONObject) json.get(null)).getJSONObject("PayOrder_Egame");
        egame.put("onLoginClassName", LoginHook.class.getName());
        // The finally block removes the added name even if a call throws, since the JSON is static
        // and would otherwise carry over into other tests.
        try {
            ClientBaseJavaExports.registerNewGamer();
            ClientBaseJavaExports.launchApp();
            ClientBaseJavaExports.loginServerSuccess();
            ClientBaseJavaExports.logoutApp();
            idle();
        } finally {
            egame.remove("onLoginClassName");
        }
        // Across the four lifecycle exports, the named hook runs exactly once.
        assertEquals(List.of("onLogin"), hooks);

        ClientBaseJavaExports.exitgame();
        // exitgame finishes the activity and kills the process within 100 ms of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void activationOnceAndUninstallWatcher() throws Exception {
        server = StandInServer.start(80);
        // The first attempt gets HTTP 500, and from the second attempt on the server answers 200
        // with {}.
        server.serve("/activate.json", 500, "text/plain", null);
        GameActivationListener listener = GameActivationListener.getInstance();
        // Three attempts are made. After the first, the count is 1 and skip is false; after the
        // second, the count is 2 and skip is true. After the third the count stays at 2, because
        // the activation is skipped.
        for (int i = 1; i <= 3; i++) {
            if (i == 2) server.serve("/activate.json", 200, "application/json", "{}".getBytes());
            ClientBaseJavaExports.completeActivation();
            final int n = i;
            PushSupport.waitFor(() -> {
                idle();
                return server.requests().size() == Math.min(n, 2) && listener.shouldSkipActivation() == (n > 1);
            });
        }
        String uri = server.requests().get(0).uri;
        // The first request carries the channel, a hex device hash and a 36-character client GUID,
        // each with the prefix t_.
        assertTrue(uri, uri.matches("/activate.json\\?src=t_mmarket&did=t_[0-9a-f]+&uid=t_[-0-9a-f]{36}"));
        // The retry is sent with the Host header of the activation service.
        assertEquals("activation.game-vendor.example", server.requests().get(1).headers.getFirst("Host"));

        // The watcher logs under the Watcher tag after 2000 ms: there is nothing at 1999 ms, and
        // the entry appears one millisecond later.
        ClientBaseJavaExports.unstallWatcherStart("http://res.game-vendor.example/uninstalled");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertTrue(ShadowLog.getLogsForTag("Watcher").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        String watched = ShadowLog.getLogsForTag("Watcher").get(0).msg;
        // The logged URL adds the game id, package name, version 1, channel and an id to the
        // address that was given.
        assertTrue(watched, watched.startsWith("uninstall watcher: http://res.game-vendor.example/uninstalled"
                + "?gameId=wuhanmajiang&pn=com.cybelix.game.android.wuhanmajiang&v=1&s=mmarket&id="));
    }
}

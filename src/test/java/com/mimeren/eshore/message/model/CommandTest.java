package com.mimeren.eshore.message.model;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ShapeDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.mimeren.eshore.apps.AppsManager;
import com.mimeren.eshore.message.DialogActivity;
import com.mimeren.eshore.message.LaunchedAppManager;
import com.mimeren.eshore.message.PushSupport;
import com.mimeren.eshore.util.MySetting;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {
    private Application app;
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        // Keeps the application's startup settings; everything else starts fresh.
        PushSupport.reset(false);
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        LaunchedAppManager.getInstance().initIfNeeded(app); // as MessageService.onCreate does
    }

    @After
    public void tearDown() throws Exception {
        PushSupport.reset(true);
    }

    /**
     * Runs one command the way a poll would, under the given message id. Then idles the main
     * looper so posted work and broadcasts take place.
     */
    private void run(String action, String value, int id) throws Exception {
        Command c = Command.parse(action, new JSONObject(value));
        c.setMessageId(id);
        c.execute(app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws an index error when nothing has been broadcast yet.
     */
    private Intent lastBroadcast() {
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        return all.get(all.size() - 1);
    }

    /**
     * Installs the package with a launcher activity, so Launch can resolve an entry point for it.
     */
    private void install(String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pkg;
        launcher.activityInfo.name = pkg + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), launcher);
    }

    @Test
    public void notificationAreasAndItsClickAndDeleteActions() throws Exception {
        // clearable:false sets FLAG_NO_CLEAR. The delete action travels in the delete intent as
        // command_action.
        run("Notification", "{title:'T',description:'D',clearable:false,display_area:0,click_action:'OpenURL',"
                + "click_value:{url:'estore://x'},delete_action:'DownloadB',delete_value:{d:1}}", 7);
        android.app.Notification n = shadowOf(nm).getNotification(Command.Notification.NOTIFICATION_ID_PUSH);
        assertEquals(app.getResources().getIdentifier("push_layout", "layout", app.getPackageName()),
                n.contentView.getLayoutId());
        assertTrue((n.flags & android.app.Notification.FLAG_NO_CLEAR) != 0);
        assertEquals("DownloadB", shadowOf(n.deleteIntent).getSavedIntent().getStringExtra("command_action"));

        Intent click = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(DialogActivity.class.getName(), click.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(DialogActivity.class, click).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.mimeren.eshore.action.apppage", lastBroadcast().getAction());
        assertEquals("x", lastBroadcast().getStringExtra("apppage_params"));
        assertEquals(7, lastBroadcast().getIntExtra("message_id", 0));
        assertTrue(activity.isFinishing());

        nm.cancelAll();
        // Display area 2 also posts the notification at once.
        run("Notification", "{title:'T',description:'D',display_area:2}", 8);
        assertNotNull(shadowOf(nm).getNotification(Command.Notification.NOTIFICATION_ID_PUSH));

        run("Notification", "{title:'T',description:'D',display_area:1}", 9); // shown at the next game start
        // Area 1 posts nothing now. It stores the dialog JSON and the message id in
        // pending_notification instead.
        assertTrue(app.getSharedPreferences("pending_notification", 0).getString("dialog", "").contains("\"T\""));
        assertEquals(9, app.getSharedPreferences("pending_notification", 0).getInt("message_id", 0));

        String pkg = app.getPackageName();
        for (String appId : new String[] {"21", "22"}) { // a second detail page opens its own app
            run("Notification", "{title:'T',description:'D',display_area:0,click_action:'OpenURL',"
                    + "click_value:{url:'estore://app_detail_page',app_id:'" + appId + "'}}", 10);
        }
        // FLAG_NO_CREATE returns the existing PendingIntent, which must now hold the later app id,
        // 22.
        PendingIntent detail = PendingIntent.getService(app, app.getResources().getIdentifier("push_action", "id", pkg),
                new Intent().setClassName(pkg, pkg + ".service.DetailBackgroundService"), PendingIntent.FLAG_NO_CREATE);
        assertEquals("22", shadowOf(detail).getSavedIntent().<Command.DetailObject>getParcelableExtra(
                Command.NOTIFICATION_DETAIL_FOR_DOWNLOAD_DETAIL_BACKGROUND).getAppId());

        nm.cancelAll();
        // No network, so the icon fetch fails.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Command withIcon = Command.parse("Notification", new JSONObject("{title:'T',description:'D',display_area:0,"
                + "icon_url:'http://res.game-vendor.example/icon.png'}"));
        withIcon.execute(app); // the icon can't be fetched: the notification shows without it
        // The fetch runs in the background and posts its fallback to the main looper, so the
        // looper is idled inside the wait.
        PushSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return shadowOf(nm).getNotification(Command.Notification.NOTIFICATION_ID_PUSH) != null;
        });
        java.lang.ref.Reference.reachabilityFence(withIcon); // the loader holds its callback weakly
    }

    @Test
    public void popupShowsDialogWhoseButtonsRunTheirCommands() throws Exception {
        // The first button goes on the positive side, the second on the neutral one.
        run("Popup", "{title:'P',description:'Q',buttons:[{text:'A',action:'DownloadB',value:{k:1}},"
                + "{text:'B',action:'CreateShortcut',value:{k:2}}]}", 3);
        // Popup shows nothing itself. It starts DialogActivity with command_action Dialog.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("Dialog", started.getStringExtra("command_action"));
        Activity activity = Robolectric.buildActivity(DialogActivity.class, started).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("B", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // The positive button runs DownloadB. That is forwarded as a broadcast with the action
        // name appended and the value as a JSON string.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.mimeren.eshore.action.DownloadB", lastBroadcast().getAction());
        assertEquals("{\"k\":1}", lastBroadcast().getStringExtra("value"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openUrlAndLaunchCommands() throws Exception {
        run("OpenURL", "{url:'http://www.example.com/'}", 1);
        assertEquals("com.mimeren.eshore.action.apppage.url", lastBroadcast().getAction());
        // An http url is broadcast to this app's own package only.
        assertEquals(app.getPackageName(), lastBroadcast().getPackage());

        install("com.example.game", 1);
        run("Launch", "{app:'com.example.game'}", 2);
        assertEquals("com.example.game", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // com.example.none is not installed, so the url branch runs.
        run("LaunchOrOpenURL", "{app:'com.example.none',url:'estore://y'}", 3);
        assertEquals("y", lastBroadcast().getStringExtra("apppage_params"));

        // An .apk url starts the download service, and the download is not marked as an update.
        run("LaunchOrDownload", "{download_url:'http://res.game-vendor.example/g.apk'}", 4);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("http://res.game-vendor.example/g.apk", service.getStringExtra("url"));
        assertFalse(service.getBooleanExtra("update", true));
        run("LaunchOrDownload", "{download_url:'http://res.game-vendor.example/page'}", 5); // a web page opens from the service too
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals("http://res.game-vendor.example/page", web.getDataString());
        // Started from a non-activity context, so NEW_TASK must be set.
        assertTrue((web.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // With no download url and the package not installed, the request goes to the downloader
        // by broadcast, with app_id as a string.
        run("LaunchOrDownload", "{package_name:'com.example.none',app_id:5}", 6);
        assertEquals("com.mimeren.downloader.action.DOWNLOAD_OR_INSTALL_EXTERNAL", lastBroadcast().getAction());
        assertEquals("5", lastBroadcast().getStringExtra("key_appid"));
    }

    @Test
    public void appUpdateListFillsTheTableAndTheUpdateNotification() throws Exception {
        install("com.example.old", 1);
        // Installed version 1 against the offered version 5 counts as one update.
        run("AppUpdateList", "{apps:[{id:'11',name:'Old',package_name:'com.example.old',version_code:5,"
                + "version:'5.0',download_count:3}]}", 0);
        assertEquals("com.mimeren.eshore.action.appUpdateAction", lastBroadcast().getAction());
        assertEquals(1, AppsManager.getInstance(app).getUpdateAppsCount());

        assertTrue(Command.Notification.showAppsUpdateNotification(app, null));
        android.app.Notification n = shadowOf(nm).getNotification(Command.Notification.NOTIFICATION_ID_UPDATE);
        assertEquals(app.getResources().getIdentifier("update_layout", "layout", app.getPackageName()),
                n.contentView.getLayoutId());
        assertEquals("1 个应用有更新", n.tickerText);

        MySetting.getInstance(app).putOftenUseUpdateNum(1); // the layout with the app's icon
        // Checks that the often-used layout still posts when the app icon is not a bitmap
        // drawable.
        ShapeDrawable vectorIcon = new ShapeDrawable(); // an icon that is no bitmap
        vectorIcon.setIntrinsicWidth(48);
        vectorIcon.setIntrinsicHeight(48);
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.old", vectorIcon);
        assertTrue(Command.Notification.showAppsUpdateNotification(app, null));
        assertEquals(app.getResources().getIdentifier("update_layout_often", "layout", app.getPackageName()),
                shadowOf(nm).getNotification(Command.Notification.NOTIFICATION_ID_UPDATE).contentView.getLayoutId());
    }

    @Test
    public void forwardedCommandsAndLaunchB() throws Exception {
        // CreateShortcut is forwarded as a broadcast that carries the message id.
        run("CreateShortcut", "{s:1}", 4);
        assertEquals("com.mimeren.eshore.action.createShortCut", lastBroadcast().getAction());
        assertEquals(4, lastBroadcast().getIntExtra("message_id", 0));

        install("com.example.game", 1);
        run("LaunchB", "{name:'G',package_name:'com.example.game'}", 5); // first time: kept for later
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(LaunchedAppManager.getInstance().hasMessage(5));
        // The same id again launches the app with the LaunchB extra and drops the kept message.
        run("LaunchB", "{name:'G',package_name:'com.example.game'}", 5);
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("LaunchB", false));
        assertFalse(LaunchedAppManager.getInstance().hasMessage(5));
    }
}

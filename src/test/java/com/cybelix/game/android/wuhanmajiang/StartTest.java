/*
 * Drives the whole start under Robolectric against a StandInServer on port 80 that answers the
 * update service. It checks the application's setup, stores a pending dialog in preferences and
 * launches MainActivity with a push command extra. It then steps the main looper through the
 * delayed start work and asserts each stage in order. Later checks depend on time already
 * advanced: provider init logs right after setup, then the push service, dialog and push command a
 * second later, and finally the update POST. The server is stopped in finally, so the port is
 * released even when an assertion fails.
 */
package com.cybelix.game.android.wuhanmajiang;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.cybelix.game.android.app.AppConfig;
import com.cybelix.game.android.app.PushCommandReceiver;
import com.cybelix.game.client.payment.BuyInfo;
import com.cybelix.game.client.payment.PaymentJavaExports;
import com.mimeren.eshore.message.MessageService;
import com.mimeren.eshore.message.PushSupport;
import com.mimeren.eshore.util.Constants;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/** The start: the application, then the launcher, opened by a push command, with a push dialog left pending. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsEverything() throws Exception {
        final StandInServer server = StandInServer.start(80);
        try {
            // Only the update service path is registered, and the wait at the end looks for a POST
            // to exactly this URI.
            server.serveJson("/api/4/updateservice.json", "[]");
            Application app = RuntimeEnvironment.getApplication();
            // the application's part: settings, folders, push SDK
            assertTrue(new File(AppConfig.getInstance().getResourcePath(), "CompiledShaders").isDirectory());
            assertEquals("wuhanmajiang-push", Constants.CHANNEL_APP_KEY);
            SharedPreferences pending = app.getSharedPreferences("pending_notification", 0);
            // commit() writes synchronously, so the JSON is stored before the launcher reads it;
            // the launcher is expected to remove the key once the dialog shows.
            pending.edit().putString("dialog", "{\"title\":\"T\",\"description\":\"D\"}").commit();

            // The apppage.url action with its apppage_params extra reaches the engine as
            // onPush(room=7), the query part of the given URI.
            Intent launch = new Intent(app, MainActivity.class)
                    .putExtra(PushCommandReceiver.EXTEA_COMMAND_ACTION, "com.mimeren.eshore.action.apppage.url")
                    .putExtra("apppage_params", "game://action?room=7");
            Robolectric.buildActivity(MainActivity.class, launch).setup();
            // get(0) requires the provider init to be the first log under each tag, so nothing may
            // log under those tags before setup.
            assertEquals("init", ShadowLog.getLogsForTag("EgamePay").get(0).msg);
            assertEquals("init(tdga-test-app, mmarket)", ShadowLog.getLogsForTag("TalkingDataGA").get(0).msg);
            PaymentJavaExports.payByProvider(2, new BuyInfo("9:gem", "gem", 1f, 1)); // registered: no throw
            assertEquals(List.of("onPayFinished(2, 1, Bundle[{}])"), AppJobsTest.engine(1000));

            // No service is started yet, which ties the push service to the delayed start work
            // rather than to setup itself.
            assertNull(shadowOf(app).getNextStartedService());
            AppJobsTest.engine(1000); // 2 s: push polling, the pending dialog, the launch intent's command
            assertEquals(MessageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("T", shadowOf(dialog).getTitle().toString());
            assertFalse(pending.contains("dialog"));
            // engine(0) advances no time; the list keeps earlier entries, so the pay result stays
            // first.
            assertEquals(List.of("onPayFinished(2, 1, Bundle[{}])", "onPush(room=7)"), AppJobsTest.engine(0));

            // Worked time: 1 s plus 1 s already run, plus 12 here, gives 14 s, past 3 s + 10 s =
            // 13 s.
            for (int i = 0; i < 12; i++) { // update check at 3 s + 10 s
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            // The test waits until the request appears in the server's record instead of checking
            // once, so a late request still passes.
            PushSupport.waitFor(() -> server.requests().stream().anyMatch(r -> r.method.equals("POST")
                    && r.uri.equals("/api/4/updateservice.json")));
        } finally {
            server.stop();
        }
    }
}

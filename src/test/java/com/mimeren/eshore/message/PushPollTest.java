/*
 * Runs MessageService polls end to end against a server that answers /push/messages. poll() starts
 * polling through PushNotificationManager.start and builds the service from the recorded start
 * intent. It then waits until the service stops itself and drains the main looper. The tests then
 * check the request URI, the push notification, what MessagesStore kept, the c2dm preferences and
 * the daily alarm. The error and bad display_area cases show that such a poll leaves
 * pref_last_notif_check_time at 0. The last case shows that an id already seen is stored but not
 * shown again.
 */
package com.mimeren.eshore.message;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.mimeren.eshore.message.model.Command;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushPollTest {
    private Application app;
    private StandInServer server;

    /**
     * Builds one Notification message with area as display_area. For example, note(10002, 1, 7)
     * carries display_area 7, which badDisplayAreaDropsTheRestOfThePoll expects to abort the poll.
     */
    static String note(int id, long time, int area) {
        return "{\"id\":" + id + ",\"action\":\"Notification\",\"time\":" + time + ",\"value\":{\"title\":\"T\","
                + "\"description\":\"D\",\"display_area\":" + area + ",\"click_action\":\"OpenURL\","
                + "\"click_value\":{\"url\":\"estore://x\"}}}";
    }

    @Before
    public void setUp() throws Exception {
        PushSupport.reset(false);
        app = RuntimeEnvironment.getApplication();
        server = StandInServer.start(80);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        PushSupport.reset(true);
    }

    /** Starts polling as the game does and waits until the service has stopped itself. */
    private void poll(boolean force) throws Exception {
        // With force true the service polls regardless of the last check. With false it may skip
        // the request when the last check is recent, as the second poll of the first test shows.
        PushNotificationManager.start(app, force, "test");
        Intent intent = shadowOf(app).getNextStartedService();
        final ServiceController<MessageService> c = Robolectric.buildService(MessageService.class, intent);
        c.create().startCommand(0, 1);
        // waitFor checks every 20 ms for up to 500 tries (about ten seconds) and throws
        // AssertionError if the service never stops itself.
        PushSupport.waitFor(() -> shadowOf(c.get()).isStoppedBySelf());
        // Drains what the service posted to the main looper, so notifications and stored state are
        // in place before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private android.app.Notification pushNotification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(Command.Notification.NOTIFICATION_ID_PUSH);
    }

    private long checkTime() {
        return app.getSharedPreferences("c2dm", 0).getLong("pref_last_notif_check_time", 0);
    }

    @Test
    public void pollStoresRunsAndArmsDailyAlarm() throws Exception {
        server.serveJson("/push/messages", "[" + note(10001, 5000, 0)
                + ",{\"id\":9,\"action\":\"AppUpdateList\",\"time\":6000,\"value\":{\"apps\":[]}}]");
        poll(true);

        String uri = server.requests().get(0).uri;
        // On the first poll, time=0 is the newest message time known so far; did is a hex device
        // id.
        assertTrue(uri, uri.matches("/push/messages\\?pn=com.cybelix.game.android.wuhanmajiang&vn=1"
                + "&chn=wuhanmajiang-push&did=[0-9a-f]+&time=0"));
        assertNotNull(pushNotification());
        assertEquals(1, MessagesStore.getInstance(app).getAllMessages().size()); // AppUpdateList is not kept
        // last_message_time takes the newest time in the answer, 6000 from the AppUpdateList
        // entry, even though that entry is not stored.
        assertEquals(6000, app.getSharedPreferences("c2dm", 0).getLong("last_message_time", 0));

        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        final ShadowAlarmManager alarms = shadowOf(am);
        // The alarm may be armed after the service has stopped, so the test waits for it instead
        // of reading it at once.
        PushSupport.waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(4, at.get(Calendar.HOUR_OF_DAY)); // pushnotification_alarm_hour
        assertTrue(at.getTimeInMillis() > System.currentTimeMillis());

        // A non-forced poll right after a successful one sends no request, so the count stays at
        // 1.
        poll(false); // inside the checking interval: no request
        assertEquals(1, server.requests().size());
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // cancelAll clears the earlier notification, so a null below proves message 10001 did not
        // post again. The request now asks with time=6000.
        poll(true); // asks for what is newer than the last message; the same one does not run again
        assertTrue(server.requests().get(1).uri.endsWith("&time=6000"));
        assertNull(pushNotification());

        PushNotificationManager.stop(app);
        assertEquals(MessageService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void serverErrorIsRetriedOnNextPoll() throws Exception {
        // A 500 answer leaves the check time at 0, so the next non-forced poll asks again (two
        // requests), and nothing is stored.
        server.serve("/push/messages", 500, "text/plain", "down".getBytes());
        poll(false);
        assertEquals(0, checkTime());
        poll(false);
        assertEquals(2, server.requests().size());
        assertTrue(MessagesStore.getInstance(app).getAllMessages().isEmpty());
    }

    @Test
    public void badDisplayAreaDropsTheRestOfThePoll() throws Exception {
        // Entry 10002 has display_area 7 and entry 10003 is valid, yet no notification appears and
        // the check time stays 0, so the bad entry aborts the rest of the poll.
        server.serveJson("/push/messages", "[" + note(10002, 1, 7) + "," + note(10003, 2, 0) + "]");
        poll(true);
        assertNull(pushNotification());
        assertEquals(0, checkTime());
    }

    @Test
    public void messageIdAlreadySeenDoesNotRunAgain() throws Exception {
        // Marks 10004 as already shown before the poll. The message is still stored (one entry)
        // but posts no notification.
        MessagesStore.getInstance(app).addMessageID(10004);
        server.serveJson("/push/messages", "[" + note(10004, 1, 0) + "]");
        poll(true);
        assertNull(pushNotification());
        assertEquals(1, MessagesStore.getInstance(app).getAllMessages().size());
    }
}

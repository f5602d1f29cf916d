/*
 * Follows a local reminder from the sendNotification exports through LocalPushService to an alarm
 * and then a notification. setUp turns pushes on in AppConfig, starts MainActivity and clears the
 * service starts it recorded. runRequest builds a single LocalPushService on first use and feeds
 * it each recorded start. fire triggers an alarm and hands the resulting start to that same
 * instance. Because that instance holds the requests in memory, a test must create it through
 * runRequest before calling fire.
 */
package com.cybelix.game.android.message;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cybelix.game.android.app.AppConfig;
import com.cybelix.game.android.app.ClientBaseJavaExports;
import com.cybelix.game.android.wuhanmajiang.MainActivity;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Local reminders as native code asks for them: export → LocalPushManager → LocalPushService → alarm → notification. */
@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {
    static final String PKG = "com.cybelix.game.android.wuhanmajiang";
    Application app;
    /**
     * Created by the first runRequest and reused afterwards, so that alarm starts reach the
     * instance that scheduled them.
     */
    LocalPushService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppConfig.getInstance().setValue("push_notification_enable", true); // AppConfig outlives a test
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(app).clearStartedServices(); // the launcher stopped the service; nothing started yet
    }

    /** Runs the service start the export recorded (the same service instance keeps the requests in memory). */
    void runRequest() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(LocalPushService.class.getName(), intent.getComponent().getClassName());
        if (service == null) {
            // Only the first request builds the service; later requests call onStartCommand on the
            // same object.
            service = Robolectric.buildService(LocalPushService.class, intent).create().get();
        }
        service.onStartCommand(intent, 0, 1);
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Fires the alarm as the system would: its PendingIntent starts the service with source=source_alarm. */
    void fire(ScheduledAlarm alarm) {
        // fireAlarm sends the alarm's PendingIntent, which records a service start that is read
        // back here.
        alarms().fireAlarm(alarm);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(LocalPushService.SOURCE_ALARM, intent.getStringExtra(LocalPushService.EXTRA_SOURCE));
        service.onStartCommand(intent, 0, 2);
    }

    Notification shown(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * Returns the time in millis of the given hour, days after today, with minutes, seconds and
     * millis set to zero. Example: at(1, 20) is tomorrow at 20:00.
     */
    static long at(int days, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void delayedReminderShowsAndItsTapOpensTheGame() {
        long now = System.currentTimeMillis();
        // An empty title with a 60000 ms delay, so the alarm should be set for about one minute
        // from now.
        ClientBaseJavaExports.sendNotification("", "来打一局", 60000);
        runRequest();
        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        // The tolerance of 1000 ms allows for the time between reading now and scheduling the
        // alarm.
        assertEquals(now + 60000, alarm.triggerAtTime, 1000);
        // No notification is posted before the alarm fires.
        assertNull(shown(0));

        fire(alarm);
        Notification n = shown(0);
        assertEquals("武汉麻将", shadowOf(n).getContentTitle()); // empty title → app name
        assertEquals("来打一局", shadowOf(n).getContentText());
        assertTrue(alarms().getScheduledAlarms().isEmpty()); // not repeating

        // the tap broadcasts <pkg>.clickPush; LocalPushReceiver starts the game's launch intent
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(PKG + ".clickPush", tap.getAction());
        app.sendBroadcast(tap);
        shadowOf(Looper.getMainLooper()).idle();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Dismissing the notification broadcasts <pkg>.deletePush.
        assertEquals(PKG + ".deletePush", shadowOf(n.deleteIntent).getSavedIntent().getAction());
    }

    /**
     * Returns the scheduled alarm whose intent carries the given request code, or null; codes 0, 1
     * and 2 follow the order in which the requests were made.
     */
    ScheduledAlarm alarm(int requestCode) {
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getIntExtra(LocalPushService.EXTRA_REQUEST_CODE, -1) == requestCode) return a;
        }
        return null;
    }

    @Test
    public void windowRemindersArmTheirDayAndRepeatingOnesRearm() {
        ClientBaseJavaExports.sendNotification("早", "a", 20, 22, false, true);    // forced to the next day's window
        runRequest();
        ClientBaseJavaExports.sendNotificationDelayDays("后", "b", 9, 11, true, 2); // two days on, repeating
        runRequest();
        ClientBaseJavaExports.sendNotification("晚", "c", 0, 2, false, 2 * 86400000); // the window after the delay
        runRequest();
        assertEquals(3, alarms().getScheduledAlarms().size());
        // Each row is one reminder's window: tomorrow 20 to 22, two days on 9 to 11, and three
        // days on 0 to 2. The trigger may reach one second past the end of the window.
        long[][] windows = {{at(1, 20), at(1, 22)}, {at(2, 9), at(2, 11)}, {at(3, 0), at(3, 2)}};
        for (int code = 0; code < 3; code++) {
            long t = alarm(code).triggerAtTime;
            assertTrue(code + ": " + t, t >= windows[code][0] && t < windows[code][1] + 1000);
        }

        fire(alarm(1)); // the repeating one: shown, and armed again for its next window
        assertEquals("后", shadowOf(shown(1)).getContentTitle());
        // After firing, the repeating reminder still has an alarm for code 1, while the one-off
        // reminder with code 0 has none.
        assertNotNull(alarm(1));
        fire(alarm(0));
        assertEquals("早", shadowOf(shown(0)).getContentTitle());
        assertNull(alarm(0));

        service.onDestroy(); // as stopLocalPushEx at the next launch: alarms and notifications withdrawn
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertNull(shown(1));
    }

    @Test
    public void pushDisabledSendsNone() {
        ClientBaseJavaExports.sendNotification("t", "x", 1000);
        AppConfig.getInstance().setValue("push_notification_enable", false);
        runRequest(); // a request made before the switch: the service stops itself
        assertTrue(shadowOf(service).isStoppedBySelf());
        ClientBaseJavaExports.sendNotification("t", "x", 1000);
        ClientBaseJavaExports.sendNotificationDelayDays("t", "x", 9, 11, true, 1);
        // With pushes off, neither export starts the service, and no alarm is set.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }
}

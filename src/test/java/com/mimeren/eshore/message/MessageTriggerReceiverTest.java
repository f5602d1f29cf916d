/*
 * Sends system broadcasts to the application and checks which of them make a non-forced
 * MessageService start, and with which source extra. Robolectric keeps a record of started
 * services, and the checks read that record. Connectivity and media-scan broadcasts start the
 * service on the next main-looper idle. Boot completion starts it only after sixty more seconds of
 * looper time. No start happens when there is no active network. Each check removes one started
 * intent from the record, so the assertions must follow the broadcasts in the same order.
 */
package com.mimeren.eshore.message;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageTriggerReceiverTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Takes the next recorded service start, or null when none is queued. Any start it sees must
     * target MessageService with EXTRA_FORCE false; the default of true in the lookup makes a
     * missing extra fail. It returns EXTRA_SOURCE so the caller can tell which broadcast caused
     * the start.
     */
    private String startedSource() {
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) return null;
        assertEquals(MessageService.class.getName(), started.getComponent().getClassName());
        assertFalse(started.getBooleanExtra(MessageService.EXTRA_FORCE, true));
        return started.getStringExtra(MessageService.EXTRA_SOURCE);
    }

    @Test
    public void broadcastsRestartPolling() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The receiver runs through the main looper, so without this idle the start would not be
        // recorded yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnectivityManager.CONNECTIVITY_ACTION, startedSource());

        // Robolectric registers manifest receivers by action only, so the file:// data is left off here
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_MEDIA_SCANNER_FINISHED, startedSource());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Right after boot nothing has started; the start is delayed, and idleFor below moves the
        // looper clock far enough for it to appear.
        assertNull(startedSource());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60)); // a minute after boot
        assertEquals(Intent.ACTION_BOOT_COMPLETED, startedSource());
    }

    @Test
    public void noNetworkNoPolling() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the same connectivity broadcast that started polling above
        // must start nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(startedSource());
    }
}

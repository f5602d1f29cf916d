/*
 * Checks that the channel service ignores an empty channel_name extra. For a non-empty name it
 * saves the value in the channel preferences and then kills its own process.
 */
package com.mimeren.eshore.ctsdk;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.os.Process;

import com.mimeren.eshore.message.PushSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ChannelServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void send(String channel) {
        Intent intent = new Intent(app, ChannelService.class).putExtra("channel_name", channel);
        Robolectric.buildService(ChannelService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void savesTheChannelAnotherAppSendsAndRestarts() throws Exception {
        send("");
        // Gives any background work time to act before checking that the process is still alive.
        Thread.sleep(200);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        send("store-b");
        // Waits until the kill is recorded; by then the name has already been saved.
        PushSupport.waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));
        assertEquals("store-b", app.getSharedPreferences("channel", 0).getString("channel_name", null));
    }
}

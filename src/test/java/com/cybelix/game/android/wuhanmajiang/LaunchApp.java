package com.cybelix.game.android.wuhanmajiang;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import standin.StandInServer;

/**
 * The start example (not a test: no *Test suffix, so surefire skips it; RunApp drives it). Plays the host's
 * part: starts the local stand-in server, launches the application and the launcher under Robolectric, runs
 * the main looper through the start's delayed work and prints the log and the requests the servers saw.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // Sends Robolectric's log to standard output so the run prints what the app logged.
        ShadowLog.stream = System.out;
        // Listens on port 80, the default port of plain http requests, and records each request
        // with its Host header.
        StandInServer server = StandInServer.start(80);
        try {
            server.serveJson("/api/4/updateservice.json", "[]");
            server.serve("/activate.json", 200, "application/json", "{}".getBytes("UTF-8"));
            server.serveJson("/push/messages", "[]");
            // A 304 with no content type and no body.
            server.serve("/openmarket/update", 304, null, null);
            Application app = RuntimeEnvironment.getApplication();
            // Granted before the launcher is built, so its start already sees both permissions.
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // push start at 2 s, update manager at 3 s, its check 10 s later
            for (int i = 0; i < 16; i++) {
                // One second per step, so each delayed task runs at its own due time; 16 s covers
                // the check due at 13 s.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            // Only the first started service is taken; when the start started none, no service is
            // built.
            Intent push = shadowOf(app).getNextStartedService();
            if (push != null) {
                Robolectric.buildService(com.mimeren.eshore.message.MessageService.class, push).create()
                        .startCommand(0, 1);
            }
            // let the background requests finish and their answers reach the main looper
            for (int i = 0; i < 30; i++) {
                // The sleeps give the request threads real time, since idling alone does not wait
                // for them; 30 × 100 ms is about 3 s.
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            for (StandInServer.Request request : server.requests()) {
                System.out.println("SERVER SAW " + request.method + " " + request.headers.getFirst("Host") + request.uri);
            }
            System.out.println("LAUNCHED " + app.getClass().getName() + " -> " + activity.getClass().getName());
        } finally {
            // In finally so port 80 is freed even when the launch throws.
            server.stop();
        }
    }
}

/*
 * Checks that activation is sent to the local HTTP server once, and that later attempts are
 * skipped by the shared GameActivationListener. setUp clears the cached Configuration, resets the
 * listener's skip flag and channel prefix, and starts a StandInServer on port 80, which tearDown
 * stops. activate() fires ActivationManager.activateAsync and then pumps the main looper until the
 * listener logs. Every activation in a test must go through activate() so that the listener's
 * answer is seen before the asserts run.
 */
package com.cybelix.game.android.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.cybelix.game.android.Configuration;
import com.mimeren.browser.activation.ActivationManager;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GameActivationTest {
    private Application app;
    private StandInServer server;
    /**
     * The listener is a process-wide singleton, so its fields carry over between tests unless
     * setUp resets them.
     */
    private final GameActivationListener listener = GameActivationListener.getInstance();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Nulling the cached instance makes Configuration.getInstance build a fresh one, so the
        // hash and GUID in the expected URI come from this test's environment.
        ReflectionHelpers.setStaticField(Configuration.class, "sInstance", null);
        ReflectionHelpers.setField(listener, "mSkipActivation", false); // a new process
        // as GameActivityBase sets it up
        listener.setActivationChannelPrefix(CommonSettings.getSharedInstance().getActivationPrefix());
        server = StandInServer.start(80);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The call ClientBaseJavaExports.completeActivation() makes; waits for the listener's answer. */
    private void activate() throws Exception {
        // A new log line under the listener's class tag is taken as its answer, so the count
        // before the call is the baseline to compare against.
        int logs = ShadowLog.getLogsForTag(GameActivationListener.class.getName()).size();
        ActivationManager.activateAsync(app, CommonSettings.getSharedInstance().getChannelId(), false, false, true,
                listener);
        BooleanSupplier answered = () -> ShadowLog.getLogsForTag(GameActivationListener.class.getName()).size() > logs;
        // Polls at most 250 times with 20 ms sleeps, about 5 seconds, idling the main looper each
        // time so callbacks posted there can run. The assert below fails the test if no answer
        // came in that time.
        for (int i = 0; i < 250 && !answered.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(answered.getAsBoolean());
    }

    @Test
    public void activationIsSentOnceThenSkipped() throws Exception {
        server.serve("/activate.json", 200, "text/plain", null);
        activate();
        assertTrue(listener.shouldSkipActivation());
        Configuration conf = Configuration.getInstance();
        assertEquals("/activate.json?src=t_mmarket&did=t_" + conf.getAndroidIdHash() + "&uid=t_" + conf.getClientGUID(),
                server.requests().get(0).uri);

        // Clearing the flag again imitates a fresh process. The second activation must still end
        // skipped, and the request count staying at 1 shows nothing new was sent.
        ReflectionHelpers.setField(listener, "mSkipActivation", false);
        activate();
        assertTrue(listener.shouldSkipActivation());
        assertEquals(1, server.requests().size());
    }
}

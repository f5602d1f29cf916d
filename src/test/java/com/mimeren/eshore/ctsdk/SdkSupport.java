package com.mimeren.eshore.ctsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.mimeren.eshore.message.PushSupport;
import com.mimeren.eshore.update.service.Download;
import com.mimeren.eshore.update.service.UpdateServiceClient;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Shared by the update and upload tests. */
public class SdkSupport {
    /**
     * Base address for the upload tests. The upload path and the download URL are both built on
     * it.
     */
    public static final String SERVER = "http://update.game-vendor.example";

    /** Drops the SDK singletons (they outlive a test in the one sandbox and hold its context): after each test. */
    public static void reset() throws Exception {
        PushSupport.reset(true);
        for (Class<?> c : new Class<?>[] {UpdateManager.class, UpdateServiceClient.class, Download.class}) {
            // Each singleton sits in a static field named sInstance. Clearing it makes the next
            // getInstance build a fresh one against the new test's context.
            ReflectionHelpers.setStaticField(c, "sInstance", null);
        }
    }

    /** Idles the main looper until the background work has posted its result there. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up quietly after 500 rounds of 20 ms, about ten seconds. The caller's own
        // assertions then report the failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Starts the service as the system would and waits until onHandleIntent has run on its own thread. */
    public static <T extends IntentService> T runService(Class<T> cls, Intent intent) {
        T service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
        Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
        // startCommand only queues the intent on the service's private looper. Idling that looper
        // runs onHandleIntent before this returns, so callers can assert at once.
        shadowOf(looper).idle();
        return service;
    }
}

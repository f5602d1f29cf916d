package com.cybelix.game.android.wuhanmajiang;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The start command's main(): launches the game under Robolectric through LaunchApp and exits with its status. */
public class RunApp {
    public static void main(String[] args) {
        // Runs LaunchApp through JUnit so its Robolectric runner sets up the Android environment
        // first.
        Result result = new JUnitCore().run(LaunchApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.out.println("RunApp: " + (result.wasSuccessful() ? "OK" : "FAILED") + " in " + result.getRunTime() + " ms");
        // Exits with 0 only when every test passed, so the caller can tell a failed launch from a
        // good one.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}

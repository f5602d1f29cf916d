/*
 * Checks the crash reporter against a local HTTP server. After init, an uncaught exception on any
 * thread is written into report.zip in the files dir and then passed on to the default handler
 * that was set before. A delayed upload thread later posts the zip as multipart form data to the
 * crash URL, deleting it on success and keeping it when the server returns an error status. Tests
 * shorten that delay by interrupting the sleeping thread. A manual report is zipped and sent as
 * its own file, and it kills a process started as logcat but not another process of the app.
 */
package com.mimeren.eshore.crashreport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mimeren.eshore.util.Constants;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ErrorReporterTest {
    /**
     * The crash upload URL handed to Constants. Its path /upload/crash is the route the server
     * answers.
     */
    private static final String CRASH = "http://update.game-vendor.example/upload/crash";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default handler in place before the test, restored in tearDown because init replaces it.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(80);
        // Only the third setting, the crash URL, is given a value; the others stay empty.
        Constants.initServerConfig("", "", CRASH, "");
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(original);
        server.stop();
    }

    /** Cuts short the 30 s wait of init's upload thread (an interrupt only shortens the wait). */
    private static void endUploadDelay() {
        // The upload thread is found by its stack, a Thread.sleep inside ErrorReporter code.
        // Interrupting it ends the wait early, so the upload runs now.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            String stack = Arrays.toString(t.getStackTrace());
            if (stack.contains("Thread.sleep") && stack.contains("ErrorReporter")) {
                t.interrupt();
            }
        }
    }

    private File crashAndWaitForReport() throws Exception {
        CountDownLatch passedOn = new CountDownLatch(1);
        // Set before init so the reporter's handler wraps this one. The latch counting down shows
        // the report was written and the crash passed on.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.countDown());
        ErrorReporter.getInstance().init(app);
        Thread crashing = new Thread(() -> { throw new IllegalStateException("boom in game"); });
        crashing.start();
        assertTrue(passedOn.await(20, TimeUnit.SECONDS));
        // The path where init's handler writes the crash report.
        return new File(app.getFilesDir(), "report.zip");
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 s. It doesn't assert, so callers check the outcome
        // themselves.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void crashIsZippedAndSentAfterTheDelayThenDeleted() throws Exception {
        server.serve("/upload/crash", 200, "text/plain", null);
        File report = crashAndWaitForReport();
        try (ZipFile zip = new ZipFile(report)) {
            String text = new String(zip.getInputStream(zip.getEntry("report.txt")).readAllBytes(),
                    StandardCharsets.UTF_8);
            // The zipped report.txt holds the package name and the exception with its message.
            assertTrue(text.contains("PackageName=" + app.getPackageName()));
            assertTrue(text.contains("IllegalStateException: boom in game"));
        }

        endUploadDelay();
        waitFor(() -> !report.exists());
        assertFalse(report.exists());
        StandInServer.Request post = server.requests().get(0);
        assertEquals("POST", post.method);
        // The upload is multipart form data with report.zip in the report field and the package
        // name in the package field.
        assertTrue(post.headers.getFirst("Content-Type").startsWith("multipart/form-data; boundary="));
        String body = new String(post.body, StandardCharsets.ISO_8859_1);
        assertTrue(body.contains("name=\"report\"; filename=\"report.zip\""));
        assertTrue(body.contains("name=\"package\"") && body.contains(app.getPackageName()));
    }

    @Test
    public void reportIsKeptWhenTheServerRefusesIt() throws Exception {
        server.serve("/upload/crash", 500, "text/plain", null);
        File report = crashAndWaitForReport();
        endUploadDelay();
        waitFor(() -> !server.requests().isEmpty());
        // A short extra wait, so a second upload attempt would show up as a second request.
        Thread.sleep(200);
        assertEquals(1, server.requests().size());
        assertTrue(report.exists());
    }

    @Test
    public void manualReportLeavesTheUnsentCrashReportAndTheAppsOtherProcesses() throws Exception {
        server.serve("/upload/crash", 200, "text/plain", null);
        File report = crashAndWaitForReport(); // not sent yet: init's upload waits
        byte[] crashReport = Files.readAllBytes(report.toPath());
        // A symlink named logcat that points to /bin/sleep gives a process whose command is
        // logcat, playing the part of an earlier log dump.
        Path logcat = Files.createSymbolicLink(Files.createTempDirectory("bin").resolve("logcat"), Paths.get("/bin/sleep"));
        Process oldDump = new ProcessBuilder(logcat.toString(), "30").start();
        Process service = new ProcessBuilder("sleep", "30").start(); // another process of the app
        // Sets this process's uid to the one read from the sleep process's /proc entry, so the
        // reporter counts it as the app's own process.
        ShadowProcess.setUid(ProcFileUtil.getUid(new File("/proc/" + service.pid())));
        try {
            ErrorReporter.getInstance().reportCrashToServerAsync("asked for by the player", null);
            File manual = new File(app.getFilesDir(), "manual_report.zip");
            waitFor(() -> !server.requests().isEmpty() && !manual.exists());
            assertEquals(1, server.requests().size());
            assertTrue(new String(server.requests().get(0).body, StandardCharsets.ISO_8859_1)
                    .contains("filename=\"manual_report.zip\""));
            assertFalse(manual.exists());
            // The manual report leaves the unsent crash report byte for byte as it was.
            assertArrayEquals(crashReport, Files.readAllBytes(report.toPath()));
            assertTrue(ShadowProcess.wasKilled((int) oldDump.pid()));
            assertFalse(ShadowProcess.wasKilled((int) service.pid()));
        } finally {
            oldDump.destroy();
            service.destroy();
        }

        endUploadDelay(); // the crash report is still sent, as itself
        // The crash report is deleted once its delayed upload succeeds.
        waitFor(() -> !report.exists());
        assertTrue(new String(server.requests().get(1).body, StandardCharsets.ISO_8859_1)
                .contains("filename=\"report.zip\""));
    }
}

/*
 * Checks the three sources of RemoteImageLoader. An HTTP URL is fetched once, with the icon size
 * in pixels as width and height, and then answered without a new request, both before and after
 * evictMemoryCache. A stalled connection is given up and the retry loads. A package name gives the
 * installed app's icon with no request. Results arrive through the Callback, which must run on the
 * main thread. load() pumps the main looper until one more result is recorded. setUp clears
 * sInstance so caches from earlier tests cannot answer.
 */
package com.mimeren.eshore.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteImageLoaderTest {
    private static final String URL = "http://res.game-vendor.example/icons/a.png";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> results = new ArrayList<>();
    private final RemoteImageLoader.Callback callback = new RemoteImageLoader.Callback() {
        @Override
        public void onImageLoaded(String url, RemoteImageLoader.Image_Type type, Bitmap bitmap) {
            // Fails the load if a callback runs off the main thread.
            assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
            results.add(bitmap);
        }

        @Override
        public void onImageLoadFailed(String url, RemoteImageLoader.Image_Type type) {
            results.add("failed");
        }
    };
    private StandInServer server;
    private RemoteImageLoader loader;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(80);
        ReflectionHelpers.setStaticField(RemoteImageLoader.class, "sInstance", null);
        loader = RemoteImageLoader.getInstance(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Object load(String urlOrPackage) throws InterruptedException {
        return load(urlOrPackage, 200);
    }

    /**
     * Waits up to tries rounds of idle plus a 20 ms sleep (200 rounds is about 4 s, 1000 about 20
     * s). results.get(before) throws IndexOutOfBoundsException when nothing arrived in time.
     */
    private Object load(String urlOrPackage, int tries) throws InterruptedException {
        int before = results.size();
        loader.loadImage(urlOrPackage, callback, RemoteImageLoader.Image_Type.ICON);
        for (int i = 0; i < tries && results.size() == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return results.get(before);
    }

    /**
     * A blank 96 by 96 ARGB image encoded as PNG, a valid body for the loader to decode.
     */
    private static byte[] png() throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    @Test
    public void urlComesFromHttpThenMemoryThenDisk() throws Exception {
        server.serve("/icons/a.png", 200, "image/png", png());

        Object first = load(URL);
        assertTrue(first instanceof Bitmap);
        assertEquals(1, server.requests().size());
        // An ICON request asks for 48 dp converted to pixels at the sandbox density, for both
        // width and height.
        int px = DensityUtil.getInstance(app).dipToPx(48);
        assertEquals("/icons/a.png?width=" + px + "&height=" + px, server.requests().get(0).uri);

        // assertSame shows the second load is answered from memory with the very same Bitmap, with
        // no new request.
        assertSame(first, load(URL));
        loader.evictMemoryCache();
        assertTrue(load(URL) instanceof Bitmap);
        assertEquals(1, server.requests().size());
    }

    @Test
    public void aStalledAnswerIsGivenUpAndTheRetryLoads() throws Exception {
        byte[] png = png();
        // Port 0 takes any free port. A raw socket lets the test hold the first connection open
        // without an answer.
        try (ServerSocket socket = new ServerSocket(0)) {
            new Thread(() -> {
                // The first connection is accepted and never answered, so the loader must give it
                // up. The second reads the request and returns an HTTP/1.0 200 with the PNG.
                try (Socket stalled = socket.accept(); Socket next = socket.accept()) {
                    next.getInputStream().read(new byte[4096]);
                    OutputStream out = next.getOutputStream();
                    out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + png.length + "\r\n\r\n").getBytes());
                    out.write(png);
                } catch (IOException e) {
                    // the socket closed
                }
            }).start();
            // 1000 rounds, about 20 s, leave room for the stalled attempt to time out and the
            // retry to finish.
            assertTrue(load("http://res.game-vendor.example:" + socket.getLocalPort() + "/icons/b.png", 1000) instanceof Bitmap);
        }
    }

    @Test
    public void packageNameGivesTheAppIcon() throws Exception {
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Registers an icon for a package name. The loader must return that exact bitmap and send
        // no request.
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.other",
                new BitmapDrawable(app.getResources(), icon));
        assertSame(icon, load("com.example.other"));
        assertTrue(server.requests().isEmpty());
    }
}

/*
 * Exercises the file-transfer exports of ClientBaseJavaExports and the resource handling of
 * ResourcesManager against a StandInServer that is started on port 80 before each test and stopped
 * after it. Files live under the resource path from AppConfig (res, ending in Data) and its temp
 * directory. The tests cover upload and download with success and failure, extraction of built-in
 * data with its .VERSION marker, and the download of a resource package. That download is followed
 * through progress reporting, resuming with a Range header, unpacking, and keeping files when it
 * fails.
 */
package com.cybelix.game.android.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** File transfer exports and the game data (ResourcesManager) against the stand-in download server. */
@RunWith(RobolectricTestRunner.class)
public class GameDataTest {
    /**
     * Requests to this host are recorded by the local server, as the request URIs and methods
     * asserted below show.
     */
    static final String HOST = "http://res.game-vendor.example";
    StandInServer server;
    File res; // <app data>/Data

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(80);
        res = new File(AppConfig.getInstance().getResourcePath());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Reads the whole file and decodes it as UTF-8, so multi-byte text written with UTF_8 comes
     * back unchanged.
     */
    static String text(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), UTF_8);
    }

    @Test
    public void uploadAndDownloadFiles() throws Exception {
        File up = new File(AppConfig.getInstance().getTempDir(), "replay.txt");
        Files.write(up.toPath(), "东南西北".getBytes(UTF_8));
        server.serve("/upload/file", 200, "text/plain", null);
        assertTrue(ClientBaseJavaExports.uploadFile(up.getPath(), HOST + "/upload/file"));
        StandInServer.Request post = server.requests().get(0);
        assertEquals("POST", post.method);
        String body = new String(post.body, UTF_8);
        // The multipart body must name the form field file, carry the original filename, and
        // include the UTF-8 content unchanged.
        assertTrue(body, body.contains("name=\"file\"; filename=\"replay.txt\"") && body.contains("东南西北"));
        // A path the server was not told to serve answers 404, which uploadFile reports as false.
        // The next call passes a malformed URL, which must also give false rather than throw.
        assertFalse(ClientBaseJavaExports.uploadFile(up.getPath(), HOST + "/upload/none")); // 404
        assertFalse(ClientBaseJavaExports.uploadFile(up.getPath(), "http//res game-vendor/up load"));

        server.serveFile("/files/replay.bin", up);
        File down = new File(res, "files/replay.bin");
        assertTrue(ClientBaseJavaExports.downloadFile(HOST + "/files/replay.bin", down.getPath()));
        assertEquals("东南西北", text(down));
        // A remote path with nothing served makes downloadFile return false.
        assertFalse(ClientBaseJavaExports.downloadFile(HOST + "/files/none.bin", down.getPath() + "2"));
    }

    @Test
    public void builtInDataIsExtractedAndVersioned() throws Exception {
        assertFalse(ResourcesManager.compareResourceVersion()); // nothing extracted yet
        // readme.txt beside Data is created as a directory, so the built-in file of that name
        // cannot be written over it.
        File blocked = new File(res.getParentFile(), "readme.txt");
        blocked.mkdirs(); // an entry that cannot be written: failed, no version marker
        assertFalse(ResourcesManager.extractResourceData());
        assertFalse(new File(res, ".VERSION").exists());
        // copyData also fails while the directory is in the way. Once it is deleted, both copyData
        // and extractResourceData succeed, and the marker records version 1.
        assertFalse(ResourcesManager.copyData());
        blocked.delete();
        assertTrue(ResourcesManager.copyData());
        assertTrue(ResourcesManager.extractResourceData());
        assertTrue(new File(res.getParentFile(), "readme.txt").isFile());
        assertEquals("1", text(new File(res, ".VERSION")));
        // compareResourceVersion turns true only after a successful extraction has written the
        // marker.
        assertTrue(ResourcesManager.compareResourceVersion());
    }

    @Test
    public void resourcePackageDownloadsResumesAndUnpacks() throws Exception {
        File pkg = new File(AppConfig.getInstance().getTempDir(), "pkg.zip");
        // The package holds a normal entry under Data and one whose name climbs out of the target
        // with ../; both contain v2.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pkg))) {
            for (String name : new String[] {"Data/ui/new.txt", "../evil.txt"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write("v2".getBytes(UTF_8));
            }
        }
        byte[] bytes = Files.readAllBytes(pkg.toPath());
        server.serveFile("/wuhanmajiang/res", pkg);
        // The callback keeps the last reported done and total counts, which are checked below to
        // both equal the package size.
        long[] progress = new long[2];
        assertTrue(ResourcesManager.downloadResource((done, total) -> {
            progress[0] = done;
            progress[1] = total;
        }, true));
        // The first request asks for the package with platform android and version 1 as query
        // parameters.
        assertEquals("/wuhanmajiang/res?p=android&v=1", server.requests().get(0).uri);
        File data = new File(res.getParentFile(), "Data.zip");
        assertArrayEquals(bytes, Files.readAllBytes(data.toPath()));
        assertArrayEquals(new long[] {bytes.length, bytes.length}, progress);
        // The .tmp part does not outlive a complete download.
        assertFalse(new File(data + ".tmp").exists());

        // the package unpacks beside Data; an entry reaching outside is skipped
        ResourcesManager.unzip(data.getPath(), res.getParent() + "/");
        assertEquals("v2", text(new File(res, "ui/new.txt")));
        assertFalse(new File(res.getParentFile().getParentFile(), "evil.txt").exists());

        // a part left from an interrupted download is resumed with a Range request
        Files.write(new File(data + ".tmp").toPath(), Arrays.copyOf(bytes, 10));
        assertTrue(ResourcesManager.downloadResource(null, false));
        // The second recorded request asks for bytes from offset 10, the length of the part
        // written just above.
        assertEquals("bytes=10-", server.requests().get(1).headers.getFirst("Range"));
        assertArrayEquals(bytes, Files.readAllBytes(data.toPath()));

        server.reset(); // the server has no package: failed, Data.zip and the part to resume stay
        Files.write(new File(data + ".tmp").toPath(), Arrays.copyOf(bytes, 10));
        assertFalse(ResourcesManager.downloadResource(null, true));
        assertArrayEquals(bytes, Files.readAllBytes(data.toPath()));
        // The 10-byte part keeps its length, so a later call can still resume from it.
        assertEquals(10, new File(data + ".tmp").length());
    }
}

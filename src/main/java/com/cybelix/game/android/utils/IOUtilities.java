/*
 * Stream helpers that read a whole file as UTF-8 text, copy one file to another and close streams
 * quietly. readFileText turns failures into null, while copyFile throws them to its caller. Both
 * close what they opened in finally blocks through closeStream.
 */
package com.cybelix.game.android.utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtilities {

    private static final String TAG = "IOUtilities";

    private static final int BUFFER_SIZE = 4096;

    /**
     * The file as UTF-8 text, or null when it cannot be read.
     */
    public static String readFileText(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            // A read or decoding error inside loadContent still reaches finally, so the stream is
            // closed before null is returned.
            return loadContent(in, "utf-8");
        } catch (IOException e) {
            Log.e(TAG, e);
            return null;
        } finally {
            closeStream(in);
        }
    }

    /**
     * Closes quietly; null is skipped.
     */
    public static void closeStream(Closeable stream) {
        if (stream == null)
            return;
        try {
            stream.close();
        } catch (IOException e) {
            // ignored
        }
    }

    public static void copyFile(File src, File dst) throws IOException {
        // The source is opened before the try. If this throws, nothing is open; if opening dst
        // throws, finally still closes in. dst is overwritten, not appended.
        InputStream in = new FileInputStream(src);
        OutputStream out = null;
        try {
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            closeStream(out);
            closeStream(in);
        }
    }

    public static String loadContent(InputStream stream, String charset) throws IOException {
        return StringUtils.stringFromInputStream(stream, charset);
    }
}

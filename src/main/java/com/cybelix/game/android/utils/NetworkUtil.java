/*
 * Checks connectivity through the active network and moves files over HTTP. downloadFile streams a
 * GET into a file with optional resume and progress reports, and uploadFile POSTs a file as a
 * multipart form. Both return a boolean, log exceptions instead of throwing, and release their
 * connection, streams or client in finally.
 */
package com.cybelix.game.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mimeren.eshore.util.multipart.MultipartEntity;

import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtil {

    private static final String TAG = "NetworkUtil";

    private static final int BUFFER_SIZE = 8192;

    /**
     * Called on the downloading thread after every buffer is written. current counts the bytes now
     * in the file, including any resumed prefix.
     */
    public interface ProgressListener {
        void onProgressUpdated(long current, long total);
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isConnected(context);
    }

    /**
     * Looks only at the type of the active network, not at whether it is connected.
     */
    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean downloadFile(String url, String file) {
        return downloadFile(url, file, false, null);
    }

    /**
     * GETs url into file, making its folder. With resume and N bytes already in the file it asks
     * for "bytes=N-": a 206 answer is appended, a 200 answer rewrites the file. True when the
     * answer is 200 or 206 and the whole body arrived; the listener hears (bytes in file, full
     * size), the size being -1 when the server gives no length.
     */
    public static boolean downloadFile(String url, String file, boolean resume, ProgressListener listener) {
        File target = new File(file);
        File dir = target.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        // Only a resume with an existing, non-empty file sends a Range header; otherwise start is
        // 0.
        long start = resume && target.exists() ? target.length() : 0;

        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (start > 0) {
                conn.setRequestProperty("Range", "bytes=" + start + "-");
            }
            int code = conn.getResponseCode();
            // Any other status, such as a server rejecting the range, returns false and leaves the
            // file untouched.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                Log.w(TAG, "Download %s failed: %d", url, code);
                return false;
            }
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            long done = append ? start : 0;
            long length = conn.getContentLengthLong();
            // Example: with 1000 bytes on disk and resume set, a 206 answer with length 500
            // appends, done starts at 1000 and total is 1500. A 200 answer with length 1500
            // instead gives done 0 and total 1500, and the file is rewritten.
            long total = length < 0 ? -1 : done + length;

            in = conn.getInputStream();
            out = new FileOutputStream(target, append);
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                done += count;
                if (listener != null) {
                    listener.onProgressUpdated(done, total);
                }
            }
            // A body cut short returns false, but the bytes written stay in the file, so a later
            // resume continues from there. With no length given, reaching the end of the stream
            // counts as success.
            return total < 0 || done == total;
        } catch (IOException e) {
            Log.e(TAG, e);
            return false;
        } finally {
            IOUtilities.closeStream(in);
            IOUtilities.closeStream(out);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * POSTs the file as multipart form field "file"; true when the server answers 200.
     */
    public static boolean uploadFile(String file, String url) {
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpPost post = new HttpPost(url);
            // A missing file makes FilePart throw FileNotFoundException, which is an IOException.
            // A malformed url makes HttpPost throw IllegalArgumentException. Both are caught
            // below.
            post.setEntity(new MultipartEntity(new Part[] { new FilePart("file", new File(file)) }));
            HttpResponse response = client.execute(post);
            // Only status 200 counts; any other 2xx answer returns false.
            return response.getStatusLine().getStatusCode() == 200;
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, e);
            return false;
        } finally {
            // Each call builds its own client, so shutting down its connection manager frees
            // everything the call opened.
            client.getConnectionManager().shutdown();
        }
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when no network is active, and callers treat that as disconnected.
        return cm.getActiveNetworkInfo();
    }
}

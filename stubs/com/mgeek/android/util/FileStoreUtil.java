/*
 * Stand-in for the outside library's com.mgeek.android.util.FileStoreUtil: saves a string to a file
 * and reads it back (UTF-8).
 */
package com.mgeek.android.util;

import com.cybelix.game.android.utils.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileStoreUtil {
    private static final String TAG = "FileStoreUtil";

    public static void saveToFile(File file, String data) {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w(TAG, "save failed", e);
        }
    }

    public static String loadFromFile(File file) {
        if (!file.exists()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.w(TAG, "load failed", e);
            return null;
        }
    }
}

/*
 * Forwards to Environment for the shared external storage directory and its mount-state string.
 */
package com.cybelix.game.android.utils;

import android.os.Environment;

import java.io.File;

public class StorageUtil {

    public static File getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory();
    }

    public static String getExternalStorageState() {
        return Environment.getExternalStorageState();
    }
}

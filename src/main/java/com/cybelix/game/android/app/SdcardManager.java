/*
 * Builds the app's working folders under external storage at Android/data/<package> when storage
 * is mounted, otherwise under a private app directory named "assets". init creates the cache,
 * Data, Data/CompiledShaders and temp folders. Each of these except CompiledShaders also gets a
 * .nomedia marker, which keeps media scanners from indexing them. Every getter resolves the base
 * folder again and creates the requested directory on demand, so each call can fall back
 * differently if storage state changes.
 */
package com.cybelix.game.android.app;

import android.content.Context;
import android.util.Log;

import com.cybelix.game.android.utils.StorageUtil;

import java.io.File;
import java.io.IOException;

final class SdcardManager {
    private static final String DIR_DOWNLOAD = "Download";
    private static final String DIR_CACHE = "cache";
    private static final String DIR_RESOURCE = "Data";
    /**
     * Nested under Data, so it relies on the Data folder's own marker and gets none of its own.
     */
    private static final String DIR_COMPILED_SHADERS = "Data/CompiledShaders";
    private static final String DIR_TEMP = "temp";

    public void init() {
        File dir = getDir(DIR_CACHE);
        ensureDir(dir);
        makeNoMedia(dir);

        dir = getDir(DIR_RESOURCE);
        ensureDir(dir);
        makeNoMedia(dir);
        
        dir = getDir(DIR_COMPILED_SHADERS);
        ensureDir(dir);

        dir = getDir(DIR_TEMP);
        ensureDir(dir);
        makeNoMedia(dir);
    }
    
    public File getResourceDir() {
    	return getDir(DIR_RESOURCE);
    }
    
    public File getDownloadDir() {
    	return getDir(DIR_DOWNLOAD);
    }

    public File getTempDir() {
        return getDir(DIR_TEMP);
    }

    private File getDir(String dir) {
        File appFolder = ensureAppFolder();
        File res = new File(appFolder, dir);
        ensureDir(res);
        
        return res;
    }
    
    /**
     * Returns an absolute path to a named subfolder of cache, creating it if needed; names
     * containing separators yield nested folders.
     */
    public String getCacheDir(String cacheName)
    {
        File cacheDir = getDir(DIR_CACHE);
        File dir = new File(cacheDir, cacheName);
        ensureDir(dir);
        
        return dir.getAbsolutePath();
    }

    private void makeNoMedia(File dir) {
        File nomedia = new File(dir, ".nomedia");
        
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private File ensureAppFolder() {
        File dir;
        if (!hasSdcard()) {
            Log.e("SdcardManager", "No Sdcrad");
            dir = AppConfig.getInstance().getAppContext().getDir("assets", Context.MODE_PRIVATE);
        } else {
            dir = new File(StorageUtil.getExternalStorageDirectory(), "Android/data/"
                    + AppConfig.getInstance().getAppContext().getPackageName());
        }
        
        if (!dir.exists()) {
            dir.mkdirs();
        }
        
        return dir;
    }

    private boolean hasSdcard() {
        if (android.os.Environment.MEDIA_MOUNTED.equals(StorageUtil.getExternalStorageState())){
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * A plain file sitting where a directory is expected is deleted and replaced by a directory.
     * mkdirs results are not checked, so callers may still receive a path that does not exist.
     */
    private void ensureDir(File file)
    {
        if (!file.exists())
        {
            file.mkdirs();
        } 
        else
        {
            if (file.isFile())
            {
                file.delete();
                file.mkdirs();
            }
        }
    }
}

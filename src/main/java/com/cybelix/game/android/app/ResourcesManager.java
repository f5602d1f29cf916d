/*
 * Unpacks the bundled resource archive into the parent folder of the configured resource path,
 * tracks resource versions, and downloads a replacement archive. extractResourceData and copyData
 * both expand Data.zip through the two unzip methods, and each entry passes through resolveEntry
 * first. extractResourceData then writes the built-in version into the resource folder's .VERSION
 * file. compareResourceVersion reads that stored version back and compares it with the VERSION
 * asset. Both versions are cached in static fields, so values written by extraction are seen by
 * later comparisons in the same process.
 */
package com.cybelix.game.android.app;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.cybelix.game.android.AppContext;
import com.cybelix.game.android.utils.IOUtilities;
import com.cybelix.game.android.utils.Log;
import com.cybelix.game.android.utils.NetworkUtil;
import com.cybelix.game.android.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ResourcesManager {

	private static final String TAG = ResourcesManager.class.getSimpleName();

	private static final int BUFFER_SIZE = 4096;

	private static final String DATA_FILE_NAME = "Data.zip";
	private static final String DATA_VERSION_FILE_NAME = "VERSION";
	
	private static final String RES_VERSION_FILE_NAME = ".VERSION";

	/**
	 * Cached after the first non-empty load; an empty result is not treated as cached, so the
	 * asset is read again on the next call.
	 */
	private static String s_builtInResourceVersion;
	/**
	 * Set either by extractResourceData or by the first successful read of .VERSION, and returned
	 * without touching the disk afterwards.
	 */
	private static String s_currentResourceVersion;

	public ResourcesManager() {

	}

	/**
	 * Unlike extractResourceData, this writes no .VERSION file and leaves the cached current
	 * version unchanged.
	 */
	public static boolean copyData() {
		boolean ret = false;
		Context ctx = AppConfig.getInstance().getAppContext();
		// The archive is unpacked into the parent of the resource path because its entries are
		// expected to carry the resource folder name themselves.
		File dataPath = new File(AppConfig.getInstance().getResourcePath())
				.getParentFile();
		AssetManager asset_manager = ctx.getAssets();
		File targetFile = new File(dataPath, DATA_FILE_NAME);
		try {
			try (InputStream is = asset_manager.open(DATA_FILE_NAME);
					FileOutputStream os = new FileOutputStream(targetFile)) {
				copyStream(is, os);
			}
			Log.d(TAG, "copy file to " + targetFile);

			// The trailing slash is needed because resolveEntry joins base path and entry name by
			// plain string concatenation.
			unzip(targetFile.getAbsolutePath(), dataPath + "/");
			Log.d(TAG, "unzip data path: " + dataPath);
			// The copied zip is removed only after a successful unzip; an IOException skips the
			// delete and leaves the file behind.
			targetFile.delete();
			ret = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	@SuppressWarnings({ "unused", "unchecked" })
	public static boolean extractResourceData() {
		boolean ret = false;

		AppConfig appConfig = AppConfig.getInstance();
		Context ctx = appConfig.getAppContext();
		File resData = new File(AppConfig.getInstance().getResourcePath());

		File appDataPath = resData.getParentFile();

		File dataFile = new File(appDataPath, DATA_FILE_NAME);

		AssetManager asset_manager = ctx.getAssets();
		
		try {
			Log.d(TAG, "Extracting %s to %s...", DATA_FILE_NAME, appDataPath);
			InputStream is;
			try {
				is = asset_manager.open(DATA_FILE_NAME);
			} catch (FileNotFoundException ex) {
				// Fall back to a previously downloaded archive when the assets have none
				if (dataFile.exists()) {
					is = new FileInputStream(dataFile);
				} else {
					throw ex;
				}
			}

			// Closing the ZipInputStream also closes the underlying asset or file stream opened
			// above.
			try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(is))) {
				unzip(zin, appDataPath + "/");
			}

			// The marker sits inside the resource folder, which the unzip step has just filled, so
			// it is written after extraction.
			File oldVersionFile = new File(resData, RES_VERSION_FILE_NAME);
			if (oldVersionFile.exists()) {
				oldVersionFile.delete();
			}
			// The stored version is always the built-in one, whichever archive source was used;
			// downloadResource builds its URL from this same value.
			String version = loadBuiltInResourceVersion();
			FileOutputStream os = new FileOutputStream(oldVersionFile);
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(os);
			outputStreamWriter.write(String.valueOf(version));
			outputStreamWriter.close();

			os.close();
			// Caching the value here lets compareResourceVersion succeed right away without
			// rereading the file.
			s_currentResourceVersion = version;
			ret = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	

	public static boolean compareResourceVersion() {
		boolean isVersionEqual = false;
		AppConfig config = AppConfig.getInstance();

		try {
			String currentVersion = loadCurrentResourceVersion(config);
			// The loop only acts as a breakable block and runs its body at most once. An empty
			// stored or built-in version leaves the result false, which callers can read as "needs
			// extraction".
			while (!currentVersion.isEmpty()) {
				String builtInVersion = loadBuiltInResourceVersion();
				if (builtInVersion.isEmpty()) {
					break;
				}

				Log.i(TAG,
						"Built-in resource version %s, current resource version: %s.",
						builtInVersion, currentVersion);
				isVersionEqual = builtInVersion.equals(currentVersion);
				break;
			}
		} catch (FileNotFoundException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		} catch (NumberFormatException e) {

			e.printStackTrace();
		}
		return isVersionEqual;
	}

	public static String loadCurrentResourceVersion(AppConfig config) throws FileNotFoundException, IOException {

		if (s_currentResourceVersion != null && !s_currentResourceVersion.isEmpty()) {
			return s_currentResourceVersion;
		}

		File resPath = new File(config.getResourcePath());
		File file = new File(resPath, RES_VERSION_FILE_NAME);
		if (!file.exists()) {
			Log.i(TAG, "Resource version not found, may be this is a old version.");
			return "";
		}

		InputStreamReader isr = new InputStreamReader(new FileInputStream(file));
		StringBuilder builder = new StringBuilder();
		char[] temp = new char[64];
		// A single read of at most 64 chars; trailing slots stay '\0', and the trim below strips
		// them because trim removes every char up to a space.
		isr.read(temp);
		builder.append(temp);

		isr.close();

		String version = builder.toString().trim();
		if (version.isEmpty()) {
			Log.i(TAG, "Resource version %s is invalid.", version);
			return "";
		}

		s_currentResourceVersion = version;

		return version;
	}

	public static String loadBuiltInResourceVersion() {
		if (s_builtInResourceVersion != null &&
				!s_builtInResourceVersion.isEmpty()) {
			return s_builtInResourceVersion;
		}

		// Reads the VERSION asset through the shared application context rather than the AppConfig
		// context used elsewhere here.
		String version = StringUtils.loadFromAssets(AppContext.getInstance(), DATA_VERSION_FILE_NAME).trim();
		if (TextUtils.isEmpty(version)) {
			Log.w(TAG,
					"Built-in resource version file can not be found, use version empty instead.");
			version = "";
		} else {
			version = version.trim();
			if (version == null || version.isEmpty()) {
				Log.w(TAG,
						"Built-in resource version %s is invalid, use version empty instead.",
						version);
				version = "";
			}
		}

		s_builtInResourceVersion = version;
		return version;
	}

	private static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[2048];
		int len;
		// Stops on a read of 0 as well as on end of stream (-1).
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
	}

    @SuppressWarnings("unused")
	public static void unzip(ZipInputStream zin, String path) throws IOException {
    	try {

            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                
                File file = resolveEntry(path, entry.getName());
                if (file == null) {
                    Log.w(TAG, "Skipping %s outside %s", entry.getName(), path);
                    continue;
                }

                if(entry.isDirectory()) {
                     file.mkdirs();
                    continue;
                }
                
                // The buffered wrapper is not closed, since closing it would close zin. It reads
                // -1 at the end of the current entry, so it never reads into the next one.
                BufferedInputStream in = new BufferedInputStream(zin);
                File dir = file.getParentFile();
                if(dir!=null && !dir.exists()) {
                    dir.mkdirs();
                }
                Log.d(TAG, "Unzipping %s...", entry.getName());
                FileOutputStream out = new FileOutputStream(file);
                try (BufferedOutputStream bos = new BufferedOutputStream(out, BUFFER_SIZE)) {
                    byte[] data = new byte[BUFFER_SIZE];
                    int count;
                    while ((count = in.read(data, 0, BUFFER_SIZE)) != -1) {
                        bos.write(data, 0, count);
                    }
                    bos.flush();
                }
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
	
	@SuppressWarnings("unchecked")
	public static void unzip(String srcZipFile, String destPath) throws IOException {
		try (ZipFile zipFile = new ZipFile(srcZipFile))
        {
        	Enumeration<ZipEntry> em = (Enumeration<ZipEntry>) zipFile.entries();
        	while (em.hasMoreElements())
        	{
        	    ZipEntry entry = em.nextElement();
        	    File file = resolveEntry(destPath, entry.getName());
        	    if (file == null)
        	    {
        	        Log.w(TAG, "Skipping %s outside %s", entry.getName(), destPath);
        	        continue;
        	    }
        	    if (entry.isDirectory())
        	    {
        	        file.mkdirs();
        	        continue;
        	    }
        	  
        	    BufferedInputStream in = new BufferedInputStream(zipFile.getInputStream(entry));
        	    File dir = file.getParentFile();
        	    if(dir!=null && !dir.exists())
        	    {
        	    	  dir.mkdirs();
        	    }
        	    FileOutputStream out = new FileOutputStream(file);
        	    try (BufferedOutputStream bos = new BufferedOutputStream(out, BUFFER_SIZE))
        	    {
        	        byte[] data = new byte[BUFFER_SIZE];
        	        int count;
        	        while ((count = in.read(data, 0, BUFFER_SIZE)) != -1)
        	        {
        	        	bos.write(data, 0, count);
        	        }
        	        bos.flush();
        	    }
        	    // Each entry stream is closed explicitly, because only the ZipFile itself is
        	    // managed by try-with-resources.
        	    in.close();    	   
        	}
        } 
        catch (Exception e) 
        {
          throw new IOException(e);
        }
		 
	}

	/**
	 * Returns the file for an entry, or null when its canonical path leaves basePath. Example:
	 * base "/d/app/" and entry "../x" resolve to "/d/x", which does not start with "/d/app/", so
	 * the entry is skipped. The separator suffix also rejects a sibling such as "/d/appX".
	 */
	private static File resolveEntry(String basePath, String entryName) throws IOException {
		String root = new File(basePath).getCanonicalPath();
		File file = new File(basePath + entryName);
		String target = file.getCanonicalPath();
		String prefix = root.endsWith(File.separator) ? root : root + File.separator;
		if (!target.equals(root) && !target.startsWith(prefix)) {
			return null;
		}
		return file;
	}

	/**
	 * Downloads into Data.zip.tmp, then copies it over Data.zip. Only a whole download is copied and
	 * deleted; a failed one stays in the temp file, so the next download can resume it.
	 */
	public static boolean downloadResource(NetworkUtil.ProgressListener listener, boolean cleanDownload) {
		CommonSettings settings = CommonSettings.getSharedInstance();
		String builtInVersion = loadBuiltInResourceVersion();
		// The download URL depends on the built-in version, so the fetched archive matches the
		// version that extractResourceData later records.
		String url = settings.getResourceDownloadUri(builtInVersion).toString();
		File resDir = new File(AppConfig.getInstance().getResourcePath());
		File appDataPath = resDir.getParentFile();

		File dataFile = new File(appDataPath, DATA_FILE_NAME);
		String tempFileName = dataFile.toString() + ".tmp";
		File tempfile = new File(tempFileName);
		// A clean download does not resume a previous partial file
		boolean ret = NetworkUtil.downloadFile(url, tempFileName, !cleanDownload,
				listener);
		if (ret) {
			try {
				// A copy is used instead of a rename; the temp file is deleted once the download
				// succeeded, even if this copy fails.
				IOUtilities.copyFile(tempfile, dataFile);
			} catch (IOException e) {
				e.printStackTrace();
				ret = false;
			}
			tempfile.delete();
		}
		return ret;
	}
}

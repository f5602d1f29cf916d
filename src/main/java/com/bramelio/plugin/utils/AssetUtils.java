/*
 * Copies one bundled asset to a file on disk and reports success as a boolean instead of throwing.
 */
package com.bramelio.plugin.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class AssetUtils {

	/**
	 * 把assets中的文件复制到dest，失败返回false
	 */
	public static boolean copyAsset(Context context, String assetPath, File dest) {
		dest.getParentFile().mkdirs();
		// Both streams close on every path. An existing dest is overwritten, and a read or write
		// error returns false with whatever was written so far left in place.
		try (InputStream in = context.getAssets().open(assetPath);
				OutputStream out = new FileOutputStream(dest)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}

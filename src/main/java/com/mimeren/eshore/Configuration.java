/*
 * Resolves files in the external storage root; the crash report file falls back to the name
 * crash.txt when the requested name is null or empty, so some file is always returned.
 */
package com.mimeren.eshore;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

public class Configuration {

	public static final String TAG_BELUGA = "beluga_show";
	
	private static final String CRASH_FILE = "crash.txt";
	private Configuration(){}

	public static File getExternalDataDir() {
		return Environment.getExternalStorageDirectory();
	}


	public static File getCrashReportFile() {
		return getCrashReportFile(CRASH_FILE);
	}
	
	public static File getCrashReportFile(final String fileName) {
		return new File(Environment.getExternalStorageDirectory(), TextUtils.isEmpty(fileName) ? CRASH_FILE : fileName);
	}

}

/*
 * Reads the real uid of a process from the status file in its /proc/<pid> directory. getUid
 * accepts only a line whose name before the colon is exactly "Uid" and returns the first
 * tab-separated number after it; a missing or unreadable file, no such line, or a parse error
 * yields UNKNOWN_UID.
 */
package com.mimeren.eshore.crashreport;

import com.mimeren.eshore.util.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class ProcFileUtil {

    private static final String TAG = ProcFileUtil.class.getSimpleName();

    public static final int UNKNOWN_UID = -1;

    public static int getUid(File proc) {

        File status = new File(proc, "status");
        if (status.exists() && status.canRead()) {
            FileInputStream fis = null;
            InputStreamReader is = null;
            BufferedReader br = null;
            try {
                fis = new FileInputStream(status);
                is = new InputStreamReader(fis, "utf-8");
                br = new BufferedReader(is);
                String row = null;
                final String uidName = "Uid";
                while ((row = br.readLine()) != null) {
                    if (row.contains(uidName)) {
                        String[] filedValues = row.split(":");
                        // A line with extra colons splits into more than two fields and is
                        // skipped, as is any line whose name merely contains "Uid".
                        if (null != filedValues && filedValues.length == 2) {
                            String filedName = filedValues[0];
                            String filedValue = filedValues[1];
                            if (null != filedName && filedName.equals(uidName)) {
                                filedValue = filedValue.trim();
                                // For a line Uid:<tab>10123<tab>10123<tab>10123<tab>10123, the
                                // trimmed value splits into four fields and the first, 10123, is
                                // returned.
                                String[] uidStrArray = filedValue.split("\t");
                                if (null != uidStrArray && uidStrArray.length > 0) {
                                    // Non-numeric text makes valueOf throw, which the catch logs
                                    // before falling through to UNKNOWN_UID.
                                    return Integer.valueOf(uidStrArray[0]);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.i(TAG, e.toString());
            } finally {
                // Each stream is closed on its own, ignoring close errors, so one failing close
                // does not skip the rest.
                if (null != br) {
                    try {
                        br.close();
                    } catch (Exception e) {
                    }
                }
                if (null != is) {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                }
                if (null != fis) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                    }
                }
            }

        }

        return UNKNOWN_UID;

    }

}

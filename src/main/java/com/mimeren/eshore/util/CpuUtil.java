/*
 * Finds the CPU name in the text returned by the CpuInfo reader and falls back to Build.HARDWARE
 * when no line matches.
 */
package com.mimeren.eshore.util;

import android.os.Build;
import android.text.TextUtils;

import com.cybelix.game.android.utils.CpuInfo;

/**
 * 获取CPU名称
 */
public class CpuUtil {

    private static final String[] NAME_FIELDS = {"Hardware", "Processor", "model name"};

    /**
     * 取 /proc/cpuinfo 中第一个 Hardware、Processor 或 model name 行的值，没有则用 Build.HARDWARE
     */
    public static String getCpuName() {
        String cpuInfo = CpuInfo.getInstance().readCpuInfo();
        if (!TextUtils.isEmpty(cpuInfo)) {
            // Lines are scanned in order, and the first line that starts with any of the three
            // names wins, so a Processor line that comes before the Hardware line is used. The
            // value is everything after the first colon, trimmed: "Hardware\t: abc" gives "abc".
            // Lines without a colon are skipped.
            for (String line : cpuInfo.split("\n")) {
                int index = line.indexOf(':');
                for (String field : NAME_FIELDS) {
                    if (index >= 0 && line.startsWith(field)) {
                        return line.substring(index + 1).trim();
                    }
                }
            }
        }
        return Build.HARDWARE;
    }
}

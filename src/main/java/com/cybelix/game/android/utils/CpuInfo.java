/*
 * Reads /proc/cpuinfo and derives the CPU family, ARM feature bit flags and core count into static
 * fields. Each getter calls initCpuInfo first, which works only while the cached text is null, so
 * the values are computed on first use and shared by every instance. If the text is empty or lacks
 * "ARM", the defaults stay: unknown family, no features and one core. Otherwise the core count,
 * architecture number, Processor line and Features line are parsed in turn. Each later step is
 * skipped when a field it needs is missing.
 */
package com.cybelix.game.android.utils;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

public class CpuInfo {

    /**
     * 识别CPU架构
     */
    public static final int ANDROID_CPU_FAMILY_UNKNOWN = 0;
    public static final int ANDROID_CPU_FAMILY_ARM = 1;
    public static final int ANDROID_CPU_FAMILY_X86 = 2;
    
    /**
     * Feature values are single bits OR-ed into sCpuFeatures; test one with a bitwise AND.
     */
    public static final int ANDROID_CPU_ARM_FEATURE_ARMv7 = 0x0001;
    public static final int ANDROID_CPU_ARM_FEATURE_VFPv3 = 0x0002;
    public static final int ANDROID_CPU_ARM_FEATURE_NEON = 0x0004;
    public static final int ANDROID_CPU_ARM_FEATURE_LDREX_STREX = 0x0008;
    
    private static CpuInfo sInstance = null;
    private static int sCpuFamily = ANDROID_CPU_FAMILY_UNKNOWN;
    private static int sCpuFeatures = 0;
    private static int sCpuCount = 1;
    private static String sCpuInfoString = null;
    
    public static CpuInfo getInstance() {
        if (sInstance == null) {
            sInstance = new CpuInfo();
        }
        return sInstance;
    }
    
    public int getFamily() {
        initCpuInfo();
        return sCpuFamily;
    }
    
    public int getFeatures() {
        initCpuInfo();
        return sCpuFeatures;
    }
    
    public int getCount() {
        initCpuInfo();
        return sCpuCount;
    }
    
    public String readCpuInfo() {
        return IOUtilities.readFileText("/proc/cpuinfo");
    }

    @SuppressWarnings("resource")
	private String extractCpuInfoField(String cpuInfo, String field) {
        Scanner scanner = new Scanner(cpuInfo);
        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            if (!line.startsWith(field)) {
                continue;
            }
            String[] result = line.split(": ");
            if (result.length > 1) {
                return result[1];
            }
        }
        return "";
    }

    @SuppressWarnings("resource")
	private int countCpuInfoField(String cpuInfo, String field) {
        int count = 0;
        Scanner scanner = new Scanner(cpuInfo);
        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            if (line.startsWith(field)) {
                count += 1;
            }
        }
        return count;
    }

    private void initCpuInfo() {
        if (sCpuInfoString == null) {
            sCpuInfoString = readCpuInfo();
            // 判断是否是ARM架构
            if (TextUtils.isEmpty(sCpuInfoString)  || !sCpuInfoString.contains("ARM")) {
                return;
            }
            
            sCpuFamily = ANDROID_CPU_FAMILY_ARM;
            sCpuCount = countCpuInfoField(sCpuInfoString, "processor");
            
            // 如果没找到processor字段，再找Processor字段，仍没有则按一个核心处理
            if (sCpuCount == 0) {
                sCpuCount = countCpuInfoField(sCpuInfoString, "Processor");
                if (sCpuCount == 0) {
                    sCpuCount = 1;
                }
            }
            // 获取ARM的架构版本
            String cpuArch = extractCpuInfoField(sCpuInfoString, "CPU architecture");
            
            // 如果获取不到架构，则不检测CPU特性
            if (TextUtils.isEmpty(cpuArch)) {
                return;
            }
            
            // 获取当前ARM的版本，6/7
            int archNumber = 6;
            boolean hasARMv7 = false;
            try {
                // A value Integer.valueOf cannot parse leaves 6, which gives LDREX_STREX but not
                // ARMv7.
                archNumber = Integer.valueOf(cpuArch);
            } catch (NumberFormatException e) {
            }
            
            hasARMv7 = (archNumber >= 7);
            // 如果包含ARM v7架构，某些设备仍不支持
            if (hasARMv7) {
                String cpuProc = extractCpuInfoField(sCpuInfoString, "Processor");
                // For example, "Processor\t: ARMv6-compatible processor rev 7 (v6l)" clears the v7
                // flag even when the architecture line says 7.
                if (!TextUtils.isEmpty(cpuProc) && cpuProc.contains("(v6l)")) {
                    hasARMv7 = false;
                }             
            }
            if (hasARMv7) {
                sCpuFeatures |= ANDROID_CPU_ARM_FEATURE_ARMv7;
            }
            
            // True unless the architecture parsed to a number below 6.
            if (archNumber >= 6) {
                sCpuFeatures |= ANDROID_CPU_ARM_FEATURE_LDREX_STREX;
            }
            
            // 获取CPU Feature属性
            String cpuFeatures = extractCpuInfoField(sCpuInfoString, "Features");
            if (TextUtils.isEmpty(cpuFeatures)) {
                return;
            }
            
            // Split on single spaces; each flag must match a token exactly, so "vfpv3" does not
            // match "vfpv3d32".
            List<String> featureList = Arrays.asList(cpuFeatures.split(" "));
            if (featureList.contains("vfpv3") || featureList.contains("vfpv3d16")) {
                sCpuFeatures |= ANDROID_CPU_ARM_FEATURE_VFPv3;
            }
            
            if (featureList.contains("neon")) {
                // NEON also sets VFPv3, so both bits are on whenever "neon" is listed.
                sCpuFeatures |= ANDROID_CPU_ARM_FEATURE_NEON | ANDROID_CPU_ARM_FEATURE_VFPv3;
            }
        }
    }          
}

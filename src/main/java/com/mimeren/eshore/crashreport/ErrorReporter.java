package com.mimeren.eshore.crashreport;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import com.mimeren.eshore.util.Constants;
import com.mimeren.eshore.util.IOUtil;
import com.cybelix.game.android.utils.CpuInfo;
import com.mimeren.eshore.util.LogUtil;
import com.mimeren.eshore.util.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Installed as the process-wide default uncaught exception handler; on a crash it zips a
 * device/log report into the app files dir and a delayed background thread uploads it on the next
 * start.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {

    private static final String LOG_TAG = "ErrorReporter";

    private static final String CRASH_FILE = "crash.txt";

    private static final String REPORT_FILE = "report.zip";

    /** A report sent by reportCrashToServerSync, kept apart from a crash's unsent report.zip. */
    private static final String MANUAL_REPORT_FILE = "manual_report.zip";

    /**
     * Milliseconds; 30 * 1000 = 30 seconds waited after init before a stored report is uploaded.
     */
    private static final int UPLOAD_CRASH_FILE_DELAY = 30 * 1000;

    /** Name of the field used to store the registered custom data. */
    private static final String CUSTOM_DATA_KEY = "CustomData";

    private static final String PACKAGE_NAME_KEY = "PackageName";

    private static final String VERSION_NAME_KEY = "VersionName";

    private static final String VERSION_CODE_KEY = "VersionCode";

    private static final String PHONE_MODEL_KEY = "PhoneModel";

    private static final String ANDROID_VERSION_KEY = "AndroidVersion";

    /** The brand of the phone. */
    private static final String BRAND_KEY = "Brand";

    /** The user-visible SDK version of the framework. */
    private static final String SDK_VERSION_KEY = "SDKVersion";

    /** Provided fields. */
    private static final String BOARD_KEY = "Board";

    private static final String DEVICE_KEY = "Device";

    private static final String DISPLAY_KEY = "Display";

    private static final String FINGERPRINT_KEY = "FingerPrint";

    private static final String HOST_KEY = "Host";

    private static final String ID_KEY = "Id";

    private static final String MODEL_KEY = "Model";

    private static final String PRODUCT_KEY = "Product";

    private static final String TAGS_KEY = "Tags";

    private static final String TIME_KEY = "Time";

    private static final String TYPE_KEY = "Type";

    private static final String USER_KEY = "User";

    /** The total internal memory. */
    private static final String TOTAL_MEM_SIZE_KEY = "TotalMem";

    /** The available internal memory. */
    private static final String AVAILABLE_MEM_SIZE_KEY = "AvailableMem";

    private static final String LOCAL_KEY = "Local";

    /** Default static instance. */
    private static ErrorReporter s_singleton;

    private Thread.UncaughtExceptionHandler dfltExceptionHandler;

    private Context mContext;

    /** A map holding the registered customized data. */
    Map<String, String> mCustomParameters = new HashMap<String, String>();

    /**
     * Always true; nothing here checks it before uploading.
     */
    public boolean shouldAutoReport() {

        return true;
    }

    /**
     * A repeated key replaces the earlier value; entries go into the report under CustomData.
     */
    public void addCustomData(String key, String value) {

        mCustomParameters.put(key, value);
    }

    /**
     * @return The customized data in string format.
     */
    private String createCustomInfoString() {

        // Yields an empty string when no custom data was added; entry order follows HashMap
        // iteration, not insertion.
        String CustomInfo = "";
        Iterator<String> iterator = mCustomParameters.keySet().iterator();
        while (iterator.hasNext()) {
            String CurrentKey = iterator.next();
            String CurrentVal = mCustomParameters.get(CurrentKey);
            CustomInfo += CurrentKey + " = " + CurrentVal + "\n";
        }
        return CustomInfo;
    }

    /**
     * @return The static error reporter.
     */
    public static ErrorReporter getInstance() {

        // Lazy creation without synchronization, so two threads racing on the first call could
        // each build an instance.
        if (null == s_singleton) {
            s_singleton = new ErrorReporter();
        }
        return s_singleton;
    }

    /**
     * Initialises the reporter, replacing the default unhandled exception
     * handler.
     * 
     * @param context The application context.
     */
    public void init(Context context) {

        // Installs the new handler.
        dfltExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        mContext = context;

        // Upload waits so it does not compete with app startup; an interrupt only shortens the
        // wait.
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    Thread.sleep(UPLOAD_CRASH_FILE_DELAY);
                } catch (InterruptedException e) {}
                uploadReportFileIfNeeded();
            }
        }).start();
    }

    /**
     * @return The available internal memory in bytes.
     */
    @SuppressWarnings("deprecation")
    public static long getAvailableInternalMemorySize() {

        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Both values are longs, so large partitions do not overflow; e.g. 1,000,000 free blocks
        // of 4096 bytes = 4,096,000,000 bytes.
        return availableBlocks * blockSize;
    }

    /**
     * @return The total internal memory in bytes.
     */
    @SuppressWarnings("deprecation")
    public static long getTotalInternalMemorySize() {

        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return totalBlocks * blockSize;
    }

    /**
     * Collects package, build and memory data for the crash report.
     * 
     * @param context The application context.
     * @param crashProperties A properties object to hold the crash data.
     */
    private void retrieveCrashData(Context context, Properties crashProperties) {

        try {

            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);

            // The package name is put unconditionally below, so the "unavailable" marker set here
            // is always overwritten.
            if (null != pi) {
                crashProperties.put(VERSION_NAME_KEY, (null != pi.versionName) ? pi.versionName
                        : "not set");

                crashProperties.put(VERSION_CODE_KEY, Integer.toString(pi.versionCode));
            } else {
                crashProperties.put(PACKAGE_NAME_KEY, "Package info unavailable");
            }
            crashProperties.put(PACKAGE_NAME_KEY, context.getPackageName());
            crashProperties.put(PHONE_MODEL_KEY, android.os.Build.MODEL);
            crashProperties.put(ANDROID_VERSION_KEY, android.os.Build.VERSION.RELEASE);
            crashProperties.put(SDK_VERSION_KEY, android.os.Build.VERSION.SDK);
            crashProperties.put(BOARD_KEY, android.os.Build.BOARD);
            crashProperties.put(BRAND_KEY, android.os.Build.BRAND);
            crashProperties.put(DEVICE_KEY, android.os.Build.DEVICE);
            crashProperties.put(DISPLAY_KEY, android.os.Build.DISPLAY);
            crashProperties.put(FINGERPRINT_KEY, android.os.Build.FINGERPRINT);
            crashProperties.put(HOST_KEY, android.os.Build.HOST);
            crashProperties.put(ID_KEY, android.os.Build.ID);
            crashProperties.put(MODEL_KEY, android.os.Build.MODEL);
            crashProperties.put(PRODUCT_KEY, android.os.Build.PRODUCT);
            crashProperties.put(TAGS_KEY, android.os.Build.TAGS);
            // Build.TIME is milliseconds since the epoch, as Date expects.
            crashProperties.put(TIME_KEY, new Date(android.os.Build.TIME).toGMTString());
            crashProperties.put(TYPE_KEY, android.os.Build.TYPE);
            crashProperties.put(USER_KEY, android.os.Build.USER);
            crashProperties.put(LOCAL_KEY, Locale.getDefault().toString());
            crashProperties.put(TOTAL_MEM_SIZE_KEY, Formatter.formatFileSize(context,
                    getTotalInternalMemorySize()));
            crashProperties.put(AVAILABLE_MEM_SIZE_KEY, Formatter.formatFileSize(context,
                    getAvailableInternalMemorySize()));
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memoryInfo);
            // Integer division truncates: 1,572,864,000 bytes / 1,048,576 = 1500MB, and anything
            // under 1 MiB shows as 0MB.
            crashProperties.put("AvailRAM", (memoryInfo.availMem / (1024 * 1024)) + "MB");
            crashProperties.put("Threshold", (memoryInfo.threshold / (1024 * 1024)) + "MB");
        } catch (Exception e) {

            LogUtil.i(LOG_TAG, "Error while retrieving crash data" + e.toString());
        }
    }

    /**
     * Writes a report for the exception on a background thread, then passes
     * the exception on to the previous default handler.
     * 
     * @param e The exception.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {

        try {
            Throwable cause = e;
            // A null throwable is replaced so the report and the forwarded call always get a
            // non-null cause.
            if (cause == null) {
                cause = new Exception("Report requested by developer");
            }

            handleException(t, cause);
        } catch (Throwable fatal) {
            LogUtil.i(LOG_TAG, fatal.toString());
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }

    void handleException(final Thread t, final Throwable e) {

        // The report runs on a new thread because the crashing thread may be in a broken state;
        // the previous handler is only called after the zip is written, so the process is not
        // terminated before that.
        new Thread() {

            public void run() {

                String causeContents = Log.getStackTraceString(e);
                LogUtil.i("AndroidRuntime", e.toString());
                createReportFile(causeContents);
                dfltExceptionHandler.uncaughtException(t, e);
            }
        }.start();
    }

    /**
     * Upload crash report
     * */
    private void uploadReportFileIfNeeded() {

        new Thread() {

            @Override
            public void run() {

                File reportFile = getReportFile();
                // The file is deleted only after HTTP 200, so a failed upload is retried at the
                // next init.
                if (reportFile.exists()) {
                    if (uploadReportFile(reportFile)) {
                        reportFile.delete();
                    }
                }
            }
        }.start();
    }

    ArrayList<String> appendLogFile(ArrayList<String> attachdFiles) {

        return appendLogFile(null, attachdFiles);
    }

    ArrayList<String> appendLogFile(String logFimeName, ArrayList<String> attachdFiles) {

        // A null or empty name falls back to crash.txt in the files dir; the file is truncated
        // (append false) before logcat writes into it.
        String logFile = getReportFile(logFimeName).getPath();
        saveLogToFile(logFile, false);

        ArrayList<String> newAttachedFiles = new ArrayList<String>();
        // The log file is always first in the returned list, ahead of the caller's attachments.
        newAttachedFiles.add(logFile);
        if (null != attachdFiles) {
            newAttachedFiles.addAll(attachdFiles);
        }

        return newAttachedFiles;
    }

    void reportCrashToServerAsync(final String causeContents, final ArrayList<String> attachdFiles) {
        final String packageName = mContext.getPackageName();
        new Thread() {

            @Override
            public void run() {

                reportCrashToServerSync(causeContents, attachdFiles, packageName);
            }
        }.start();
    }

    /**
     * Zips the log and the attached files with the given text and uploads them.
     * */
    void reportCrashToServerSync(final String causeContents, final ArrayList<String> attachdFiles,
            final String packageName) {

        // Locks on the interned REPORT_FILE constant so concurrent senders do not overwrite
        // their zip while another is zipping or uploading it. The zip is not report.zip, so a
        // crash's unsent report stays, and it is deleted once sent.
        synchronized (REPORT_FILE) {
            File reportFile = getReportFile(MANUAL_REPORT_FILE);
            ZipUtils.zip(reportFile.getPath(), appendLogFile(attachdFiles), causeContents);
            FileUploader fp = new FileUploader();
            fp.uploadFile(reportFile, Constants.getReportApi(), packageName);
            reportFile.delete();
        }
    }

    /**
     * Translates the properties into text.
     * 
     * @param properties The properties to translate.
     * @return A string containing the properties in text.
     */
    static String getPropertiesText(Properties properties) {

        String propertiesStr = "";
        ByteArrayOutputStream tmpOs = new ByteArrayOutputStream();
        try {
            properties.store(tmpOs, "Device info");
            propertiesStr = new String(tmpOs.toByteArray(), "ISO-8859-1");
        } catch (IOException e) {
            LogUtil.i(LOG_TAG, "failed to getPropertiesText " + e.toString());
        }
        return propertiesStr;
    }

    /**
     * Disables the reporter.
     */
    public void disable() {

        if (null != dfltExceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(dfltExceptionHandler);
        }

    }

    /**
     * Saves the log information to a file.
     * 
     * @param fileName The file name where the information will be saved To.
     * @param append Whether to keep the existing file content.
     */
    private static void saveLogToFile(final String fileName, final boolean append) {

        try {
            // Local monitor used only to let the caller wait for the logcat thread with a timeout.
            final Object lockObject = new Object();

            final Thread t = new Thread(new Runnable() {

                @Override
                public void run() {

                    try {
                        // start from an empty file unless appending
                        if (!append) {
                            File file = new File(fileName);
                            file.delete();
                            file.createNewFile();
                        }
                        // Stops a logcat of this app left from an earlier call before starting a
                        // new dump.
                        ErrorReporter.killLogcatProcess();
                        final Process process = Runtime.getRuntime().exec(
                                String.format(LOG_COMMAND_TEMP, fileName));
                        // "-d" makes logcat dump the buffer and exit, so waitFor returns instead
                        // of blocking forever.
                        process.waitFor();
                        process.destroy();
                    } catch (Exception e) {
                        LogUtil.i(LOG_TAG, "saveLogToFile failed" + e.toString());
                    }
                    // Notifies whether or not logcat succeeded, so the caller only waits the full
                    // timeout when the dump hangs.
                    synchronized (lockObject) {
                        lockObject.notify();
                    }
                }
            });
            t.start();

            /*
             * Waits up to five seconds for the thread to finish.
             */
            synchronized (lockObject) {
                try {
                    // Bounded to 5000 ms; if the thread finishes before the caller starts waiting,
                    // the notify is lost and the full 5 seconds elapse.
                    lockObject.wait(5000);
                } catch (Exception e) {}
            }
            try {
                t.interrupt();
            } catch (Exception e) {}

            // Kills any logcat that outlived the timeout, since interrupting the thread does not
            // stop the child process.
            killLogcatProcess();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.i(LOG_TAG, "saveLogToFile failed" + e.toString());
        }
    }

    static void killLogcatProcess() {

        final File proc = new File("/proc");
        int uid = android.os.Process.myUid();
        final int myPid = android.os.Process.myPid();
        File[] procFiles = proc.listFiles(new FileFilter() {

            @Override
            public boolean accept(File file) {

                // Only numeric /proc entries are process directories; others such as "self" or
                // "meminfo" are skipped.
                return file.canRead() && file.getName().matches("\\d+");
            }
        });

        if (null != procFiles) {
            for (final File f : procFiles) {
                int pid = Integer.parseInt(f.getName());
                int procUid = ProcFileUtil.getUid(f);
                if (procUid != ProcFileUtil.UNKNOWN_UID) {
                    // Kills the logcat children of the same uid only; processes whose uid cannot
                    // be read, and the app's other processes, are left alone.
                    if (uid == procUid && myPid != pid && isLogcat(f)) {
                        android.os.Process.killProcess(pid);
                    }
                }
            }
        }
    }

    /** Whether the process's command line (/proc/<pid>/cmdline) starts with the logcat program. */
    private static boolean isLogcat(File proc) {

        FileInputStream in = null;
        try {
            in = new FileInputStream(new File(proc, "cmdline"));
            byte[] cmdline = new byte[256];
            int length = in.read(cmdline);
            return length > 0 && new String(cmdline, 0, length, "UTF-8").split("\0")[0].endsWith("logcat");
        } catch (Exception e) {
            return false;
        } finally {
            IOUtil.closeStream(in);
        }
    }

    /** The command line for the log. */
    private static final String LOG_COMMAND_TEMP = "logcat -d -v time -f %s\n";

    public File createReportFile(String causeContents) {

        File reportZipFile = getReportFile();
        String reportInfo = createReportInfo(causeContents);
        // Overwrites report.zip on each crash, so only the most recent report is kept until
        // uploaded.
        ZipUtils.zip(reportZipFile.getPath(), appendLogFile(null), reportInfo);
        return reportZipFile;
    }

    private File getReportFile() {

        return new File(mContext.getFilesDir(), REPORT_FILE);
    }

    private File getReportFile(String fileName) {

        // Names are resolved inside the app's private files dir.
        return new File(mContext.getFilesDir(), TextUtils.isEmpty(fileName) ? CRASH_FILE : fileName);
    }

    public String createReportInfo() {

        return createReportInfo(null);
    }

    public String createReportInfo(String errorInfo) {

        Properties crashProperties = new Properties();
        // Add some extra crash context to the map.
        retrieveCrashData(mContext, crashProperties);
        // Add any user data to the map.
        crashProperties.put(CUSTOM_DATA_KEY, createCustomInfoString());

        StringBuilder reportInfo = new StringBuilder();
        reportInfo.append(getPropertiesText(crashProperties));
        reportInfo.append("\n");

        String cpuInfo = CpuInfo.getInstance().readCpuInfo();
        reportInfo.append(cpuInfo);
        reportInfo.append("\n");

        // The cause text is appended last and only when non-empty; with no cause the report holds
        // just properties and CPU info.
        if (!TextUtils.isEmpty(errorInfo)) {
            reportInfo.append(errorInfo);
            reportInfo.append("\n");
        }
        return reportInfo.toString();
    }

    public boolean uploadReportFile(File reportFile) {

        FileUploader fp = new FileUploader();
        // Sends the app's own package name, as reportCrashToServerAsync does for the same part.
        return fp.uploadFile(reportFile, Constants.getReportApi(), mContext.getPackageName());
    }

}

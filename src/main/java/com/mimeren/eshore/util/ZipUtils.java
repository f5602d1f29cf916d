/*
 * Writes a zip at zipPath from a list of files plus one text entry. It returns true on success and
 * false after logging any IOException.
 */
package com.mimeren.eshore.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 压缩工具类
 */
public class ZipUtils {

    private static final String TAG = "ZipUtils";
    private static final String TEXT_ENTRY = "report.txt";

    /**
     * 把存在的文件（以文件名为条目名）和文本（条目 report.txt）压缩到 zipPath
     */
    public static boolean zip(String zipPath, ArrayList<String> files, String text) {
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(zipPath));
            byte[] buffer = new byte[8192];
            for (String path : files) {
                File file = new File(path);
                // Paths that do not name a regular file, including missing ones, are skipped
                // without failing the call.
                if (!file.isFile()) {
                    continue;
                }
                // Entries use the bare file name. Two files with the same name, or a file named
                // report.txt, therefore produce a duplicate entry, which ZipOutputStream rejects
                // with a ZipException, and the call returns false.
                out.putNextEntry(new ZipEntry(file.getName()));
                InputStream in = new FileInputStream(file);
                try {
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    IOUtil.closeStream(in);
                }
                out.closeEntry();
            }
            out.putNextEntry(new ZipEntry(TEXT_ENTRY));
            // text must not be null, because only IOException is caught here.
            out.write(text.getBytes("UTF-8"));
            out.closeEntry();
            // Closing inside the try writes the zip's central directory, so a failure there also
            // returns false; the close in finally only matters when an earlier step failed.
            out.close();
            return true;
        } catch (IOException e) {
            LogUtil.i(TAG, e.toString());
            return false;
        } finally {
            IOUtil.closeStream(out);
        }
    }
}

/*
 * Static text helpers: reading assets and streams into strings, formatting byte sizes, formatting
 * numbers without device locale, and comparing or hashing URLs. formatSize walks the UNIT_FORMATS
 * table built in the static block, and that table's largest-to-smallest order decides which unit
 * is chosen.
 */
package com.cybelix.game.android.utils;

import android.content.Context;
import android.text.TextUtils;

import com.mimeren.eshore.util.SecurityUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URI;
import java.util.Locale;

public class StringUtils
{
    /**
     * One row of the size table: a size at or above thredhold is shown as size divided by base,
     * with two decimals and the unit suffix.
     */
    private static final class UnitFormat
    {

        public String format(long value)
        {
            return String.format("%.2f%s", (float)value / base, unit);
        }

        public final long thredhold;
        public final long base;
        public final String unit;

        UnitFormat(long thredhold, long base, String unit)
        {
            this.thredhold = thredhold;
            this.base = base;
            this.unit = unit;
        }
    }


    public StringUtils()
    {
    }

    /**
     * Logs the error and returns an empty string if the asset cannot be opened or read.
     */
    public static String loadFromAssets(Context context, String file)
    {
        String content = "";
        Log.i("load From assets", file);
        try
        {
            InputStream in = context.getAssets().open(file);
            content = IOUtilities.loadContent(in, "utf-8");
        }
        catch(IOException e)
        {
            Log.e("IOUtilities", e);
        }
        return content;
    }


    /**
     * Reads in BUFFER_SIZE-character chunks until read reports no more data. The stream is not
     * closed here, so the caller still owns it. A null or empty encoding uses the file.encoding
     * system property, or "utf-8" if that is unset.
     */
    public static String stringFromInputStream(InputStream stream, String encoding)
        throws IOException
    {
        if(stream == null)
            throw new IllegalArgumentException("stream may not be null.");
        if(TextUtils.isEmpty(encoding))
            encoding = System.getProperty("file.encoding", "utf-8");
        InputStreamReader reader = new InputStreamReader(stream, encoding);
        StringWriter writer = new StringWriter();
        char buffer[] = new char[BUFFER_SIZE];
        for(int count = reader.read(buffer); count > 0; count = reader.read(buffer))
            writer.write(buffer, 0, count);

        return writer.toString();
    }

    /**
     * Returns the first row whose thredhold the size reaches. For example, 1500 gives 1500/1024 =
     * "1.46KB" and 1000 gives "0.98KB". A size of 999, or any negative size, falls through to its
     * plain digits, such as "999".
     */
    public static final String formatSize(long size)
    {
        UnitFormat formats[] = UNIT_FORMATS;
        int count = formats.length;
        for(int i = 0; i < count; i++)
        {
            UnitFormat formater = formats[i];
            if(size < formater.thredhold)
                continue;
            return formater.format(size);
        }

        return String.valueOf(size);
    }

    /**
     * Empty language and country make the root locale, so decimals use "." and ASCII digits
     * whatever the device locale.
     */
    public static String neutralFormat(String format, Object... objs)
    {
        return String.format(new Locale("", ""), format, objs);
    }

    /**
     * True when both hosts match ignoring case and url's path starts with prefixUrl's path ignoring
     * case; scheme, port and query are not compared. Unparsable input gives false.
     */
    public static boolean urlStartsWithIgnoreScheme(String url, String prefixUrl)
    {
        URI uri;
        URI prefixUri;
        try
        {
            uri = URI.create(url);
            prefixUri = URI.create(prefixUrl);
        }
        catch(IllegalArgumentException e)
        {
            e.printStackTrace();
            return false;
        }
        boolean flag = false;
        // The path test is a plain string prefix, so a prefix path "/ab" also matches "/abc". A
        // URI without a host, such as a relative one, gives false.
        if(uri != null && prefixUri != null && uri.getHost() != null && prefixUri.getHost() != null && uri.getPath() != null && prefixUri.getPath() != null && uri.getHost().equalsIgnoreCase(prefixUri.getHost()) && uri.getPath().toLowerCase().startsWith(prefixUri.getPath().toLowerCase()))
            flag = true;
        return flag;
    }

    /**
     * A null URL gives "". A URL matching Regex.WEB_URL_PATTERN, or one that at least parses with
     * a scheme, is replaced by its MD5 hash from SecurityUtil. Input without a scheme, such as
     * "abc", or input URI.create rejects, is returned unchanged.
     */
    public static String getUrlVerifiedStr(String url)
    {
        if(url == null)
            return "";
        if(!Regex.WEB_URL_PATTERN.matcher(url).matches())
            try
            {
                URI uri = URI.create(url);
                if(uri == null || uri.getScheme() == null)
                    return url;
            }
            catch(IllegalArgumentException e)
            {
                return url;
            }
        return SecurityUtil.md5Hash(url);
    }

    public static boolean startsWithIgnoreCase(String str, String start)
    {
        boolean flag;
        if(str != null && start != null)
            flag = str.toLowerCase().startsWith(start.toLowerCase());
        else
            flag = false;
        return flag;
    }

    public static String getLikeUrlSelection(String urlColName, String url)
    {
        String subUrl;
        if(url.endsWith("/"))
            subUrl = url.substring(0, url.length() - 1);
        else
            subUrl = url + "/";
        // double quotes inside the quoted values are escaped by doubling them
        String escapedUrl = url.replace("\"", "\"\"");
        String escapedSubUrl = subUrl.replace("\"", "\"\"");
        return urlColName + " = " + "\"" + escapedUrl + "\"" + " or " + urlColName + " = " + "\"" + escapedSubUrl + "\"";
    }

    private static final int BUFFER_SIZE = 4096;
    /**
     * Each unit starts at a power of 1000 but divides by a power of 1024; for example, MB starts
     * at 1,000,000 bytes and divides by 1,048,576.
     */
    private static final long UNIT_KB_THREDHOLD = 1000L;
    private static final long UNIT_KB_BASE = 1024L;
    private static final long UNIT_MB_THREDHOLD = 1000000L;
    private static final long UNIT_MB_BASE = 0x100000L;
    private static final long UNIT_GB_THREDHOLD = 1000000000L;
    private static final long UNIT_GB_BASE = 0x40000000L;
    private static final long UNIT_TB_THREDHOLD = 1000000000000L;
    private static final long UNIT_TB_BASE = 0x10000000000L;
    private static final long UNIT_PB_THREDHOLD = 1000000000000000L;
    private static final long UNIT_PB_BASE = 0x4000000000000L;
    private static final long UNIT_EB_THREDHOLD = 1000000000000000000L;
    private static final long UNIT_EB_BASE = 0x1000000000000000L;
    private static final UnitFormat UNIT_FORMATS[];

    static 
    {
        // Largest unit first, because formatSize stops at the first matching row; a smaller unit
        // placed earlier would catch bigger sizes.
        UNIT_FORMATS = (new UnitFormat[] {
            new UnitFormat(UNIT_EB_THREDHOLD, UNIT_EB_BASE, "EB"), new UnitFormat(UNIT_PB_THREDHOLD, UNIT_PB_BASE, "PB"), new UnitFormat(UNIT_TB_THREDHOLD, UNIT_TB_BASE, "TB"), new UnitFormat(UNIT_GB_THREDHOLD, UNIT_GB_BASE, "GB"), new UnitFormat(UNIT_MB_THREDHOLD, UNIT_MB_BASE, "MB"), new UnitFormat(UNIT_KB_THREDHOLD, UNIT_KB_BASE, "KB")
        });
    }
}

/*
 * String helpers: reading a whole stream into a String, formatting with the root locale, comparing
 * URLs by host and path prefix, and building an SQL condition that matches a URL with or without a
 * trailing slash. They also include a case-insensitive prefix test and a check for Chinese
 * characters.
 */
package com.mimeren.eshore.util;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URI;
import java.util.Locale;

public class StringUtils {
    
    private static final String TAG = "StringUtils";
    private final static int BUFFER_SIZE = 1024 * 4;
    /**
     * Matches CJK Unified Ideographs from U+4E00 to U+9FA5.
     */
    private static final String CHECK_CHINESE_REGULAR_EXPRESSION = "[\u4E00-\u9FA5]+";
    
    public static String stringFromInputStream(final InputStream stream,
            String charset) throws IOException {
        if (stream == null) {
          throw new IllegalArgumentException("stream may not be null.");
        }
        if (TextUtils.isEmpty(charset)) {
            // An empty charset falls back to the platform file.encoding, or "utf-8" when that
            // property is unset.
            charset = System.getProperty("file.encoding","utf-8");
        }
        // The stream is not closed here; closing it is the caller's job.
        final InputStreamReader reader = new InputStreamReader(stream, charset);
        final StringWriter writer = new StringWriter();
        final char[] buffer = new char[BUFFER_SIZE];
        int readLength = reader.read(buffer);
        // Stops when read returns -1 at end of stream.
        while (readLength > 0) {
            writer.write(buffer, 0, readLength);
            readLength = reader.read(buffer);
        }
        return writer.toString();
    }
    
	/**
	 * A helper method to call the format method with a language-neutral Locale,
	 * for scenes such as constructing the key field or URL.
	 */
	public static String neutralFormat(String format, Object... args) {
		// The root locale keeps output free of locale-specific digits and separators.
		return String.format(new Locale("", ""), format, args);
	}
	
	/**
	 * 
	 * @param url
	 * @param prefixUrl
	 * @return host相等，且url的path以prefixUrl的path开头时返回true，否则返回false
	 */
	public static boolean urlStartsWithIgnoreScheme(String url, String prefixUrl){
		URI uri,prefixUri;
		try {
			// Malformed syntax makes create throw IllegalArgumentException, handled below as
			// false.
			uri = URI.create(url);
			prefixUri = URI.create(prefixUrl);
		} catch (IllegalArgumentException e) {
			LogUtil.i(TAG, e.toString());
			return false;
        }
		
		if(uri == null || prefixUri == null ||
				uri.getHost() == null || 
				prefixUri.getHost() == null ||
				uri.getPath() == null || 
				prefixUri.getPath() == null ||
				!uri.getHost().equalsIgnoreCase(prefixUri.getHost())
				||!uri.getPath().toLowerCase().startsWith(prefixUri.getPath().toLowerCase())){
			return false;
		}
		return true;
	}
	
	public static boolean startsWithIgnoreCase(String string, String prefix){
		boolean startsWith = false;
		// A null string or prefix gives false.
		if(string != null && prefix != null){
			startsWith = string.toLowerCase().startsWith(prefix.toLowerCase());
		}
		return startsWith;
	}
	
    /**
     * 通过一个字段的名字和url名字,获取一个规格化的String, 有的地址有/ 有的没有/ 为了将可能带有/的url 和 不带/url共同计算
     * 
     * @param columnName 数据库中url所在的字段
     * @param url 需要查询的url
     * @return 规格化后的查询语句
     */
    public static String getLikeUrlSelection(String columnName, String url) {
        String otherUrl = null;
        if (url.endsWith("/")) {
            otherUrl = url.substring(0, url.length() - 1);
        } else {
            otherUrl = url + "/";
        }
        // 转义双引号，避免拼接出错误的查询语句
        String escapedUrl = url.replace("\"", "\"\"");
        String escapedOtherUrl = otherUrl.replace("\"", "\"\"");
        return columnName + " = " + "\"" + escapedUrl + "\"" + " or " + columnName + " = " + "\"" + escapedOtherUrl + "\"";
    }

    /**
     * 判断字符是否含有中文
     * @param str
     */
    public static boolean isContainChinese(String str) {
    	boolean isContainsChinese = false;
    	if(!TextUtils.isEmpty(str)){
    		for(int i = 0;i < str.length(); i ++){
    			// Each UTF-16 unit is tested on its own, so characters outside the range,
    			// including surrogate pairs, never match.
    			String tmp = str.substring(i, i + 1);
    			if(tmp.matches(CHECK_CHINESE_REGULAR_EXPRESSION)){
    				isContainsChinese = true;
    				break;
    			}
    		}		
    	}
        return isContainsChinese;
    }
}

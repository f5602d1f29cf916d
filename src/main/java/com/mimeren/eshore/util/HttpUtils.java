/*
 * Holds the result of an HTTP request and turns response bodies into JSON. Both decode methods
 * read the whole body as UTF-8 text and unzip bodies marked as gzip. They return null for a
 * missing or empty body instead of parsing, and malformed JSON throws JSONException.
 */
package com.mimeren.eshore.util;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP 结果与响应解析
 */
public class HttpUtils {

    /**
     * HttpRequester.request fills this in, and the entity's stream stays unread until one of the
     * decode methods consumes it.
     */
    public static class HttpRequestResult {
        public StatusLine status;
        public HttpEntity entity;
        public HttpResponse response;
    }

    /**
     * 把响应体解析为 JSONObject；entity 为 null 或内容为空时返回 null
     */
    public static JSONObject decodeEntityAsJSONObject(HttpEntity entity) throws IOException, JSONException {
        String text = decodeEntityAsString(entity);
        return TextUtils.isEmpty(text) ? null : new JSONObject(text);
    }

    /**
     * 把响应体解析为 JSONArray；entity 为 null 或内容为空时返回 null
     */
    public static JSONArray decodeEntityAsJSONArray(HttpEntity entity) throws IOException, JSONException {
        String text = decodeEntityAsString(entity);
        return TextUtils.isEmpty(text) ? null : new JSONArray(text);
    }

    // UTF-8 text of the body, unzipped when the entity says Content-Encoding: gzip.
    private static String decodeEntityAsString(HttpEntity entity) throws IOException {
        if (entity == null) {
            return null;
        }
        InputStream in = entity.getContent();
        try {
            Header encoding = entity.getContentEncoding();
            // Only a gzip Content-Encoding, compared ignoring case, wraps the stream; bodies with
            // any other encoding are read as they are.
            if (encoding != null && "gzip".equalsIgnoreCase(encoding.getValue())) {
                in = new GZIPInputStream(in);
            }
            return StringUtils.stringFromInputStream(in, "UTF-8");
        } finally {
            // Closing the outer stream also closes the content stream it wraps.
            IOUtil.closeStream(in);
        }
    }
}

/*
 * Records an API call as one debug log line with the method, URL, status and response text; the
 * request entity and the extra argument are not written.
 */
package com.mimeren.eshore.util;

import org.apache.http.HttpEntity;

/**
 * 接口请求记录
 */
public class ApiTracker {

    private static final String TAG = "ApiTracker";

    public static void trackApiRequest(String url, String method, HttpEntity request, Object extra,
            int status, String json) {
        LogUtil.d(TAG, method + " " + url + " status: " + status + " response: " + json);
    }
}

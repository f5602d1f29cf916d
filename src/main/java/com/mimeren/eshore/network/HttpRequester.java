/*
 * Builds and sends one Apache HttpClient request. The Builder collects the URI, an optional
 * entity, the keep-alive flag, a method name and an interceptor, and build copies them into final
 * fields. request picks the method, attaches the entity only for POST, and applies the Connection
 * header and then the interceptor. It then executes the request on a new DefaultHttpClient and
 * wraps the response, status line and entity in an HttpUtils.HttpRequestResult.
 */
package com.mimeren.eshore.network;

import com.mimeren.eshore.util.HttpUtils;
import com.mimeren.eshore.util.LogUtil;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * HTTP 请求：有请求体时默认 POST，否则 GET；任何状态码都原样返回，响应体不读取
 */
public class HttpRequester {

    private static final String TAG = "HttpRequester";

    private final String mUri;
    private final HttpEntity mEntity;
    private final boolean mKeepAlive;
    private final String mMethod;
    private final InterceptRequest mInterceptRequest;

    /**
     * Receives the fully built request just before it is sent, so it can add or replace headers,
     * including the Connection header set from the keep-alive flag.
     */
    public interface InterceptRequest {
        void intercept(HttpRequestBase request);
    }

    public static class Builder {
        private String mUri;
        private HttpEntity mEntity;
        /**
         * Keep-alive is on by default; only passing false changes the request.
         */
        private boolean mKeepAlive = true;
        private String mMethod;
        private InterceptRequest mInterceptRequest;

        public Builder(String uri) {
            mUri = uri;
        }

        public Builder Entity(HttpEntity entity) {
            mEntity = entity;
            return this;
        }

        public Builder KeepAlive(boolean keepAlive) {
            mKeepAlive = keepAlive;
            return this;
        }

        public Builder Method(String method) {
            mMethod = method;
            return this;
        }

        public Builder InterceptRequest(InterceptRequest interceptRequest) {
            mInterceptRequest = interceptRequest;
            return this;
        }

        /**
         * Kept for the callers; changes nothing (every stand-in server URL is http).
         */
        public Builder CheckSSLCertificate(boolean check) {
            return this;
        }

        public HttpRequester build() {
            return new HttpRequester(this);
        }
    }

    private HttpRequester(Builder builder) {
        mUri = builder.mUri;
        mEntity = builder.mEntity;
        mKeepAlive = builder.mKeepAlive;
        mMethod = builder.mMethod;
        mInterceptRequest = builder.mInterceptRequest;
    }

    /**
     * @param flag kept for the callers; changes nothing.
     */
    public HttpUtils.HttpRequestResult request(boolean flag) throws IOException {
        // An explicit method wins; otherwise an entity means POST and no entity means GET. Only
        // POST, in any letter case, builds a POST request: any other name, such as PUT, becomes a
        // GET and the entity is not sent.
        String method = mMethod != null ? mMethod : (mEntity != null ? HttpPost.METHOD_NAME : HttpGet.METHOD_NAME);
        HttpRequestBase request;
        if (HttpPost.METHOD_NAME.equalsIgnoreCase(method)) {
            HttpPost post = new HttpPost(mUri);
            post.setEntity(mEntity);
            request = post;
        } else {
            request = new HttpGet(mUri);
        }
        if (!mKeepAlive) {
            // Asks the server to close the connection after this response.
            request.setHeader("Connection", "close");
        }
        if (mInterceptRequest != null) {
            mInterceptRequest.intercept(request);
        }

        LogUtil.d(TAG, method + " " + mUri);
        // Each call uses its own client, and I/O failures from execute reach the caller as
        // IOException.
        HttpResponse response = new DefaultHttpClient().execute(request);
        HttpUtils.HttpRequestResult result = new HttpUtils.HttpRequestResult();
        result.response = response;
        result.status = response.getStatusLine();
        result.entity = response.getEntity();
        return result;
    }
}

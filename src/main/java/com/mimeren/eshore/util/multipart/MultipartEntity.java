/*
 * An HttpClient entity that sends commons-httpclient Parts as multipart/form-data under a fixed
 * boundary. The boundary in the Content-Type header and the ASCII bytes handed to Part come from
 * the same constant, so they always match. The length, writeTo and getContent each recompute their
 * result from the same parts.
 */
package com.mimeren.eshore.util.multipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.http.entity.AbstractHttpEntity;

/**
 * multipart/form-data 请求体，内容由 commons-httpclient 的 Part 写出
 */
public class MultipartEntity extends AbstractHttpEntity {

    private static final String BOUNDARY = "----------------eshore-multipart-boundary";

    private final Part[] mParts;
    private final byte[] mBoundary;

    public MultipartEntity(Part[] parts) {
        mParts = parts;
        mBoundary = BOUNDARY.getBytes(StandardCharsets.US_ASCII);
        setContentType("multipart/form-data; boundary=" + BOUNDARY);
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public long getContentLength() {
        try {
            return Part.getLengthOfParts(mParts, mBoundary);
        } catch (IOException e) {
            // -1 tells HttpClient the length is unknown when the parts cannot report one.
            return -1;
        }
    }

    @Override
    public InputStream getContent() throws IOException {
        // The whole body is built in memory before a stream over it is returned.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTo(out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        Part.sendParts(out, mParts, mBoundary);
    }

    @Override
    public boolean isStreaming() {
        return false;
    }
}

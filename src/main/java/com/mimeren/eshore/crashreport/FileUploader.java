/*
 * Sends a report file to a server as a multipart HTTP POST and tells the caller whether the server
 * answered 200. The constructor sets up an HTTP 1.1 client that uploadFile then uses, and any
 * failure along the way is logged and returned as false rather than thrown.
 */
package com.mimeren.eshore.crashreport;

import com.mimeren.eshore.util.LogUtil;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import com.mimeren.eshore.util.multipart.MultipartEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class FileUploader {

    /**
     * Created once per uploader in the constructor and reused by each uploadFile call on the same
     * instance.
     */
    private DefaultHttpClient mHttpClient;

    public FileUploader() {

        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        mHttpClient = new DefaultHttpClient(params);
    }

    /**
     * Uploads the report as a multipart POST.
     * 
     * @param fileToUpload The report file.
     * @param apiUrl The upload address.
     * @param packageName The value sent in the "package" part.
     * @return Whether the server answered with HTTP 200.
     */
    public boolean uploadFile(File fileToUpload, String apiUrl, String packageName) {

        boolean isSuccess = false;
        try {

            HttpPost post = new HttpPost(apiUrl);

            // The body carries the file under the part name "report" and the package name under
            // "package".
            Part[] parts = {
                    new FilePart("report", fileToUpload), new StringPart("package", packageName)
            };

            MultipartEntity entity = new MultipartEntity(parts);
            post.setEntity(entity);
            HttpResponse res = mHttpClient.execute(post);
            int statusCode = res.getStatusLine().getStatusCode();
            // Only an exact 200 counts; a 201 or 204 still returns false.
            if (statusCode == HttpStatus.SC_OK) {
                isSuccess = true;
            }

        } catch (Exception e) {
            // Reached on errors such as an unreachable host; isSuccess stays false.
            LogUtil.i(FileUploader.class.getName(), e.getLocalizedMessage() + e.toString());
        }
        return isSuccess;
    }
}

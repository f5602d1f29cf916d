package com.mimeren.eshore.network;

import static org.junit.Assert.*;

import com.mimeren.eshore.util.HttpUtils;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HttpRequesterTest {
    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = StandInServer.start(80);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void postsAndDecodesJsonPlainAndGzipped() throws Exception {
        server.serveJson("/api/json", "{\"name\":\"麻将\"}");
        HttpUtils.HttpRequestResult result = new HttpRequester.Builder("http://update.game-vendor.example/api/json?x=1")
                .Entity(new StringEntity("a=b")).KeepAlive(false).build().request(false);
        assertEquals(200, result.status.getStatusCode());
        assertEquals("麻将", HttpUtils.decodeEntityAsJSONObject(result.entity).getString("name"));
        StandInServer.Request seen = server.requests().get(0);
        assertEquals("POST", seen.method);
        assertEquals("/api/json?x=1", seen.uri);
        assertEquals("close", seen.headers.getFirst("Connection"));
        assertEquals("a=b", new String(seen.body, "UTF-8"));

        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
            gz.write("[1,2,3]".getBytes("UTF-8"));
        }
        server.serve("/api/gzip", 200, "application/json", zipped.toByteArray());
        result = new HttpRequester.Builder("http://update.game-vendor.example/api/gzip").build().request(false);
        JSONArray array = HttpUtils.decodeEntityAsJSONArray(result.entity);
        assertEquals(3, array.length());
        assertEquals("GET", server.requests().get(1).method);
    }

    @Test
    public void anErrorStatusIsReturnedNotThrown() throws Exception {
        HttpUtils.HttpRequestResult result = new HttpRequester.Builder("http://update.game-vendor.example/missing")
                .build().request(false);
        assertEquals(404, result.status.getStatusCode());
        server.serve("/empty", 304, null, null);
        result = new HttpRequester.Builder("http://update.game-vendor.example/empty").build().request(false);
        assertEquals(304, result.status.getStatusCode());
        assertNull(HttpUtils.decodeEntityAsJSONArray(result.entity));
    }
}

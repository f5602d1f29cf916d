/*
 * Stand-in for the game's servers (update, push, activation, app-list upload, crash upload, downloads), for the
 * tests and the start example. A small local HTTP server over com.sun.net.httpserver: the server names the code
 * uses are mapped to 127.0.0.1 by src/test/hosts, and one instance listens on port 80. It serves only what it is
 * handed: an answer is set per exact path (the query is ignored); every other path answers 404. Every request is
 * recorded (method, path+query, headers, body) for the tests to read.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    /**
     * Only an open-ended "bytes=N-" counts. "bytes=0-99" or "bytes=-500" fails the full match, and
     * the whole file goes out with 200.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    /** One request as the server saw it. */
    public static class Request {
        public final String method;
        /** Path and query, as sent. */
        public final String uri;
        /** Header names are matched without regard to case. */
        public final Headers headers;
        public final byte[] body;

        Request(String method, String uri, Headers headers, byte[] body) {
            this.method = method;
            this.uri = uri;
            this.headers = headers;
            this.body = body;
        }
    }

    private static class Answer {
        final int status;
        final String contentType;
        final byte[] body;
        final File file;

        Answer(int status, String contentType, byte[] body, File file) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.file = file;
        }
    }

    private final HttpServer mServer;
    /**
     * Each exchange runs on its own pooled thread, so requests can be answered at once. stop()
     * shuts this pool down.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final Map<String, Answer> mAnswers = new ConcurrentHashMap<>();
    private final List<Request> mRequests = new CopyOnWriteArrayList<>();

    private StandInServer(int port) throws IOException {
        // A backlog of 0 leaves the queue length to the system default.
        mServer = HttpServer.create(new InetSocketAddress(port), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(mExecutor);
    }

    /** Binds 0.0.0.0:port and starts answering. */
    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer(port);
        server.mServer.start();
        return server;
    }

    /** Answers requests for this exact path (query ignored) with the given status, type and body (null: none; gzip bytes go out as Content-Encoding: gzip). */
    public void serve(String path, int status, String contentType, byte[] body) {
        // Null becomes an empty array, so send() can test the length without a null check.
        mAnswers.put(path, new Answer(status, contentType, body == null ? new byte[0] : body, null));
    }

    /** Answers 200 with this JSON text. */
    public void serveJson(String path, String json) {
        serve(path, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** Answers 200 with the file's bytes (read at request time); "Range: bytes=N-" gets 206 from byte N. */
    public void serveFile(String path, File file) {
        // A null body with a file marks a file answer. The file is read on every request, so
        // changes made between requests are served.
        mAnswers.put(path, new Answer(200, "application/octet-stream", null, file));
    }

    /** Every request seen since the start or the last reset, oldest first. */
    public List<Request> requests() {
        // A copy, so the caller's list does not change as new requests arrive.
        return new ArrayList<>(mRequests);
    }

    /** Forgets all answers and recorded requests. */
    public void reset() {
        mAnswers.clear();
        mRequests.clear();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] requestBody = exchange.getRequestBody().readAllBytes();
            Headers headers = new Headers();
            // The headers are copied so the record keeps them after the exchange is closed.
            headers.putAll(exchange.getRequestHeaders());
            mRequests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(), headers,
                    requestBody));

            // Only the path is looked up, so "/a?x=1" and "/a" get the same answer.
            Answer answer = mAnswers.get(exchange.getRequestURI().getPath());
            if (answer == null) {
                send(exchange, 404, null, new byte[0]);
            } else if (answer.file == null) {
                send(exchange, answer.status, answer.contentType, answer.body);
            } else {
                sendFile(exchange, answer);
            }
        } finally {
            // The exchange is closed even when reading or sending throws, and the exception still
            // goes on up.
            exchange.close();
        }
    }

    private void sendFile(HttpExchange exchange, Answer answer) throws IOException {
        byte[] bytes = Files.readAllBytes(answer.file.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m == null || !m.matches()) {
            send(exchange, 200, answer.contentType, bytes);
            return;
        }
        long from = Long.parseLong(m.group(1));
        if (from >= bytes.length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
            send(exchange, 416, null, new byte[0]);
            return;
        }
        // For a 10-byte file, "bytes=4-" gives "bytes 4-9/10" and 6 bytes. The int cast holds
        // because from is below the length.
        exchange.getResponseHeaders().set("Content-Range",
                "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
        send(exchange, 206, answer.contentType, Arrays.copyOfRange(bytes, (int) from, bytes.length));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        // The gzip magic needs both bytes, so a one-byte body is never marked.
        if (body.length > 1 && body[0] == (byte) 0x1f && body[1] == (byte) 0x8b) {
            // a body handed over already gzipped is sent as such
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        // Here -1 means no body. A length of 0 would make the server send a chunked body instead.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}

// Stand-in for the log service that PandoraLogManager talks to: its token host and its ingest host,
// served over HTTPS on 127.0.0.1:443. Surefire's argLine maps both host names to 127.0.0.1
// (jdk.net.hosts.file) and names the key store that holds the certificate for both.
package com.qiniu.droid.rtc.qos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;

public final class LogServer implements AutoCloseable {
    /** An accepted upload: the token it came with and its decoded JSON body. */
    public static final class Upload {
        public final String token;
        public final JSONArray body;

        Upload(String token, JSONArray body) {
            this.token = token;
            this.body = body;
        }
    }

    public final Set<String> tokens = ConcurrentHashMap.newKeySet();
    public final List<Upload> uploads = new CopyOnWriteArrayList<>();
    private final HttpsServer server;
    private boolean stopped;

    /** Waits a few seconds for the port if another test run on this machine holds it. */
    public LogServer() throws Exception {
        HttpsServer s = null;
        for (int i = 0; s == null; i++) {
            try {
                s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
            } catch (BindException e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        server = s;
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/shortvideo/log/token", this::token);
        server.createContext("/api/v1/data", this::upload);
        server.start();
    }

    private void token(HttpExchange ex) throws IOException {
        if (!host(ex, "log-token.example") || !ex.getRequestMethod().equals("GET")) {
            reply(ex, HttpURLConnection.HTTP_NOT_FOUND, "{\"error\":\"not found\"}");
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        reply(ex, HttpURLConnection.HTTP_OK, "{\"token\":\"" + token + "\"}");
    }

    private void upload(HttpExchange ex) throws IOException {
        if (!host(ex, "log-ingest.example") || !ex.getRequestMethod().equals("POST")) {
            reply(ex, HttpURLConnection.HTTP_NOT_FOUND, "{\"error\":\"not found\"}");
            return;
        }
        String query = ex.getRequestURI().getQuery();
        String token = query == null ? null : query.replaceFirst("^(.*&)?token=([^&]*).*$", "$2");
        if (token == null || !tokens.contains(token)) {
            reply(ex, HttpURLConnection.HTTP_UNAUTHORIZED, "{\"error\":\"bad token\"}");
            return;
        }
        InputStream in = ex.getRequestBody();
        if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        try {
            uploads.add(new Upload(token, new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8))));
        } catch (JSONException | IOException e) {
            reply(ex, HttpURLConnection.HTTP_BAD_REQUEST, "{\"error\":\"bad body\"}");
            return;
        }
        reply(ex, HttpURLConnection.HTTP_OK, "{}");
    }

    private static boolean host(HttpExchange ex, String name) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host != null && host.replaceFirst(":443$", "").equals(name);
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        // A body left unread can stall the next request on a kept-alive HTTPS connection.
        ex.getRequestBody().readAllBytes();
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public synchronized void close() {
        if (!stopped) {
            stopped = true;
            server.stop(0);
        }
    }
}

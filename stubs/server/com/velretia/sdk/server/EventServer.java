/*
 * Stand-in for the event server, for the tests and the example: a small HTTP server on loopback.
 * POST /event checks the "token" header (Base64 of AES with the blank key padded to 16, as Crypto
 * makes it) against the token the server was started with, else answers 401
 * {"message":"Invalid Token"}; POST /log takes journal entries. It keeps what it accepts and
 * answers {"requestId": the count kept so far, "data": the event_type or the entry's sign}.
 * fail(status, message) makes /event refuse with that status until fail(0, null).
 */
package com.velretia.sdk.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class EventServer {
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    public final List<JSONObject> logs = new CopyOnWriteArrayList<>();
    private final String token;
    private final HttpServer server;
    private volatile int failStatus;
    private volatile String failMessage;

    public EventServer(String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/event", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, events, "event_type");
            }
        });
        server.createContext("/log", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, logs, "sign");
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void fail(int status, String message) {
        failMessage = message;
        failStatus = status;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, List<JSONObject> kept, String dataKey) throws IOException {
        int status = 200;
        JSONObject reply = new JSONObject();
        try {
            JSONObject received = new JSONObject(read(exchange.getRequestBody()));
            boolean event = kept == events;
            if (event && !token.equals(decrypt(exchange.getRequestHeaders().getFirst("token")))) {
                status = 401;
                reply.put("message", "Invalid Token");
            } else if (event && failStatus != 0) {
                status = failStatus;
                reply.put("message", failMessage);
            } else {
                kept.add(received);
                reply.put("requestId", String.valueOf(kept.size()));
                reply.put("data", received.optString(dataKey));
            }
        } catch (JSONException e) {
            status = 400;
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String decrypt(String header) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(new byte[16], "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(header)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}

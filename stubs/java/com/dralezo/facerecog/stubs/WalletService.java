// Stand-in for the wallet service that opens the gate (it cannot be had here): an HTTP server on
// this machine answering TongTongInterface's two calls.
// - POST /api/v1/secret_key?userid=... issues a random secret for that userid.
// - POST /api/v1/tt_wallet_call?userid=...&token=... checks the token's HS256 signature with
//   that userid's secret, reads the userkey of its "query" claim, opens the gate for it (prints
//   and records it) and answers code "200"; a token that fails the check gets code "401".
package com.dralezo.facerecog.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

public class WalletService {
    private final Map<String, String> secrets = new HashMap<>();
    private final List<String> gatesOpened = Collections.synchronizedList(new ArrayList<>());
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public WalletService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/secret_key", exchange -> FaceServer.send(exchange, secretKey(query(exchange))));
        server.createContext("/api/v1/tt_wallet_call", exchange -> FaceServer.send(exchange, walletCall(query(exchange))));
        server.start();
    }

    public int getPort() { return server.getAddress().getPort(); }

    /** The user keys that the gate was opened for, in order. */
    public List<String> getGatesOpened() { return gatesOpened; }

    private synchronized JsonObject secretKey(Map<String, String> query) {
        String userId = query.get("userid");
        if (userId == null) {
            return answer("400", "userid is missing");
        }
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        StringBuilder secret = new StringBuilder();
        for (byte b : bytes) {
            secret.append(String.format("%02x", b));
        }
        secrets.put(userId, secret.toString());
        JsonObject data = new JsonObject();
        data.addProperty("skey", secret.toString());
        JsonObject reply = answer("200", "Secret key issued.");
        reply.add("data", data);
        return reply;
    }

    private JsonObject walletCall(Map<String, String> query) {
        String secret;
        synchronized (this) {
            secret = secrets.get(query.get("userid"));
        }
        String userKey;
        try {
            Claims claims = Jwts.parser()
                    .setSigningKey(secret.getBytes())
                    .parseClaimsJws(query.get("token"))
                    .getBody();
            userKey = parse(claims.get("query", String.class)).get("userkey");
        } catch (JwtException | IllegalArgumentException | NullPointerException e) {
            return answer("401", "The gate token is not valid.");
        }
        gatesOpened.add(userKey);
        System.out.println("[wallet] gate opened for " + userKey);
        return answer("200", "Gate opened for " + userKey + ".");
    }

    private static Map<String, String> query(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        return parse(query == null ? "" : query);
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> values = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static JsonObject answer(String code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("message", message);
        return reply;
    }
}

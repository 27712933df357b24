package com.github.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for GitHub's users API (api.github.com/users/{login}) and its avatar host: a loopback
 * HTTP server that answers from the accounts it is given. {@code GET /users/{login}} returns the
 * account's JSON (login, id, type, avatar_url, html_url, url) or GitHub's 404 message;
 * {@code GET /avatars/u/{id}} returns the account's avatar image. Point a client at
 * {@link #getUrl()} in place of https://api.github.com.
 */
public class UsersApiServer {

    private final HttpServer server;
    private final Map<String, byte[]> avatars = new LinkedHashMap<>();

    /**
     * @param avatars each account's login and its avatar image (PNG bytes); ids follow the order.
     */
    public UsersApiServer(Map<String, byte[]> avatars) throws IOException {
        for (Map.Entry<String, byte[]> entry : avatars.entrySet()) {
            this.avatars.put(entry.getKey().toLowerCase(), entry.getValue());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/users/", this::user);
        server.createContext("/avatars/u/", this::avatar);
        server.start();
    }

    /** The API's base address, e.g. http://127.0.0.1:PORT (no trailing slash). */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void user(HttpExchange exchange) throws IOException {
        String login = exchange.getRequestURI().getPath().substring("/users/".length()).toLowerCase();
        // Ids are 1-based positions in the given map, not GitHub's own account ids.
        int id = indexOf(login);
        try {
            JSONObject json = new JSONObject();
            if (id < 0) {
                json.put("message", "Not Found");
                json.put("documentation_url", "https://docs.github.com/rest/users/users#get-a-user");
                send(exchange, 404, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            // The login comes back lowercased, unlike GitHub, which returns the account's own
            // capitalization.
            json.put("login", login);
            json.put("id", id);
            json.put("type", "User");
            json.put("avatar_url", getUrl() + "/avatars/u/" + id + "?v=4");
            json.put("html_url", "https://github.com/" + login);
            json.put("url", getUrl() + "/users/" + login);
            send(exchange, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void avatar(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/avatars/u/".length());
        int i = 1;
        for (byte[] image : avatars.values()) {
            if (String.valueOf(i++).equals(path)) {
                send(exchange, 200, "image/png", image);
                return;
            }
        }
        send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
    }

    private int indexOf(String login) {
        int i = 1;
        for (String key : avatars.keySet()) {
            if (key.equals(login)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

// Stand-in for the app's backend server: one request as the handlers see it, and the {code, message, data} envelope.
package com.elvario.taoanwang.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Req {
    /** Thrown by handlers; becomes {code, message}. */
    public static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public final String method;
    public final String path;
    public final Map<String, String> query;
    public final byte[] body;
    public final String contentType;
    public final String token;
    /** The path segments matched by "*" in the route pattern. */
    public final List<String> params = new ArrayList<>();
    /** The caller, set for every route outside the public ones. */
    public State.Worker worker;

    Req(String method, String path, Map<String, String> query, byte[] body, String contentType, String token) {
        this.method = method;
        this.path = path;
        this.query = query;
        this.body = body;
        this.contentType = contentType;
        this.token = token;
    }

    static ApiError error(int code, String message) {
        return new ApiError(code, message);
    }

    static String envelope(int code, String message, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        if (data != null && !data.isJsonNull()) o.add("data", data);
        return o.toString();
    }

    String param(int i) {
        return params.get(i);
    }

    int intParam(int i) {
        try {
            return Integer.parseInt(params.get(i));
        } catch (NumberFormatException e) {
            throw error(404, "资源不存在");
        }
    }

    int queryInt(String name, int def) {
        String v = query.get(name);
        return v == null ? def : Integer.parseInt(v);
    }

    JsonElement parse() {
        String s = new String(body, StandardCharsets.UTF_8).trim();
        return s.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(s);
    }

    /** The body as an object; {} when empty or "null". */
    JsonObject json() {
        JsonElement e = parse();
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    JsonArray array() {
        JsonElement e = parse();
        return e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static long num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    /** {list, total} for one page (p from 1). */
    static JsonObject page(List<JsonObject> all, int ps, int p) {
        JsonArray list = new JsonArray();
        int from = Math.max(0, (p - 1) * ps);
        for (int i = from; i < all.size() && i < from + ps; i++) list.add(all.get(i));
        JsonObject o = new JsonObject();
        o.add("list", list);
        o.addProperty("total", all.size());
        return o;
    }

    static JsonObject list(JsonArray list) {
        JsonObject o = new JsonObject();
        o.add("list", list);
        return o;
    }
}

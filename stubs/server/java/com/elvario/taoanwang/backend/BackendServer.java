// Stand-in for the app's backend server: HTTP on 127.0.0.1 (JDK HttpServer), routing, and the hooks tests use.
package com.elvario.taoanwang.backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Not part of the app. {@link #shared()} starts one server per JVM; {@link #main} runs one until killed.
 * Routes live in AuthApi, ApplicationApi, OrdersApi and WalletApi; every path outside ".../public/..."
 * needs a known X-Auth-Token. Uploaded files are served back at GET files/&lt;name&gt;, the seed's placeholder
 * pictures at GET img/&lt;name&gt; and a payment link's QR code at the link itself.
 */
public final class BackendServer {
    interface Handler {
        Object handle(Req r) throws IOException;
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.segments = pattern.split("/");
            this.handler = handler;
        }
    }

    private static BackendServer shared;

    public State state = State.load(null);
    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;

    public BackendServer() {
        registerRoutes();
    }

    private void registerRoutes() {
        routes.clear();
        AuthApi.register(this);
        ApplicationApi.register(this);
        OrdersApi.register(this);
        WalletApi.register(this);
    }

    /** Test hook: back to the seeded state, on the same address. */
    public synchronized void reset() {
        state = State.load(state.baseUrl);
        registerRoutes();
    }

    /** The JVM's one running server, started on first use. */
    public static synchronized BackendServer shared() {
        if (shared == null) {
            shared = new BackendServer();
            shared.start();
        }
        return shared;
    }

    /** Binds 127.0.0.1 on a free port; returns the base URL "http://127.0.0.1:PORT/". */
    public synchronized String start() {
        if (server != null) return state.baseUrl;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", this::serve);
        server.start();
        state.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        reset();
        return state.baseUrl;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public String url() {
        return state.baseUrl;
    }

    /** Patterns are paths relative to the base URL; "*" matches one segment (read with Req.param). */
    void on(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    // Test hooks.

    /** The last SMS code sent to this phone (sms send, or a bank card replacement). */
    public String lastCode(String phone) {
        synchronized (state) {
            return state.smsCodes.get(phone);
        }
    }

    public void expireToken(String token) {
        synchronized (state) {
            state.tokens.remove(token);
        }
    }

    /** The customer paid: the order leaves the inworking list. */
    public void markPaid(int orderId) {
        synchronized (state) {
            JsonObject o = state.order(orderId);
            o.addProperty("paid", true);
            o.addProperty("paidPrice", Req.num(o, "totalSetPrice"));
        }
    }

    public void passApplication(int id) {
        synchronized (state) {
            JsonObject a = state.application(id);
            a.addProperty("state", "passed");
            a.addProperty("stateDesc", "审核通过");
            a.addProperty("auditState", "passed");
            for (State.Worker w : state.workers) {
                if (w.id == a.get("workerId").getAsInt()) {
                    w.verified = true;
                    if (w.applicationArchiveNo == null) w.applicationArchiveNo = "A-" + id;
                }
            }
        }
    }

    public void rejectApplication(int id, String message) {
        synchronized (state) {
            JsonObject a = state.application(id);
            a.addProperty("state", "rejected");
            a.addProperty("stateDesc", "审核未通过");
            a.addProperty("auditState", "rejected");
            a.addProperty("auditMessage", message);
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        String method = ex.getRequestMethod();
        byte[] body = readAll(ex.getRequestBody());
        if (method.equals("GET") && !path.startsWith("api/")) {
            byte[] bytes = picture(path, ex.getRequestURI().getRawQuery());
            if (bytes == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                String type = path.startsWith("pay/") ? "image/png" : URLConnection.guessContentTypeFromName(path);
                send(ex, 200, type == null ? "application/octet-stream" : type, bytes);
            }
            return;
        }
        Req r = new Req(method, path, query(ex.getRequestURI().getRawQuery()), body,
                ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestHeaders().getFirst("X-Auth-Token"));
        String answer;
        try {
            synchronized (state) {
                answer = Req.envelope(200, "ok", State.GSON.toJsonTree(dispatch(r)));
            }
        } catch (Req.ApiError e) {
            answer = Req.envelope(e.code, e.getMessage(), null);
        } catch (Exception e) {
            e.printStackTrace();
            answer = Req.envelope(500, "服务器错误：" + e, null);
        }
        send(ex, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    private byte[] picture(String path, String query) throws IOException {
        if (path.startsWith("img/")) {
            try (InputStream in = BackendServer.class.getResourceAsStream("/" + path)) {
                return in == null ? null : readAll(in);
            }
        }
        synchronized (state) {
            if (path.startsWith("pay/orders/")) return OrdersApi.payCode(state, path, query);
            return path.startsWith("files/") ? state.files.get(path.substring("files/".length())) : null;
        }
    }

    private Object dispatch(Req r) throws IOException {
        String[] segs = r.path.split("/");
        for (Route route : routes) {
            if (!route.method.equals(r.method) || route.segments.length != segs.length) continue;
            r.params.clear();
            boolean match = true;
            for (int i = 0; i < segs.length && match; i++) {
                if (route.segments[i].equals("*")) r.params.add(segs[i]);
                else match = route.segments[i].equals(segs[i]);
            }
            if (!match) continue;
            if (!r.path.contains("/public/")) {
                r.worker = r.token == null ? null : state.tokens.get(r.token);
                if (r.worker == null) throw Req.error(401, "您的秘钥已过期，请重新登录！");
            }
            return route.handler.handle(r);
        }
        throw Req.error(404, "接口不存在：" + r.method + " " + r.path);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer s = new BackendServer();
        System.out.println(s.start());
        Thread.currentThread().join();
    }
}

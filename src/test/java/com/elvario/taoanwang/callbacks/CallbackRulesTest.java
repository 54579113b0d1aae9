/*
 * Runs a loopback HTTP server that picks its reply by request path, sends requests through
 * RestTool with recording callbacks, and checks which of onResponse, onError or onAuthError fires.
 * The server starts once before all tests and stops after them, so every test shares one port and
 * base URL. Each request makes the test thread wait with waitUntil until a callback has recorded
 * something, because replies arrive asynchronously.
 */
package com.elvario.taoanwang.callbacks;

import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.models.SummaryInfoData;
import com.elvario.taoanwang.tools.RestTool;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import static com.elvario.taoanwang.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The response rules every callback follows, through RestTool and the okhttputils stand-in: the body's
 * code decides, whatever the HTTP status.
 */
@RunWith(RobolectricTestRunner.class)
public class CallbackRulesTest {
    private static HttpServer server;
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and the real port is read back after start to
        // build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any path other than ok, bad and expired, such as "html" below, gets a body that is
            // not JSON.
            String body = path.equals("/ok") ? "{\"code\":200,\"message\":\"ok\",\"data\":{\"totalIncomes\":12345,\"onlineState\":\"online\"}}"
                    : path.equals("/bad") ? "{\"code\":400,\"message\":\"参数错误\"}"
                    : path.equals("/expired") ? "{\"code\":401,\"message\":\"登录已失效\"}"
                    : "<html>not json</html>";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Only /bad answers HTTP 200 and every other path answers 500, so /ok must still parse
            // as data under 500 and /bad must still fail under 200.
            exchange.sendResponseHeaders(path.equals("/bad") ? 200 : 500, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /**
     * Keeps whatever the fired callback delivered; done() turns true once any one of the three
     * fields is set, which is what get() waits for.
     */
    private static class Recorder extends SummaryInfoDataCallback {
        SummaryInfoData data;
        ErrorMessage error;
        String authError;

        @Override
        public void onResponse(SummaryInfoData response, int id) {
            data = response;
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            error = errorMessage;
        }

        @Override
        public void onAuthError(String s) {
            authError = s;
        }

        boolean done() {
            return data != null || error != null || authError != null;
        }
    }

    private Recorder get(String path) {
        final Recorder recorder = new Recorder();
        RestTool.doGet(base + path, new HashMap<String, String>(), recorder);
        // Without this wait the assertions would read the fields before the asynchronous reply has
        // been delivered.
        waitUntil(recorder::done);
        return recorder;
    }

    @Test
    public void goodBodyIsParsedEvenUnderAnHttpError() {
        Recorder r = get("ok");
        assertEquals(12345, r.data.getData().getTotalIncomes());
        assertEquals("online", r.data.getData().getOnlineState());
    }

    @Test
    public void businessCodesOutside200To399AreErrors() {
        Recorder bad = get("bad");
        assertNull(bad.data);
        assertEquals(400, bad.error.getCode());
        assertEquals("参数错误", bad.error.getMessage());

        Recorder expired = get("expired");
        // A 401 body goes to onAuthError with the server's message, not to onError, so error stays
        // null.
        assertNull(expired.error);
        assertEquals("登录已失效", expired.authError);
    }

    @Test
    public void bodyThatIsNotJsonGivesTheGenericError() {
        Recorder r = get("html");
        // An unparseable body gives code 500 and a fixed message rather than anything taken from
        // the body.
        assertEquals(500, r.error.getCode());
        assertEquals("出错啦！", r.error.getMessage());
    }

    @Test
    public void noContentCallbackHandsOnTheRawBody() {
        // A one-element array lets the anonymous callback store a result that the test thread then
        // polls.
        final String[] result = new String[1];
        RestTool.doPost(base + "ok", new HashMap<String, String>(), new NoContentCallback() {
            @Override
            public void onResponse(String response, int id) {
                result[0] = response;
            }

            @Override
            public void onError(ErrorMessage errorMessage) {
                result[0] = "error";
            }

            @Override
            public void onAuthError(String s) {
                result[0] = "auth";
            }
        });
        waitUntil(() -> result[0] != null);
        // The body is handed over unparsed, so the test searches the raw JSON text.
        assertEquals(true, result[0].contains("\"totalIncomes\":12345"));
    }
}

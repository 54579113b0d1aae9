/*
 * Helpers shared by the order tests. The main one registers a fresh token for the seeded worker in
 * the backend's state, sets that worker's online flag, and saves the matching tokens, verified
 * flag, worker profile and take-orders flag where the app reads them, then grants the permissions
 * the order screens request. The other helpers read an order's state on the server, read a private
 * field by reflection and drain the main looper.
 */
package com.elvario.taoanwang.orders;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.elvario.taoanwang.backend.BackendServer;
import com.elvario.taoanwang.backend.State;
import com.elvario.taoanwang.models.WorkerInfo;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.google.gson.Gson;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/** What the login screen saves for the seeded verified worker, and small steps the order tests share. */
public final class LoggedIn {
    public static final String MOBILE = "13800000000";

    /** Logs in with the online flag, saved and on the server; grants the order screens' permissions. */
    public static String as(BackendServer server, boolean online) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // nanoTime makes each login's token distinct, so calling this again never reuses an
        // earlier token.
        String token = "token-" + System.nanoTime();
        // Takes the same lock the order tests hold whenever they read or change the backend's
        // state.
        synchronized (server.state) {
            State.Worker w = server.state.worker(MOBILE);
            // Mapping the token to the worker is what lets the backend accept requests carrying
            // it.
            server.state.tokens.put(token, w);
            // Matches the refresh token saved on the device below.
            w.refreshToken = "refresh-" + token;
            w.onlineState = online ? "online" : "offline";
        }
        SharedPreferenceTool.saveAccessToken(app, token);
        SharedPreferenceTool.saveRefreshToken(app, "refresh-" + token);
        SharedPreferenceTool.saveVerified(app, true);
        // Gson accepts this lenient JSON with unquoted names and single-quoted strings. The card
        // screen later shows these values, with the id number masked.
        SharedPreferenceTool.saveWorkerInfo(app, new Gson().fromJson("{realName:'张师傅',companyName:'安心开锁服务部',"
                + "idcardNo:'110101199001011237',workingYears:'3～5年',score:4.8,archiveNo:'A-0001'}", WorkerInfo.class));
        // The local take-orders flag mirrors the server's online flag set above.
        SharedPreferenceTool.setTakeOrders(app, online);
        // Granted up front so location, camera and storage requests succeed without a permission
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return token;
    }

    /**
     * Reads the order's current state string under the state lock, for example after an action has
     * been confirmed.
     */
    static String state(BackendServer server, int orderId) {
        synchronized (server.state) {
            return server.state.order(orderId).get("state").getAsString();
        }
    }

    /** A private field's value (a timer task, the service's location listener). */
    public static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's own runtime class, so the field must be
        // declared there and not in a superclass.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Runs every task already queued on the main looper, such as results posted by click handlers.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

package com.elvario.taoanwang.services;

import android.app.Application;
import android.content.Intent;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.elvario.taoanwang.TestSupport;
import com.elvario.taoanwang.backend.BackendServer;
import com.elvario.taoanwang.backend.State;
import com.elvario.taoanwang.tools.InfoTool;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

import static com.elvario.taoanwang.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B4: each AMap fix goes to the backend, upline first after a start, then the online heartbeat. */
@RunWith(RobolectricTestRunner.class)
public class LocServiceTest {
    private static final String SHIFT = "2000-01-01 08:00:00";
    private BackendServer server;
    private Application app;
    private State.Worker worker;

    @Before
    public void setUp() {
        server = TestSupport.backend();
        app = RuntimeEnvironment.getApplication();
        worker = server.state.worker("13800000000");
    }

    private String logIn() {
        String token = "token-" + System.nanoTime();
        synchronized (server.state) {
            server.state.tokens.put(token, worker);
            worker.refreshToken = "refresh-" + System.nanoTime();
        }
        SharedPreferenceTool.saveAccessToken(app, token);
        SharedPreferenceTool.saveRefreshToken(app, worker.refreshToken);
        return token;
    }

    private static AMapLocationListener listener(LocService service) throws Exception {
        Field f = LocService.class.getDeclaredField("locationListener");
        f.setAccessible(true);
        return (AMapLocationListener) f.get(service);
    }

    private static AMapLocation fix(int errorCode) {
        AMapLocation location = new AMapLocation("gps");
        location.setErrorCode(errorCode);
        location.setLatitude(39.9087);
        location.setLongitude(116.4605);
        location.setAddress("北京市朝阳区建国路1号");
        return location;
    }

    private JsonObject sent(Runnable fix) {
        synchronized (server.state) {
            server.state.lastLoc = null;
        }
        fix.run();
        waitUntil(() -> server.state.lastLoc != null);
        synchronized (server.state) { // the handler has finished
            return server.state.lastLoc;
        }
    }

    private boolean broadcastOk() {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("LOC_ACTION".equals(i.getAction()) && i.getBooleanExtra("LOC_FLAG", false)) return true;
        }
        return false;
    }

    @Test
    public void fixesSendUplineThenHeartbeat() throws Exception {
        logIn();
        ServiceController<LocService> service = Robolectric.buildService(LocService.class).create().startCommand(0, 1);
        AMapLocationListener listener = listener(service.get());

        JsonObject loc = sent(() -> listener.onLocationChanged(fix(0)));
        assertEquals(39.9087, loc.get("lat").getAsDouble(), 1e-9);
        assertEquals("北京市朝阳区建国路1号", loc.get("address").getAsString());
        assertTrue(loc.has("deviceNo"));
        assertEquals("online", worker.onlineState);
        assertNotEquals(null, worker.uplineTimestamp);
        waitUntil(this::broadcastOk);
        assertEquals(39.9087, InfoTool.getLocModel().getLat(), 1e-9);

        // Later fixes are heartbeats (the shift's upline time stays); a failed fix still reports, with zeros.
        synchronized (server.state) {
            worker.uplineTimestamp = SHIFT;
        }
        loc = sent(() -> listener.onLocationChanged(fix(4)));
        assertEquals(0, loc.get("lat").getAsDouble(), 0);
        assertEquals(0, loc.get("lng").getAsDouble(), 0);
        assertFalse(loc.has("address"));
        assertEquals(SHIFT, worker.uplineTimestamp);
        assertEquals(39.9087, InfoTool.getLocModel().getLat(), 1e-9);
        sent(() -> listener.onLocationChanged(null));
        assertEquals(SHIFT, worker.uplineTimestamp);

        // A new start command sends upline again.
        service.startCommand(0, 2);
        sent(() -> listener.onLocationChanged(fix(0)));
        assertNotEquals(SHIFT, worker.uplineTimestamp);
        service.destroy();
    }

    @Test
    public void expiredTokenIsRefreshedAndSaved() throws Exception {
        String token = logIn();
        server.expireToken(token);
        AMapLocationListener listener = listener(Robolectric.buildService(LocService.class).create().startCommand(0, 1).get());

        listener.onLocationChanged(fix(0));
        waitUntil(() -> !token.equals(SharedPreferenceTool.getAccessToken(app)));
        String fresh = SharedPreferenceTool.getAccessToken(app);
        assertTrue(server.state.tokens.get(fresh) == worker);
        assertEquals("offline", worker.onlineState);

        // The fix that failed is not resent; the next one is still the upline, with the new token.
        sent(() -> listener.onLocationChanged(fix(0)));
        assertEquals("online", worker.onlineState);
    }
}

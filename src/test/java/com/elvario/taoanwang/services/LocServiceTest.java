package com.elvario.taoanwang.services;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.elvario.taoanwang.TestSupport;
import com.elvario.taoanwang.backend.BackendServer;
import com.elvario.taoanwang.backend.State;
import com.elvario.taoanwang.orders.LoggedIn;
import com.elvario.taoanwang.tools.InfoTool;
import com.elvario.taoanwang.tools.SharedPreferenceTool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import static com.elvario.taoanwang.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** B4: each AMap fix goes to the backend: upline first after a start, then the online heartbeat. */
@RunWith(RobolectricTestRunner.class)
public class LocServiceTest {
    private BackendServer server;
    private AMapLocationListener listener;

    @Before
    public void setUp() {
        server = TestSupport.backend();
    }

    private static AMapLocation fix(int errorCode) {
        AMapLocation location = new AMapLocation("gps");
        location.setErrorCode(errorCode);
        location.setLatitude(39.9087);
        location.setLongitude(116.4605);
        location.setAddress("建国路1号");
        return location;
    }

    /** Reports a fix; returns what the backend got, without the device number. */
    private String sent(AMapLocation location) {
        // Cleared first so the wait below ends only once this fix has reached the backend, not on
        // an earlier one.
        server.state.lastLoc = null;
        listener.onLocationChanged(location);
        waitUntil(() -> server.state.lastLoc != null);
        synchronized (server.state) { // the handler has finished
            // The device number differs from run to run, so it is cut out with its leading comma,
            // e.g. {"lat":1.0,"deviceNo":"x"} becomes {"lat":1.0}.
            return server.state.lastLoc.toString().replaceFirst(",\"deviceNo\":\"[^\"]*\"", "");
        }
    }

    @Test
    public void fixesSendUplineThenHeartbeat() throws Exception {
        String token = LoggedIn.as(server, false);
        State.Worker worker = server.state.worker(LoggedIn.MOBILE);
        // Flags 0 and start id 1; a later start command with a new id is what triggers the next
        // upline.
        ServiceController<LocService> service = Robolectric.buildService(LocService.class).create().startCommand(0, 1);
        listener = (AMapLocationListener) LoggedIn.field(service.get(), "locationListener");

        // An expired token: the fix is not sent again, but the token is refreshed and saved.
        server.expireToken(token);
        listener.onLocationChanged(fix(0));
        waitUntil(() -> !token.equals(SharedPreferenceTool.getAccessToken(service.get())));
        // The refreshed token must map to the same worker, not a new one.
        assertSame(worker, server.state.tokens.get(SharedPreferenceTool.getAccessToken(service.get())));
        // Still offline shows the fix made with the expired token was not resent.
        assertEquals("offline", worker.onlineState);

        assertEquals("{\"lat\":39.9087,\"lng\":116.4605,\"address\":\"建国路1号\"}", sent(fix(0)));
        assertEquals("online", worker.onlineState);
        assertEquals(39.9087, InfoTool.getLocModel().getLat(), 0);
        waitUntil(() -> shadowOf(service.get().getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "LOC_ACTION".equals(i.getAction()) && i.getBooleanExtra("LOC_FLAG", false)));

        // Later fixes are heartbeats (the shift's upline time stays); a failed fix still reports, with zeros.
        worker.uplineTimestamp = "2000-01-01 08:00:00";
        // Any nonzero error code counts as a failed fix; lat and lng go out as 0.0 and the address
        // is left out.
        assertEquals("{\"lat\":0.0,\"lng\":0.0}", sent(fix(4)));
        // A null fix must also reach the backend, or this wait never ends.
        sent(null);
        assertEquals("2000-01-01 08:00:00", worker.uplineTimestamp);
        // Failed and null fixes leave the last good location cached.
        assertEquals(39.9087, InfoTool.getLocModel().getLat(), 0);
        // A new start command sends upline again.
        service.startCommand(0, 2);
        sent(fix(0));
        assertNotEquals("2000-01-01 08:00:00", worker.uplineTimestamp);
        service.destroy();
    }
}

package com.elvario.taoanwang.orders;

import android.Manifest;
import android.app.Application;

import com.elvario.taoanwang.backend.BackendServer;
import com.elvario.taoanwang.backend.State;
import com.elvario.taoanwang.models.WorkerInfo;
import com.elvario.taoanwang.tools.SharedPreferenceTool;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** What the login screen saves for the seeded verified worker, with the order screens' permissions granted. */
final class LoggedIn {
    static final String MOBILE = "13800000000";

    private LoggedIn() {}

    /** Returns the access token. */
    static String as(BackendServer server, boolean online) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String token = "token-" + System.nanoTime();
        String refresh = "refresh-" + System.nanoTime();
        synchronized (server.state) {
            State.Worker w = server.state.worker(MOBILE);
            server.state.tokens.put(token, w);
            w.refreshToken = refresh;
        }
        SharedPreferenceTool.saveAccessToken(app, token);
        SharedPreferenceTool.saveRefreshToken(app, refresh);
        SharedPreferenceTool.saveVerified(app, true);
        SharedPreferenceTool.saveMobile(app, MOBILE);
        WorkerInfo info = new WorkerInfo();
        info.setRealName("张师傅");
        info.setCompanyName("安心开锁服务部");
        info.setIdcardNo("110101199001011234");
        info.setWorkingYears("3～5年");
        info.setFaceRecongizedResultUrl("http://127.0.0.1/img/face.jpg");
        info.setScore(4.8f);
        info.setArchiveNo("A-0001");
        SharedPreferenceTool.saveWorkerInfo(app, info);
        SharedPreferenceTool.setTakeOrders(app, online);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return token;
    }
}

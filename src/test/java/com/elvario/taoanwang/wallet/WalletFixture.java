/*
 * Logs in the seed worker before each wallet test. The server's worker for MOBILE gets the token
 * wallet-token, and the same token, mobile and a real name are saved in SharedPreferenceTool for
 * the screens to read. Subclasses edit the server's wallet and bank accounts directly, open
 * screens with start and check what those screens launched with nextActivity.
 */
package com.elvario.taoanwang.wallet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.elvario.taoanwang.TestSupport;
import com.elvario.taoanwang.backend.BackendServer;
import com.elvario.taoanwang.backend.State;
import com.elvario.taoanwang.models.WorkerInfo;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the wallet tests: the seed worker logged in, its wallet, and a few helpers. */
abstract class WalletFixture {
    static final String MOBILE = "13800000000";
    BackendServer server;
    Context ctx;
    State.Wallet wallet;

    @Before
    public void logInSeedWorker() throws Exception {
        server = TestSupport.backend();
        ctx = RuntimeEnvironment.getApplication();
        server.state.tokens.put("wallet-token", server.state.worker(MOBILE));
        SharedPreferenceTool.saveAccessToken(ctx, "wallet-token");
        SharedPreferenceTool.saveMobile(ctx, MOBILE);
        // Tests that need the name to differ from the verified one overwrite it with saveRealName.
        saveRealName("张师傅");
        wallet = server.state.wallet(MOBILE);
    }

    void saveRealName(String realName) throws Exception {
        WorkerInfo info = new WorkerInfo();
        info.setRealName(realName);
        SharedPreferenceTool.saveWorkerInfo(ctx, info);
    }

    /** An active card of the seed worker in the stand-in, bound if asked. */
    void addCard(int id, String number, boolean bound) {
        JsonObject a = new JsonObject();
        a.addProperty("id", id);
        // workerId 1 and MOBILE tie the account to the seed worker. Every card gets the same bank
        // name, so a test that needs another bank changes it afterwards.
        a.addProperty("workerId", 1);
        a.addProperty("account", number);
        a.addProperty("bankName", "中国工商银行");
        a.addProperty("mobile", MOBILE);
        a.addProperty("active", true);
        server.state.bankAccounts.add(a);
        // Binding writes the id to both the server wallet and local preferences, the two places
        // the screens compare.
        if (bound) {
            wallet.bankAccountId = id;
            SharedPreferenceTool.saveBindCardId(ctx, id);
        }
    }

    /** Starts the screen with the plain intent the app sends. */
    <T extends Activity> T start(Class<T> cls) {
        // setup takes the activity through create, start, resume and visible before it is
        // returned.
        return Robolectric.buildActivity(cls, new Intent(ctx, cls)).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String nextActivity(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        // Each call takes the next recorded intent off the queue, and returns null when no
        // activity was started.
        return next == null ? null : next.getComponent().getClassName();
    }
}

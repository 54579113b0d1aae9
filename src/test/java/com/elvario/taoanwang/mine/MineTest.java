/*
 * Robolectric tests for the profile screen (MineActivity): the worker header, the row that opens
 * each screen, wallet routing by wallet state and token validity, and logout. The static logIn
 * writes the session StartActivity would leave after a verified login straight into
 * SharedPreferenceTool and the server's token map, so tests can open screens without going through
 * the login UI. The helpers row, tap and next find a row, click it and wait for the started
 * intent, and screen reduces that intent to its short class name. The tests change wallet and
 * token state on the server between taps on the same open screen.
 */
package com.elvario.taoanwang.mine;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.TestSupport;
import com.elvario.taoanwang.backend.BackendServer;
import com.elvario.taoanwang.backend.State;
import com.elvario.taoanwang.models.SiteOptionData;
import com.elvario.taoanwang.models.WorkerInfo;
import com.elvario.taoanwang.orders.CardTakePhotoActivity;
import com.elvario.taoanwang.tools.GsonTool;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.elvario.taoanwang.TestSupport.visibleTexts;
import static com.elvario.taoanwang.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** D1: the profile screen, its rows, the wallet routing and logging out. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {
    private BackendServer server;
    private String token;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.backend();
        token = logIn(server, "13800000000");
    }

    /**
     * What a verified login leaves behind (StartActivity.doLogin/startOrderPage): tokens, VERIFY, MOBILE,
     * WORKER_INFO from the worker's application, and the site options. Returns the access token.
     */
    public static String logIn(BackendServer server, String mobile) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        State.Worker worker = server.state.worker(mobile);
        // The token is derived from the mobile number, so repeated calls for the same worker reuse
        // one key in state.tokens.
        String token = "token-" + mobile;
        server.state.tokens.put(token, worker);
        SharedPreferenceTool.saveAccessToken(app, token);
        SharedPreferenceTool.saveRefreshToken(app, "refresh-" + mobile);
        SharedPreferenceTool.saveVerified(app, true);
        SharedPreferenceTool.saveMobile(app, mobile);
        // WorkerInfo's texts have the application's keys.
        JsonObject application = new JsonObject();
        // No break, so the last application for this worker wins; with none, the empty object
        // gives a WorkerInfo with no name or ID.
        for (JsonObject a : server.state.applications) {
            if (a.get("workerId").getAsInt() == worker.id) application = a;
        }
        WorkerInfo info = State.GSON.fromJson(application, WorkerInfo.class);
        // Score and archive number live on the worker rather than the application, so they are
        // copied in after parsing.
        info.setScore(worker.scores);
        info.setArchiveNo(worker.applicationArchiveNo);
        SharedPreferenceTool.saveWorkerInfo(app, info);
        // The site options as the server sends them.
        JsonObject options = new JsonObject();
        server.state.siteOptions.forEach((k, v) -> {
            JsonObject o = new JsonObject();
            o.addProperty("value", v);
            options.add(k, o);
        });
        SharedPreferenceTool.saveSiteOptions(app, GsonTool.fromJson("{\"data\":" + options + "}", SiteOptionData.class).getData());
        return token;
    }

    private MineActivity open() {
        return Robolectric.buildActivity(MineActivity.class, new Intent(RuntimeEnvironment.getApplication(), MineActivity.class)).setup().get();
    }

    /** A row by its index, or the card (-1). */
    private static View row(MineActivity mine, int index) {
        // Rows are the children of motherView in order: 0 history, 1 wallet, 2 messages, 3
        // privacy, 4 agreement, 5 logout.
        return index < 0 ? mine.findViewById(R.id.cardView) : ((LinearLayout) mine.findViewById(R.id.motherView)).getChildAt(index);
    }

    /** Waits for the next screen the profile opens. */
    private static Intent next(MineActivity mine) {
        // Wallet and logout open their screen only after a server reply, so this polls before
        // taking the intent.
        waitUntil(() -> shadowOf(mine).peekNextStartedActivity() != null);
        return shadowOf(mine).getNextStartedActivity();
    }

    private static Intent tap(MineActivity mine, int index) {
        row(mine, index).performClick();
        return next(mine);
    }

    private static String screen(Intent intent) {
        // getShortClassName gives the class relative to the app package, for example
        // ".orders.HistoryOrderActivity".
        return intent.getComponent().getShortClassName();
    }

    @Test
    public void profileShowsTheWorkerAndEachRowOpensItsScreen() {
        MineActivity mine = open();
        assertEquals("返回\n张师傅\n安心开锁服务部\n我的证件\n历史订单\n>\n我的钱包\n>\n消息\n>\n隐私政策\n>\n用户协议\n>\n退出登录\n>\n", visibleTexts(mine));

        Intent card = tap(mine, -1);
        assertTrue(card.getBooleanExtra("JUST_SHOW", false));
        CardTakePhotoActivity shown = Robolectric.buildActivity(CardTakePhotoActivity.class, card).setup().get();
        // With JUST_SHOW set, the card screen hides the camera and only displays the stored card.
        assertEquals(View.GONE, shown.findViewById(R.id.cameraView).getVisibility());
        assertTrue(visibleTexts(shown).contains("张师傅"));

        assertEquals(".orders.HistoryOrderActivity", screen(tap(mine, 0)));
        // The seeded wallet is inactive: its password is set first.
        assertEquals(".wallet.SetWithDrawPwdActivity", screen(tap(mine, 1)));
        assertEquals(".mine.MessagesActivity", screen(tap(mine, 2)));
        Intent policy = tap(mine, 3);
        assertEquals(".login.AboutActivity", screen(policy));
        assertEquals("隐私政策 http://127.0.0.1/privacy", policy.getStringExtra("TITLE") + " " + policy.getStringExtra("LINK"));
        Intent agreement = tap(mine, 4);
        assertEquals("用户协议 http://127.0.0.1/agreement", agreement.getStringExtra("TITLE") + " " + agreement.getStringExtra("LINK"));
    }

    @Test
    public void walletStateDecidesWhereTheWalletRowLeads() {
        MineActivity mine = open();
        State.Wallet wallet = server.state.wallet("13800000000");
        // The wallet row asks the server for the wallet state on each tap, so changing it here
        // changes the next route.
        wallet.state = "normal";
        assertEquals(".wallet.WalletLoginActivity", screen(tap(mine, 1)));

        // A frozen wallet only tells why (the one progress dialog is shown again for this request).
        wallet.state = "freeze";
        wallet.stateDesc = "钱包已冻结";
        row(mine, 1).performClick();
        waitUntil(() -> "钱包已冻结".equals(ShadowToast.getTextOfLatestToast()));
        // A frozen wallet shows the server's stateDesc as a toast and opens nothing.
        assertNull(shadowOf(mine).getNextStartedActivity());

        // An expired token: the reminder's only button logs out.
        server.expireToken(token);
        row(mine, 1).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "提醒".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(".login.StartActivity", screen(next(mine)));
        // Confirming the reminder clears the saved access token as well as returning to
        // StartActivity.
        assertNull(SharedPreferenceTool.getAccessToken(mine));
    }
    @Test
    public void logoutAsksThenSignsOutEverywhere() {
        MineActivity mine = open();
        Application app = RuntimeEnvironment.getApplication();

        // Cancel keeps the session.
        row(mine, 5).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定退出登录？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the dialog's dismissal run before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(confirm.isShowing());
        assertNull(shadowOf(mine).getNextStartedActivity());
        assertEquals(token, SharedPreferenceTool.getAccessToken(app));

        row(mine, 5).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent start = next(mine);
        assertEquals(".login.StartActivity", screen(start));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, start.getFlags());
        assertNull(SharedPreferenceTool.getAccessToken(app));
        assertNull(SharedPreferenceTool.getRefreshToken(app));
        assertFalse(SharedPreferenceTool.isVerified(app));
        // Logout also stops LocService, checked through the application's stopped-service queue.
        assertEquals(".services.LocService", screen(shadowOf(app).getNextStoppedService()));
        // The server dropped the token, so the logout request was sent with it.
        assertFalse(server.state.tokens.containsKey(token));
    }

    @Test
    public void logoutStillSignsOutWhenTheServerRefuses() {
        MineActivity mine = open();
        server.expireToken(token);
        row(mine, 5).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(".login.StartActivity", screen(next(mine)));
        assertNull(SharedPreferenceTool.getAccessToken(mine));
        assertFalse(SharedPreferenceTool.isVerified(mine));
    }
}

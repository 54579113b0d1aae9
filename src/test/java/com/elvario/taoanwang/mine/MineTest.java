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
import com.elvario.taoanwang.callbacks.SiteOptionsCallback;
import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.login.AboutActivity;
import com.elvario.taoanwang.login.StartActivity;
import com.elvario.taoanwang.models.SiteOptionData;
import com.elvario.taoanwang.models.WorkerInfo;
import com.elvario.taoanwang.orders.CardTakePhotoActivity;
import com.elvario.taoanwang.orders.HistoryOrderActivity;
import com.elvario.taoanwang.services.LocService;
import com.elvario.taoanwang.tools.ApiTool;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.elvario.taoanwang.wallet.SetWithDrawPwdActivity;
import com.elvario.taoanwang.wallet.WalletLoginActivity;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

import static com.elvario.taoanwang.TestSupport.visibleTexts;
import static com.elvario.taoanwang.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** D1: the profile screen, its rows, the wallet routing and logging out. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {
    private BackendServer server;
    private String token;

    @Before
    public void setUp() {
        server = TestSupport.backend();
        token = logIn(server, "13800000000");
    }

    /**
     * What a verified login leaves behind (StartActivity.doLogin/startOrderPage): tokens, VERIFY, MOBILE,
     * WORKER_INFO from the worker's application, and the site options. Returns the access token.
     */
    public static String logIn(BackendServer server, String mobile) {
        Application app = RuntimeEnvironment.getApplication();
        String token = "token-" + mobile;
        server.state.tokens.put(token, server.state.worker(mobile));
        SharedPreferenceTool.saveAccessToken(app, token);
        SharedPreferenceTool.saveRefreshToken(app, "refresh-" + mobile);
        SharedPreferenceTool.saveVerified(app, true);
        SharedPreferenceTool.saveMobile(app, mobile);
        WorkerInfo info = new WorkerInfo();
        for (JsonObject a : server.state.applications) {
            if (a.get("workerId").getAsInt() == server.state.worker(mobile).id) {
                info.setRealName(a.get("realName").getAsString());
                info.setCompanyName(a.get("companyName").getAsString());
                info.setIdcardNo(a.get("idcardNo").getAsString());
                info.setWorkingYears(a.get("workingYears").getAsString());
                info.setFaceRecongizedResultUrl(a.get("faceRecongizedResultUrl").getAsString());
            }
        }
        info.setScore(server.state.worker(mobile).scores);
        info.setArchiveNo(server.state.worker(mobile).applicationArchiveNo);
        try {
            SharedPreferenceTool.saveWorkerInfo(app, info);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        final AtomicBoolean saved = new AtomicBoolean();
        ApiTool.getSiteOptions(new SiteOptionsCallback() {
            @Override
            public void onError(ErrorMessage errorMessage) {
            }

            @Override
            public void onAuthError(String s) {
            }

            @Override
            public void onResponse(SiteOptionData response, int id) {
                SharedPreferenceTool.saveSiteOptions(RuntimeEnvironment.getApplication(), response.getData());
                saved.set(true);
            }
        });
        waitUntil(saved::get);
        return token;
    }

    private MineActivity open() {
        return Robolectric.buildActivity(MineActivity.class, new Intent(RuntimeEnvironment.getApplication(), MineActivity.class)).setup().get();
    }

    private static View row(MineActivity mine, int index) {
        return ((LinearLayout) mine.findViewById(R.id.motherView)).getChildAt(index);
    }

    private static Intent tap(MineActivity mine, View view) {
        view.performClick();
        return shadowOf(mine).getNextStartedActivity();
    }

    @Test
    public void profileShowsTheWorkerAndEachRowOpensItsScreen() {
        MineActivity mine = open();
        String texts = visibleTexts(mine);
        for (String s : new String[]{"张师傅", "安心开锁服务部", "我的证件", "历史订单", "我的钱包", "消息", "隐私政策", "用户协议", "退出登录"}) {
            assertTrue(s, texts.contains(s));
        }

        Intent card = tap(mine, mine.findViewById(R.id.cardView));
        assertEquals(CardTakePhotoActivity.class.getName(), card.getComponent().getClassName());
        CardTakePhotoActivity shown = Robolectric.buildActivity(CardTakePhotoActivity.class, card).setup().get();
        assertEquals(View.GONE, shown.findViewById(R.id.cameraView).getVisibility());
        assertTrue(visibleTexts(shown).contains("张师傅"));

        assertEquals(HistoryOrderActivity.class.getName(), tap(mine, row(mine, 0)).getComponent().getClassName());
        assertEquals(MessagesActivity.class.getName(), tap(mine, row(mine, 2)).getComponent().getClassName());
        Intent policy = tap(mine, row(mine, 3));
        assertEquals(AboutActivity.class.getName(), policy.getComponent().getClassName());
        assertEquals("隐私政策", policy.getStringExtra("TITLE"));
        assertEquals("http://127.0.0.1/privacy", policy.getStringExtra("LINK"));
        Intent agreement = tap(mine, row(mine, 4));
        assertEquals("用户协议", agreement.getStringExtra("TITLE"));
        assertEquals("http://127.0.0.1/agreement", agreement.getStringExtra("LINK"));

        // The seeded wallet is inactive: set its password first.
        row(mine, 1).performClick();
        waitUntil(() -> shadowOf(mine).peekNextStartedActivity() != null);
        assertEquals(SetWithDrawPwdActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void walletStateDecidesWhereTheWalletRowLeads() {
        MineActivity mine = open();
        server.state.wallet("13800000000").state = "normal";
        row(mine, 1).performClick();
        waitUntil(() -> shadowOf(mine).peekNextStartedActivity() != null);
        assertEquals(WalletLoginActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());

        // A frozen wallet only tells why (the same progress dialog is shown again for the second request).
        server.state.wallet("13800000000").state = "freeze";
        server.state.wallet("13800000000").stateDesc = "钱包已冻结";
        row(mine, 1).performClick();
        waitUntil(() -> "钱包已冻结".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(mine).getNextStartedActivity());

        // An expired token: the reminder's button logs out.
        server.expireToken(token);
        row(mine, 1).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "提醒".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StartActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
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
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(confirm.isShowing());
        assertNull(shadowOf(mine).getNextStartedActivity());
        assertEquals(token, SharedPreferenceTool.getAccessToken(app));

        row(mine, 5).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shadowOf(mine).peekNextStartedActivity() != null);
        Intent start = shadowOf(mine).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, start.getFlags());
        assertNull(SharedPreferenceTool.getAccessToken(app));
        assertNull(SharedPreferenceTool.getRefreshToken(app));
        assertFalse(SharedPreferenceTool.isVerified(app));
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(LocService.class.getName(), stopped.getComponent().getClassName());
        assertFalse(server.state.tokens.containsKey(token));
    }

    @Test
    public void logoutStillSignsOutWhenTheServerRefuses() {
        MineActivity mine = open();
        server.expireToken(token);
        row(mine, 5).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shadowOf(mine).peekNextStartedActivity() != null);
        assertEquals(StartActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
        assertNull(SharedPreferenceTool.getAccessToken(mine));
        assertFalse(SharedPreferenceTool.isVerified(mine));
    }
}

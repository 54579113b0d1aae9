/*
 * Robolectric tests for StartActivity: the privacy gate on launch, the site options it stores,
 * auto-login with a saved verified token, and the login form. Logins go to the local
 * BackendServer, whose seeded workers and applications decide where login routes: the order page,
 * registration steps two or four, or the rejection screen. Results from the privacy dialog are
 * handed back by hand with receiveResult, because activities built separately in Robolectric are
 * not linked. Most assertions read SharedPreferenceTool after the screens finish their
 * asynchronous work, which is awaited with waitUntil.
 */
package com.elvario.taoanwang.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.TestSupport;
import com.elvario.taoanwang.backend.BackendServer;
import com.elvario.taoanwang.backend.State;
import com.elvario.taoanwang.base.PrivacyDialogActivity;
import com.elvario.taoanwang.models.ApplicationData;
import com.elvario.taoanwang.models.WorkerInfo;
import com.elvario.taoanwang.orders.OrderPageActivity;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.elvario.taoanwang.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Launch (privacy gate, auto-login) and log-in (form checks, routing by the latest application),
 * through the real screens and the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private BackendServer server;
    private Context ctx;

    @Before
    public void setUp() {
        server = TestSupport.backend();
        ctx = RuntimeEnvironment.getApplication();
    }

    private StartActivity launch() {
        // setup() runs create, start and resume, so anything StartActivity does on launch has
        // already started when this returns.
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    private static Intent next(Activity activity) {
        // Launch and login reach the server asynchronously, so this polls with peek, which leaves
        // the intent queued, then takes it with get.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> cls, Intent intent) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
    }

    /** A user who agreed to the privacy terms on an earlier launch. */
    private void agreedBefore() {
        ctx.getSharedPreferences("DATA_MAPS", Context.MODE_PRIVATE).edit()
                .putString("UserPrivacyProtocol", "http://127.0.0.1/home-privacy").commit();
    }

    private static void login(StartActivity start, String phone, String pwd) {
        ((EditText) start.findViewById(R.id.phoneEt)).setText(phone);
        ((EditText) start.findViewById(R.id.pwdEt)).setText(pwd);
        start.findViewById(R.id.loginView).performClick();
    }

    private static ClickableSpan spanAt(TextView view, int index) {
        // getSpans(index, index) returns the clickable spans covering that character; if there is
        // none, [0] throws, which fails the test.
        return ((Spanned) view.getText()).getSpans(index, index, ClickableSpan.class)[0];
    }

    @Test
    public void firstLaunchShowsPrivacyTermsWithLinksAndAgreeStoresSiteOptions() {
        StartActivity start = launch();
        waitUntil(() -> shadowOf(start).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult asked = shadowOf(start).getNextStartedActivityForResult();
        assertOpens(PrivacyDialogActivity.class, asked.intent);
        // StartActivity waits for the dialog's answer under request code 1000.
        assertEquals(1000, asked.requestCode);
        // The three URLs passed to the dialog come from the server's site options.
        assertEquals("http://127.0.0.1/home-privacy", asked.intent.getStringExtra("contentUrl"));
        assertEquals("http://127.0.0.1/agreement", asked.intent.getStringExtra("userProtocolUrl"));
        assertEquals("http://127.0.0.1/privacy", asked.intent.getStringExtra("privacyProtocol"));

        PrivacyDialogActivity dialog = Robolectric.buildActivity(PrivacyDialogActivity.class, asked.intent).setup().get();
        assertEquals("http://127.0.0.1/home-privacy", shadowOf((WebView) dialog.findViewById(R.id.privacy_webview)).getLastLoadedUrl());
        TextView content = dialog.findViewById(R.id.privacy_content);
        // Index 12 lies inside the user-agreement link and index 19 inside the privacy-policy link
        // of the dialog text.
        spanAt(content, 12).onClick(content);
        Intent agreement = next(dialog);
        assertOpens(AboutActivity.class, agreement);
        assertEquals("用户协议", agreement.getStringExtra("TITLE"));
        assertEquals("http://127.0.0.1/agreement", agreement.getStringExtra("LINK"));
        spanAt(content, 19).onClick(content);
        Intent privacy = next(dialog);
        assertEquals("隐私政策", privacy.getStringExtra("TITLE"));
        assertEquals("http://127.0.0.1/privacy", privacy.getStringExtra("LINK"));

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, privacy).setup().get();
        assertEquals("隐私政策", ((TextView) about.findViewById(R.id.titleTv)).getText().toString());
        assertEquals("http://127.0.0.1/privacy", shadowOf((WebView) about.findViewById(R.id.web_view)).getLastLoadedUrl());

        // Viewing the links must not count as consent; only the agree button stores the URL.
        assertEquals("", SharedPreferenceTool.getUserPrivacyProtocol(ctx));
        dialog.findViewById(R.id.agree).performClick();
        assertTrue(dialog.isFinishing());
        // The dialog's result code and intent are passed to StartActivity by hand, so this
        // exercises StartActivity's result handling.
        shadowOf(start).receiveResult(asked.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        assertEquals("http://127.0.0.1/home-privacy", SharedPreferenceTool.getUserPrivacyProtocol(ctx));
        assertEquals("http://127.0.0.1/privacy", SharedPreferenceTool.getPolicy(ctx));
        // The telephone comes from the same site options, so one agree stores the consent URL, the
        // policy link and the phone number together.
        assertEquals("4000000000", SharedPreferenceTool.getTelephone(ctx));
        // Agreeing leaves StartActivity open for the login form.
        assertFalse(start.isFinishing());
    }

    @Test
    public void launchRules() {
        // A token without the verified flag still gets the privacy gate; disagreeing closes the app.
        SharedPreferenceTool.saveAccessToken(ctx, "old-token");
        StartActivity start = launch();
        // This launch uses startActivityForResult too, but next() only needs the intent, since the
        // result is passed in by hand below.
        Intent asked = next(start);
        assertOpens(PrivacyDialogActivity.class, asked);
        PrivacyDialogActivity dialog = Robolectric.buildActivity(PrivacyDialogActivity.class, asked).setup().get();
        dialog.findViewById(R.id.disagree).performClick();
        shadowOf(start).receiveResult(asked, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        assertTrue(start.isFinishing());
        // Disagreeing stores nothing, so the next launch asks again.
        assertEquals("", SharedPreferenceTool.getUserPrivacyProtocol(ctx));

        // Agreed earlier: no dialog, the fresh options are stored.
        agreedBefore();
        // Changing a value before launch shows that each launch stores freshly fetched options
        // rather than keeping earlier ones.
        server.state.siteOptions.put("app.orderRequestReassign.telephone", "4000000001");
        StartActivity again = launch();
        waitUntil(() -> "4000000001".equals(SharedPreferenceTool.getTelephone(ctx)));
        // With consent already stored and no verified token, the launch opens no screen and waits
        // for the login form.
        assertNull(shadowOf(again).getNextStartedActivity());

        // Site options failing: a dialog whose OK closes the app.
        server.state.siteOptions.clear();
        StartActivity failing = launch();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("当前网络异常,请检查您的网络！", shadowOf(error).getMessage().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(failing::isFinishing);

        // A saved token of a verified worker goes straight to the order page.
        SharedPreferenceTool.saveVerified(ctx, true);
        StartActivity auto = launch();
        // Read without waiting: the order page is started during setup(), with no network round
        // trip.
        assertOpens(OrderPageActivity.class, shadowOf(auto).getNextStartedActivity());
        assertTrue(auto.isFinishing());
    }

    @Test
    public void seededWorkerLogsInAndOrderPageOpens() {
        agreedBefore();
        StartActivity start = launch();
        login(start, "13800000000", "123456");
        Intent home = next(start);
        assertOpens(OrderPageActivity.class, home);
        assertTrue(start.isFinishing());

        State.Worker worker = server.state.worker("13800000000");
        // assertSame proves the saved access token maps on the server to this exact seeded worker.
        assertSame(worker, server.state.tokens.get(SharedPreferenceTool.getAccessToken(ctx)));
        assertEquals(worker.refreshToken, SharedPreferenceTool.getRefreshToken(ctx));
        assertTrue(SharedPreferenceTool.isVerified(ctx));
        assertEquals("13800000000", SharedPreferenceTool.getMobile(ctx));
        // isTakeOrders stays false because this seeded worker is not online, unlike the passed
        // case at the end of the next routing test.
        assertFalse(SharedPreferenceTool.isTakeOrders(ctx));
        WorkerInfo info = SharedPreferenceTool.getWorkerInfo(ctx);
        assertEquals("张师傅", info.getRealName());
        assertEquals("110101199001011237", info.getIdcardNo());
        assertEquals("A-0001", info.getArchiveNo());
        assertEquals(4.8f, info.getScore(), 0.001f);
        // The face URL is built on the running server's URL, so it changes with the port.
        assertEquals(server.url() + "img/face.jpg", info.getFaceRecongizedResultUrl());

        OrderPageActivity page = Robolectric.buildActivity(OrderPageActivity.class, home).setup().get();
        // Its summary (orders 104 and 106 in work) comes with the token the login saved.
        waitUntil(() -> "2".equals(((TextView) page.findViewById(R.id.orderNumTv)).getText().toString()));
        assertFalse(page.isFinishing());
    }

    @Test
    public void formChecksAndWrongPassword() {
        agreedBefore();
        StartActivity start = launch();
        // The checks run in this order: empty phone, phone format, empty password, then a password
        // of at least six characters; each one stops the login before any request.
        login(start, "", "123456");
        assertEquals("请输入手机号！", ShadowToast.getTextOfLatestToast());
        // A number starting with 12 fails the phone format check.
        login(start, "12800000000", "123456");
        assertEquals("请输入正确手机号！", ShadowToast.getTextOfLatestToast());
        login(start, "13900000000", "");
        assertEquals("请输入密码！", ShadowToast.getTextOfLatestToast());
        login(start, "13900000000", "12345");
        assertEquals("密码至少6位！", ShadowToast.getTextOfLatestToast());
        // No dialog was created, which shows that none of the four failed checks sent a request.
        assertNull(ShadowDialog.getLatestDialog());

        login(start, "13900000000", "654321");
        waitUntil(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog shown during the request is dismissed again when the login fails.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(SharedPreferenceTool.getAccessToken(ctx));
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void unverifiedWorkerIsRoutedByLatestApplication() {
        agreedBefore();
        StartActivity start = launch();
        login(start, "13900000000", "123456");
        // This worker has no application yet, so login opens step two with no APPLY_INFO to fill
        // in.
        Intent none = next(start);
        assertOpens(RegisterTwoActivity.class, none);
        assertFalse(none.hasExtra("APPLY_INFO"));
        assertFalse(SharedPreferenceTool.isVerified(ctx));
        assertEquals("13900000000", SharedPreferenceTool.getMobile(ctx));

        JsonObject application = new JsonObject();
        application.addProperty("id", 50);
        application.addProperty("workerId", server.state.worker("13900000000").id);
        application.addProperty("state", "draft");
        application.addProperty("realName", "李师傅");
        // The server keeps this same object, so the later addProperty calls change its state
        // between logins without re-adding it.
        server.state.applications.add(application);
        // StartActivity is not finished by these routes, so the same screen logs in again for each
        // case.
        login(start, "13900000000", "123456");
        Intent draft = next(start);
        assertOpens(RegisterTwoActivity.class, draft);
        ApplicationData data = draft.getParcelableExtra("APPLY_INFO");
        assertEquals(50, data.getId());
        assertEquals("李师傅", data.getRealName());

        application.addProperty("state", "submitted");
        login(start, "13900000000", "123456");
        Intent submitted = next(start);
        // A submitted application skips to step four with IS_COMMITED set, which that screen shows
        // as waiting for review.
        assertOpens(RegisterFourActivity.class, submitted);
        assertTrue(submitted.getBooleanExtra("IS_COMMITED", false));

        server.rejectApplication(50, "照片不清晰");
        login(start, "13900000000", "123456");
        Intent rejected = next(start);
        assertOpens(FailPassActivity.class, rejected);
        // The rejection reason given to rejectApplication reaches FailPassActivity through the
        // parcelled ApplicationData.
        assertEquals("照片不清晰", ((ApplicationData) rejected.getParcelableExtra("APPLY_INFO")).getAuditMessage());
        assertFalse(start.isFinishing());

        // Passed while the account is not yet verified: the order page, with the online flag.
        application.addProperty("state", "passed");
        // An online worker makes login store the take-orders flag as true.
        server.state.worker("13900000000").onlineState = "online";
        login(start, "13900000000", "123456");
        assertOpens(OrderPageActivity.class, next(start));
        assertTrue(SharedPreferenceTool.isTakeOrders(ctx));
        // The worker info is taken from the passed application, so its real name is stored.
        assertEquals("李师傅", SharedPreferenceTool.getWorkerInfo(ctx).getRealName());
        assertTrue(start.isFinishing());
    }
}

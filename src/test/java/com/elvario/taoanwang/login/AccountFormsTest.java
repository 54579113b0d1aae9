/*
 * Drives ForgetActivity and RegisterFirstActivity through the form fields they share, reading SMS
 * codes from the test server instead of a phone. sendCode fills the phone field, taps the code
 * button and waits until the server has recorded a code; commit fills phone, code, password and
 * confirmation in that order and taps submit. Results are checked on both sides: the toast and
 * whether the screen finishes, then the server's worker record and tokens against those saved in
 * preferences. setUp stores the agreement links that the register screen and its notice read.
 */
package com.elvario.taoanwang.login;

import android.app.Activity;
import android.content.*;
import android.widget.*;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.TestSupport;
import com.elvario.taoanwang.backend.BackendServer;
import com.elvario.taoanwang.callbacks.AccountContentCallback;
import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.models.*;
import com.elvario.taoanwang.tools.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import static com.elvario.taoanwang.TestSupport.waitUntil;
import static com.elvario.taoanwang.login.ApplicationFormTest.started;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A4 forgot password and A5 register (step 1): SMS code, form checks, the notice, the server's answers. */
@RunWith(RobolectricTestRunner.class)
public class AccountFormsTest {
    /**
     * NEW is not yet registered; OLD is an existing worker whose stored password starts as 123456,
     * as forgotPasswordChecks asserts.
     */
    private static final String NEW = "13700000009", OLD = "13900000000";
    private BackendServer server;
    private Activity activity;

    @Before
    public void setUp() {
        server = TestSupport.backend();
        // the site options StartActivity stores once the privacy terms are agreed
        RuntimeEnvironment.getApplication().getSharedPreferences("DATA_MAPS", Context.MODE_PRIVATE).edit()
                .putString("Agreement", "http://127.0.0.1/agreement")
                .putString("PlatformServiceAgreement", "http://127.0.0.1/authentication").commit();
    }

    private String sendCode(String phone) {
        ((EditText) activity.findViewById(R.id.phoneEt)).setText(phone);
        activity.findViewById(R.id.pinCodeBtn).performClick();
        // The code exists only on the server, and waiting for it confirms the request arrived
        // before the form is submitted.
        waitUntil(() -> server.lastCode(phone) != null);
        return server.lastCode(phone);
    }

    private void commit(String... fields) {
        int[] ids = {R.id.phoneEt, R.id.pinEt, R.id.pwdEt, R.id.pwdEt2};
        // fields needs at least four values, matched to ids by position.
        for (int i = 0; i < 4; i++) ((EditText) activity.findViewById(ids[i])).setText(fields[i]);
        activity.findViewById(R.id.commitView).performClick();
    }

    /**
     * Logs in through ApiTool as OLD, outside any screen, and returns "ok" or the message from
     * whichever error callback fired.
     */
    private String login(String password) {
        String[] result = new String[1];
        ApiTool.login(new LoginModel(OLD, password), new AccountContentCallback() {
            public void onResponse(AccountContent content, int id) { result[0] = "ok"; }
            public void onError(ErrorMessage e) { result[0] = e.getMessage(); }
            public void onAuthError(String message) { result[0] = message; }
        });
        waitUntil(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void forgotPasswordThenLogIn() {
        activity = Robolectric.buildActivity(ForgetActivity.class).setup().get();
        String code = sendCode(OLD);
        Button pinCodeBtn = activity.findViewById(R.id.pinCodeBtn);
        assertFalse(pinCodeBtn.isEnabled()); // the 60 s cooldown
        // The label counts down from 60; the pattern accepts any count from 50 to 59, so the first
        // tick is caught whenever it lands.
        waitUntil(() -> pinCodeBtn.getText().toString().matches("还剩5\\d秒")); // the timer's first tick
        commit(OLD, code, "654321", "654321");
        waitUntil(activity::isFinishing);
        assertEquals("重置密码成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("ok", login("654321"));
        // After the reset the previous password is refused.
        assertEquals("手机号或密码错误", login("123456"));
    }

    @Test
    public void forgotPasswordChecks() {
        activity = Robolectric.buildActivity(ForgetActivity.class).setup().get();
        // With the confirmation empty, submit does nothing, so no toast is shown.
        commit(OLD, "123456", "654321", ""); // inert while a field is empty
        assertNull(ShadowToast.getTextOfLatestToast());
        // The six-digit code check runs before the passwords are compared.
        commit(OLD, "12345", "654321", "654321");
        assertEquals("请输入6位验证码！", ShadowToast.getTextOfLatestToast());
        commit(OLD, "123456", "654321", "654320");
        assertEquals("密码和确认密码不匹配！", ShadowToast.getTextOfLatestToast());
        // no code was sent to this phone: the server refuses and the form stays
        commit(OLD, "123456", "654321", "654321");
        waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        // A refused reset leaves the stored password as it was.
        assertEquals("123456", server.state.worker(OLD).password);
    }

    /** Register step 1 up to the agreed notice; returns the notice request. */
    private Intent agreeToNotice(String phone) {
        // A valid form opens the notice for result with code 1000, passing the
        // PlatformServiceAgreement link stored in setUp as contentUrl.
        commit(phone, sendCode(phone), "abc123", "abc123");
        ShadowActivity.IntentForResult notice = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1000, notice.requestCode);
        assertEquals("http://127.0.0.1/authentication", notice.intent.getStringExtra("contentUrl"));
        Activity dialog = Robolectric.buildActivity(RegisterNoticeDialogActivity.class, notice.intent).setup().get();
        assertTrue(TestSupport.visibleTexts(dialog).contains("淘安锁匠背调服务协议"));
        dialog.findViewById(R.id.agree).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        // The notice intent is returned so the caller can deliver the dialog's result back to the
        // register screen.
        return notice.intent;
    }

    @Test
    public void registerThenApplicationForm() {
        activity = Robolectric.buildActivity(RegisterFirstActivity.class).setup().get();
        shadowOf(activity).receiveResult(agreeToNotice(NEW), Activity.RESULT_OK, null);
        waitUntil(activity::isFinishing);
        started(activity, RegisterTwoActivity.class);
        assertEquals("abc123", server.state.worker(NEW).password);
        // The saved access token must map on the server to the new worker, and the saved refresh
        // token must equal the one the server holds for that worker.
        assertEquals(NEW, server.state.tokens.get(SharedPreferenceTool.getAccessToken(activity)).mobile);
        assertEquals(server.state.worker(NEW).refreshToken, SharedPreferenceTool.getRefreshToken(activity));
        assertFalse(SharedPreferenceTool.isVerified(activity));
    }

    @Test
    public void registerLinksChecksAndRefusals() {
        activity = Robolectric.buildActivity(RegisterFirstActivity.class).setup().get();
        activity.findViewById(R.id.xieYiTv).performClick();
        Intent about = started(activity, AboutActivity.class);
        assertEquals("用户协议", about.getStringExtra("TITLE"));
        assertEquals("http://127.0.0.1/agreement", about.getStringExtra("LINK"));
        activity.findViewById(R.id.zhengceTv).performClick();
        assertEquals("隐私政策", shadowOf(activity).getNextStartedActivity().getStringExtra("TITLE"));

        commit(NEW, "123456", "abc123", ""); // inert while a field is empty
        // No screen started means the incomplete form was not submitted.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // declining the notice sends nothing
        Intent notice = agreeToNotice(OLD);
        shadowOf(activity).receiveResult(notice, Activity.RESULT_CANCELED, null);
        // A declined notice shows no dialog, so no request was started.
        assertNull(ShadowDialog.getLatestDialog());
        // an already registered phone is refused; the form stays
        shadowOf(activity).receiveResult(notice, Activity.RESULT_OK, null);
        waitUntil(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        // A refused registration saves no access token.
        assertNull(SharedPreferenceTool.getAccessToken(activity));
    }
}

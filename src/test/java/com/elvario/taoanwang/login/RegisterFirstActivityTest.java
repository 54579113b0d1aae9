package com.elvario.taoanwang.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.TestSupport;
import com.elvario.taoanwang.backend.BackendServer;
import com.elvario.taoanwang.tools.SharedPreferenceTool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.elvario.taoanwang.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A5: creating the account, with the background-check service agreement. */
@RunWith(RobolectricTestRunner.class)
public class RegisterFirstActivityTest {
    private static final String PHONE = "13700000009";
    private BackendServer server;
    private Activity activity;

    @Before
    public void setUp() {
        server = TestSupport.backend();
        // the site options StartActivity stores once the privacy terms are agreed
        RuntimeEnvironment.getApplication().getSharedPreferences("DATA_MAPS", Context.MODE_PRIVATE).edit()
                .putString("Policy", "http://127.0.0.1/privacy").putString("Agreement", "http://127.0.0.1/agreement")
                .putString("PlatformServiceAgreement", "http://127.0.0.1/authentication").commit();
        activity = Robolectric.buildActivity(RegisterFirstActivity.class).setup().get();
    }

    private void fill(String phone, String pin, String pwd, String pwd2) {
        ((EditText) activity.findViewById(R.id.phoneEt)).setText(phone);
        ((EditText) activity.findViewById(R.id.pinEt)).setText(pin);
        ((EditText) activity.findViewById(R.id.pwdEt)).setText(pwd);
        ((EditText) activity.findViewById(R.id.pwdEt2)).setText(pwd2);
    }

    /** Sends the code, commits the form and agrees to the notice; returns the notice request. */
    private Intent commitAndAgree(String phone) {
        ((EditText) activity.findViewById(R.id.phoneEt)).setText(phone);
        activity.findViewById(R.id.pinCodeBtn).performClick();
        waitUntil(() -> server.lastCode(phone) != null);
        fill(phone, server.lastCode(phone), "abc123", "abc123");
        activity.findViewById(R.id.commitView).performClick();
        ShadowActivity.IntentForResult notice = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RegisterNoticeDialogActivity.class.getName(), notice.intent.getComponent().getClassName());
        assertEquals(1000, notice.requestCode);

        Activity dialog = Robolectric.buildActivity(RegisterNoticeDialogActivity.class, notice.intent).setup().get();
        assertTrue(TestSupport.visibleTexts(dialog).contains("淘安锁匠背调服务协议"));
        assertEquals("http://127.0.0.1/authentication", notice.intent.getStringExtra("contentUrl"));
        dialog.findViewById(R.id.agree).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        return notice.intent;
    }

    @Test
    public void registerThenFillApplication() {
        Intent notice = commitAndAgree(PHONE);
        shadowOf(activity).receiveResult(notice, Activity.RESULT_OK, null);
        waitUntil(activity::isFinishing);
        assertEquals(RegisterTwoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("abc123", server.state.worker(PHONE).password);
        String token = SharedPreferenceTool.getAccessToken(activity);
        assertEquals(PHONE, server.state.tokens.get(token).mobile);
        assertEquals(server.state.worker(PHONE).refreshToken, SharedPreferenceTool.getRefreshToken(activity));
        assertFalse(SharedPreferenceTool.isVerified(activity));
    }

    @Test
    public void agreementLinksOpenAbout() {
        activity.findViewById(R.id.xieYiTv).performClick();
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        assertEquals("用户协议", about.getStringExtra("TITLE"));
        assertEquals("http://127.0.0.1/agreement", about.getStringExtra("LINK"));
        activity.findViewById(R.id.zhengceTv).performClick();
        about = shadowOf(activity).getNextStartedActivity();
        assertEquals("隐私政策", about.getStringExtra("TITLE"));
        assertEquals("http://127.0.0.1/privacy", about.getStringExtra("LINK"));
    }

    @Test
    public void checksAndRefusals() {
        // commit is inert until all four fields are filled
        fill(PHONE, "123456", "abc123", "");
        activity.findViewById(R.id.commitView).performClick();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        fill(PHONE, "12345", "abc123", "abc123");
        activity.findViewById(R.id.commitView).performClick();
        assertEquals("请输入6位验证码！", ShadowToast.getTextOfLatestToast());
        fill(PHONE, "123456", "abc123", "abc124");
        activity.findViewById(R.id.commitView).performClick();
        assertEquals("密码和确认密码不匹配！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // declining the notice registers nothing
        Intent notice = commitAndAgree("13900000000");
        shadowOf(activity).receiveResult(notice, Activity.RESULT_CANCELED, null);
        assertNull(ShadowDialog.getLatestDialog());
        // an already registered phone is refused by the server; the form stays
        shadowOf(activity).receiveResult(notice, Activity.RESULT_OK, null);
        waitUntil(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertNull(SharedPreferenceTool.getAccessToken(activity));
    }
}

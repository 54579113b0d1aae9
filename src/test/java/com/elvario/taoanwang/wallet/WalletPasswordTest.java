package com.elvario.taoanwang.wallet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.TestSupport;
import com.elvario.taoanwang.backend.BackendServer;
import com.elvario.taoanwang.backend.State;
import com.elvario.taoanwang.models.WorkerInfo;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.jungly.gridpasswordview.GridPasswordView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.elvario.taoanwang.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** D3-D5: set, enter and reset the wallet password. */
@RunWith(RobolectricTestRunner.class)
public class WalletPasswordTest {
    static final String MOBILE = "13800000000";
    private BackendServer server;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.backend();
        ctx = RuntimeEnvironment.getApplication();
        logIn(server, ctx);
    }

    /** What the login saves for the verified seed worker, with a token the stand-in knows. */
    static void logIn(BackendServer server, Context ctx) throws Exception {
        server.state.tokens.put("wallet-token", server.state.worker(MOBILE));
        SharedPreferenceTool.saveAccessToken(ctx, "wallet-token");
        SharedPreferenceTool.saveMobile(ctx, MOBILE);
        WorkerInfo info = new WorkerInfo();
        info.setRealName("张师傅");
        SharedPreferenceTool.saveWorkerInfo(ctx, info);
    }

    static String nextActivity(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private static void fill(Activity a, String pin, String pwd, String pwd2) {
        ((EditText) a.findViewById(R.id.pinEt)).setText(pin);
        ((EditText) a.findViewById(R.id.pwdEt)).setText(pwd);
        ((EditText) a.findViewById(R.id.pwdEt2)).setText(pwd2);
    }

    private static String otherCode(String code) {
        return code.equals("111111") ? "222222" : "111111";
    }

    @Test
    public void setPasswordActivatesWalletAndOpensIt() {
        ActivityController<SetWithDrawPwdActivity> c = Robolectric.buildActivity(SetWithDrawPwdActivity.class,
                new Intent(ctx, SetWithDrawPwdActivity.class)).setup();
        SetWithDrawPwdActivity a = c.get();
        EditText phone = a.findViewById(R.id.phoneEt);
        assertEquals(MOBILE, phone.getText().toString());
        assertFalse(phone.isEnabled());
        a.findViewById(R.id.pinCodeBtn).performClick();
        waitUntil(() -> server.lastCode(MOBILE) != null);
        assertFalse(a.findViewById(R.id.pinCodeBtn).isEnabled());

        fill(a, server.lastCode(MOBILE), "654321", "654321");
        a.findViewById(R.id.commitView).performClick();
        waitUntil(a::isFinishing);
        assertEquals(MyWalletActivity.class.getName(), nextActivity(a));
        State.Wallet w = server.state.wallet(MOBILE);
        assertEquals("normal", w.state);
        assertEquals("654321", w.password);
        c.pause().stop().destroy();
    }

    @Test
    public void setPasswordRulesAndWrongCode() {
        ActivityController<SetWithDrawPwdActivity> c = Robolectric.buildActivity(SetWithDrawPwdActivity.class,
                new Intent(ctx, SetWithDrawPwdActivity.class)).setup();
        SetWithDrawPwdActivity a = c.get();
        // Nothing to commit until the code and both passwords are filled.
        fill(a, "123456", "654321", "");
        assertFalse(a.findViewById(R.id.commitView).hasOnClickListeners());

        fill(a, "12345", "654321", "654321");
        a.findViewById(R.id.commitView).performClick();
        assertEquals("请输入6位验证码！", ShadowToast.getTextOfLatestToast());
        fill(a, "123456", "65432", "65432");
        a.findViewById(R.id.commitView).performClick();
        assertEquals("钱包密码必须为6位数字！", ShadowToast.getTextOfLatestToast());
        fill(a, "123456", "654321", "654320");
        a.findViewById(R.id.commitView).performClick();
        assertEquals("密码和确认密码不匹配！", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.pinCodeBtn).performClick();
        waitUntil(() -> server.lastCode(MOBILE) != null);
        fill(a, otherCode(server.lastCode(MOBILE)), "654321", "654321");
        a.findViewById(R.id.commitView).performClick();
        waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        assertEquals("inactive", server.state.wallet(MOBILE).state);
        c.pause().stop().destroy();
    }

    @Test
    public void enterPasswordOpensWalletOnlyWhenRight() {
        State.Wallet w = server.state.wallet(MOBILE);
        w.state = "normal";
        w.password = "654321";
        WalletLoginActivity a = Robolectric.buildActivity(WalletLoginActivity.class,
                new Intent(ctx, WalletLoginActivity.class)).setup().get();
        GridPasswordView grid = a.findViewById(R.id.pswView);

        grid.setText("111111");
        waitUntil(() -> "支付密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", grid.getText().toString());
        assertNull(nextActivity(a));

        grid.setText("654321");
        waitUntil(a::isFinishing);
        assertEquals(MyWalletActivity.class.getName(), nextActivity(a));
    }

    @Test
    public void forgetPasswordLeadsToResetWhichChangesIt() {
        State.Wallet w = server.state.wallet(MOBILE);
        w.state = "normal";
        w.password = "654321";
        WalletLoginActivity login = Robolectric.buildActivity(WalletLoginActivity.class,
                new Intent(ctx, WalletLoginActivity.class)).setup().get();
        login.findViewById(R.id.forgetTv).performClick();
        assertTrue(login.isFinishing());
        assertEquals(ForgetWithDrawPwdActivity.class.getName(), nextActivity(login));

        ActivityController<ForgetWithDrawPwdActivity> c = Robolectric.buildActivity(ForgetWithDrawPwdActivity.class,
                new Intent(ctx, ForgetWithDrawPwdActivity.class)).setup();
        ForgetWithDrawPwdActivity a = c.get();
        EditText phone = a.findViewById(R.id.phoneEt);
        assertTrue(phone.isEnabled());
        phone.setText("12345678901");
        a.findViewById(R.id.pinCodeBtn).performClick();
        assertEquals("请输入正确手机号！", ShadowToast.getTextOfLatestToast());
        assertTrue(a.findViewById(R.id.pinCodeBtn).isEnabled());

        phone.setText(MOBILE);
        a.findViewById(R.id.pinCodeBtn).performClick();
        waitUntil(() -> server.lastCode(MOBILE) != null);
        fill(a, otherCode(server.lastCode(MOBILE)), "112233", "112233");
        a.findViewById(R.id.commitView).performClick();
        waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("654321", w.password);

        fill(a, server.lastCode(MOBILE), "112233", "112233");
        a.findViewById(R.id.commitView).performClick();
        waitUntil(a::isFinishing);
        assertNull(nextActivity(a));
        assertEquals("112233", w.password);
        c.pause().stop().destroy();
    }
}

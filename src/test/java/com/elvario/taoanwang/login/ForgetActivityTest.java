package com.elvario.taoanwang.login;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.TestSupport;
import com.elvario.taoanwang.backend.BackendServer;
import com.elvario.taoanwang.callbacks.AccountContentCallback;
import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.models.AccountContent;
import com.elvario.taoanwang.models.LoginModel;
import com.elvario.taoanwang.tools.ApiTool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import static com.elvario.taoanwang.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A4: resetting the login password with an SMS code. */
@RunWith(RobolectricTestRunner.class)
public class ForgetActivityTest {
    private static final String PHONE = "13900000000";
    private BackendServer server;
    private Activity activity;

    @Before
    public void setUp() {
        server = TestSupport.backend();
        activity = Robolectric.buildActivity(ForgetActivity.class).setup().get();
    }

    private void fill(String phone, String pin, String pwd, String pwd2) {
        ((EditText) activity.findViewById(R.id.phoneEt)).setText(phone);
        ((EditText) activity.findViewById(R.id.pinEt)).setText(pin);
        ((EditText) activity.findViewById(R.id.pwdEt)).setText(pwd);
        ((EditText) activity.findViewById(R.id.pwdEt2)).setText(pwd2);
    }

    private String login(String password) {
        final AtomicReference<String> result = new AtomicReference<>();
        ApiTool.login(new LoginModel(PHONE, password), new AccountContentCallback() {
            @Override
            public void onResponse(AccountContent content, int id) {
                result.set("ok");
            }

            @Override
            public void onError(ErrorMessage errorMessage) {
                result.set(errorMessage.getMessage());
            }

            @Override
            public void onAuthError(String message) {
                result.set(message);
            }
        });
        waitUntil(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void resetPasswordThenLogIn() {
        Button pinCodeBtn = activity.findViewById(R.id.pinCodeBtn);
        ((EditText) activity.findViewById(R.id.phoneEt)).setText(PHONE);
        pinCodeBtn.performClick();
        waitUntil(() -> server.lastCode(PHONE) != null);
        // the 60 s cooldown has begun
        assertFalse(pinCodeBtn.isEnabled());
        assertTrue(pinCodeBtn.getText().toString().matches("还剩5\\d秒"));

        fill(PHONE, server.lastCode(PHONE), "654321", "654321");
        activity.findViewById(R.id.commitView).performClick();
        waitUntil(activity::isFinishing);
        assertEquals("重置密码成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("654321", server.state.worker(PHONE).password);
        assertEquals("ok", login("654321"));
        assertEquals("手机号或密码错误", login("123456"));
    }

    @Test
    public void formChecksStopBeforeSending() {
        // commit stays inert while a field is empty
        fill(PHONE, "123456", "654321", "");
        activity.findViewById(R.id.commitView).performClick();
        assertNull(ShadowToast.getTextOfLatestToast());

        String[][] cases = {
                {"1390000000", "123456", "654321", "654321", "请输入正确手机号！"},
                {PHONE, "12345", "654321", "654321", "请输入6位验证码！"},
                {PHONE, "123456", "12345", "12345", "密码至少6位！"},
                {PHONE, "123456", "654321", "654320", "密码和确认密码不匹配！"},
        };
        for (String[] c : cases) {
            fill(c[0], c[1], c[2], c[3]);
            activity.findViewById(R.id.commitView).performClick();
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
        }
        // no code was sent for this phone: the server refuses and the screen stays
        fill(PHONE, "123456", "654321", "654321");
        activity.findViewById(R.id.commitView).performClick();
        waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertEquals("123456", server.state.worker(PHONE).password);

        // a bad phone sends no code and starts no countdown
        ((EditText) activity.findViewById(R.id.phoneEt)).setText("12345");
        activity.findViewById(R.id.pinCodeBtn).performClick();
        assertEquals("请输入正确手机号！", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.pinCodeBtn).isEnabled());
    }
}

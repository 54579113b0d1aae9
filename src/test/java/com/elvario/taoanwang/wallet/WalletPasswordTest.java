/*
 * Tests the three wallet-password screens: setting a first password, entering it, and resetting
 * it, each checked against the server's wallet. Forms are filled with fill and sent with commit.
 * requestCode taps the send button, polls the server until a code for MOBILE exists, and returns a
 * wrong code with the real one. This way each flow first meets a rejection and then a success.
 */
package com.elvario.taoanwang.wallet;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.elvario.taoanwang.R;
import com.jungly.gridpasswordview.GridPasswordView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.elvario.taoanwang.TestSupport.waitUntil;
import static org.junit.Assert.*;

/** D3-D5: set, enter and reset the wallet password. */
@RunWith(RobolectricTestRunner.class)
public class WalletPasswordTest extends WalletFixture {

    private static void fill(Activity a, String pin, String pwd, String pwd2) {
        ((EditText) a.findViewById(R.id.pinEt)).setText(pin);
        ((EditText) a.findViewById(R.id.pwdEt)).setText(pwd);
        ((EditText) a.findViewById(R.id.pwdEt2)).setText(pwd2);
    }

    private static void commit(Activity a) {
        a.findViewById(R.id.commitView).performClick();
    }

    /** Taps 发送验证码; gives a wrong code and the one sent. */
    private String[] requestCode(Activity a) {
        a.findViewById(R.id.pinCodeBtn).performClick();
        waitUntil(() -> server.lastCode(MOBILE) != null);
        // Once a code has been sent, the send button is disabled.
        assertFalse(a.findViewById(R.id.pinCodeBtn).isEnabled());
        String code = server.lastCode(MOBILE);
        // 111111 is the wrong code unless it is the one issued, in which case 222222 is used, so
        // the wrong code never matches.
        return new String[]{code.equals("111111") ? "222222" : "111111", code};
    }

    @Test
    public void setPasswordChecksFormAndCodeThenOpensWallet() {
        ActivityController<SetWithDrawPwdActivity> c = Robolectric.buildActivity(SetWithDrawPwdActivity.class,
                new Intent(ctx, SetWithDrawPwdActivity.class)).setup();
        SetWithDrawPwdActivity a = c.get();
        // The phone number comes from the saved mobile and cannot be edited here.
        assertEquals(MOBILE, text(a, R.id.phoneEt));
        assertFalse(a.findViewById(R.id.phoneEt).isEnabled());
        fill(a, "123456", "654321", "");
        // With the confirmation empty, the commit view has no click listener.
        assertFalse(a.findViewById(R.id.commitView).hasOnClickListeners());
        // Each local check is reached by changing one field: a five-digit code, then a five-digit
        // password, then a mismatched confirmation.
        fill(a, "12345", "654321", "654321");
        commit(a);
        assertEquals("请输入6位验证码！", ShadowToast.getTextOfLatestToast());
        fill(a, "123456", "65432", "65432");
        commit(a);
        assertEquals("钱包密码必须为6位数字！", ShadowToast.getTextOfLatestToast());
        fill(a, "123456", "654321", "654320");
        commit(a);
        assertEquals("密码和确认密码不匹配！", ShadowToast.getTextOfLatestToast());

        String[] codes = requestCode(a);

        fill(a, codes[0], "654321", "654321");
        commit(a);
        waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code keeps the wallet inactive.
        assertEquals("inactive", wallet.state);

        fill(a, codes[1], "654321", "654321");
        commit(a);
        waitUntil(a::isFinishing);
        assertEquals(MyWalletActivity.class.getName(), nextActivity(a));
        // Success activates the wallet and stores the new password on the server.
        assertEquals("normal", wallet.state);
        assertEquals("654321", wallet.password);
        c.pause().stop().destroy();
    }

    @Test
    public void enterPasswordOpensWalletOnlyWhenRightAndOffersReset() {
        wallet.state = "normal";
        wallet.password = "654321";
        WalletLoginActivity a = start(WalletLoginActivity.class);
        GridPasswordView grid = a.findViewById(R.id.pswView);
        // Six digits submit on their own; a wrong password clears the grid and opens nothing.
        grid.setText("111111");
        waitUntil(() -> "支付密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", grid.getText().toString());
        assertNull(nextActivity(a));
        grid.setText("654321");
        waitUntil(a::isFinishing);
        assertEquals(MyWalletActivity.class.getName(), nextActivity(a));

        WalletLoginActivity b = start(WalletLoginActivity.class);
        b.findViewById(R.id.forgetTv).performClick();
        // Forget closes the login screen at once and opens the reset screen.
        assertTrue(b.isFinishing());
        assertEquals(ForgetWithDrawPwdActivity.class.getName(), nextActivity(b));
    }

    @Test
    public void resetPasswordForTheEnteredPhone() {
        wallet.state = "normal";
        wallet.password = "654321";
        ActivityController<ForgetWithDrawPwdActivity> c = Robolectric.buildActivity(ForgetWithDrawPwdActivity.class,
                new Intent(ctx, ForgetWithDrawPwdActivity.class)).setup();
        ForgetWithDrawPwdActivity a = c.get();
        EditText phone = a.findViewById(R.id.phoneEt);
        // Eleven digits that fail the phone check are refused on the device, and the send button
        // stays enabled.
        phone.setText("12345678901");
        a.findViewById(R.id.pinCodeBtn).performClick();
        assertEquals("请输入正确手机号！", ShadowToast.getTextOfLatestToast());
        assertTrue(a.findViewById(R.id.pinCodeBtn).isEnabled());

        phone.setText(MOBILE);
        String[] codes = requestCode(a);
        fill(a, codes[0], "112233", "112233");
        commit(a);
        waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code leaves the old password in place.
        assertEquals("654321", wallet.password);

        fill(a, codes[1], "112233", "112233");
        commit(a);
        waitUntil(a::isFinishing);
        // A successful reset only closes the screen.
        assertNull(nextActivity(a));
        assertEquals("112233", wallet.password);
        c.pause().stop().destroy();
    }
}

/*
 * Resets the wallet password from a phone number, an SMS code and a new six-digit password that is
 * typed twice. Requesting a code starts a 60-second countdown on the code button, driven by a
 * Timer whose ticks are posted to the UI thread. One TextWatcher on all four fields makes the
 * commit view clickable only while none of them is empty; commit then runs its checks in order and
 * stops at the first one that fails, with a toast. Valid input is sent with the access token;
 * success closes the screen, and an auth error leads to logout. The timer is cancelled in
 * onDestroy.
 */
package com.elvario.taoanwang.wallet;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.base.BaseTitleActivity;
import com.elvario.taoanwang.callbacks.NoContentCallback;
import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.interfaces.BackUI;
import com.elvario.taoanwang.models.RegisterModel;
import com.elvario.taoanwang.tools.ApiTool;
import com.elvario.taoanwang.tools.DialogTool;
import com.elvario.taoanwang.tools.InfoTool;
import com.elvario.taoanwang.tools.MainLooperTool;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.elvario.taoanwang.tools.TakeOrdersTool;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

public class ForgetWithDrawPwdActivity extends BaseTitleActivity {
    private EditText phoneEt, pinEt, pwdEt, pwdEt2;
    private Button pinCodeBtn;
    private Timer pinTimer;
    /**
     * Shared across timer ticks; it is set back to 60 when it reaches zero, so the next request
     * starts a full countdown.
     */
    private int countdownSeconds = 60;
    private View commitView;

    @Override
    protected void goBack() {
        finish();
    }

    @Override
    protected void initView() {
        phoneEt = findViewById(R.id.phoneEt);
        pinEt = findViewById(R.id.pinEt);
        pinCodeBtn = findViewById(R.id.pinCodeBtn);
        pwdEt = findViewById(R.id.pwdEt);
        pwdEt2 = findViewById(R.id.pwdEt2);
        commitView = findViewById(R.id.commitView);
        // All four fields share one watcher, so an edit to any field checks all of them again.
        phoneEt.addTextChangedListener(textWatcher);
        pinEt.addTextChangedListener(textWatcher);
        pwdEt.addTextChangedListener(textWatcher);
        pwdEt2.addTextChangedListener(textWatcher);
        pinCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinCodeClicked();
            }
        });
    }

    private void pinCodeClicked() {
        String phone = phoneEt.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            DialogTool.showToast(this, "请输入手机号!");
            return;
        }
        if (!InfoTool.isPhoneNumber(phone)) {
            DialogTool.showToast(this, "请输入正确手机号！");
            return;
        }
        // The button is disabled before the timer starts, and only the tick that reaches zero
        // enables it again, so no second countdown can start meanwhile.
        pinCodeBtn.setEnabled(false);
        // The seconds field is set by its initializer before initView runs, so the suffix is
        // already there at this point.
        pinCodeBtn.setText(countdownSeconds + seconds);
        pinTimer = new Timer();
        // Delay 0 and period 1000 ms: the first tick fires at once and shows 59, so the tick that
        // reaches zero comes about 59 seconds later.
        pinTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The counter is changed only inside runOnUiThread, so it is read and
                        // written on the same thread as the button.
                        countdownSeconds--;
                        if (countdownSeconds == 0) {
                            pinTimer.cancel();
                            countdownSeconds = 60;
                            pinCodeBtn.setText("发送验证码");
                            pinCodeBtn.setEnabled(true);
                        } else {
                            pinCodeBtn.setText("还剩" + countdownSeconds + seconds);
                        }
                    }
                });
            }
        }, 0, 1000);
        // The countdown is already running when this request goes out; a send failure only shows a
        // toast and does not stop it.
        ApiTool.getPincode(phone, "resetWalletPassword", new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        DialogTool.showToast(ForgetWithDrawPwdActivity.this, "验证码发送失败，请稍后再试！");
                    }
                });
            }

            @Override
            public void onResponse(String response, int id) {
                // Success is only logged; the running countdown is the only UI feedback.
                Log.e("getPincode", "OK");
            }
        });
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The background and the click listener change together, so the view looks enabled
            // exactly when a tap reaches commit.
            if (isOkFilled()) {
                commitView.setBackground(getResources().getDrawable(R.drawable.login_btn_bk));
                commitView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        commit();
                    }
                });
            } else {
                commitView.setBackground(getResources().getDrawable(R.drawable.die_btn_bk));
                commitView.setOnClickListener(null);
            }
        }
    };

    /**
     * Checks only that each field is non-empty; format, length and matching are checked in commit.
     */
    private boolean isOkFilled() {
        String phone = phoneEt.getText().toString();
        String pin = pinEt.getText().toString();
        String pwd = pwdEt.getText().toString();
        String pwd2 = pwdEt2.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            return false;
        }
        if (TextUtils.isEmpty(pin)) {
            return false;
        }
        if (TextUtils.isEmpty(pwd)) {
            return false;
        }
        if (TextUtils.isEmpty(pwd2)) {
            return false;
        }
        return true;
    }

    /**
     * For example, pin "12345" stops at the six-digit code check; pin "123456" with passwords
     * "123456" and "123457" passes every length check and stops at the mismatch.
     */
    private void commit() {
        String phone = phoneEt.getText().toString();
        String pin = pinEt.getText().toString();
        String pwd = pwdEt.getText().toString();
        String pwd2 = pwdEt2.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            DialogTool.showToast(this, "请输入手机号！");
            return;
        }
        if (!InfoTool.isPhoneNumber(phone)) {
            DialogTool.showToast(this, "请输入正确手机号！");
            return;
        }
        if (TextUtils.isEmpty(pin)) {
            DialogTool.showToast(this, "请输入验证码！");
            return;
        }
        if (pin.length() != 6) {
            DialogTool.showToast(this, "请输入6位验证码！");
            return;
        }
        if (TextUtils.isEmpty(pwd)) {
            DialogTool.showToast(this, "请输入钱包密码！");
            return;
        }

        if (pwd.length() != 6) {
            DialogTool.showToast(this, "钱包密码必须为6位数字！");
            return;
        }
        if (TextUtils.isEmpty(pwd2)) {
            DialogTool.showToast(this, "请输入确认钱包密码！");
            return;
        }
        if (pwd2.length() != 6) {
            DialogTool.showToast(this, "确认钱包密码必须为6位数字！");
            return;
        }
        if (!pwd.equals(pwd2)) {
            DialogTool.showToast(this, "密码和确认密码不匹配！");
            return;
        }
        setPwd(phone, pin, pwd);
    }

    private void setPwd(String phone, String pin, String pwd) {
        // The arguments are given in the order pin, phone, pwd, which differs from the order of
        // setPwd's parameters.
        RegisterModel registerModel = new RegisterModel(pin, phone, pwd);
        // Each submit creates its own dialog, and this request's callbacks close it.
        final ProgressDialog progressDialog = DialogTool.showProgress(this, null, "处理中...", false);
        HashMap<String, String> headers = new HashMap<String, String>();
        String accessToken = SharedPreferenceTool.getAccessToken(getApplicationContext());
        headers.put("X-Auth-Token", accessToken);
        ApiTool.walletReset(headers, registerModel, new NoContentCallback() {
            @Override
            public void onError(final ErrorMessage errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.showToast(ForgetWithDrawPwdActivity.this, errorMessage.getMessage());
                    }
                });
            }

            @Override
            public void onAuthError(final String errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.getOKAlertDialog(ForgetWithDrawPwdActivity.this, "提醒", errorMessage, "好的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TakeOrdersTool.logOut(ForgetWithDrawPwdActivity.this);
                            }
                        }).show();
                    }
                });
            }

            @Override
            public void onResponse(String body, int statusCode) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // Success closes the screen without setting a result.
                        finish();//关闭页面

                    }
                });
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer so that it no longer posts ticks after the activity is gone; the timer
        // stays null if no code was ever requested.
        if (pinTimer != null) {
            pinTimer.cancel();
        }
    }

    @Override
    protected int getLayOutId() {
        return R.layout.activity_withdraw_pwd_set;
    }

    @Override
    protected String getMyTitle() {
        return "重置钱包密码";
    }

    /**
     * Suffix for both countdown labels in pinCodeClicked.
     */
    private String seconds = "秒";
}

/*
 * Resets a forgotten password: the user enters a phone number, requests a verification code, types
 * the code and the new password twice, then submits. One TextWatcher on all four fields makes the
 * submit view active only while every field is non-empty. commit then applies the full checks
 * before resetPwd sends a RegisterModel through ApiTool. The code button starts a one-second Timer
 * countdown that keeps it disabled for 60 ticks, and onDestroy cancels that timer. Network
 * callbacks switch to the UI thread through MainLooperTool before touching dialogs or toasts.
 */
package com.elvario.taoanwang.login;

import android.app.ProgressDialog;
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
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

public class ForgetActivity extends BaseTitleActivity {
    private EditText phoneEt, pinEt, pwdEt, pwdEt2;

    private Button pinCodeBtn;

    private View commitView;

    /**
     * Seconds left before the code button is enabled again. It is set back to 60 when the
     * countdown ends, so a later request starts over.
     */
    private int countdownSeconds = 60;

    private String seconds = "秒";

    /**
     * A new Timer is created on each accepted code request. It is kept here so the last tick and
     * onDestroy can cancel it.
     */
    private Timer pinTimer;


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

        // All four fields share one watcher, so any edit checks again whether the submit view
        // should be active.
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

        // Both checks run before the button is disabled, so a rejected number leaves the button
        // clickable and starts no countdown.
        if (TextUtils.isEmpty(phone)) {
            DialogTool.showToast(this, "请输入手机号!");
            return;
        }

        if (!InfoTool.isPhoneNumber(phone)) {
            DialogTool.showToast(this, "请输入正确手机号！");
            return;
        }

        // Disabling the button stops a second click from starting another Timer while this
        // countdown runs.
        pinCodeBtn.setEnabled(false);

        pinCodeBtn.setText(countdownSeconds + seconds);
        pinTimer = new Timer();
        // With delay 0 and period 1000 ms the first tick fires at once, so the button shows 60
        // only briefly before it reads 59. After 60 ticks countdownSeconds reaches 0, the timer is
        // cancelled and the button is restored.
        pinTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Timer ticks run on a background thread, so the counter and the button are
                // changed on the UI thread instead. This also means countdownSeconds is only ever
                // touched by one thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        countdownSeconds--;
                        if (countdownSeconds == 0) {
                            pinTimer.cancel();
                            countdownSeconds = 60;
                            pinCodeBtn.setText("发送验证码");
                            pinCodeBtn.setEnabled(true);
                        } else
                            pinCodeBtn.setText("还剩" + countdownSeconds + seconds);
                    }
                });
            }
        }, 0, 1000);

        // The request is sent after the countdown has started. A failure only shows a toast, and
        // the countdown keeps running.
        ApiTool.getPincode(phone, "resetPassword", new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        DialogTool.showToast(ForgetActivity.this, "验证码发送失败，请稍后再试！");
                    }
                });
            }

            @Override
            public void onResponse(String response, int id) {
                Log.e("getPincode", "OK");
            }
        });
    }

    @Override
    protected int getLayOutId() {
        return R.layout.activity_forget;
    }

    @Override
    protected String getMyTitle() {
        return "忘记密码";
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
            // A new listener is attached on each edit that leaves all fields filled, replacing the
            // previous one. Setting it to null when any field is empty makes the submit view
            // inert.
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
     * Only checks that every field is non-empty. Format, length and matching checks are left to
     * commit.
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
     * Runs its checks in order and stops at the first failure with a toast: phone present and
     * valid, code exactly 6 characters, both passwords at least 6 characters and equal. For
     * example, a 5-character code stops at the length check before either password is looked at.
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
            DialogTool.showToast(this, "请输入密码！");
            return;
        }

        if (pwd.length() < 6) {
            DialogTool.showToast(this, "密码至少6位！");
            return;
        }

        if (TextUtils.isEmpty(pwd2)) {
            DialogTool.showToast(this, "请输入确认密码！");
            return;
        }

        if (pwd2.length() < 6) {
            DialogTool.showToast(this, "确认密码至少6位！");
            return;
        }

        if (!pwd.equals(pwd2)) {
            DialogTool.showToast(this, "密码和确认密码不匹配！");
            return;
        }

        resetPwd(phone, pin, pwd);
    }

    private void resetPwd(String phone, String pin, String pwd) {
        RegisterModel registerModel = new RegisterModel(pin, phone, pwd);

        // The dialog is dismissed in each of the three callbacks below, so any new outcome path
        // must dismiss it too.
        final ProgressDialog progressDialog = DialogTool.showProgress(
                this, null, "处理中...", false);

        ApiTool.resetPwd(registerModel, new NoContentCallback() {
            @Override
            public void onError(final ErrorMessage errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.showToast(ForgetActivity.this, errorMessage.getMessage());
                    }
                });
            }

            @Override
            public void onAuthError(final String message) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.showToast(ForgetActivity.this, message);
                    }
                });
            }

            @Override
            public void onResponse(String response, int id) {
                // On success the activity finishes after the toast, which returns the user to the
                // previous screen.
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();

                        DialogTool.showToast(ForgetActivity.this, "重置密码成功！");
                        finish();
                    }
                });
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops ticks from updating the button after the activity is gone. The
        // timer is null if no code was ever requested.
        if (pinTimer != null)
            pinTimer.cancel();
    }
}

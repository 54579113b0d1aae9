/*
 * Sets the wallet password for the logged-in mobile number. The phone field is filled from
 * preferences and locked, and the code button starts a 60-second countdown while it requests an
 * SMS code. A shared TextWatcher enables the submit view only while the code and both password
 * fields are non-empty. commit then checks lengths and that the passwords match, and setPwd sends
 * them with the access-token header; on success the wallet screen opens and this one finishes.
 * onDestroy cancels the countdown timer.
 */
package com.elvario.taoanwang.wallet;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.elvario.taoanwang.tools.MainLooperTool;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.elvario.taoanwang.tools.TakeOrdersTool;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

public class SetWithDrawPwdActivity extends BaseTitleActivity {


    private EditText phoneEt;
    private EditText pinEt;
    private EditText pwdEt;
    private EditText pwdEt2;

    private View commitView;

    private Button pinCodeBtn;
    private Timer pinTimer;
    /**
     * Counted down once per tick and set back to 60 when it reaches zero, so the next request
     * starts a full countdown again.
     */
    private int countdownSeconds = 60;
    private String seconds = "秒";


    @Override
    protected int getLayOutId() {
        return R.layout.activity_withdraw_pwd_set;
    }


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

        phoneEt.setText(SharedPreferenceTool.getMobile(getApplicationContext()));
        phoneEt.setEnabled(false);
        phoneEt.setTextColor(getResources().getColor(R.color.color_BCBCBC));


        // One watcher serves all three editable fields; the phone field is disabled, so it needs
        // none.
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
        final String phone = phoneEt.getText().toString();
        // Disabling the button first stops a second tap from starting another timer and request
        // while the countdown runs.
        pinCodeBtn.setEnabled(false);

        pinCodeBtn.setText(countdownSeconds + seconds);
        // A new Timer is made on each request; the button only becomes enabled again after the
        // previous timer was cancelled.
        pinTimer = new Timer();
        // Countdown before the pin code can be requested again
        pinTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on the timer's own thread, so both the counter change and the
                // button update move to the UI thread, and countdownSeconds is only touched there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The first tick runs at once, so the label goes from 60秒 to 还剩59秒 right
                        // away and the button is enabled again about 59 seconds after the click.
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


        // The code request runs alongside the countdown; a failure only shows a toast and does not
        // stop or reset the timer.
        ApiTool.getPincode(phone, "walletPassword", new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {

                        DialogTool.showToast(SetWithDrawPwdActivity.this, "验证码发送失败，请稍后再试！");
                    }
                });
            }

            @Override
            public void onResponse(String response, int id) {
                Log.e("getPincode", "OK");
            }
        });
    }

    /**
     * Field initializers run before initView, so this watcher already exists when it is attached
     * to the fields.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (isOkFilled()) {
                commitView.setBackground(getResources().getDrawable(R.drawable.login_btn_bk));
                // A fresh listener replaces the old one on each edit while the form is filled; in
                // the else branch a null listener makes the view ignore taps.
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
     * Checks emptiness only; length and matching are left to commit.
     */
    private boolean isOkFilled() {
        String pin = pinEt.getText().toString();
        String pwd = pwdEt.getText().toString();
        String pwd2 = pwdEt2.getText().toString();

        if (TextUtils.isEmpty(pin)) {
            return false;
        }
        if (TextUtils.isEmpty(pwd)) {
            return false;
        }

        return !TextUtils.isEmpty(pwd2);
    }

    private void commit() {
        String phone = phoneEt.getText().toString();
        String pin = pinEt.getText().toString();
        String pwd = pwdEt.getText().toString();
        String pwd2 = pwdEt2.getText().toString();

        // The checks run in order and the first failure shows a toast and returns, so a five-digit
        // code such as "12345" stops at the length check before the passwords are looked at.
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

        // Reached only when both passwords have six characters; any difference between them stops
        // the submit.
        if (!pwd.equals(pwd2)) {
            DialogTool.showToast(this, "密码和确认密码不匹配！");
            return;
        }
        setPwd(phone, pin, pwd);

    }

    private void setPwd(String phone, String pincode, String pwd) {
        // The model is built from code, phone and password in that order.
        RegisterModel registerModel = new RegisterModel(pincode, phone, pwd);

        // Local and final so each callback can dismiss this request's dialog.
        final ProgressDialog progressDialog = DialogTool.showProgress(SetWithDrawPwdActivity.this, null, "处理中...", false);

        HashMap<String, String> headerMap = new HashMap<>();
        String access_token = SharedPreferenceTool.getAccessToken(getApplicationContext());
        headerMap.put("X-Auth-Token", access_token);

        ApiTool.walletActive(headerMap, registerModel, new NoContentCallback() {
            @Override
            public void onError(final ErrorMessage errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();

                        DialogTool.showToast(SetWithDrawPwdActivity.this, errorMessage.getMessage());
                    }
                });
            }

            @Override
            public void onAuthError(final String errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        AlertDialog dialog = DialogTool.getOKAlertDialog(SetWithDrawPwdActivity.this, "提醒", errorMessage, "好的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TakeOrdersTool.logOut(SetWithDrawPwdActivity.this);
                            }
                        });

                        dialog.show();
                    }
                });
            }

            @Override
            public void onResponse(String response, int id) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();

                        // The wallet screen opens only after the server accepts the new password.
                        openMyWallet();
                    }
                });
            }
        });
    }

    private void openMyWallet() {
        startActivity(new Intent(SetWithDrawPwdActivity.this, MyWalletActivity.class));
        // Finishing means Back from the wallet does not return to this form.
        finish();
    }


    @Override
    protected String getMyTitle() {
        return "设置钱包密码";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from posting button updates after the activity is gone;
        // the timer is null if no code was ever requested.
        if (pinTimer != null) {
            pinTimer.cancel();
        }

    }

}

/*
 * Collects a phone number, an SMS code and a password entered twice, then registers an account on
 * the server. pinCodeClicked starts a 60-second countdown on the code button and requests a code.
 * A shared TextWatcher makes the commit view active only while all four fields are non-empty.
 * commit checks formats and keeps the values in the commit fields, then startNotice opens an
 * agreement screen with request code 1000. Only a RESULT_OK answer in onActivityResult triggers
 * register, which sends those kept values and, on success, saves the tokens and moves on to
 * RegisterTwoActivity.
 */
package com.elvario.taoanwang.login;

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
import com.elvario.taoanwang.callbacks.AccountContentCallback;
import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.interfaces.BackUI;
import com.elvario.taoanwang.models.AccountContent;
import com.elvario.taoanwang.models.AccountData;
import com.elvario.taoanwang.models.DeviceTags;
import com.elvario.taoanwang.models.RegisterModel;
import com.elvario.taoanwang.tools.ApiTool;
import com.elvario.taoanwang.tools.DeviceIdUtil;
import com.elvario.taoanwang.tools.DialogTool;
import com.elvario.taoanwang.tools.InfoTool;
import com.elvario.taoanwang.tools.MainLooperTool;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.elvario.taoanwang.tools.TakeOrdersTool;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

public class RegisterFirstActivity extends BaseTitleActivity {
    private String TAG = "RegisterFirstActivity";
    private EditText phoneEt;
    private EditText pinEt;
    private Button pinCodeBtn;
    private EditText pwdEt;
    private EditText pwdEt2;
    private View commitView;
    /**
     * Created anew on each code request, and cancelled either when the countdown reaches zero or
     * in onDestroy.
     */
    private Timer pinTimer;
    /**
     * These hold the checked inputs between commit and register.
     */
    private String commitPincode;
    private String commitPhone;
    private String commitPwd;
    private final int SERVICE_AGREEMENT_REQUEST_CODE=1001;

    /**
     * Seconds left on the code button; reset to 60 when it reaches zero, so the next request
     * starts a full countdown.
     */
    private int countdownSeconds=60;
    private String seconds="秒";

    @Override
    protected void goBack() {
        finish();
    }

    @Override
    protected void initView() {
       phoneEt=findViewById(R.id.phoneEt);
       pinEt=findViewById(R.id.pinEt);
       pinCodeBtn=findViewById(R.id.pinCodeBtn);
       pwdEt=findViewById(R.id.pwdEt);
       pwdEt2=findViewById(R.id.pwdEt2);
       commitView=findViewById(R.id.commitView);

        // One watcher serves all four inputs, so any edit re-runs isOkFilled and updates the
        // commit view.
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

       // Both links open AboutActivity through startAbout, with the address read from
       // SharedPreferenceTool.
       findViewById(R.id.zhengceTv).setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               startAbout("隐私政策",SharedPreferenceTool.getPolicy(getApplicationContext()));
           }
       });

       findViewById(R.id.xieYiTv).setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               startAbout("用户协议",SharedPreferenceTool.getAgreement(getApplicationContext()));
           }
       });
    }

    /**
     * Checks the phone number, then both starts the button countdown and asks the server for a
     * code of type "register". The two run independently, so a failed request shows a toast but
     * leaves the countdown running.
     */
    private void pinCodeClicked() {
        String phone=phoneEt.getText().toString();
        if(TextUtils.isEmpty(phone)){
            DialogTool.showToast(this,"请输入手机号!");
            return;
        }
        if(!InfoTool.isPhoneNumber(phone)){
            DialogTool.showToast(this,"请输入正确手机号！");
            return;
        }
        // The button is disabled before the timer starts, so repeated taps cannot start a second
        // timer or a second request while a countdown is active.
        pinCodeBtn.setEnabled(false);
        pinCodeBtn.setText(countdownSeconds+seconds);
        pinTimer=new Timer();
        // The task fires at once and then every 1000 ms, and each tick moves to the UI thread
        // before touching views. As a trace, the first tick takes 60 to 59, and the sixtieth tick,
        // about 59 seconds in, reaches 0, cancels the timer and re-enables the button.
        pinTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        countdownSeconds--;
                        if(countdownSeconds==0){
                            pinTimer.cancel();
                            countdownSeconds=60;
                            pinCodeBtn.setText("发送验证码");
                            pinCodeBtn.setEnabled(true);
                        }else{
                            pinCodeBtn.setText("还剩"+countdownSeconds+seconds);
                        }
                    }
                });
            }
        },0,1000);

        ApiTool.getPincode(phone, "register", new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        DialogTool.showToast(RegisterFirstActivity.this,"验证码发送失败，请稍后再试！");
                    }
                });
            }

            @Override
            public void onResponse(String response, int id) {
                Log.e("getPincode","OK");
            }
        });
    }

    /**
     * Only checks that each field is non-empty, which decides whether the commit view is active.
     * The format and length rules are applied in commit.
     */
    private boolean isOkFilled(){
        String phone=phoneEt.getText().toString();
        String pincode=pinEt.getText().toString();
        String pwd=pwdEt.getText().toString();
        String pwd2=pwdEt2.getText().toString();

        if(TextUtils.isEmpty(phone)){
            return false;
        }
        if(TextUtils.isEmpty(pincode)){
            return false;
        }

        if(TextUtils.isEmpty(pwd)){
            return false;
        }
        if(TextUtils.isEmpty(pwd2)){
            return false;
        }
        return true;
    }


    private TextWatcher textWatcher=new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The listener is bound only in the filled state, and the else branch removes it, so a
            // tap on the inactive view does nothing.
            if(isOkFilled()){
                commitView.setBackground(getResources().getDrawable(R.drawable.login_btn_bk));
                commitView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        commit();
                    }
                });
            }else {
                commitView.setBackground(getResources().getDrawable(R.drawable.die_btn_bk));
                commitView.setOnClickListener(null);
            }
        }
    };

    /**
     * Checks run in screen order and stop at the first failure with its own toast. For example, a
     * code of "12345" fails the six-character check before any password is looked at.
     */
    private void commit(){
        String phone=phoneEt.getText().toString();
        String pincode=pinEt.getText().toString();
        String pwd=pwdEt.getText().toString();
        String pwd2=pwdEt2.getText().toString();

        if(TextUtils.isEmpty(phone)){
            DialogTool.showToast(this,"请输入手机号！");
            return;
        }
        if(!InfoTool.isPhoneNumber(phone)){
            DialogTool.showToast(this,"请输入正确手机号！");
            return;
        }

        if(TextUtils.isEmpty(pincode)){
            DialogTool.showToast(this,"请输入验证码！");
            return;
        }
        // Only the length is checked here; the value goes unchanged into the RegisterModel.
        if(pincode.length()!=6){
            DialogTool.showToast(this,"请输入6位验证码！");
            return;
        }

        if(TextUtils.isEmpty(pwd)){
            DialogTool.showToast(this,"请输入密码！");
            return;
        }

        if(pwd.length()<6){
            DialogTool.showToast(this,"密码至少6位！");
            return;
        }

        if(TextUtils.isEmpty(pwd2)){
            DialogTool.showToast(this,"请输入确认密码！");
            return;
        }

        if(pwd2.length()<6){
            DialogTool.showToast(this,"确认密码至少6位！");
            return;
        }

        if(!pwd.equals(pwd2)){
            DialogTool.showToast(this,"密码和确认密码不匹配！");
            return;
        }
        // These are saved only after every rule passes. register runs later, from
        // onActivityResult, and reads these fields rather than the inputs.
        commitPhone=phone;
        commitPincode=pincode;
        commitPwd=pwd;
        startNotice();
    }

    private void startNotice(){
        Intent intent=new Intent(this,RegisterNoticeDialogActivity.class);
        intent.putExtra("title","淘安锁匠背调服务协议");
        String url=SharedPreferenceTool.getPlatformServiceAgreement(getApplicationContext());
        intent.putExtra("contentUrl",url);
        // Request code 1000 must match the check in onActivityResult. Leaving the notice without
        // RESULT_OK keeps the user on this screen with nothing sent.
        startActivityForResult(intent,1000);
    }

    private void register(){
        // DeviceTags combines phone model, OS, screen resolution and a device id, and is sent
        // together with the kept code, phone and password.
        DeviceTags deviceTags=new DeviceTags(InfoTool.getPhoneModel(),InfoTool.getOS(),InfoTool.getResolution(this),DeviceIdUtil.getDeviceId(getApplicationContext()));
        RegisterModel model=new RegisterModel(commitPincode,commitPhone,commitPwd,deviceTags);
        // The progress dialog cannot be cancelled by the user; each of the three callbacks
        // dismisses it on the UI thread before showing its result.
        final ProgressDialog progressDialog=DialogTool.showProgress(this,null,"处理中...",false);
        ApiTool.register(model, new AccountContentCallback() {
            @Override
            public void onError(final ErrorMessage errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.showToast(RegisterFirstActivity.this,errorMessage.getMessage());
                    }
                });
            }

            @Override
            public void onAuthError(final String message) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // An auth failure appears in an alert whose OK button logs the user out
                        // through TakeOrdersTool.
                        DialogTool.getOKAlertDialog(RegisterFirstActivity.this, "提醒", message, "好的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TakeOrdersTool.logOut(RegisterFirstActivity.this);
                            }
                        }).show();
                    }
                });
            }

            @Override
            public void onResponse(final AccountContent accountContent, int id) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        AccountData data=accountContent.getData();
                        // The access token, refresh token and verified flag are saved before
                        // nextStep runs.
                        SharedPreferenceTool.saveAccessToken(getApplicationContext(),data.getToken());
                        SharedPreferenceTool.saveRefreshToken(getApplicationContext(),data.getRefreshToken());
                        SharedPreferenceTool.saveVerified(getApplicationContext(),data.getAccount().isVerified());
                        nextStep();
                    }
                });
            }
        });

    }

    /**
     * finish removes this form from the back stack, so pressing back on RegisterTwoActivity does
     * not return to it.
     */
    private void nextStep() {
        Intent intent = new Intent(this, RegisterTwoActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected String getMyTitle() {
        return "账号注册";
    }

    @Override
    protected int getLayOutId() {
        return R.layout.activity_register_first;
    }

    private void startAbout(String title,String url){
        Intent intent=new Intent(this, AboutActivity.class);
        intent.putExtra("TITLE",title);
        intent.putExtra("LINK",url);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code or result, such as the notice being closed without agreeing, is
        // ignored.
        if(requestCode==1000&&resultCode==RESULT_OK){
            register();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so no further ticks post work for a destroyed activity. pinTimer is
        // null if no code was ever requested.
        if(pinTimer!=null){
            pinTimer.cancel();
        }
    }
}

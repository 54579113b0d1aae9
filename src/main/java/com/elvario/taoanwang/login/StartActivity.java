/*
 * Entry screen that either skips to the order page or handles phone and password login. On
 * creation it reads the saved access token and verified flag. If the token exists and the account
 * is verified, it opens the order page. Otherwise it fetches site options and, when no privacy
 * agreement is stored, launches PrivacyDialogActivity for a result, saving the options only after
 * the user agrees. Login validates the input, calls the login API, and stores tokens and account
 * flags. It then fetches the latest application and routes the user by whether it exists, the
 * account's verified flag and the application state: to a registration step, to the failure screen
 * or to the order page.
 */
package com.elvario.taoanwang.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.base.PrivacyDialogActivity;
import com.elvario.taoanwang.callbacks.AccountContentCallback;
import com.elvario.taoanwang.callbacks.ApplicationContentCallback;
import com.elvario.taoanwang.callbacks.SiteOptionsCallback;
import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.interfaces.BackUI;
import com.elvario.taoanwang.models.Account;
import com.elvario.taoanwang.models.AccountContent;
import com.elvario.taoanwang.models.ApplicationContent;
import com.elvario.taoanwang.models.ApplicationData;
import com.elvario.taoanwang.models.LoginModel;
import com.elvario.taoanwang.models.SiteOptionData;
import com.elvario.taoanwang.models.SiteOptionSubData;
import com.elvario.taoanwang.models.WorkerInfo;
import com.elvario.taoanwang.orders.OrderPageActivity;
import com.elvario.taoanwang.tools.ApiTool;
import com.elvario.taoanwang.tools.DialogTool;
import com.elvario.taoanwang.tools.InfoTool;
import com.elvario.taoanwang.tools.MainLooperTool;
import com.elvario.taoanwang.tools.SharedPreferenceTool;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class StartActivity extends AppCompatActivity {
    private EditText phoneEt, pwdEt;
    /**
     * Site options fetched before the privacy dialog opened, held so onActivityResult can save
     * them once the user agrees. It stays null until showUserPrivacyProtocolDialog reaches its
     * launch.
     */
    private SiteOptionData agreePrivacyData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        initView();

        // Runs after the views are wired. When a token exists and the account is verified, it
        // finishes this screen right away.
        autoLogin();
    }

    private void initView() {
        phoneEt = findViewById(R.id.phoneEt);
        pwdEt = findViewById(R.id.pwdEt);
        findViewById(R.id.loginView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });
        findViewById(R.id.forgetTv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(StartActivity.this, ForgetActivity.class));
            }
        });
        findViewById(R.id.registerView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(StartActivity.this, RegisterFirstActivity.class));
            }
        });
    }

    /**
     * Validation stops at the first failing check, each with its own toast: empty phone, a phone
     * rejected by InfoTool.isPhoneNumber, empty password, then a password shorter than 6
     * characters. For example, a valid phone with the password "12345" stops at the length check
     * and no request is sent.
     */
    private void login() {
        String phone = phoneEt.getText().toString();
        String pwd = pwdEt.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            DialogTool.showToast(this, "请输入手机号！");
            return;
        }

        if (!InfoTool.isPhoneNumber(phone)) {
            DialogTool.showToast(this, "请输入正确手机号！");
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

        doLogin(phone, pwd);
    }

    private void autoLogin() {
        String accessToken = SharedPreferenceTool.getAccessToken(getApplicationContext());
        boolean verified = SharedPreferenceTool.isVerified(getApplicationContext());

        // A stored token alone is not enough: an unverified account also takes the site-options
        // path and stays on this screen.
        if (accessToken == null || !verified) {
            ApiTool.getSiteOptions(new SiteOptionsCallback() {
                @Override
                public void onError(ErrorMessage errorMessage) {
                    // Touching outside does not close this dialog; its only button finishes the
                    // activity.
                    AlertDialog alertDialog = DialogTool.getOKAlertDialog(StartActivity.this, "当前网络异常,请检查您的网络！", "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            StartActivity.this.finish();
                        }
                    });
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                    Log.e("getSiteOptions", errorMessage.getMessage());
                }

                @Override
                public void onAuthError(String message) {

                }

                @Override
                public void onResponse(SiteOptionData response, int responseStatus) {
                    // When an agreement is already stored, the fresh options are saved
                    // immediately; otherwise saving waits for the dialog's result.
                    String privacyStr = SharedPreferenceTool.getUserPrivacyProtocol(getApplicationContext());
                    if (TextUtils.isEmpty(privacyStr)) {
                        //当前用户未同意隐私协议
                        showUserPrivacyProtocolDialog(response);
                    } else {
                        SharedPreferenceTool.saveSiteOptions(getApplicationContext(), response.getData());
                    }
                }
            });
        } else {
            startHomePage();
        }
    }

    /**
     * All three URL keys must be present in the options map. If any is missing, the method returns
     * without showing the dialog and without setting agreePrivacyData, so no options are saved on
     * this launch.
     */
    private void showUserPrivacyProtocolDialog(SiteOptionData siteOptionData) {
        if (siteOptionData.getData().get("app.home.privacyPolicy.servicesAgreement.url") == null) {
            return;
        }
        if (siteOptionData.getData().get("app.servicesAgreement.url") == null) {
            return;
        }
        if (siteOptionData.getData().get("app.servicesPrivacyPolicy.url") == null) {
            return;
        }
        Intent intent = new Intent(this, PrivacyDialogActivity.class);
        intent.putExtra("contentUrl", siteOptionData.getData().get("app.home.privacyPolicy.servicesAgreement.url").getValue());
        intent.putExtra("userProtocolUrl", siteOptionData.getData().get("app.servicesAgreement.url").getValue());
        intent.putExtra("privacyProtocol", siteOptionData.getData().get("app.servicesPrivacyPolicy.url").getValue());
        // Request code 1000 ties the result back to onActivityResult. agreePrivacyData is set just
        // after the launch, and the result is delivered later, in onActivityResult.
        startActivityForResult(intent, 1000);

        agreePrivacyData = siteOptionData;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK result with data decides anything: isAgree true saves the held options,
        // and false finishes the activity. A cancelled result or null data leaves the screen open
        // with nothing saved.
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK && data != null) {
                boolean isAgree = data.getBooleanExtra("isAgree", false);
                if (isAgree) {
                    SharedPreferenceTool.saveSiteOptions(getApplicationContext(), agreePrivacyData.getData());
                } else {
                    StartActivity.this.finish();
                }
            }
        }
    }

    /**
     * Copies the application fields plus the account's score and archive number into a WorkerInfo,
     * stores it with the take-orders flag, then opens the order page.
     */
    private void startOrderPage(ApplicationData data, String onlineState, float score, String archiveNo) {
        WorkerInfo workerInfo = new WorkerInfo();
        workerInfo.setRealName(data.getRealName());
        workerInfo.setCompanyName(data.getCompanyName());
        workerInfo.setIdcardNo(data.getIdcardNo());
        workerInfo.setWorkingYears(data.getWorkingYears());
        workerInfo.setFaceRecongizedResultUrl(data.getFaceRecongizedResultUrl());
        workerInfo.setScore(score);
        workerInfo.setArchiveNo(archiveNo);

        boolean isTakeOrders = false;
        try {
            // The flag is true only when onlineState equals "online"; null or any other value
            // gives false.
            isTakeOrders = onlineState == null ? false : onlineState.equals("online");

            SharedPreferenceTool.setTakeOrders(getApplicationContext(), isTakeOrders);
            SharedPreferenceTool.saveWorkerInfo(getApplicationContext(), workerInfo);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        startHomePage();
    }

    /**
     * Finishes this activity after starting OrderPageActivity, so pressing back does not return to
     * the login screen.
     */
    private void startHomePage() {
        Intent intent = new Intent(this, OrderPageActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Chains two requests under one progress dialog: the login, then the latest application using
     * the new token. Every failure path dismisses the dialog, and so does the application result;
     * a successful login keeps it showing until then.
     */
    private void doLogin(final String phone, String pwd) {
        final ProgressDialog progressDialog = DialogTool.showProgress(this, null, "登录中...", false);
        ApiTool.login(new LoginModel(phone, pwd), new AccountContentCallback() {
            @Override
            public void onError(final ErrorMessage errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.showToast(StartActivity.this, errorMessage.getMessage());
                    }
                });
            }

            @Override
            public void onAuthError(final String message) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.showToast(StartActivity.this, message);
                    }
                });
            }

            @Override
            public void onResponse(final AccountContent accountContent, int responseStatus) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        final String token = accountContent.getData().getToken();
                        String refreshToken = accountContent.getData().getRefreshToken();
                        final Account account = accountContent.getData().getAccount();
                        // Tokens, the verified flag and the mobile number are saved before the
                        // second request, so they stay stored even if fetching the application
                        // fails.
                        SharedPreferenceTool.saveAccessToken(getApplicationContext(), token);
                        SharedPreferenceTool.saveRefreshToken(getApplicationContext(), refreshToken);
                        SharedPreferenceTool.saveVerified(getApplicationContext(), account.isVerified());
                        SharedPreferenceTool.saveMobile(getApplicationContext(), account.getMobile());

                        HashMap<String, String> headers = new HashMap<>();
                        // The token just received is used directly rather than read back from
                        // preferences.
                        headers.put("X-Auth-Token", token);
                        ApiTool.getApplicationslatest(headers, new ApplicationContentCallback() {
                            @Override
                            public void onError(final ErrorMessage errorMessage) {
                                MainLooperTool.runOnUI(new BackUI() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                        // A 404 code is handled like a missing application and
                                        // opens RegisterTwoActivity without extras; any other
                                        // error shows its message.
                                        if (errorMessage.getCode() == 404) {
                                            //用户没有填写
                                            Intent intent = new Intent(StartActivity.this, RegisterTwoActivity.class);
                                            startActivity(intent);
                                        } else {
                                            DialogTool.showToast(StartActivity.this, errorMessage.getMessage());
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onAuthError(final String message) {
                                MainLooperTool.runOnUI(new BackUI() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                        DialogTool.showToast(StartActivity.this, message);
                                    }
                                });
                            }

                            @Override
                            public void onResponse(final ApplicationContent response, int responseStatus) {
                                MainLooperTool.runOnUI(new BackUI() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                        ApplicationData data = response.getData();
                                        if (data == null) { //用户没有填写
                                            Intent intent = new Intent(StartActivity.this, RegisterTwoActivity.class);
                                            startActivity(intent);
                                        } else {
                                            //已完善资料
                                            if (account.isVerified()) {
                                                // Verified accounts go straight to the order page,
                                                // whatever the application state.
                                                startOrderPage(data, account.getOnlineState(), account.getScores(), account.getApplicationArchiveNo());
                                            } else { //未通过审核
                                                Intent intent = null;
                                                int state = -1;
                                                // Maps the server's state string to 0 through 3. An
                                                // unknown string leaves state at -1, so no case in
                                                // the next switch matches, intent stays null, and
                                                // nothing is launched while this screen stays open.
                                                switch (data.getState()) {
                                                    case "draft":   //新建草稿状态/编辑
                                                        state = 0;
                                                        break;
                                                    case "submitted":   //已提交，未审核
                                                        state = 1;
                                                        break;
                                                    case "rejected": //未通过审核
                                                        state = 2;
                                                        break;
                                                    case "passed": //通过审核
                                                        state = 3;
                                                        break;
                                                }
                                                // Draft reopens RegisterTwoActivity with the
                                                // application. Submitted opens RegisterFourActivity
                                                // with IS_COMMITED set and no APPLY_ID. Rejected
                                                // opens FailPassActivity with the application.
                                                // Passed goes to the order page even though the
                                                // account is not verified.
                                                switch (state) {
                                                    case 0:
                                                        intent = new Intent(StartActivity.this, RegisterTwoActivity.class);
                                                        intent.putExtra("APPLY_INFO", data);
                                                        break;
                                                    case 1:
                                                        intent = new Intent(StartActivity.this, RegisterFourActivity.class);
                                                        intent.putExtra("IS_COMMITED", true);
                                                        break;
                                                    case 2:
                                                        intent = new Intent(StartActivity.this, FailPassActivity.class);
                                                        intent.putExtra("APPLY_INFO", data);
                                                        break;
                                                    case 3:
                                                        startOrderPage(data,
                                                                account.getOnlineState(),
                                                                account.getScores(),
                                                                account.getApplicationArchiveNo());
                                                        break;
                                                }
                                                // Only cases 0 to 2 build an intent; case 3 starts
                                                // the order page itself and leaves intent null. In
                                                // cases 0 to 2 this activity is not finished.
                                                if (intent != null) {
                                                    startActivity(intent);
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }
}

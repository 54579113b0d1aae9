/*
 * Asks for the wallet password before the wallet screen opens. When the grid password view is
 * full, verifyPwd sends the password with the access-token header. Success opens MyWalletActivity
 * and finishes this screen. A rejected password clears the grid, hides the keyboard and shows the
 * server's message so the user can try again, while an auth failure logs out after a dialog tap.
 * The forget link opens ForgetWithDrawPwdActivity and also finishes this screen.
 */
package com.elvario.taoanwang.wallet;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.base.BaseTitleActivity;
import com.elvario.taoanwang.callbacks.NoContentCallback;
import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.interfaces.BackUI;
import com.elvario.taoanwang.models.RegisterModel;
import com.elvario.taoanwang.tools.ApiTool;
import com.elvario.taoanwang.tools.DialogTool;
import com.elvario.taoanwang.tools.DisplayUtil;
import com.elvario.taoanwang.tools.MainLooperTool;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.elvario.taoanwang.tools.TakeOrdersTool;
import com.jungly.gridpasswordview.GridPasswordView;

import java.util.HashMap;

public class WalletLoginActivity extends BaseTitleActivity {

    private GridPasswordView gridPasswordView;

    @Override
    protected int getLayOutId() {
        return R.layout.activity_wallet_login;
    }


    @Override
    protected void goBack() {
        finish();
    }

    @Override
    protected void initView() {
        gridPasswordView = findViewById(R.id.pswView);
        gridPasswordView.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
            @Override
            public void onTextChanged(String psw) {

            }

            @Override
            public void onInputFinish(String psw) {
                // Called only when every cell is filled, so each complete entry sends exactly one
                // verification request.
                verifyPwd(psw);
            }
        });

        findViewById(R.id.forgetTv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WalletLoginActivity.this, ForgetWithDrawPwdActivity.class));
                finish();
            }
        });
    }

    private void openMyWallet() {
        startActivity(new Intent(WalletLoginActivity.this, MyWalletActivity.class));
        // Finishing means Back from the wallet skips the password prompt.
        finish();
    }

    private void verifyPwd(String pwd) {
        // Only the password goes into the model; the server identifies the user by the token
        // header.
        RegisterModel registerModel = new RegisterModel(pwd);

        final ProgressDialog progressDialog = DialogTool.showProgress(WalletLoginActivity.this, null, "处理中...", false);

        HashMap<String, String> headerMap = new HashMap<>();
        String access_token = SharedPreferenceTool.getAccessToken(getApplicationContext());
        headerMap.put("X-Auth-Token", access_token);

        ApiTool.walletVerify(headerMap, registerModel, new NoContentCallback() {
            @Override
            public void onError(final ErrorMessage errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // Clearing the grid lets the user type again, and the next full entry
                        // triggers onInputFinish again.
                        gridPasswordView.clearPassword();
                        DisplayUtil.hideSoftKeyboard(WalletLoginActivity.this);
                        DialogTool.showToast(WalletLoginActivity.this, errorMessage.getMessage());
                    }
                });
            }

            @Override
            public void onAuthError(final String errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        AlertDialog dialog = DialogTool.getOKAlertDialog(WalletLoginActivity.this, "提醒", errorMessage, "好的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TakeOrdersTool.logOut(WalletLoginActivity.this);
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
                        openMyWallet();
                    }
                });
            }
        });
    }

    @Override
    protected String getMyTitle() {
        return "输入钱包密码";
    }


}

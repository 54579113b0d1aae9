/*
 * Screen for withdrawing the wallet balance to the bound bank card. On every resume it fetches the
 * card's details through ApiTool, using the stored token and bound card id, then shows the logo,
 * name, type, a masked card number and the available balance. The balance is read from
 * SharedPreferenceTool in fen and shown in yuan. A text watcher enables the commit button only for
 * a positive amount within that balance; committing converts the amount to fen, rejects amounts
 * under 100 yuan, posts the request, and on success broadcasts "WITHDRAW" and closes. Changing the
 * card goes through ChangeCardDialogActivity, whose result code either closes this screen or
 * reloads the card.
 */
package com.elvario.taoanwang.wallet;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.base.BaseTitleActivity;
import com.elvario.taoanwang.callbacks.BankAccountDataCallback;
import com.elvario.taoanwang.callbacks.NoContentCallback;
import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.interfaces.BackUI;
import com.elvario.taoanwang.models.BankAccount;
import com.elvario.taoanwang.models.BankAccountDataContent;
import com.elvario.taoanwang.models.WithDrawModel;
import com.elvario.taoanwang.tools.ApiTool;
import com.elvario.taoanwang.tools.DialogTool;
import com.elvario.taoanwang.tools.InfoTool;
import com.elvario.taoanwang.tools.MainLooperTool;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.elvario.taoanwang.tools.TakeOrdersTool;
import com.elvario.taoanwang.views.BankCardNumEditText;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;

public class WithdrawActivity extends BaseTitleActivity {

    /**
     * Format for the available-amount label; setBankCard fills the %s with the yuan string from
     * InfoTool.getPaymentString.
     */
    private static final String CAN_WITHDRAW = "本次可提现%s元";
    /**
     * Request code for the card-change screen, checked again in onActivityResult so that only that
     * screen's result is handled there.
     */
    private static final int CHANGE_CARD = 1000;

    private SimpleDraweeView logoView;
    private TextView bankNameTv;
    private TextView bankTypeTv;
    private BankCardNumEditText cardNumTv;
    private EditText withdrawEt;
    private TextView canWithDrawTv;
    private TextView commitView;
    /**
     * Created lazily by whichever request runs first, then reused by getBankAccount and withDraw;
     * each of their callbacks dismisses it before touching the views.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void initView() {
        initComponents();
    }

    @Override
    protected void goBack() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The card is reloaded on each resume, so the shown card and balance label are refreshed
        // whenever the screen comes back to the foreground.
        getBankAccount();
    }

    private void initComponents() {

        logoView = findViewById(R.id.logoView);
        bankNameTv = findViewById(R.id.bankNameTv);
        bankTypeTv = findViewById(R.id.bankTypeTv);
        cardNumTv = findViewById(R.id.cardNumTv);
        withdrawEt = findViewById(R.id.withdrawEt);
        canWithDrawTv = findViewById(R.id.canWithDrawTv);
        commitView = findViewById(R.id.commitView);

        findViewById(R.id.changeCardView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(WithdrawActivity.this, ChangeCardDialogActivity.class);
                // The currently stored bound card id is passed as the "bind_card_id" extra; the
                // outcome returns through onActivityResult under CHANGE_CARD.
                intent.putExtra("bind_card_id", SharedPreferenceTool.getBindCardId(getApplicationContext()));
                startActivityForResult(intent, CHANGE_CARD);
            }
        });

        withdrawEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String inputMoney = withdrawEt.getText().toString();
                // The stored balance is in fen and is divided by 100 to compare in yuan, with the
                // same conversion used in setBankCard and the withdraw-all handler. Input such as
                // "." that Float.valueOf cannot parse counts as zero.
                float maxMoney = (float) SharedPreferenceTool.getAvaBalance(WithdrawActivity.this.getApplicationContext()) / 100;
                float inputValue;
                try {
                    inputValue = Float.valueOf(inputMoney);
                } catch (NumberFormatException e) {
                    inputValue = 0;
                }
                // Worked example: with a stored balance of 15000 fen, maxMoney is 150.0; "200"
                // disables the button, "120" enables it, and "" or "0" disables it. The click
                // listener is replaced on every edit and cleared with null when disabled, so
                // withDraw can only run for the last valid text.
                if (TextUtils.isEmpty(inputMoney) || (inputValue==0) || inputValue > maxMoney) { //如果输入的值大于最大可提现金额，则按钮不可点击
                    commitView.setBackground(getResources().getDrawable(R.drawable.die_btn_bk));
                    commitView.setOnClickListener(null);
                } else {
                    commitView.setBackground(getResources().getDrawable(R.drawable.login_btn_bk));
                    commitView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            withDraw();
                        }
                    });
                }
            }
        });

        findViewById(R.id.WithDrawAllTv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field is filled with the full balance; setText fires afterTextChanged above,
                // so the button becomes enabled when the balance is above zero. setSelection moves
                // the cursor to the end of the inserted text.
                float maxMoney = (float) SharedPreferenceTool.getAvaBalance(WithdrawActivity.this.getApplicationContext()) / 100;
                String money = InfoTool.getPaymentString(maxMoney);
                withdrawEt.setText(money);
                withdrawEt.setSelection(withdrawEt.getText().length());
            }
        });


    }

    private void getBankAccount() {
        if (progressDialog == null) {
            progressDialog = DialogTool.showProgress(this, null, "处理中...", false);
        } else {
            progressDialog.show();
        }
        final HashMap<String, String> headers = new HashMap<>();
        // Both requests in this class authenticate with the stored access token sent in this
        // header.
        headers.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getApplicationContext()));
        int id = SharedPreferenceTool.getBindCardId(getApplicationContext());
        ApiTool.getBankAccount(headers, id, new BankAccountDataCallback() {
            @Override
            public void onError(final ErrorMessage message) {
                // The callback body is posted to the UI thread through MainLooperTool.runOnUI
                // before it dismisses the dialog or shows a toast.
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.showToast(WithdrawActivity.this, message.getMessage());
                    }
                });
            }

            @Override
            public void onAuthError(final String message) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming the auth-error dialog logs the user out through
                                // TakeOrdersTool; dismissing it by other means does nothing here.
                                TakeOrdersTool.logOut(WithdrawActivity.this);
                            }
                        };
                        DialogTool.getOKAlertDialog(WithdrawActivity.this, "提醒", message, "好的", listener).show();
                    }
                });
            }

            @Override
            public void onResponse(final BankAccountDataContent response, int code) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // Only the data part of the response is shown; the response code is not
                        // checked.
                        setBankCard(response.getData());
                    }
                });
            }
        });
    }

    private void setBankCard(BankAccount account) {

        logoView.setImageURI(account.getBankLogoUrl());
        bankNameTv.setText(account.getBankName());
        bankTypeTv.setText(account.getCardType());
        cardNumTv.setText(getStarString(account.getAccount()));

        // The label and hint use the locally stored balance, not a value from the bank-account
        // response.
        float maxMoney = (float) SharedPreferenceTool.getAvaBalance(this.getApplicationContext()) / 100;
        String money = InfoTool.getPaymentString(maxMoney);
        canWithDrawTv.setText(String.format(CAN_WITHDRAW, money));
        withdrawEt.setHint(money);
    }

    /**
     * Masks a card number: it keeps the last length % 4 characters, or 4 when the length is a
     * multiple of 4, and replaces the rest with "*". For example, a 19-digit number keeps its last
     * 3 digits after 16 stars, and a 16-digit number keeps its last 4 after 12 stars.
     */
    private String getStarString(String cardNum) {
        String ret = "";
        int length = cardNum.length();
        int num = 4;
        if ((length % 4) == 0) {
            num = 4;
        } else {
            num = cardNum.length() % 4;
        }
        // This equals length minus num, the number of characters to hide.
        int sum = cardNum.substring(0, cardNum.length() - num).length();
        String numStr = cardNum.substring(cardNum.length() - num);
        for (int i = 0; i < sum; i++) {
            ret = ret + "*";
        }
        ret = ret + numStr;
        return ret;
    }

    //    提现金额，单位是分
    private void withDraw() {
        // The amount is parsed from the field as yuan and converted to fen here, rounded to the
        // nearest fen.
        float amount = Float.valueOf(withdrawEt.getText().toString());
        // Math.round absorbs float error, e.g. 100.1 * 100 gives about 10009.99 and rounds to
        // 10010 fen; 123.45 becomes 12345.
        long money = Math.round(amount * 100);
        // 10000 fen is 100 yuan; smaller amounts only show an alert and send no request.
        if (money < 10000) {
            DialogTool.getOKAlertDialog(this, "最低提现金额为100元起！", "知道了", null).show();
            return;
        }

        if (progressDialog == null) {
            progressDialog = DialogTool.showProgress(this, null, "处理中...", false);
        } else {
            progressDialog.show();
        }
        int bindCardId = SharedPreferenceTool.getBindCardId(getApplicationContext());
        // The request carries the amount in fen and the stored bound card id, so the card shown on
        // screen is assumed to match the stored id.
        WithDrawModel model = new WithDrawModel(money, bindCardId);
        final HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getApplicationContext()));
        ApiTool.withDraw(headers, model, new NoContentCallback() {
            @Override
            public void onError(final ErrorMessage message) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.showToast(WithdrawActivity.this, message.getMessage());
                    }
                });
            }

            @Override
            public void onAuthError(final String message) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TakeOrdersTool.logOut(WithdrawActivity.this);
                            }
                        };
                        DialogTool.getOKAlertDialog(WithdrawActivity.this, "提醒", message, "好的", listener).show();
                    }
                });
            }

            @Override
            public void onResponse(String response, int code) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // Success is taken from reaching onResponse; the body and code are not
                        // inspected.
                        handleWithDraw();
                    }
                });
            }
        });

    }

    private void handleWithDraw() {
        DialogTool.showToast(this, "提现申请成功！");
        // The broadcast is sent before finish so the main screen can refresh its balance.
        sendWithDrawCast(); //通知主界面提现成功
        finish();
    }

    private void sendWithDrawCast() {
        // Implicit broadcast with only the "WITHDRAW" action and no extras; receivers must
        // register for that action string.
        Intent intent = new Intent("WITHDRAW");
        sendBroadcast(intent);
    }

    @Override
    protected String getMyTitle() {
        return "提现";
    }

    @Override
    protected int getLayOutId() {
        return R.layout.activity_withdraw;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CHANGE_CARD) {
            // Result 2000 is handled like a completed withdrawal, broadcasting and closing. Result
            // 2001 reloads the card, and any other code is ignored.
            if (resultCode == 2000) { // 关闭当前界面
                sendWithDrawCast();
                finish();
            } else if (resultCode == 2001) { //就刷新界面
                getBankAccount();
            }
        }
    }
}

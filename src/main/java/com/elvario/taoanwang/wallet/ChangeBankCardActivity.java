/*
 * Lets a worker replace the bound bank card in two steps, using the screen's button label as the
 * step marker. Tapping the bank row fetches a bank list from the server, builds a parallel name
 * array and shows a single-choice dialog whose confirmation stores the bank name as text and its
 * code as the view tag. The first button press checks the fields and posts the card details for
 * the existing bindCardId; the reply either finishes at once or reveals the SMS code field and
 * relabels the button to submit. The second press sends the code with the returned bankAccountId,
 * saves the new id and closes with RESULT_OK. Server callbacks run their UI work through
 * MainLooperTool, dismiss the progress dialog, and on an auth error show a dialog whose button
 * logs out.
 */
package com.elvario.taoanwang.wallet;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.base.BaseTitleActivity;
import com.elvario.taoanwang.callbacks.BankInfoContentCallback;
import com.elvario.taoanwang.callbacks.CncpContentCallback;
import com.elvario.taoanwang.callbacks.IdContentCallback;
import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.interfaces.BackUI;
import com.elvario.taoanwang.models.BankInfoItem;
import com.elvario.taoanwang.models.BankInfoItemContent;
import com.elvario.taoanwang.models.CncpContent;
import com.elvario.taoanwang.models.IdContent;
import com.elvario.taoanwang.models.IdModel;
import com.elvario.taoanwang.models.UploadBankModel;
import com.elvario.taoanwang.tools.ApiTool;
import com.elvario.taoanwang.tools.DialogTool;
import com.elvario.taoanwang.tools.InfoTool;
import com.elvario.taoanwang.tools.MainLooperTool;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.elvario.taoanwang.tools.TakeOrdersTool;
import com.elvario.taoanwang.views.BankCardNumEditText;

import java.util.ArrayList;
import java.util.HashMap;

public class ChangeBankCardActivity extends BaseTitleActivity {
    private String TAG = "ChangeBankCardActivity";
    private TextView bankNameTv;
    private BankCardNumEditText cardNumEt;
    private EditText nameEt;
    private EditText phoneEt;
    private EditText pinEt;
    private TextView nextTv;
    /**
     * Shared by downloadItems and getChangeCardCncpCode: created on first use, then shown again on
     * later calls; bindCard uses its own local dialog instead.
     */
    private ProgressDialog progressDialog;
    /**
     * Stays -1 until a changeCncpCode reply sets it; next() refuses to submit the code while it is
     * still -1.
     */
    private int bankAccountId = -1;
    /**
     * Read from the "bind_card_id" extra, defaulting to -1; pinCodeClicked only contacts the
     * server when this is above 0, so a missing extra makes the first button do nothing after its
     * checks pass.
     */
    private int bindCardId = -1;
    /**
     * Row index in the bank dialog: reset to 0 on each show, updated on each tap, read when the
     * dialog is confirmed.
     */
    private int yourChoice;
    /**
     * Names in the same order as choseExtraList, so dialog row i maps to choseExtraList.get(i).
     */
    private String[] items;
    private ArrayList<BankInfoItem> choseExtraList;


    @Override
    protected void goBack() {
        finish();
    }

    @Override
    protected void initView() {
        // The card id is only read when an intent is present; otherwise bindCardId keeps its -1
        // default.
        if (getIntent() != null) {
            bindCardId = getIntent().getIntExtra("bind_card_id", -1);
        }
        bankNameTv = findViewById(R.id.bankNameTv);
        findViewById(R.id.chooseBankView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadItems();
            }
        });
        View cardNumView = findViewById(R.id.cardNumView);
        TextView cardNumTitleTv = cardNumView.findViewById(R.id.titleTv);
        cardNumTitleTv.setText("卡号");
        cardNumEt = cardNumView.findViewById(R.id.contentEt);
        cardNumEt.setInputType(InputType.TYPE_CLASS_NUMBER);
        cardNumEt.setHint("请输入本人银行卡卡号");
        View nameView = findViewById(R.id.nameView);
        TextView nameTitleTv = nameView.findViewById(R.id.titleTv);
        nameTitleTv.setText("姓名");
        nameEt = nameView.findViewById(R.id.contentEt);
        nameEt.setEnabled(false);
        // The name comes from the stored worker info and is disabled and greyed out, so the
        // account name sent in pinCodeClicked is always this stored real name.
        nameEt.setText(SharedPreferenceTool.getWorkerInfo(getApplicationContext()).getRealName());
        nameEt.setTextColor(getResources().getColor(R.color.color_BCBCBC));
        View phoneView = findViewById(R.id.phoneView);
        TextView phoneTitleTv = phoneView.findViewById(R.id.titleTv);
        phoneTitleTv.setText("手机号");
        phoneEt = phoneView.findViewById(R.id.contentEt);
        phoneEt.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneEt.setHint("请输入银行预留手机号");
        // Prefilled with the stored mobile number but left editable, since the bank may hold a
        // different number.
        phoneEt.setText(SharedPreferenceTool.getMobile(getApplicationContext()));
        pinEt = findViewById(R.id.pinEt);
        nextTv = findViewById(R.id.nextTv);
        nextTv.setText("下一步");
        findViewById(R.id.nextTv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button text decides which step runs: "下一步" requests the code, "提交" submits
                // it. Only the state "3" branch in getChangeCardCncpCode changes the label, so
                // changing either string without the other stops the button from doing anything.
                if (nextTv.getText().toString().equals("下一步"))
                    pinCodeClicked();
                else if (nextTv.getText().toString().equals("提交"))
                    next();


            }
        });
    }

    /**
     * The first-step checks are repeated here because the bank, card and phone fields stay
     * editable after the code was requested.
     */
    private void next() {
        //判断银行名称
        if (bankNameTv.getText().toString().equals("请选择所属银行")) {
            DialogTool.showToast(this, "请选择所属银行！");
            return;
        }
        if (TextUtils.isEmpty(cardNumEt.getTextWithoutSpace())) {
            DialogTool.showToast(this, "请输入本人银行卡卡号！");
            return;
        }
        String phoneNum = phoneEt.getText().toString();
        if (TextUtils.isEmpty(phoneNum)) {
            DialogTool.showToast(this, "请输入银行预留手机号！");
            return;
        } else {
            //判断手机号格式
            if (!InfoTool.isPhoneNumber(phoneNum)) {
                DialogTool.showToast(this, "请输入正确手机号！");
                return;
            }
        }

        String pin = pinEt.getText().toString();
        if (TextUtils.isEmpty(pin)) {
            DialogTool.showToast(this, "请输入短信验证码！");
            return;
        }
        // Exactly six characters are required: "12345" and "1234567" are both rejected here.
        if (pin.length() != 6) {
            DialogTool.showToast(this, "请输入6位验证码！");
            return;
        }

        // -1 means no code-request reply has arrived yet, so there is no account to attach the
        // code to.
        if (bankAccountId == -1) {
            DialogTool.showToast(this, "请先获取6位验证码！");
        } else {
            // The model carries both the account id from the first step and the typed code, and
            // bindCard passes the id separately as well as the whole model.
            IdModel id = new IdModel();
            id.setId(bankAccountId);
            id.setCode(pin);
            bindCard(id);
        }

    }

    private void bindCard(IdModel id) {
        // A local dialog rather than the shared field, so this call always creates a new progress
        // dialog.
        final ProgressDialog progressDialog = DialogTool.showProgress(this, null, "处理中...", false);
        HashMap<String, String> map = new HashMap<>();
        // Every request in this screen sends the stored access token under the same header name.
        map.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getApplicationContext()));
        ApiTool.addBankCard(map, id.getId(), id, new IdContentCallback() {
            @Override
            public void onError(final ErrorMessage errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.showToast(ChangeBankCardActivity.this, errorMessage.getMessage());
                    }
                });
            }

            @Override
            public void onAuthError(final String message) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.getOKAlertDialog(ChangeBankCardActivity.this, "提醒", message, "好的",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        TakeOrdersTool.logOut(ChangeBankCardActivity.this);
                                    }
                                }).show();

                    }
                });
            }

            @Override
            public void onResponse(final IdContent response, int requestCode) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // The new card id is saved before navNext closes the screen, so it is
                        // already stored when the caller resumes.
                        SharedPreferenceTool.saveBindCardId(getApplicationContext(), response.getData().getId());
                        navNext(response);
                    }
                });
            }
        });
    }

    private void navNext(IdContent response) {

        // The response is not used; only RESULT_OK is returned to the caller.
        setResult(RESULT_OK);
        finish();
    }

    private void pinCodeClicked() {
        //判断银行名称
        String bankName = bankNameTv.getText().toString();
        // The same placeholder check that guarantees the tag read below was set: the text and tag
        // change together only on dialog confirmation.
        if (bankName.equals("请选择所属银行")) {
            DialogTool.showToast(this, "请选择所属银行！");
            return;
        }
        // The same spaceless value that is checked for emptiness is the one sent as the account
        // number.
        String cardNum = cardNumEt.getTextWithoutSpace();
        if (TextUtils.isEmpty(cardNum)) {
            DialogTool.showToast(this, "请输入本人银行卡卡号！");
            return;
        }
        String phoneNum = phoneEt.getText().toString();
        if (TextUtils.isEmpty(phoneNum)) {
            DialogTool.showToast(this, "请输入银行预留手机号!");
            return;
        } else {
            //判断手机号格式
            if (!InfoTool.isPhoneNumber(phoneNum)) {
                DialogTool.showToast(this, "请输入正确手机号！");
                return;
            }

        }

        UploadBankModel uploadBankModel = new UploadBankModel();
        uploadBankModel.setAccount(cardNum);
        uploadBankModel.setAccountName(nameEt.getText().toString().trim());
        uploadBankModel.setBankBranchName(bankName);
        // The tag holds the bank code stored by the dialog; the name above is sent as the branch
        // name.
        uploadBankModel.setBankCode(bankNameTv.getTag().toString());
        uploadBankModel.setMobile(phoneNum);
        // With no valid bindCardId the checks pass but nothing is sent and no message is shown.
        if (bindCardId > 0)
            getChangeCardCncpCode(uploadBankModel);
    }

    private void getChangeCardCncpCode(UploadBankModel uploadBankModel) {
        // Lazily creates the shared dialog the first time, otherwise shows the existing one again.
        if (progressDialog == null) {
            progressDialog = DialogTool.showProgress(this, null, "处理中...", false);
        } else
            progressDialog.show();
        HashMap<String, String> map = new HashMap<>();
        map.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getApplicationContext()));
        // bindCardId identifies the card being replaced, and uploadBankModel carries the new
        // card's details.
        ApiTool.changeCncpCode(map, bindCardId, uploadBankModel,
                new CncpContentCallback() {
                    @Override
                    public void onResponse(final CncpContent content, int requestCode) {


                        MainLooperTool.runOnUI(new BackUI() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                // The server's state description is shown whatever the state,
                                // before the branch below.
                                DialogTool.showToast(ChangeBankCardActivity.this, content.getData().getStateDesc());
                                // Stored before branching so that, in state "3", next() has the
                                // account id to send with the code.
                                bankAccountId = content.getData().getBankAccountId();
                                String stateStr = content.getData().getState();
                                // State "1" means the card was bound without a code, so the id is
                                // saved and the screen closes with RESULT_OK, as the code path
                                // does. State "3" reveals the code field and switches the button
                                // to submit. Any other state only shows the server's description.
                                if (stateStr.equals("1")) {//绑定成功，直接返回
                                    SharedPreferenceTool.saveBindCardId(getApplicationContext(), bankAccountId);
                                    setResult(RESULT_OK);
                                    ChangeBankCardActivity.this.finish();
                                } else if (stateStr.equals("3")) {
                                    // The code field and its separator become visible only in this
                                    // state, along with the button relabel.
                                    findViewById(R.id.pinCodeView).setVisibility(View.VISIBLE);
                                    findViewById(R.id.pinCodeSep).setVisibility(View.VISIBLE);
                                    nextTv.setText("提交");
                                }
                            }
                        });

                    }

                    @Override
                    public void onError(final ErrorMessage errorMessage) {
                        MainLooperTool.runOnUI(new BackUI() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                // The button label is unchanged on error, so the next press
                                // retries the code request.
                                DialogTool.showToast(ChangeBankCardActivity.this, errorMessage.getMessage());
                            }
                        });

                    }

                    @Override
                    public void onAuthError(final String message) {
                        MainLooperTool.runOnUI(new BackUI() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                DialogTool.getOKAlertDialog(ChangeBankCardActivity.this, "提醒", message, "好的",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                TakeOrdersTool.logOut(ChangeBankCardActivity.this);
                                            }
                                        }).show();

                            }
                        });
                    }

                });
    }

    private void showSingleChoiceDialog() {
        // Resetting to 0 makes confirming without a tap pick the first bank. With banks [A, B, C],
        // tapping C sets 2 and confirming shows C's name with C's code as tag.
        yourChoice = 0;
        AlertDialog.Builder singleChoiceDialog =
                new AlertDialog.Builder(this);
        singleChoiceDialog.setTitle("请选择所属银行");
        //第一个参数指定单选列表框呈现的内容 ，第二个参数指定默认选中哪项（0表示第一个）
        singleChoiceDialog.setSingleChoiceItems(items, yourChoice,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        yourChoice = which;
                    }
                });
        singleChoiceDialog.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty list leaves no bank to choose.
                        if (choseExtraList.isEmpty()) {
                            return;
                        }
                        // yourChoice indexes choseExtraList directly because items was built from
                        // it in the same order.
                        BankInfoItem bankInfoItem = choseExtraList.get(yourChoice);
                        bankNameTv.setText(bankInfoItem.getName());
                        // The code kept in the tag is read later in pinCodeClicked as the bank
                        // code.
                        bankNameTv.setTag(bankInfoItem.getCode());
                    }
                });
        singleChoiceDialog.setNegativeButton("取消", null);
        singleChoiceDialog.show();
    }

    /**
     * Runs on every tap of the bank row, so the list is fetched again each time rather than
     * cached.
     */
    private void downloadItems() {
        if (progressDialog == null) {
            progressDialog = DialogTool.showProgress(this, null, "处理中...", false);
        } else
            progressDialog.show();
        HashMap<String, String> map = new HashMap<>();
        map.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getApplicationContext()));
        ApiTool.getBankChoseList(map, new BankInfoContentCallback() {
            @Override
            public void onError(final ErrorMessage errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.showToast(ChangeBankCardActivity.this, errorMessage.getMessage());
                    }
                });
            }

            @Override
            public void onAuthError(final String message) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.getOKAlertDialog(ChangeBankCardActivity.this, "提醒", message, "好的",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        TakeOrdersTool.logOut(ChangeBankCardActivity.this);
                                    }
                                }).show();

                    }
                });
            }

            @Override
            public void onResponse(final BankInfoItemContent response, int requestCode) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // The dialog is opened only after a successful fetch; an error or auth
                        // failure leaves the previous selection in place.
                        makeLists(response.getData().getList());
                    }
                });
            }
        });
    }

    private void makeLists(ArrayList<BankInfoItem> list) {
        // Replaces the previous list and names together so the two arrays stay aligned for the
        // dialog.
        choseExtraList = list;
        items = new String[choseExtraList.size()];
        for (int i = 0; i < choseExtraList.size(); i++) {
            items[i] = choseExtraList.get(i).getName();
        }
        showSingleChoiceDialog();
    }

    @Override
    protected int getLayOutId() {
        // The layout is shared with the add-card screen; only the card-change flow above differs.
        return R.layout.activity_add_bank_card;
    }

    @Override
    protected String getMyTitle() {
        return "添加银行卡";
    }
}

/*
 * Screen where a worker binds a bank card for withdrawals. Tapping the bank row downloads the bank
 * list, fills a parallel name array and opens a single-choice dialog whose confirmation stores the
 * bank name as text and its code as the view's tag. Submitting checks the fields in order, builds
 * an UploadBankModel and posts it with the stored access token. Both network calls share one
 * progress dialog and run their callbacks on the UI thread. The server's state then decides
 * whether to save the card id and open the withdraw screen, close the screen, or stay.
 */
package com.elvario.taoanwang.wallet;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.interfaces.BackUI;
import com.elvario.taoanwang.models.BankInfoItem;
import com.elvario.taoanwang.models.BankInfoItemContent;
import com.elvario.taoanwang.models.CncpContent;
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

public class AddBankCardActivity extends BaseTitleActivity {


    private TextView bankNameTv;
    private BankCardNumEditText cardNumEt;
    /**
     * Bank entries from the last download, in the same order as items.
     */
    private ArrayList<BankInfoItem> choseExtraList;
    private EditText nameEt;
    private EditText pinEt;
    private EditText phoneEt;
    private TextView nextTv;
    /**
     * Display names passed to the choice dialog; index i matches choseExtraList index i.
     */
    private String[] items;
    /**
     * Created on the first request and reused for later ones; each callback dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Index highlighted in the open choice dialog, read when the user confirms.
     */
    private int yourChoice;
    /**
     * Stays -1 until a bind response supplies the server's account id.
     */
    private int bankAccountId = -1 ;

    @Override
    protected int getLayOutId() {
        return R.layout.activity_add_bank_card;
    }

    @Override
    protected void goBack() {
        finish();
    }

    @Override
    protected void initView() {

        bankNameTv = findViewById(R.id.bankNameTv);
        // The bank list is downloaded again on every tap, so the dialog always shows the server's
        // current list.
        findViewById(R.id.chooseBankView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadItems();

            }
        });

        // Each row uses the same included layout, so the same titleTv and contentEt ids are looked
        // up inside each row's container.
        View inclueView = findViewById(R.id.cardNumView);
        ((TextView) (inclueView.findViewById(R.id.titleTv))).setText("卡号");
        cardNumEt = inclueView.findViewById(R.id.contentEt);
        cardNumEt.setInputType(InputType.TYPE_CLASS_NUMBER);
        cardNumEt.setHint("请输入本人银行卡卡号");
        inclueView = findViewById(R.id.nameView);
        ((TextView) (inclueView.findViewById(R.id.titleTv))).setText("姓名");
        nameEt = inclueView.findViewById(R.id.contentEt);
        // The account name cannot be edited and is filled from the stored worker profile, shown
        // greyed.
        nameEt.setEnabled(false);
        nameEt.setText(SharedPreferenceTool.getWorkerInfo(getApplicationContext()).getRealName());
        nameEt.setTextColor(getResources().getColor(R.color.color_BCBCBC));


        inclueView = findViewById(R.id.phoneView);
        ((TextView) (inclueView.findViewById(R.id.titleTv))).setText("手机号");
        phoneEt = inclueView.findViewById(R.id.contentEt);
        phoneEt.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneEt.setHint("请输入银行预留手机号");
        // Prefilled with the stored mobile number but still editable.
        phoneEt.setText(SharedPreferenceTool.getMobile(getApplicationContext()));


        pinEt = findViewById(R.id.pinEt);

        nextTv = findViewById(R.id.nextTv);
        nextTv.setText("提交");

        // Submitting runs the checks below before any request is sent.
        findViewById(R.id.nextTv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinCodeClicked();
            }
        });


    }

    private void pinCodeClicked() {
        // Checks stop at the first failure and show one toast: bank chosen, card number present,
        // phone present, phone format valid.
        String bankName = bankNameTv.getText().toString();
        // The label still shows the placeholder until the choice dialog sets a bank name.
        if (bankName.equals("请选择所属银行")){
            DialogTool.showToast(this,"请选择所属银行！");
            return;
        }
        // The card field may show grouping spaces, so the digits are read without them.
        String cardNum = cardNumEt.getTextWithoutSpace();
        if (TextUtils.isEmpty(cardNum)) {
            DialogTool.showToast(this,"请输入本人银行卡卡号！");
            return;
        }
        String phoneNum = phoneEt.getText().toString();
        if (TextUtils.isEmpty(phoneNum)) {
            DialogTool.showToast(this,"请输入银行预留手机号!");
            return;
        }
        if (!InfoTool.isPhoneNumber(phoneNum)){
            DialogTool.showToast(this,"请输入正确手机号！");
            return;
        }


        UploadBankModel uploadBankModel = new UploadBankModel();
        uploadBankModel.setAccount(cardNum);
        uploadBankModel.setAccountName(nameEt.getText().toString().trim());
        uploadBankModel.setBankBranchName(bankName);
        // The tag holds the bank code stored with the name by the choice dialog's confirm button.
        uploadBankModel.setBankCode(bankNameTv.getTag().toString());

        uploadBankModel.setMobile(phoneNum);
        getCncpCode(uploadBankModel);


    }

    private void getCncpCode(UploadBankModel uploadBankModel) {
        // Reuses the dialog from an earlier request if one exists.
        if (progressDialog== null)
            progressDialog = DialogTool.showProgress(this,null,"处理中...",false);
        else
            progressDialog.show();
        HashMap<String,String> headMap = new HashMap<>();
        headMap.put("X-Auth-Token",SharedPreferenceTool.getAccessToken(getApplicationContext()));
        // The callbacks post their UI work through MainLooperTool.runOnUI so views, dialogs and
        // toasts are updated there.
        ApiTool.getCncpCode(headMap, uploadBankModel, new CncpContentCallback() {
            @Override
            public void onError(final ErrorMessage errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.showToast(AddBankCardActivity.this,errorMessage.getMessage());
                    }
                });
            }

            @Override
            public void onAuthError(final String errorStr) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // An auth failure shows the server message, and pressing OK logs the
                        // worker out.
                        DialogTool.getOKAlertDialog(AddBankCardActivity.this,"提醒",errorStr,"好的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TakeOrdersTool.logOut(AddBankCardActivity.this);
                            }
                        }).show();
                    }
                });
            }

            @Override
            public void onResponse(final CncpContent response, int id) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // The server's state description is shown whatever the state is.
                        DialogTool.showToast(AddBankCardActivity.this,response.getData().getStateDesc());
                        bankAccountId = response.getData().getBankAccountId();
                        String status = response.getData().getState();
                        // State "1" saves the account id and replaces this screen with the
                        // withdraw screen; "9" just closes it; any other state leaves the form
                        // open for another try.
                        if (status.equals("1")){
                            SharedPreferenceTool.saveBindCardId(getApplicationContext(),bankAccountId);
                            Intent intent = new Intent(AddBankCardActivity.this, WithdrawActivity.class);
                            startActivity(intent);
                            finish();
                        }else if (status.equals("9")){
                            finish();
                        }

                    }
                });
            }
        });

    }




    private void showSingleChoiceDialog() {
        // Reset on every open, so confirming without tapping selects the first bank.
        yourChoice = 0;
        AlertDialog.Builder singleChoiceDialog = new AlertDialog.Builder(this);
        singleChoiceDialog.setTitle("请选择所属银行");
        // 第二个参数是默认选项，此处设置为0
        singleChoiceDialog.setSingleChoiceItems(items, yourChoice,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only records the tap; nothing changes on screen until the confirm
                        // button.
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
                        // Because items was built from this list in the same order, the chosen
                        // index selects the matching entry.
                        BankInfoItem bankInfoItem = choseExtraList.get(yourChoice);
                        bankNameTv.setText(bankInfoItem.getName());
                        // The code is kept as the tag so pinCodeClicked can send it with the
                        // displayed name.
                        bankNameTv.setTag(bankInfoItem.getCode());

                    }
                });
        // Cancel just closes the dialog, leaving any earlier choice in place.
        singleChoiceDialog.setNegativeButton("取消", null);
        singleChoiceDialog.show();
    }

    private void downloadItems() {
        // Same lazy creation and reuse of the shared progress dialog as getCncpCode.
        if (progressDialog== null)
            progressDialog = DialogTool.showProgress(this,null,"处理中...",false);
        else
            progressDialog.show();
        HashMap<String,String> headMap = new HashMap<>();
        headMap.put("X-Auth-Token",SharedPreferenceTool.getAccessToken(getApplicationContext()));
        ApiTool.getBankChoseList(headMap, new BankInfoContentCallback() {
            @Override
            public void onError(final ErrorMessage errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {

                        progressDialog.dismiss();
                        DialogTool.showToast(AddBankCardActivity.this,errorMessage.getMessage());
                    }
                });
            }

            @Override
            public void onAuthError(final String errorStr) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.getOKAlertDialog(AddBankCardActivity.this,"提醒",errorStr,"好的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TakeOrdersTool.logOut(AddBankCardActivity.this);
                            }
                        }).show();
                    }
                });
            }

            @Override
            public void onResponse(final BankInfoItemContent response, int id) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {

                        progressDialog.dismiss();
                        // The list is handed on only after the progress dialog closes, so the
                        // choice dialog is not shown behind it.
                        makeLists(response.getData().getList());

                    }
                });
            }
        });
    }

    private void makeLists(ArrayList<BankInfoItem> choseExtraList) {
        // Keeps the list so the confirm button can look up the code for the chosen index.
        this.choseExtraList = choseExtraList;
        // Example: entries A, B, C give items {"A", "B", "C"}; picking index 1 shows B's name and
        // stores B's code.
        items = new String[choseExtraList.size()];
        for (int i = 0; i < this.choseExtraList.size(); i++) {
            items[i]= this.choseExtraList.get(i).getName();
        }
        // Opened only after both arrays are filled, because the dialog and its confirm button read
        // them.
        showSingleChoiceDialog();
    }

    @Override
    protected String getMyTitle() {
        return "添加银行卡";
    }

}

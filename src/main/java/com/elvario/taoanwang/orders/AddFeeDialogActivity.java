/*
 * Lets the user pick an extra fee and returns it to the calling screen. Tapping the name row
 * fetches the fee items for `categoryNo` from the server. `makeLists` turns the reply into a
 * single-choice dialog. Confirming a row fills in the name and price fields and sets which of them
 * may be edited. The OK button then checks the fields and returns an `ExtraFee` under the extra
 * "ITEM" with RESULT_OK. `choseExtraList`, `items` and `yourChoice` are shared across these steps,
 * so the list must be loaded before the dialog can apply a choice.
 */
package com.elvario.taoanwang.orders;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.callbacks.ExtraChoseContentCallback;
import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.interfaces.BackUI;
import com.elvario.taoanwang.models.ExtraChoseItemContent;
import com.elvario.taoanwang.models.ExtraFee;
import com.elvario.taoanwang.tools.ApiTool;
import com.elvario.taoanwang.tools.DialogTool;
import com.elvario.taoanwang.tools.InfoTool;
import com.elvario.taoanwang.tools.MainLooperTool;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.elvario.taoanwang.tools.TakeOrdersTool;

import java.util.ArrayList;
import java.util.HashMap;

public class AddFeeDialogActivity extends AppCompatActivity {

    /**
     * Read from the "categoryNo" intent extra and passed to `getExtraChoseList`; it stays null if
     * the caller did not supply it.
     */
    private String categoryNo;
    /**
     * Display names that run parallel to `choseExtraList`, so row i of the dialog is item i of the
     * list.
     */
    private String[] items;
    /**
     * Index of the row last tapped in the dialog; the positive button uses it to pick from
     * `choseExtraList`.
     */
    private int yourChoice;
    private TextView itemNameTv;
    private EditText itemPriceEt;
    private EditText itemNameEt;
    private ImageView nameEditLine;
    private View nameEditView;
    /**
     * Null until the first successful download, and replaced on every later download.
     */
    private ArrayList<ExtraFee> choseExtraList;
    /**
     * Created on the first download and reused afterwards.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_fee_dialog);
        categoryNo = getIntent().getStringExtra("categoryNo");
        itemNameTv = findViewById(R.id.itemNameTv);
        itemPriceEt = findViewById(R.id.itemPriceEt);
        nameEditLine = findViewById(R.id.nameEditLine);
        nameEditView = findViewById(R.id.nameEditView);
        itemNameEt = findViewById(R.id.itemNameEt);

        // Each tap downloads the list again; nothing is cached between taps.
        findViewById(R.id.itemNameView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadItems();
            }
        });

        findViewById(R.id.closeRl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String priceString = itemPriceEt.getText().toString().trim();

                String itemName;
                // The edit field is visible only when the chosen item allows a custom name, so in
                // that case the typed name is used instead of the label.
                if ( itemNameEt.getVisibility() == View.VISIBLE)
                    itemName = itemNameEt.getText().toString().trim();
                else
                    itemName = itemNameTv.getText().toString().trim();

                // A name equal to the prompt string is taken to mean no item has been chosen yet.
                if ("请选择名称".equals(itemName)) {
                    DialogTool.showToast(AddFeeDialogActivity.this, "请选择名称");
                    return;
                }
                // An editable name that was left blank is caught here.
                if (TextUtils.isEmpty(itemName)) {
                    DialogTool.showToast(AddFeeDialogActivity.this, "请设置服务名称");
                    return;
                }
                if (TextUtils.isEmpty(priceString)) {
                    DialogTool.showToast(AddFeeDialogActivity.this, "请输入费用");
                    return;
                }
                // Text that is not a number, such as a lone ".", counts as no price.
                float price;
                try {
                    price = Float.valueOf(priceString);
                } catch (NumberFormatException e) {
                    price = 0;
                }
                // Zero and negative prices are rejected, such as "0" or "-5".
                if (price <= 0) {
                    DialogTool.showToast(AddFeeDialogActivity.this, "请输入正确费用");
                    return;
                }
                // Price is sent in cents, rounded to the nearest cent: 12.34 becomes 1234, while
                // 0.004 passes the check above yet yields 0.
                ExtraFee extraFee = new ExtraFee(itemName, Math.round(price * 100));
                Intent intent = new Intent();
                intent.putExtra("ITEM", extraFee);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

    }

    /**
     * Builds the chooser from `items`. The positive button copies the chosen item into the form.
     */
    private void showSingleChoiceDialog() {
        // Reset to match the preselected row 0, so confirming without tapping any row picks the
        // first item.
        yourChoice = 0;
        AlertDialog.Builder singleChoiceDialog = new AlertDialog.Builder(this);
        singleChoiceDialog.setTitle("选择名称");
        // 第二个参数是默认选项，此处设置为0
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
                        // With an empty list the whole screen closes without a result, so the
                        // caller receives the default RESULT_CANCELED.
                        if (choseExtraList.size() == 0) {
                            finish();
                            return;
                        }
                        ExtraFee item = choseExtraList.get(yourChoice);
                        // Both branches clear the edit field, so a name typed for an earlier item
                        // is never carried over to the new one.
                        if (item.isNameEditable()) {
                            nameEditLine.setVisibility(View.VISIBLE);
                            nameEditView.setVisibility(View.VISIBLE);
                            itemNameEt.setVisibility(View.VISIBLE);
                            itemNameEt.setText(null);
                        } else {
                            nameEditLine.setVisibility(View.GONE);
                            nameEditView.setVisibility(View.GONE);
                            itemNameEt.setVisibility(View.GONE);
                            itemNameEt.setText(null);
                        }
                        itemNameTv.setText(item.getName());
                        // The stored price is in cents and is divided by 100 before formatting, so
                        // 1234 is shown as 12.34.
                        itemPriceEt.setText(InfoTool.getPaymentString(item.getPrice() / 100f));
                        itemPriceEt.setSelection(itemPriceEt.getText().length());
                        // Fixed-price items lock the field. OK still reads and checks its
                        // prefilled text.
                        itemPriceEt.setEnabled(item.isPriceEditable());
                    }
                });
        // Cancelling leaves the fields as they were before the dialog opened.
        singleChoiceDialog.setNegativeButton("取消", null);
        singleChoiceDialog.show();
    }

    /**
     * The API callbacks may arrive off the main thread. Each one posts its work through
     * `MainLooperTool.runOnUI` before it touches the views or the progress dialog.
     */
    private void downloadItems() {
        if (progressDialog == null)
            progressDialog = DialogTool.showProgress(AddFeeDialogActivity.this, null, "处理中...", false);
        else
            progressDialog.show();

        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getApplicationContext()));

        ApiTool.getExtraChoseList(headers, categoryNo, new ExtraChoseContentCallback() {

            @Override
            public void onError(ErrorMessage errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.showToast(AddFeeDialogActivity.this, errorMessage.getMessage());
                    }
                });
            }

            @Override
            public void onAuthError(String errMsg) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // On an auth failure, an alert is shown whose OK button logs the user out.
                        DialogTool.getOKAlertDialog(AddFeeDialogActivity.this, "提醒", errMsg, "好的",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        TakeOrdersTool.logOut(AddFeeDialogActivity.this);
                                    }
                                }).show();

                    }
                });
            }

            @Override
            public void onResponse(ExtraChoseItemContent response, int code) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        makeLists(response.getData().getList());
                    }
                });
            }
        });

    }

    /**
     * Stores the list and builds the name array in the same order, then opens the chooser. The
     * order matters because the dialog reads `items` and its positive button reads
     * `choseExtraList`.
     */
    private void makeLists(ArrayList<ExtraFee> extraList) {
        choseExtraList = extraList;
        items = new String[extraList.size()];
        for (int i = 0; i < choseExtraList.size(); i++) {
            items[i] = choseExtraList.get(i).getName();
        }
        showSingleChoiceDialog();
    }

}

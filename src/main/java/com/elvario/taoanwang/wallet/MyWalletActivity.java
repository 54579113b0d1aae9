/*
 * Shows the wallet screen: the balance, any amount still being withdrawn, a bill list grouped by
 * day, and a service-fee note. initView binds the views, requests the site options once, gives the
 * adapter a list that later responses refill in place, and registers a "WITHDRAW" broadcast
 * receiver. onResume and that receiver both re-request the wallet info and the bills. Network
 * callbacks post their UI work through MainLooperTool.runOnUI. handleWallet stores the bound card
 * id and the available balance in shared preferences, and checkBankList reads the card id when the
 * withdraw button is tapped to choose the next screen.
 */
package com.elvario.taoanwang.wallet;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.adapters.IncomeItemAdapter;
import com.elvario.taoanwang.base.BaseTitleActivity;
import com.elvario.taoanwang.callbacks.BillItemContentCallback;
import com.elvario.taoanwang.callbacks.SiteOptionsCallback;
import com.elvario.taoanwang.callbacks.WalletInfoContentCallback;
import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.interfaces.BackUI;
import com.elvario.taoanwang.models.BillDaySection;
import com.elvario.taoanwang.models.BillItemContent;
import com.elvario.taoanwang.models.SiteOptionData;
import com.elvario.taoanwang.models.WalletInfo;
import com.elvario.taoanwang.models.WalletInfoContent;
import com.elvario.taoanwang.tools.ApiTool;
import com.elvario.taoanwang.tools.DialogTool;
import com.elvario.taoanwang.tools.InfoTool;
import com.elvario.taoanwang.tools.MainLooperTool;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.elvario.taoanwang.tools.TakeOrdersTool;

import java.util.ArrayList;
import java.util.HashMap;

public class MyWalletActivity extends BaseTitleActivity implements View.OnClickListener {

    /**
     * Format pattern that puts 元 after an already formatted amount; only the in-withdrawal amount
     * uses it.
     */
    private static final String YUAN = "%s元";

    private static final int ADD_CARD = 999;


    /**
     * The adapter is given this same list instance, so displayBills must change its contents
     * rather than assign a new list to the field.
     */
    private ArrayList<BillDaySection> billDaySections;
    private IncomeItemAdapter incomeItemAdapter;

    private TextView balanceTv;
    private View onWayView;
    private TextView onWayTv;

    /**
     * Created on the first loadBillList and shown again on later calls, so repeated loads reuse
     * one dialog instead of stacking new ones.
     */
    private ProgressDialog progressDialog;

    /**
     * Null whenever no receiver is registered; unregisterWithDrawReceiver checks this so it never
     * unregisters twice.
     */
    private BroadcastReceiver broadcastReceiver = null;

    @Override
    protected int getLayOutId() {
        return R.layout.activity_my_wallet;
    }


    @Override
    protected void goBack() {
        finish();
    }

    @Override
    protected void initView() {
        balanceTv = findViewById(R.id.balanceTv);
        onWayView = findViewById(R.id.onWayView);
        onWayTv = findViewById(R.id.onWayTv);

        // Site options are requested once per creation, while wallet info and bills are reloaded
        // on every onResume.
        getSetting();


        ListView incomeListView = findViewById(R.id.inComeLv);
        billDaySections = new ArrayList<>();
        // displayBills calls notifyDataSetChanged on this adapter after refilling billDaySections.
        incomeListView.setAdapter(incomeItemAdapter = new IncomeItemAdapter(getApplicationContext(), billDaySections));
        // The empty view stays visible while the list has no sections, for example before the
        // first response arrives or when the server returns none.
        incomeListView.setEmptyView(findViewById(R.id.emptyView));


        registerWithDrawReceiver();

        findViewById(R.id.withdrawTv).setOnClickListener(this);



    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both requests run each time the screen comes back to the front, for example on return
        // from the withdraw or add-card screen.
        getWalletInfo();
        loadBillList();

    }

    private void setPercentage() {
        String percentage = SharedPreferenceTool.getPercentage(getApplicationContext());
        // An empty or non-positive percentage shows the trial-period note: "0" gives the trial
        // text, "5" gives the deduction text ending in "5%".
        if (TextUtils.isEmpty(percentage) || Float.parseFloat(percentage) <= 0) {
            ((TextView) findViewById(R.id.percentageTv)).setText("试运行阶段，平台暂不收取任何服务费");
        } else {
            // The stored string is used as it is with a percent sign added, so "3.5" is shown as
            // "3.5%".
            String lastPercentage = percentage + "%";
            ((TextView) findViewById(R.id.percentageTv)).setText(String.format("交易收入已扣除平台服务费及协会管理费总计%s", lastPercentage));
        }
    }

    private void getSetting() {
        ApiTool.getSiteOptions(new SiteOptionsCallback() {
            @Override
            public void onError(final ErrorMessage errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        // Without site options the screen does not continue: the dialog ignores
                        // touches outside it, and its only button finishes the activity.
                        AlertDialog dialog = DialogTool.getOKAlertDialog(MyWalletActivity.this, "当前网络异常,请检查您的网络！", "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                        Log.e("getSiteOptions", errorMessage.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(SiteOptionData response, int id) {
                // setPercentage reads the percentage back from shared preferences, so it runs only
                // after the options have been saved.
                SharedPreferenceTool.saveSiteOptions(getApplicationContext(), response.getData());
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        setPercentage();
                    }
                });

            }

            @Override
            public void onAuthError(String errorMessage) {

            }
        });
    }

    private void getWalletInfo() {
        HashMap<String, String> headerMap = new HashMap<>();
        String access_token = SharedPreferenceTool.getAccessToken(getApplicationContext());
        // The server authenticates the user through this header, and the same token header is
        // built for the bill request.
        headerMap.put("X-Auth-Token", access_token);

        ApiTool.getWalletInfo(headerMap, new WalletInfoContentCallback() {
            @Override
            public void onError(final ErrorMessage errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        DialogTool.showToast(MyWalletActivity.this, errorMessage.getMessage());
                    }
                });
            }

            @Override
            public void onAuthError(final String errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        // An auth failure logs the user out only after they tap the dialog's
                        // button.
                        AlertDialog dialog = DialogTool.getOKAlertDialog(MyWalletActivity.this, "提醒", errorMessage, "好的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TakeOrdersTool.logOut(MyWalletActivity.this);
                            }
                        });

                        dialog.show();
                    }
                });
            }

            @Override
            public void onResponse(final WalletInfoContent response, int id) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        handleWallet(response.getData());
                    }
                });
            }
        });
    }

    private void handleWallet(WalletInfo walletInfo) {
        // The balance is divided by 100 before formatting, so 12345 is shown from 123.45.
        balanceTv.setText(InfoTool.getPaymentString(walletInfo.getBalance() / 100F));

        long withDrawingBalance = walletInfo.getWithdrawingBalance();
        // A zero or negative withdrawing balance hides the row; 5000 shows the row with 50.0
        // passed to getPaymentString and 元 added after it.
        if (withDrawingBalance <= 0) {
            onWayView.setVisibility(View.GONE);
        } else {
            onWayView.setVisibility(View.VISIBLE);
            onWayTv.setText(String.format(YUAN, InfoTool.getPaymentString(withDrawingBalance / 100F)));
        }

        // checkBankList compares this stored id against -1 to tell whether a card is bound.
        SharedPreferenceTool.saveBindCardId(getApplicationContext(), walletInfo.getBankAccountId());
        // Stored as the raw server value, without the division by 100 used for display.
        SharedPreferenceTool.saveAvaBalance(getApplicationContext(), walletInfo.getAvailableBalance());
    }


    private void loadBillList() {

        if (progressDialog == null) {
            progressDialog = DialogTool.showProgress(MyWalletActivity.this, null, "处理中...", false);
        } else {
            progressDialog.show();
        }


        HashMap<String, String> headerMap = new HashMap<>();
        String access_token = SharedPreferenceTool.getAccessToken(getApplicationContext());
        headerMap.put("X-Auth-Token", access_token);

        ApiTool.getBillListByDay(headerMap, new BillItemContentCallback() {
            @Override
            public void onError(final ErrorMessage errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        // Every callback dismisses the dialog first, so it closes on success,
                        // error and auth failure alike.
                        progressDialog.dismiss();
                        DialogTool.showToast(MyWalletActivity.this, errorMessage.getMessage());
                    }
                });
            }

            @Override
            public void onAuthError(final String errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        AlertDialog dialog = DialogTool.getOKAlertDialog(MyWalletActivity.this, "提醒", errorMessage, "好的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TakeOrdersTool.logOut(MyWalletActivity.this);
                            }
                        });

                        dialog.show();
                    }
                });
            }

            @Override
            public void onResponse(final BillItemContent response, int id) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // The server list replaces the shown sections as a whole; nothing is
                        // merged.
                        displayBills(response.getData().getList());
                    }
                });
            }
        });
    }


    private void displayBills(ArrayList<BillDaySection> billDaySections) {
        // The parameter hides the field, so this.billDaySections is the adapter's list, which is
        // cleared and refilled rather than replaced.
        this.billDaySections.clear();
        this.billDaySections.addAll(billDaySections);

        incomeItemAdapter.notifyDataSetChanged();
    }

    // Refreshes balance and bills after a withdrawal has been made elsewhere
    private void registerWithDrawReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter below only lets "WITHDRAW" through; on that action balance and bills
                // are both reloaded.
                if (intent.getAction().equals("WITHDRAW")) {
                    getWalletInfo();
                    loadBillList();
                }
            }
        };
        // Registered in initView and unregistered in onDestroy, so a withdrawal broadcast
        // refreshes the data even while another screen is in front.
        registerReceiver(broadcastReceiver, new IntentFilter("WITHDRAW"));

    }

    private void unregisterWithDrawReceiver() {
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            // Clearing the field makes a second call do nothing.
            broadcastReceiver = null;
        }
    }


    @Override
    protected String getMyTitle() {
        return "钱包";
    }

    @Override
    public void onClick(View v) {
        checkBankList();
    }


    private void checkBankList() {
        int cardId = SharedPreferenceTool.getBindCardId(getApplicationContext());
        // -1 means no bound card, which leads to AddBankCardActivity; any other id, such as 42,
        // opens WithdrawActivity.
        if (cardId == -1) {
            startActivity(new Intent(MyWalletActivity.this, AddBankCardActivity.class));
        } else {
            startActivity(new Intent(MyWalletActivity.this, WithdrawActivity.class));
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here pairs with the registration in initView, so the receiver is
        // registered for exactly the activity's lifetime.
        unregisterWithDrawReceiver();
    }
}

/*
 * Shows the logged-in worker's profile from stored info and a menu built at runtime, and routes
 * menu taps. initView inflates one row per entry of InfoTool.getMineLines and gives each row its
 * index as view id. onClick maps ids 0 to 5 to order history, wallet, messages, privacy policy,
 * user agreement and logout. The wallet entry first fetches wallet info and picks a screen from
 * its state. Logout asks for confirmation, calls the server, and then logs out locally whatever
 * the result.
 */
package com.elvario.taoanwang.mine;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.base.BaseTitleActivity;
import com.elvario.taoanwang.callbacks.NoContentCallback;
import com.elvario.taoanwang.callbacks.WalletInfoContentCallback;
import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.interfaces.BackUI;
import com.elvario.taoanwang.login.AboutActivity;
import com.elvario.taoanwang.models.WalletInfo;
import com.elvario.taoanwang.models.WalletInfoContent;
import com.elvario.taoanwang.models.WorkerInfo;
import com.elvario.taoanwang.orders.CardTakePhotoActivity;
import com.elvario.taoanwang.orders.HistoryOrderActivity;
import com.elvario.taoanwang.tools.ApiTool;
import com.elvario.taoanwang.tools.DialogTool;
import com.elvario.taoanwang.tools.InfoTool;
import com.elvario.taoanwang.tools.MainLooperTool;
import com.elvario.taoanwang.tools.MineTitleModel;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.elvario.taoanwang.tools.TakeOrdersTool;
import com.elvario.taoanwang.wallet.SetWithDrawPwdActivity;
import com.elvario.taoanwang.wallet.WalletLoginActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;

public class MineActivity extends BaseTitleActivity implements View.OnClickListener {

    /**
     * Shared by all wallet requests: it is created on the first one, shown again on later ones,
     * and dismissed in every callback.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void goBack() {
        finish();
    }

    @Override
    protected void initView() {
        // Profile fields come from stored worker info, not from a request.
        WorkerInfo info = SharedPreferenceTool.getWorkerInfo(getApplicationContext());
        SimpleDraweeView userIconView = findViewById(R.id.userIconView);
        TextView nameTv = findViewById(R.id.nameTv);
        TextView companyTv = findViewById(R.id.companyTv);
        userIconView.setImageURI(info.getFaceRecongizedResultUrl());
        nameTv.setText(info.getRealName());
        companyTv.setText(info.getCompanyName());

        // Rows are added to motherView in list order, so the menu appears in the order
        // getMineLines returns.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout motherView = findViewById(R.id.motherView);
        ArrayList<MineTitleModel> mineLines = InfoTool.getMineLines();
        // each line's view id is its index, which onClick dispatches on
        for (int i = 0; i < mineLines.size(); i++) {
            MineTitleModel titleModel = mineLines.get(i);
            // Each row is a separate mine_line inflation, so its titleTv, itemIv and sepIv are
            // looked up on that row, not on the activity.
            View view = inflater.inflate(R.layout.mine_line, null);
            view.setId(i);
            TextView titleTv = view.findViewById(R.id.titleTv);
            titleTv.setText(titleModel.getTitle());
            ImageView itemIv = view.findViewById(R.id.itemIv);
            itemIv.setBackgroundResource(titleModel.getIconId());
            // Only the last row has its sepIv hidden.
            if (i == mineLines.size() - 1) {
                view.findViewById(R.id.sepIv).setVisibility(View.GONE);
            }
            motherView.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // The activity itself handles all row clicks; see onClick for the id mapping.
            view.setOnClickListener(this);
        }
        findViewById(R.id.cardView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MineActivity.this, CardTakePhotoActivity.class);
                intent.putExtra("JUST_SHOW", true);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Branches that open a screen directly set intent. Ids 1 and 5 start their own flows and
        // leave it null, as does any id outside 0 to 5, so nothing is started here for them.
        Intent intent = null;
        int id = v.getId();
        // These ids are list positions, so the order of InfoTool.getMineLines must match this
        // mapping; changing one without the other opens the wrong screen.
        if (id == 0) {
            intent = new Intent(MineActivity.this, HistoryOrderActivity.class);
        }else if (id == 1) {
            getWalletInfo();
        }else if (id == 2) {
            intent = new Intent(this, MessagesActivity.class);
        }else if (id == 3) {
            intent = new Intent(this, AboutActivity.class);
            intent.putExtra("TITLE", "隐私政策");
            // The same AboutActivity shows either page, chosen by the TITLE and LINK extras; the
            // link is read from stored settings at tap time.
            intent.putExtra("LINK", SharedPreferenceTool.getPolicy(getApplicationContext()));
        }else if (id == 4) {
            intent = new Intent(this, AboutActivity.class);
            intent.putExtra("TITLE", "用户协议");
            intent.putExtra("LINK", SharedPreferenceTool.getAgreement(getApplicationContext()));
        }else if (id == 5) {
            // Logout needs confirmation first; doLogout only shows the dialog.
            doLogout();
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    private void getWalletInfo() {
        // Created once and then reused, so repeated wallet taps do not stack new dialogs.
        if (progressDialog == null) {
            progressDialog = DialogTool.showProgress(this, null, "处理中...", false);
        }else {
            progressDialog.show();
        }
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getApplicationContext()));
        ApiTool.getWalletInfo(headers, new WalletInfoContentCallback() {
            @Override
            public void onError(final ErrorMessage errorMessage) {
                // Each callback posts its work through MainLooperTool.runOnUI and dismisses the
                // progress dialog before doing anything else.
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.showToast(MineActivity.this, errorMessage.getMessage());
                    }
                });
            }

            @Override
            public void onAuthError(final String errorMsg) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // An auth error on the wallet request shows a dialog whose OK button logs
                        // out.
                        Dialog dialog = DialogTool.getOKAlertDialog(MineActivity.this, "提醒", errorMsg, "好的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TakeOrdersTool.logOut(MineActivity.this);
                            }
                        });
                        dialog.show();
                    }
                });
            }

            @Override
            public void onResponse(final WalletInfoContent response, int code) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        handleWallet(response.getData());
                    }
                });
            }
        });
    }

    private void handleWallet(WalletInfo walletInfo) {
        // "normal" opens the wallet login, "inactive" opens the withdraw-password setup, and
        // "freeze" shows the server's state description as a toast. Any other state does nothing.
        if (walletInfo.getState().equals("normal")) {
            startActivity(new Intent(this, WalletLoginActivity.class));
        }else if (walletInfo.getState().equals("inactive")) {
            startActivity(new Intent(this, SetWithDrawPwdActivity.class));
        }else if (walletInfo.getState().equals("freeze")) {
            DialogTool.showToast(this, walletInfo.getStateDesc());
        }
    }

    private void doLogout() {
        // Only the confirm button calls logout.
        Dialog dialog = DialogTool.getAlertDialog(this, "提醒", "确定退出登录？", "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logout();
            }
        }, "取消", null);
        dialog.show();
    }

    private void logout() {
        // A local dialog is used here, separate from the wallet progressDialog field.
        final ProgressDialog progressDialog = DialogTool.showProgress(this, null, "处理中...", false);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getApplicationContext()));
        // All three outcomes end in TakeOrdersTool.logOut, so the user is logged out locally even
        // if the server call fails or the token is already rejected.
        ApiTool.logout(headers, new NoContentCallback() {
            @Override
            public void onError(ErrorMessage errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        TakeOrdersTool.logOut(MineActivity.this);
                    }
                });
            }

            @Override
            public void onAuthError(String errorMsg) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        TakeOrdersTool.logOut(MineActivity.this);
                    }
                });
            }

            @Override
            public void onResponse(String response, int code) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        TakeOrdersTool.logOut(MineActivity.this);
                    }
                });
            }
        });
    }

    @Override
    protected int getLayOutId() {
        return R.layout.activity_mine;
    }

    @Override
    protected String getMyTitle() {
        return "";
    }
}

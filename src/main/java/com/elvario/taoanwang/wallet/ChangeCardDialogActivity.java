/*
 * Shows the user's bank cards in a dialog-styled screen, loads them from the server with the
 * stored access token, and lets the user delete a card or open the screen that adds one. The card
 * list is a single ArrayList shared with the adapter, so every refresh or removal changes it in
 * place and then notifies the adapter. Each request shows one reused progress dialog, and each
 * callback posts its work through MainLooperTool before it dismisses the dialog and touches views.
 * An auth error ends in an alert whose button logs the user out. Deleting the bound card, or
 * rebinding a card, updates the saved bound card id and finishes with a result code for the
 * caller.
 */
package com.elvario.taoanwang.wallet;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.adapters.BankCardItemAdapter;
import com.elvario.taoanwang.callbacks.BankAccountContentCallback;
import com.elvario.taoanwang.callbacks.NoContentCallback;
import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.interfaces.BackUI;
import com.elvario.taoanwang.interfaces.DeleteCallback;
import com.elvario.taoanwang.models.BankAccount;
import com.elvario.taoanwang.models.BankAccountContent;
import com.elvario.taoanwang.tools.ApiTool;
import com.elvario.taoanwang.tools.DialogTool;
import com.elvario.taoanwang.tools.MainLooperTool;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.elvario.taoanwang.tools.TakeOrdersTool;
import com.elvario.taoanwang.views.MyListView;

import java.util.ArrayList;
import java.util.HashMap;

public class ChangeCardDialogActivity extends AppCompatActivity {
    /**
     * Request code that links the add-card screen's result back to onActivityResult; both places
     * must use this constant.
     */
    private static final int BIND_CARD_REQUEST = 2020;
    /**
     * Shared by reference with the adapter, so it must be changed in place with clear, addAll and
     * remove, never reassigned, or the adapter would keep drawing the old list.
     */
    private ArrayList<BankAccount> bankAccounts;
    private BankCardItemAdapter bankCardItemAdapter;
    /**
     * Created by the first request that needs it and reused by every later request.
     */
    private ProgressDialog progressDialog;
    /**
     * Read from the "bind_card_id" extra, -1 when the extra is absent, and passed on unchanged to
     * the add-card screen.
     */
    private int bindCardId = -1;

    /**
     * Given to the adapter so that a row's delete action reports its position here; it only opens
     * a confirmation, and no request is sent until the user confirms.
     */
    private DeleteCallback deleteCardItem = new DeleteCallback() {
        @Override
        public void delete(int position) {
            showDeleteDialog(position);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_card_dialog);
        // The intent is read first because the add-new handler forwards bindCardId, and
        // getCardList runs last because its callback writes into the adapter built in
        // initComponents.
        initGetIntent();
        initComponents();
        getCardList();
    }

    private void initGetIntent() {
        if (getIntent() != null) {
            bindCardId = getIntent().getIntExtra("bind_card_id", -1);
        }
    }

    private void initComponents() {
        bankAccounts = new ArrayList<>();
        MyListView cardItemsLv = findViewById(R.id.cardItemsLv);
        // The adapter receives the same list instance that updateCardList and handleDelete change
        // later.
        cardItemsLv.setAdapter(bankCardItemAdapter = new BankCardItemAdapter(getApplicationContext(), bankAccounts, deleteCardItem));
        cardItemsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        findViewById(R.id.addNew).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChangeCardDialogActivity.this, ChangeBankCardActivity.class);
                intent.putExtra("FROM", "CHANGE");
                intent.putExtra("bind_card_id", bindCardId);
                // Started for a result so that onActivityResult can reload the list after a card
                // is added.
                startActivityForResult(intent, BIND_CARD_REQUEST);
            }
        });
        findViewById(R.id.closeView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Like the close button, this finishes without calling setResult, so the caller gets the
        // default cancelled result.
        findViewById(R.id.outView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void getCardList() {
        // The first call creates and shows the dialog; later calls show the same instance again.
        if (progressDialog == null) {
            progressDialog = DialogTool.showProgress(this, null, "处理中...", false);
        } else {
            progressDialog.show();
        }
        HashMap<String, String> headers = new HashMap<String, String>();
        String accessToken = SharedPreferenceTool.getAccessToken(getApplicationContext());
        headers.put("X-Auth-Token", accessToken);
        ApiTool.getCardList(headers, new BankAccountContentCallback() {
            @Override
            public void onError(final ErrorMessage errorMessage) {
                // Dialogs and the adapter are only touched inside MainLooperTool.runOnUI, since
                // views must be changed on the main thread.
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.showToast(ChangeCardDialogActivity.this, errorMessage.getMessage());
                    }
                });
            }

            @Override
            public void onAuthError(final String errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // The alert's only button runs TakeOrdersTool.logOut for this activity.
                        DialogTool.getOKAlertDialog(ChangeCardDialogActivity.this, "提醒", errorMessage, "好的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TakeOrdersTool.logOut(ChangeCardDialogActivity.this);
                            }
                        }).show();
                    }
                });
            }

            @Override
            public void onResponse(final BankAccountContent bankAccountContent, int statusCode) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // The server's list replaces the whole current list rather than being
                        // merged into it.
                        updateCardList(bankAccountContent.getData().getList());
                    }
                });
            }
        });
    }

    /**
     * For example, if the list holds cards [A, B] and the response carries [B, C], the list is [B,
     * C] after clear and addAll, and the adapter redraws once.
     */
    private void updateCardList(ArrayList<BankAccount> list) {
        bankAccounts.clear();
        bankAccounts.addAll(list);
        bankCardItemAdapter.notifyDataSetChanged();
    }

    /**
     * The index is the adapter position at the time of the tap; the cancel button has a null
     * listener, so it only closes the dialog.
     */
    private void showDeleteDialog(final int index) {
        DialogTool.getAlertDialog(this, "提醒", "确定删除银行卡?", "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteCard(index);
            }
        }, "取消", null).show();
    }

    private void deleteCard(final int index) {
        if (progressDialog == null) {
            progressDialog = DialogTool.showProgress(this, null, "处理中...", false);
        } else {
            progressDialog.show();
        }
        // The card id is read before the request, but handleDelete later uses the same position
        // again, so the list must not shift while the request is in flight.
        int bankCardId = bankAccounts.get(index).getId();
        HashMap<String, String> headers = new HashMap<String, String>();
        String accessToken = SharedPreferenceTool.getAccessToken(getApplicationContext());
        headers.put("X-Auth-Token", accessToken);
        ApiTool.deleteCard(headers, bankCardId, new NoContentCallback() {
            @Override
            public void onError(final ErrorMessage errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.showToast(ChangeCardDialogActivity.this, errorMessage.getMessage());
                    }
                });
            }

            @Override
            public void onAuthError(final String errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.getOKAlertDialog(ChangeCardDialogActivity.this, "提醒", errorMessage, "好的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TakeOrdersTool.logOut(ChangeCardDialogActivity.this);
                            }
                        }).show();
                    }
                });
            }

            @Override
            public void onResponse(String body, int statusCode) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // The row is removed by its position, not by its id.
                        handleDelete(index);
                    }
                });
            }
        });
    }

    private void handleDelete(int position) {
        // For example, with saved bound id 42: deleting card 42 clears the saved id to -1, returns
        // result 2000 and closes the screen; deleting card 7 only removes that row and keeps the
        // screen open.
        int cardId = SharedPreferenceTool.getBindCardId(getApplicationContext());
        if (cardId == bankAccounts.get(position).getId()) {
            SharedPreferenceTool.saveBindCardId(getApplicationContext(), -1);
            setResult(2000);
            finish();
        } else {
            bankAccounts.remove(position);
            bankCardItemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebinds the card at this position on the server. Unlike the other requests, it only calls
     * show when the dialog is not already showing.
     */
    private void changeBindCard(final int index) {
        if (progressDialog == null) {
            progressDialog = DialogTool.showProgress(this, null, "处理中...", false);
        } else if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        // Final because the success callback passes it to handleChangeCard.
        final int bankCardId = bankAccounts.get(index).getId();
        HashMap<String, String> headers = new HashMap<String, String>();
        String accessToken = SharedPreferenceTool.getAccessToken(getApplicationContext());
        headers.put("X-Auth-Token", accessToken);
        ApiTool.changeBindCard(headers, bankCardId, new NoContentCallback() {
            @Override
            public void onError(final ErrorMessage errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.showToast(ChangeCardDialogActivity.this, errorMessage.getMessage());
                    }
                });
            }

            @Override
            public void onAuthError(final String errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.getOKAlertDialog(ChangeCardDialogActivity.this, "提醒", errorMessage, "好的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TakeOrdersTool.logOut(ChangeCardDialogActivity.this);
                            }
                        }).show();
                    }
                });
            }

            @Override
            public void onResponse(String body, int statusCode) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        handleChangeCard(bankCardId);
                    }
                });
            }
        });
    }

    private void handleChangeCard(int bankCardId) {
        // The new id is saved before finish, so a caller that gets result 2001 can read it through
        // SharedPreferenceTool.
        SharedPreferenceTool.saveBindCardId(getApplicationContext(), bankCardId);
        setResult(2001);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list is reloaded only after a successful add (RESULT_OK); cancelling the add screen
        // leaves the list as it is.
        if (requestCode == BIND_CARD_REQUEST && resultCode == AppCompatActivity.RESULT_OK) {
            getCardList();
        }
    }

}

/*
 * Lists the Lock entries fetched by ApiTool.getLocks and lets the user pick one for the order
 * given in the "ORDER_ID" extra. initView builds the list and buttons, then loadData fetches the
 * locks and hands them to handleList on the main thread. Tapping an entry marks it as the only
 * selected one. An entry with children opens LockersSubActivity with those children. Otherwise the
 * entry becomes selectedLock and bottomView is shown. Confirming sends that lock's number through
 * ApiTool.changeLocker. Success here, or RESULT_OK from the sub-screen, sets RESULT_OK and
 * finishes.
 */
package com.elvario.taoanwang.lockers;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.adapters.LockItemAdapter;
import com.elvario.taoanwang.base.BaseTitleActivity;
import com.elvario.taoanwang.callbacks.LockContentCallback;
import com.elvario.taoanwang.callbacks.NoContentCallback;
import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.interfaces.BackUI;
import com.elvario.taoanwang.models.Lock;
import com.elvario.taoanwang.models.LockContent;
import com.elvario.taoanwang.models.UploadLocker;
import com.elvario.taoanwang.tools.ApiTool;
import com.elvario.taoanwang.tools.DialogTool;
import com.elvario.taoanwang.tools.MainLooperTool;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.elvario.taoanwang.tools.TakeOrdersTool;

import java.util.ArrayList;
import java.util.HashMap;

public class LockersActivity extends BaseTitleActivity {

    /**
     * The same list object is handed to LockItemAdapter in initListView. handleList clears and
     * refills it rather than assigning a new list.
     */
    private ArrayList<Lock> mListItems;
    private LockItemAdapter lockItemAdapter;
    /**
     * Made visible only after a lock without children is tapped. It is hidden when an entry with
     * children opens the sub-screen.
     */
    private View bottomView;

    /**
     * Falls back to -1 when the intent has no "ORDER_ID" extra. The value is passed unchanged to
     * changeLocker and to the sub-screen.
     */
    private int orderId;
    /**
     * Created by whichever request runs first and reused by later ones. Every callback dismisses
     * it on the main thread.
     */
    private ProgressDialog progressDialog;
    /**
     * Assigned only in the no-children branch of handleClicked. doChangeLocker sends its getNo()
     * value.
     */
    private Lock selectedLock;
    /**
     * Request code for the sub-screen; onActivityResult acts only on results carrying it.
     */
    private static final int CHANGE_LOCKER = 9002;

    @Override
    protected void goBack() {
        finish();
    }

    @Override
    protected void initView() {
        // initListView must run first. loadData's success path calls handleList, which needs
        // mListItems and lockItemAdapter to exist.
        initListView();
        loadData();
    }

    private void initListView() {
        orderId = getIntent().getIntExtra("ORDER_ID",-1);
        bottomView = findViewById(R.id.bottomView);
        mListItems = new ArrayList<>();
        lockItemAdapter = new LockItemAdapter(getApplicationContext(),mListItems);
        ListView listView = findViewById(R.id.lv);
        listView.setAdapter(lockItemAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleClicked(position);
            }
        });

        findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.conformBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doChangeLocker();
            }
        });
    }

    /**
     * Builds the X-Auth-Token header from the stored access token and the body from the selected
     * lock's number, then calls changeLocker. Each callback posts its dialog and view work through
     * MainLooperTool.runOnUI.
     */
    private void doChangeLocker(){
        // The first request creates the dialog through DialogTool.showProgress; later requests
        // call show() on the same instance.
        if (progressDialog == null) {
            progressDialog = DialogTool.showProgress(this, null,
                    "处理中...", false);
        } else {
            progressDialog.show();
        }
        HashMap<String,String> headers = new HashMap<>();
        headers.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getApplicationContext()));
        UploadLocker body = new UploadLocker(selectedLock.getNo());
        ApiTool.changeLocker(headers, orderId, body, new NoContentCallback() {
            @Override
            public void onError(final ErrorMessage errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.showToast(LockersActivity.this,errorMessage.getMessage());
                    }
                });
            }

            @Override
            public void onAuthError(final String message) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.getOKAlertDialog(LockersActivity.this,"提醒",
                                message,"好的", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        TakeOrdersTool.logOut(LockersActivity.this);
                                    }
                                }).show();
                    }
                });
            }

            // Neither the response body nor the code is checked. Reaching onResponse counts as
            // success, and RESULT_OK tells the launching screen the locker changed.
            @Override
            public void onResponse(String response, int code) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
        });
    }


    /**
     * Works as single selection: every flag is cleared, then the tapped one is set. Example: with
     * [A, B(children B1, B2), C], tapping B hides bottomView and opens the sub-screen with [B1,
     * B2]. Tapping C makes C selectedLock and shows bottomView.
     */
    private void handleClicked(int position) {
        for(Lock lock :mListItems){
            lock.setSelected(false);
        }
        mListItems.get(position).setSelected(true);
        lockItemAdapter.notifyDataSetChanged();
        ArrayList<Lock> children = mListItems.get(position).getChildren();
        // getChildren is expected to return a list, possibly empty. An empty list marks a
        // selectable leaf.
        if(children.size()>0){
            bottomView.setVisibility(View.GONE);
            Intent intent = new Intent(this,LockersSubActivity.class);
            intent.putParcelableArrayListExtra("LOCKERS",children);
            intent.putExtra("ORDER_ID",orderId);
            startActivityForResult(intent,CHANGE_LOCKER);
        }else{
            selectedLock =   mListItems.get(position);
            bottomView.setVisibility(View.VISIBLE);
        }
    }

    private void loadData(){
        if (progressDialog == null) {
            progressDialog = DialogTool.showProgress(this, null,
                    "处理中...", false);
        } else{
            progressDialog.show();
        }
        HashMap<String,String> headers = new HashMap<>();
        headers.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getApplicationContext()));

        ApiTool.getLocks(headers, new LockContentCallback() {
            @Override
            public void onError(final ErrorMessage errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.showToast(LockersActivity.this,errorMessage.getMessage());
                    }
                });
            }

            @Override
            public void onAuthError(final String message) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.getOKAlertDialog(LockersActivity.this,"提醒",
                                message,"好的", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        TakeOrdersTool.logOut(LockersActivity.this);
                                    }
                                }).show();
                    }
                });
            }

            @Override
            public void onResponse(final LockContent response, int code) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        handleList(response.getData().getList());
                    }
                });
            }
        });

    }

    private void handleList(ArrayList<Lock> list) {
        mListItems.clear();
        mListItems.addAll(list);
        lockItemAdapter.notifyDataSetChanged();
    }

    /**
     * Only RESULT_OK for CHANGE_LOCKER is passed upward. A cancelled sub-screen leaves this one
     * open with bottomView still hidden until a leaf is tapped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == CHANGE_LOCKER && resultCode==RESULT_OK){
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected int getLayOutId() {
        return R.layout.activity_lockers;
    }

    @Override
    protected String getMyTitle() {
        return "更改服务类别";
    }
}

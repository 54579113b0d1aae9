/*
 * Shows one level of child Lock entries received in the "LOCKERS" extra. Selection and
 * confirmation work as in LockersActivity, but nothing is fetched from the network. An entry with
 * its own children opens another LockersSubActivity, so nesting depth follows the data. Each level
 * finishes with RESULT_OK when the change succeeds here or deeper. Every parent's onActivityResult
 * then repeats that, unwinding the chain back to LockersActivity.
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
import com.elvario.taoanwang.callbacks.NoContentCallback;
import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.interfaces.BackUI;
import com.elvario.taoanwang.models.Lock;
import com.elvario.taoanwang.models.UploadLocker;
import com.elvario.taoanwang.tools.ApiTool;
import com.elvario.taoanwang.tools.DialogTool;
import com.elvario.taoanwang.tools.MainLooperTool;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.elvario.taoanwang.tools.TakeOrdersTool;

import java.util.ArrayList;
import java.util.HashMap;

public class LockersSubActivity extends BaseTitleActivity {

    /**
     * Taken straight from the "LOCKERS" extra in initListView. With no loadData here, this list is
     * the screen's only content.
     */
    private ArrayList<Lock> mListItems;
    private LockItemAdapter lockItemAdapter;
    private View bottomView;
    /**
     * Read from the "ORDER_ID" extra (-1 if absent) and forwarded to each deeper level.
     */
    private int orderId;
    private ProgressDialog progressDialog;
    private Lock selectedLock;
    /**
     * Holds the same value as LockersActivity's code. Each activity only receives results for
     * requests it started itself, so the levels do not clash.
     */
    private static final int CHANGE_LOCKER = 9002;

    @Override
    protected void goBack() {
        finish();
    }

    @Override
    protected void initView() {
        // Only the list is built here; the entries already arrived with the intent.
        initListView();
    }

    private void initListView() {
        orderId = getIntent().getIntExtra("ORDER_ID",-1);
        bottomView = findViewById(R.id.bottomView);
        mListItems = getIntent().getParcelableArrayListExtra("LOCKERS");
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

    private void doChangeLocker(){
        if (progressDialog == null) {
            progressDialog = DialogTool.showProgress(this, null,
                    "处理中...", false);
        } else{
            progressDialog.show();
        }
        HashMap<String,String> headers = new HashMap<>();
        headers.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getApplicationContext()));
        // selectedLock comes from handleClicked on this level, so only a leaf shown here can be
        // sent.
        UploadLocker body = new UploadLocker(selectedLock.getNo());
        ApiTool.changeLocker(headers, orderId, body, new NoContentCallback() {
            @Override
            public void onError(final ErrorMessage errorMessage) {
               MainLooperTool.runOnUI(new BackUI() {
                   @Override
                   public void run() {
                       progressDialog.dismiss();
                       DialogTool.showToast(LockersSubActivity.this,errorMessage.getMessage());
                   }
               });
            }

            @Override
            public void onAuthError(final String message) {
               MainLooperTool.runOnUI(new BackUI() {
                   @Override
                   public void run() {
                       progressDialog.dismiss();
                       DialogTool.getOKAlertDialog(LockersSubActivity.this,"提醒",
                               message,"好的", new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialog, int which) {
                                       TakeOrdersTool.logOut(LockersSubActivity.this);
                                   }
                               }).show();
                   }
               });
            }

            // Finishing with RESULT_OK here makes the parent's onActivityResult do the same, so
            // one success closes every open level.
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
     * Same single-selection rule as LockersActivity. Example: tapping B1 that has child B1a hides
     * bottomView and opens a third level with [B1a]. Tapping a leaf B2 makes it selectedLock.
     */
    private void handleClicked(int position) {
        for(Lock lock :mListItems){
            lock.setSelected(false);
        }

        mListItems.get(position).setSelected(true);
        lockItemAdapter.notifyDataSetChanged();

        ArrayList<Lock> children = mListItems.get(position).getChildren();
        if(children.size()>0){
            bottomView.setVisibility(View.GONE);
            // Opens another instance of this same activity for the next level down.
            Intent intent = new Intent(this,LockersSubActivity.class);
            intent.putParcelableArrayListExtra("LOCKERS",children);
            intent.putExtra("ORDER_ID",orderId);
            startActivityForResult(intent,CHANGE_LOCKER);
        }else{
            selectedLock =   mListItems.get(position);
            bottomView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passes only a successful CHANGE_LOCKER result upward. A cancelled child returns here with
     * bottomView hidden.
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
        // Shares LockersActivity's layout, so the lv, bottomView, cancelBtn and conformBtn ids
        // resolve the same way.
        return R.layout.activity_lockers;
    }

    @Override
    protected String getMyTitle() {
        return "更改服务类别";
    }
}

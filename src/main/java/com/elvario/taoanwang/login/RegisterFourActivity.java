/*
 * Final registration step: it marks all four progress steps as passed and submits the application
 * named by the APPLY_ID extra. Tapping the commit view calls submitApply with the saved access
 * token. On success, initPush fetches a push token and uploads it, and every outcome of that push
 * step dismisses the progress dialog and switches the screen to its submitted state. Once
 * submitted, the same tap restarts the app at StartActivity in a new, cleared task. An IS_COMMITED
 * extra opens the screen already in the submitted state.
 */
package com.elvario.taoanwang.login;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.base.BaseTitleActivity;
import com.elvario.taoanwang.callbacks.NoContentCallback;
import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.interfaces.BackUI;
import com.elvario.taoanwang.interfaces.GetPushTokenCallback;
import com.elvario.taoanwang.models.IdModel;
import com.elvario.taoanwang.models.PushTokenModel;
import com.elvario.taoanwang.tools.ApiTool;
import com.elvario.taoanwang.tools.DialogTool;
import com.elvario.taoanwang.tools.MainLooperTool;
import com.elvario.taoanwang.tools.PushTool;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.elvario.taoanwang.tools.TakeOrdersTool;

import java.util.HashMap;

public class RegisterFourActivity extends BaseTitleActivity {
    /**
     * Application id from the APPLY_ID extra, or -999 when the extra is absent; it is passed as-is
     * to submitApply.
     */
    private int applyId;
    private TextView line1Tv;
    private TextView line2Tv;
    private TextView commitTv;
    private ImageView commitIv;
    private View commitView;
    /**
     * Decides what a tap on the commit view does. It is set only by changedToCommited and never
     * cleared.
     */
    private boolean isCommited;
    /**
     * Created on the first submit and reused after that, so repeated attempts show the same dialog
     * instead of stacking new ones.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void goBack() {
        finish();
    }

    @Override
    protected void initView() {
        initProgressView();
        initOtherViews();
        checkIsCommited();
    }

    private void checkIsCommited() {
        // This local variable only reads the extra; the field of the same name is set inside
        // changedToCommited.
        boolean isCommited=getIntent().getBooleanExtra("IS_COMMITED",false);
        if(isCommited){
            changedToCommited();
        }
    }

    private void initProgressView(){
        View view=findViewById(R.id.progressBarView);
        ImageView stepIv1=view.findViewById(R.id.stepIv1);
        ImageView stepIv2=view.findViewById(R.id.stepIv2);
        ImageView stepIv3=view.findViewById(R.id.stepIv3);
        ImageView stepIv4=view.findViewById(R.id.stepIv4);

        // All four steps use the passed images, with step four using its own drawable.
        stepIv1.setBackground(getResources().getDrawable(R.mipmap.step_pass));
        stepIv2.setBackground(getResources().getDrawable(R.mipmap.step_pass));
        stepIv3.setBackground(getResources().getDrawable(R.mipmap.step_pass));
        stepIv4.setBackground(getResources().getDrawable(R.mipmap.step4_pass));
    }

    private void initOtherViews() {
        applyId=getIntent().getIntExtra("APPLY_ID",-999);
        line1Tv=findViewById(R.id.line1Tv);
        line2Tv=findViewById(R.id.line2Tv);
        commitTv=findViewById(R.id.commitTv);
        commitIv=findViewById(R.id.commitIv);
        commitView=findViewById(R.id.commitView);
        commitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isCommited){
                    submit();
                }else {
                    Intent intent=new Intent(RegisterFourActivity.this,StartActivity.class);
                    // NEW_TASK together with CLEAR_TASK discards the registration screens, so back
                    // from StartActivity does not lead here.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }
        });
    }

    private void submit(){
        if(progressDialog==null){
            progressDialog= DialogTool.showProgress(this,null,"处理中...",false);
        }else if(!progressDialog.isShowing()){
            progressDialog.show();
        }

        HashMap<String,String> headers=new HashMap<>();
        // The access token saved during registration goes in the X-Auth-Token header.
        headers.put("X-Auth-Token",SharedPreferenceTool.getAccessToken(getApplicationContext()));

        IdModel model=new IdModel();
        ApiTool.submitApply(headers, applyId, model, new NoContentCallback() {
            @Override
            public void onError(final ErrorMessage errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        // On a plain error the screen stays unsubmitted, so the user can tap again
                        // to retry.
                        progressDialog.dismiss();
                        DialogTool.showToast(RegisterFourActivity.this,errorMessage.getMessage());
                    }
                });
            }

            @Override
            public void onAuthError(final String message) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.getOKAlertDialog(RegisterFourActivity.this,"提醒",message,"好的",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TakeOrdersTool.logOut(RegisterFourActivity.this);
                            }
                        }).show();
                    }
                });
            }

            @Override
            public void onResponse(String response, int id) {
                // The dialog stays open here; initPush dismisses it once the push step ends.
                initPush();
            }
        });
    }



    /**
     * Rewrites the texts and icon to the submitted state and sets isCommited, so the next tap
     * leads to StartActivity.
     */
    private void changedToCommited(){
        isCommited=true;
        line1Tv.setText("您的信息申请已提交");
        line2Tv.setText("请耐心等待审核结果");
        commitTv.setText("首页登录");
        commitIv.setBackground(getResources().getDrawable(R.mipmap.yi_shen_he));
    }

    @Override
    protected String getMyTitle() {
        return "提交审核";
    }

    @Override
    protected int getLayOutId() {
        return R.layout.activity_register_four;
    }

    /**
     * Push registration does not hold up progress. A failed token fetch, a failed or unauthorised
     * upload and a successful upload each dismiss the dialog and call changedToCommited on the UI
     * thread.
     */
    private void initPush(){
        PushTool.getPushToken(this,new GetPushTokenCallback() {
            @Override
            public void onError(String msg) {
                Log.e("getPushToken",msg);
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        changedToCommited();
                    }
                });
            }

            @Override
            public void onSuccess(String token) {
                Log.e("push token",token);
                HashMap<String,String> headers=new HashMap<>();
                headers.put("X-Auth-Token",SharedPreferenceTool.getAccessToken(getApplicationContext()));
                PushTokenModel pushTokenModel=new PushTokenModel(token);
                ApiTool.uploadToken(headers, pushTokenModel, new NoContentCallback() {
                    @Override
                    public void onError(ErrorMessage error) {
                        Log.e("PushToken失败",error.getMessage());
                        MainLooperTool.runOnUI(new BackUI() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                changedToCommited();
                            }
                        });
                    }

                    @Override
                    public void onAuthError(String message) {
                        Log.e("initPush","onAuthError");
                        MainLooperTool.runOnUI(new BackUI() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                changedToCommited();
                            }
                        });
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.e("initPush","uploadPushToken成功");
                        MainLooperTool.runOnUI(new BackUI() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                changedToCommited();
                            }
                        });
                    }
                });
            }
        });
    }
}

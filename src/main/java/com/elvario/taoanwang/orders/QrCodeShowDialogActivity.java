/*
 * Shows a QR code image loaded from the URL in the "qr_code_url" extra and keeps the screen open
 * until the worker confirms payment. The cancel button and the back key both open a confirmation
 * dialog. Confirming sets RESULT_OK and finishes; cancelling leaves the screen showing.
 */
package com.elvario.taoanwang.orders;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.tools.DialogTool;
import com.facebook.drawee.view.SimpleDraweeView;

public class QrCodeShowDialogActivity extends AppCompatActivity {

    private String qrCodeUrl;

    private SimpleDraweeView  qrCodeImg;
    private ImageView mCancel;
    private String TAG = "QrCodeShowDialogActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_show_dialog);

        getIntentData();
        initView();
        initData();
        initOnClickListener();
    }

    private void getIntentData() {
        // With no intent, qrCodeUrl stays null and initData skips loading.
        if (getIntent() != null) {
            qrCodeUrl = getIntent().getStringExtra("qr_code_url");
        }
    }

    private void initView() {
        mCancel = findViewById(R.id.cancel);
        qrCodeImg = findViewById(R.id.qrCodeImg);
    }

    private void initData() {
        Log.e(TAG, "qrCodeUrl = " + qrCodeUrl);
        // A null or empty URL leaves the image view unset instead of loading an empty URI.
        if (!TextUtils.isEmpty(qrCodeUrl)) {
            qrCodeImg.setImageURI(qrCodeUrl);
        }
    }

    private void initOnClickListener() {
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payDialogShow();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and routed to the confirmation, so the system never closes the screen
        // directly.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            payDialogShow();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void payDialogShow() {
        DialogTool.getAlertDialog(this,
                "付款确认",
                "该订单为客服订单，请确认用户付款后再离开现场",
                "确认",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This is the only place this class calls finish, and it always reports
                        // RESULT_OK.
                        setResult(RESULT_OK);
                        finish();
                    }
                },
                "取消",
                new DialogInterface.OnClickListener() {
                    // The empty handler only dismisses the dialog, so the QR code stays visible.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }
}

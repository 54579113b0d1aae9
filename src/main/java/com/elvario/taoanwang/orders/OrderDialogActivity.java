/*
 * Both extras are read from the starting Intent once, in onCreate, and the user's choice is
 * reported only through the activity result, so a caller has to start this screen for a result to
 * learn the answer.
 */
package com.elvario.taoanwang.orders;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elvario.taoanwang.R;

/**
 * Confirm dialog of the order screens: shows the "TITLE" extra and, when present, the "MSG"
 * extra. 确定 returns RESULT_OK, 取消 returns RESULT_CANCELED.
 */
public class OrderDialogActivity extends AppCompatActivity {

    private TextView titleTv, msgTv;
    private TextView okTv, cancelTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_dialog);

        titleTv = findViewById(R.id.title);
        msgTv = findViewById(R.id.contentTv);
        okTv = findViewById(R.id.okBtn);
        cancelTv = findViewById(R.id.cancelBtn);

        // A missing TITLE extra gives null, which shows as an empty title.
        titleTv.setText(getIntent().getStringExtra("TITLE"));
        String msg = getIntent().getStringExtra("MSG");
        //没有内容时隐藏;
        if (msg == null) {
            msgTv.setVisibility(View.GONE);
        } else {
            msgTv.setText(msg);
        }

        // The listeners are attached after the views are bound, because they use okTv and
        // cancelTv.
        setOnClickListener();
    }

    private void setOnClickListener() {
        okTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each button sets the result before finish so the caller receives it; leaving
                // with the back key sets no result, which the caller sees as RESULT_CANCELED.
                setResult(RESULT_OK);
                finish();
            }
        });
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}

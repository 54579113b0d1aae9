/*
 * Asks the user to confirm that the customer's details were checked. Agree returns RESULT_OK only
 * when the checkbox is ticked, and otherwise shows a toast and stays open. Disagree just finishes,
 * which gives the caller the default cancelled result.
 */
package com.elvario.taoanwang.base;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elvario.taoanwang.R;

public class CustomerVerifyDialogActivity extends AppCompatActivity {
    private CheckBox checkbox;
    private TextView agreeTv, disagreeTv;
    private String TAG = "CustomerVerifyDialogActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_verify_dialog);

        checkbox = findViewById(R.id.checkbox);
        agreeTv = findViewById(R.id.agree);
        disagreeTv = findViewById(R.id.disagree);

        setOnClickListener();

    }

    private void setOnClickListener() {
        agreeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checkbox is read at tap time, so ticking it after a refused tap lets the
                // next tap succeed.
                if (checkbox.isChecked()){
                    // The result carries no data; the caller relies on the result code alone.
                    setResult(RESULT_OK);
                    finish();
                }else {
                    Toast.makeText(CustomerVerifyDialogActivity.this,"请先勾选\"我已验证过用户信息属实\"",Toast.LENGTH_LONG).show();
                }
            }
        });
        disagreeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}

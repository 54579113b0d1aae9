/*
 * Shows the audit message of a rejected application, which is passed in as the APPLY_INFO
 * Parcelable extra. It also lets the user reopen RegisterTwoActivity with that same application so
 * it can be corrected.
 */
package com.elvario.taoanwang.login;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.base.BaseTitleActivity;
import com.elvario.taoanwang.models.ApplicationData;

public class FailPassActivity extends BaseTitleActivity {


    @Override
    protected void goBack() {
        finish();
    }

    private TextView reasonTv;

    @Override
    protected void initView() {
        // Callers must put APPLY_INFO in the Intent, because its audit message is read right away.
        final ApplicationData applicationData =
                getIntent().getParcelableExtra("APPLY_INFO");

        reasonTv = findViewById(R.id.reasonTv);
        reasonTv.setText(applicationData.getAuditMessage());

        findViewById(R.id.fixView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FailPassActivity.this, RegisterTwoActivity.class);
                // The same object is forwarded under the same key. This screen then finishes, so
                // pressing Back from the form does not return here.
                intent.putExtra("APPLY_INFO", applicationData);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected int getLayOutId() {
        return R.layout.activity_fail_activity;
    }

    @Override
    protected String getMyTitle() {
        return "";
    }
}

package com.elvario.taoanwang.login;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elvario.taoanwang.R;

/**
 * Registration notice: shows the "title" extra and loads the "contentUrl" extra. Agree returns
 * RESULT_OK; disagree finishes without a result. Shares the privacy dialog's layout.
 */
public class RegisterNoticeDialogActivity extends AppCompatActivity {

    private TextView titleTv;
    private WebView noticeWebview;
    private TextView agreeTv, disagreeTv;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user has to pick agree or disagree.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_privacy_dialog);

        titleTv = findViewById(R.id.title);
        noticeWebview = findViewById(R.id.privacy_webview);
        agreeTv = findViewById(R.id.agree);
        disagreeTv = findViewById(R.id.disagree);
        // The privacy dialog's link line is not part of this notice.
        findViewById(R.id.privacy_content).setVisibility(View.GONE);

        titleTv.setText(getIntent().getStringExtra("title"));
        noticeWebview.getSettings().setJavaScriptEnabled(true);
        noticeWebview.setWebViewClient(new WebViewClient());
        noticeWebview.loadUrl(getIntent().getStringExtra("contentUrl"));

        agreeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_OK);
                finish();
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

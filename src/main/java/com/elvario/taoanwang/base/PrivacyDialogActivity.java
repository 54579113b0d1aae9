/*
 * Shows a policy page in a WebView from the "contentUrl" extra, plus a line with two tappable
 * links that open AboutActivity with the user-agreement or privacy-policy URL. Tapping outside
 * does not close the dialog, so the user has to answer with a button. Both buttons return
 * RESULT_OK and report the choice in the boolean "isAgree" extra. Pressing back gives the default
 * cancelled result.
 */
package com.elvario.taoanwang.base;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.login.AboutActivity;

public class PrivacyDialogActivity extends AppCompatActivity {

    private TextView titleTv;

    private WebView privacyWebview;
    private TextView privacyContent;

    private TextView agreeTv, disagreeTv;

    private String linkUrl;
    private String userProtocolUrl;
    private String privacyProtocolUrl;

    private WebSettings settings;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @SuppressWarnings("all")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops a dialog-styled activity from closing on an outside tap, so the user has to answer
        // with a button.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_privacy_dialog);

        titleTv = findViewById(R.id.title);
        privacyWebview = findViewById(R.id.privacy_webview);
        privacyContent = findViewById(R.id.privacy_content);
        agreeTv = findViewById(R.id.agree);
        disagreeTv = findViewById(R.id.disagree);
        settings = privacyWebview.getSettings();
        settings.setSupportZoom(true);
        // A text zoom of 100 percent keeps page text at normal size whatever the system font
        // scale.
        settings.setTextZoom(100);

        loadData();

        setOnClickListern();
    }

    @SuppressWarnings("all")
    @SuppressLint("SetJavaScriptEnabled")
    private void loadData() {
        titleTv.setText("淘安锁匠《用户协议》和《隐私政策》");

        Intent intent = getIntent();
        if (intent != null) {
            // The URLs are read under different keys: the page under "contentUrl", the agreement
            // under "userProtocolUrl", and the policy under "privacyProtocol".
            linkUrl = intent.getStringExtra("contentUrl");
            userProtocolUrl = intent.getStringExtra("userProtocolUrl");
            privacyProtocolUrl = intent.getStringExtra("privacyProtocol");
        }
        privacyWebview.getSettings().setJavaScriptEnabled(true);
        privacyWebview.loadUrl(linkUrl);

        privacyWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    // http and https links stay inside this WebView; any other scheme is handed to
                    // the system as an ACTION_VIEW intent.
                    if (url.startsWith("http:") || url.startsWith("https:")) {
                        view.loadUrl(url);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    // If opening the link throws, for example because no app handles the scheme,
                    // returning false lets the WebView handle the URL itself.
                    return false;
                }
                return true;
            }
        });
    }

    private void setOnClickListern() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("点击同意即表示已阅读");
        buffer.append("《用户协议》");
        buffer.append("和");
        buffer.append("《隐私政策》");

        // The span offsets below depend on these exact strings: the 10-character lead-in puts the
        // agreement title at 10 to 16, "和" at 16, and the policy title from 17 to the end at 23.
        // Changing any text means recomputing the offsets.
        SpannableString spannableString = new SpannableString(buffer.toString());

        ClickableSpan clickableSpanPrivacy = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Intent intent = new Intent(PrivacyDialogActivity.this, AboutActivity.class);
                intent.putExtra("TITLE", "隐私政策");
                intent.putExtra("LINK", privacyProtocolUrl);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Underlining is turned off so the links are marked only by the colour spans.
                ds.setUnderlineText(false);
            }
        };

        ClickableSpan clickableSpanService = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Intent intent = new Intent(PrivacyDialogActivity.this, AboutActivity.class);
                intent.putExtra("TITLE", "用户协议");
                intent.putExtra("LINK", userProtocolUrl);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };

        // Colour and click spans cover the same ranges, so the coloured text is exactly the text
        // that can be tapped.
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_066EB7)), 10, 16, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_066EB7)), 17, buffer.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(clickableSpanService, 10, 16, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(clickableSpanPrivacy, 17, buffer.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod the TextView would not send taps to the ClickableSpans.
        privacyContent.setMovementMethod(LinkMovementMethod.getInstance());
        privacyContent.setText(spannableString);

        agreeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("isAgree", true);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        disagreeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disagreeing still returns RESULT_OK; the caller has to read "isAgree" to tell
                // the answers apart.
                Intent intent = new Intent();
                intent.putExtra("isAgree", false);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}

/*
 * Shows a web page in a WebView, taking the toolbar title from the TITLE extra and the address
 * from the LINK extra of the starting Intent. Links with an http or https scheme keep loading in
 * the same view. Any other scheme is handed to the system as an ACTION_VIEW Intent.
 */
package com.elvario.taoanwang.login;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.base.BaseTitleActivity;

public class AboutActivity extends BaseTitleActivity {

    private String title;

    @Override
    protected String getMyTitle() {
        return title;
    }

    @Override
    protected void goBack() {
        finish();
    }

    @Override
    protected void initView() {
        // getMyTitle returns whatever this field holds when it is asked, so the title is only
        // known once initView has read the extra.
        title = getIntent().getStringExtra("TITLE");
        String link = getIntent().getStringExtra("LINK");

        WebView webView = findViewById(R.id.web_view);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl(link);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    // A non-web scheme is opened through ACTION_VIEW. If no app can handle it,
                    // startActivity throws, and the catch returns false so the WebView handles the
                    // URL itself.
                    if (!url.startsWith("http:") && !url.startsWith("https:")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } else {
                        view.loadUrl(url);
                        return true;
                    }
                } catch (Exception e) {
                    return false;

                }
            }
        });
    }

    @Override
    protected int getLayOutId() {
        return R.layout.activity_about;
    }
}

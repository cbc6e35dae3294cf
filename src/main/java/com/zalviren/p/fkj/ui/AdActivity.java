/*
 * Opens the url extra in a WebView inside the app. The WebViewClient keeps navigation in this
 * view, and the WebChromeClient copies each page's title into the title bar as it arrives, so the
 * bar also follows link clicks.
 */
package com.zalviren.p.fkj.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.base.BaseActivity;
import com.zalviren.p.fkj.view.TitleView;

/**
 * Shows a banner ad's page, given as the url extra. The title bar takes the page's title.
 */
public class AdActivity extends BaseActivity {
    public static final String KEY_URL = "url";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);
        final TitleView titleView = findViewById(R.id.ad_title_bar);
        WebView webView = findViewById(R.id.ad_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open in this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Runs again for each page that reports a title, so the bar always shows the page
                // currently loaded.
                titleView.setTitleText(title);
            }
        });
        webView.loadUrl(getIntent().getStringExtra(KEY_URL));
    }
}

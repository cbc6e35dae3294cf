/*
 * Shows a question page inside the app. The title bar text comes straight from the questionTitle
 * extra, and the page from the questionUrl extra loads in a WebView with JavaScript on.
 */
package com.zalviren.p.fkj.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.base.BaseActivity;
import com.zalviren.p.fkj.view.TitleView;

/**
 * Shows one question's page, from the questionUrl extra, under the questionTitle extra.
 */
public class QuestionActivity extends BaseActivity {
    public static final String KEY_STR_QUESTION_TITLE = "questionTitle";
    public static final String KEY_STR_QUESTION_URL = "questionUrl";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);
        TitleView titleView = findViewById(R.id.question_title_bar);
        titleView.setTitleText(getIntent().getStringExtra(KEY_STR_QUESTION_TITLE));
        WebView webView = findViewById(R.id.question_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Keeps followed links in this view instead of opening a browser. The title bar keeps the
        // extra's text, because no chrome client updates it.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(KEY_STR_QUESTION_URL));
    }
}

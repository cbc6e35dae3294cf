/*
 * Shows one news article in a WebView. onCreate reads the article id and type from the launching
 * intent and closes at once if no id was given; otherwise it asks NewsService for NEWS_DETAILS.
 * The reply comes back through handleServiceEvent, which either renders the returned HTML or shows
 * an error dialog.
 */
package com.zalviren.p.fkj.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.base.BaseActivity;
import com.zalviren.p.fkj.base.BaseParam;
import com.zalviren.p.fkj.base.BaseReq;
import com.zalviren.p.fkj.base.BaseResp;
import com.zalviren.p.fkj.base.TaskEvent;
import com.zalviren.p.fkj.bean.Article;
import com.zalviren.p.fkj.bean.NewsType;
import com.zalviren.p.fkj.service.NewsService;
import com.zalviren.p.fkj.view.LoadingView;
import com.zalviren.p.fkj.view.TitleView;

public class NewsDetailActivity extends BaseActivity {
    public static final String KEY_LONG_NEWS_ID = "newsId";
    public static final String KEY_STR_NEWS_TITLE = "newsTitle";
    public static final String KEY_E_NEWS_TYPE = "newsType";

    private long newsId;
    private String newsTitle;
    private NewsType newsType;

    private NewsService newsService;

    private TitleView titleView;
    private WebView webView;
    private LoadingView loadingView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);
        myStatusBar(this);
        // -1 is the default for a missing id and is caught by the check below; finish() then ends
        // the screen without binding the service or requesting anything.
        newsId = getIntent().getLongExtra(KEY_LONG_NEWS_ID, -1);
        newsTitle = getIntent().getStringExtra(KEY_STR_NEWS_TITLE);
        newsType = NewsType.getFromIntent(KEY_E_NEWS_TYPE, getIntent());
        if (newsId < 0) {
            finish();
        } else {
            titleView = findViewById(R.id.news_detail_title_bar);
            // The title bar shows the name of the news type, not the article title.
            titleView.setTitleText(newsType.nameResId);
            webView = findViewById(R.id.news_detail_web_view);
            WebSettings settings = webView.getSettings();
            settings.setDefaultTextEncodingName("UTF-8");
            webView.setHorizontalScrollBarEnabled(false);
            // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setLoadWithOverviewMode(true);
            loadingView = findViewById(R.id.news_detail_loading);

            newsService = bindService(NewsService.class);
            newsService.runTask(BaseParam.to(TaskEvent.NEWS_DETAILS, "newsId", newsId));
        }
    }

    @Override
    public void handleServiceEvent(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        super.handleServiceEvent(req, taskResp);
        switch (req.eventType) {
            case NEWS_DETAILS:
                handleNewsDetails(req, taskResp);
                break;
        }
    }

    private void handleNewsDetails(@NonNull BaseReq req, @NonNull BaseResp<Article> taskResp) {
        // Hidden on every reply, whether it succeeded or not.
        loadingView.setVisibility(View.GONE);
        Article article = taskResp.data;
        if (article != null && !TextUtils.isEmpty(article.content)) {
            // Loaded as plain HTML, not URL-encoded data, so "#" and "%" in the text stay as they are.
            webView.loadDataWithBaseURL(null, article.content, "text/html", "UTF-8", null);
        } else {
            // Null or empty article content counts as a failure; the service's error message is
            // shown when present, otherwise a generic network-error text.
            if (taskResp.errorMsg != null) {
                showDialog(taskResp.errorMsg);
            } else {
                showDialog("网络错误");
            }
        }
    }

}

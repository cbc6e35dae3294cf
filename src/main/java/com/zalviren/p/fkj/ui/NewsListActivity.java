/*
 * Shows a pull-to-refresh list of news abstracts for one NewsType, taken from the launching
 * intent, and loads further pages as the user scrolls. NewsService keeps the page state for each
 * type. A refresh requests page 1, and each loadMore call from LoadMoreListener requests the next
 * page number, but only while the service reports more pages and no request in flight. Every
 * NEWS_LIST reply stops the refresh spinner and gives the adapter the service's whole list for the
 * type, not just the new page. Tapping an item opens NewsDetailActivity with that item's id, title
 * and type.
 */
package com.zalviren.p.fkj.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.adapter.LoadMoreListener;
import com.zalviren.p.fkj.adapter.NewsListAdapter;
import com.zalviren.p.fkj.adapter.OnItemClickListener;
import com.zalviren.p.fkj.adapter.SimpleHolder;
import com.zalviren.p.fkj.base.BaseActivity;
import com.zalviren.p.fkj.base.BaseParam;
import com.zalviren.p.fkj.base.BaseReq;
import com.zalviren.p.fkj.base.BaseResp;
import com.zalviren.p.fkj.base.TaskEvent;
import com.zalviren.p.fkj.bean.Abstract;
import com.zalviren.p.fkj.bean.NewsType;
import com.zalviren.p.fkj.bean.Page;
import com.zalviren.p.fkj.helper.NetHelper;
import com.zalviren.p.fkj.service.NewsService;
import com.zalviren.p.fkj.utils.DeviceUtil;
import com.zalviren.p.fkj.view.SimpleItemDecoration;
import com.zalviren.p.fkj.view.TitleView;

public class NewsListActivity extends BaseActivity {
    public static final String KEY_E_NEWS_TYPE = "newsType";

    private NewsType newsType;
    private NewsService newsService;

    private TitleView titleView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private NewsListAdapter newsListAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_list);
        // The type sets the title and is the key for every NewsService call on this screen.
        newsType = NewsType.getFromIntent(KEY_E_NEWS_TYPE, getIntent());
        newsService = bindService(NewsService.class);

        titleView = findViewById(R.id.news_list_title_bar);
        titleView.setTitleText(newsType.nameResId);
        swipeRefreshLayout = findViewById(R.id.news_list_swipe_refresh_layout);
        recyclerView = findViewById(R.id.news_list_recycler_view);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        // The spinner's end position is 24dp, converted to pixels with the display metrics.
        swipeRefreshLayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
        newsListAdapter = new NewsListAdapter();
        newsListAdapter.setItemClickListener(itemClickListener);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new SimpleItemDecoration(DeviceUtil.getPixelFromDip(1)));
        recyclerView.setAdapter(newsListAdapter);
        recyclerView.addOnScrollListener(new LoadMoreListener(newsListAdapter, linearLayoutManager) {
            @Override
            public void loadMore() {
                Log.d("dbg", "NewsListActivity loadMore()");
                // Both checks stop scrolling from stacking duplicate page requests: nothing is
                // sent after the last page or while another request is loading.
                if (newsService.hasMore(newsType) && !newsService.hasReqLoading(newsType)) {
                    newsService.runTask(BaseParam.to(TaskEvent.NEWS_LIST, "type",
                            newsType, "pageNum", newsService.getNextPageNum(newsType)));
                }
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With no network, the spinner started by the gesture is stopped at once and an
                // error dialog is shown; no request is made.
                if (!NetHelper.isNetworkAvailable()) {
                    swipeRefreshLayout.setRefreshing(false);
                    showNetErrDialog(null);
                } else {
                    refreshList();
                }
            }
        });
        // The initial load uses the same page-1 request as a pull refresh.
        refreshList();
    }

    private void refreshList() {
        BaseReq baseReq = newsService.runTask(BaseParam.to(TaskEvent.NEWS_LIST, "type", newsType, "pageNum", 1));
        // A null BaseReq is treated as no request started, so no reply will arrive to stop the
        // spinner; it is stopped here instead.
        if (baseReq == null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void handleServiceEvent(BaseReq req, BaseResp taskResp) {
        switch (req.eventType) {
            case NEWS_LIST:
                handleNewsList(req, taskResp);
                break;
        }
    }

    private void handleNewsList(BaseReq req, BaseResp<Page<Abstract>> taskResp) {
        swipeRefreshLayout.setRefreshing(false);
        // The adapter receives the service's accumulated list for this type, so pages already
        // loaded stay on screen, along with whether more pages remain.
        newsListAdapter.setData(newsService.getList(newsType), newsService.hasMore(newsType));
    }

    private OnItemClickListener<Abstract> itemClickListener = new OnItemClickListener<Abstract>() {
        @Override
        public void onItemClick(@OnItemClickListener.ViewType int type, View v, @NonNull SimpleHolder<Abstract,?> holder, Object param) {
            Abstract data = holder.getData();
            toNewsDetail(data);
        }
    };

    /**
     * Passes the id, title and type under NewsDetailActivity's keys; the type is read back there
     * by NewsType.getFromIntent.
     */
    private void toNewsDetail(@NonNull Abstract news) {
        Intent intent = new Intent(this, NewsDetailActivity.class);
        intent.putExtra(NewsDetailActivity.KEY_LONG_NEWS_ID,news.id);
        intent.putExtra(NewsDetailActivity.KEY_STR_NEWS_TITLE,news.title);
        intent.putExtra(NewsDetailActivity.KEY_E_NEWS_TYPE, news.type);
        startActivity(intent);
    }
}

/*
 * Shows a scrolling list of news summaries under a banner, with pull-to-refresh, and opens a
 * detail screen when an item is tapped. Views and the adapter are built in onCreateView. The news
 * service is bound in onViewCreated, which either shows the service's held home data or starts a
 * HOME task. Replies come back through handleServiceEvent, which stops the spinner and swaps the
 * list contents via updateData. A pull first checks the network, then refreshes the banner and
 * requests the list again.
 */
package com.zalviren.p.fkj.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.adapter.HomeAdapter;
import com.zalviren.p.fkj.adapter.LoadMoreListener;
import com.zalviren.p.fkj.adapter.OnItemClickListener;
import com.zalviren.p.fkj.adapter.SimpleHolder;
import com.zalviren.p.fkj.base.BaseActivity;
import com.zalviren.p.fkj.base.BaseFragment;
import com.zalviren.p.fkj.base.BaseParam;
import com.zalviren.p.fkj.base.BaseReq;
import com.zalviren.p.fkj.base.BaseResp;
import com.zalviren.p.fkj.base.TaskEvent;
import com.zalviren.p.fkj.bean.Abstract;
import com.zalviren.p.fkj.bean.Page;
import com.zalviren.p.fkj.helper.NetHelper;
import com.zalviren.p.fkj.service.NewsService;
import com.zalviren.p.fkj.ui.NewsDetailActivity;
import com.zalviren.p.fkj.utils.DeviceUtil;
import com.zalviren.p.fkj.view.BannerView;
import com.zalviren.p.fkj.view.SimpleItemDecoration;

import java.util.ArrayList;
import java.util.List;

// 首页
public class HomeFragment extends BaseFragment {

    private RecyclerView           recyclerView;
    private SwipeRefreshLayout     swipeRefreshLayout;
    /**
     * HomeAdapter receives this same list object in onCreateView, and updateData changes it in
     * place, so the adapter and this field keep referring to one list.
     */
    private List<Abstract>         abstractList    = new ArrayList<>();
    private HomeAdapter            homeAdapter;
    private BannerView             bannerView;
    private NewsService            newsService;

    // item点击监听器
    private OnItemClickListener<Abstract> itemClickListener = new OnItemClickListener<Abstract>() {
        @Override
        public void onItemClick(@OnItemClickListener.ViewType int type, View v,
                                SimpleHolder<Abstract, ?> holder, Object obj) {
            // The type, view and obj arguments are ignored; the tapped row's own bound data
            // decides which article opens.
            toNewsDetail(holder.getData());
        }
    };

    public HomeFragment() {}

    /**
     * Attaches an empty argument bundle, so the fragment has an arguments object even though
     * nothing here reads it.
     */
    public static HomeFragment getInstance() {
        HomeFragment fragment = new HomeFragment();
        // for param
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, null);
        swipeRefreshLayout = view.findViewById(R.id.fragment_home_swipe_refresh_layout);
        recyclerView = view.findViewById(R.id.fragment_home_recycler_view);
        bannerView = view.findViewById(R.id.fragment_home_banner_view);
        bannerView.init();
        homeAdapter = new HomeAdapter(null, abstractList);
        homeAdapter.setOnItemListener(itemClickListener);

        // 初始化下拉刷新
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        // The spinner travels from 0 to 24dp below the top; on a screen with density 2.0 that end
        // offset is 48 pixels.
        swipeRefreshLayout.setProgressViewOffset(false, 0,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                        getResources().getDisplayMetrics()));

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new SimpleItemDecoration(DeviceUtil.getPixelFromDip(6)));
        recyclerView.setAdapter(homeAdapter);
        recyclerView.addOnScrollListener(new LoadMoreListener(homeAdapter, linearLayoutManager) {
            @Override
            public void loadMore() {
                Log.d("zzh", "HomeFragment loadMore()");
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a network, the spinner that the gesture just started is stopped at once,
                // and neither the banner nor the list is requested.
                if (!NetHelper.isNetworkAvailable()) {
                    swipeRefreshLayout.setRefreshing(false);
                    ((BaseActivity) getActivity()).showNetErrDialog(null);
                } else {
                    // 刷新轮播
                    bannerView.refresh();
                    refreshList();
                }
            }
        });

        return view;
    }

    private void refreshList() {
        // When runTask returns null, the spinner is stopped here; for a non-null request it stays
        // on until handleHome receives the HOME reply.
        BaseReq req = newsService.runTask(BaseParam.to(TaskEvent.HOME));
        if (req == null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The banner's cleanup runs together with the view; a new bannerView is found and
        // initialised in the next onCreateView.
        bannerView.destroy();
    }

    private void toNewsDetail(@NonNull Abstract news) {
        Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
        intent.putExtra("newsId", news.id);
        intent.putExtra("newsTitle", news.title);
        intent.putExtra("newsType", news.type);
        startActivity(intent);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // newsService is first set here, after onCreateView has already built the homeAdapter that
        // updateData needs.
        newsService = bindService(NewsService.class);
        if (newsService.hasHomeData()) {
            updateData(newsService.getHomeData());
        } else {
            refreshList();
        }
    }

    /**
     * Clearing and then adding replaces every row; an empty dataList leaves the list empty, and
     * notifyDataSetChanged redraws all rows.
     */
    private void updateData(List<Abstract> dataList) {
        abstractList.clear();
        abstractList.addAll(dataList);
        homeAdapter.notifyDataSetChanged();
    }

    @Override
    public void handleServiceEvent(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        // Only HOME is handled; any other event type reaching this fragment is ignored.
        switch (req.eventType) {
            case HOME:
                handleHome(req, taskResp);
                break;
        }
    }

    private void handleHome(@NonNull BaseReq req, @NonNull BaseResp<Page<Abstract>> taskResp) {
        // The spinner is stopped before the result is checked, so a failed load also ends the pull
        // gesture.
        swipeRefreshLayout.setRefreshing(false);

        List<Abstract> newsInfos = to(taskResp);
        // A null list, from a missing page or missing items, shows the response's errorMsg; an
        // empty list counts as success and clears the screen.
        if (newsInfos == null) {
            ((BaseActivity) getActivity()).showDialog(taskResp.errorMsg);
        } else {
            updateData(newsInfos);
        }
    }

    private List<Abstract> to(BaseResp<Page<Abstract>> taskResp) {
        // Returns null when data is null, otherwise data.data, which may itself be null; for
        // example, a page holding two items yields that two-item list.
        return (taskResp.data == null ? null : (taskResp.data.data == null ? null : taskResp.data.data));
    }
}

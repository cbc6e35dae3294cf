/*
 * Shows one of two topic lists, today's or past ones, picked by an int argument, in a
 * pull-to-refresh RecyclerView that loads more rows as the user scrolls. Both refresh and
 * load-more call runTask on a TalkService bound in onCreateView, sending page 1 or the service's
 * next page number. Results come back through handleServiceEvent, which keeps only the events for
 * this fragment's type. The adapter is then refilled from the list and has-more flag the service
 * keeps, not from the page in the response. Tapping a row opens the detail screen with that talk
 * and the matching detail type.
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
import com.zalviren.p.fkj.adapter.LoadMoreListener;
import com.zalviren.p.fkj.adapter.OnItemClickListener;
import com.zalviren.p.fkj.adapter.SimpleHolder;
import com.zalviren.p.fkj.adapter.TalkAdapter;
import com.zalviren.p.fkj.base.BaseActivity;
import com.zalviren.p.fkj.base.BaseFragment;
import com.zalviren.p.fkj.base.BaseParam;
import com.zalviren.p.fkj.base.BaseReq;
import com.zalviren.p.fkj.base.BaseResp;
import com.zalviren.p.fkj.base.TaskEvent;
import com.zalviren.p.fkj.bean.Page;
import com.zalviren.p.fkj.bean.Talk;
import com.zalviren.p.fkj.helper.NetHelper;
import com.zalviren.p.fkj.service.TalkService;
import com.zalviren.p.fkj.ui.TalkDetailActivity;
import com.zalviren.p.fkj.utils.DeviceUtil;
import com.zalviren.p.fkj.view.SimpleItemDecoration;

import java.util.List;

public class TalkListFragment extends BaseFragment {
    /**
     * Values of type: TYPE_TODAY shows today's topics, and TYPE_OLD, also the fallback in
     * onCreate, shows past ones. These are the fragment's own codes. They are mapped to
     * TalkDetailActivity's constants on click and are separate from Api's topic type values.
     */
    public static final int TYPE_TODAY = 1;
    public static final int TYPE_OLD = 2;
    private static final String TYPE = "type";
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private TalkAdapter talkAdapter;
    private TalkService talkService;
    /**
     * Set once in onCreate and read by every request, has-more check and event filter, so one
     * fragment works with only one of the two lists.
     */
    private int type;


    /**
     * Create the fragment through this factory rather than the constructor, because onCreate reads
     * type from the arguments bundle, which the system keeps when it recreates the fragment.
     */
    public static TalkListFragment getInstance(int type) {
        TalkListFragment fragment = new TalkListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(TYPE, type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null for an instance built without getInstance, and that would throw
        // here. A bundle without the key falls back to TYPE_OLD.
        type = getArguments().getInt(TYPE, TYPE_OLD);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_talk_old, null);
        // Bound before refreshList runs at the end of this method, since every request and
        // has-more check goes through talkService.
        talkService = bindService(TalkService.class);
        swipeRefreshLayout = view.findViewById(R.id.fragment_talk_old_swipe_refresh_layout);
        recyclerView = view.findViewById(R.id.fragment_talk_old_recycler_view);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        // Sets the spinner's end offset to 24dp, converted to pixels for the screen density; for
        // example, 72px at density 3.0.
        swipeRefreshLayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
        talkAdapter = new TalkAdapter();
        talkAdapter.setItemClickListener(new OnItemClickListener<Talk>() {
            @Override
            public void onItemClick(@ViewType int type, View v, SimpleHolder<Talk, ?> holder, Object data) {
                Intent intent = new Intent(getContext(), TalkDetailActivity.class);
                intent.putExtra("talk", (Talk) data);
                // Any type other than TYPE_OLD maps to the detail screen's today type.
                intent.putExtra("type", TalkListFragment.this.type == TYPE_OLD ? TalkDetailActivity.TYPE_OLD : TalkDetailActivity.TYPE_TODAY);
                startActivity(intent);
            }
        });
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new SimpleItemDecoration(DeviceUtil.getPixelFromDip(1)));
        recyclerView.setAdapter(talkAdapter);
        recyclerView.addOnScrollListener(new LoadMoreListener(talkAdapter, linearLayoutManager) {
            @Override
            public void loadMore() {
                Log.d("zzh", "OldTalkFragment loadMore()");
                // Skips the request when the service reports no further pages or one is already in
                // flight, so scrolling near the end cannot start duplicate page loads.
                if (hasMore() && !hasReqLoading()) {
                    loadMoreData();
                }
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Offline, no request is made, so the spinner started by the swipe must be cleared
                // here; otherwise handleTalkList, which normally clears it, would never run.
                if (!NetHelper.isNetworkAvailable()) {
                    swipeRefreshLayout.setRefreshing(false);
                    ((BaseActivity) getActivity()).showNetErrDialog(null);
                } else {
                    refreshList();
                }
            }
        });
        // Loads page 1 when the view is first built.
        refreshList();
        return view;
    }

    private boolean hasMore() {
        return type == TYPE_OLD ? talkService.hasMore4Old() : talkService.hasMore4Today();
    }

    private boolean hasReqLoading() {
        return type == TYPE_OLD ? talkService.hasReqLoading4Old() : talkService.hasReqLoading4Today();
    }

    /**
     * 请求下一页数据
     */

    private void loadMoreData() {
        // The page number comes from the service, which tracks paging separately for the old and
        // today lists.
        if (type == TYPE_OLD) {
            talkService.runTask(BaseParam.to(TaskEvent.TALK_OLD_LIST, "pageNum", talkService.getNextPageNum4Old()));
        } else {
            talkService.runTask(BaseParam.to(TaskEvent.TALK_TODAY_LIST, "pageNum", talkService.getNextPageNum4Today()));
        }
    }

    /**
     * 请求刷新数据
     */

    private void refreshList() {
        // Always restarts at page 1. When runTask returns null the spinner is cleared at once;
        // otherwise it stays until handleTalkList runs.
        BaseReq req = null;
        if (type == TYPE_OLD) {
            req = talkService.runTask(BaseParam.to(TaskEvent.TALK_OLD_LIST, "pageNum", 1));
        } else {
            req = talkService.runTask(BaseParam.to(TaskEvent.TALK_TODAY_LIST, "pageNum", 1));
        }
        if (req == null) swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void handleServiceEvent(BaseReq req, BaseResp resp) {
        super.handleServiceEvent(req, resp);
        // Both list events can reach this fragment, and each is handled only when it matches type.
        // Because the tests use !=, a type outside 1 and 2 would handle both.
        switch (req.eventType) {
            case TALK_OLD_LIST:
                if (type != TYPE_TODAY)  handleTalkList(req, resp);
                break;
            case TALK_TODAY_LIST:
                if (type != TYPE_OLD)  handleTalkList(req, resp);
                break;
        }
    }

    private void handleTalkList(@NonNull BaseReq req, @NonNull BaseResp<Page<Talk>> taskResp) {
        // Cleared on success and on failure alike, which ends both a pull-to-refresh and the
        // refresh started from onCreateView.
        swipeRefreshLayout.setRefreshing(false);
        List<Talk> talks = to(taskResp);
        // A missing page or a missing list counts as failure, and the server's error text is shown
        // in a dialog.
        if (talks == null) {
            ((BaseActivity) getActivity()).showDialog(taskResp.errorMsg);
        } else {
            if (type == TYPE_OLD) {//处理旧话题
                // The adapter gets the service's whole list for this type plus its has-more flag,
                // not just the rows in this response.
                talkAdapter.setData(talkService.getList4Old(), talkService.hasMore4Old());
            } else {
                talkAdapter.setData(talkService.getList4Today(), talkService.hasMore4Today());

            }


        }
    }

    private List<Talk> to(BaseResp<Page<Talk>> taskResp) {
        // Returns the Page's list, or null when the response has no Page or the Page has no list.
        return taskResp.data == null ? null : taskResp.data.data == null ? null : taskResp.data.data;
    }
}

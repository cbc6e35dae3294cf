/*
 * Lists demands with pull-to-refresh, paging on scroll, deletion through a confirmation dialog and
 * creation on a separate screen. DemandService holds the list and the paging state. Every list
 * request, whether first page, next page or refresh, ends in handleDemandList, which redraws from
 * demandService.getList() rather than from the page just returned. A successful delete reloads
 * page 1. A RESULT_OK from NewDemandActivity also scrolls to the top and reloads page 1. The
 * comments shown under each demand come from the demand object itself, through demandDetailMgr.
 */
package com.zalviren.p.fkj.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.adapter.DemandAdapter;
import com.zalviren.p.fkj.adapter.LoadMoreListener;
import com.zalviren.p.fkj.adapter.OnItemClickListener;
import com.zalviren.p.fkj.adapter.SimpleHolder;
import com.zalviren.p.fkj.base.BaseActivity;
import com.zalviren.p.fkj.base.BaseParam;
import com.zalviren.p.fkj.base.BaseReq;
import com.zalviren.p.fkj.base.BaseResp;
import com.zalviren.p.fkj.base.TaskEvent;
import com.zalviren.p.fkj.bean.Demand;
import com.zalviren.p.fkj.bean.DemandComment;
import com.zalviren.p.fkj.bean.Page;
import com.zalviren.p.fkj.helper.NetHelper;
import com.zalviren.p.fkj.service.DemandCommentService;
import com.zalviren.p.fkj.service.DemandService;
import com.zalviren.p.fkj.utils.DeviceUtil;
import com.zalviren.p.fkj.view.LoadingView;
import com.zalviren.p.fkj.view.SimpleItemDecoration;
import com.zalviren.p.fkj.view.TitleView;

import java.util.List;

public class DemandActivity extends BaseActivity {

    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    public static final int REQ_NEW_DEMAND = 100;

    private LoadingView loadingView;

    private TitleView titleView;

    private SwipeRefreshLayout swipeRefreshLayout;

    private RecyclerView recyclerView;

    private DemandAdapter demandAdapter;

    private DemandService  demandService;

    private DemandCommentService commentService;

    /**
     * Gives the adapter a demand's comments, taken from the Demand passed as extraData. Anything
     * that is not a Demand, including null, yields null.
     */
    private DemandAdapter.DemandDetailMgr demandDetailMgr = new DemandAdapter.DemandDetailMgr() {
        @Override
        public List<DemandComment> comments(long demandId, Object extraData) {
            if (extraData!=null && extraData instanceof Demand){
                return ((Demand) extraData).demandCommentList;
            }
            return null;
        }
    };

    private OnItemClickListener<Demand> itemClickListener = new OnItemClickListener<Demand>() {
        @Override
        public void onItemClick(@ViewType int type, View v, @NonNull SimpleHolder<Demand, ?> holder, Object data) {
            switch (type) {
                // Only the delete click is handled and opens the delete confirmation. Other
                // types are ignored.
                case TYPE_VIEW_DELETE:
                    // A null data value shows no dialog.
                    Demand demand = (Demand) data;
                    if (demand != null) {
                        showDeleteDialog(demand);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demand);
        demandService = bindService(DemandService.class);
        commentService = bindService(DemandCommentService.class);
        titleView = findViewById(R.id.demand_title_view);
        titleView.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title's right button opens the new-demand screen for a result, which
                // onActivityResult handles under REQ_NEW_DEMAND.
                startActivityForResult(new Intent(DemandActivity.this, NewDemandActivity.class), REQ_NEW_DEMAND);
            }
        });
        loadingView = findViewById(R.id.demand_loading);
        swipeRefreshLayout = findViewById(R.id.demand_swipe_refresh_layout);
        recyclerView = findViewById(R.id.demand_recycler_view);

        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);

        // The spinner's end offset is 24 dip converted to pixels for the screen density, e.g. 72
        // px at density 3.0.
        swipeRefreshLayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
        demandAdapter = new DemandAdapter(demandDetailMgr);
        demandAdapter.setItemClickListener(itemClickListener);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        SimpleItemDecoration simpleItemDecoration = new SimpleItemDecoration(DeviceUtil.getPixelFromDip(1));
        recyclerView.addItemDecoration(simpleItemDecoration);
        recyclerView.setAdapter(demandAdapter);
        // Asks for the next page as the list scrolls. The guard sends nothing while a request is
        // still loading or once the service reports no more pages, so a fast scroll does not queue
        // duplicate page requests.
        recyclerView.addOnScrollListener(new LoadMoreListener(demandAdapter, layoutManager) {
            @Override
            public void loadMore() {
                Log.d("xyz", "DemandActivity loadMore()");
                if (demandService.hasMore() && !demandService.hasReqLoading()) {
                    demandService.runTask(BaseParam.to(TaskEvent.DEMAND_LIST, "pageNum", demandService.getNextPageNum()));
                }
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With no network, the spinner is stopped at once and an error dialog is shown in
                // place of a request.
                if (!NetHelper.isNetworkAvailable()) {
                    swipeRefreshLayout.setRefreshing(false);
                    showNetErrDialog(null);
                } else {
                    refreshList();
                }
            }
        });
        // The first load runs at creation without turning the refresh spinner on.
        refreshList();
    }

    /**
     * Always asks for page 1. A null return from runTask is read as no request started, so the
     * spinner is stopped here rather than left for handleDemandList.
     */
    private void refreshList() {
        BaseReq baseReq = demandService.runTask(BaseParam.to(TaskEvent.DEMAND_LIST, "pageNum", 1));
        if (baseReq == null){
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void handleServiceEvent(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        switch (req.eventType) {
            case DEMAND_LIST:
                handleDemandList(req, taskResp);
                break;
            case DEL_DEMAND:
                handleDelDemand(req, taskResp);
                break;
        }
    }

    /**
     * Hides the overlay that the delete dialog showed. On success it reloads from page 1 so the
     * list matches the service; on failure it shows the error message.
     */
    private void handleDelDemand(@NonNull BaseReq req, @NonNull BaseResp<Object> taskResp) {
        loadingView.setVisibility(View.GONE);
        if (taskResp.success) {
            refreshList();
        } else {
            showDialog(taskResp.errorMsg);
        }
    }

    /**
     * Stops the refresh spinner for every list response, load-more pages included. A null page or
     * a null inner list counts as failure and shows the error. Otherwise the adapter gets the
     * service's whole list and its hasMore flag, not only this page's items.
     */
    private void handleDemandList(@NonNull BaseReq req, @NonNull BaseResp<Page<Demand>> taskResp) {
        swipeRefreshLayout.setRefreshing(false);
        List<Demand> demands = to(taskResp);
        if (demands == null) {
            showDialog(taskResp.errorMsg);
        } else {
            demandAdapter.setData(demandService.getList(), demandService.hasMore());
        }
    }

    /**
     * Unwraps the response: null when the response data or the page's inner list is null,
     * otherwise that inner list. An empty list still counts as success.
     */
    private List<Demand> to(BaseResp<Page<Demand>> taskResp) {
        return taskResp.data == null ? null : taskResp.data.data == null ? null : taskResp.data.data;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case REQ_NEW_DEMAND:
                if (resultCode == RESULT_OK){
                    recyclerView.scrollToPosition(0);
                    swipeRefreshLayout.setRefreshing(true);
                    refreshList();
                }
                break;
        }
    }

    /**
     * Only the positive button acts: it shows the loading overlay and starts DEL_DEMAND with this
     * demand's id, and handleDelDemand later hides the overlay. The negative button just dismisses
     * the dialog. The parameter is final so the listener can read it.
     */
    private void showDeleteDialog(@NonNull final Demand demand) {
        new AlertDialog.Builder(this)
                .setTitle("确定删除吗？")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        loadingView.setVisibility(View.VISIBLE);
                        demandService.runTask(BaseParam.to(TaskEvent.DEL_DEMAND, "demandId", demand.demandId));
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}

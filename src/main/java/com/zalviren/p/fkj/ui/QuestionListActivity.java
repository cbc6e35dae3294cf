/*
 * Shows a paged list of questions with pull-to-refresh and loading of further pages as the user
 * scrolls. refreshList always asks QuestionService for page 1. The scroll listener asks for the
 * service's next page number only when the service reports more pages and no request in flight.
 * Every result arrives through handleServiceEvent, which stops the refresh spinner and either
 * gives the adapter the service's current list with its hasMore flag or shows the error. Tapping a
 * question opens QuestionActivity with its id, title and url.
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
import com.zalviren.p.fkj.adapter.OnItemClickListener;
import com.zalviren.p.fkj.adapter.QuestionListAdapter;
import com.zalviren.p.fkj.adapter.SimpleHolder;
import com.zalviren.p.fkj.base.BaseActivity;
import com.zalviren.p.fkj.base.BaseParam;
import com.zalviren.p.fkj.base.BaseReq;
import com.zalviren.p.fkj.base.BaseResp;
import com.zalviren.p.fkj.base.TaskEvent;
import com.zalviren.p.fkj.bean.Question;
import com.zalviren.p.fkj.helper.NetHelper;
import com.zalviren.p.fkj.service.QuestionService;
import com.zalviren.p.fkj.utils.DeviceUtil;
import com.zalviren.p.fkj.view.SimpleItemDecoration;
import com.zalviren.p.fkj.view.TitleView;

public class QuestionListActivity extends BaseActivity {

    private TitleView titleView;

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private QuestionListAdapter adapter;

    private QuestionService questionService;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_list);

        questionService = bindService(QuestionService.class);
        swipeRefreshLayout = findViewById(R.id.question_list_swipe_refresh_layout);
        recyclerView = findViewById(R.id.question_list_recycler_view);

        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        // The spinner's end offset is 24dp converted to pixels for this screen. At a density of 3,
        // for example, that is 72px.
        swipeRefreshLayout.setProgressViewOffset(false, 0,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        24,
                        getResources().getDisplayMetrics()));
        adapter = new QuestionListAdapter();
        adapter.setItemClickListener(itemClickListener);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new SimpleItemDecoration(DeviceUtil.getPixelFromDip(1)));
        recyclerView.setAdapter(adapter);
        // The guard stops duplicate page requests while one is still loading, and stops requests
        // once the service says no pages remain.
        recyclerView.addOnScrollListener(new LoadMoreListener(adapter, linearLayoutManager) {
            @Override
            public void loadMore() {
                Log.d("devlog", "QuestionListActivity loadMore()");
                if (questionService.hasMore() && !questionService.hasReqLoading()) {
                    // The next page number comes from the service, so paging state lives there and
                    // not in this activity.
                    questionService.runTask(BaseParam.to(TaskEvent.QUESTION_LIST, "pageNum", questionService.getNextPageNum()));
                }
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When offline, no request is made. The spinner the gesture started is switched
                // off here, and a network error dialog is shown instead.
                if (!NetHelper.isNetworkAvailable()) {
                    swipeRefreshLayout.setRefreshing(false);
                    showNetErrDialog(null);
                } else {
                    refreshList();
                }
            }
        });

        // The first load at creation uses the same page-1 path as pull-to-refresh.
        refreshList();
    }

    private void refreshList() {
        // A null request means no task was queued. The spinner is switched off here because
        // handleQuestionList only runs when an event arrives.
        BaseReq baseReq = questionService.runTask(BaseParam.to(TaskEvent.QUESTION_LIST, "pageNum", 1));
        if (baseReq == null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void handleServiceEvent(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        // The base handling runs before this screen reacts to the event.
        super.handleServiceEvent(req, taskResp);
        switch (req.eventType) {
            case QUESTION_LIST:
                handleQuestionList(req, taskResp);
                break;
        }
    }

    private void handleQuestionList(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        // The spinner is cleared on both success and failure, and for load-more results as well as
        // refreshes.
        swipeRefreshLayout.setRefreshing(false);
        if (taskResp.success) {
            // The adapter receives the service's whole list rather than only the page carried by
            // taskResp, together with hasMore for the load-more footer logic.
            adapter.setData(questionService.getList(), questionService.hasMore());
        } else {
            showDialog(taskResp.errorMsg);
        }
    }

    private OnItemClickListener<Question> itemClickListener = new OnItemClickListener<Question>() {
        @Override
        public void onItemClick(@ViewType int type, View v, @NonNull SimpleHolder<Question, ?> holder, Object o) {
            // The question comes from the holder; the Object argument is not used.
            Question data = holder.getData();
            toQuestionDetail(data);
        }
    };

    /**
     * These three extra keys are what QuestionActivity receives for the chosen question.
     */
    private void toQuestionDetail(@NonNull Question question) {
        Intent intent = new Intent(this, QuestionActivity.class);
        intent.putExtra("questionId", question.id);
        intent.putExtra("questionTitle", question.title);
        intent.putExtra("questionUrl", question.url);
        startActivity(intent);
    }

}

/*
 * Shows one talk with its paged comment list and lets the user comment, reply, or delete their own
 * replies. onCreate reads the talk from the intent, binds the talk, comment and user services, and
 * asks for page 1. Swipe refresh also asks for page 1, and scrolling to the end asks for the next
 * page. Answers come back through handleServiceEvent, which routes by event type to refresh the
 * adapter, close the input board or show an error. Send and delete requests made from this screen
 * carry the talk id as their tag, and answers with any other tag are ignored.
 */
package com.zalviren.p.fkj.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.adapter.LoadMoreListener;
import com.zalviren.p.fkj.adapter.OnItemClickListener;
import com.zalviren.p.fkj.adapter.SimpleHolder;
import com.zalviren.p.fkj.adapter.TodayAdapter;
import com.zalviren.p.fkj.base.BaseActivity;
import com.zalviren.p.fkj.base.BaseParam;
import com.zalviren.p.fkj.base.BaseReq;
import com.zalviren.p.fkj.base.BaseResp;
import com.zalviren.p.fkj.base.TaskEvent;
import com.zalviren.p.fkj.bean.Page;
import com.zalviren.p.fkj.bean.Talk;
import com.zalviren.p.fkj.bean.TalkComment;
import com.zalviren.p.fkj.bean.TalkSubComment;
import com.zalviren.p.fkj.helper.NetHelper;
import com.zalviren.p.fkj.service.TalkCommentService;
import com.zalviren.p.fkj.service.TalkService;
import com.zalviren.p.fkj.service.UserService;
import com.zalviren.p.fkj.utils.DeviceUtil;
import com.zalviren.p.fkj.view.InputBoardView;
import com.zalviren.p.fkj.view.LoadingView;
import com.zalviren.p.fkj.view.SimpleItemDecoration;
import com.zalviren.p.fkj.view.TitleView;

import java.util.List;

public class TalkDetailActivity extends BaseActivity {
    public static final String KEY_TALK = "talk";
    public static final String KEY_TYPE = "type";
    public static final int TYPE_OLD = 1;
    public static final int TYPE_TODAY = 2;

    private LoadingView loadingView;
    private TitleView titleView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private TodayAdapter todayAdapter;

    private TalkService talkService;
    private TalkCommentService commentService;
    private UserService userService;
    private InputBoardView inputBoardView;

    private Talk talk;
    private long talkId;
    /**
     * In effect only two cases exist: TYPE_OLD, or anything else, which is treated as today and
     * shows the input bar and today's title.
     */
    private int type;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_detail);

        myStatusBar(this);

        talk = (Talk) getIntent().getSerializableExtra(KEY_TALK);
        // A missing type defaults to TYPE_OLD.
        type = getIntent().getIntExtra(KEY_TYPE, TYPE_OLD);
        // Without a talk the screen closes before any service is bound or any view is wired, so
        // the code below can use talk and talkId as set.
        if (talk == null) {
            finish();
            return;
        }

        talkId = talk.id;

        talkService = bindService(TalkService.class);
        commentService = bindService(TalkCommentService.class);
        userService = bindService(UserService.class);

        commentService.clearComment(talkId);

        titleView = findViewById(R.id.talk_detail_title_bar);
        // Titles come from TalkActivity so both screens show the same label: TYPE_OLD gets
        // titles[1], and any other type gets titles[0].
        if (type == TYPE_OLD) {
            titleView.setTitleText(TalkActivity.titles[TalkActivity.IDX_OLD]);
        } else {
            titleView.setTitleText(TalkActivity.titles[TalkActivity.IDX_TODAY]);
        }

        loadingView = findViewById(R.id.talk_detail_loading);
        swipeRefreshLayout = findViewById(R.id.fragment_talk_today_swipe_refresh_layout);
        recyclerView = findViewById(R.id.fragment_talk_today_recycler_view);
        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_light,
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        // The spinner's end offset is 24dp converted to pixels; on a screen density of 3 that is
        // 72 px.
        swipeRefreshLayout.setProgressViewOffset(
                false,
                0,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                        getResources().getDisplayMetrics()));

        // Any type value other than TYPE_OLD is passed on as TYPE_TODAY (2), so the adapter only
        // ever receives 1 or 2.
        todayAdapter = new TodayAdapter(type == TYPE_OLD ? TYPE_OLD : TYPE_TODAY);
        // listener is set by a field initializer, so it is already assigned when onCreate runs.
        todayAdapter.setListener(listener);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new SimpleItemDecoration(DeviceUtil.getPixelFromDip(1)));
        recyclerView.setAdapter(todayAdapter);
        recyclerView.addOnScrollListener(new LoadMoreListener(todayAdapter, linearLayoutManager) {
            @Override
            public void loadMore() {
                Log.d("zzh", "TodayTalkFragment loadMore()");
                if (talk == null) return;

                // No page is requested in three cases: while the talk service has a today request
                // loading, when the comment service reports no more pages for this talk, or while
                // a comment request for it is already in flight. The page number to ask for comes
                // from the service.
                if (talkService.hasReqLoading4Today()) return;
                if (commentService.hasMore(talkId) && !commentService.hasReqLoading(talkId)) {
                    commentService.runTask(BaseParam.to(TaskEvent.TALK_COMMENT,
                            "talkId", talk.id,
                            "pageNum", commentService.getNextPageNum(talkId)));
                }
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When offline, refreshList is not called and no answer will come to stop the
                // spinner, so it is stopped here at once and a network error dialog is shown
                // instead.
                if (!NetHelper.isNetworkAvailable()) {
                    swipeRefreshLayout.setRefreshing(false);

                    showNetErrDialog(null);
                    return;
                }

                refreshList();
            }
        });

        // This is the first load. It and every refresh ask for page 1, and handleCommentList stops
        // the spinner when the answer comes.
        refreshList();

        View inputView = findViewById(R.id.fragment_talk_today_input);
        // Old talks get no comment bar: it is hidden, so only today's talks can be commented on
        // from this bar.
        if (type == TYPE_OLD) {
            inputView.setVisibility(View.GONE);
        } else {
            inputView.setVisibility(View.VISIBLE);
        }

        inputView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (talk == null) return;

                showCommentBoard(talk);
            }
        });

        inputBoardView = findViewById(R.id.talk_input_board);
        inputBoardView.setOnClickSendListener(new InputBoardView.OnClickSendListener() {
            @Override
            public void onClickSend(InputBoardView inputView) {
                // Trimmed first, so text of only spaces is refused with a toast and no request is
                // made.
                String content = inputView.getComment().trim();
                if (TextUtils.isEmpty(content)) {
                    Toast.makeText(TalkDetailActivity.this, "不能发空数据", Toast.LENGTH_SHORT).show();
                    return;
                }

                long tagId = inputView.getTagId();
                // These locals shadow the fields type and talkId, so the board's own values are
                // what go into the request.
                int type = inputView.getType();
                long talkId = inputView.getTalkId();
                long commentId = inputView.getCommentId();
                long atUserId = inputView.getAtUserId();
                String atUserName = inputView.getAtUserName();

                BaseParam param = BaseParam.to(TaskEvent.SEND_TALK_COMMENT,
                        "tag", tagId, "talkId", talkId, "content", content);

                // Keys differ by board type; a type outside these cases gets no "type" key.
                switch (type) {
                    case InputBoardView.TYPE_TALK: param.putMap("type", 1); break;       // 对动态发评论
                    case InputBoardView.TYPE_COMMENT: param.putMap("commentId", commentId, "type", 2);break; // 对评论回复
                    case InputBoardView.TYPE_SUB_COMMENT: param.putMap("commentId", commentId, "atUserId", atUserId,
                            "atUserName", atUserName, "type", 3);break; // 回复
                }

                BaseReq req = commentService.runTask(param);
                // The loading overlay shows only when runTask returns a request.
                if (req != null) {
                    showLoading("请稍等……");
                }
            }
        });
    }

    public void showLoading(String msg) {
        loadingView.setVisibility(View.VISIBLE);
        loadingView.setMsg(msg);
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    private void refreshList() {
        // A refresh always restarts from page 1 of the current talk.
        loadComment(talk);
    }

    private void loadComment(@NonNull Talk talk) {
        commentService.runTask(BaseParam.to(TaskEvent.TALK_COMMENT,
                "talkId", talk.id,
                "pageNum", 1));
    }

    private void showCommentBoard(@NonNull Talk talk) {
        // The talk id is passed as both the tag and the talkId, so the send answer matches talk.id
        // in handleSendTalkComment.
        showInputBoard4Talk(talk.id, talk.id);
    }

    private void showCommentBoard(@NonNull TalkComment comment) {
        // comment.discussId is passed as the commentId and comment.nickname as the at-name; the
        // tag is again talk.id.
        showInputBoard4Comment(talk.id, talk.id, comment.discussId, comment.nickname);
    }

    private void showCommentBoard(@NonNull TalkSubComment subComment) {
        // Tapping a sub-comment that the current user published opens a delete prompt instead of a
        // reply board.
        if (subComment.publishUserId == userService.getSelfId(-1)) {
            showDeleteDialog4SubComment(subComment);
        } else {
            showInputBoard4SubComment(talk.id, talk.id,
                    subComment.discussId, subComment.publishUserId, subComment.nickname);
        }
    }

    private void showDeleteDialog4SubComment(@NonNull final TalkSubComment subComment) {
        new AlertDialog.Builder(this)
                .setTitle("确定删除吗？")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        showLoading("请稍等……");
                        // The tag is talk.id so handleDelSubComment can match the answer. The
                        // sub-comment's discussId is sent as the parent comment id and its
                        // commentId as the sub-comment id.
                        commentService.runTask(BaseParam.to(TaskEvent.DEL_TALK_SUB_COMMENT,
                                "tag", talk.id,
                                "talkCommentId", subComment.discussId,
                                "talkSubCommentId", subComment.commentId));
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

    /**
     * ! 供外面调用
     */
    public void showInputBoard4Talk(long tagId, long talkId) {
        inputBoardView.show4Talk(tagId, talkId);
    }

    /**
     * ! 供外面调用
     */
    public void showInputBoard4Comment(long tagId, long talkId, long commentId, String atUserName) {
        inputBoardView.show4Comment(tagId, talkId, commentId, atUserName);
    }

    /**
     * ! 供外面调用
     */
    public void showInputBoard4SubComment(long tagId,
                                          long talkId,
                                          long subCommentId,
                                          long atUserId,
                                          String atUserName) {

        inputBoardView.show4SubComment(tagId, talkId, subCommentId, atUserId, atUserName);
    }

    @Override
    public void handleServiceEvent(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        // The base class sees each event first. This screen handles sends, comment pages and
        // sub-comment deletions and ignores the rest.
        super.handleServiceEvent(req, taskResp);
        switch (req.eventType) {
            case SEND_TALK_COMMENT:
                handleSendTalkComment(req, taskResp);
                break;
            case TALK_COMMENT:
                handleCommentList(req, taskResp);
                break;
            case DEL_TALK_SUB_COMMENT:
                handleDelSubComment(req, taskResp);
                break;
            default:
        }
    }

    private void handleDelSubComment(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        long tag = req.getLong("tag", -1);
        // A missing tag reads as -1 and is dropped, as is a tag for another talk. On success the
        // list is rebuilt from page 1.
        if (tag < 0 || talk == null || tag != talk.id) return;   // 不是同一个请求
        hideLoading();
        if (taskResp.success) {
            refreshList();
        } else {
            showDialog(taskResp.errorMsg);
        }
    }

    private void handleCommentList(@NonNull BaseReq req, @NonNull BaseResp<Page<TalkComment>> taskResp) {
        hideLoading();
        // Both the overlay and the refresh spinner are cleared on every answer, success or
        // failure, whether the request came from a refresh or from loadMore.
        swipeRefreshLayout.setRefreshing(false);

        // The page body serves only as a null check. The adapter is given the service's list for
        // talkId and its hasMore flag, not this page on its own.
        List<TalkComment> body = to(taskResp);
        if (body == null) {
            showDialog(taskResp.errorMsg);
        } else {
            todayAdapter.setData(talk, commentService.getList(talkId),
                    commentService.hasMore(talkId));
        }
    }

    private <T> List<T> to(BaseResp<Page<T>> taskResp) {
        // Returns null when either the response data or its inner list is null; otherwise it
        // returns the inner list as it is.
        return taskResp.data == null ? null :
                (taskResp.data.data == null ? null : taskResp.data.data);
    }

    private void handleSendTalkComment(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        long tag = req.getLong("tag", -1);
        // The same tag rule as for deletions applies: -1 or another talk's id means the answer is
        // not for this screen.
        if (tag < 0 || talk == null || tag != talk.id) return;   // 不是同一个请求
        hideLoading();
        if (taskResp.success) {
            inputBoardView.hide(true);
            long tid = req.getLong("talkId", -1);
            // With a positive talkId the list is reloaded from page 1. Otherwise the adapter is
            // redrawn from what the service already holds.
            if (tid > 0) {
                refreshList();
            } else {
                todayAdapter.setData(talk, commentService.getList(talkId),
                        commentService.hasMore(talkId));
            }
        } else {
            showDialog(taskResp.errorMsg);
        }
    }

    /**
     * Routes item taps. A comment button carrying a TalkComment opens a reply to that comment. A
     * comment view carrying a TalkSubComment goes to the reply-or-delete choice. A null or any
     * other object type does nothing.
     */
    private OnItemClickListener<TalkComment> listener = new OnItemClickListener<TalkComment>() {
        @Override
        public void onItemClick(@OnItemClickListener.ViewType int vt, View itemView,
                                SimpleHolder<TalkComment, ?> holder, Object obj) {
            switch (vt) {
                case TYPE_VIEW_COMMENT_BTN:
                    if (obj == null) return;
                    if (obj instanceof TalkComment) {
                        showCommentBoard((TalkComment) obj);
                    }
                    break;
                case TYPE_VIEW_COMMENT:
                    if (obj == null) return;
                    if (obj instanceof TalkSubComment) {
                        showCommentBoard((TalkSubComment) obj);
                    }
                    break;
                default:
            }
        }
    };
}

/*
 * Lists the signed-in user's own posts, with pull-to-refresh, paging and deletion. The post data
 * lives in the post service: refreshList requests page 1 and the scroll listener requests later
 * pages. handlePostList then re-reads the service's list into the adapter rather than using the
 * response directly. The adapter asks postDetailMgr for love, lover and comment data, which it
 * reads from the love and comment services. A delete goes through a confirm dialog and a delete
 * task, and on success the list is reloaded from page 1.
 */
package com.zalviren.p.fkj.ui;

import android.content.DialogInterface;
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
import com.zalviren.p.fkj.adapter.LoadMoreListener;
import com.zalviren.p.fkj.adapter.OnItemClickListener;
import com.zalviren.p.fkj.adapter.PostAdapter;
import com.zalviren.p.fkj.adapter.SimpleHolder;
import com.zalviren.p.fkj.base.BaseActivity;
import com.zalviren.p.fkj.base.BaseParam;
import com.zalviren.p.fkj.base.BaseReq;
import com.zalviren.p.fkj.base.BaseResp;
import com.zalviren.p.fkj.base.TaskEvent;
import com.zalviren.p.fkj.bean.Comment;
import com.zalviren.p.fkj.bean.Page;
import com.zalviren.p.fkj.bean.Post;
import com.zalviren.p.fkj.bean.UserInfo;
import com.zalviren.p.fkj.helper.NetHelper;
import com.zalviren.p.fkj.service.CommentService;
import com.zalviren.p.fkj.service.LoveService;
import com.zalviren.p.fkj.service.PostService;
import com.zalviren.p.fkj.service.UserService;
import com.zalviren.p.fkj.utils.DeviceUtil;
import com.zalviren.p.fkj.view.LoadingView;
import com.zalviren.p.fkj.view.SimpleItemDecoration;

import java.util.List;

public class MyPostActivity extends BaseActivity {

    private PostService postService;
    private CommentService commentService;
    private LoveService loveService;
    private UserService userService;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private PostAdapter postAdapter;
    private LoadingView loadingView;

    /**
     * Only TYPE_VIEW_DELETE, the delete click, is handled, and only when extra carries the Post to
     * delete.
     */
    private OnItemClickListener<Post> listener = new OnItemClickListener<Post>() {
        @Override
        public void onItemClick(@ViewType int type, View v, SimpleHolder<Post, ?> holder, Object extra) {
            switch (type) {
                case TYPE_VIEW_DELETE:
                    if (extra != null && extra instanceof Post) {
                        showDeleteDialog((Post) extra);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_post);
        postService = bindService(PostService.class);
        commentService = bindService(CommentService.class);
        loveService = bindService(LoveService.class);
        userService = bindService(UserService.class);
        swipeRefreshLayout = findViewById(R.id.my_post_swipe_refresh_layout);
        recyclerView = findViewById(R.id.my_post_recycler_view);
        loadingView = findViewById(R.id.my_post_load_view);

        // postDetailMgr is a field initialized when the activity object is built, before onCreate
        // runs, so it is already set here even though it is declared further down.
        postAdapter = new PostAdapter(postDetailMgr, true, userService.getSelfId(-1L));

        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        // The spinner's end offset is 24 dp converted to pixels; on a screen with density 2 that
        // is 48 px.
        swipeRefreshLayout.setProgressViewOffset(false, 0,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new SimpleItemDecoration(DeviceUtil.getPixelFromDip(1)));
        recyclerView.setAdapter(postAdapter);
        recyclerView.addOnScrollListener(new LoadMoreListener(postAdapter, linearLayoutManager) {

            @Override
            public void loadMore() {
                Log.d("zzh", "MomentsFragment loadMore()");
                // The next page is requested only when the service reports more pages and no
                // own-list request is in flight, so fast scrolling does not send duplicate page
                // requests.
                if (postService.hasMyMore() && !postService.hasMyReqLoading()) {
                    postService.runTask(BaseParam.to(TaskEvent.MY_POST_LIST,
                            "pageNum", postService.getMyNextPageNum()));
                }
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Without a network no request is sent and no response would stop the spinner, so
                // it is stopped here at once.
                if (!NetHelper.isNetworkAvailable()) {
                    swipeRefreshLayout.setRefreshing(false);
                    showNetErrDialog(null);
                } else {
                    refreshList();
                }
            }
        });
        // Any posts the service already holds appear at once, before the page-1 refresh below
        // returns.
        postAdapter.setData(postService.getMyList(), postService.hasMyMore());
        postAdapter.setListener(listener);
        refreshList();
    }

    /**
     * Answers the adapter's per-post queries. Each method checks its service for null because this
     * object exists before onCreate binds the services, and returns false or null in that case.
     */
    private PostAdapter.PostDetailMgr postDetailMgr = new PostAdapter.PostDetailMgr() {

        @Override
        public boolean love(long postId) {
            return loveService == null ? false : loveService.getLove(postId);
        }

        @Override
        public List<UserInfo> lovers(long postId) {
            return loveService == null ? null : loveService.getLovers(postId);
        }

        @Override
        public List<Comment> comments(long postId) {
            return commentService == null ? null : commentService.getComments(postId);
        }
    };

    /**
     * Asks for confirmation before deleting. Cancel only dismisses the dialog. Delete shows the
     * loading view with a deleting message and starts a delete task for the post's id, whose
     * result handleDelPost receives.
     */
    private void showDeleteDialog(@NonNull final Post post) {
        new AlertDialog.Builder(this).setTitle("确定删除吗？")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        loadingView.setMsg("正在删除……");
                        loadingView.setVisibility(View.VISIBLE);
                        postService.runTask(BaseParam.to(TaskEvent.DEL_POST, "postId", post.postId));
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Always requests page 1. If runTask returns null no response will come, so the refresh
     * spinner is stopped here; otherwise handlePostList stops it.
     */
    private void refreshList() {
        BaseReq baseReq = postService.runTask(BaseParam.to(TaskEvent.MY_POST_LIST, "pageNum", 1));
        if (baseReq == null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void handleServiceEvent(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        switch (req.eventType) {
            case MY_POST_LIST:
                handlePostList(req, taskResp);
                break;
            case DEL_POST:
                handleDelPost(req, taskResp);
                break;
            default:
                break;
        }
    }

    private void handleDelPost(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        loadingView.setVisibility(View.GONE);
        if (taskResp.success) {
            // After a successful delete the whole list is reloaded from page 1 rather than the
            // item being removed locally; handlePostList then refills the adapter.
            refreshList();
        } else {
            showDialog(taskResp.errorMsg);
        }
    }

    private void handlePostList(@NonNull BaseReq req, @NonNull BaseResp<Page<Post>> taskResp) {
        // posts is used only as a success test: null means no page data, so the error is shown.
        // Otherwise the adapter is reloaded from the service's own list and more-pages flag, not
        // from this page alone.
        swipeRefreshLayout.setRefreshing(false);
        List<Post> posts = to(taskResp);
        if (posts == null) {
            showDialog(taskResp.errorMsg);
        } else {
            postAdapter.setData(postService.getMyList(), postService.hasMyMore());
        }
    }

    /**
     * Returns the page's post list, or null when the response has no page or the page has no list.
     * A null from either level leads handlePostList to show the error.
     */
    private List<Post> to(BaseResp<Page<Post>> taskResp) {
        return taskResp.data == null ? null
                : taskResp.data.data == null ? null
                : taskResp.data.data;
    }
}

/*
 * Shows a paged feed of posts with likes and comments, refreshed by pulling down and extended by
 * scrolling to the end. Four services are bound in onCreateView. PostAdapter reads the like state,
 * likers and comments for each post through postDetailMgr, and reports taps through listener,
 * which sends a like task or opens the comment input or a delete confirmation. Task results come
 * back through handleServiceEvent, which hides the loading overlay or spinner and tells the
 * adapter what changed. onViewCreated first shows the posts the service already holds, then always
 * reloads page one.
 */
package com.zalviren.p.fkj.fragment;

import android.app.Activity;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.adapter.LoadMoreListener;
import com.zalviren.p.fkj.adapter.OnItemClickListener;
import com.zalviren.p.fkj.adapter.PostAdapter;
import com.zalviren.p.fkj.adapter.SimpleHolder;
import com.zalviren.p.fkj.base.BaseActivity;
import com.zalviren.p.fkj.base.BaseFragment;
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
import com.zalviren.p.fkj.ui.MainActivity;
import com.zalviren.p.fkj.utils.DeviceUtil;
import com.zalviren.p.fkj.view.LoadingView;
import com.zalviren.p.fkj.view.SimpleItemDecoration;

import java.util.List;

// 群聊fragment
public class MomentsFragment extends BaseFragment {

    private RecyclerView       recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * A full-screen overlay shown while a like, a delete or a comment send is running; the
     * matching handler or hide event makes it GONE again.
     */
    private LoadingView        loadingView;
    private PostAdapter        postAdapter;
    private PostService        postService;
    private CommentService     commentService;
    private LoveService        loveService;
    private UserService        userService;

    public MomentsFragment() {}

    public static MomentsFragment getInstance() {
        MomentsFragment fragment = new MomentsFragment();
        // for param
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View comView = inflater.inflate(R.layout.fragment_moments, null);
        // All four services are bound before postAdapter is created, because its constructor
        // argument comes from userService.
        postService = bindService(PostService.class);
        commentService = bindService(CommentService.class);
        loveService = bindService(LoveService.class);
        userService = bindService(UserService.class);

        swipeRefreshLayout = comView.findViewById(R.id.fragment_moments_swipe_refresh_layout);
        recyclerView = comView.findViewById(R.id.fragment_moments_recycler_view);
        loadingView = comView.findViewById(R.id.fragment_moments_load_view);
        // The adapter gets postDetailMgr for per-post lookups and the result of
        // userService.getSelfId(-1L), the same call that showCommentBoard(Comment) uses to spot
        // the user's own comments.
        postAdapter = new PostAdapter(postDetailMgr, false, userService.getSelfId(-1L));

        // 初始化下拉刷新
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        // As with the pull spinner elsewhere, the end offset is 24dp converted to pixels for this
        // screen's density.
        swipeRefreshLayout.setProgressViewOffset(false, 0,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                        getResources().getDisplayMetrics()));

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new SimpleItemDecoration(DeviceUtil.getPixelFromDip(1)));
        recyclerView.setAdapter(postAdapter);

        recyclerView.addOnScrollListener(new LoadMoreListener(postAdapter, linearLayoutManager) {
            @Override
            public void loadMore() {
                Log.d("zzh", "MomentsFragment loadMore()");
                // A page is requested only when hasMore() is true and hasReqLoading() is false, so
                // scroll events arriving while either check fails send nothing; the page number
                // comes from getNextPageNum().
                if (postService.hasMore() && !postService.hasReqLoading()) {
                    postService.runTask(BaseParam.to(TaskEvent.POST_LIST, "pageNum", postService.getNextPageNum()));
                }
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a network, the pull is cancelled at once and the network error dialog is
                // shown instead of a request.
                if (!NetHelper.isNetworkAvailable()) {
                    swipeRefreshLayout.setRefreshing(false);
                    ((BaseActivity) getActivity()).showNetErrDialog(null);
                } else {
                    refreshList();
                }
            }
        });

        return comView;
    }

    private void refreshList() {
        // Always asks for page 1. A null request stops the spinner here. Otherwise like and
        // comment state is reset, only once a list request exists, and handlePostList stops the
        // spinner later.
        BaseReq req = postService.runTask(BaseParam.to(TaskEvent.POST_LIST, "pageNum", 1));
        if (req == null) {
            swipeRefreshLayout.setRefreshing(false);
        } else {
            // 重置赞和留言
            loveService.reset();
            commentService.reset();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter shows the service's current list and more-flag at once, before refreshList
        // reloads page 1; the click listener is attached here, after onCreateView has created the
        // adapter.
        postAdapter.setData(postService.getList(), postService.hasMore());
        postAdapter.setListener(listener);
        refreshList();
    }

    private void showDeleteDialog(@NonNull final Post post) {
        new AlertDialog.Builder(getContext()).setTitle("确定删除吗？").setPositiveButton("删除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                loadingView.setVisibility(View.VISIBLE);
                // The overlay shown just above is hidden by handleDelPost when the DEL_POST reply
                // arrives.
                postService.runTask(BaseParam.to(TaskEvent.DEL_POST, "postId", post.postId));
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    private void showDeleteDialog4Comment(@NonNull final Comment comment) {
        new AlertDialog.Builder(getContext()).setTitle("确定删除吗？").setPositiveButton("删除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                loadingView.setVisibility(View.VISIBLE);
                // Both the post id and the comment id are sent; handleDelComment hides the overlay
                // when the reply arrives.
                commentService.runTask(BaseParam.to(TaskEvent.DEL_POST_COMMENT, "postId", comment.postId, "commentId", comment.commentId));
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Answers the adapter's per-post lookups from the like and comment services; each method
     * returns false or null while the matching service field is still unset.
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

    private OnItemClickListener<Post> listener = new OnItemClickListener<Post>() {
        @Override
        public void onItemClick(@OnItemClickListener.ViewType int type, View v,
                                SimpleHolder<Post, ?> holder, Object obj) {
            // Each case also checks the type of obj. An obj of the wrong type, or an unknown code,
            // does nothing.
            switch (type) {
                case TYPE_VIEW_LOVE:
                    if (obj != null && obj instanceof Post) {
                        onClickLove((Post) obj, true);
                    }
                    break;
                case TYPE_VIEW_UNLOVE:
                    if (obj != null && obj instanceof Post) {
                        onClickLove((Post) obj, false);
                    }
                    break;
                // The comment button carries the post being commented on, while a tap on an
                // existing comment carries that comment, so two different showCommentBoard
                // overloads are reached.
                case TYPE_VIEW_COMMENT_BTN:
                    if (obj != null && obj instanceof Post) {// obj->留言的帖子
                        showCommentBoard((Post) obj);
                    }
                    break;
                case TYPE_VIEW_COMMENT:
                    if (obj != null && obj instanceof Comment) {// obj->留言
                        showCommentBoard((Comment) obj);
                    }
                    break;
                case TYPE_VIEW_DELETE:
                    if (obj != null && obj instanceof Post) {// obj->帖子
                        showDeleteDialog((Post) obj);
                    }
                    break;
            }
        }
    };

    private void showCommentBoard(@NonNull Post post) {
        // Commenting on the post itself passes -1 and null to the activity's input as the reply
        // target.
        showCommentBoard(post.postId, -1L, null);
    }

    private void showCommentBoard(@NonNull Comment comment) {
        // 如果是自己的留言，则弹出删除对话框
        if (comment.publishUserId == userService.getSelfId(-1L)) {
            showDeleteDialog4Comment(comment);
        } else {
            // Someone else's comment opens the input aimed at that author, passing their id and
            // name along with the post id.
            showCommentBoard(comment.postId, comment.publishUserId, comment.publishUsername);
        }
    }

    /**
     * The host activity is cast to MainActivity, so this fragment has to be hosted by that
     * activity for comment input to work.
     */
    private void showCommentBoard(long postId, long atUserId, String atUserName) {
        ((MainActivity) getActivity()).showInput(postId, atUserId, atUserName);
    }

    private void onClickLove(@NonNull Post post, boolean love) {
        // The overlay is shown only for a started task, and handleLovePost hides it again on
        // success or failure.
        if (loveService.runTask(BaseParam.to(TaskEvent.LOVE_POST, "postId", post.postId, "love", love)) != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void handleServiceEvent(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        // Event types not listed below have no effect. The two SEND_COMMENT_LOADING events only
        // toggle the overlay and read nothing from the response.
        switch (req.eventType) {
            case POST_LIST:
                this.handlePostList(req, taskResp);
                break;
            case LOVE_POST:
                this.handleLovePost(req, taskResp);
                break;
            // A name change and an avatar change share one handler, since both only need the list
            // redrawn.
            case USER_MOD_NAME:
            case USER_MOD_HEAD:
                this.handleModNameOrAvatar(req, taskResp);
                break;
            case UPDATE_LOVERS:
                this.handleUpdateLovers(req, taskResp);
                break;
            case UPDATE_COMMENTS:
                this.handleUpdateComments(req, taskResp);
                break;
            case SHOW_SEND_COMMENT_LOADING:
                loadingView.setVisibility(View.VISIBLE);
                break;
            case HIDE_SEND_COMMENT_LOADING:
                loadingView.setVisibility(View.GONE);
                break;
            case DEL_POST:
                this.handleDelPost(req, taskResp);
                break;
            case DEL_POST_COMMENT:
                this.handleDelComment(req, taskResp);
                break;
        }
    }

    private void handleDelComment(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        loadingView.setVisibility(View.GONE);
        // A successful delete only hides the overlay here; this handler does not reload the list.
        if (!taskResp.success) {
            ((BaseActivity) getActivity()).showDialog(taskResp.errorMsg);
        }
    }

    private void handleDelPost(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        loadingView.setVisibility(View.GONE);
        if (taskResp.success) {
            // A successful delete reloads from page 1, which through refreshList also resets the
            // like and comment state.
            refreshList();
        } else {
            ((BaseActivity) getActivity()).showDialog(taskResp.errorMsg);
        }
    }

    private void handleUpdateComments(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        if (taskResp.success) {
            // The post id is read from the original request, not the response, and only that
            // post's comments are redrawn; a failed update is ignored.
            postAdapter.updateComments(req.getLong("postId"));
        }
    }

    private void handleUpdateLovers(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        if (taskResp.success) {
            // Same pattern for likers: the postId comes from the request, the adapter redraws that
            // post's likers, and failures are ignored.
            postAdapter.updateLovers(req.getLong("postId"));
        }
    }

    private void handleModNameOrAvatar(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        if (taskResp.success) {
            // Any post may show the changed name or avatar, so every row is redrawn.
            postAdapter.notifyDataSetChanged();
        }
    }

    private void handleLovePost(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        loadingView.setVisibility(View.GONE);
        if (taskResp.success) {
            long postId = req.getLong("postId");
            // love is read as a Boolean object; when it is null, the adapter update is skipped,
            // although the overlay has already been hidden.
            Boolean love = req.getBoolean("love");
            if (love != null) {
                postAdapter.updatePostLove(postId, love);
            }
        } else {
            ((BaseActivity) getActivity()).showDialog(taskResp.errorMsg);
        }
    }

    private void handlePostList(@NonNull BaseReq req, @NonNull BaseResp<Page<Post>> taskResp) {
        // The spinner is stopped before the result is checked, so both success and failure end the
        // pull.
        swipeRefreshLayout.setRefreshing(false);

        List<Post> posts = to(taskResp);
        // The page's items are only checked for null. On success the adapter gets
        // postService.getList() and hasMore() instead, so what is shown comes from the service's
        // list rather than from this page alone.
        if (posts == null) {
            ((BaseActivity) getActivity()).showDialog(taskResp.errorMsg);
        } else {
            postAdapter.setData(postService.getList(), postService.hasMore());
        }
    }

    private List<Post> to(BaseResp<Page<Post>> taskResp) {
        // Returns data.data when data is present, otherwise null; a page whose items are null also
        // yields null, and the error dialog is shown.
        return (taskResp.data == null ? null : (taskResp.data.data == null ? null : taskResp.data.data));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes other than REQ_NEW_POST, and REQ_NEW_POST with any result besides
        // RESULT_OK, are ignored.
        switch (requestCode) {
            // REQ_NEW_POST with RESULT_OK jumps to the top and reloads. setRefreshing(true)
            // does not fire onRefresh, so refreshList is called directly.
            case MainActivity.REQ_NEW_POST:
                if (resultCode == Activity.RESULT_OK) {
                    recyclerView.scrollToPosition(0);
                    swipeRefreshLayout.setRefreshing(true);
                    refreshList();
                }
                break;
        }
    }
}

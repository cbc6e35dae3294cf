/*
 * Sends and deletes post comments through the API and keeps a local database copy of each post's
 * comments in step with the server. getComments reads that copy at once, but first calls
 * updateComments, which starts a fetch for the post only if the last one began ten or more minutes
 * ago. A successful send or delete forces a fetch. Each successful fetch with data replaces the
 * post's stored comments through PostDbMgr. The per-post fetch times are cleared by reset and
 * whenever the database session changes, so the next read fetches again.
 */
package com.zalviren.p.fkj.service;

import android.support.annotation.NonNull;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.zalviren.p.fkj.base.BaseApplication;
import com.zalviren.p.fkj.base.BaseParam;
import com.zalviren.p.fkj.base.BaseReq;
import com.zalviren.p.fkj.base.BaseResp;
import com.zalviren.p.fkj.base.BaseService;
import com.zalviren.p.fkj.base.TaskEvent;
import com.zalviren.p.fkj.bean.Comment;
import com.zalviren.p.fkj.db.PostComment;
import com.zalviren.p.fkj.dbMgr.IDbMgr;
import com.zalviren.p.fkj.dbMgr.PostDbMgr;
import com.zalviren.p.fkj.dbMgr.ZzhDBInterface;
import com.zalviren.p.fkj.http.ApiAdapter;
import com.zalviren.p.fkj.http.ApiResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class CommentService extends BaseService implements IDbMgr.OnSessionChangedListener {
    /**
     * Keys this service reads from or writes into BaseParam.
     */
    public static final String KEY_POST_ID = "postId";
    public static final String KEY_COMMENT_ID = "commentId";
    public static final String KEY_AT_USER_ID = "atUserId";
    public static final String KEY_AT_USER_NAME = "atUserName";
    public static final String KEY_COMMENT_TXT = "commentTxt";
    private final ApiAdapter api;
    private final PostDbMgr postDbMgr;
    /**
     * Post id mapped to the millisecond time at which its last comment fetch was started.
     */
    private LongSparseArray<Long> updateTimes = new LongSparseArray<>();

    public CommentService(@NonNull BaseApplication app) {
        super(app);
        api = app.getApiAdapter();
        postDbMgr = ZzhDBInterface.newPostDbMgr();
        // Registered so that onSessionChanged clears the fetch times when the database session
        // changes.
        postDbMgr.addOnSessionChangedListener(this);
    }

    public void reset() {
        updateTimes.clear();
    }

    @Override
    public void onSessionChanged() {
        updateTimes.clear();
    }

    @Override
    public BaseReq runTask(@NonNull TaskEvent event, BaseParam param) {
        BaseReq req = null;
        switch (event) {
            case SEND_COMMENT: {
                req = sendComment(event, param);
                break;
            }
            case SHOW_SEND_COMMENT_LOADING:
            case HIDE_SEND_COMMENT_LOADING: {
                // The two loading events make no network call: a request is built and its result,
                // with null data, is sent to listeners at once.
                req = new BaseReq(this, event, param);
                sendEvent(req, BaseResp.toData(null));
                break;
            }
            case DEL_POST_COMMENT: {
                req = delComment(event, param);
            }
        }
        return req;
    }

    private BaseReq delComment(TaskEvent event, BaseParam param) {
        long postId = param.getLong(KEY_POST_ID);
        long commentId = param.getLong(KEY_COMMENT_ID);
        BaseReq req;
        Call<ApiResponse<Object>> call = api.deleteComment(postId, commentId);
        req = new BaseReq<Object>(this, event, param) {
            @Override
            protected void onFinish(@NonNull BaseResp<Object> resp) {
                if (resp.success) {
                    // A successful delete forces a refetch, so the stored list drops the comment
                    // without waiting out the interval.
                    updateComments(postId, true);
                }
                super.onFinish(resp);
            }
        };
        req.doTask(call);
        return req;
    }

    private BaseReq sendComment(TaskEvent event, BaseParam param) {
        BaseReq req;
        long postId = param.getLong(KEY_POST_ID);
        // Defaults to -1 when absent, which means the comment mentions no user.
        long atUserId = param.getLong(KEY_AT_USER_ID, -1);
        String atUserName = param.getString(KEY_AT_USER_NAME);
        String commentTxt = param.getString(KEY_COMMENT_TXT);
        // A positive atUserId with an empty name returns null and sends nothing; the name is only
        // checked, never passed to the API.
        if (atUserId > 0 && TextUtils.isEmpty(atUserName)) {
            req = null;
        } else {
            Call<ApiResponse<Object>> call = api.comment(postId, atUserId, commentTxt);
            req = new BaseReq<Object>(this, event, param) {
                @Override
                protected void onFinish(@NonNull BaseResp<Object> resp) {
                    if (resp.success) {
                        updateComments(postId, true);
                    }
                    super.onFinish(resp);
                }
            };
            req.doTask(call);
        }
        return req;
    }


    /**
     * Returns what is stored now; a fetch started here finishes later, so its result shows on
     * later calls. Returns null, not an empty list, when nothing is stored.
     */
    public List<Comment> getComments(long postId) {
        updateComments(postId, false);
        List<PostComment> postComments = postDbMgr.postComments(postId);
        List<Comment> comments;
        if (postComments == null || postComments.size() == 0) {
            comments = null;
        } else {
            comments = new ArrayList<>();
            for (PostComment postComment : postComments) {
                comments.add(Comment.to(postComment));
            }
        }
        return comments;
    }


    private void updateComments(long postId, boolean force) {
        // With force false, a post is refetched at most every 600000 ms (10 * 60 * 1000). The time
        // is recorded before the request, so a failed fetch also waits out the interval.
        Long time = updateTimes.get(postId);
        long now = System.currentTimeMillis();
        // Example with force false: last fetch at 1,000,000 and now at 1,500,000 gives 500,000,
        // below 600,000, so nothing happens; at 1,600,000 a fetch starts.
        if (force || time == null || now - time >= 10 * 60 * 1000) {//10分钟更新一次
            updateTimes.put(postId, now);
            BaseParam baseParam = BaseParam.to(TaskEvent.UPDATE_COMMENTS,
                    KEY_POST_ID, postId);
            // The request is not kept; the UPDATE_COMMENTS param carries the post id so listeners
            // can tell which post was refreshed.
            getCommentsFromPostId(TaskEvent.UPDATE_COMMENTS, baseParam, postId);
        }
    }

    private BaseReq getCommentsFromPostId(TaskEvent event, BaseParam param, long postId) {
        BaseReq req;
        Call<ApiResponse<List<Comment>>> call = api.comments(postId);
        req = new BaseReq<List<Comment>>(this, event, param) {
            @Override
            protected void onFinish(@NonNull BaseResp<List<Comment>> resp) {
                List<Comment> data = resp.data;
                // A failed fetch, or one with null data, leaves the stored comments as they were.
                if (resp.success && data != null) {
                    saveComments(postId, data);
                }
                super.onFinish(resp);
            }
        };
        req.doTask(call);
        return req;
    }

    private void saveComments(long postId,
                              @NonNull List<Comment> comments) {
        List<PostComment> postComments = new ArrayList<>(comments.size());
        for (Comment comment : comments) {
            PostComment postComment = Comment.to(comment);
            postComments.add(postComment);
        }
        // The whole converted list goes to the database manager for this post in a single call.
        postDbMgr.updateComments(postId, postComments);
    }

    public void updateMyAvatar(long userId, String avatar) {

    }

    public void updateMyName(long userId, String nickname) {
        // Only rows in the local comment store are updated; no API call is made here.
        postDbMgr.updateMyName4Comment(userId, nickname);
    }
}

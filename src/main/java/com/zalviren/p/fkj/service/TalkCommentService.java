/*
 * Loads, caches and posts the discussion comments of talks. Each talk id has its own cached Page
 * in cacheCommentMap and at most one running list request in loadingReqMap. runTask dispatches
 * list, send and delete events, and the list response merges each server page into the cache. A
 * reply that succeeds is inserted into the cached comment it answers, so the list from getList
 * shows it without a reload. getList, list, its callback, clearComment and hasReqLoading assert
 * that they run on the main thread.
 */
package com.zalviren.p.fkj.service;

import android.support.annotation.NonNull;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Log;

import com.zalviren.p.fkj.base.BaseApplication;
import com.zalviren.p.fkj.base.BaseParam;
import com.zalviren.p.fkj.base.BaseReq;
import com.zalviren.p.fkj.base.BaseResp;
import com.zalviren.p.fkj.base.BaseService;
import com.zalviren.p.fkj.base.TaskEvent;
import com.zalviren.p.fkj.bean.Page;
import com.zalviren.p.fkj.bean.TalkComment;
import com.zalviren.p.fkj.bean.TalkSubComment;
import com.zalviren.p.fkj.http.ApiAdapter;
import com.zalviren.p.fkj.http.ApiResponse;
import com.zalviren.p.fkj.utils.ASSERTS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;

/**
 * 话题详情页  讨论区相关业务
 */
public class TalkCommentService extends BaseService {

    public final static String KEY_PAGE_NUM = "pageNum";
    public static final String KEY_TALK_ID = "talkId";
    public static final String KEY_TALK_COMMENT_ID = "talkCommentId";//话题回复ID
    public static final String KEY_TALK_SUB_COMMENT_ID = "talkSubCommentId";//话题子回复ID

    /**
     * KEY_SEND_TALK_ID has the same string as KEY_TALK_ID, so one "talkId" entry in a param serves
     * both the list and the send paths.
     */
    public static final String KEY_SEND_TALK_ID = "talkId";//一级回复  话题ID
    public static final String KEY_SEND_COMMENT_ID = "commentId";//二级回复  根话题回复
    public static final String KEY_SEND_AT_USER_ID = "atUserId";//3级回复  @的用户ID
    public static final String KEY_SEND_AT_USER_NAME = "atUserName";//3级回复  @的用户名
    public static final String KEY_SEND_CONTENT = "content";
    public static final String KEY_SEND_TYPE = "type";
    /**
     * Values for KEY_SEND_TYPE: TYPE_TALK posts a top-level comment on the talk, while
     * TYPE_COMMENT and TYPE_SUB_COMMENT both take the reply path in send.
     */
    public final static int TYPE_TALK = 1;
    public final static int TYPE_COMMENT = 2;
    public final static int TYPE_SUB_COMMENT = 3;
    public static final String KEY_SEND_TAG_TALK_ID = "tag";

    /**
     * Page size sent with each list request; hasMore also treats a returned pageSize below it as
     * the last page.
     */
    private final static int PAGE_SIZE = 20;

    /**
     * Cached comment pages keyed by talk id; getCommentPage creates entries on demand and
     * clearComment replaces them.
     */
    private LongSparseArray<Page<TalkComment>> cacheCommentMap = new LongSparseArray<>();
    /**
     * Running list request per talk id. list registers it before starting and its onFinish removes
     * it; hasReqLoading reports on it.
     */
    private LongSparseArray<BaseReq> loadingReqMap = new LongSparseArray<>();

    private final ApiAdapter api;

    public TalkCommentService(@NonNull BaseApplication app) {
        super(app);
        api = app.getApiAdapter();
    }

    @Override
    public BaseReq runTask(@NonNull TaskEvent taskEvent, BaseParam param) {
        BaseReq req = null;
        switch (taskEvent) {
            case TALK_COMMENT:
                req = list(taskEvent, param);
                break;
            case SEND_TALK_COMMENT:
                req = send(taskEvent, param);
                break;
            case DEL_TALK_SUB_COMMENT:
                req = delTalkSubComment(taskEvent, param);
                break;
        }
        return req;
    }


    private BaseReq send(@NonNull TaskEvent taskEvent, BaseParam param) {
        // Missing ids default to -1 and a missing type to TYPE_TALK, so a param with only a talk
        // id and content posts a top-level comment.
        int type = param.getInt(KEY_SEND_TYPE, TYPE_TALK);
        long talkId = param.getLong(KEY_SEND_TALK_ID, -1);
        long commentId = param.getLong(KEY_SEND_COMMENT_ID, -1);
        long atUserId = param.getLong(KEY_SEND_AT_USER_ID, -1);
        String atUserName = param.getString(KEY_SEND_AT_USER_NAME);
        String commentTxt = param.getString(KEY_SEND_CONTENT);
        //@的名字没拿到
        if (atUserId > 0 && TextUtils.isEmpty(atUserName)) {
            return null;
        }
        BaseReq req = null;
        // A type outside the three constants matches no case and leaves req null, so no request is
        // made.
        switch (type) {
            case TYPE_TALK:
                req = sendComment(taskEvent, param, talkId, commentTxt);
                break;
            case TYPE_COMMENT:
            case TYPE_SUB_COMMENT:
                req = sendComment(taskEvent, param, talkId, commentId, commentTxt, atUserId, atUserName);
                break;
        }
        return req;
    }

    /**
     * 话题讨论
     */
    private BaseReq sendComment(@NonNull TaskEvent taskEvent, BaseParam param, final long talkId, String commentTxt) {
        // Top-level comment: the Long result is passed on unchanged and the cache is not touched,
        // so the new comment appears only after a later list load.
        Call<ApiResponse<Long>> call = api.discussTopic(talkId, commentTxt);
        BaseReq r = new BaseReq<Long>(TalkCommentService.this, taskEvent, param) {
            @Override
            protected void onFinish(@NonNull BaseResp<Long> resp) {
                super.onFinish(resp);
            }
        };
        r.doTask(call);
        return r;
    }

    /**
     * 回复讨论
     */
    private BaseReq sendComment(@NonNull TaskEvent taskEvent, BaseParam param, final long talkId, final long commentId, final String commentTxt, final long atUserId, final String atUserName) {
        // Only the parent comment id, the text and the @ user id go to the server; talkId is used
        // only to find the cached list to update. A missing @ user id is sent as -1.
        Call<ApiResponse<Long>> call = api.discussComment(commentId, commentTxt,atUserId);
        BaseReq r = new BaseReq<Long>(TalkCommentService.this, taskEvent, param) {
            @Override
            protected void onFinish(@NonNull BaseResp<Long> resp) {
                Long newCommentId = resp.data;
                // Only a success carrying a positive new id is added locally. The server id
                // becomes commentId, so a later delete can refer to it.
                if (resp.success && newCommentId != null && newCommentId > 0) {
                    //新增回复
                    UserService userSer = getService(UserService.class);
                    // The local reply is filled from the signed-in user, falling back to an empty
                    // avatar, id -1 and the name "我" when no profile is loaded.
                    TalkSubComment comment = new TalkSubComment();
                    comment.avatar = userSer.getSelfHeadShort("");
                    comment.publishUserId = userSer.getSelfId(-1);
                    comment.discussId = commentId;
                    comment.content = commentTxt;
                    comment.nickname = userSer.getSelfName("我");
                    comment.atUserId = atUserId;
                    comment.atUsername = atUserName;
                    comment.commentId = newCommentId;
                    // getList creates an empty cache for a talk never loaded, and then the loop
                    // finds no parent and nothing is stored locally. Every cached comment whose
                    // discussId equals commentId gets the reply, so a parent listed twice receives
                    // it twice.
                    List<TalkComment> comments = getList(talkId);
                    for (TalkComment c : comments) {
                        if (c == null) {
                            continue;
                        }
                        if (c.discussId == commentId) {
                            if (c.discussCommentList == null) {
                                c.discussCommentList = new ArrayList<>();
                            }
                            c.discussCommentList.add(comment);
                        }
                    }
                }
                // The cache is updated before super.onFinish, so it already holds the reply when
                // the base handling of the response runs.
                super.onFinish(resp);
            }
        };
        r.doTask(call);
        return r;
    }

    /**
     * 返回评论列表
     */
    public List<TalkComment> getList(long talkId) {
        ASSERTS.isOnMain();
        Page<TalkComment> page = getCommentPage(talkId);
        // Never returns null. A talk with no cache gets the list of the Page getCommentPage stores.
        if (page.data == null) {
            page.data = new ArrayList<>();
        }
        // The returned list is the cache's own object, so later list responses and replies change
        // it in place; after clearComment a new list replaces it.
        return page.data;
    }

    private BaseReq list(@NonNull TaskEvent taskEvent, BaseParam param) {
        final long talkId = param.getLong(KEY_TALK_ID);
        int pageNum = param.getInt(KEY_PAGE_NUM);

        int pageSize = PAGE_SIZE;
        ASSERTS.isOnMain();
        // Only a first-page request may displace a running one. For talk 7 with a load in flight,
        // pageNum 2 is dropped with a warning and a null result, while pageNum 1 cancels the
        // running request and takes its slot.
        BaseReq loadingReq = loadingReqMap.get(talkId);
        if (loadingReq != null) {
            if (pageNum != 1) {
                Log.w("fkjlog", "TalkCommentService 已经有请求在队列中");
                return null;
            }
            loadingReq.cancel("强制终止，需要加载第一页", null);
            loadingReqMap.remove(talkId);
        }
        Call<ApiResponse<Page<TalkComment>>> call = api.discussTopic(talkId, pageNum, pageSize);
        BaseReq req = new BaseReq<Page<TalkComment>>(TalkCommentService.this, taskEvent, param) {
            @Override
            protected void onFinish(BaseResp<Page<TalkComment>> resp) {
                // The slot is cleared whether or not it still holds this request; a mismatch is
                // only logged.
                BaseReq remove = loadingReqMap.get(talkId);
                if (remove != this) {
                    Log.w("fkjlog", "TalkCommentService reqs.remove error!");
                }
                loadingReqMap.remove(talkId);
                ASSERTS.isOnMain();
                Page<TalkComment> newPage = resp.data;
                if (resp.success && newPage != null) {
                    final Page<TalkComment> page = getCommentPage(talkId);
                    if (page.data == null) {
                        page.data = new ArrayList<>();
                    }
                    List<TalkComment> newComments = newPage.data;
                    // Page 1 replaces the cached list; any other page number is appended after
                    // what is cached.
                    if (newPage.pageNum == 1) {
                        page.data.clear();
                    }
                    // Only the newly received page is sorted, newest publishDate first. The
                    // comparator returns the sign of the long difference instead of casting it to
                    // int, which could overflow. For dates 100 and 300, o2 - o1 = 200 when o1 is
                    // 100, so 100 sorts after 300.
                    Collections.sort(newComments, new Comparator<TalkComment>() {
                        @Override
                        public int compare(TalkComment o1, TalkComment o2) {
                            long diff = o2.publishDate - o1.publishDate;
                            if (diff == 0) {
                                return 0;
                            } else if (diff > 0) {
                                return 1;
                            } else {
                                return -1;
                            }
                        }
                    });
                    page.data.addAll(newComments);
                    // The counters are copied from the response, so hasMore and getNextPageNum
                    // describe the last page received, not how many pages are cached.
                    page.pageNum = newPage.pageNum;
                    page.totalPages = newPage.totalPages;
                    page.pageSize = newPage.pageSize;
                    page.totalElements = newPage.totalElements;

                    // Both branches call super.onFinish, so a failed or empty response is still
                    // reported but leaves the cache unchanged.
                    super.onFinish(resp);
                } else {
                    super.onFinish(resp);
                }
            }
        };
        loadingReqMap.put(talkId, req);
        req.doTask(call);
        return req;
    }

    /**
     * 重置该话题的评论缓存
     */
    public void clearComment(long talkId) {
        ASSERTS.isOnMain();
        Page<TalkComment> page = getCommentPage(talkId);
        if (page != null) {
            // The entry is replaced by a fresh Page instead of being emptied, so a list obtained
            // earlier from getList keeps its items but is no longer the cached one.
            cacheCommentMap.put(talkId, new Page<TalkComment>());
        }
    }

    @NonNull
    private Page<TalkComment> getCommentPage(long talkId) {
        // Creates and stores an empty Page on first access, so this never returns null and even
        // read-only queries such as hasMore add an entry for the talk.
        Page<TalkComment> cache = cacheCommentMap.get(talkId);
        if (cache == null) {
            cache = new Page<>();
            cacheCommentMap.put(talkId, cache);
        }
        return cache;
    }

    public boolean hasReqLoading(long talkId) {
        ASSERTS.isOnMain();
        return loadingReqMap.get(talkId) != null;
    }

    public int getNextPageNum(long talkId) {
        Page<TalkComment> page = getCommentPage(talkId);
        // One past the last page received: after page 3 has loaded this returns 4.
        return page.pageNum + 1;
    }

    public boolean hasMore(long talkId) {
        Page<TalkComment> page = getCommentPage(talkId);
        // A pageNum of 0 or less means no page has been stored yet, which falls through to return
        // true.
        if (page.pageNum > 0) {
            //分页大小小于上限，说明数据也加载完了
            if (page.pageNum > 0 && page.pageSize < PAGE_SIZE) {
                return false;
            }
            //数据还没有全部拉到
            if (page.data == null || page.data.size() < page.totalElements) {
                // Example: with pageSize 20, 25 comments cached and totalElements 35, this returns
                // true; 35 of 35 goes on to the checks below.
                return true;
            }
            // Here every element is cached; the checks state the expected state: the total fits
            // within pageNum pages of PAGE_SIZE and the last page was reached, or page 1 came with
            // totalPages reported as 0.
            ASSERTS.isTrue(page.data.size() == page.totalElements);
            ASSERTS.isTrue(page.totalElements <= page.pageNum * PAGE_SIZE);
            ASSERTS.isTrue(page.pageNum == page.totalPages || (page.pageNum == 1 && page.totalPages == 0));
            return false;
        }
        return true;
    }

    /**
     * 删除话题评论
     */
    private BaseReq delTalkSubComment(@NonNull final TaskEvent taskEvent, @NonNull final BaseParam param) {
        // Both ids are sent to the server; the cached comment list is not changed, so the deleted
        // reply stays in it until the list is loaded again.
        final long talkCommentId =param.getLong(KEY_TALK_COMMENT_ID);
        final long talkSubCommentId =param.getLong(KEY_TALK_SUB_COMMENT_ID);
        Call<ApiResponse<Object>> call = api.delDiscussComment(talkCommentId, talkSubCommentId);
        BaseReq r = new BaseReq<Object>(TalkCommentService.this, taskEvent, param) {
            @Override
            protected void onFinish(@NonNull BaseResp<Object> resp) {
                super.onFinish(resp);
            }
        };
        r.doTask(call);
        return r;
    }

}

/*
 * Keeps two paged, in-memory lists of posts, a general feed and the current user's own posts, and
 * runs the list and delete requests that runTask dispatches. Each list has its own Page cache and
 * its own pending-request field. A page-1 request replaces a pending one, while later pages are
 * refused as long as one is pending. When a page arrives, its posts are sorted newest first and
 * either replace the cache (page 1) or are appended to it. The page counters are then copied, so
 * hasMore/hasMyMore and getNextPageNum/getMyNextPageNum can drive the next load. The cache getters
 * and the loaders check through ASSERTS that they run on the main thread.
 */
package com.zalviren.p.fkj.service;

import android.support.annotation.NonNull;
import android.util.Log;

import com.zalviren.p.fkj.base.BaseApplication;
import com.zalviren.p.fkj.base.BaseParam;
import com.zalviren.p.fkj.base.BaseReq;
import com.zalviren.p.fkj.base.BaseResp;
import com.zalviren.p.fkj.base.BaseService;
import com.zalviren.p.fkj.base.TaskEvent;
import com.zalviren.p.fkj.bean.Page;
import com.zalviren.p.fkj.bean.Post;
import com.zalviren.p.fkj.http.ApiAdapter;
import com.zalviren.p.fkj.http.ApiResponse;
import com.zalviren.p.fkj.utils.ASSERTS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;

public class PostService extends BaseService {
    /**
     * Key in BaseParam for the requested page number. The loaders read it with getInt and pass it
     * to the API unchanged, so callers can take it from getNextPageNum or getMyNextPageNum, or
     * pass 1 to reload from the start.
     */
    public static final String KEY_POSTS_PAGE_NUM = "pageNum";
    /**
     * Key for the id of the post to delete; del starts no request when the value is negative.
     */
    public static final String KEY_POST_ID = "postId";

    /**
     * Page size requested for both lists. hasMore and hasMyMore also treat a reported page size
     * below it as the final page.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Own-posts cache. Its data accumulates across pages, and its counters mirror the last page
     * received; pageNum 0 means nothing has loaded yet.
     */
    private Page<Post> cacheMyPosts = new Page();
    /**
     * Same layout as cacheMyPosts, for the general feed.
     */
    private Page<Post> cachePosts = new Page();
    private final ApiAdapter api;
    /**
     * Own-posts request in flight, or null. It is set just before doTask and cleared at the start
     * of that request's onFinish.
     */
    private BaseReq loadingMyReq;

    public PostService(@NonNull BaseApplication baseApplication) {
        super(baseApplication);
        api = baseApplication.getApiAdapter();


    }

    /**
     * Routes each task type to its builder and returns the started request. It returns null for
     * task types this service does not handle, or when a builder declines to start.
     */
    @Override
    public BaseReq runTask(@NonNull TaskEvent taskType, BaseParam otherParam) {
        BaseReq req = null;
        switch (taskType) {

            case POST_LIST:
                req = post(taskType, otherParam);
                break;
            case MY_POST_LIST:
                req = myPost(taskType, otherParam);
                break;
            case DEL_POST:
                req = del(taskType, otherParam);
                break;
        }

        return req;
    }

    /**
     * Starts a delete call for the post id in otherParam and returns the request; neither cached
     * list is changed by it.
     */
    private BaseReq del(@NonNull TaskEvent taskType, BaseParam otherParam) {
        long postId = otherParam.getLong(KEY_POST_ID);
        if (postId < 0) {
            return null;
        }

        Call<ApiResponse<Object>> call = api.deletePost(postId);

        BaseReq req = new BaseReq<Object>(this, taskType, otherParam) {
            @Override
            protected void onFinish(@NonNull BaseResp<Object> baseResp) {
                if (baseResp.success) {
                }
                super.onFinish(baseResp);
            }
        };
        req.doTask(call);
        return req;
    }

    /**
     * Removes the first post whose postId matches from the given list, and leaves the list
     * unchanged when none matches. The removal happens after the loop, so the list is not modified
     * while it is being iterated.
     */
    private void delPost(@NonNull List<Post> data, long postId) {
        Post found = null;
        for (Post temp : data) {
            if (temp.postId == postId) {
                found = temp;
                break;
            }
        }

        if (found != null) {
            data.remove(found);
        }

    }

    /**
     * Reads the page number from otherParam and delegates with PAGE_SIZE.
     */
    private BaseReq myPost(@NonNull TaskEvent taskType, BaseParam otherParam) {
        int pageNum = otherParam.getInt(KEY_POSTS_PAGE_NUM);
        int pageSize = PAGE_SIZE;
        return myPost(taskType, otherParam, pageNum, pageSize);
    }

    /**
     * Returns the cached list itself, not a copy, creating it on first use, so callers see later
     * pages appended to the same object.
     */
    public List<Post> getMyList() {
        ASSERTS.isOnMain();
        if (cacheMyPosts.data == null) {
            cacheMyPosts.data = new ArrayList();
        }
        return cacheMyPosts.data;
    }

    /**
     * Returns true while pageNum is still 0, before any page has loaded. After that it reports no
     * more when the last page had a page size below PAGE_SIZE, or when the cache already holds at
     * least totalElements posts. Example: pageNum 2, pageSize 20, totalElements 40 and 40 cached
     * posts gives false; totalElements 55 with 40 cached gives true.
     */
    public boolean hasMyMore() {
        boolean result = true;
        if (cacheMyPosts.pageNum > 0) {


            if (cacheMyPosts.pageNum > 0 && cacheMyPosts.pageSize < PAGE_SIZE) {
                result = false;
            } else if (cacheMyPosts.data != null && cacheMyPosts.data.size() >= cacheMyPosts.totalElements) {
                // These checks only cross-check the counters against each other; result is set to
                // false right after them in this branch.
                ASSERTS.isTrue(cacheMyPosts.data.size() == cacheMyPosts.totalElements);
                ASSERTS.isTrue(cacheMyPosts.totalElements <= cacheMyPosts.pageNum * PAGE_SIZE);
                result = (cacheMyPosts.pageNum == cacheMyPosts.totalPages || (cacheMyPosts.pageNum == 1 && cacheMyPosts.totalPages == 0));
                ASSERTS.isTrue(result);
                result = false;
            }
        }

        return result;
    }

    /**
     * True while an own-posts request is pending; a request for any page other than 1 is refused
     * during that time.
     */
    public boolean hasMyReqLoading() {
        return loadingMyReq != null;
    }

    /**
     * Page to ask for next: 1 while pageNum is 0, otherwise the page after the last one received.
     */
    public int getMyNextPageNum() {
        return cacheMyPosts.pageNum + 1;
    }

    private BaseReq myPost(final TaskEvent taskType, final BaseParam otherParam, int pageNum, int pageSize) {
        ASSERTS.isOnMain();
        // Only one own-posts request runs at a time. A request for a later page is dropped with a
        // warning and returns null. A page-1 request cancels the pending one and goes ahead, so a
        // refresh is not blocked by a slow later page.
        if (loadingMyReq != null) {
            if (pageNum != 1) {
                Log.w("zzh", "PostService 已经有请求在队列中");
                return null;
            } else {
                loadingMyReq.cancel("强制终止，需要加载第一页", null);
                loadingMyReq = null;


            }

        }

        Call<ApiResponse<Page<Post>>> call = api.post4Me(pageNum, pageSize);
        BaseReq<Page<Post>> req = new BaseReq<Page<Post>>(this, taskType, otherParam) {


            @Override
            protected void onFinish(BaseResp<Page<Post>> pageBaseResp) {

                // A mismatch between the pending field and this request is only logged. The field
                // is cleared either way, so a new load can start.
                BaseReq remove = loadingMyReq;
                if (remove != this) {
                    Log.w("zzh", "PostService reqs.remove error!");
                }
                loadingMyReq = null;
                ASSERTS.isOnMain();
                Page<Post> data = pageBaseResp.data;
                if (pageBaseResp.success && data != null) {
                    if (cacheMyPosts.data == null) {
                        cacheMyPosts.data = new ArrayList<>();
                    }
                    // 添加分页数据到缓存
                    List<Post> postData = data.data == null ? new ArrayList<Post>() : data.data;
                    // A first page replaces the cache, even an empty one after the last own post
                    // is deleted. Any other page is appended to it.
                    if (data.pageNum == 1) {
                       cacheMyPosts.data.clear();
                    }
                    //对获取到的数据进行排序
                    Collections.sort(postData, new Comparator<Post>() {
                        // Only the incoming page is sorted before it is appended, so the cache is
                        // ordered newest first within each page.
                        @Override
                        public int compare(Post o1, Post o2) {
                            // A later publishDate on o2 gives a positive difference, mapped to 1,
                            // so o2 sorts ahead of o1. The long difference is reduced to its sign
                            // instead of being cast to int.
                            long result = o2.publishDate - o1.publishDate;
                            if (result == 0) {
                                return 0;
                            } else if (result > 0) {
                                return 1;
                            } else {
                                return -1;
                            }

                        }
                    });
                    //累加数据。
                    cacheMyPosts.data.addAll(postData);
                    //更新分页数据
                    cacheMyPosts.pageNum = data.pageNum;
                    cacheMyPosts.totalPages = data.totalPages;
                    cacheMyPosts.pageSize = data.pageSize;
                    cacheMyPosts.totalElements = data.totalElements;
                    // The cache is updated before super.onFinish runs. A failed response, or one
                    // without a page, leaves the cache as it was.
                    super.onFinish(pageBaseResp);
                } else {
                    super.onFinish(pageBaseResp);
                }

            }
        };
        // Recorded before doTask starts the call, so the next call to myPost sees this request as
        // pending.
        loadingMyReq = req;
        req.doTask(call);
        return req;
    }


    /**
     * Reads the feed page number from otherParam and delegates with PAGE_SIZE.
     */
    private BaseReq post(TaskEvent taskType, BaseParam otherParam) {
        int pageNum = otherParam.getInt(KEY_POSTS_PAGE_NUM);
        int pageSize = PAGE_SIZE;
        return post(taskType, otherParam, pageNum, pageSize);
    }

    /**
     * Returns the live feed cache, creating it on first use; updateMyName and updateMyAvatar edit
     * this same list in place.
     */
    public List<Post> getList() {
        ASSERTS.isOnMain();
        if (cachePosts.data == null) {
            cachePosts.data = new ArrayList();
        }
        return cachePosts.data;
    }

    /**
     * Same rule as hasMyMore, applied to cachePosts.
     */
    public boolean hasMore() {
        boolean result = true;
        if (cachePosts.pageNum > 0) {

            if (cachePosts.pageNum > 0 && cachePosts.pageSize < PAGE_SIZE) {
                result = false;
            } else if (cachePosts.data != null && cachePosts.data.size() >= cachePosts.totalElements) {
                ASSERTS.isTrue(cachePosts.data.size() == cachePosts.totalElements);
                ASSERTS.isTrue(cachePosts.totalElements <= cachePosts.pageNum * PAGE_SIZE);
                result = (cachePosts.pageNum == cachePosts.totalPages || (cachePosts.pageNum == 1 && cachePosts.totalPages == 0));
                ASSERTS.isTrue(result);
                result = false;
            }
        }

        return result;
    }

    /**
     * True while a feed request is pending.
     */
    public boolean hasReqLoading() {
        return loadingReq != null;
    }

    /**
     * Feed request in flight, or null; it is handled like loadingMyReq.
     */
    private BaseReq loadingReq;

    /**
     * Next feed page to request: 1 while pageNum is 0.
     */
    public int getNextPageNum() {
        return cachePosts.pageNum + 1;
    }


    /**
     * Uses the same single-request rule as myPost, tracked in loadingReq.
     */
    private BaseReq post(final TaskEvent taskType, final BaseParam otherParam, int pageNum, int pageSize) {
        ASSERTS.isOnMain();
        if (loadingReq != null) {
            if (pageNum != 1) {
                Log.w("zzh", "PostService 已经有请求在队列中");
                return null;
            } else {
                loadingReq.cancel("强制终止，需要加载第一页", null);
                loadingReq = null;


            }

        }

        Call<ApiResponse<Page<Post>>> call = api.post(pageNum, pageSize);
        BaseReq<Page<Post>> req = new BaseReq<Page<Post>>(this, taskType, otherParam) {


            @Override
            protected void onFinish(BaseResp<Page<Post>> pageBaseResp) {

                // As in myPost, a mismatch is only logged and the pending field is always cleared.
                BaseReq remove = loadingReq;
                if (remove != this) {
                    Log.w("zzh", "PostService reqs.remove error!");
                }
                loadingReq = null;
                ASSERTS.isOnMain();
                Page<Post> data = pageBaseResp.data;
                if (pageBaseResp.success && data != null) {
                    if (cachePosts.data == null) {
                        cachePosts.data = new ArrayList<>();
                    }
                    // 添加分页数据到缓存
                    List<Post> postData = data.data == null ? new ArrayList<Post>() : data.data;
                    // A page-1 response starts the feed over; any later page extends it.
                    if (data.pageNum == 1) {
                        cachePosts.data.clear();
                    }
                    //对获取到的数据进行排序
                    Collections.sort(postData, new Comparator<Post>() {
                        @Override
                        public int compare(Post o1, Post o2) {
                            // Newest first by publishDate, exactly as in myPost.
                            long result = o2.publishDate - o1.publishDate;
                            if (result == 0) {
                                return 0;
                            } else if (result > 0) {
                                return 1;
                            } else {
                                return -1;
                            }

                        }
                    });
                    //累加数据。
                    cachePosts.data.addAll(postData);
                    //更新分页数据
                    cachePosts.pageNum = data.pageNum;
                    cachePosts.totalPages = data.totalPages;
                    cachePosts.pageSize = data.pageSize;
                    cachePosts.totalElements = data.totalElements;
                    super.onFinish(pageBaseResp);
                } else {
                    super.onFinish(pageBaseResp);
                }

            }
        };
        loadingReq = req;
        req.doTask(call);
        return req;
    }

    /**
     * Sets the nickname on every cached feed post by this user, so a changed name shows without a
     * reload. The own-posts cache is not touched.
     */
    public void updateMyName(long userId, String myName) {
        List<Post> list = getList();
        if (list != null) {
            for (Post post : list) {
                if (post.userId == userId){
                    post.nickname = myName;
                }
            }
        }

    }

    /**
     * Same walk over the feed cache as updateMyName, handing the new avatar to each matching post.
     */
    public void updateMyAvatar(long userId, String avatar) {
        List<Post> list = getList();
        if (list != null) {
            for (Post post : list) {
                if (post.userId == userId){
                    post.updateAvatar(avatar);
                }
            }
        }

    }
}

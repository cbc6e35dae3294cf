/*
 * Loads paged news lists per NewsType, a home feed and single article details, and caches the list
 * pages in memory. Each list request is kept in reqs under its type until its onFinish runs. While
 * one is pending, a request for any later page is dropped, and a first-page request cancels it. On
 * success a first page clears the cached list and later pages append to it; the page counters are
 * copied from the response, and hasMore and getNextPageNum read them to drive paging. The home
 * feed follows the same pattern but allows only one request at a time, tracked in loadingHomeReq.
 * The assertions expect main-thread use.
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
import com.zalviren.p.fkj.bean.Abstract;
import com.zalviren.p.fkj.bean.Article;
import com.zalviren.p.fkj.bean.NewsType;
import com.zalviren.p.fkj.bean.Page;
import com.zalviren.p.fkj.http.ApiAdapter;
import com.zalviren.p.fkj.http.ApiResponse;
import com.zalviren.p.fkj.utils.ASSERTS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;

public class NewsService extends BaseService {

    public static final String KEY_NEWS_PAGE_NUM = "pageNum";
    public static final String KEY_NEWS_PAGE_SIZE = "pageSize";
    public static final String KEY_NEWS_TYPE = "type";
    public static final String KEY_NEWS_ID = "newsId";

    /**
     * Sent as the page size on every list request, and used by hasMore as the size of a full page.
     */
    private static final int PAGE_SIZE = 20;

    private HashMap<NewsType, Page<Abstract>> contents = new HashMap<>();
    private HashMap<NewsType, BaseReq> loadingReqMap = new HashMap<>();
    private HashMap<NewsType, BaseReq> reqs = new HashMap<>();
    private final Page<Abstract> homeData = new Page<>();

    public NewsService(@NonNull BaseApplication app) {
        super(app);
        api = app.getApiAdapter();
    }

    @Override
    public BaseReq runTask(@NonNull TaskEvent event, BaseParam param) {
        switch (event) {
            case NEWS_LIST:
                return newsList(event, param);
            case HOME:
                return home(event, param);
            case NEWS_DETAILS:
                return newsDetail(event, param);
        }
        return null;
    }

    private final ApiAdapter api;
    private BaseReq loadingHomeReq;

    private BaseReq newsList(TaskEvent event, BaseParam param) {
        // With no type, nothing is started and null is returned. The page number comes from the
        // param, but the size is always PAGE_SIZE.
        final NewsType type = param.get(KEY_NEWS_TYPE);
        final int pageNum = param.getInt(KEY_NEWS_PAGE_NUM);
        int pageSize = PAGE_SIZE;
        if (type == null) return null;
        return newsList(event, param, type, pageNum, pageSize);
    }

    public List<Abstract> getList(@NonNull NewsType type) {
        ASSERTS.isOnMain();
        final Page<Abstract> pageInfo = getPageInfo(type);
        // The list is created once and stored in the cached page, so callers hold the same
        // instance that onFinish later clears and fills.
        if (pageInfo.data == null) pageInfo.data = new ArrayList<>();
        return pageInfo.data;
    }

    private Page<Abstract> getPageInfo(@NonNull NewsType type) {
        ASSERTS.isOnMain();
        Page<Abstract> newPage = contents.get(type);
        // A type seen for the first time gets an empty Page that is also put into the map, so
        // later direct lookups such as getNextPageNum find an entry.
        if (newPage == null) newPage = new Page<Abstract>();
        contents.put(type, newPage);
        return newPage;
    }

    public boolean hasReqLoading(NewsType type) {
        BaseReq req = reqs.get(type);
        return req != null;
    }

    public int getNextPageNum(NewsType type) {
        Page<Abstract> pageInfo = contents.get(type);
        // For example, after page 3 has loaded this gives 4. It relies on getList, getPageInfo or
        // hasMore having already created the entry for this type.
        return pageInfo.pageNum + 1;
    }

    //返回null，代表丢弃此次请求。
    private BaseReq newsList(TaskEvent event, BaseParam param, @NonNull final NewsType type, int pageNum, int pageSize) {
        ASSERTS.isOnMain();
        final BaseReq req = reqs.get(type);
        if (req != null) {
            // For example, with page 2 in flight a request for page 3 returns null, while a
            // request for page 1 cancels page 2 and takes its place.
            if (pageNum != 1) {
                Log.w("zzh", "NewsService 已经有请求在队列中：" + type);
                return null;
            }

            req.cancel("强制终止，需要加载第一页", null);
            reqs.remove(type);
        }

        final Call<ApiResponse<Page<Abstract>>> call = api.news(type.type, pageNum, pageSize);
        final BaseReq<Page<Abstract>> baseReq = new BaseReq<Page<Abstract>>(this, event, param) {

            @Override
            protected void onFinish(BaseResp<Page<Abstract>> resp) {
                // Each request removes its own entry when it finishes; the warning is logged when
                // the removed entry is not this request.
                final BaseReq remove = reqs.remove(type);
                if (remove != this) {
                    Log.w("zzh", "NewsService reqs.remove error!");
                }


                ASSERTS.isOnMain();
                final Page<Abstract> page = resp.data;
                if (resp.success && page != null) {
                    Page<Abstract> pi = getPageInfo(type);
                    if (pi.data == null) {
                        pi.data = new ArrayList<>();
                    }
                    List<Abstract> articles = page.data;

                    // For example, with 40 items cached from pages 1 and 2, a page-1 response of
                    // 20 leaves 20 items, and a page-3 response leaves 60.
                    if (page.pageNum == 1) {
                        pi.data.clear();
                    }

                    pi.data.addAll(articles);
                    pi.pageNum = page.pageNum;
                    pi.totalPages = page.totalPages;
                    pi.pageSize = page.pageSize;
                    pi.totalElements = page.totalElements;

                    super.onFinish(resp);
                } else {
                    super.onFinish(resp);
                }
            }
        };

        // The request is registered before doTask, so its onFinish always finds an entry to
        // remove.
        reqs.put(type, baseReq);
        baseReq.doTask(call);
        return baseReq;
    }

    public boolean hasHomeData() {
        return homeData.data != null && homeData.data.size() > 0;
    }

    public List<Abstract> getHomeData() {
        return homeData.data;
    }

    private BaseReq home(TaskEvent event, BaseParam param) {
        // While a home request is pending, any further HOME event returns null.
        if (loadingHomeReq != null) return null;
        final Call<ApiResponse<Page<Abstract>>> call = api.home();
        loadingHomeReq = new BaseReq<Page<Abstract>>(this, event, param) {
            @Override
            protected void onFinish(BaseResp<Page<Abstract>> resp) {
                ASSERTS.isOnMain();
                // This is cleared before the success check, so a failed response also allows a new
                // home request.
                loadingHomeReq = null;
                final Page<Abstract> newData = resp.data;
                if (resp.success && newData != null) {

                    if (homeData.data == null) homeData.data = new ArrayList<>();

                    List<Abstract> newArticles = newData.data;

                    if (newData.pageNum == 1) {
                        homeData.data.clear();
                    }

                    homeData.data.addAll(newArticles);

                    homeData.pageNum = newData.pageNum;
                    homeData.totalPages = newData.totalPages;
                    homeData.pageSize = newData.pageSize;
                    homeData.totalElements = newData.totalElements;

                    super.onFinish(resp);
                } else {
                    super.onFinish(resp);
                }
            }

        };
        loadingHomeReq.doTask(call);
        return loadingHomeReq;
    }

    private BaseReq newsDetail(TaskEvent event, BaseParam param) {
        final long newsId = param.getLong(KEY_NEWS_ID);

        if (newsId < 0) {
            return null;
        }

        final Call<ApiResponse<Article>> call = api.newsDetail(newsId);
        // A plain BaseReq with no override: nothing is cached, and the article reaches callers
        // only through the response.
        final BaseReq<Article> baseReq = new BaseReq<Article>(this, event, param);
        baseReq.doTask(call);
        return baseReq;
    }

    public boolean hasMore(NewsType newsType) {
        Page<Abstract> cachePosts = getPageInfo(newsType);
        // Nothing has loaded yet, so there is more. A loaded page smaller than PAGE_SIZE counts as
        // the end.
        if (cachePosts.pageNum <= 0) return true;
        if (cachePosts.pageNum > 0 && cachePosts.pageSize < PAGE_SIZE) return false;
        if (cachePosts.data == null) return true;
        // For example, pageNum 2 with 40 cached items and totalElements 55 gives true; 55 cached
        // gives false, and the assertions check this is the last page, or a single page with
        // totalPages 0.
        if (cachePosts.data.size() < cachePosts.totalElements) return true;
        ASSERTS.isTrue(cachePosts.data.size() == cachePosts.totalElements);
        ASSERTS.isTrue(cachePosts.totalElements <= cachePosts.pageNum * PAGE_SIZE);
        boolean isLastPage = (cachePosts.pageNum == cachePosts.totalPages || (cachePosts.pageNum == 1 && cachePosts.totalPages == 0 /*情况特殊*/));
        ASSERTS.isTrue(isLastPage);
        return false;
    }

}

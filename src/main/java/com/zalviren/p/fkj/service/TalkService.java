/*
 * Loads two paged talk lists, today's and older ones, and keeps each in its own cached Page with
 * its own running-request slot. runTask maps TALK_TODAY_LIST and TALK_OLD_LIST onto list with a
 * flag, and every later step picks the today or old cache and slot from that flag, so the two
 * lists do not affect each other. A response for page 1 replaces the cached list and later pages
 * are appended. The getters, hasMore and getNextPageNum read the page counters the last response
 * stored.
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
import com.zalviren.p.fkj.bean.Talk;
import com.zalviren.p.fkj.http.ApiAdapter;
import com.zalviren.p.fkj.http.ApiResponse;
import com.zalviren.p.fkj.utils.ASSERTS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;

/**
 * 话题页的相关接口请求
 */
public class TalkService extends BaseService {
    public final static String KEY_TALK_PAGE_NUM = "pageNum";

    private final static int PAGE_SIZE = 20;

    /**
     * Cached pages for the today list and the old list; their data lists are created by the
     * getters or by the first successful response.
     */
    private Page<Talk> cacheTalks = new Page<>();
    private Page<Talk> cacheTalks4Old = new Page<>();

    /**
     * Running request for each list, null when idle; set before the request starts and cleared in
     * its onFinish.
     */
    private BaseReq loadingReq;
    private BaseReq loadingReq4Old;
    private final ApiAdapter api;


    public TalkService(@NonNull BaseApplication app) {
        super(app);
        api = app.getApiAdapter();
    }

    @Override
    public BaseReq runTask(@NonNull TaskEvent taskEvent, BaseParam param) {
        // Events other than the two list events return null.
        BaseReq res=null;
        switch (taskEvent) {
            case TALK_TODAY_LIST:
                res=list(taskEvent, param,true);
                break;
            case TALK_OLD_LIST:
                res=list(taskEvent, param,false);
                break;
        }
        return res;
    }

    public List<Talk> getList4Today() {
        ASSERTS.isOnMain();
        // Never returns null; the list is the cache's own object, so later responses change it in
        // place.
        if (cacheTalks.data == null) {
            cacheTalks.data = new ArrayList<>();
        }
        return cacheTalks.data;
    }
    public List<Talk> getList4Old() {
        ASSERTS.isOnMain();
        if (cacheTalks4Old.data == null) {
            cacheTalks4Old.data = new ArrayList<>();
        }
        return cacheTalks4Old.data;
    }
    private BaseReq list(@NonNull TaskEvent taskEvent, BaseParam param,boolean isToday) {
        int pageNum = param.getInt(KEY_TALK_PAGE_NUM);

        int pageSize = PAGE_SIZE;
        ASSERTS.isOnMain();
        if(isToday){
            // Only a page-1 load may displace a running one: with a today load in flight, pageNum
            // 2 returns null with a warning, while pageNum 1 cancels it and goes on. The old list
            // follows the same rule with its own slot.
            if (loadingReq != null) {
                if (pageNum != 1) {
                    Log.w("fkjlog", "TalkService 已经有请求在队列中");
                    return null;
                }else{
                    loadingReq.cancel("强制终止，需要加载第一页", null);
                    loadingReq = null;
                }
            }
        }else{
            if (loadingReq4Old != null) {
                if (pageNum != 1) {
                    Log.w("fkjlog", "TalkService 已经有请求在队列中");
                    return null;
                }else{
                    loadingReq4Old.cancel("强制终止，需要加载第一页", null);
                    loadingReq4Old = null;
                }
            }
        }

        Call<ApiResponse<Page<Talk>>> call;
        if(isToday){
            call = api.discussTopic4Today(pageNum, pageSize);
        }else{
            call = api.discussTopic4Old(pageNum, pageSize);
        }
        BaseReq r = new BaseReq<Page<Talk>>(TalkService.this, taskEvent, param) {
            @Override
            protected void onFinish(BaseResp<Page<Talk>> resp) {
                // The matching slot is cleared even when it no longer holds this request; the
                // mismatch is only logged.
                if(isToday) {
                    BaseReq  r4Today = loadingReq;
                    if (r4Today != this) {
                        Log.w("fkjlog", "TalkService reqs.remove error!");
                    }
                    loadingReq = null;
                }else{
                    BaseReq r4Old = loadingReq4Old;
                    if (r4Old != this) {
                        Log.w("fkjlog", "TalkService reqs.remove error!");
                    }
                    loadingReq4Old = null;
                }
                ASSERTS.isOnMain();
                Page<Talk> newPage = resp.data;
                if (resp.success && newPage != null) {
                    final Page<Talk>  page=isToday? cacheTalks:cacheTalks4Old;
                    if (page.data == null) {
                        page.data = new ArrayList<>();
                    }
                    List<Talk> newTalks = newPage.data;
                    // Page 1 replaces the cached list; any other page is appended after it.
                    if (newPage.pageNum == 1) {
                        page.data.clear();
                    }
                    // Sorts only the new page, newest publishDate first, using the sign of the
                    // long difference rather than casting it to int.
                    Collections.sort(newTalks, new Comparator<Talk>() {
                        @Override
                        public int compare(Talk o1, Talk o2) {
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
                    page.data.addAll(newTalks);
                    // The counters come from the latest response, so they describe the last page
                    // received.
                    page.pageNum = newPage.pageNum;
                    page.totalPages = newPage.totalPages;
                    page.pageSize = newPage.pageSize;
                    page.totalElements = newPage.totalElements;

                    // super.onFinish runs on both branches; a failed or empty response leaves the
                    // cache unchanged.
                    super.onFinish(resp);
                } else {
                    super.onFinish(resp);
                }
            }
        };
        // Registered before doTask starts the call, so the hasReqLoading methods report true from
        // the moment the request exists.
        if(isToday) {
            loadingReq = r;
        }else{
            loadingReq4Old = r;
        }
        r.doTask(call);
        return r;
    }

    public boolean hasReqLoading4Today() {
        return loadingReq != null;
    }

    public boolean hasReqLoading4Old() {
        return loadingReq4Old != null;
    }

    public int getNextPageNum4Today() {
        // One past the last page received: after page 2 of today's list has loaded this returns 3.
        return cacheTalks.pageNum + 1;
    }

    public int getNextPageNum4Old() {
        return cacheTalks4Old.pageNum + 1;
    }

    public boolean hasMore4Today() {
        // No page stored yet means more; a returned pageSize under 20 means done; otherwise more
        // while fewer than totalElements are cached. Example: 40 of 55 cached with pageSize 20
        // returns true.
        if (cacheTalks.pageNum > 0) {
            //分页大小小于上限，说明数据也加载完了
            if (cacheTalks.pageNum > 0 && cacheTalks.pageSize < PAGE_SIZE) {
                return false;
            }
            //数据还没有全部拉到
            if (cacheTalks.data == null || cacheTalks.data.size() < cacheTalks .totalElements) {
                return true;
            }
            ASSERTS.isTrue(cacheTalks.data.size() == cacheTalks.totalElements);
            ASSERTS.isTrue(cacheTalks.totalElements <= cacheTalks.pageNum * PAGE_SIZE);
            ASSERTS.isTrue(cacheTalks.pageNum == cacheTalks.totalPages || (cacheTalks.pageNum == 1 && cacheTalks.totalPages == 0));
            return false;
        }
        return true;
    }
    public boolean hasMore4Old() {
        // Same rules as hasMore4Today, applied to the old-list cache.
        if (cacheTalks4Old.pageNum > 0) {
            //分页大小小于上限，说明数据也加载完了
            if (cacheTalks4Old.pageNum > 0 && cacheTalks4Old.pageSize < PAGE_SIZE) {
                return false;
            }
            //数据还没有全部拉到
            if (cacheTalks4Old.data == null || cacheTalks4Old.data.size() < cacheTalks4Old .totalElements) {
                return true;
            }
            ASSERTS.isTrue(cacheTalks4Old.data.size() == cacheTalks4Old.totalElements);
            ASSERTS.isTrue(cacheTalks4Old.totalElements <= cacheTalks4Old.pageNum * PAGE_SIZE);
            ASSERTS.isTrue(cacheTalks4Old.pageNum == cacheTalks4Old.totalPages || (cacheTalks4Old.pageNum == 1 && cacheTalks4Old.totalPages == 0));
            return false;
        }
        return true;
    }
}

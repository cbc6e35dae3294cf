/*
 * Loads a paged list of demands, publishes new ones and deletes them through the API, collecting
 * list results in cacheDemands. list allows one page request at a time: a request for page 1
 * cancels any pending one, and a request for any other page is refused with null. When a page
 * arrives, page 1 clears the cache; the page's items are then sorted newest first and appended,
 * and the paging fields are copied for getNextPageNum and hasMore. list, its completion and
 * getList assert that they run on the main thread.
 */
package com.zalviren.p.fkj.service;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.zalviren.p.fkj.base.BaseApplication;
import com.zalviren.p.fkj.base.BaseParam;
import com.zalviren.p.fkj.base.BaseReq;
import com.zalviren.p.fkj.base.BaseResp;
import com.zalviren.p.fkj.base.BaseService;
import com.zalviren.p.fkj.base.TaskEvent;
import com.zalviren.p.fkj.bean.Demand;
import com.zalviren.p.fkj.bean.Page;
import com.zalviren.p.fkj.http.ApiAdapter;
import com.zalviren.p.fkj.http.ApiResponse;
import com.zalviren.p.fkj.utils.ASSERTS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;

/**
 * 最新需求
 */
public class DemandService extends BaseService {

    /**
     * Sent as the page size of every list request and compared in hasMore with the page size the
     * server reports.
     */
    private static final int PAGE_SIZE = 20;
    private final ApiAdapter api;
    private BaseReq loadingReq;
    /**
     * Items from all pages received so far, plus the paging fields of the last page received.
     */
    private Page<Demand> cacheDemands = new Page<>();
    public static final String KEY_DEMAND_ID = "demandId";
    public static final String KEY_DEMAND_CONTENT = "content";
    public static final String KEY_DEMAND_PAGE_NUM = "pageNum";

    public DemandService(@NonNull BaseApplication app) {
        super(app);
        api = app.getApiAdapter();
    }

    @Override
    public BaseReq runTask(@NonNull TaskEvent event, BaseParam param) {
        BaseReq req = null;
        switch (event) {
            case DEMAND_LIST:
                req = list(event, param);
                break;
            case PUBLISH_DEMAND:
                req = publish(event, param);
                break;
            case DEL_DEMAND: {
                req = del(event, param);
            }
        }
        return req;
    }

    private BaseReq del(@NonNull TaskEvent event, BaseParam param) {
        BaseReq req;
        // A missing id defaults to -1; any negative id returns null without an API call.
        long demandId = param.getLong(KEY_DEMAND_ID, -1);
        if (demandId < 0) {
            req = null;
        } else {
            Call<ApiResponse<Object>> call = api.delDemand(demandId);
            req = new BaseReq<Object>(this, event, param) {
                @Override
                protected void onFinish(@NonNull BaseResp<Object> resp) {
                    // The cached list is not changed here; the result is only passed on.
                    super.onFinish(resp);
                }
            };
            req.doTask(call);
        }
        return req;
    }

    private BaseReq publish(@NonNull TaskEvent event, BaseParam param) {
        BaseReq req;
        String content = param.getString(KEY_DEMAND_CONTENT);
        // Null or empty content returns null and sends nothing.
        if (TextUtils.isEmpty(content)) {
            req = null;
        } else {
            Call<ApiResponse<Object>> call = api.demand(content);
            req = new BaseReq(this, event, param) {
                @Override
                protected void onFinish(@NonNull BaseResp resp) {
                    super.onFinish(resp);
                }
            };
            req.doTask(call);
        }
        return req;
    }

    @NonNull
    public List<Demand> getList() {
        ASSERTS.isOnMain();
        if (cacheDemands.data == null) {
            cacheDemands.data = new ArrayList<>();
        }
        return cacheDemands.data;
    }

    private BaseReq list(@NonNull TaskEvent event, BaseParam param) {
        int pageNum = param.getInt(KEY_DEMAND_PAGE_NUM);
        int pageSize = PAGE_SIZE;
        ASSERTS.isOnMain();

        if (loadingReq != null) {
            // Only page 1 may take over. For example, refreshing page 1 while page 3 is pending
            // cancels page 3, but asking for page 4 while anything is pending returns null.
            if (pageNum != 1) {
                Log.w("zzh", "DemandService 已经有请求在队列中");
                return null;
            }
            loadingReq.cancel("强制终止，需要加载第一页", null);
            loadingReq = null;
        }

        Call<ApiResponse<Page<Demand>>> apiResponseCall = api.demand(pageNum, pageSize);
        BaseReq req = new BaseReq<Page<Demand>>(this, event, param) {
            @Override
            protected void onFinish(BaseResp<Page<Demand>> resp) {
                // A mismatch between the finishing request and the tracked one is only logged; the
                // field is cleared either way.
                BaseReq remove = loadingReq;
                if (remove != this) {
                    Log.w("zzh", "DemandService reqs.remove error!");
                }
                loadingReq = null;
                ASSERTS.isOnMain();
                final Page<Demand> respPage = resp.data;
                // A failure or a missing page leaves the cache and its paging fields untouched.
                if (!resp.success || respPage == null) {
                    super.onFinish(resp);
                } else {//成功
                    if (cacheDemands.data == null) {
                        cacheDemands.data = new ArrayList<>();
                    }
                    List<Demand> demandData = respPage.data;
                    // Page 1 replaces the cached contents; every other page is appended.
                    if (respPage.pageNum == 1) {
                        cacheDemands.data.clear();
                    }
                    // Only this page's items are sorted; across pages, order follows arrival. The
                    // long difference is mapped to -1, 0 or 1, because casting it to int could
                    // flip its sign. With dates 100 and 300, o2 minus o1 is 200, which returns 1,
                    // so 300 sorts first.
                    Collections.sort(demandData, new Comparator<Demand>() {
                        @Override
                        public int compare(Demand o1, Demand o2) {
                            int res;
                            long lRes = o2.publishDate - o1.publishDate;//倒序
                            if (lRes == 0) {
                                res = 0;
                            } else if (lRes > 0) {
                                res = 1;
                            } else {
                                res = -1;
                            }
                            return res;
                        }
                    });
                    cacheDemands.data.addAll(demandData);

                    // The paging fields always describe the last page received, not the whole
                    // cache.
                    cacheDemands.pageNum = respPage.pageNum;
                    cacheDemands.totalPages = respPage.totalPages;
                    cacheDemands.pageSize = respPage.pageSize;
                    cacheDemands.totalElements = respPage.totalElements;
                    super.onFinish(resp);
                }
            }
        };
        // Recorded before doTask, so a second list call made before this one finishes already sees
        // a pending request.
        loadingReq = req;
        req.doTask(apiResponseCall);
        return req;
    }

    public boolean hasReqLoading() {
        return loadingReq != null;
    }

    /**
     * One past the last page number received.
     */
    public int getNextPageNum() {
        return cacheDemands.pageNum + 1;
    }


    /**
     * Returns true before any page has arrived (pageNum not positive). Afterwards it returns false
     * if the reported page size is below PAGE_SIZE, or if the cached count has reached
     * totalElements, and true otherwise. Example: pageNum 2, pageSize 20, totalElements 55 and 40
     * cached gives true; a pageSize of 15 gives false.
     */
    public boolean hasMore() {
        if (cacheDemands.pageNum > 0) {
            if (cacheDemands.pageNum > 0 && cacheDemands.pageSize < PAGE_SIZE) {
                return false;
            }
            if (cacheDemands.data != null) {
                if (cacheDemands.data.size() >= cacheDemands.totalElements) {
                    // Consistency checks for a complete cache: the count equals the total, the
                    // total fits within pageNum pages (pageNum 3 allows up to 60, so 55 passes),
                    // and the page counters agree that nothing is left.
                    ASSERTS.isTrue(cacheDemands.data.size() == cacheDemands.totalElements);
                    ASSERTS.isTrue(cacheDemands.totalElements <= cacheDemands.pageNum * PAGE_SIZE);
                    boolean hasMore = cacheDemands.pageNum != cacheDemands.totalPages &&
                            (cacheDemands.pageNum != 1 || cacheDemands.totalPages != 0);
                    ASSERTS.isTrue(!hasMore);
                    return false;
                }
            }
            return true;
        }
        return true;
    }
}

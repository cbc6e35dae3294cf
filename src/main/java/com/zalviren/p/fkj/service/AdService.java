/*
 * Fetches the list of banner ads from the API and keeps both the latest fetched list and a copy
 * read from local storage. runTask sends AD_GET_BANNER_LIST to getBannerList, which starts at most
 * one request at a time, using loadingReq as the guard. On success with non-null data, it replaces
 * adBeans and saves the list through LocalDataService before passing the response on. getOldBeans
 * reads the stored list lazily.
 */
package com.zalviren.p.fkj.service;

import com.zalviren.p.fkj.base.BaseApplication;
import com.zalviren.p.fkj.base.BaseParam;
import com.zalviren.p.fkj.base.BaseReq;
import com.zalviren.p.fkj.base.BaseResp;
import com.zalviren.p.fkj.base.BaseService;
import com.zalviren.p.fkj.base.TaskEvent;
import com.zalviren.p.fkj.bean.AdBean;
import com.zalviren.p.fkj.http.ApiAdapter;
import com.zalviren.p.fkj.http.ApiResponse;
import com.zalviren.p.fkj.utils.ASSERTS;

import java.util.List;

import retrofit2.Call;

public class AdService extends BaseService {
    /**
     * List read from local storage on the first getOldBeans call; once non-null it is kept, even
     * after later fetches save newer data.
     */
    private List<AdBean> oldBeans;

    /**
     * Null until a fetch succeeds with data; only the request's onFinish assigns it.
     */
    private List<AdBean> adBeans;
    private ApiAdapter api;
    /**
     * The banner request in flight, or null; while set, getBannerList starts nothing new.
     */
    private BaseReq loadingReq;
    private LocalDataService localDataService;


    public AdService(BaseApplication app) {
        super(app);
        localDataService = getService(LocalDataService.class);
        api = app.getApiAdapter();
    }

    public List<AdBean> getOldBeans() {
        // If storage returns null, the next call reads storage again.
        if (oldBeans == null) {
            oldBeans = localDataService.getAdBeans();
        }
        return oldBeans;
    }

    public boolean hasAdBeans() {
        return adBeans != null && adBeans.size() > 0;
    }

    public List<AdBean> getAdBeans() {
        return adBeans;
    }

    @Override
    public BaseReq runTask(TaskEvent event, BaseParam param) {
        BaseReq req = null;
        switch (event) {
            case AD_GET_BANNER_LIST:
                req = getBannerList(event, param);
                break;
        }
        return req;
    }

    BaseReq getBannerList(TaskEvent event, BaseParam param) {
        BaseReq<List<AdBean>> req;
        // A second call while a fetch is pending returns null rather than queuing, so callers must
        // accept a null request.
        if (loadingReq != null) {
            req = null;
        } else {
            Call<ApiResponse<List<AdBean>>> apiResponseCall = api.getBanners();
            req = new BaseReq<List<AdBean>>(this, event, param) {
                @Override
                public boolean isSuccessCode(int respCode) {
                    // Only a response code of 200 counts as success; any other code takes the
                    // failure path below.
                    return respCode == 200;
                }

                @Override
                protected void onFinish(BaseResp<List<AdBean>> resp) {
                    // Cleared before anything else so a new fetch can start whatever the outcome.
                    loadingReq = null;
                    ASSERTS.isOnMain();
                    if (!resp.success) {
                        super.onFinish(resp);
                    } else {
                        // A successful response with null data leaves the previous adBeans and the
                        // stored copy unchanged.
                        if (resp.data != null) {
                            adBeans = resp.data;
                            localDataService.saveAdBeans(resp.data);
                        }
                        super.onFinish(resp);
                    }
                }
            };
            req.doTask(apiResponseCall);
            loadingReq = req;
        }
        return req;
    }
}

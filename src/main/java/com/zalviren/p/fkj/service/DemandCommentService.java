/*
 * Holds the API adapter, but runTask has no cases, so it returns null for every event and sends no
 * request.
 */
package com.zalviren.p.fkj.service;

import android.support.annotation.NonNull;

import com.zalviren.p.fkj.base.BaseApplication;
import com.zalviren.p.fkj.base.BaseParam;
import com.zalviren.p.fkj.base.BaseReq;
import com.zalviren.p.fkj.base.BaseService;
import com.zalviren.p.fkj.base.TaskEvent;
import com.zalviren.p.fkj.http.ApiAdapter;

public class DemandCommentService extends BaseService {
    private final ApiAdapter api;

    public DemandCommentService(@NonNull BaseApplication app) {
        super(app);
        api = app.getApiAdapter();
    }

    @Override
    public BaseReq runTask(@NonNull TaskEvent event, BaseParam param) {
        BaseReq req = null;
        switch (event) {

        }
        return req;
    }

    /**
     * Returns null and starts no request.
     */
    private BaseReq getComments(@NonNull TaskEvent event, BaseParam param) {
        BaseReq req = null;
        return req;
    }
}

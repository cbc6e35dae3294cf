/*
 * Presenter base that repeats BaseFragment's listener handling outside a fragment. It binds to
 * services from the application cache, receives their results on the main thread and forwards them
 * to handleServiceEvent until destroy() is called. It has no logout or lock redirection. destroy()
 * only stops forwarding; the listeners stay registered until unbindAllService runs.
 */
package com.zalviren.p.fkj.base;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.zalviren.p.fkj.utils.ASSERTS;

import java.util.ArrayList;
import java.util.List;

public class BasePresenter implements TaskListener {
    private List<BaseService> boundServices = new ArrayList<>();
    private List<BaseReq> requests = new ArrayList<>();
    private Context context;
    private BaseApplication baseApplication;
    private boolean destroy;

    public BasePresenter(Context context) {
        this.context = context;
        Context appContext = context.getApplicationContext();
        // If the application is not a BaseApplication, this field stays null and bindService
        // cannot look up services.
        if (appContext instanceof BaseApplication) {
            baseApplication = (BaseApplication) context.getApplicationContext();
        }
        destroy = false;
    }

    protected <T extends BaseService> T bindService(Class<T> clazz) {
        T service = baseApplication.getService(clazz);
        service.addListener(this);
        boundServices.add(service);
        return service;
    }

    protected void unbindAllService() {
        for (BaseService service : boundServices) {
            service.removeListener(this);
        }
        boundServices.clear();
    }


    protected void addRequest(BaseReq request) {
    }


    protected void removeRequest(BaseReq request) {
        if (request != null) {
            requests.remove(request);
        }
    }

    protected void cancelAllRequest(String msg) {
        for (BaseReq req : requests) {
            req.cancel(msg, null);
        }
        requests.clear();
    }

    @Override
    public void onServiceEvent(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        ASSERTS.isOnMain();
        removeRequest(req);
        // After destroy(), results are dropped silently, without the warning that BaseFragment
        // logs.
        if (!destroy) {
            handleServiceEvent(req, taskResp);
        }
    }

    public void handleServiceEvent(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        Log.w("zzh", req.eventType + " not handle resp on " + getClass());
    }


    protected void destroy() {
        destroy = true;
    }
}

/*
 * Fragment base that binds to application services, receives their broadcast request results on
 * the main thread and filters them before subclass code sees them. Results that arrive after the
 * view is destroyed are only logged. Logout and lock codes go to the hosting BaseActivity's logout
 * dialog. Everything else goes to handleServiceEvent, which subclasses override. Bound services
 * are unregistered in onDestroyView.
 */
package com.zalviren.p.fkj.base;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import com.zalviren.p.fkj.utils.ASSERTS;

import java.util.ArrayList;
import java.util.List;

public class BaseFragment extends Fragment implements TaskListener {
    private List<BaseService> boundServices = new ArrayList<>();
    private List<BaseReq> requests = new ArrayList<>();
    private boolean destroy;
    private BaseApplication application;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cached here because bindService needs it, so binding before onAttach would find it null.
        application = (BaseApplication) context.getApplicationContext();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Cleared on each new view, so a fragment whose view is recreated receives events again.
        destroy = false;
    }

    /**
     * Registers this fragment as a listener on the shared service instance, so it is then told of
     * every request that service finishes, not only those started here.
     */
    protected <T extends BaseService> T bindService(Class<T> clazz) {
        T service = application.getService(clazz);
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
        requests.add(request);
    }


    protected void removeRequest(BaseReq request) {
        requests.remove(request);
    }

    protected void cancelAllRequest(String msg) {
        for (BaseReq req : requests) {
            req.cancel(msg, null);
        }
        // Emptied after the loop rather than relying on each cancelled request's callback to
        // remove its own entry.
        requests.clear();
    }

    @Override
    public void onServiceEvent(BaseReq req, BaseResp taskResp) {
        ASSERTS.isOnMain();
        // Removal comes first, so a finished request leaves the list even when its event is then
        // dropped.
        removeRequest(req);
        if (destroy) {
            Log.w("zzh", req.eventType + " lost by destory on" + getClass().getSimpleName());
            return ;
        }
        // TASK_LOGOUT comes from an HTTP 401 with no body in BaseResp.toSvr, and TASK_LOCK is a
        // code the server returns. If the activity is not a BaseActivity, these cases fall through
        // to handleServiceEvent.
        if (taskResp.errorCode == BaseResp.TASK_LOGOUT||taskResp.errorCode== BaseResp.TASK_LOCK) {
            FragmentActivity activity = getActivity();
            if (activity != null && activity instanceof BaseActivity) {
                ((BaseActivity) getActivity()).showLogoutDialog(taskResp.errorCode, taskResp.errorMsg);
                return;
            }
        }
        handleServiceEvent(req, taskResp);
    }

    public void handleServiceEvent(BaseReq req, BaseResp taskResp) {
        Log.w("zzh", req.eventType + " not handle resp on " + getClass());
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbindAllService();
        destroy = true;
    }
}

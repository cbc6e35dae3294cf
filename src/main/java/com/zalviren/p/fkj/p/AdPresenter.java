/*
 * Loads banner ads for an AdView. init binds AdService, shows any current or older list at once,
 * then asks for a fresh list. The reply arrives through handleServiceEvent, which clears the
 * pending flag and shows either the new list or adService.getOldBeans(). isInited stops init from
 * running twice, and isRefresh stops a second request while one is pending. destroy unbinds the
 * services.
 */
package com.zalviren.p.fkj.p;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.zalviren.p.fkj.base.BaseParam;
import com.zalviren.p.fkj.base.BasePresenter;
import com.zalviren.p.fkj.base.BaseReq;
import com.zalviren.p.fkj.base.BaseResp;
import com.zalviren.p.fkj.base.TaskEvent;
import com.zalviren.p.fkj.bean.AdBean;
import com.zalviren.p.fkj.service.AdService;
import com.zalviren.p.fkj.utils.ASSERTS;

import java.util.List;

public class AdPresenter extends BasePresenter{

    private AdService adService;

    private AdView adView;
    private List<AdBean> adBeans;
    private boolean isInited;
    private boolean isRefresh;


    public AdPresenter(Context context,AdView adView) {
        super(context);

        this.adView= adView;
    }


    public void init(){

        // Later calls return here, so the service is bound and the first request sent only once
        // per presenter.
        if(isInited){
            Log.d("zzh", "AdPresenter isInited");
            return;
        }
        isInited = true;

        Log.d("zzh","AdPresenter init()");
        ASSERTS.notNull(adView);

        adService = this.bindService(AdService.class);

        if(adService.hasAdBeans()){
            adBeans = adService.getAdBeans();
        }

        // Falls back to the older list when the current one is missing or empty.
        if(adBeans ==null || adBeans.size()==0) {
            adBeans = adService.getOldBeans();
        }

        if(adBeans != null && adBeans.size()>0) {
            updateView();
        }
            // Runs even when nothing was shown, so an empty view still gets filled once the reply
            // comes back.
            refresh();

    }

    public void refresh(){

        if(!isRefresh){

            BaseReq req = adService.runTask(BaseParam.to(TaskEvent.AD_GET_BANNER_LIST));
            // A null req means no task started, so the flag stays false and a later refresh can
            // try again.
            if(req != null){
                isRefresh = true;
            }
        }
    }

    private void updateView(){
        Log.e("zzh","AdPresenter updateView()");
        ASSERTS.notNull(adBeans);
        adView.update(adBeans);
    }

    @Override
    public void handleServiceEvent(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        super.handleServiceEvent(req, taskResp);

        switch (req.eventType){
            case AD_GET_BANNER_LIST:
                // Cleared before handling, whatever the outcome, so the next refresh can send a
                // request.
                isRefresh = false;
                handleGetBannerResp(req,taskResp);
                break;
        }
    }

    private void handleGetBannerResp(@NonNull BaseReq req, @NonNull BaseResp<List<AdBean>> taskResp) {
        List<AdBean> adBeans = taskResp.data;

        // A failed or empty reply leaves the view showing adService.getOldBeans() instead.
        if(taskResp.success && adBeans != null && adBeans.size()>0){
            this.adBeans = adBeans;
            updateView();
        } else if (this.adBeans != null && this.adBeans.size() != 0) {
            this.adBeans = adService.getOldBeans();
            updateView();
        } else {
            this.adBeans = adService.getOldBeans();
            updateView();
        }
    }

    @Override
    public void destroy() {
        super.destroy();

        unbindAllService();
    }

    public  interface AdView {

        void update(@NonNull List<AdBean> adBean);
    }
}

/*
 * Shows the provinces as a vertical list and opens the city list for the province the user taps.
 * If GroupService already holds a non-empty province list, it fills the adapter at once. Otherwise
 * it starts a LOAD_DISTRICT task and fills the adapter later, when handleServiceEvent reports that
 * the task succeeded. Tapping a row passes that district's id to CityListActivity as the
 * "provinceId" extra.
 */
package com.zalviren.p.fkj.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.adapter.DistrictAdapter;
import com.zalviren.p.fkj.adapter.OnItemClickListener;
import com.zalviren.p.fkj.adapter.SimpleHolder;
import com.zalviren.p.fkj.base.BaseActivity;
import com.zalviren.p.fkj.base.BaseParam;
import com.zalviren.p.fkj.base.BaseReq;
import com.zalviren.p.fkj.base.BaseResp;
import com.zalviren.p.fkj.base.TaskEvent;
import com.zalviren.p.fkj.bean.District;
import com.zalviren.p.fkj.service.GroupService;
import com.zalviren.p.fkj.utils.DeviceUtil;
import com.zalviren.p.fkj.view.LoadingView;
import com.zalviren.p.fkj.view.SimpleItemDecoration;

import java.util.List;

public class ProvinceListActivity extends BaseActivity implements OnItemClickListener<District> {

    private RecyclerView recyclerView;
    private LoadingView loadingView;

    private GroupService groupService;
    private DistrictAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_povince_list);
        recyclerView = findViewById(R.id.province_list_recycler_view);
        loadingView = findViewById(R.id.province_list_load_view);

        // The service must be bound before the list query below, because it both holds the cached
        // provinces and runs the load task.
        groupService = bindService(GroupService.class);
        adapter = new DistrictAdapter();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The divider is 1dp thick in light grey, and the decoration is also asked to show its
        // last line.
        SimpleItemDecoration simpleItemDecoration =
                new SimpleItemDecoration(DeviceUtil.getPixelFromDip(1), 0xffeeeeee);
        simpleItemDecoration.setLastLineShow(true);
        recyclerView.addItemDecoration(simpleItemDecoration);
        recyclerView.setAdapter(adapter);
        adapter.setItemClickListener(this);

        // A null list and an empty list are both treated as "not cached" and trigger a fresh load.
        // Until that load succeeds the adapter stays empty.
        List<District> districtListFromLocal = groupService.getProvinceList();
        if (districtListFromLocal == null || districtListFromLocal.size() == 0) {
            groupService.runTask(BaseParam.to(TaskEvent.LOAD_DISTRICT));
        } else {
            adapter.setData(districtListFromLocal);
        }
    }

    @Override
    public void onItemClick(@ViewType int type, View v, SimpleHolder<District, ?> holder, Object data) {
        switch (type) {
            case TYPE_ITEM:
                // Only District payloads lead anywhere. Other item types fall through the switch
                // and do nothing.
                if (data != null && data instanceof District) {
                    Intent intent = new Intent(this, CityListActivity.class);
                    intent.putExtra("provinceId", ((District) data).id);
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    public void handleServiceEvent(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        // A failed load is ignored and leaves the list as it was. On success the list is read
        // again from groupService, not from taskResp.
        if (req.eventType == TaskEvent.LOAD_DISTRICT && taskResp.success) {
            adapter.setData(groupService.getProvinceList());
        }
    }
}

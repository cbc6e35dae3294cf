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
import com.zalviren.p.fkj.view.SimpleItemDecoration;

import java.util.List;

/**
 * Lists the sub-districts of one city. Every row leads straight to that district's groups.
 */
public class DistrictListActivity extends BaseActivity implements OnItemClickListener<District> {

    public static final String KEY_CITY_ID = "cityId";

    private RecyclerView recyclerView;

    private long cityId;

    private GroupService groupService;

    private DistrictAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_district_list);
        // -1 is the fallback for a missing extra. A negative id finishes the screen before any
        // view or service is set up.
        cityId = getIntent().getLongExtra(KEY_CITY_ID, -1);
        if (cityId < 0) {
            finish();
        } else {
            recyclerView = findViewById(R.id.district_list_recycler_view);
            groupService = bindService(GroupService.class);
            adapter = new DistrictAdapter();

            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
            SimpleItemDecoration decoration = new SimpleItemDecoration(DeviceUtil.getPixelFromDip(1f), 0xffeeeeee);
            decoration.setLastLineShow(true);
            recyclerView.addItemDecoration(decoration);
            recyclerView.setAdapter(adapter);
            // Cached sub-districts are shown at once. A null or empty result starts LOAD_DISTRICT
            // instead.
            List<District> districtList = groupService.getSubDistrictList(cityId);
            if (districtList != null && districtList.size() != 0) {
                adapter.setData(districtList);
            } else {
                groupService.runTask(BaseParam.to(TaskEvent.LOAD_DISTRICT));
            }
            adapter.setItemClickListener(this);

        }
    }

    @Override
    public void onItemClick(@ViewType int type, View v, SimpleHolder<District, ?> holder, Object data) {
        switch (type) {
            case TYPE_ITEM:
                // Unlike the city list, no check for a further sub-level is made here.
                if (data != null && data instanceof District) {
                    Intent i = new Intent(this, GroupListActivity.class);
                    i.putExtra(GroupListActivity.KEY_DISTRICT_ID, ((District) data).id);
                    startActivity(i);
                }
                break;
        }
    }

    @Override
    public void handleServiceEvent(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        if (req.eventType == TaskEvent.LOAD_DISTRICT && taskResp.success) {
            adapter.setData(groupService.getSubDistrictList(cityId));
        }
    }
}

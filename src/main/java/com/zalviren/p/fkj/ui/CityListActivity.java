/*
 * Shows the child districts of one province as a vertical list and sends a tapped entry either to
 * a further district list or straight to a group list. The province id comes from the launching
 * intent. onCreate first uses the list GroupService already holds for that province and starts a
 * LOAD_DISTRICT task only when that list is null or empty. When that task succeeds,
 * handleServiceEvent reads the same province's list from the service again and gives it to the
 * adapter, so the service is the shared store between the request and the screen.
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
import com.zalviren.p.fkj.view.SimpleItemDecoration;

import java.util.List;

public class CityListActivity extends BaseActivity implements OnItemClickListener<District> {

    /**
     * Intent extra key read as a long, so a caller must put a long value; a missing extra falls
     * back to -1 and closes the screen.
     */
    public static final String KEY_PROVINCE_ID = "provinceId";

    private RecyclerView recyclerView;

    private long provinceId;

    private GroupService groupService;

    private DistrictAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_list);
        // The -1 default marks a missing extra. Any negative id finishes the activity without
        // building the list, so every field set in the else branch stays null on that path.
        provinceId = getIntent().getLongExtra(KEY_PROVINCE_ID, -1);
        if (provinceId < 0) {
            finish();
        } else {
            recyclerView = findViewById(R.id.city_list_recycler_view);
            groupService = bindService(GroupService.class);
            adapter = new DistrictAdapter();

            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
            // Row divider one dip thick, in colour 0xffeeeeee, converted to pixels for the current
            // screen density.
            SimpleItemDecoration decoration = new SimpleItemDecoration(DeviceUtil.getPixelFromDip(1f), 0xffeeeeee);
            decoration.setLastLineShow(true);
            recyclerView.addItemDecoration(decoration);
            recyclerView.setAdapter(adapter);
            // A cached list is used as it is. An empty list is treated like a missing one, so a
            // province with no cities starts a load every time this screen opens.
            List<District> cityList = groupService.getSubDistrictList(provinceId);
            if (cityList != null && cityList.size() != 0) {
                adapter.setData(cityList);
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
                if (data != null && data instanceof District) {
                    District district = (District) data;
                    // A city with sub-districts opens the district list, otherwise its groups directly
                    List<District> districtList = groupService.getSubDistrictList(district.id);
                    if (districtList != null && districtList.size() != 0){
                        Intent i = new Intent(this, DistrictListActivity.class);
                        i.putExtra(DistrictListActivity.KEY_CITY_ID, district.id);
                        startActivity(i);
                    } else {
                        Intent i = new Intent(this, GroupListActivity.class);
                        i.putExtra(GroupListActivity.KEY_DISTRICT_ID, district.id);
                        startActivity(i);
                    }
                }
                break;
        }
    }

    @Override
    public void handleServiceEvent(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        if (req.eventType == TaskEvent.LOAD_DISTRICT && taskResp.success) {
            adapter.setData(groupService.getSubDistrictList(provinceId));
        }
    }
}

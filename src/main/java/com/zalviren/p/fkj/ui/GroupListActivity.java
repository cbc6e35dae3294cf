/*
 * Loads the user groups of one district and lists them with pull-to-refresh; tapping a group opens
 * RegActivity with its id. The district id comes from the intent. The first load and every pull
 * send LOAD_GROUP with that id. handleGroupList hides both the loading overlay and the refresh
 * spinner for every answer, then shows the groups on success or the error otherwise.
 */
package com.zalviren.p.fkj.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.adapter.GroupAdapter;
import com.zalviren.p.fkj.adapter.OnItemClickListener;
import com.zalviren.p.fkj.adapter.SimpleHolder;
import com.zalviren.p.fkj.base.BaseActivity;
import com.zalviren.p.fkj.base.BaseParam;
import com.zalviren.p.fkj.base.BaseReq;
import com.zalviren.p.fkj.base.BaseResp;
import com.zalviren.p.fkj.base.TaskEvent;
import com.zalviren.p.fkj.bean.GroupList;
import com.zalviren.p.fkj.bean.UserGroup;
import com.zalviren.p.fkj.service.GroupService;
import com.zalviren.p.fkj.view.LoadingView;

public class GroupListActivity extends BaseActivity {

    /**
     * Long extra key. A missing value gives -1L and closes the screen.
     */
    public static final String KEY_DISTRICT_ID = "districtId";

    private long districtId;

    private GroupService groupService;

    private SwipeRefreshLayout swipeRefreshLayout;

    private RecyclerView recyclerView;

    private LoadingView loadingView;

    private GroupAdapter groupAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_list);
        // A negative id finishes the activity before any view or service field is set, so those
        // fields stay null on that path.
        districtId = getIntent().getLongExtra(KEY_DISTRICT_ID, -1L);
        if (districtId < 0) {
            finish();
        } else {
            groupService = bindService(GroupService.class);
            swipeRefreshLayout = findViewById(R.id.group_list_swipe_refresh_layout);
            recyclerView = findViewById(R.id.group_list_recycler_view);
            loadingView = findViewById(R.id.group_list_load_view);

            groupAdapter = new GroupAdapter();
            groupAdapter.setItemClickListener(new OnItemClickListener<UserGroup>() {
                @Override
                public void onItemClick(@ViewType int type, View v, SimpleHolder<UserGroup, ?> holder, Object data) {
                    // Acts on every click type, passing the group's id under the literal key
                    // "groupId".
                    UserGroup group = (UserGroup) data;
                    Intent i = new Intent(GroupListActivity.this, RegActivity.class);
                    i.putExtra("groupId", group.id);
                    startActivity(i);
                }
            });
            swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                    android.R.color.holo_red_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_green_light);

            // The spinner's end offset is 24 dip converted to pixels, e.g. 48 px at density 2.0.
            swipeRefreshLayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(groupAdapter);
            // A pull reloads the groups, and handleGroupList stops the spinner.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    groupService.runTask(BaseParam.to(TaskEvent.LOAD_GROUP, "districtId", districtId));
                }
            });

            // The overlay appears only for this first load, and only if runTask returned a
            // request; a null return keeps it hidden. Pull refreshes show the swipe spinner
            // instead.
            BaseReq baseReq = groupService.runTask(BaseParam.to(TaskEvent.LOAD_GROUP, "districtId", districtId));
            if (baseReq != null) {
                loadingView.setVisibility(View.VISIBLE);
            } else {
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void handleServiceEvent(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        // The base class handles the event first. Only LOAD_GROUP is then sent to handleGroupList,
        // and other types get the base handling alone.
        super.handleServiceEvent(req, taskResp);
        switch (req.eventType) {
            case LOAD_GROUP:
                handleGroupList(req, taskResp);
                break;
        }
    }

    /**
     * Success needs both the success flag and non-null data, though the inner list given to the
     * adapter may itself be null. On failure the previous list stays on screen and errorMsg is
     * shown in a dialog.
     */
    private void handleGroupList(@NonNull BaseReq req, @NonNull BaseResp<GroupList> taskResp) {
        loadingView.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        if (taskResp.success && taskResp.data != null) {
            groupAdapter.setData(taskResp.data.data);
        } else {
            showDialog(taskResp.errorMsg);
        }
    }
}

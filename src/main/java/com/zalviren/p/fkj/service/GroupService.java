/*
 * Resolves a group id to its province, city and district, and loads the group list and the
 * district list from the server, keeping copies in LocalDataService. runTask dispatches
 * LOAD_GROUP, LOAD_DISTRICT and LOAD_GROUP_INFO to the matching loaders. groupIdToDistrict records
 * the requested group id and reads the stored data, falling back to the bundled asset for
 * districts. If the group or the districts are missing, it starts network loads. Their callbacks
 * save the results and call tryGetDistrictInfo, which sends UPDATE_DISTRICT once both the group
 * and its district are known. The fields districtList, findGroup, groupId and loadDistrictTime are
 * shared between the synchronous path and those callbacks.
 */
package com.zalviren.p.fkj.service;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalviren.p.fkj.base.BaseApplication;
import com.zalviren.p.fkj.base.BaseParam;
import com.zalviren.p.fkj.base.BaseReq;
import com.zalviren.p.fkj.base.BaseResp;
import com.zalviren.p.fkj.base.BaseService;
import com.zalviren.p.fkj.base.TaskEvent;
import com.zalviren.p.fkj.bean.District;
import com.zalviren.p.fkj.bean.GroupInfo;
import com.zalviren.p.fkj.bean.GroupList;
import com.zalviren.p.fkj.bean.UserGroup;
import com.zalviren.p.fkj.http.ApiAdapter;
import com.zalviren.p.fkj.http.ApiResponse;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;

/**
 * 省/市/区/组相关的服务。
 */
public class GroupService extends BaseService {

    /**
     * Param key read by loadUserGroup; a negative district id selects the unfiltered group
     * request.
     */
    public static final String KEY_DISTRICT_ID = "districtId";
    public static final String KEY_GROUP_ID = "groupId";

    /**
     * In-memory district list, refreshed by groupIdToDistrict and by each successful district
     * download.
     */
    private List<District> districtList;
    /**
     * Time in milliseconds of the last successful district save; it stays 0 until then, so the
     * first failed lookup always passes the ten-minute check in tryGetDistrictInfo.
     */
    private long loadDistrictTime;
    private long groupId;//外界指定的，需从这组中获取省市区
    /**
     * Group matching groupId, or null; set both by groupIdToDistrict and by the group-load
     * callback.
     */
    private UserGroup findGroup;

    private final ApiAdapter api;

    public GroupService(@NonNull BaseApplication baseApplication) {
        super(baseApplication);
        api = baseApplication.getApiAdapter();
    }

    @Override
    public BaseReq runTask(@NonNull TaskEvent event, BaseParam param) {

        // Unknown events return null, as does LOAD_GROUP_INFO without a usable group id.
        switch (event) {
            case LOAD_GROUP:
                return loadUserGroup(event, param);
            case LOAD_DISTRICT:
                return loadDistrictInfo(event);
            case LOAD_GROUP_INFO:
                return getGroupInfo(event, param);
            default:
                return null;
        }
    }

    private BaseReq getGroupInfo(@NonNull TaskEvent event, BaseParam param) {
        // -1 is the default when the key is absent, so a missing id and any negative id both skip
        // the request.
        long groupId = param.getLong(KEY_GROUP_ID, -1);
        if (groupId < 0) {
            return null;
        } else {
            Call<ApiResponse<GroupInfo>> respCall = api.groupInfo(groupId);
            BaseReq<GroupInfo> baseReq = new BaseReq<GroupInfo>(this, event, param) {

                @Override
                protected void onFinish(@NonNull BaseResp<GroupInfo> resp) {
                    super.onFinish(resp);
                }

            };
            baseReq.doTask(respCall);
            return baseReq;
        }
    }

    /**
     * 获取组的名称
     */
    public String getGroupName(long groupId) {
        // On a miss this returns null and starts the loads in groupIdToDistrict; once those save
        // the group list, a later call can find the name locally.
        List<UserGroup> list = getLocalDataService().getUserGroupListFromLocal();
        UserGroup group = null;
        if (list != null) {
            group = findGroup(list, groupId);
        }
        if (group != null) {
            //从本地找到法克斯组
            return group.name;
        } else {
            //从网络获取法克斯组
            Log.d("zzh", "1、没找到组");
            groupIdToDistrict(groupId);
            return null;
        }
    }

    /**
     * 根据组信息返回省市区详细信息。
     */
    public District groupIdToDistrict(long groupId) {

        // Stored before any load starts, because the group and district callbacks compare their
        // results against this id.
        this.groupId = groupId;
        districtList = getDistrictListFromLocal();

        List<UserGroup> groupList = getLocalDataService().getUserGroupListFromLocal();
        if (groupList != null) {
            findGroup = findGroup(groupList, groupId);
        }
        // A missing group reloads every group (district id -1), not only the groups of one
        // district.
        if (groupList == null || findGroup == null) {
            Log.d("zzh", "2、加载组");
            loadUserGroup(-1);
        }

        // districtList is null only when neither the preferences nor the asset gave a non-empty,
        // parseable list.
        if (districtList == null) {
            loadDistrictInfo();
        }

        // With both lists present but the district unresolved (for example the group's districtId
        // 3 is absent from the list), the district list is fetched again and null is returned.
        if (districtList != null && findGroup != null) {
            District district = findDistrict(districtList, findGroup);
            if (district != null) {
                return district;
            } else {
                loadDistrictInfo();
            }
        }

        // Null means the data is still loading; the result then arrives as an UPDATE_DISTRICT
        // event from tryGetDistrictInfo.
        return null;
    }

    /**
     * Linear scan that returns the first non-null group with the given id, or null if none
     * matches.
     */
    private static UserGroup findGroup(@NonNull List<UserGroup> groupList, long groupId) {
        UserGroup findGroup = null;
        for (UserGroup userGroup : groupList) {
            if (userGroup != null && userGroup.id == groupId) {
                findGroup = userGroup;
                break;
            }
        }

        if (findGroup != null) {
            return findGroup;
        } else {
            return null;
        }
    }

    /**
     * Three separate full scans by id; parent links are not checked, and a missing province, city
     * or district gives null.
     */
    private District findDistrict(@NonNull List<District> districtList, @NonNull UserGroup group) {

        District province = null;
        for (District district : districtList) {
            if (district != null && district.id == group.provinceId) {
                province = district;
                break;
            }
        }
        if (province == null) {
            return null;
        }

        District city = null;
        for (District district : districtList) {
            if (district != null && district.id == group.cityId) {
                city = district;
                break;
            }
        }
        if (city == null) {
            return null;
        }

        District area = null;
        for (District district : districtList) {
            if (district != null && district.id == group.districtId) {
                area = district;
                break;
            }
        }
        if (area == null) {
            return null;
        }

        // The label is written onto the District object held in the list, e.g. names "P", "C", "D"
        // give info "P-C-D", and it stays on that entry.
        area.info = province.name + "-" + city.name + "-" + area.name;
        return area;
    }

    private BaseReq loadUserGroup(@NonNull TaskEvent event, @NonNull BaseParam param) {
        long districtId = param.getLong(KEY_DISTRICT_ID);
        return loadUserGroup(districtId);
    }

    private BaseReq loadUserGroup(long districtId) {

        Call<ApiResponse<GroupList>> respCall;
        // Negative ids request all groups as one page of up to 10000 entries.
        if (districtId < 0) {
            respCall = api.group(1, 10000);
        } else {
            respCall = api.groupByDistrictId(districtId, 1, 10000);
        }

        // The event is always LOAD_GROUP, even when the call comes from groupIdToDistrict with no
        // param.
        BaseReq<GroupList> baseReq = new BaseReq<GroupList>(this, TaskEvent.LOAD_GROUP) {

            @Override
            public boolean isSuccessCode(int respCode) {
                // Only response code 200 counts as success for this request.
                return respCode == 200;
            }

            @Override
            protected void onFinish(@NonNull BaseResp<GroupList> resp) {

                // The group list sits inside GroupList.data, so either level may be null.
                List<UserGroup> data = resp.data == null ? null : resp.data.data;
                Log.d("zzh", "3、获取组信息成功");

                // Non-empty results run three steps: sort on a worker thread, notify listeners on
                // the UI thread, then save and resolve on the UI thread. Failures and empty lists
                // go straight to the base onFinish.
                if (resp.success && data != null && data.size() > 0) {

                    linkOnWorkThread(new TaskRunnable<List<UserGroup>, List<UserGroup>>("1、加工原始数据") {
                                         @Override
                                         public List<UserGroup> to(List<UserGroup> groupList) {
                                             Log.d("zzh", "4、处理组信息");
                                             return sortAndAddPinyin(groupList);
                                         }
                                     })
                            .linkOnUiThread(new TaskRunnable<List<UserGroup>, List<UserGroup>>("2、更新界面") {
                                                @Override
                                                public List<UserGroup> to(List<UserGroup> userGroups) {
                                                    notifyUI(userGroups);
                                                    return userGroups;
                                                }
                                            }
                            )
                            .linkOnUiThread(new TaskRunnable<List<UserGroup>, Object>("3、数据持久化") {

                                @Override
                                public Object to(List<UserGroup> groupList) {
                                    Log.d("zzh", "5、数据持久化");
                                    // Recomputed against the current groupId, which may have
                                    // changed since the request started.
                                    findGroup = findGroup(groupList, groupId);
                                    saveGroupInfo(groupList);
                                    tryGetDistrictInfo();
                                    return null;
                                }
                            }
                    ).startRun(data);//开始执行
                } else {
                    super.onFinish(resp);
                }

            }

            // super here is BaseReq.onFinish, so the sorted list is reported as a success without
            // re-entering the override above.
            private void notifyUI(@NonNull List<UserGroup> list) {
                GroupList groupList = new GroupList();
                groupList.data = list;
                super.onFinish(BaseResp.toData(groupList));
            }

        };
        baseReq.doTask(respCall);
        return baseReq;
    }

    /**
     * Sorts in place, ascending by getSort(), and returns the same list; a null getSort() on the
     * left-hand element would throw.
     */
    private static List<UserGroup> sortAndAddPinyin(@NonNull List<UserGroup> groupList) {
        Comparator<UserGroup> c = new Comparator<UserGroup>() {
            @Override
            public int compare(UserGroup o1, UserGroup o2) {
                return o1.getSort().compareTo(o2.getSort());
            }
        };
        Collections.sort(groupList, c);
        return groupList;
    }

    private void saveGroupInfo(@NonNull final List<UserGroup> groupList) {
        // Persisting is posted through runOnUiThread rather than done inline.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getLocalDataService().saveGroupInfo(groupList);
            }
        });
    }

    private void tryGetDistrictInfo() {

        Log.d("zzh", "6、tryGetDistrictInfo");

        // The id check drops results for a group other than the one requested last.
        if (findGroup != null && districtList != null && findGroup.id == groupId) {
            District district = findDistrict(districtList, findGroup);
            if (district == null) {
                // Reloads only if the last district save was over 600000 ms (10 min) ago. After a
                // successful reload, loadDistrictTime is now, so the callback's second miss logs
                // instead of looping.
                if (System.currentTimeMillis() - loadDistrictTime > 10 * 60 * 1000) {
                    Log.d("zzh", "7、更新城市信息");
                    loadDistrictInfo();
                } else {
                    Log.d("zzh", "7、不更新城市信息");
                }
            } else {
                Log.d("zzh", "7、通知UI更新");
                // The event carries the group id so receivers can match the district to their
                // group.
                BaseReq<District> req = new BaseReq<>(GroupService.this, TaskEvent.UPDATE_DISTRICT);
                req.put(KEY_GROUP_ID, groupId);
                BaseResp<District> resp = BaseResp.toData(district);
                sendEvent(req, resp);
            }
        }

    }

    /**
     * 获取省列表。
     */
    public List<District> getProvinceList() {
        // Provinces are the entries with parent_id 0; the result is null when there is no district
        // data at all.
        List<District> list = getDistrictListFromLocal();
        List<District> provinceList = null;
        if (list != null) {
            provinceList = new ArrayList<>();
            for (District dis : list) {
                if (dis != null && dis.parent_id == 0) {
                    provinceList.add(dis);
                }
            }
        }
        return provinceList;
    }

    /**
     * 获取某市/省列表。
     */
    public List<District> getSubDistrictList(long parentId) {
        // The district JSON is parsed again on every call, as in getProvinceList.
        List<District> list = getDistrictListFromLocal();
        List<District> subList = null;
        if (list != null) {
            subList = new ArrayList<>();
            for (District dis : list) {
                if (dis != null && dis.parent_id == parentId) {
                    subList.add(dis);
                }
            }
        }
        return subList;
    }

    /**
     * 加载省、市、区文件。如果本地没有从assets里找，都没有返回null。
     */
    public List<District> getDistrictListFromLocal() {

        // The preferences copy wins; the bundled "district" asset is used only when that string is
        // empty.
        String districtJson = getLocalDataService().getDistrict();

        if (TextUtils.isEmpty(districtJson)) {
            // The stream is closed when the block ends, read or not.
            try (InputStream inputStream = baseApplication.getAssets().open("district")) {
                if (inputStream != null) {
                    // Lines are joined with newlines, which Gson accepts as whitespace.
                    districtJson = readMultiTextToSingleLine(inputStream);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        List<District> list = null;
        // Parse errors are printed and leave list null.
        if (!TextUtils.isEmpty(districtJson)) {
            try {
                list = new Gson().fromJson(districtJson, new TypeToken<List<District>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // An empty list is turned into null, so callers only test for null.
        if (list != null && list.size() > 0) {
            return list;
        } else {
            return null;
        }
    }

    private void loadDistrictInfo() {
        loadDistrictInfo(TaskEvent.LOAD_DISTRICT);
    }

    /**
     * The given event is passed through, so runTask's LOAD_DISTRICT and the internal reloads
     * report under the same event.
     */
    private BaseReq loadDistrictInfo(@NonNull TaskEvent event) {

        Call<ApiResponse<List<District>>> respCall = api.district();
        BaseReq<List<District>> baseReq = new BaseReq<List<District>>(this, event) {

            @Override
            protected void onFinish(@NonNull BaseResp<List<District>> resp) {
                List<District> data = resp.data;
                // Failures and empty lists skip saving and the district lookup, but are still
                // passed to listeners below.
                if (resp.success && data != null && data.size() > 0) {
                    saveDistrict(data);
                    tryGetDistrictInfo();
                }
                super.onFinish(resp);
            }

        };
        baseReq.doTask(respCall);
        return baseReq;
    }

    private void saveDistrict(final List<District> districtList) {
        // Stored at once, so listeners of LOAD_DISTRICT read the new list from storage.
        this.districtList = districtList;
        // Read by tryGetDistrictInfo's ten-minute reload throttle.
        this.loadDistrictTime = System.currentTimeMillis();
        getLocalDataService().saveDistrict(districtList);
    }

    /**
     * Appends each line plus "\n", so lines "a" and "b" give "a\nb\n".
     */
    private String readMultiTextToSingleLine(InputStream is) throws Exception {
        StringBuffer sb = new StringBuffer("");
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader reader = new BufferedReader(isr);
        String str;
        while ((str = reader.readLine()) != null) {
            sb.append(str);
            sb.append("\n");
        }
        return sb.toString();
    }


}

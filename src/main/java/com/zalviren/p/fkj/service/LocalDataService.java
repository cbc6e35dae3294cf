/*
 * Stores settings in the private SharedPreferences file "fkj.ini", mirrored in an in-memory map
 * that is filled once at construction. Reads come only from that map. Each write updates the map
 * and commits to the file synchronously. District and group lists are stored as Gson JSON strings.
 * Login data is also copied into RRetrofit's static token and userId fields.
 */
package com.zalviren.p.fkj.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.base.BaseApplication;
import com.zalviren.p.fkj.base.BaseParam;
import com.zalviren.p.fkj.base.BaseReq;
import com.zalviren.p.fkj.base.BaseService;
import com.zalviren.p.fkj.base.TaskEvent;
import com.zalviren.p.fkj.bean.AdBean;
import com.zalviren.p.fkj.bean.District;
import com.zalviren.p.fkj.bean.UserGroup;
import com.zalviren.p.fkj.http.RRetrofit;
import com.zalviren.p.fkj.utils.SafeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 本地数据存取服务。
 */
public class LocalDataService extends BaseService {

    public static final String SP_KEY_USERID = "userId";
    public static final String SP_KEY_PHONE = "phone";
    public static final String SP_KEY_PWD_MD5 = "pwdMd5";
    public static final String SP_KEY_TOKEN = "token";
    public static final String SP_KEY_USER_NAME = "userName";
    public static final String SP_KEY_GROUP_ID = "groupId";
    public static final String SP_KEY_IS_LOGIN = "isLogin";

    public static final String KEY_AD = "ad";

    public static final String SP_KEY_DISTRICT = "district";
    public static final String SP_KEY_USER_GROUP = "userGroup";

    /**
     * One editor is reused for every write, and each put commits at once.
     */
    private SharedPreferences.Editor editor;

    /**
     * Holds values with the types SharedPreferences returns (String, Long, Boolean), which the
     * typed getters rely on.
     */
    private Map<String, Object> cache = new HashMap<>();

    public LocalDataService(@NonNull BaseApplication baseApplication) {
        super(baseApplication);
        SharedPreferences sp = baseApplication.getSharedPreferences("fkj.ini", Context.MODE_PRIVATE);
        editor = sp.edit();
        loadData(sp);
    }

    private void loadData(SharedPreferences sp) {
        Map<String, ?> map = sp.getAll();
        // Snapshot taken once; afterwards only putToCache and removeFromCache change the map.
        cache.putAll(map);
    }

    private <T> T getCache(String key) {
        Object value = cache.get(key);
        // A missing key returns null without calling cast.
        return value == null ? null : SafeUtil.<T>cast(value);
    }

    public void saveDistrict(List<District> districtList) {
        putToCache(SP_KEY_DISTRICT, new Gson().toJson(districtList));
    }

    public String getDistrict() {
        return SafeUtil.cast(cache.get(SP_KEY_DISTRICT));
    }

    public List<UserGroup> getUserGroupListFromLocal() {
        // Reads the JSON written by saveGroupInfo; a missing, empty, unparseable or empty-list
        // value gives null.
        String ugJson = SafeUtil.cast(cache.get(SP_KEY_USER_GROUP));
        List<UserGroup> list = null;
        if (!TextUtils.isEmpty(ugJson)) {
            try {
                list = new Gson().fromJson(ugJson, new TypeToken<List<UserGroup>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (list != null && list.size() > 0) {
            return list;
        } else {
            return null;
        }

    }

    public void saveGroupInfo(@NonNull List<UserGroup> groupList) {
        putToCache(SP_KEY_USER_GROUP, new Gson().toJson(groupList));
    }

    private void putToCache(String key, boolean value) {
        cache.put(key, value);
        // commit() writes synchronously, so every put blocks its caller until the file is written.
        editor.putBoolean(key, value).commit();
    }


    private void putToCache(String key, String value) {
        cache.put(key, value);
        editor.putString(key, value).commit();
    }

    private void putToCache(String key, long value) {
        cache.put(key, value);
        editor.putLong(key, value).commit();
    }

    private Object removeFromCache(String key) {
        editor.remove(key).commit();
        return cache.remove(key);
    }

    private String getFromCache(String key, String defValue) {
        String value = getCache(key);
        return value == null ? defValue : value;
    }

    private long getFromCache(String key, long defValue) {
        // userId is stored through the long overload, so the map holds a Long for this key.
        Long value = getCache(key);
        return value == null ? defValue : value;
    }

    public void initLoginInfo() {
        RRetrofit.token = getFromCache(SP_KEY_TOKEN, "");
        // -1 is the default, and any id that is not positive leaves RRetrofit.userId as an empty
        // string.
        long userId = getFromCache(SP_KEY_USERID, -1);
        if (userId > 0) {
            RRetrofit.userId = "" + userId;
        } else {
            RRetrofit.userId = "";
        }
    }

    public String getPhone4Login(String defValue) {
        return getFromCache(SP_KEY_PHONE, defValue);
    }

    public String getPwdMd54Login(String defValue) {
        return getFromCache(SP_KEY_PWD_MD5, defValue);
    }

    public void clearLoginInfo() {
        removeFromCache(SP_KEY_TOKEN);
        removeFromCache(SP_KEY_USERID);
        // Unlike initLoginInfo, this sets null rather than empty strings; the phone and password
        // hash stay stored.
        RRetrofit.token = null;
        RRetrofit.userId = null;
    }

    public boolean isLogin() {
        Object value = cache.get(SP_KEY_IS_LOGIN);
        // A missing or non-Boolean value counts as logged out.
        return value != null && value instanceof Boolean ? (boolean) value : false;
    }

    public void saveLoginStatus(boolean isLogin) {
        putToCache(SP_KEY_IS_LOGIN, isLogin);
    }

    public void saveLoginInfo(String phone, String pwdMd5, String token, long userId, long groupId) {
        // The RRetrofit fields are set first; groupId is only stored, not copied there.
        RRetrofit.token = token;
        RRetrofit.userId = "" + userId;

        putToCache(SP_KEY_PHONE, phone);
        putToCache(SP_KEY_PWD_MD5, pwdMd5);
        putToCache(SP_KEY_USERID, userId);
        putToCache(SP_KEY_TOKEN, token);
        putToCache(SP_KEY_GROUP_ID, groupId);
    }

    public void saveAccount(String phone, String pwdMd5) {
        putToCache(SP_KEY_PHONE, phone);
        putToCache(SP_KEY_PWD_MD5, pwdMd5);
    }

    public void modPwd(String newPwdMd5) { putToCache(SP_KEY_PWD_MD5, newPwdMd5); }

    /**
     * Handles no events and always returns null.
     */
    @Deprecated
    @Override
    public BaseReq runTask(@NonNull TaskEvent event, BaseParam param) {
        switch (event) {
            default:
                return null;
        }
    }

    public List<AdBean> getAdBeans() {
        List<AdBean> adList = null;

        // adList starts null, so this always returns one ad whose image URI has scheme "res" with
        // the drawable's resource id as its path, and no content link.
        if (adList == null || adList.size() == 0) {
            adList = new ArrayList<>();

            AdBean adBean = new AdBean();
            String imageUri = new Uri.Builder().scheme("res")
                    .path(String.valueOf(R.drawable.home_ad))
                    .build().toString();
            adBean.imageUrl = imageUri;
            adBean.contentUrl = null;
            adList.add(adBean);
        }
        return adList;
    }

    public void saveAdBeans(List<AdBean> adBeans) {
        // Null removes the key; otherwise the list is stored as JSON.
        if (adBeans == null) {
            removeFromCache(KEY_AD);
        } else {
            String json = new Gson().toJson(adBeans);
            putToCache(KEY_AD, json);
        }
    }

}

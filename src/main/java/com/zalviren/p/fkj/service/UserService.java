/*
 * Holds the signed-in user's profile, serves it to other services, and sends profile and password
 * changes to the server. setUserToken creates or refreshes the profile; until it has run, the
 * getters return their defaults and name or avatar changes are not sent. After a successful name
 * or avatar change the profile is updated locally and the new value is passed to CommentService,
 * LoveService and PostService. A successful password change is stored through the local data
 * service.
 */
package com.zalviren.p.fkj.service;

import android.support.annotation.NonNull;
import android.util.Log;

import com.zalviren.p.fkj.base.BaseApplication;
import com.zalviren.p.fkj.base.BaseParam;
import com.zalviren.p.fkj.base.BaseReq;
import com.zalviren.p.fkj.base.BaseResp;
import com.zalviren.p.fkj.base.BaseService;
import com.zalviren.p.fkj.base.TaskEvent;
import com.zalviren.p.fkj.bean.UserInfo;
import com.zalviren.p.fkj.bean.UserToken;
import com.zalviren.p.fkj.http.ApiAdapter;
import com.zalviren.p.fkj.http.ApiResponse;
import com.zalviren.p.fkj.utils.ASSERTS;

import retrofit2.Call;

public class UserService extends BaseService{

    private ApiAdapter api;

    public final static String KEY_MOD_NAME = "name";
    public final static String KEY_MOD_AVATAR = "avatar";

    public final static String PWD = "pwd";
    public final static String NEW_PWD = "newPwd";
    /**
     * Null until setUserToken runs; modName and modAvatar need it because each update resends the
     * other profile fields from it.
     */
    private UserInfo userInfo;

    public UserService(BaseApplication app) {
        super(app);

        this.api = app.getApiAdapter();
    }

    @Override
    public BaseReq runTask(@NonNull TaskEvent taskEvent, @NonNull BaseParam param) {
        // Events other than the three handled ones return null.
        BaseReq res = null;
        switch (taskEvent) {
            case USER_MOD_NAME:
                res = modName(taskEvent, param);
                break;
            case USER_MOD_HEAD:
                res = modAvatar(taskEvent, param);
                break;
            case USER_MOD_PWD:
                res = modPwd(taskEvent, param);
                break;
        }
        return res;
    }

    private BaseReq modName(final TaskEvent taskEvent, final BaseParam param) {
        BaseReq res = null;
        final String name = param.getString(KEY_MOD_NAME);
        // Returns null without a request when no name is given or no profile is loaded.
        if (name != null && userInfo != null) {
           // The server call takes avatar, name and gender together, so the current avatar and
           // gender are resent unchanged.
           Call<ApiResponse<Object>> call = api.userInfo(userInfo.avatar, name, userInfo.gender);
           BaseReq  r =  new BaseReq<Object>(UserService.this, taskEvent, param) {
                @Override
                protected void onFinish(@NonNull BaseResp<Object> resp) {
                    // Local state changes only after the server accepts the change, and before
                    // super.onFinish, so the other services already hold the new name when the
                    // base handling runs.
                    if (resp.success) {
                        userInfo.nickname = name;
                        getService(CommentService.class).updateMyName(userInfo.userId, userInfo.nickname);
                        getService(LoveService.class).updateMyName(userInfo.userId, userInfo.nickname);
                        getService(PostService.class).updateMyName(userInfo.userId, userInfo.nickname);
                    }
                    super.onFinish(resp);
                }
            };
           r.doTask(call);
            res= r;
        }
        return res;
    }

    private BaseReq modAvatar(final TaskEvent taskEvent, final BaseParam param) {
        BaseReq res = null;
        final String avatar = param.getString(KEY_MOD_AVATAR);
        if (avatar != null && userInfo != null) {
            // Same pattern as modName with the avatar as the changed field; on success the profile
            // is updated through updateAvatar and its avatar field is then passed to the other
            // services.
            Call<ApiResponse<Object>> call = api.userInfo(avatar, userInfo.nickname, userInfo.gender);
            BaseReq r = new BaseReq<Object>(UserService.this, taskEvent, param) {
                @Override
                protected void onFinish(@NonNull BaseResp<Object> resp) {
                    if (resp.success) {
                        userInfo.updateAvatar(avatar);
                        getService(CommentService.class).updateMyAvatar(userInfo.userId, userInfo.avatar);
                        getService(LoveService.class).updateMyAvatar(userInfo.userId, userInfo.avatar);
                        getService(PostService.class).updateMyAvatar(userInfo.userId, userInfo.avatar);
                    }
                    super.onFinish(resp);
                }
            };
            r.doTask(call);
            res=r;
        }
        return res;
    }



    /**
     * 修改用户密码
     */
    private BaseReq modPwd(@NonNull TaskEvent taskEvent, @NonNull final BaseParam param) {
        final String pwd = param.getString(PWD);
        final String newPwd = param.getString(NEW_PWD);
        // Both the old and the new password are required; otherwise an error is logged and no
        // request is made.
        if (pwd == null || newPwd == null) {
            Log.e("fkjlog", "UserService modPwd needs pwd and newPwd");
            return null;
        }
        Call<ApiResponse<Object>> call = api.modPwd(pwd, newPwd);
        BaseReq req = new BaseReq<Object>(UserService.this, taskEvent, param) {
            @Override
            protected void onFinish(@NonNull BaseResp<Object> resp) {
                if (resp.success) {
                    // The new password is saved locally only after the server accepts the change.
                    getLocalDataService().modPwd(newPwd);
                }
                super.onFinish(resp);
            }
        };
        req.doTask(call);
        return req;
    }

    protected void setUserToken(UserToken userToken) {
        ASSERTS.isOnMain();
        // Creates the profile on the first call and reuses the same object on later calls.
        if (userInfo == null) {
            userInfo = new UserInfo();
        }
        UserInfo.to(userToken, userInfo);
    }
    public long getSelfId(long def) {
        // Each getter returns its default when no profile is loaded; getSelfName also passes the
        // default to the profile's own getNickname.
        return userInfo != null ? userInfo.userId : def;
    }

    public String getSelfHead(String  def) {
        return userInfo != null ? userInfo.getFullAvatar() : def;
    }
    public long getSelfGroupId(long def) {
        return userInfo != null ?userInfo.groupId: def;
    }
    /**
     * Unlike getSelfHead, which returns getFullAvatar(), this returns the stored avatar field as
     * is; TalkCommentService puts this value on a new local reply.
     */
    public String getSelfHeadShort(String  def) {
        return userInfo != null ? userInfo.avatar : def;
    }
    public String getSelfName(String def) {
        return userInfo != null ? userInfo.getNickname(def) : def;
    }
    public String getSelfPhone(String def) {
        return userInfo != null ? userInfo.phone : def;
    }
    public String getSelfPlace(String def) {
        // Returns the default in every case.
        return def;
    }

}

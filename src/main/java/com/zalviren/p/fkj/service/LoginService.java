/*
 * Turns login-related task events into server calls: password login, registration, password
 * recovery, and the SMS code request that goes with registration and with recovery. runTask picks
 * a builder by event. Each builder reads its inputs from the BaseParam under the KEY_ constants,
 * wraps the Retrofit call in an anonymous BaseReq, starts it with doTask and returns it so the
 * caller can follow it. The onFinish overrides run on the main thread and store the account
 * locally before calling super.onFinish, so anything told of completion already sees the saved
 * state.
 */
package com.zalviren.p.fkj.service;

import android.support.annotation.NonNull;

import com.zalviren.p.fkj.base.BaseApplication;
import com.zalviren.p.fkj.base.BaseParam;
import com.zalviren.p.fkj.base.BaseReq;
import com.zalviren.p.fkj.base.BaseResp;
import com.zalviren.p.fkj.base.BaseService;
import com.zalviren.p.fkj.base.TaskEvent;
import com.zalviren.p.fkj.bean.RegResp;
import com.zalviren.p.fkj.bean.UserToken;
import com.zalviren.p.fkj.dbMgr.ZzhDBInterface;
import com.zalviren.p.fkj.http.Api;
import com.zalviren.p.fkj.http.ApiAdapter;
import com.zalviren.p.fkj.http.ApiResponse;
import com.zalviren.p.fkj.utils.ASSERTS;
import com.zalviren.p.fkj.utils.HexUtil;
import com.zalviren.p.fkj.utils.MD5Util;

import retrofit2.Call;

public class LoginService extends BaseService {

    /**
     * Several keys share one string, such as "phone" and "pwdMd5", so a param filled under the
     * login or SMS key is read the same way by the registration and recovery builders; keep them
     * equal if one changes.
     */
    public static final String KEY_LOGIN_PHONE = "phone";
    public static final String KEY_LOGIN_PWD_MD5 = "pwdMd5";
    public static final String KEY_SMS_PHONE = "phone";
    public static final String KEY_REG_PHONE = "phone";
    public static final String KEY_REG_CODE = "code";
    public static final String KEY_REG_PWD_MD5 = "pwdMd5";
    public static final String KEY_GROUP_ID = "groupId";
    /**
     * Taken once from the application and used for every request this service builds.
     */
    private final ApiAdapter api;

    public LoginService(@NonNull BaseApplication app) {
        super(app);
        this.api = app.getApiAdapter();
    }

    @Override
    public BaseReq runTask(@NonNull TaskEvent event, BaseParam param) {
        // An event not listed here falls through to the final return, so the caller gets null and
        // no request is started.
        switch (event) {
            case LOGIN_LOGIN: {
                return login(event, param);
            }
            case LOGIN_REG_SMS: {
                return getRegSms(event, param);
            }
            case LOGIN_REG: {
                return reg(event, param);
            }
            case LOGIN_FIND_SMS:
                return getFindSms(event, param);
            case LOGIN_FIND:
                return find(event, param);
        }
        return null;
    }

    private BaseReq getFindSms(TaskEvent event, BaseParam param) {
        String phone = param.getString(KEY_SMS_PHONE);
        // The phone number is sent as given; nothing here checks it for null or format.
        final Call<ApiResponse<Object>> call = api.getFindSms(phone);
        // This override makes Api.SMS_CODE_SUCCESS the only code that counts as success for this
        // request, instead of whatever the base class accepts.
        final BaseReq<Object> baseReq = new BaseReq<Object>(this, event, param) {

            @Override
            public boolean isSuccessCode(int code) {
                switch (code) {

                    case Api.SMS_CODE_SUCCESS: {
                        return true;
                    }
                }
                return false;
            }

            @Override
            protected void onFinish(BaseResp<Object> resp) {
                // Asserts that completion runs on the main thread.
                ASSERTS.isOnMain();

                if (!resp.success) {
                    super.onFinish(resp);
                    return;
                }
                super.onFinish(resp);
            }
        };

        baseReq.doTask(call);
        return baseReq;
    }

    private BaseReq getRegSms(TaskEvent event, BaseParam param) {
        String phone = param.getString(KEY_SMS_PHONE);
        final Call<ApiResponse<Object>> call = api.getRegSms(phone);
        final BaseReq<Object> baseReq = new BaseReq<Object>(this, event, param) {

            @Override
            public boolean isSuccessCode(int code) {
                // As for recovery, only Api.SMS_CODE_SUCCESS marks the registration SMS request as
                // successful.
                switch (code) {

                    case Api.SMS_CODE_SUCCESS: {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public String to(@NonNull ApiResponse<Object> body) {
                // to() turns a response body into the message shown to the user; the code for an
                // already registered number gets its own fixed text, and every other code uses the
                // base mapping.
                if (body.code == Api.SMS_CODE_HAS_PHONE) {
                    return "此手机号码已被注册";
                }

                return super.to(body);
            }

            @Override
            protected void onFinish(BaseResp<Object> resp) {
                ASSERTS.isOnMain();

                if (!resp.success) {
                    super.onFinish(resp);
                    return;
                }
                super.onFinish(resp);
            }

        };
        baseReq.doTask(call);
        return baseReq;
    }

    private BaseReq find(TaskEvent event, BaseParam param) {
        final String phone = param.getString(KEY_REG_PHONE);
        final String pwdMd5 = param.getString(KEY_REG_PWD_MD5);
        final String sms = param.getString(KEY_REG_CODE);

        // The argument order here is phone, SMS code, then password hash, which differs from the
        // order the params are read in.
        final Call<ApiResponse<Object>> call = api.find(phone, sms, pwdMd5);
        final BaseReq<Object> baseReq = new BaseReq<Object>(this, event, param) {
            @Override
            protected void onFinish(BaseResp<Object> resp) {
                ASSERTS.isOnMain();
                if (!resp.success) {
                    super.onFinish(resp);
                    return;
                }

                // Stored login info is cleared before the phone and new hash are saved, so the old
                // token is not kept alongside the changed password.
                getLocalDataService().clearLoginInfo();
                getLocalDataService().saveAccount(phone, pwdMd5);
                super.onFinish(resp);
            }

        };
        baseReq.doTask(call);
        return baseReq;
    }

    private BaseReq reg(TaskEvent event, BaseParam param) {

        final String phone = param.getString(KEY_REG_PHONE);
        final String pwdMd5 = param.getString(KEY_REG_PWD_MD5);

        final String sms = param.getString(KEY_REG_CODE);
        // When the param has no KEY_GROUP_ID this is -1; that value is both sent to the server and
        // stored with the login info.
        final long groupId = param.getLong(KEY_GROUP_ID, -1);
        final Call<ApiResponse<RegResp>> call = api.reg(phone, sms, pwdMd5, groupId);
        final BaseReq<RegResp> baseReq = new BaseReq<RegResp>(this, event, param) {

            @Override
            protected void onFinish(BaseResp<RegResp> resp) {
                ASSERTS.isOnMain();
                if (!resp.success) {
                    super.onFinish(resp);
                    return;
                }
                // A success with no data stores nothing, but listeners are still notified through
                // super.onFinish.
                if (resp.success && resp.data != null) {
                    getLocalDataService().saveLoginInfo(phone, pwdMd5, resp.data.token, resp.data.userId, groupId);
                }
                super.onFinish(resp);
            }
        };
        baseReq.doTask(call);
        return baseReq;
    }

    /**
     * A null password comes back as null. Otherwise the MD5 digest is hex encoded, so its 16 bytes
     * become 32 characters; callers put this string under the pwdMd5 keys.
     */
    public static String toMd5(String pwd) {
        if (pwd == null) return pwd;
        return HexUtil.encodeHexStr(MD5Util.md5(pwd));
    }

    private BaseReq login(TaskEvent event, BaseParam param) {

        final String phone = param.getString(KEY_LOGIN_PHONE);
        final String pwdMd5 = param.getString(KEY_LOGIN_PWD_MD5);

        final Call<ApiResponse<UserToken>> call = api.login(phone, pwdMd5);
        final BaseReq<UserToken> baseReq = new BaseReq<UserToken>(this, event, param) {

            @Override
            protected void onFinish(BaseResp<UserToken> resp) {
                ASSERTS.isOnMain();
                if (!resp.success) {
                    super.onFinish(resp);
                    return;
                }

                final UserToken data = resp.data;
                if (resp.success && data != null) {
                    // The user's database is set up first, then login status and info are saved,
                    // and only after that is UserService given the token.
                    ZzhDBInterface.init(resp.data.userId);
                    getLocalDataService().saveLoginStatus(true);
                    getLocalDataService().saveLoginInfo(phone, pwdMd5, data.token, data.userId, data.groupId);
                    UserService userService = getService(UserService.class);
                    userService.setUserToken(resp.data);
                }

                super.onFinish(resp);
            }
        };

        baseReq.doTask(call);
        return baseReq;
    }

}

/*
 * One network request made for a service. It holds the TaskEvent and its BaseParam, receives its
 * Retrofit call through doTask, and acts as that call's callback. Success and failure both become
 * a BaseResp, and onFinish clears the pending call and broadcasts the pair through the owning
 * service to all of its listeners. Subclasses can override isSuccessCode and to, which decide what
 * counts as success and which message is reported.
 */
package com.zalviren.p.fkj.base;

import android.support.annotation.NonNull;

import com.zalviren.p.fkj.http.Api;
import com.zalviren.p.fkj.http.ApiResponse;
import com.zalviren.p.fkj.utils.ASSERTS;
import com.zalviren.p.fkj.utils.SafeUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BaseReq<BodyType> implements Callback<ApiResponse<BodyType>> {
    public final TaskEvent eventType;
    private final BaseParam params;
    private final BaseService baseService;
    private Call call;
    private String cancelMsg;

    public BaseReq(BaseService baseService, TaskEvent eventType) {
        this(baseService, eventType, null);
    }

    public BaseReq(BaseService baseService, TaskEvent eventType, BaseParam params) {
        ASSERTS.notNull(baseService);
        this.baseService = baseService;
        this.eventType = eventType;
        // A null params gets a fresh empty BaseParam for the same event, so put and the getters
        // always have a map to work on.
        if (params == null) {
            this.params = new BaseParam(eventType);
        } else {
            this.params = params;
        }
    }

    public BaseReq put(String key, Object value) {
        params.put(key, value);
        return this;
    }

    public boolean isSuccessCode(int respCode) {
        return Api.NORMAL_CODE_SUCCESS == respCode;
    }

    /**
     * Supplies errorMsg for every response that has a body, whether it succeeded or not.
     */
    public String to(@NonNull ApiResponse<BodyType> body) {
        return body.message;
    }

    public <T> T get(String key) {
        return params == null ? null : SafeUtil.cast(params.get(key));
    }

    public String getString(String key) {
        return (String) get(key);
    }

    public int getInt(String key) {
        return (Integer) get(key);
    }

    public long getLong(String key) {
        return getLong(key, -1);
    }

    public long getLong(String key, long defValue) {
        if (params != null) {
            Long result = (Long) get(key);
            if (result != null) {
                defValue = result;
            }
        }
        return defValue;
    }

    public boolean getBoolean(String key,boolean defValue) {
        if (params != null) {
            Boolean result = (Boolean) get(key);
            if (result != null) {
                defValue = result;
            }
        }
        return defValue;
    }

    public Boolean getBoolean(String key) {
        return (Boolean)get(key);
    }

    /**
     * Only cancels the pending call, whose failure then reaches listeners as TASK_CANCEL with msg.
     * Before doTask or after onFinish there is no call, so this does nothing.
     */
    public void cancel(String msg,Object param) {
        if (call != null) {
            // Stored before cancelling so that onFailure can pass it to BaseResp.toCancel.
            cancelMsg = msg;
            call.cancel();
        }
    }

    public boolean isCancel() {
        // Also true when nothing is pending, that is before doTask or after onFinish has cleared
        // the call.
        return call == null ? true : call.isCanceled();
    }

    @Override
    public void onResponse(Call<ApiResponse<BodyType>> call, Response<ApiResponse<BodyType>> response) {
        ASSERTS.isOnMain();
        onFinish(BaseResp.toSvr(this, response));
    }

    @Override
    public void onFailure(Call<ApiResponse<BodyType>> call, Throwable t) {
        ASSERTS.isOnMain();
        // Cancellation is read from the call itself, so any failure of a cancelled call is
        // reported as TASK_CANCEL rather than as an error.
        onFinish(call.isCanceled() ? BaseResp.toCancel(cancelMsg) : BaseResp.toError(t));
    }

    protected void onFinish(@NonNull BaseResp<BodyType> resp) {
        ASSERTS.isOnMain();
        // Cleared before broadcasting, so listeners that check isCancel or call cancel see the
        // request as finished.
        call = null;
        baseService.sendEvent(this, resp);
    }

    /**
     * Retrofit on Android delivers enqueue callbacks on the main thread, which the assertions in
     * onResponse and onFailure expect.
     */
    public void doTask(Call<ApiResponse<BodyType>> call) {
        if (call == null) {
            throw new IllegalArgumentException("call is null");
        }
        this.call = call;
        call.enqueue(this);
    }
}

/*
 * Outcome of a task, built by one static factory per source: a server reply (toSvr), a thrown
 * error (toError), a cancellation (toCancel), a local code (toLocal) or data produced locally
 * (toData). isLocalError separates results produced on the device from replies read from the
 * server. param carries the raw Response, the Throwable or an object from the caller.
 */
package com.zalviren.p.fkj.base;

import com.zalviren.p.fkj.helper.NetHelper;
import com.zalviren.p.fkj.http.ApiResponse;

import java.net.SocketTimeoutException;

import retrofit2.Response;

public class BaseResp<ResultType> {
    public final boolean success;

    public final int errorCode;

    public final String errorMsg;

    public final ResultType data;
    public final boolean isLocalError;
    /**
     * The task codes sit in a 0x10000000 range, while TASK_LOCK matches a code the server returns
     * in the body, which toSvr copies into errorCode.
     */
    public static final int TASK_SUCCESS = 0x10000000;
    public static final int TASK_CANCEL = 0x10000001;
    public static final int TASK_ERROR = 0x10000002;
    public static final int TASK_LOGOUT = 0x10000003;
    public static final int TASK_LOCK = 20001;
    public Object param;

    private BaseResp(boolean success, boolean isLocalError, int errorCode, String errorMsg, ResultType data) {
        this.success = success;
        this.isLocalError = isLocalError;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.data = data;
    }

    public static BaseResp toLocal(int code, String msg) {
        return new BaseResp(false, true, code, msg, null);
    }

    public static BaseResp toCancel(String cancelMsg) {
        return new BaseResp(false, true, TASK_CANCEL, cancelMsg, null);
    }

    public boolean isSuccessFromSvr() {
        return success;
    }

    public static <ResultType> BaseResp<ResultType> toSvr(BaseReq<ResultType> req, Response<ApiResponse<ResultType>> response) {
        ApiResponse<ResultType> body = response.body();
        // When there is a body, errorCode is the server's code whether or not that code counts as
        // success.
        int errorCode = body == null ? TASK_SUCCESS : body.code;
        String errorMsg;
        boolean success;
        // With no body, HTTP 500 and 401 each get their own handling; any other status gets a
        // generic message, and errorCode stays TASK_SUCCESS even though success is false. Example:
        // a 401 with no body yields errorCode TASK_LOGOUT and a null message, which BaseFragment
        // turns into the logout dialog.
        if (body == null) {
            success = false;
            if (response.raw().code() == 500) {
                errorMsg = "服务器开小差了!";
            } else if (response.raw().code() == 401) {
                errorCode = TASK_LOGOUT;
                errorMsg = null;
            } else {
                errorMsg = "None";
            }
        } else if (req.isSuccessCode(body.code)) {
            success = true;
            errorMsg = req.to(body);
        } else {
            success = false;
            errorMsg = req.to(body);
        }
        BaseResp<ResultType> baseResp = new BaseResp<ResultType>(success, false, errorCode, errorMsg, body == null ? null : body.data);
        baseResp.param = response;
        return baseResp;
    }

    public static BaseResp toError(Throwable t) {
        String errorMsg = "未知异常";
        // Only timeouts get a specific message, chosen by whether NetHelper reports a network;
        // every other throwable keeps the default.
        if (t instanceof SocketTimeoutException) {
            if (NetHelper.isNetworkAvailable()) {
                errorMsg = "网络超时";
            } else {
                errorMsg = "没有网络";
            }
        }
        BaseResp baseResp = new BaseResp(false, true, TASK_ERROR, errorMsg, null);
        baseResp.param = t;
        return baseResp;
    }

    public static <ResultType> BaseResp<ResultType> toData(ResultType resultData) {
        return toData(resultData, null);
    }

    public static <ResultType> BaseResp<ResultType> toData(ResultType resultData, Object param) {
        BaseResp<ResultType> baseResp = new BaseResp<ResultType>(true, false, TASK_SUCCESS, "未知异常", resultData);
        baseResp.param = param;
        return baseResp;
    }

}

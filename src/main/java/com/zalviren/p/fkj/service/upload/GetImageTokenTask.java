/*
 * Retrofit callback for one image's upload-token request. It turns the response into an Attachment
 * or a failure, marks that Attachment as pointing at the local compressed file, and hands exactly
 * one UploadFinishResult to onFinish. The setters must run before the call is enqueued, because
 * filePath, the cancellation and the handler are read only when the response arrives. A stale
 * upload token overrides any response with CANCEL_OLD_TOKEN.
 */
package com.zalviren.p.fkj.service.upload;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.zalviren.p.fkj.bean.Attachment;
import com.zalviren.p.fkj.http.ApiResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

abstract class GetImageTokenTask implements Callback<ApiResponse<Attachment>> {
    /**
     * Batch token given by UploadImageTaskManager; it is checked against the shared UpCancellation
     * when the response lands.
     */
    private final int uploadImageToken;
    private String filePath;
    private Handler handler;
    private UpCancellation cancellation;
    private int tryTime;

    public GetImageTokenTask(int uploadImageToken) {
        this.uploadImageToken = uploadImageToken;
    }


    public void setCancellation(UpCancellation cancellation) {
        this.cancellation = cancellation;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;

    }

    public void setFinishHandler(Handler handler) {
        this.handler = handler;
    }

    public void setTryTime(int time) {
        this.tryTime = time;
    }

    public int getTryTime() {
        return this.tryTime;
    }

    @Override
    public void onResponse(Call<ApiResponse<Attachment>> call, Response<ApiResponse<Attachment>> response) {
        if (response == null) {
            finish(null);
            return;
        }

        ApiResponse<Attachment> apiResponse = response.body();

        if (apiResponse == null) {
            // error responses have no body; report them as a failure
            finish(null);
            return;
        }
        // A body whose data is null still goes to finish(null) and becomes FAILURE.
        Attachment result = apiResponse.data;
        finish(result);
    }

    @Override
    public void onFailure(Call<ApiResponse<Attachment>> call, Throwable t) {
        finish(null);
    }

    private void finish(Attachment result) {
        // This is checked before the result is used, so even a successful response from a
        // superseded batch is reported only as CANCEL_OLD_TOKEN.
        if (cancellation != null && cancellation.isCancelled(uploadImageToken)) {
            finish(UploadFinishResult.CANCEL_OLD_TOKEN, null);
            return;
        }

        if (result != null) {
            // UploadFileToQiNiuTask.setData asserts isLocal and uploads from url, so both have to
            // be set here before the attachment moves on.
            result.isLocal = true;
            result.updateUrl4Path(filePath);
        }

        if (result == null) {
            finish(UploadFinishResult.FAILURE, null);
        } else {
            finish(UploadFinishResult.SUCCESS, result);
        }
    }


    private void finish(@NonNull final UploadFinishResult result, final Attachment attachment) {
        // Copied to a local so the null check and the post see the same handler. Without a
        // handler, onFinish runs on whatever thread Retrofit used to deliver the callback.
        Handler tempHandler = handler;
        if (tempHandler == null) {
            onFinish(result, attachment);
        } else {
            tempHandler.post(new Runnable() {
                @Override
                public void run() {
                    onFinish(result, attachment);
                }
            });
        }

    }

    public abstract void onFinish(@NonNull UploadFinishResult result, Attachment attachment);
}

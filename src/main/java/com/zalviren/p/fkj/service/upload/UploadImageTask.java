/*
 * Drives one image through three stages chained by their onFinish callbacks. PreHandleImageTask
 * compresses the image on a worker thread, GetImageTokenTask requests an upload token for the
 * compressed file through ApiAdapter, and UploadFileToQiNiuTask sends the file to Qiniu. Each
 * stage posts its result to workHandler, and each callback first checks cancellation, then either
 * stops with a result for the listener or starts the next stage. The cancellation, upload manager,
 * work handler and API setters must be called before doTask. doTask, cancel and all callbacks must
 * run on the workHandler thread.
 */
package com.zalviren.p.fkj.service.upload;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.qiniu.android.storage.UploadManager;
import com.zalviren.p.fkj.FkjApplication;
import com.zalviren.p.fkj.bean.Attachment;
import com.zalviren.p.fkj.http.ApiAdapter;
import com.zalviren.p.fkj.http.ApiResponse;

import retrofit2.Call;

public class UploadImageTask {

    /**
     * Batch token from UploadImageTaskManager; it is passed to every stage, so a newer batch marks
     * this one as stale.
     */
    public final int uploadImageToken;
    public final String bigFilePath;
    public final int imgIdx;
    private UpCancellation cancellation;
    private ApiAdapter api;
    // temp value
    private Call<ApiResponse<Attachment>> apiResponseCall;
    //const value
    private UploadManager uploadManager;
    private Handler workHandler;
    private UploadImageTaskFinishListener listener;
    private boolean isCancel;
    private final UploadFileToQiNiuTask uploadFileToQiNiuTask;
    private final GetImageTokenTask getImageTokenTask;
    private final PreHandleImageTask preHandleImageTask;

    public UploadImageTask(String bigFilePath, int imgIdx, int imageToken) {
        this.bigFilePath = bigFilePath;
        this.imgIdx = imgIdx;
        this.uploadImageToken = imageToken;
        // Last stage: every result is forwarded to the listener together with the attachment built
        // by GetImageTokenTask.
        uploadFileToQiNiuTask = new UploadFileToQiNiuTask(imageToken) {
            @Override
            public void onFinish(@NonNull UploadFinishResult result, Attachment attachmentResult) {
                ASSERT_POST_THREAD();

                // An upload aborted by the cancellation signal arrives as FAILURE, so cancellation
                // is checked first to report it as a cancel instead.
                if (isCancel()) {
                    notifyFinishOnCancel();
                    return;
                }

                if (result != UploadFinishResult.SUCCESS) {
                    notifyFinish(result, attachmentResult);
                    return;
                }
                notifyFinish(result, attachmentResult);
            }
        };
        getImageTokenTask = new GetImageTokenTask(uploadImageToken) {
            @Override
            public void onFinish(@NonNull UploadFinishResult result, Attachment attachment) {
                ASSERT_POST_THREAD();

                if (isCancel()) {
                    notifyFinishOnCancel();
                    return;
                }

                if (result != UploadFinishResult.SUCCESS) {
                    notifyFinish(result, null);
                    return;
                }

                // GetImageTokenTask pairs SUCCESS only with a non-null attachment, so this branch
                // is not reached from it; if it were, nothing would be sent to the listener.
                if (attachment == null) {
                    Log.e("UploadImageTask", "GetImageTokenTask.onFinish() is error");
                    return;
                }

                // setData must come before upload, because upload reads the fields that setData
                // copies.
                uploadFileToQiNiuTask.setData(attachment);
                uploadFileToQiNiuTask.upload(uploadManager);
            }
        };

        preHandleImageTask = new PreHandleImageTask(uploadImageToken, imgIdx, bigFilePath) {

            @Override
            public void onFinish(@NonNull UploadFinishResult result, String smallFile) {
                ASSERT_POST_THREAD();

                if (isCancel()) {
                    notifyFinishOnCancel();
                    return;
                }

                if (result != UploadFinishResult.SUCCESS) {
                    notifyFinish(result, null);
                    return;
                }
                if (smallFile == null) {
                    Log.e("UploadImageTask", "PreHandleImageTask.onFinish() is error");
                    return;
                }

                // The path is stored before enqueueing so the response handler can point the
                // attachment at this file.
                getImageTokenTask.setFilePath(smallFile);
                apiResponseCall = api.uploadToken(smallFile);
                apiResponseCall.enqueue(getImageTokenTask);

            }
        };


    }

    /**
     * Called only after isCancel() returned true. The local flag wins, so a task that is both
     * cancelled and superseded reports CANCEL_POWER.
     */
    private void notifyFinishOnCancel() {
        if (isCancel) {
            notifyFinish(UploadFinishResult.CANCEL_POWER, null);
        } else if (cancellation != null && cancellation.isCancelled(uploadImageToken)) {
            notifyFinish(UploadFinishResult.CANCEL_OLD_TOKEN, null);
        } else {
            Log.e("UploadImageTask", "is error run on notifyFinishOnCancel()");
        }
    }

    private void notifyFinish(@NonNull UploadFinishResult result, Attachment attachment) {
        if (listener != null) {
            listener.onFinish(this, result, attachment);
        }
    }

    public boolean isCancel() {
        return isCancel || (cancellation != null && cancellation.isCancelled(uploadImageToken));
    }

    public void setCancellation(UpCancellation cancellation) {
        this.cancellation = cancellation;
        this.uploadFileToQiNiuTask.setUpCancellation(cancellation);
        this.preHandleImageTask.setUpCancellation(cancellation);
        this.getImageTokenTask.setCancellation(cancellation);
    }

    public void setUploadManager(UploadManager manager) {
        this.uploadManager = manager;
    }

    public void setWorkHandler(Handler workHandler) {
        this.workHandler = workHandler;
    }

    /**
     * With no work handler the check is skipped; otherwise any call from a thread other than the
     * handler's looper thread throws AssertionError.
     */
    private void ASSERT_POST_THREAD() {
        Handler handler = this.workHandler;
        if (handler == null) {
            return;
        }

        Looper looper = handler.getLooper();
        if (looper != null && looper.getThread().getId() != Thread.currentThread().getId()) {
            throw new AssertionError("code run on error thread");
        }
    }


    public void setApi(ApiAdapter api) {
        this.api = api;
    }


    /**
     * Flags every stage. The Qiniu signal stops a running put, the pending token call is aborted
     * and reaches onFailure, and a compression not yet started reports CANCEL_POWER. Whichever
     * stage finishes next sees isCancel and reports CANCEL_POWER through notifyFinishOnCancel.
     */
    public void cancel() {
        ASSERT_POST_THREAD();
        this.isCancel = true;
        this.uploadFileToQiNiuTask.cancel();
        if (apiResponseCall != null) {
            apiResponseCall.cancel();
        }
        this.preHandleImageTask.cancel();
    }

    public void doTask(UploadImageTaskFinishListener listener) {
        ASSERT_POST_THREAD();
        this.listener = listener;
        // The handler is copied into all three stages here, so setWorkHandler must be called
        // before doTask for results to be posted to the work thread.
        this.uploadFileToQiNiuTask.setFinishHandler(workHandler);
        this.getImageTokenTask.setFinishHandler(workHandler);
        this.preHandleImageTask.setFinishHandler(workHandler);
        // Only the first stage is started here; each later stage is started from the previous
        // stage's onFinish.
        FkjApplication.getInstance().runOnWorkThread(preHandleImageTask);
    }
}

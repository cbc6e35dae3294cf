/*
 * Wraps one Qiniu UploadManager.put of a prepared local Attachment and maps the SDK's completion
 * to SUCCESS or FAILURE. setData must run before upload, because upload passes the data, key and
 * token copied there. The SDK polls cancellationSignal during the put, so cancel() or a stale
 * batch token stops the transfer. The completion then goes to onFinish, posted to finishHandler
 * when one is set.
 */
package com.zalviren.p.fkj.service.upload;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.zalviren.p.fkj.bean.Attachment;
import com.zalviren.p.fkj.utils.ASSERTS;

import org.json.JSONObject;

public abstract class UploadFileToQiNiuTask {
    /**
     * Reads the attachment field only when the SDK calls complete, so it reports whatever setData
     * stored last.
     */
    UpCompletionHandler handler = new UpCompletionHandler() {
        @Override
        public void complete(String key, ResponseInfo info, JSONObject res) {

            if (info.isOK()) {
                Log.i("qiniu", "Upload Success");
            } else {
                Log.i("qiniu", "Upload Fail");
            }

            Log.i("qiniu", key + ",\r\n " + info + ",\r\n " + res);

            UploadFinishResult result;
            // Every response where isOK() is false becomes FAILURE here, including one stopped by
            // the signal. Callers tell a cancel apart by checking their own cancel state.
            if (info.isOK()) {
                result = UploadFinishResult.SUCCESS;
            } else {
                result = UploadFinishResult.FAILURE;
            }

            final UploadFinishResult finalResult = result;

            Handler tempHandler = finishHandler;
            if (tempHandler == null) {
                onFinish(finalResult, attachment);
            } else {
                tempHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onFinish(finalResult, attachment);
                    }
                });
            }
        }
    };
    private final int uploadImageToken;

    /**
     * Polled by the SDK while uploading; it returns true once cancel() has run or the shared
     * UpCancellation marks uploadImageToken as stale.
     */
    UpCancellationSignal cancellationSignal = new UpCancellationSignal() {
        @Override
        public boolean isCancelled() {
            return isCancelled || upCancellation == null || upCancellation.isCancelled(uploadImageToken);
        }
    };

    /**
     * Declared after cancellationSignal because field initializers run in textual order; placed
     * above it, this would receive null as the signal. The progress handler only logs.
     */
    UploadOptions options = new UploadOptions(null, null, false,
            new UpProgressHandler() {
                @Override
                public void progress(String key, double percent) {
                    Log.i("qiniu", key + ": " + percent);
                }
            }, cancellationSignal);

    private String data;
    private String key;
    private String token;
    /**
     * Volatile because the SDK may read it through cancellationSignal on another thread while
     * cancel() runs on the work thread.
     */
    private volatile boolean isCancelled = false;
    private UpCancellation upCancellation;
    private Handler finishHandler;
    private int tryTime;
    private Attachment attachment;


    public UploadFileToQiNiuTask(int uploadImageToken) {
        this.uploadImageToken = uploadImageToken;
    }

    public void setUpCancellation(UpCancellation cancellation) {
        this.upCancellation = cancellation;
    }

    public void setData(@NonNull Attachment result) {
        // Accepts only attachments prepared by GetImageTokenTask, which sets isLocal and points
        // url at the local file; url then becomes the data passed to put.
        ASSERTS.isTrue(result.isLocal);
        this.attachment = result;

        this.data = result.url;
        this.key = result.key;
        this.token = result.token;
    }

    public void cancel() {
        isCancelled = true;
    }

    public void upload(UploadManager manager) {
        manager.put(data, key, token, handler, options);
    }


    public abstract void onFinish(@NonNull UploadFinishResult result, Attachment attachmentResult);

    public void setFinishHandler(Handler finishHandler) {
        this.finishHandler = finishHandler;
    }

    public void setTryTime(int time) {
        this.tryTime = time;
    }

    public int getTryTime() {
        return this.tryTime;
    }
}

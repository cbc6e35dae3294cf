/*
 * Uploads a list of images for one BaseReq and reports a single combined result to an
 * UploadReqListener. doTask starts one UploadImageTask per path through UploadImageTaskManager and
 * tracks unfinished tasks by source path. The request succeeds once every task has succeeded; the
 * first non-success cancels the remaining tasks and is reported instead. finish notifies at most
 * once, and after release later calls and task callbacks return early.
 */
package com.zalviren.p.fkj.service.upload;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.zalviren.p.fkj.base.BaseReq;
import com.zalviren.p.fkj.bean.Attachment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 这个类只所有在一个线程里，用户负责保护其他的代码以正确的顺序执行
 * state machine
 * 1.constructor
 * 2.doTask  （check state）
 * 3.cancel （check state）
 * 4.notifyUploadFinish （finish） （check state）
 * 5.setListener （check state）
 * 6.release  （check state）  （destroy）
 */
public class UploadReq {

    private final BaseReq baseReq;
    private final Handler workHandler;
    private UploadReqListener listener;
    private boolean isCancel;
    private final List<String> imagePathList;
    /**
     * Keyed by bigFilePath. Each entry is removed when its task reports, so an empty map after a
     * success means every task has succeeded.
     */
    private Map<String, UploadImageTask> uploadImageTasks = new HashMap<>();
    /**
     * Filled in the order tasks finish, which need not match imagePathList.
     */
    private List<Attachment> attachments = new ArrayList<>(10);
    private boolean isValid = true;
    private boolean isRelease;
    private UploadImageTaskFinishListener uploadImageTaskFinishListener = new UploadImageTaskFinishListener() {

        @Override
        public void onFinish(UploadImageTask uploadImageTask, UploadFinishResult result, Attachment attachment) {
            ASSERT_POST_THREAD();
            if (isRelease) {
                Log.w("Upload", "setListener failure");
                return;
            }
            uploadImageTasks.remove(uploadImageTask.bigFilePath);
            // After cancel(), a late success is turned into CANCEL_POWER, so a cancelled request
            // never completes as SUCCESS.
            if (isCancel && result == UploadFinishResult.SUCCESS) {
                result = UploadFinishResult.CANCEL_POWER;
            }

            if (result == UploadFinishResult.SUCCESS) {
                attachments.add(attachment);
                if (uploadImageTasks.isEmpty()) {
                    finish(UploadFinishResult.SUCCESS);
                }
            } else {
                // Stops the remaining tasks; their later reports reach finish again but are
                // dropped by isNotified. Example: with three paths where the second fails, the
                // listener gets FAILURE once and the other two tasks are cancelled.
                cancel();
                finish(result);
            }
        }
    };

    private boolean isNotified = false;

    public UploadReq(@NonNull BaseReq baseReq, @NonNull Handler handler, @NonNull List<String> imagePathList) {
        this.baseReq = baseReq;
        this.workHandler = handler;
        this.imagePathList = imagePathList;
    }

    private void ASSERT_POST_THREAD() {
        Looper looper = workHandler.getLooper();
        if (looper != null && looper.getThread().getId() != Thread.currentThread().getId()) {
            throw new AssertionError("code run on error thread");
        }
    }

    public void cancel() {
        ASSERT_POST_THREAD();
        if (isRelease) {
            Log.w("Upload", "setListener failure");
            return;
        }
        if (isCancel) {
            return;
        }
        isCancel = true;
        for (UploadImageTask imgTask : uploadImageTasks.values()) {
            imgTask.cancel();
        }
    }

    public boolean doTask(UploadImageTaskManager manager) {
        ASSERT_POST_THREAD();

        if (isRelease) {
            Log.w("Upload", "setListener failure");
            return false;
        }

        if (!isValid) {
            //一个请求对象只能执行一次
            return false;
        }

        // newTask also increments the manager's batch token, so tasks of any earlier request on
        // the same manager become stale and report CANCEL_OLD_TOKEN.
        UploadImageTask[] imageTasks = manager.newTask(imagePathList);
        if (imageTasks == null) {
            return false;
        }
        for (UploadImageTask imgTask : imageTasks) {
            uploadImageTasks.put(imgTask.bigFilePath, imgTask);
            imgTask.doTask(uploadImageTaskFinishListener);
        }
        // Cleared only after all tasks have started, so a request can be started at most once.
        isValid = false;
        return true;
    }

    private void finish(@NonNull UploadFinishResult result) {
        ASSERT_POST_THREAD();
        if (isNotified) {
            return;
        }
        isNotified = true;

        // Attachments are passed only with SUCCESS; every other result delivers null.
        List<Attachment> attachments = null;
        if (result == UploadFinishResult.SUCCESS) {
            attachments = this.attachments;
        }
        if (listener != null) {
            listener.notifyUploadFinish(baseReq, result, attachments);
        }
    }

    public void setListener(UploadReqListener reqListener) {
        ASSERT_POST_THREAD();
        if (isRelease) {
            Log.w("Upload", "setListener failure");
            return;
        }
        this.listener = reqListener;
    }


    public void release() {
        ASSERT_POST_THREAD();
        // Clearing the listener and then setting isRelease means no result reaches the caller
        // after release, even from tasks that are still finishing.
        listener = null;
        if (!isCancel) {
            cancel();
        }
        isRelease = true;
    }

    public interface UploadReqListener {
        void notifyUploadFinish(BaseReq baseReq, UploadFinishResult result, List<Attachment> attachments);
    }
}

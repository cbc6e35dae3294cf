/*
 * Creates UploadImageTasks for a batch of image paths; all of them share one API adapter, work
 * handler, Qiniu upload manager and cancellation object. uploadIdx is the current batch token, and
 * a task counts as cancelled when its token differs from it, so newTask or cancelOld invalidates
 * every task created before.
 */
package com.zalviren.p.fkj.service.upload;

import android.os.Handler;

import com.qiniu.android.storage.UploadManager;
import com.zalviren.p.fkj.http.ApiAdapter;
import com.zalviren.p.fkj.http.FileUploadManager;

import java.util.List;

public class UploadImageTaskManager {

    private final ApiAdapter api;
    private final Handler workHandler;
    private final UploadManager uploadManager;

    private UpCancellation cancellation;

    /**
     * Example: the first newTask sets this to 1 and its tasks carry 1; a second newTask sets it to
     * 2, so isCancelled(1) becomes true for the first batch.
     */
    private int uploadIdx = 0;

    {
        // tasks created before the latest newTask()/cancelOld() count as cancelled
        cancellation = new UpCancellation() {
            @Override
            public boolean isCancelled(int uploadToken) {
                return uploadIdx != uploadToken;
            }
        };
    }

    public UploadImageTaskManager(ApiAdapter api, Handler workHandler) {
        this.api = api;
        this.workHandler = workHandler;
        this.uploadManager = FileUploadManager.getQiNiuInstance();
    }


    public void cancelOld() {
        uploadIdx++;
    }

    public UploadImageTask[] newTask(List<String> imagePathList) {
        uploadIdx++;
        UploadImageTask[] imageTasks = new UploadImageTask[imagePathList.size()];

        for (int idx = 0; idx < imagePathList.size(); idx++) {
            String path = imagePathList.get(idx);

            // idx is the position in imagePathList and is passed as imgIdx.
            UploadImageTask task = new UploadImageTask(path, idx, uploadIdx);
            task.setCancellation(cancellation);
            task.setUploadManager(uploadManager);
            task.setWorkHandler(workHandler);
            task.setApi(api);
            imageTasks[idx] = task;
        }
        return imageTasks;
    }
}

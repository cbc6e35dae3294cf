/*
 * Publishes a post in two steps. First, uploadImg hands a list of image paths to a dedicated
 * HandlerThread, where an UploadReq uploads them and reports back the resulting attachments.
 * Second, publishPost sends the post text together with the attachment keys joined by
 * toAttachment. Upload bookkeeping lives in uploadReqMap, and every shown access to it runs on the
 * worker thread under ASSERT_POST_THREAD. Results reach the main thread through runOnMain before
 * sendEvent delivers them.
 */
package com.zalviren.p.fkj.service;

import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;

import com.zalviren.p.fkj.base.BaseApplication;
import com.zalviren.p.fkj.base.BaseParam;
import com.zalviren.p.fkj.base.BaseReq;
import com.zalviren.p.fkj.base.BaseResp;
import com.zalviren.p.fkj.base.BaseService;
import com.zalviren.p.fkj.base.TaskEvent;
import com.zalviren.p.fkj.bean.Attachment;
import com.zalviren.p.fkj.http.ApiAdapter;
import com.zalviren.p.fkj.http.ApiResponse;
import com.zalviren.p.fkj.service.upload.UploadFinishResult;
import com.zalviren.p.fkj.service.upload.UploadImageTaskManager;
import com.zalviren.p.fkj.service.upload.UploadReq;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;

/**
 * 发表动态的时候需要两步
 * 第一步：上传用户的附件
 * 第二步：提交发表动态的请求，把上传到的附件key发布到动态里面去。
 */
public class PublishPostService extends BaseService {
    /**
     * Key for the list of image paths to upload; a missing or empty list starts nothing.
     */
    public static final String KEY_IMG_LIST = "imgList";
    public static final String KEY_POST_CONTENT = "content";
    /**
     * Key for the Attachment list whose keys are sent with the post.
     */
    public static final String KEY_POST_ATTACHMENT_LIST = "attachmentList";
    private ApiAdapter api;
    private UploadImageTaskManager uploadImageTaskManager;
    private HandlerThread workThread;
    private Handler workHandler;
    /**
     * Uploads still running, keyed by the BaseReq handed back to the caller. An entry leaves when
     * its upload reports that it has finished, or on releaseUploadReq.
     */
    private Map<BaseReq, UploadReq> uploadReqMap = new HashMap<>();
    private UploadReq.UploadReqListener uploadReqListener = new UploadReq.UploadReqListener() {
        @Override
        public void notifyUploadFinish(final BaseReq req, final UploadFinishResult uploadFinishResult, final List<Attachment> attachments) {
            ASSERT_POST_THREAD();
            uploadReqMap.remove(req);

            baseApplication.runOnMain(new Runnable() {
                @Override
                public void run() {
                    sendEvent(req, BaseResp.toData(attachments, uploadFinishResult));
                }
            });

        }
    };

    /**
     * Compares thread ids and throws AssertionError when the caller is not on the worker thread.
     */
    private void ASSERT_POST_THREAD() {
        if (workThread.getId() != Thread.currentThread().getId()) {
            throw new AssertionError("code run on error thread");
        }
    }

    public PublishPostService(@NonNull BaseApplication baseApplication) {
        super(baseApplication);
        this.api = baseApplication.getApiAdapter();
        // The thread is started before getLooper is called, because HandlerThread.getLooper
        // returns null for a thread that has not been started.
        workThread = new HandlerThread("图片上传工作线程");
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
        uploadImageTaskManager = new UploadImageTaskManager(api, workHandler);
    }

    @Override
    public BaseReq runTask(@NonNull TaskEvent taskType, BaseParam otherParam) {
        BaseReq req = null;
        switch (taskType) {

            case UPLOAD_IMG:
                req = uploadImg(taskType, otherParam);
                break;
            case PUBLISH_POST:
                req = publishPost(taskType, otherParam);
                break;
        }

        return req;
    }

    /**
     * Returns the request at once and posts the upload to the worker thread, so the caller holds a
     * handle before any upload begins.
     */
    private BaseReq uploadImg(@NonNull final TaskEvent taskType, BaseParam otherParam) {

        final List<String> imgList = otherParam.getList(KEY_IMG_LIST);
        if (imgList == null || imgList.size() == 0) {
            return null;
        } else {
            final BaseReq req = new BaseReq<>(this, taskType, otherParam);
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    publishImgPost(req, imgList);
                }
            });
            return req;
        }
    }

    private void publishImgPost(@NonNull BaseReq req, @NonNull List<String> imgList) {
        ASSERT_POST_THREAD();
        //每次只有一个上传任务
        uploadImageTaskManager.cancelOld();


        // The upload shares the worker handler and reports to uploadReqListener. It is put in the
        // map before doTask, so the listener finds an entry to remove.
        UploadReq uploadReq = new UploadReq(req, workHandler, imgList);
        uploadReq.setListener(uploadReqListener);
        uploadReqMap.put(req, uploadReq);
        uploadReq.doTask(uploadImageTaskManager);
    }

    /**
     * Releases every pending upload and empties the map, on the worker thread like all other map
     * accesses.
     */
    private void releaseUploadReq() {
        ASSERT_POST_THREAD();
        Collection<UploadReq> values = uploadReqMap.values();
        for (UploadReq uploadReq : values) {
            uploadReq.release();
        }

        uploadReqMap.clear();
    }

    private BaseReq publishPost(@NonNull TaskEvent taskType, BaseParam otherParam) {
        String content = otherParam.getString(KEY_POST_CONTENT);
        List<Attachment> attachmentList = otherParam.getList(KEY_POST_ATTACHMENT_LIST);
        // A post needs text or at least one attachment; otherwise no request is started and null
        // is returned.
        if (content != null || (attachmentList != null && attachmentList.size() != 0)) {
        } else {
            return null;
        }
        String attachmentKeyStr = toAttachment(attachmentList);

        Call<ApiResponse<Long>> call = api.publishPost(content, attachmentKeyStr);
        BaseReq<Long> req = new BaseReq<>(this, taskType, otherParam);
        req.doTask(call);
        return req;
    }

    /**
     * Joins attachment keys with commas and drops the trailing one: keys a and b give "a,b". A
     * null or empty list gives null, which publishPost passes on as the attachment value.
     */
    public static String toAttachment(List<Attachment> attachmentList) {
        String attachmentKeyStr = null;
        if (attachmentList != null && attachmentList.size() != 0) {
            StringBuilder sb = new StringBuilder();
            for (Attachment attachment : attachmentList) {
                sb.append(attachment.key).append(",");
            }
            sb.deleteCharAt(sb.length() - 1);
            attachmentKeyStr = sb.toString();
        }
        return attachmentKeyStr;
    }


}

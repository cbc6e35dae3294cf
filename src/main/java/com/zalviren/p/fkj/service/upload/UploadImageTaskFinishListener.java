/*
 * Receives the single result of one UploadImageTask, with the task itself and the attachment it
 * produced, if any.
 */
package com.zalviren.p.fkj.service.upload;

import android.support.annotation.NonNull;

import com.zalviren.p.fkj.bean.Attachment;

public interface UploadImageTaskFinishListener {

    void onFinish(@NonNull UploadImageTask imageTask, @NonNull UploadFinishResult result, Attachment attachment);

}

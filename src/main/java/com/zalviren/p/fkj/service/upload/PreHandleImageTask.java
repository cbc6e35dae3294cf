/*
 * Runnable that compresses one source image into a smaller file on a worker thread and reports the
 * new file's path through onFinish. Cancellation is checked only once, before compression starts:
 * a local cancel() gives CANCEL_POWER and a stale batch token gives CANCEL_OLD_TOKEN. Once
 * compression begins, the task always reports SUCCESS with the target path.
 */
package com.zalviren.p.fkj.service.upload;

import android.graphics.Bitmap;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.zalviren.p.fkj.utils.HexUtil;
import com.zalviren.p.fkj.utils.ImageUtil;
import com.zalviren.p.fkj.utils.MD5Util;
import com.zalviren.p.fkj.utils.PathUtil;

public abstract class PreHandleImageTask implements Runnable {

    private final int uploadImageToken;
    private final String bigFilePath;
    private final int imgIdx;
    /**
     * Volatile because cancel() is called on the work-handler thread while run() executes on a
     * worker thread.
     */
    private volatile boolean isCancelled = false;
    private UpCancellation upCancellation;
    private Handler handler;
    private int tryTime;
    private static final String imagePathHead = "xx";

    public PreHandleImageTask(int uploadImageToken, int imgIdx, String bigFilePath) {
        this.uploadImageToken = uploadImageToken;
        this.imgIdx = imgIdx;
        this.bigFilePath = bigFilePath;
    }

    public void setUpCancellation(UpCancellation upCancellation) {
        this.upCancellation = upCancellation;
    }

    public void setFinishHandler(Handler handler) {
        this.handler = handler;
    }

    public void cancel() {
        isCancelled = true;
    }

    @Override
    public void run() {
        // The local flag is tested before the shared token, so an explicit cancel reports
        // CANCEL_POWER even when the batch is also stale.
        if (isCancelled) {
            finish(UploadFinishResult.CANCEL_POWER, null);
            return;
        }

        UpCancellation cancellation = this.upCancellation;
        if (cancellation != null && cancellation.isCancelled(uploadImageToken)) {
            finish(UploadFinishResult.CANCEL_OLD_TOKEN, null);
            return;
        }

        Log.d("zzh", "compressImage idx:" + imgIdx);
        // The target name is the hex MD5 of the source path, so the same source path always maps
        // to the same compressed file.
        String targetSmallFile = PathUtil.postImgFile(imagePathHead, HexUtil.encodeHexStr(MD5Util.md5(bigFilePath)));

        //1.5M
        Bitmap bitmap = ImageUtil.compressImage(bigFilePath, targetSmallFile, true, 1572864L);

        // free memory
        if (bitmap != null && !bitmap.isRecycled()) {
            // Only the written file is used afterwards, so the returned bitmap is recycled at
            // once.
            bitmap.recycle();
        }

        // The return value of compressImage is not checked; the computed target path is reported
        // as it stands.
        finish(UploadFinishResult.SUCCESS, targetSmallFile);

    }

    private void finish(@NonNull final UploadFinishResult result, final String smallFile) {
        // Posting to the handler moves onFinish onto the work thread; with no handler, onFinish
        // runs on the thread executing run().
        Handler tempHandler = this.handler;
        if (tempHandler != null) {
            tempHandler.post(new Runnable() {
                @Override
                public void run() {
                    onFinish(result, smallFile);
                }
            });
        } else {
            onFinish(result, smallFile);
        }

    }

    public abstract void onFinish(@NonNull UploadFinishResult result, String smallFile);

    public void setTryTime(int time) {
        this.tryTime = time;
    }

    public int getTryTime() {
        return this.tryTime;
    }
}

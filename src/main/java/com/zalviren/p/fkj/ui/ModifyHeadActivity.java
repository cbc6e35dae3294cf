/*
 * Drives a chain of two requests. A picked gallery image is copied to a temp file and uploaded by
 * PublishPostService, and the first returned attachment key is sent to UserService as the new
 * avatar. Both services answer through handleServiceEvent, where the upload answer is matched
 * against uploadReq. loadingView stays visible from the upload until the final answer or a
 * failure, and success closes the screen.
 */
package com.zalviren.p.fkj.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.base.BaseActivity;
import com.zalviren.p.fkj.base.BaseParam;
import com.zalviren.p.fkj.base.BaseReq;
import com.zalviren.p.fkj.base.BaseResp;
import com.zalviren.p.fkj.base.TaskEvent;
import com.zalviren.p.fkj.bean.Attachment;
import com.zalviren.p.fkj.service.PublishPostService;
import com.zalviren.p.fkj.service.UserService;
import com.zalviren.p.fkj.utils.PathUtil;
import com.zalviren.p.fkj.view.LoadingView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen for changing the avatar. The picked image is copied to a local file, uploaded like a post
 * image, and its key is then set as the avatar with USER_MOD_HEAD. MainActivity hears that event
 * too and shows the new head.
 */
public class ModifyHeadActivity extends BaseActivity {
    private static final int REQ_PICK = 1;

    private UserService userService;
    private PublishPostService publishPostService;
    private SimpleDraweeView headView;
    private LoadingView loadingView;
    /**
     * The upload started here, so that uploads of other screens are not taken for it.
     */
    private BaseReq uploadReq;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_head);
        // Both services are bound before any task runs, and their results come back through
        // handleServiceEvent.
        userService = bindService(UserService.class);
        publishPostService = bindService(PublishPostService.class);

        headView = findViewById(R.id.mod_head_img);
        headView.setImageURI(userService.getSelfHead(""));
        loadingView = findViewById(R.id.mod_head_loading);
        // Hidden until an upload is actually under way.
        loadingView.setVisibility(View.GONE);

        findViewById(R.id.mod_head_choose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_PICK on the images URI has the gallery return a single content URI in the
                // result data.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, REQ_PICK);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel, another request code, or a result without a URI leaves the screen unchanged.
        if (requestCode != REQ_PICK || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        String path = copyToTempFile(data);
        if (path == null) {
            showDialog("读取图片失败");
            return;
        }
        List<String> imgList = new ArrayList<>();
        imgList.add(path);
        uploadReq = publishPostService.runTask(BaseParam.to(TaskEvent.UPLOAD_IMG, PublishPostService.KEY_IMG_LIST, imgList));
        // If runTask gives back null, no overlay is shown and nothing more happens for this pick.
        if (uploadReq != null) {
            loadingView.setMsg("上传头像中……");
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The upload works on file paths, so the picked content is copied to a head temp file. Returns
     * null when it cannot be read or written.
     */
    private String copyToTempFile(Intent data) {
        // With no temp path there is nowhere to write, so the caller reports this case as a read
        // failure.
        String path = PathUtil.userTempFile();
        if (path == null) {
            return null;
        }
        // try-with-resources closes both streams even when the copy fails partway.
        try (InputStream in = getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(path)) {
            // Copies in 8 KB chunks so that large images are never held whole in memory.
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return path;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void handleServiceEvent(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        super.handleServiceEvent(req, taskResp);
        switch (req.eventType) {
            case UPLOAD_IMG:
                if (req == uploadReq) {
                    handleUploadImage(req, taskResp);
                }
                break;
            case USER_MOD_HEAD:
                handleModHead(req, taskResp);
                break;
        }
    }

    private void handleUploadImage(@NonNull BaseReq req, @NonNull BaseResp<List<Attachment>> taskResp) {
        // Cleared first, so a repeated event for the same request no longer matches and is not
        // handled twice.
        uploadReq = null;
        List<Attachment> data = taskResp.data;
        // Only the first attachment is used; a null or empty list counts as a failed upload.
        if (data != null && data.size() > 0) {
            loadingView.setMsg("正在修改……");
            // The overlay stays up with a new message until handleModHead hides it.
            BaseReq modReq = userService.runTask(BaseParam.to(TaskEvent.USER_MOD_HEAD, UserService.KEY_MOD_AVATAR, data.get(0).key));
            if (modReq == null) {
                loadingView.setVisibility(View.GONE);
                showDialog("未知异常，修改失败");
            }
        } else {
            loadingView.setVisibility(View.GONE);
            showDialog("上传图片失败");
        }
    }

    private void handleModHead(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        // Hidden on both outcomes. On failure the server's errorMsg is shown, and the user can
        // pick again.
        loadingView.setVisibility(View.GONE);
        if (taskResp.success) {
            Toast.makeText(this, "头像修改成功", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            showDialog(taskResp.errorMsg);
        }
    }
}

/*
 * Composes a text post with up to four attached images and publishes it through
 * PublishPostService. Image paths arrive in the IMG_FILES extra, both at creation and through
 * onNewIntent, and replace p.imageList. Each time that list changes, the thumbnail row in
 * mFabuCenter is rebuilt from it, reusing cell views from a pool. When images exist, publishing
 * takes two steps: an UPLOAD_IMG task runs first and its returned attachments feed a PUBLISH_POST
 * task; without images, PUBLISH_POST runs at once. Service replies come back through
 * handleServiceEvent, which routes each event type to its handler.
 */
package com.zalviren.p.fkj.ui;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.base.BaseActivity;
import com.zalviren.p.fkj.base.BaseApplication;
import com.zalviren.p.fkj.base.BaseParam;
import com.zalviren.p.fkj.base.BaseReq;
import com.zalviren.p.fkj.base.BaseResp;
import com.zalviren.p.fkj.base.TaskEvent;
import com.zalviren.p.fkj.bean.Attachment;
import com.zalviren.p.fkj.photopicker.PhotoPickerActivity;
import com.zalviren.p.fkj.photopicker.PreviewActivity;
import com.zalviren.p.fkj.service.PublishPostService;
import com.zalviren.p.fkj.utils.DeviceUtil;
import com.zalviren.p.fkj.view.LoadingView;
import com.zalviren.p.fkj.view.TitleView;

import java.util.ArrayList;
import java.util.List;

public class NewPostActivity extends BaseActivity {
    public static final String IMG_FILES = "imgFiles";
    public static final int TYPE_IMG = 3;
    public static final String POST_TYPE = "postType";

    /**
     * The limit applies to the trimmed text, so "  ab  " (length 2 after trimming) is refused
     * while "abc" passes.
     */
    private static final int CONTENT_MIN_LENGTH = 3;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQ_PERMISSION = 100;

    private LinearLayout mFabuCenter;

    private TitleView titleView;
    private EditText contentView;
    private LoadingView loadingView;

    /**
     * Side of each square image cell in pixels, computed once in onCreate and applied by
     * updateLayoutParams; middleMarginPx is the left gap before every cell except the first.
     */
    private int mColumnWidth;
    private int middleMarginPx;

    private PublishPostService publishPostService;

    /**
     * Holds the mutable state shared by the listeners: the selected image paths and the pool of
     * detached cell holders.
     */
    private Private p = new Private();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_post);
        myStatusBar(this);
        titleView = findViewById(R.id.new_post_title_bar);
        mFabuCenter = findViewById(R.id.news_post_img_frame);
        loadingView = findViewById(R.id.new_post_loading);
        contentView = findViewById(R.id.news_post_content);
        titleView.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = contentView.getText().toString().trim();
                // Only the length check uses the trimmed text; the text actually sent with
                // PUBLISH_POST is the untrimmed field content.
                if (content.length() < CONTENT_MIN_LENGTH) {
                    Toast.makeText(NewPostActivity.this, "内容过少，至少3个字", Toast.LENGTH_SHORT).show();
                    return;
                }
                hideKeyboard();
                // With images, the upload comes first and publishing continues in
                // handleUploadImage once attachments return; the loading view stays up across both
                // tasks.
                if (p.imageList != null && p.imageList.size() > 0) {
                    showLoading("上传图片中……");
                    publishPostService.runTask(BaseParam.to(TaskEvent.UPLOAD_IMG, "imgList",
                            p.imageList));
                } else {
                    showLoading("开始发布……");
                    publishPostService.runTask(
                            BaseParam.to(TaskEvent.PUBLISH_POST, "content", contentView.getText().toString()));
                }
            }
        });
        float stdPad = getResources().getDimension(R.dimen.left_right_padding);
        float centerPad = 10f;
        float maxDel = 14f;
        int delWidthPx = DeviceUtil.getPixelFromDip(maxDel);
        middleMarginPx = DeviceUtil.getPixelFromDip(centerPad);
        // Four cells plus three gaps fill the padded width, and delWidthPx (from 14 dip) is added
        // back before dividing; e.g. screenWidth 1080, stdPad 45, middleMarginPx 30, delWidthPx 42
        // gives (1080 - 90 - 90 + 42) / 4 = 235.5, truncated to 235.
        mColumnWidth = (int) ((BaseApplication.screenWidth - 2 * stdPad - 3 * middleMarginPx + delWidthPx) / 4f);

        // Must run after mColumnWidth and middleMarginPx are set, because building the cells reads
        // both.
        initImg(getIntent());

        publishPostService = bindService(PublishPostService.class);
    }

    private void showLoading(String msg) {
        loadingView.setVisibility(View.VISIBLE);
        // A null message keeps whatever text the loading view already shows.
        if (msg != null) {
            loadingView.setMsg(msg);
        }
    }

    private void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void handleServiceEvent(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        super.handleServiceEvent(req, taskResp);
        // Events other than UPLOAD_IMG and PUBLISH_POST get only the base handling above.
        switch (req.eventType) {
            case UPLOAD_IMG:
                handleUploadImage(req, taskResp);
                break;
            case PUBLISH_POST:
                handlePublishPost(req, taskResp);
                break;
        }
    }

    private void handlePublishPost(@NonNull BaseReq req, @NonNull BaseResp<Object> taskResp) {
        hideLoading();
        // Only a server-confirmed success closes the screen with RESULT_OK; otherwise the loading
        // view is hidden and the draft stays open for another try.
        if (taskResp.isSuccessFromSvr()) {
            setResult(Activity.RESULT_OK);
            Toast.makeText(this, "发送成功", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void handleUploadImage(@NonNull BaseReq req, @NonNull BaseResp<List<Attachment>> taskResp) {
        List<Attachment> data = taskResp.data;
        // A null or empty attachment list counts as an upload failure, so the post is never
        // published without its images.
        if (data != null && data.size() > 0) {
            showLoading("开始发布……");
            publishPostService.runTask(BaseParam.to(TaskEvent.PUBLISH_POST, "content",
                    contentView.getText().toString(), "attachmentList", data));
        } else {
            hideLoading();
            showDialog("上传图片失败");
        }
    }


    private void initData(Intent intent) {
        initImg(intent);
    }

    private void initImg(Intent intent) {
        // A missing extra leaves the current list untouched, while a present one replaces it
        // entirely, so the sender must pass the full selection rather than additions; the row is
        // redrawn in both cases.
        ArrayList<String> images = intent.getStringArrayListExtra(IMG_FILES);
        if (images != null) {
            p.imageList.clear();
            p.imageList.addAll(images);
        }
        updateImageView();
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initData(intent);
    }

    /**
     * Rebuilds the whole row instead of patching it: all cells go back to the pool first, then
     * reAddView draws them again from p.imageList.
     */
    private void updateImageView() {
        takeBackView();
        reAddView();
    }

    private void takeBackView() {
        // Removes index 0 on each pass until the row is empty; every child must be a
        // RelativeLayout carrying its holder under item_key_holder, which holds because only cells
        // from getOneHolder are added to mFabuCenter.
        while (mFabuCenter.getChildCount() > 0) {
            RelativeLayout child = (RelativeLayout) mFabuCenter.getChildAt(0);
            mFabuCenter.removeView(child);
            ViewHolder viewHolder = (ViewHolder) child.getTag(R.id.item_key_holder);
            p.viewHolders.add(viewHolder);
        }
    }

    private ViewHolder getOneHolder() {
        ViewHolder holder;
        // Pooled holders are reused first-in first-out; a new cell is inflated only when the pool
        // is empty.
        if (p.viewHolders.size() > 0) {
            holder = p.viewHolders.remove(0);
        } else {
            RelativeLayout v = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.item_new_post_img, null);
            holder = new ViewHolder();
            holder.frameView = v;
            holder.delView = v.findViewById(R.id.item_new_post_del);
            holder.imgView = v.findViewById(R.id.item_new_post_img);
            // The holder is tagged on all three views so each click listener can recover it from
            // whichever view was tapped.
            holder.frameView.setTag(R.id.item_key_holder, holder);
            holder.delView.setTag(R.id.item_key_holder, holder);
            holder.imgView.setTag(R.id.item_key_holder, holder);
        }
        return holder;
    }

    private void updateLayoutParams(@NonNull ViewHolder holder, int i) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.frameView.getLayoutParams();
        // A freshly inflated cell has no layout params because it was inflated without a parent; a
        // reused cell keeps the LinearLayout params from its last attachment.
        if (lp == null) {
            lp = new LinearLayout.LayoutParams(mColumnWidth, mColumnWidth);
        }
        lp.width = mColumnWidth;
        lp.height = mColumnWidth;
        // The first cell sits flush with the row's start, and each later cell gets a
        // middleMarginPx gap on its left.
        if (i == 0) {
            lp.setMargins(0, 0, 0, 0);
        } else {
            lp.setMargins(middleMarginPx, 0, 0, 0);
        }
        holder.frameView.setLayoutParams(lp);
    }
    private void setImage(ViewHolder holder, String url) {
        Glide.with(this).load(url).into(holder.imgView);
        holder.delView.setVisibility(View.VISIBLE);
        // Tapping the image opens the preview; tapping the delete icon removes that image from the
        // list.
        holder.imgView.setOnClickListener(preListener);
        holder.delView.setOnClickListener(delListener);
    }
    private void setAddBtn(ViewHolder holder) {
        Glide.with(this).load(R.drawable.icon_new_post_add).into(holder.imgView);
        // The delete icon is hidden on the add cell, so a delete listener left over from the
        // cell's earlier use as an image cannot be tapped.
        holder.delView.setVisibility(View.INVISIBLE);
        holder.imgView.setOnClickListener(addListener);
    }


    private void reAddView() {
        // at most 4 images; while fewer are chosen, an extra "add" button is shown
        int showCount = p.imageList.size() >= 4 ? 4 : p.imageList.size() + 1;
        // E.g. 2 images give showCount 3 (two image cells, then the add cell); 4 images give 4
        // cells and no add cell; an empty list gives only the add cell.
        for (int i = 0; i < showCount; i++) {
            ViewHolder holder = getOneHolder();
            updateLayoutParams(holder, i);
            if (i < p.imageList.size()) {
                String url = p.imageList.get(i);
                setImage(holder, url);
                // position is the index into p.imageList that delListener and preListener use; it
                // is written only for image cells.
                holder.position = i;
                holder.url = url;
            } else {
                setAddBtn(holder);
            }
            // Cells are appended in index order, which is what lets the margin rule in
            // updateLayoutParams keep the first cell flush.
            mFabuCenter.addView(holder.frameView);
        }
    }

    private void toPic() {
        Intent intent = new Intent(this, PhotoPickerActivity.class);
        // The current selection is handed to the picker as its starting point, capped at four like
        // reAddView.
        intent.putExtra("selectedPhoto", p.imageList);
        intent.putExtra("is_show_camera", true);
        intent.putExtra("max_num", 4);
        intent.putExtra("select_mode", PhotoPickerActivity.MODE_MULTI);
        // Started without expecting a result; a new list reaches this screen only through an
        // intent carrying IMG_FILES, which initImg reads.
        startActivity(intent);
    }

    private void openPic() {
        String[] permissions = null;
        // Runtime permission checks apply from Android 6.0 (M); on older versions the picker opens
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasReadStorage = ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            boolean hasCamera = ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            String msg = null;
            // The branches request only what is missing, so finalPermissions holds one or both
            // permissions, and msg stays null when both are already granted.
            if (!hasCamera && !hasReadStorage) {
                msg = "没有读取SD卡和使用摄像头权限,请在系统设置开启!";
                permissions = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA
                };
            } else if (!hasCamera) {
                msg = "没有使用摄像头权限,请在系统设置开启!";
                permissions = new String[]{
                        Manifest.permission.CAMERA
                };
            } else if (!hasReadStorage) {
                msg = "没有读取SD卡权限,请在系统设置开启!";
                permissions = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE
                };
            }
            // Copied into a final local so the dialog's anonymous listener can capture it.
            final String[] finalPermissions = permissions;
            if (msg != null) {
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setMessage(msg)
                        .setPositiveButton("立刻申请", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(NewPostActivity.this,
                                        finalPermissions, REQ_PERMISSION);
                            }
                        })
                        .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                dialog.show();
            } else {
                toPic();
            }
        } else {
            toPic();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, and when both permissions were requested that is
        // storage's; e.g. storage granted with camera denied still opens the picker.
        if (requestCode == REQ_PERMISSION && grantResults.length > 0) {
            int result = grantResults[0];
            if (result == PackageManager.PERMISSION_GRANTED) {
                toPic();
            }
        }
    }

    private View.OnClickListener delListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag(R.id.item_key_holder);
            // position is an int, so this removes by index rather than by value; the row is then
            // rebuilt so every remaining cell gets its new index.
            p.imageList.remove(holder.position);
            updateImageView();

        }
    };

    private View.OnClickListener preListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag(R.id.item_key_holder);
            Intent intent = new Intent(NewPostActivity.this, PreviewActivity.class);
            // The preview receives the whole list plus the index of the tapped image.
            intent.putExtra("photo", p.imageList);
            intent.putExtra("idx", holder.position);
            startActivity(intent);
        }
    };

    private View.OnClickListener addListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openPic();
        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        p.destroy = true;
    }

    private class Private {
        /**
         * Holders of cells detached by takeBackView, waiting to be reused by getOneHolder.
         */
        private List<ViewHolder> viewHolders = new ArrayList<>();
        private boolean destroy;
        /**
         * Image paths in display order; ViewHolder.position refers to indexes in this list.
         */
        private ArrayList<String> imageList = new ArrayList<>();
    }

    /**
     * One image cell: the frame added to mFabuCenter, its image and delete views, and, for image
     * cells only, the list index and path it shows.
     */
    class ViewHolder {
        RelativeLayout frameView;
        ImageView imgView;
        ImageView delView;
        int position;
        String url;
    }
}

/*
 * Shows a list of photo paths or URLs full-screen in a swipeable pager. The user can toggle which
 * photos are selected and pass the selected ones on to NewPostActivity, or save the current photo
 * to the device. onCreate reads the list, flags and start index from the Intent and marks every
 * photo selected, then initView wires the views; setPageSelected runs again on each page change to
 * redraw the icon and counters for that page. The download runs on FkjApplication's work thread:
 * it fetches the file through Glide, watermarks and writes it, asks the media scanner to index it,
 * and reports back through handler messages. The destroy flag, set in onDestroy, is checked at
 * several stages so late work stops posting results.
 */
package com.zalviren.p.fkj.photopicker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zalviren.p.fkj.FkjApplication;
import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.base.BaseActivity;
import com.zalviren.p.fkj.photopicker.adapters.ImageViewPagerAdapter;
import com.zalviren.p.fkj.photopicker.widgets.HackyViewPager;
import com.zalviren.p.fkj.ui.NewPostActivity;
import com.zalviren.p.fkj.utils.BitmapUtil;
import com.zalviren.p.fkj.utils.FileUtil;
import com.zalviren.p.fkj.utils.PathUtil;
import com.zalviren.p.fkj.view.LoadingView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Expects KEY_PHOTO to hold an ArrayList of strings. KEY_ONLY_SHOW hides the selection controls
 * and footer and lets onPicClick close the screen. KEY_DOWNABLE shows the download button. KEY_IDX
 * picks both the first page shown and the photo the download button saves.
 */
public class PreviewActivity extends BaseActivity {

    /**
     * Intent extra keys read in onCreate; missing boolean extras default to false and a missing
     * index defaults to 0.
     */
    public static final String KEY_PHOTO = "photo";

    public static final String KEY_ONLY_SHOW = "onlyShow";

    public static final String KEY_IDX = "idx";

    public static final String KEY_DOWNABLE = "downable";

    /**
     * Holds one flag per photoList entry, at the same index. mSelectedPaths holds the selected paths in
     * photoList order.
     */
    private List<Boolean> mSelectlist = new ArrayList<>();

    private TextView mPreviewTitle;
    private TextView mDownView;

    private TextView mPreviewNum;
    private TextView mOver;
    private HackyViewPager mPreviewVp;
    private ImageView mBack;
    private ImageView mSelect;
    private ArrayList<String> photoList;
    private ImageViewPagerAdapter mAdapter;

    /**
     * Sent as the imgFiles extra when the user confirms with mOver.
     */
    private ArrayList<String> mSelectedPaths = new ArrayList<>();

    private LoadingView loadingView;
    private boolean onlyShow;
    private boolean downable;
    /**
     * Index of the page on screen; the page listener updates it and the download task reads it
     * from the worker thread.
     */
    private int idx;

    /**
     * Set true in onDestroy; the handler and several points in the download task check it so work
     * finishing after the screen is gone does not post results or touch views.
     */
    private boolean destroy;

    /**
     * MSG_PRO replaces the loading text with msg.obj, MSG_FIN hides the loader and toasts the
     * saved path, and MSG_ERR hides it and toasts a failure.
     */
    private static final int MSG_PRO = 0;
    private static final int MSG_FIN = 1;
    private static final int MSG_ERR = 2;

    /**
     * Connection to the media scanner for the latest saved file; replaced on each save and
     * disconnected when its scan completes or in onDestroy.
     */
    private MediaScannerConnection msc;

    /**
     * Built during field initialisation on the thread that creates the activity, so the worker
     * thread posts results here instead of touching views itself. Messages that arrive after
     * destroy is set are ignored.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(!destroy) {
                switch (msg.what) {
                    case MSG_FIN:
                        // Resets the loading text to its default before hiding it, so a progress
                        // message does not carry over to the next download.
                        loadingView.setMsg("正在下载……");
                        loadingView.setVisibility(View.GONE);
                        Toast.makeText(PreviewActivity.this, "已保存:" + msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                    case MSG_PRO:
                        String msgStr = (String) msg.obj;
                        // A MSG_PRO with no obj leaves the current text unchanged.
                        if(msgStr != null) {
                            loadingView.setMsg(msgStr);
                        }
                        break;
                    case MSG_ERR:
                        loadingView.setMsg("正在下载……");
                        loadingView.setVisibility(View.GONE);
                        Toast.makeText(PreviewActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
            // Returning false lets Handler's own handleMessage run too, which does nothing for a
            // plain Handler.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        destroy = false;
        Intent intent = getIntent();
        photoList = intent.getStringArrayListExtra(KEY_PHOTO);
        onlyShow = intent.getBooleanExtra(KEY_ONLY_SHOW, false);
        downable = intent.getBooleanExtra(KEY_DOWNABLE,false);
        idx = intent.getIntExtra(KEY_IDX, 0);
        // Must come before initView, whose findViewById calls need the inflated layout.
        setContentView(R.layout.activity_preview);

        myStatusBar(this);

        // Every photo starts selected, which is why mSelectedPaths starts as a full copy of photoList.
        // KEY_PHOTO must be present, or photoList is null here.
        for (int i = 0; i < photoList.size(); i++) {
            mSelectlist.add(true);
        }

        mSelectedPaths.clear();
        mSelectedPaths.addAll(photoList);
        initView();
    }

    /**
     * When called, closes the screen only in show-only mode; in selection mode it does nothing.
     */
    public void onPicClick() {
        if (onlyShow) {
            finish();
        }
    }

    private void initView() {
        loadingView = findViewById(R.id.preview_loading);
        loadingView.setVisibility(View.GONE);
        mPreviewVp = findViewById(R.id.preview_vp);

        // The adapter gets the same photoList, so page positions match indices in photoList and
        // mSelectlist.
        mAdapter = new ImageViewPagerAdapter(getSupportFragmentManager(), photoList);

        mPreviewVp.setAdapter(mAdapter);
        mBack = findViewById(R.id.preview_back);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mPreviewTitle = findViewById(R.id.preview_textnum);
        mSelect = findViewById(R.id.preview_select);
        mDownView = findViewById(R.id.preview_down);
        mDownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loader is shown before the task is queued and is hidden only by MSG_FIN or
                // MSG_ERR.
                loadingView.setVisibility(View.VISIBLE);
                FkjApplication.getInstance().runOnWorkThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!destroy) {
                            // idx is read when the task runs, so the photo saved is whichever page
                            // is current at that moment.
                            String downUrl = photoList.get(idx);
                            CustomImageSizeModel customImageRequest = new CustomImageSizeModelFutureStudio(downUrl);
                            DrawableTypeRequest<CustomImageSizeModel> load = Glide.with(PreviewActivity.this).using(new CustomImageSizeUrlLoader(PreviewActivity.this)).load(customImageRequest);
                            load.listener(new RequestListener<CustomImageSizeModel, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, CustomImageSizeModel customImageSizeModel, Target<GlideDrawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable glideDrawable, CustomImageSizeModel customImageSizeModel, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    return false;
                                }
                            });
                            // downloadOnly asks Glide for the source file in its disk cache with a
                            // 2000x2000 target; future.get() blocks this worker thread until the
                            // file is ready or the load fails.
                            FutureTarget<File> future = load.downloadOnly(2000,2000);
                            // Stays null if get() throws, which leads to MSG_ERR below.
                            String path = null;
                            try {
                                File cacheFile = future.get();
                                path = cacheFile.getAbsolutePath();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if(!destroy) {
                                if (path == null) {
                                    handler.obtainMessage(MSG_ERR).sendToTarget();
                                } else {
                                    String suffix = "";
                                    // inJustDecodeBounds reads only the header, so outMimeType is
                                    // filled without allocating pixels; if the type is unknown or
                                    // decoding fails it is null and suffix stays empty.
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inJustDecodeBounds = true;
                                    BitmapFactory.decodeFile(path, options);
                                    String type = options.outMimeType;
                                    // Example: "image/jpeg" or "image/jpg" gives ".jpg", while a
                                    // type such as "image/webp" matches no branch and leaves
                                    // suffix empty.
                                    if ("image/png".equalsIgnoreCase(type)) {
                                        suffix = ".png";
                                    } else if ("image/jpg".equalsIgnoreCase(type)) {
                                        suffix = ".jpg";
                                    } else if ("image/jpeg".equalsIgnoreCase(type)) {
                                        suffix = ".jpg";
                                    }
                                    final String targetFileName = PathUtil.loveImgFile(suffix);
                                    try {
                                        //加入水印
                                        Bitmap source = BitmapUtil.doWatermark(path, BitmapUtil.getWaterMark(FkjApplication.getInstance()));
                                        // Any exception from watermarking or writing is caught
                                        // below and reported as MSG_ERR.
                                        FileUtil.saveBmpToFile(source, targetFileName);
                                        if(!destroy) {
                                            // An earlier connection still open is disconnected
                                            // before the field is replaced.
                                            if (msc != null) {
                                                msc.disconnect();
                                            }
                                            msc = new MediaScannerConnection(PreviewActivity.this, new MediaScannerConnection.MediaScannerConnectionClient() {
                                                @Override
                                                public void onScanCompleted(String path, Uri uri) {
                                                    // The user sees the saved path through MSG_FIN only
                                                    // after the scanner has finished with the file.
                                                    msc.disconnect();
                                                    msc = null;
                                                    if(!destroy) {
                                                        handler.obtainMessage(MSG_FIN, targetFileName).sendToTarget();
                                                    }
                                                }

                                                @Override
                                                public void onMediaScannerConnected() {
                                                    // connect() alone does not scan; the scan is
                                                    // requested here once the connection is up.
                                                    msc.scanFile(targetFileName, "image/*");
                                                }
                                            });
                                            msc.connect();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        handler.obtainMessage(MSG_ERR).sendToTarget();
                                    }
                                }
                            }
                        }
                    }
                });
            }
        });
        // Show-only mode hides the select toggle, and later the whole footer with the count and
        // confirm button.
        if(onlyShow) {
            mSelect.setVisibility(View.GONE);
        } else {
            mSelect.setVisibility(View.VISIBLE);
        }
        if(downable) {
            mDownView.setVisibility(View.VISIBLE);
        } else {
            mDownView.setVisibility(View.GONE);
        }
        mPreviewNum = findViewById(R.id.preview_num);
        mOver = findViewById(R.id.preview_over);
        if (onlyShow) {
            findViewById(R.id.preview_foot).setVisibility(View.GONE);
        }

        // setPageSelected is called directly so the icon, title, count and select button are ready
        // for the start page without waiting for a page change.
        mPreviewVp.setCurrentItem(idx);
        setPageSelected(idx);
        mPreviewTitle.setText((idx + 1) + "/" + photoList.size());
        mPreviewNum.setText(mSelectedPaths.size() + "");

        mPreviewVp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // keep the download target in step with the shown page
                idx = position;
                // Also rebinds the select button to the new position.
                setPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mOver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes mSelectedPaths in photoList order, then closes this screen and the
                // picker's held instance, if any, so going back from the post screen skips both.
                Intent intent = new Intent(PreviewActivity.this, NewPostActivity.class);
                intent.putExtra("postType", NewPostActivity.TYPE_IMG);
                intent.putStringArrayListExtra("imgFiles", mSelectedPaths);
                startActivity(intent);
                finish();
                if (PhotoPickerActivity.instance != null) {
                    PhotoPickerActivity.instance.finish();
                }
            }
        });
    }

    /**
     * Redraws the check icon and counters for position and replaces the select button's listener
     * with one bound to that position, so a tap toggles the page most recently passed here.
     * position must be a valid index, or mSelectlist.get(position) throws.
     */
    private void setPageSelected(final int position) {
        if (mSelectlist.get(position)) {
            mSelect.setImageResource(R.drawable.icon_true);
        } else {
            mSelect.setImageResource(R.drawable.icon_false_f);
        }

        mPreviewTitle.setText((position + 1) + "/" + photoList.size());
        mPreviewNum.setText(mSelectedPaths.size() + "");

        mSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mSelectlist.get(position)) {
                    mSelect.setImageResource(R.drawable.icon_true);
                    // reinsert after the selected photos that precede it
                    int insertAt = 0;
                    // Counting the selected photos before this one keeps mSelectedPaths in photoList
                    // order. Example: with photos A,B,C,D and B deselected, mSelectedPaths is [A,C,D];
                    // reselecting B at position 1 counts one selected photo (A) before it, so B
                    // goes in at index 1 and gives [A,B,C,D].
                    for (int i = 0; i < position; i++) {
                        if (mSelectlist.get(i)) {
                            insertAt++;
                        }
                    }
                    mSelectedPaths.add(insertAt, photoList.get(position));
                } else {
                    mSelect.setImageResource(R.drawable.icon_false_f);
                    // remove(Object) drops the first equal path, so if a path appears twice in
                    // photoList, the earliest copy leaves mSelectedPaths.
                    mSelectedPaths.remove(photoList.get(position));
                }
                // The flag flips only after mSelectedPaths is updated, because the branches above read the
                // old state.
                mSelectlist.set(position, !mSelectlist.get(position));
                // The counter shows the selected count, not the page index; e.g. deselecting one
                // of four photos shows 3.
                mPreviewNum.setText(mSelectedPaths.size() + "");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set after super.onDestroy so background work and the handler see it;
        // removeCallbacksAndMessages(null) drops queued result messages.
        destroy = true;
        handler.removeCallbacksAndMessages(null);
        if(msc != null) {
            msc.disconnect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Only defers to the superclass, as do onResume and onPause above.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }
}

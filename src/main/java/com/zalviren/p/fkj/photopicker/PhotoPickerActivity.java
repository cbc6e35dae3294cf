/*
 * Runs the image picker. onCreate reads the starting choice and the limits from the intent, and
 * loadPhotos fills photos off the main thread. PhotoAdapter draws one grid cell per path, with a
 * leading camera cell when showCamera is set. Taps go through toggle, which keeps the choice
 * within maxNum and refreshes both the cell and the done label. The choice leaves through
 * toNewPost, either from the done button or right after a photo is taken, and both routes finish
 * the picker.
 */
package com.zalviren.p.fkj.photopicker;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zalviren.p.fkj.FkjApplication;
import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.base.BaseActivity;
import com.zalviren.p.fkj.base.BaseApplication;
import com.zalviren.p.fkj.ui.NewPostActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the device's images in a grid and lets the user pick up to max_num of them, or take a
 * photo when is_show_camera is set. The choice goes back to NewPostActivity as imgFiles, from here
 * or from PreviewActivity, which finishes this screen through instance.
 */
public class PhotoPickerActivity extends BaseActivity {
    /**
     * These intent keys are shared with callers: the starting choice, the camera switch, the limit
     * and the mode. Any mode other than MODE_MULTI caps the choice at one.
     */
    public static final String KEY_SELECTED_PHOTO = "selectedPhoto";
    public static final String KEY_IS_SHOW_CAMERA = "is_show_camera";
    public static final String KEY_MAX_NUM = "max_num";
    public static final String KEY_SELECT_MODE = "select_mode";
    public static final int MODE_MULTI = 1;

    /**
     * Columns per grid row. Each cell's height is also set to the screen width divided by this,
     * which keeps the cells square.
     */
    private static final int SPAN_COUNT = 3;
    private static final int REQ_CAMERA = 1;

    /**
     * The open picker, or null.
     */
    public static PhotoPickerActivity instance;

    private boolean showCamera;
    private int maxNum;
    /**
     * Every media path in grid order, newest first; the list stays empty until loadPhotos posts
     * its result.
     */
    private ArrayList<String> photos = new ArrayList<>();
    /**
     * Chosen paths in the order they were picked. toggle and onActivityResult add a path only
     * while the size is below maxNum; the starting list from the intent is copied in without that
     * check.
     */
    private ArrayList<String> selected = new ArrayList<>();
    /**
     * The media store entry created for a pending camera shot. It is cleared once the result
     * arrives, so any later result is ignored.
     */
    private Uri cameraUri;

    private TextView doneView;
    private PhotoAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so that PreviewActivity can reach and finish this screen;
        // onDestroy clears it only if it still points here.
        instance = this;
        setContentView(R.layout.activity_photo_picker);

        Intent intent = getIntent();
        ArrayList<String> selectedPhoto = intent.getStringArrayListExtra(KEY_SELECTED_PHOTO);
        if (selectedPhoto != null) {
            selected.addAll(selectedPhoto);
        }
        showCamera = intent.getBooleanExtra(KEY_IS_SHOW_CAMERA, false);
        maxNum = intent.getIntExtra(KEY_MAX_NUM, 1);
        // Single mode overrides max_num: with select_mode 2 and max_num 9, maxNum ends up as 1.
        if (intent.getIntExtra(KEY_SELECT_MODE, MODE_MULTI) != MODE_MULTI) {
            maxNum = 1;
        }

        RecyclerView gridView = findViewById(R.id.photo_picker_grid);
        gridView.setLayoutManager(new GridLayoutManager(this, SPAN_COUNT));
        adapter = new PhotoAdapter();
        gridView.setAdapter(adapter);

        findViewById(R.id.photo_picker_preview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PreviewActivity needs at least one photo.
                if (selected.size() > 0) {
                    Intent intent = new Intent(PhotoPickerActivity.this, PreviewActivity.class);
                    // Passes a copy, so PreviewActivity's list does not change with later toggles
                    // here.
                    intent.putStringArrayListExtra(PreviewActivity.KEY_PHOTO, new ArrayList<>(selected));
                    intent.putExtra(PreviewActivity.KEY_IDX, 0);
                    startActivity(intent);
                }
            }
        });
        doneView = findViewById(R.id.photo_picker_done);
        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toNewPost();
            }
        });
        // Draws the done label before the photos load, so it shows the count of the starting
        // choice.
        updateDone();
        loadPhotos();
    }

    /**
     * Queries the media store on the work thread, newest first.
     */
    private void loadPhotos() {
        // The query and the cursor walk run off the main thread. Only the swap into photos and the
        // notify run on it, because the adapter reads photos while binding.
        FkjApplication.getInstance().runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<String> list = new ArrayList<>();
                Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Media.DATA}, null, null,
                        MediaStore.Images.Media.DATE_ADDED + " DESC");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(0);
                        // Rows with no file path are skipped, so photos never holds null.
                        if (path != null) {
                            list.add(path);
                        }
                    }
                    cursor.close();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The whole list is replaced rather than appended to.
                        photos.clear();
                        photos.addAll(list);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    private void updateDone() {
        // Shows the count over the limit; for example, two chosen out of nine gives 完成(2/9).
        doneView.setText("完成(" + selected.size() + "/" + maxNum + ")");
    }

    /**
     * A chosen path is unselected, a new one is added while there is room, and otherwise the limit
     * toast shows and nothing changes. Example with maxNum 3 and three chosen: tapping a chosen
     * photo drops the count to two, while tapping any other photo shows the toast. position is the
     * adapter position, which includes the camera offset.
     */
    private void toggle(String path, int position) {
        if (selected.contains(path)) {
            selected.remove(path);
        } else if (selected.size() < maxNum) {
            selected.add(path);
        } else {
            Toast.makeText(this, "最多选择" + maxNum + "张图片", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the tapped cell is rebound, which redraws its check mark.
        adapter.notifyItemChanged(position);
        updateDone();
    }

    private void toNewPost() {
        Intent intent = new Intent(this, NewPostActivity.class);
        intent.putExtra(NewPostActivity.POST_TYPE, NewPostActivity.TYPE_IMG);
        intent.putStringArrayListExtra(NewPostActivity.IMG_FILES, selected);
        startActivity(intent);
        // The picker closes behind NewPostActivity, so pressing back from there does not return
        // here.
        finish();
    }

    /**
     * The camera writes into a new media store entry, so no file URI leaves the app.
     */
    private void takePhoto() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // insert creates the entry in advance. The camera writes into its URI, and cameraUri keeps
        // that URI until the result comes back.
        cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        startActivityForResult(intent, REQ_CAMERA);
    }

    /**
     * A taken photo is added to the choice, when there is room, and the choice is handed back at
     * once. A cancelled one has its empty entry removed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes, or results with no pending entry, are ignored.
        if (requestCode != REQ_CAMERA || cameraUri == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            Cursor cursor = getContentResolver().query(cameraUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                // A photo taken when the choice is already full is not added, but the choice is
                // still handed on.
                if (cursor.moveToFirst() && selected.size() < maxNum) {
                    selected.add(cursor.getString(0));
                }
                cursor.close();
            }
            toNewPost();
        } else {
            getContentResolver().delete(cameraUri, null, null);
        }
        // Cleared on both paths so that a later result cannot reuse the entry.
        cameraUri = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer picker may already have replaced instance, so it is cleared only while it still
        // refers to this one.
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * The grid adapter over photos, shifted by offset so that position 0 is the camera cell when
     * showCamera is on.
     */
    private class PhotoAdapter extends RecyclerView.Adapter<PhotoHolder> {
        /**
         * Fixed when the adapter is built. onCreate reads showCamera before it creates the
         * adapter, so the value is already set here.
         */
        private final int offset = showCamera ? 1 : 0;

        @Override
        public PhotoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo_picker, parent, false);
            // square cells
            v.getLayoutParams().height = BaseApplication.screenWidth / SPAN_COUNT;
            return new PhotoHolder(v);
        }

        @Override
        public void onBindViewHolder(final PhotoHolder holder, int position) {
            if (position < offset) {
                // Holders are reused, so any Glide request left from an earlier photo bind is
                // cancelled; otherwise a late load could overwrite the camera icon.
                Glide.clear(holder.imgView);
                holder.imgView.setScaleType(ImageView.ScaleType.CENTER);
                holder.imgView.setImageResource(android.R.drawable.ic_menu_camera);
                holder.checkView.setVisibility(View.GONE);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        takePhoto();
                    }
                });
                return;
            }
            // Subtracting offset maps the grid slot to photos; with the camera on, slot 1 shows
            // photos[0].
            final String path = photos.get(position - offset);
            holder.imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(PhotoPickerActivity.this).load(new File(path)).centerCrop().into(holder.imgView);
            holder.checkView.setVisibility(View.VISIBLE);
            // The check icon is chosen afresh on every bind, so a reused holder never shows a
            // stale state.
            holder.checkView.setImageResource(selected.contains(path) ? R.drawable.icon_true : R.drawable.icon_false_f);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the tap happens rather than at bind time, because
                    // items may have moved since binding.
                    toggle(path, holder.getAdapterPosition());
                }
            });
        }

        @Override
        public int getItemCount() {
            // One extra item for the camera cell: 10 photos with the camera on gives 11 items.
            return photos.size() + offset;
        }
    }

    private static class PhotoHolder extends RecyclerView.ViewHolder {
        final ImageView imgView;
        final ImageView checkView;

        PhotoHolder(View v) {
            super(v);
            imgView = v.findViewById(R.id.item_photo_picker_img);
            checkView = v.findViewById(R.id.item_photo_picker_check);
        }
    }
}

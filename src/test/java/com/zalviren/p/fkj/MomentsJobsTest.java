/*
 * Drives the moments features end to end under Robolectric. Each test logs in through the real
 * registration or login screens, opens MainActivity on its moments tab, clicks views, and uses
 * StubHelper.waitFor to wait until the asynchronous server replies change the list. The fields
 * main, moments and list hold the current screen and its RecyclerView, so openMoments must run
 * before any row, bind or contents call, and openMyPosts replaces list. Rows are read by binding
 * adapter positions into fresh holders. Images are checked through the URI text that each drawee
 * controller reports. MediaStoreStub is registered as the media provider, so the picker, the
 * avatar chooser and the download scan all see the files written to external storage.
 */
package com.zalviren.p.fkj;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.zalviren.p.fkj.adapter.SimpleHolder;
import com.zalviren.p.fkj.bean.Post;
import com.zalviren.p.fkj.fragment.MomentsFragment;
import com.zalviren.p.fkj.http.Urls;
import com.zalviren.p.fkj.photopicker.PhotoPickerActivity;
import com.zalviren.p.fkj.photopicker.PreviewActivity;
import com.zalviren.p.fkj.ui.LoginActivity;
import com.zalviren.p.fkj.ui.MainActivity;
import com.zalviren.p.fkj.ui.ModifyHeadActivity;
import com.zalviren.p.fkj.ui.ModifyNameActivity;
import com.zalviren.p.fkj.ui.MyPostActivity;
import com.zalviren.p.fkj.ui.NewPostActivity;
import com.zalviren.p.fkj.ui.RegActivity;
import com.zalviren.p.fkj.view.PostView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static com.zalviren.p.fkj.StubHelper.assertStarted;
import static com.zalviren.p.fkj.adapter.OnItemClickListener.TYPE_FOOT;
import static com.zalviren.p.fkj.adapter.OnItemClickListener.TYPE_ITEM;
import static com.zalviren.p.fkj.StubHelper.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The neighbourhood-circle jobs, each from the app's start against the stand-in server. Graphics
 * are native (pom.xml), so the pictures placed on the device, uploaded and downloaded are real.
 */
@RunWith(RobolectricTestRunner.class)
public class MomentsJobsTest {
    static {
        // Runs once when the class is loaded, ahead of every test instance and its field
        // initialisers.
        StubHelper.start();
    }

    /** A post of the seed, by 李四, with one picture. */
    private static final String SEED_POST = "今天的社区动态第1条：天气不错，出来走走。";
    /** Users registered in this run, by nickname. */
    private static final Map<String, String> PHONES = new HashMap<>();
    /**
     * New registrations take eleven-digit numbers from here, one per use. The random offset is
     * below 90,000,000, so the largest possible start, 13989999999, still has eleven digits and
     * passes the \d{11} check in login. Separate runs seldom start from the same number.
     */
    private static long nextPhone = 13900000000L + new Random().nextInt(90000000);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every activity built through controller() is recorded here, so destroy() can find the
     * controller for a screen and take it through pause, stop and destroy.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Set by each openMoments call; closeMain destroys the activity but leaves the field pointing
     * at it.
     */
    private ActivityController<MainActivity> main;
    private MomentsFragment moments;
    /**
     * The list that row, bind and contents work on. It is the moments list after openMoments and
     * the My posts list once a test assigns openMyPosts to it.
     */
    private RecyclerView list;

    @Test
    public void postListShowsNewestFirstRefreshesAndPages() throws Exception {
        login("13800000001");
        openMoments();
        RecyclerView.Adapter adapter = list.getAdapter();
        // Twenty posts of the first page plus the footer row make 21. The loop below only binds
        // positions 0 to 19.
        assertTrue(StubHelper.waitFor(() -> adapter.getItemCount() == 21));
        // Starting from Long.MAX_VALUE lets the first date pass, and each later post must be no
        // newer than the one above it.
        long last = Long.MAX_VALUE;
        for (int i = 0; i < 20; i++) {
            assertTrue(bind(i).getData().publishDate <= last);
            last = bind(i).getData().publishDate;
        }
        // Scrolling to the end loads the next page below the first.
        list.scrollToPosition(20);
        // scrollToPosition only records the target. The explicit measure and layout bring position
        // 20, the footer row, into view before the wait for the next page.
        layout(list);
        assertTrue(StubHelper.waitFor(() -> adapter.getItemCount() > 21));
        // Position 20 was the footer and now holds the first post of page two, which must be no
        // newer than the last post of page one.
        assertTrue(bind(20).getData().publishDate <= last);

        PostView seed = row(SEED_POST);
        assertEquals("李四", text(seed, R.id.item_moments_user_name));
        assertEquals(SEED_POST, text(seed, R.id.item_moments_text));
        // The date is read from the bound holder, so the expected time text passes through the
        // same PostView.to conversion as the row.
        long date = ((SimpleHolder<Post, ?>) seed.getTag(R.id.item_key_holder)).getData().publishDate;
        assertEquals(PostView.to(date), text(seed, R.id.item_moments_time));
        assertImage(seed.findViewById(R.id.item_moments_user_head), Urls.IMG_URL_HOST + "/seed/avatar2.png");
        ViewGroup images = seed.findViewById(R.id.item_moments_imgs);
        assertEquals(1, images.getChildCount());
        // The list asks for the post's picture with the imageView2 width-480 query appended to the
        // stored path.
        assertImage(images.getChildAt(0), Urls.IMG_URL_HOST + "/seed/photo1.png?imageView2/2/w/480");

        pullToRefresh();
        // After a refresh the count is back to 21: the first page replaces both loaded pages
        // instead of adding to them.
        assertEquals(21, adapter.getItemCount());
    }

    @Test
    public void likeAndUnlikeFollowTheUserAndStayAfterRefresh() throws Exception {
        login("赞甲");
        String content = publish("点赞用的帖子");
        openMoments();
        PostView row = row(content);
        row.findViewById(R.id.item_moments_like).performClick();
        // The like goes through the server, so the icon change is awaited rather than checked at
        // once.
        assertTrue(StubHelper.waitFor(() -> liked(row)));
        assertEquals("赞甲", lovers(row));
        pullToRefresh();
        PostView refreshed = row(content);
        assertTrue(liked(refreshed));
        // The like icon is checked at once, while the likers line is awaited.
        assertTrue(StubHelper.waitFor(() -> "赞甲".equals(lovers(refreshed))));

        // Another user on the same device: the like is not theirs, but they see the liker.
        closeMain();
        login("赞乙");
        openMoments();
        PostView other = row(content);
        assertTrue(StubHelper.waitFor(() -> "赞甲".equals(lovers(other))));
        // The likers line shows the first user, but the like icon follows only the user who is
        // logged in.
        assertFalse(liked(other));

        closeMain();
        login("赞甲");
        openMoments();
        PostView again = row(content);
        assertTrue(liked(again));
        again.findViewById(R.id.item_moments_like).performClick();
        assertTrue(StubHelper.waitFor(() -> !liked(again)));
        // With its only like removed and no comments, the post's whole comment frame is hidden,
        // not just the likers line.
        assertEquals(View.GONE, again.findViewById(R.id.item_moments_comment_frame).getVisibility());
        pullToRefresh();
        PostView after = row(content);
        assertFalse(liked(after));
        assertEquals(View.GONE, after.findViewById(R.id.item_moments_comment_frame).getVisibility());

        // The other user's stored likers follow the server's too.
        closeMain();
        login("赞乙");
        openMoments();
        PostView gone = row(content);
        // lovers returns null once either the frame or the line is hidden. The wait covers this
        // user's stored likers being replaced by the server's.
        assertTrue(StubHelper.waitFor(() -> lovers(gone) == null));
    }

    @Test
    public void commentShowsUnderThePostAndAnEmptyOneIsRefused() throws Exception {
        login("评甲");
        String content = publish("评论用的帖子");
        openMoments();
        PostView row = row(content);
        row.findViewById(R.id.item_moments_comment).performClick();
        View input = main.get().findViewById(R.id.main_input);
        // The comment button reveals the shared input bar at the bottom of MainActivity, not a
        // field inside the row.
        assertEquals(View.VISIBLE, input.getVisibility());
        input.findViewById(R.id.input_send).performClick();
        // Sending with nothing typed only raises the refusal toast.
        assertEquals("不能发空数据", ShadowToast.getTextOfLatestToast());

        ((EditText) input.findViewById(R.id.input_content)).setText("写得好");
        input.findViewById(R.id.input_send).performClick();
        assertTrue(StubHelper.waitFor(() -> comments(row).contains("评甲: 写得好")));
        // The input bar hides again once the comment has been sent.
        assertEquals(View.GONE, input.getVisibility());
    }

    @Test
    public void replyGoesToTheCommenterAndOwnCommentCanBeDeleted() throws Exception {
        login("回甲");
        String content = publish("回复用的帖子");
        openMoments();
        comment(row(content), "一楼");
        closeMain();

        login("回乙");
        openMoments();
        PostView row = row(content);
        assertTrue(StubHelper.waitFor(() -> comments(row).contains("回甲: 一楼")));
        // Clicking someone else's comment turns the input into a reply, and its hint names the
        // commenter.
        commentView(row, "回甲: 一楼").performClick();
        EditText input = main.get().findViewById(R.id.input_content);
        assertEquals("回复回甲", input.getHint().toString());
        comment(row, "二楼");
        // A reply is shown as replier@commenter followed by the text.
        assertTrue(StubHelper.waitFor(() -> comments(row).contains("回乙@回甲: 二楼")));

        commentView(row, "回乙@回甲: 二楼").performClick();
        // Clicking one's own comment asks for confirmation; confirm() presses the dialog's
        // positive button.
        confirm();
        assertTrue(StubHelper.waitFor(() -> !comments(row).contains("回乙@回甲: 二楼")));
        assertTrue(comments(row).contains("回甲: 一楼"));
    }

    @Test
    public void ownPostIsDeletedFromTheListAndFromMyPosts() throws Exception {
        login("删甲");
        String kept = publish("留在列表里的帖子");
        String gone = publish("要删掉的帖子");
        openMoments();
        // The user id of a post just published identifies the logged-in user. Among the first 20
        // rows, only that user's posts may show the delete button.
        long me = ((SimpleHolder<Post, ?>) row(gone).getTag(R.id.item_key_holder)).getData().userId;
        for (int i = 0; i < 20; i++) {
            SimpleHolder<Post, PostView> row = bind(i);
            int delete = row.getData().userId == me ? View.VISIBLE : View.GONE;
            assertEquals(delete, row.getHoldView().findViewById(R.id.item_moments_delete).getVisibility());
        }
        row(gone).findViewById(R.id.item_moments_delete).performClick();
        confirm();
        // contents() rebinds every item, so it reflects the list after the server confirmed the
        // deletion.
        assertTrue(StubHelper.waitFor(() -> !contents(list).contains(gone)));
        assertTrue(contents(list).contains(kept));

        // From here on, row() and contents() search the My posts list rather than the moments
        // list.
        list = openMyPosts();
        assertTrue(StubHelper.waitFor(() -> contents(list).contains(kept)));
        row(kept).findViewById(R.id.item_moments_delete).performClick();
        confirm();
        assertTrue(StubHelper.waitFor(() -> !contents(list).contains(kept)));
    }

    @Test
    public void myPostsShowOnlyTheUsersPostsPaged() throws Exception {
        login("多帖甲");
        // Twenty-one posts, one more than the 20 rows of a first page, force My posts to need a
        // second page.
        for (int i = 1; i <= 21; i++) {
            publish("我的第" + i + "条");
        }
        openMoments();
        list = openMyPosts();
        RecyclerView.Adapter adapter = list.getAdapter();
        assertTrue(StubHelper.waitFor(() -> adapter.getItemCount() == 21));
        long me = bind(0).getData().userId;
        list.scrollToPosition(20);
        layout(list);
        // After the scroll the count stays 21, but position 20 changes from the footer into the
        // 21st post, so no footer remains.
        assertTrue(StubHelper.waitFor(() -> adapter.getItemCount() == 21 && adapter.getItemViewType(20) == TYPE_ITEM));
        List<String> contents = contents(list);
        // Newest first: the last published post is at the top and the first published is at the
        // bottom.
        assertEquals("我的第21条", contents.get(0));
        assertEquals("我的第1条", contents.get(20));
        for (int i = 0; i < 21; i++) {
            assertEquals(me, bind(i).getData().userId);
        }
    }

    @Test
    public void textPostIsPublishedFromTheNewPostButton() throws Exception {
        login("发甲");
        openMoments();
        main.get().findViewById(R.id.main_title_new_post).performClick();
        // The new-post button starts NewPostActivity for a result. The recorded intent both starts
        // the screen here and later delivers its result.
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(NewPostActivity.class.getName(), started.intent.getComponent().getClassName());
        NewPostActivity page = start(NewPostActivity.class, started.intent);
        EditText content = page.findViewById(R.id.news_post_content);
        content.setText(" 短 ");
        send(page);
        // " 短 " is three characters counting its spaces, yet it is refused, so the three-character
        // minimum is measured on the trimmed text.
        assertEquals("内容过少，至少3个字", ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());

        content.setText("今天去公园散步了");
        send(page);
        closed(page, 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // The result is handed back with the same intent object, which is how Robolectric matches
        // it to the pending request.
        shadowOf(main.get()).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(StubHelper.waitFor(() -> "今天去公园散步了".equals(text(row(0), R.id.item_moments_text))));
    }

    @Test
    public void postWithPickedImagesIsUploadedAndShown() throws Exception {
        // Five pictures with media ids 0 to 4 and widths 300, 340, 380, 420 and 460.
        MediaStoreStub media = mediaStore(5);
        // Both permissions are granted beforehand, so the picker opens its grid without a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        login("图甲");
        openMoments();
        main.get().findViewById(R.id.main_title_new_post).performClick();
        Intent started = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        ActivityController<NewPostActivity> newPost = controller(NewPostActivity.class, started);
        ViewGroup cells = newPost.get().findViewById(R.id.news_post_img_frame);
        // Before anything is picked there is a single cell, the one that opens the picker.
        assertEquals(1, cells.getChildCount());
        cells.getChildAt(0).findViewById(R.id.item_new_post_img).performClick();

        PhotoPickerActivity picker = start(PhotoPickerActivity.class, shadowOf(newPost.get()).getNextStartedActivity());
        RecyclerView grid = picker.findViewById(R.id.photo_picker_grid);
        // Six grid cells: the five pictures plus the cell at position 0, which is why the clicks
        // start at 1. The stub's cursor lists IMG_4 first, so positions 1 to 5 are IMG_4 down to
        // IMG_0.
        assertTrue(StubHelper.waitFor(() -> grid.getAdapter().getItemCount() == 6));
        layout(grid);
        for (int i = 1; i <= 5; i++) {
            grid.findViewHolderForAdapterPosition(i).itemView.performClick();
        }
        // The fifth click is refused with the limit toast, and the done label stays at four of
        // four.
        assertEquals("最多选择4张图片", ShadowToast.getTextOfLatestToast());
        assertEquals("完成(4/4)", text(picker, R.id.photo_picker_done));
        picker.findViewById(R.id.photo_picker_preview).performClick();

        PreviewActivity preview = start(PreviewActivity.class, shadowOf(picker).getNextStartedActivity());
        assertEquals("1/4", text(preview, R.id.preview_textnum));
        preview.findViewById(R.id.preview_select).performClick();
        // The preview opens on the first of the four picks. Clicking select lets that one go,
        // which leaves three.
        assertEquals("3", text(preview, R.id.preview_num));
        preview.findViewById(R.id.preview_over).performClick();
        assertTrue(preview.isFinishing() && picker.isFinishing());
        // The picker lists the newest first, the first four were picked and the first let go.
        Intent back = shadowOf(preview).getNextStartedActivity();
        // Positions 1 to 4 picked IMG_4, IMG_3, IMG_2 and IMG_1. Letting go of IMG_4 leaves media
        // indexes 3, 2 and 1 in that order.
        assertEquals(Arrays.asList(media.path(3), media.path(2), media.path(1)),
                back.getStringArrayListExtra(NewPostActivity.IMG_FILES));

        // The picks arrive as a new intent to the existing NewPostActivity: three picture cells
        // plus the add cell make four.
        newPost.newIntent(back);
        assertEquals(4, cells.getChildCount());
        ((EditText) newPost.get().findViewById(R.id.news_post_content)).setText("带三张图的帖子");
        send(newPost.get());
        closed(newPost.get(), 30000);
        // Robolectric keys results by intent, and the picker's hand-back intent replaced this
        // one; the activity passes the result to the tab that asked, as here.
        moments.onActivityResult(MainActivity.REQ_NEW_POST, Activity.RESULT_OK, null);
        assertTrue(StubHelper.waitFor(() -> "带三张图的帖子".equals(text(row(0), R.id.item_moments_text))));
        ViewGroup shown = row(0).findViewById(R.id.item_moments_imgs);
        assertEquals(3, shown.getChildCount());
        // Uploaded as the app shrank them for the 320 px screen: 420, 380 and 340 px wide, halved.
        List<Integer> widths = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            String url = imageUrl(shown.getChildAt(i));
            assertTrue(url, url.startsWith(Urls.IMG_URL_HOST + "/upload/") && url.endsWith("?imageView2/2/w/480"));
            // Waiting for the memory cache shows that the row really loaded this URL. The file is
            // then fetched again separately to measure its width.
            assertTrue(StubHelper.waitFor(() -> Fresco.getImagePipeline().isInBitmapMemoryCache(Uri.parse(url))));
            widths.add(BitmapFactory.decodeStream(new URL(url).openStream()).getWidth());
        }
        Collections.sort(widths);
        // Sorting makes the check independent of the order in which the uploaded pictures appear
        // in the row.
        assertEquals(Arrays.asList(170, 190, 210), widths);
    }

    @Test
    public void postImageOpensFullScreenAndDownloadsWithWatermark() throws Exception {
        // No pictures are written, but the provider is still registered, so the download's scan
        // reaches MediaStoreStub.call.
        MediaStoreStub media = mediaStore(0);
        login("13800000002");
        openMoments();
        PostView row = row(SEED_POST);
        ((ViewGroup) row.findViewById(R.id.item_moments_imgs)).getChildAt(0).performClick();
        // The click's preview intent is read from the application's record of started activities.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), intent.getComponent().getClassName());
        PreviewActivity preview = start(PreviewActivity.class, intent);
        // When the preview only views a post picture, its selection footer is hidden.
        assertEquals(View.GONE, preview.findViewById(R.id.preview_foot).getVisibility());
        // With no select icon, 保存 sits at the bar's right end, clear of the back arrow.
        View down = preview.findViewById(R.id.preview_down);
        // The save button's right edge equals its parent's width, so it sits flush with the bar's
        // right end.
        assertEquals(((View) down.getParent()).getWidth(), down.getRight());
        down.performClick();
        assertTrue(StubHelper.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("已保存:"), 30000));
        String path = ShadowToast.getTextOfLatestToast().substring("已保存:".length());
        // The toast path must be the first path handed to the media store's call, which shows the
        // saved file was scanned.
        assertEquals(path, media.scanned.get(0));
        Bitmap saved = BitmapFactory.decodeFile(path);
        // The saved file is 640 px wide, which is wide enough for the pixel box checked below.
        assertEquals(640, saved.getWidth());
        // The mark sits in the bottom right corner of the otherwise plain picture.
        int background = saved.getPixel(10, 10);
        int marked = 0;
        // The box covers x 540 to 629 and y 400 to 469, which is 90 by 70 or 6300 pixels. More
        // than 100 of them must differ from the background.
        for (int x = 540; x < 630; x++) {
            for (int y = 400; y < 470; y++) {
                marked += saved.getPixel(x, y) != background ? 1 : 0;
            }
        }
        assertTrue(marked > 100);
        preview.findViewById(R.id.preview_back).performClick();
        assertTrue(preview.isFinishing());
    }

    @Test
    public void newAvatarIsUploadedAndShownInDrawerTitleAndOwnPosts() throws Exception {
        // One picture, IMG_0.png, 300 by 200, at media id 0.
        mediaStore(1);
        login("头甲");
        String content = publish("换头像前发的帖子");
        openMoments();
        main.get().findViewById(R.id.nav_user_head).performClick();
        Intent intent = assertStarted(ModifyHeadActivity.class, main.get());
        ModifyHeadActivity head = start(ModifyHeadActivity.class, intent);
        head.findViewById(R.id.mod_head_choose).performClick();
        Intent pick = shadowOf(head).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The chooser's ACTION_PICK result carries media id 0, which mediaStore registered to
        // stream IMG_0.png.
        shadowOf(head).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 0)));
        // The head screen closes itself once the upload has finished.
        closed(head, 30000);
        assertEquals("头像修改成功", ShadowToast.getTextOfLatestToast());

        String avatar = imageUrl(main.get().findViewById(R.id.nav_user_head));
        assertTrue(avatar, avatar.startsWith(Urls.IMG_URL_HOST + "/upload/"));
        assertTrue(StubHelper.waitFor(() -> Fresco.getImagePipeline().isInBitmapMemoryCache(Uri.parse(avatar))));
        assertEquals(avatar, imageUrl(main.get().findViewById(R.id.main_title_user_head)));
        assertEquals(avatar, imageUrl(row(content).findViewById(R.id.item_moments_user_head)));
        // The uploaded avatar keeps the 300 px width of IMG_0.
        assertEquals(300, BitmapFactory.decodeStream(new URL(avatar).openStream()).getWidth());
    }

    // ---- the device's media store

    /**
     * The media store as the picker queries it and a download is scanned into it. Holds the
     * pictures written to the device's storage; the shadow content resolver hands out their bytes
     * by media URI, as for a picked avatar.
     */
    public static class MediaStoreStub extends ContentProvider {
        /**
         * Files in the order they were written, so a list index equals the media id used for the
         * file's URI.
         */
        final List<File> images = new ArrayList<>();
        /**
         * Every argument passed to call, in arrival order; the download test reads the first
         * entry.
         */
        final List<String> scanned = new ArrayList<>();

        String path(int index) {
            return images.get(index).getPath();
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // There is a single DATA column whatever projection, selection or order is asked for.
            // Rows run from the last file added to the first, and an empty store gives an empty
            // cursor.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (int i = images.size() - 1; i >= 0; i--) {
                cursor.addRow(new Object[]{images.get(i).getPath()});
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Records the argument whatever the method name is, and answers with a file URI for it
            // under EXTRA_STREAM.
            scanned.add(arg);
            Bundle result = new Bundle();
            result.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return result;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports the same wildcard image type.
            return "image/*";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes change nothing here: inserts return null, and deletes and updates report zero
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Writes the pictures, alternately PNG and JPEG, into the device's storage. */
    private MediaStoreStub mediaStore(int count) throws IOException {
        // The provider is registered under the media authority, so the app's media queries and
        // calls reach this instance.
        MediaStoreStub media = Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
        // Pictures go into DCIM on external storage and are named IMG_ followed by their index.
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        for (int i = 0; i < count; i++) {
            // Width grows by 40 px per picture; for example, index 2 gives 380 by 200. Each
            // picture also gets its own plain colour.
            Bitmap bitmap = Bitmap.createBitmap(300 + 40 * i, 200, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xFF203040 + 0x303030 * i);
            // Even indexes are saved as PNG and odd ones as JPEG, so picks cover both encodings.
            // The quality of 90 affects only JPEG.
            boolean png = i % 2 == 0;
            File file = new File(dir, "IMG_" + i + (png ? ".png" : ".jpg"));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            }
            media.images.add(file);
            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, i);
            // The content resolver opens media URI i by running this supplier, which gives a fresh
            // stream for every open.
            shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
                try {
                    return new FileInputStream(file);
                } catch (IOException e) {
                    // The supplier cannot throw checked exceptions, so a missing file surfaces as
                    // an unchecked error.
                    throw new IllegalStateException(e);
                }
            });
        }
        return media;
    }

    // ---- helpers

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        return controller(type, intent).get();
    }

    private <T extends Activity> ActivityController<T> controller(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and becoming visible before it
        // is recorded.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller;
    }

    /** Waits until the screen closes itself, then destroys it as the system does. */
    private void closed(Activity screen, long timeoutMs) {
        // Fails the test if the screen has not started finishing within the timeout.
        assertTrue(StubHelper.waitFor(screen::isFinishing, timeoutMs));
        destroy(screen);
    }

    private void destroy(Activity screen) {
        for (ActivityController<?> controller : opened) {
            // Controllers are matched by identity, so only the controller built for this exact
            // activity is destroyed.
            if (controller.get() == screen) {
                controller.pause().stop().destroy();
            }
        }
    }

    /**
     * Logs in on the login screen as the user does: a seed phone, or a nickname of a user that is
     * registered and named through the app the first time it is used in this run.
     */
    private void login(String user) {
        // Eleven digits mean a seed phone used as given. Anything else is a nickname looked up
        // among this run's registrations, and null means it is new.
        String phone = user.matches("\\d{11}") ? user : PHONES.get(user);
        if (phone == null) {
            // newPhone is an effectively final copy of the number so that the wait lambda below
            // can use it.
            String newPhone = phone = String.valueOf(nextPhone++);
            RegActivity reg = start(RegActivity.class,
                    new Intent(app, RegActivity.class).putExtra(RegActivity.KEY_GROUP_ID, 1L));
            ((EditText) reg.findViewById(R.id.find_phone)).setText(phone);
            reg.findViewById(R.id.find_code_btn).performClick();
            // The code button asks the server to send a code; the wait lasts until StubHelper has
            // one recorded for this phone.
            assertTrue(StubHelper.waitFor(() -> StubHelper.smsCode(newPhone) != null));
            ((EditText) reg.findViewById(R.id.find_code)).setText(StubHelper.smsCode(phone));
            ((EditText) reg.findViewById(R.id.find_pwd)).setText("123456");
            reg.findViewById(R.id.find_submit).performClick();
            assertTrue(StubHelper.waitFor(() -> "用户注册成功".equals(ShadowToast.getTextOfLatestToast())));
            destroy(reg);
            // The recursive call takes the phone path and logs in, so the name screen below runs
            // as the new user.
            login(phone);
            ModifyNameActivity name = start(ModifyNameActivity.class, new Intent(app, ModifyNameActivity.class));
            ((EditText) name.findViewById(R.id.mod_name_user_name)).setText(user);
            name.findViewById(R.id.title_right_text).performClick();
            closed(name, 10000);
            // The nickname is recorded only after the name screen closed with the name saved.
            PHONES.put(user, phone);
            return;
        }
        // Empties the application's record of started screens, so a later read, such as the
        // preview intent in the image test, sees only what came after this login.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // screens started before, e.g. the login screen after registering
        }
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        ((EditText) login.findViewById(R.id.login_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.login_pwd)).setText("123456");
        login.findViewById(R.id.login_submit).performClick();
        // Login goes through the server, so the test waits for the screen to start MainActivity.
        assertTrue(StubHelper.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null));
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The MainActivity intent is only checked; openMoments builds its own MainActivity.
        destroy(login);
    }

    /** Publishes a text post on the new-post screen and returns its text. */
    private String publish(String content) {
        // Needs no main screen; the post shows the next time a list loads.
        NewPostActivity page = start(NewPostActivity.class, new Intent(app, NewPostActivity.class));
        ((EditText) page.findViewById(R.id.news_post_content)).setText(content);
        send(page);
        closed(page, 10000);
        return content;
    }

    private void send(NewPostActivity page) {
        // The send action is the right-hand text of the new-post title bar.
        page.findViewById(R.id.new_post_title_bar).findViewById(R.id.title_right_text).performClick();
    }

    /** Opens MainActivity on its moments tab. */
    private void openMoments() {
        // Each call builds a new MainActivity and overwrites main; closeMain should destroy the
        // previous one first.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        main.get().findViewById(R.id.tab_moments).performClick();
        // Clicking the tab adds the moments fragment, whose view holds the list.
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof MomentsFragment) {
                moments = (MomentsFragment) f;
                list = f.getView().findViewById(R.id.fragment_moments_recycler_view);
            }
        }
        // More than one item means at least one post besides the footer row has arrived.
        assertTrue(StubHelper.waitFor(() -> list.getAdapter().getItemCount() > 1));
    }

    private void closeMain() {
        main.pause().stop().destroy();
    }

    /** Opens My posts from the drawer and returns its list. */
    private RecyclerView openMyPosts() {
        main.get().findViewById(R.id.main_menu_item_4_my_post).performClick();
        Intent intent = assertStarted(MyPostActivity.class, main.get());
        return start(MyPostActivity.class, intent).findViewById(R.id.my_post_recycler_view);
    }

    private void pullToRefresh() {
        // The list's parent is the SwipeRefreshLayout, and StubHelper.refresh drives it.
        StubHelper.refresh((SwipeRefreshLayout) list.getParent());
    }

    private static void layout(View view) {
        // A fixed 480 by 800 size makes every layout pass place the rows the same way.
        view.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(800, EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    /** The row shown at the position of the list, drawn afresh. */
    private PostView row(int position) {
        // Forces every visible row to rebind, so the returned view reflects the current data.
        list.getAdapter().notifyDataSetChanged();
        layout(list);
        return (PostView) list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The shown row of the post with this text, scrolling down the pages until it shows. */
    private PostView row(String content) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Keeps paging while the text is missing and the last item is still the footer. Each pass
        // scrolls to the footer and waits for the count to change, and a page that never arrives
        // fails the wait.
        while (!contents(list).contains(content) && adapter.getItemViewType(adapter.getItemCount() - 1) == TYPE_FOOT) {
            int count = adapter.getItemCount();
            list.scrollToPosition(count - 1);
            layout(list);
            assertTrue(StubHelper.waitFor(() -> adapter.getItemCount() != count));
        }
        int position = contents(list).indexOf(content);
        assertTrue(content, position >= 0);
        // The scroll brings the found position on screen so that row(position) can return its
        // laid-out view.
        list.scrollToPosition(position);
        return row(position);
    }

    /** Binds the row at the position to a new holder, as the list does when it shows it. */
    @SuppressWarnings("unchecked")
    private SimpleHolder<Post, PostView> bind(int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // The holder is never attached to the list, so reading data through it leaves the shown
        // rows untouched.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return (SimpleHolder<Post, PostView>) holder;
    }

    /** The texts of the posts in the list, bound one by one to a single row. */
    @SuppressWarnings("unchecked")
    private static List<String> contents(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> result = new ArrayList<>();
        // One holder of view type 0 is reused for all items. The loop stops at the first non-item
        // row, so the footer is never bound.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        for (int i = 0; i < adapter.getItemCount() && adapter.getItemViewType(i) == TYPE_ITEM; i++) {
            adapter.bindViewHolder(holder, i);
            result.add(((SimpleHolder<Post, ?>) holder).getData().content);
        }
        return result;
    }

    private static boolean liked(PostView row) {
        TextView like = row.findViewById(R.id.item_moments_like);
        // Index 2 is the right-hand compound drawable. The row counts as liked when that drawable
        // was created from icon_moments_like.
        return shadowOf(like.getCompoundDrawables()[2]).getCreatedFromResId() == R.drawable.icon_moments_like;
    }

    /** The likers line without its icon, or null when it is hidden. */
    private static String lovers(PostView row) {
        TextView lovers = row.findViewById(R.id.item_moments_lovers);
        boolean shown = row.findViewById(R.id.item_moments_comment_frame).getVisibility() == View.VISIBLE
                && lovers.getVisibility() == View.VISIBLE;
        // The line's text begins with "icon " before the names, and substring drops those five
        // characters.
        return shown ? lovers.getText().toString().substring("icon ".length()) : null;
    }

    private static List<String> comments(PostView row) {
        ViewGroup comments = row.findViewById(R.id.item_moments_comments);
        List<String> result = new ArrayList<>();
        // A hidden comment list yields an empty result, so contains checks are false.
        if (comments.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < comments.getChildCount(); i++) {
                result.add(((TextView) comments.getChildAt(i)).getText().toString());
            }
        }
        return result;
    }

    private static View commentView(PostView row, String text) {
        ViewGroup comments = row.findViewById(R.id.item_moments_comments);
        for (int i = 0; i < comments.getChildCount(); i++) {
            if (((TextView) comments.getChildAt(i)).getText().toString().equals(text)) {
                return comments.getChildAt(i);
            }
        }
        // A missing comment fails the test and shows the wanted text.
        throw new AssertionError("no comment " + text);
    }

    /** Comments on the post through the input at the bottom of MainActivity. */
    private void comment(PostView row, String text) {
        View input = main.get().findViewById(R.id.main_input);
        // When a reply has already opened the input, the comment button is not clicked again, so
        // the text goes to that reply.
        if (input.getVisibility() != View.VISIBLE) {
            row.findViewById(R.id.item_moments_comment).performClick();
        }
        ((EditText) input.findViewById(R.id.input_content)).setText(text);
        input.findViewById(R.id.input_send).performClick();
        // The input hides once the server accepted the comment, which marks the send as finished.
        assertTrue(StubHelper.waitFor(() -> input.getVisibility() == View.GONE));
    }

    /**
     * Presses the positive button of the most recently shown dialog, which is the delete
     * confirmation in these tests.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The image a drawee view was given to load. */
    private static String imageUrl(View view) {
        // Reads the URI from the controller's text between "uri=" and ", cacheChoice". A view with
        // no URI set gives null.
        String controller = String.valueOf(((SimpleDraweeView) view).getController());
        int at = controller.indexOf("uri=");
        return at < 0 ? null : controller.substring(at + 4, controller.indexOf(", cacheChoice", at));
    }

    private static void assertImage(View view, String url) {
        assertEquals(url, imageUrl(view));
    }
}

/*
 * Renders one post card in a feed. It inflates the item layout, fills avatar, name, text and a
 * relative publish time from a Post, lays out up to four image thumbnails, and shows a like list
 * and comment rows beneath. Thumbnail views and comment TextViews come from two static caches
 * shared by every instance. They go back to those caches whenever the card is rebound, and are
 * built from the application context so a cached view holds no screen. Callers set the viewer with
 * setMy before setPost, because setPost compares the post's author to that id to decide whether to
 * show the delete button. Like, comment-button, delete and comment-row clicks go to one
 * OnItemClickListener, while thumbnail clicks open a full-size preview directly.
 */
package com.zalviren.p.fkj.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zalviren.p.fkj.FkjApplication;
import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.adapter.OnItemClickListener;
import com.zalviren.p.fkj.bean.Attachment;
import com.zalviren.p.fkj.bean.Comment;
import com.zalviren.p.fkj.bean.Media;
import com.zalviren.p.fkj.bean.Post;
import com.zalviren.p.fkj.bean.UserInfo;
import com.zalviren.p.fkj.photopicker.PreviewActivity;
import com.zalviren.p.fkj.utils.DisplayUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class PostView extends RelativeLayout implements View.OnClickListener {
    /**
     * Millisecond spans used by to(); ONE_DAY is 86,400,000, well inside int range.
     */
    private static final int ONE_MINUTE = 60 * 1000;
    private static final int ONE_HOUR = 60 * ONE_MINUTE;
    private static final int ONE_DAY = 24 * ONE_HOUR;
    /**
     * Static and shared, used only for times before the start of the current year; prints
     * zero-padded year-month-day.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd", Locale.CHINA);
    /**
     * Midnight of the current day and January 1 of the current year, in epoch milliseconds; -1
     * means not yet computed, and the first call to to() fills both.
     */
    private static long TODAY_START = -1L; // today start.
    private static long YEAR_START = -1; // this year start

    private LayoutInflater inflater;

    private SimpleDraweeView headView;
    private TextView nameView;
    private TextView contentView;
    private TextView timeView;
    private TextView likeView;
    private TextView commentView;
    private TextView deleteView;
    private FrameLayout imgFrameView;

    private Post post;
    private OnItemClickListener<Post> listener;
    private long myUserId;
    private List<Comment> comments;
    private List<UserInfo> lovers;
    private boolean love;

    /**
     * Image attachments of the bound post in list order; setAttachment clears and refills it on
     * each bind.
     */
    private List<Attachment> imgAttachments = new ArrayList<>();
    /**
     * Pixel sizes computed once in init from the screen width and dp values; they drive every
     * thumbnail layout.
     */
    private int attachmentMaxWidth;
    private int singleImgMaxHeight;
    private int margins5dp;
    private int mulImgWidth;
    /**
     * Full-size URLs kept parallel to imgAttachments, so the index a thumbnail carries in key_data
     * points at its own entry when the preview opens.
     */
    private ArrayList<String> previewPhotos = new ArrayList<>();

    public PostView(Context context) {
        super(context);
        init(context, null);
    }

    public PostView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PostView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public PostView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Every constructor ends here; attrs is not read.
     */
    private void init(Context context, AttributeSet attrs) {
        inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.item_moments, this);

        // The image area is the screen width less 75dp.
        this.attachmentMaxWidth = FkjApplication.screenWidth - DisplayUtil.dip2px(context, 75);
        this.singleImgMaxHeight = DisplayUtil.dip2px(context, 200);
        this.margins5dp = DisplayUtil.dip2px(context, 5);
        // Three square cells with two 5dp gaps fill the area: with a 900 px area and 15 px gaps,
        // (900 - 30) / 3 = 290 px per cell.
        this.mulImgWidth = (this.attachmentMaxWidth - margins5dp * 2) / 3;

        headView = findViewById(R.id.item_moments_user_head);
        nameView = findViewById(R.id.item_moments_user_name);
        contentView = findViewById(R.id.item_moments_text);
        timeView = findViewById(R.id.item_moments_time);
        likeView = findViewById(R.id.item_moments_like);
        commentView = findViewById(R.id.item_moments_comment);
        deleteView = findViewById(R.id.item_moments_delete);
        imgFrameView = findViewById(R.id.item_moments_imgs);
        commentFrameView = findViewById(R.id.item_moments_comment_frame);
        loversView = findViewById(R.id.item_moments_lovers);
        loveLineView = findViewById(R.id.item_moments_love_line);
        commentsView = findViewById(R.id.item_moments_comments);

        // Only these three views come from the layout; comment rows and thumbnails get this
        // listener when they are taken from a cache.
        likeView.setOnClickListener(this);
        commentView.setOnClickListener(this);
        deleteView.setOnClickListener(this);
    }

    /**
     * Stores the viewer id that setPost checks. Passing true hides the like and comment buttons;
     * passing false leaves their visibility as it was.
     */
    public void setMy(boolean my, long userId) {
        this.myUserId = userId;

        if (my) {
            likeView.setVisibility(GONE);
            commentView.setVisibility(GONE);
        }
    }

    /**
     * The drawable sits at the end (right) of the like text; swapping it is the only visual
     * change.
     */
    private void setLove() {
        if (love) {
            likeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_moments_like, 0);
        } else {
            likeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_moments_unlike, 0);
        }
    }

    /**
     * Rebinds text, avatar, time and delete button from info, and recycles the previous thumbnails
     * through setAttachment; lovers and comments are bound separately.
     */
    public void setPost(Post info) {
        this.post = info;

        headView.setImageURI(info.getFullAvatar());
        nameView.setText(info.nickname);
        contentView.setText(info.content);
        timeView.setText(to(info.publishDate));

        // The myUserId > 0 check keeps delete hidden while no viewer was set (field default 0),
        // even for a post whose userId is 0.
        if (info.userId == myUserId && myUserId > 0) {
            deleteView.setVisibility(VISIBLE);
        } else {
            deleteView.setVisibility(GONE);
        }

        setAttachment(info.attachments);
    }

    /**
     * Formats an epoch-millisecond time relative to now. Checks run from finest to coarsest, and
     * the first match wins.
     */
    public static String to(long time) {
        long now = System.currentTimeMillis();

        // Today's and this year's starts are computed on the first call in the process and again
        // once a day has passed since, and reused by every other call and every PostView.
        if (TODAY_START < 0 || now - TODAY_START >= ONE_DAY) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(now));
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            TODAY_START = calendar.getTimeInMillis();

            calendar.set(Calendar.MONTH, 0);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            YEAR_START = calendar.getTimeInMillis();
        }

        long offsetTime = now - time;
        String s;

        // Elapsed-time checks come before calendar-day checks, so a post from 30 minutes ago just
        // after midnight still gets the minutes label rather than yesterday. A future time gives a
        // negative offset and also lands here.
        if (offsetTime < ONE_MINUTE) {
            s = "刚刚";
        } else if (offsetTime < ONE_HOUR) {
            long mins = offsetTime / ONE_MINUTE;
            s = String.format(Locale.CHINA, "%d分钟前", mins);
        } else if (time > TODAY_START) {
            long hours = offsetTime / ONE_HOUR;
            s = String.format(Locale.CHINA, "%d小时前", hours);
        } else if (time > TODAY_START - ONE_DAY) {
            s = "昨天";
        } else if (time > YEAR_START) {
            // Adding one day before dividing rounds up: 2.5 days elapsed gives 3.5 / 1 = 3 days.
            long days = (offsetTime + ONE_DAY) / ONE_DAY;
            s = String.format(Locale.CHINA, "%d天前", days);
        } else {
            // Anything before January 1 of this year shows the full date.
            s = toDate(time);
        }

        return s;
    }

    private static String toDate(long postDate) {
        return dateFormat.format(new Date(postDate));
    }

    public void setLove(boolean love) {
        this.love = love;
        setLove();
    }

    /**
     * Looked up in init together with the other views, although declared here.
     */
    private TextView loversView;//点赞人列表
    private View commentFrameView;
    private View loveLineView;
    private LinearLayout commentsView;

    /**
     * Replaces the lovers and keeps the comments from the last call, so visibility is recomputed
     * for both.
     */
    public void updateLovers(List<UserInfo> lovers) {
        setLoversAndComments(lovers, this.comments);
    }

    public void updateComments(List<Comment> comments) {
        setLoversAndComments(this.lovers, comments);
    }

    /**
     * Stores both lists and picks one of four layouts; the divider line appears only when both are
     * present.
     */
    public void setLoversAndComments(List<UserInfo> lovers, List<Comment> comments) {
        this.lovers = lovers;
        this.comments = comments;

        // Null and empty lists are treated the same.
        boolean hasLovers = lovers != null && lovers.size() > 0;
        boolean hasComments = comments != null && comments.size() > 0;

        if (hasComments) Log.d("zzh", "PostView comments:" + comments.size());

        if (hasLovers && hasComments) {
            commentFrameView.setVisibility(VISIBLE);
            loveLineView.setVisibility(VISIBLE);
            loversView.setVisibility(VISIBLE);
            commentsView.setVisibility(VISIBLE);

            setLoversUi();
            setCommentsUi();
        } else if (hasLovers) {
            commentFrameView.setVisibility(VISIBLE);
            loveLineView.setVisibility(GONE);
            loversView.setVisibility(VISIBLE);
            commentsView.setVisibility(GONE);

            setLoversUi();
        } else if (hasComments) {
            commentFrameView.setVisibility(VISIBLE);
            loveLineView.setVisibility(GONE);
            loversView.setVisibility(GONE);
            commentsView.setVisibility(VISIBLE);

            setCommentsUi();
        } else {
            // With neither list, only the outer frame is hidden; the inner views keep their old
            // visibility and content inside it.
            commentFrameView.setVisibility(GONE);
        }
    }

    /**
     * Reached only with a non-empty list. With names A and B the text is "icon A、B、", and
     * deleteCharAt drops the final separator to give "icon A、B".
     */
    private void setLoversUi() {
        if (lovers != null) {
            StringBuilder sb = new StringBuilder("icon");//由于将like icon放在了textview start位置，故这里为icon占了一个位置
            sb.append(" ");

            for (UserInfo lover : lovers) {
                sb.append(lover.getNickname("匿名")).append("、");
            }
            sb.deleteCharAt(sb.length() - 1);

            SpannableString spanString = new SpannableString(sb);
            Drawable likes = getResources().getDrawable(R.drawable.icon_moments_like);
            likes.setBounds(0, 0, likes.getIntrinsicWidth(), likes.getIntrinsicHeight());

            ImageSpan span = new ImageSpan(likes, ImageSpan.ALIGN_BOTTOM);
            // The span covers the four placeholder characters, so they render as the like
            // drawable.
            spanString.setSpan(span, 0, "icon".length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            loversView.setText(spanString);
        }
    }

    /**
     * Every current row goes back to the shared cache before the rows are rebuilt, so no view is
     * attached twice; null comments are skipped.
     */
    private void setCommentsUi() {
        while (commentsView.getChildCount() > 0) {
            TextView view = (TextView) commentsView.getChildAt(0);
            commentsView.removeView(view);
            // A cached view holds no listener, so it keeps no PostView or screen alive.
            view.setOnClickListener(null);
            commentViewCache.add(view);
        }

        if (comments != null) {
            TextView commentView;
            for (Comment item : comments) {
                if (item == null) continue;
                commentView = toCommentView(item);
                commentsView.addView(commentView);
            }
        }
    }

    /**
     * Bolds the prefix: author "A", target "B" and content "hi" give "A@B: hi" with len 5, so
     * characters 0–5 are bold. The @ part appears only when atUserId is positive and the name is
     * non-empty.
     */
    private TextView toCommentView(Comment comment) {
        StringBuilder sb = new StringBuilder();
        sb.append(comment.publishUsername);

        if (comment.atUserId > 0L && !TextUtils.isEmpty(comment.atUserName)) {
            sb.append("@");
            sb.append(comment.atUserName);
        }
        sb.append(": ");

        int len = sb.length();
        sb.append(comment.content);

        SpannableString spannableString = new SpannableString(sb);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD),
                0, len, Spanned.SPAN_INCLUSIVE_INCLUSIVE);//设置粗体

        TextView commentView = popCommentView();
        commentView.setText(spannableString);
        // onClick reads the Comment back from this tag.
        commentView.setTag(R.id.key_data, comment);
        return commentView;
    }

    /**
     * Static and shared by every PostView; views enter when a card is rebound and leave through
     * the pop methods.
     */
    private static List<View> imgViewCache = new LinkedList<>();
    private static List<TextView> commentViewCache = new LinkedList<>();

    /**
     * Takes the first cached view or builds a new one; in both cases this PostView becomes its
     * click listener.
     */
    private TextView popCommentView() {
        TextView result;

        if (commentViewCache.size() > 0) {
            result = commentViewCache.remove(0);
        } else {
            result = new TextView(getContext().getApplicationContext());
            StateListDrawable stateListDrawable = new StateListDrawable();

            Drawable pressed = new ColorDrawable(getResources().getColor(R.color.baseGrayBg));
            // 0xFFFFFF has a zero alpha byte, so the idle state draws nothing and only the pressed
            // state shows grey.
            Drawable def = new ColorDrawable(0xFFFFFF);
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
            stateListDrawable.addState(new int[]{}, def);

            result.setBackgroundDrawable(stateListDrawable);
            // This shared id routes clicks on any row to the post_detail_comment case in onClick.
            result.setId(R.id.post_detail_comment);
            result.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            result.setTextColor(0xFF1C1C1C);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            result.setLayoutParams(lp);
        }
        // Every view handed out reports its clicks to this PostView.
        result.setOnClickListener(this);
        return result;
    }

    /**
     * idx is the position in previewPhotos. key_file_type is set once at creation and tells
     * setAttachment that the view may go back to the cache.
     */
    private View popImageView(int idx) {
        View result;

        if (imgViewCache.size() > 0) {
            result = imgViewCache.remove(0);
        } else {
            // Application context, so a cached view does not hold on to a screen.
            result = LayoutInflater.from(getContext().getApplicationContext()).inflate(R.layout.post_img, null);

            result.setId(R.id.post_detail_img);
            result.setTag(R.id.key_file_type, Media.IMAGE);
        }

        result.setTag(R.id.key_data, idx);
        result.setOnClickListener(this);
        return result;
    }

    /**
     * First returns the previous thumbnails to the cache, then binds the image attachments of
     * list.
     */
    private void setAttachment(List<Attachment> list) {
        while (imgFrameView.getChildCount() > 0) {
            View view = imgFrameView.getChildAt(0);
            imgFrameView.removeView(view);

            // Only views tagged IMAGE or PICTURE are cached; others are just dropped.
            Media type = (Media) view.getTag(R.id.key_file_type);

            switch (type) {
                case IMAGE:
                case PICTURE:
                    view.setOnClickListener(null);
                    imgViewCache.add(view);
                    break;
                default:
                    Log.d("zzh", "PostView setAttachment Media type unknown");
                    break;
            }
        }
        imgFrameView.removeAllViews();

        // A null or empty list hides the frame.
        if (list == null || list.size() == 0) {
            imgFrameView.setVisibility(GONE);
            return;
        }

        //找到第一个图片附件
        Attachment first = null;
        int index = 0;
        // The list is non-empty here, so reading index 0 is in range; the loop stops at the first
        // IMAGE or PICTURE.
        do {
            Attachment att = list.get(index);
            if (att.getMedia() == Media.IMAGE || att.getMedia() == Media.PICTURE) {
                first = att;
                break;
            }
            index++;
        } while (index < list.size());

        // With no IMAGE or PICTURE attachment the emptied frame is hidden.
        if (first == null) {
            imgFrameView.setVisibility(GONE);
            return;
        }
        Media type = first.getMedia();

        switch (type) {
            case IMAGE:
            case PICTURE:
                imgAttachments.clear();
                previewPhotos.clear();
                Attachment attachment;
                // Starts at the first image and skips later non-image attachments, so positions in
                // previewPhotos match thumbnail order.
                for (int i = index; i < list.size(); i++) {
                    attachment = list.get(i);
                    if (attachment.getMedia() == Media.PICTURE || attachment.getMedia() == Media.IMAGE) {
                        imgAttachments.add(attachment);
                        previewPhotos.add(attachment.getFullUrl());//生成大图列表
                    }
                }

                imgFrameView.setVisibility(VISIBLE);
                setImg(imgAttachments);
                break;
            case AUDIO:
                return;
            case VIDEO:
                return;
            case MUSIC:
                return;
            default:
                imgFrameView.setVisibility(GONE);
                break;
        }
    }

    /**
     * Sizes a lone thumbnail to its width/height ratio within attachmentMaxWidth by
     * singleImgMaxHeight.
     */
    private void setLayoutParams4Single(View view, Attachment info) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();

        if (lp == null) {
            lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }

        lp.setMargins(0, 0, 0, 0);

        // The clamp keeps the ratio at least 0.5, so the thumbnail is never more than twice as
        // tall as it is wide.
        float ratio = info.width / info.height;
        if (ratio < 0.5f) {
            ratio = 0.5f;
        }

        // Width-bound if the image would be too wide at max height. For example, with ratio = 2,
        // max width 300 px and max height 400 px, 800 > 300, so the size becomes 300 × 150.
        if ((singleImgMaxHeight * ratio) > attachmentMaxWidth) {
            int w = attachmentMaxWidth;
            int h = (int) (w / ratio);
            lp.width = w;
            lp.height = h;
        } else {
            int h = singleImgMaxHeight;
            int w = (int) (h * ratio);
            lp.width = w;
            lp.height = h;
        }

        view.setLayoutParams(lp);
    }

    /**
     * Places square cells in one row, each stepped by one cell plus a gap: with 290 px cells and
     * 15 px gaps the left margins are 0, 305 and 610. Any higher index shares the third slot.
     */
    private void setLayoutParams4Multiple(View view, int index) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }

        switch (index) {
            case 0:
                lp.setMargins(0, 0, 0, 0);
                break;
            case 1:
                lp.setMargins(mulImgWidth + margins5dp, 0, 0, 0);
                break;
            case 2:
                lp.setMargins((mulImgWidth + margins5dp) * 2, 0, 0, 0);
                break;
            default:
                lp.setMargins((mulImgWidth + margins5dp) * 2, 0, 0, 0);
                break;
        }

        lp.width = mulImgWidth;
        lp.height = mulImgWidth;

        view.setLayoutParams(lp);
    }

    /**
     * Places four cells in a 2×2 grid using the three-column cell size. Indexes 2 and 3 move down
     * by one cell plus a gap, and any higher index shares the last slot.
     */
    private void setLayoutParams4Four(View view, int index) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }

        switch (index) {
            case 0:
                lp.setMargins(0, 0, 0, 0);
                break;
            case 1:
                lp.setMargins(mulImgWidth + margins5dp, 0, 0, 0);
                break;
            case 2:
                lp.setMargins(0, mulImgWidth + margins5dp, 0, 0);
                break;
            case 3:
                lp.setMargins(mulImgWidth + margins5dp, mulImgWidth + margins5dp, 0, 0);
                break;
            default:
                lp.setMargins(mulImgWidth + margins5dp, mulImgWidth + margins5dp, 0, 0);
                break;
        }

        lp.width = mulImgWidth;
        lp.height = mulImgWidth;

        view.setLayoutParams(lp);
    }

    /**
     * Chooses a layout by count: one image sized to its shape, two or three in a row, four in a
     * grid. For any other count no view is added.
     */
    private void setImg(List<Attachment> data) {
        int size = data.size();

        switch (size) {
            case 1: {
                View view = popImageView(0);
                Attachment info = data.get(0);

                setLayoutParams4Single(view, info);

                SimpleDraweeView imgView = (SimpleDraweeView) view;
                // Aspect ratio 0 leaves the size to the width and height set just above; the grid
                // cases force squares with 1.0.
                imgView.setAspectRatio(0);
                imgView.setImageURI(info.getThumbnailUrl());
                imgFrameView.addView(view);
            }
            break;

            case 2:
            case 3: {
                for (int idx = 0; idx < size; idx++) {
                    View view = popImageView(idx);

                    setLayoutParams4Multiple(view, idx);

                    Attachment info = data.get(idx);
                    SimpleDraweeView imgView = (SimpleDraweeView) view;
                    imgView.setAspectRatio(1.0f);
                    imgView.setImageURI(info.getThumbnailUrl());

                    imgFrameView.addView(view);
                }
            }
            break;

            case 4: {
                for (int idx = 0; idx < size; idx++) {
                    View view = popImageView(idx);
                    setLayoutParams4Four(view, idx);

                    Attachment info = data.get(idx);
                    SimpleDraweeView imgView = (SimpleDraweeView) view;
                    imgView.setAspectRatio(1.0f);
                    imgView.setImageURI(info.getThumbnailUrl());

                    imgFrameView.addView(view);
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Dispatches by view id. The like button sends UNLOVE when the post is already loved and LOVE
     * otherwise; with no listener, listener actions are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_moments_like:
                if (listener != null) {
                    int actionId = love ? OnItemClickListener.TYPE_VIEW_UNLOVE : OnItemClickListener.TYPE_VIEW_LOVE;
                    listener.onItemClick(actionId, v, null, post);
                }
                break;
            case R.id.item_moments_comment:
                if (listener != null) {
                    listener.onItemClick(OnItemClickListener.TYPE_VIEW_COMMENT_BTN, v, null, post);
                }
                break;

            case R.id.post_detail_comment: {
                Comment info = (Comment) v.getTag(R.id.key_data);
                if (listener != null && info != null) {
                    listener.onItemClick(OnItemClickListener.TYPE_VIEW_COMMENT, v, null, info);
                }
            }
            break;

            case R.id.post_detail_img: {
                // Unboxes the Integer index set by popImageView.
                int index = (int) v.getTag(R.id.key_data);

                // Opens the preview on the full-size list at the tapped position.
                Intent intent = new Intent(getContext(), PreviewActivity.class);
                intent.putExtra("onlyShow", true);
                intent.putExtra("downable", true);
                intent.putExtra("photo", previewPhotos);
                intent.putExtra("idx", index);
                getContext().startActivity(intent);
            }
            break;

            case R.id.item_moments_delete:
                if (listener != null) {
                    listener.onItemClick(OnItemClickListener.TYPE_VIEW_DELETE, v, null, post);
                }
                break;

            default:
                break;
        }
    }

    public void setListener(OnItemClickListener<Post> listener) {
        this.listener = listener;
    }

    /**
     * Updates the like state and lovers together, then refreshes the icon and the lovers area,
     * keeping the current comments.
     */
    public void updateLove(boolean isLove, List<UserInfo> lovers) {
        this.love = isLove;
        this.lovers = lovers;

        setLove();
        setLoversAndComments(this.lovers, this.comments);
    }
}

/*
 * Shows one comment on a talk: avatar, nickname, text, time, and a nested list of sub-comment
 * rows. setComment binds the TalkComment and passes its sub-comment list to setComments, which
 * shows or hides the frame and rebuilds the rows through setCommentsUi. Rows are plain TextViews
 * kept in a static cache that every instance shares: a rebuild moves the current rows into the
 * cache, and popCommentView takes them back out. The reply button, the delete button and each row
 * all send clicks to onClick, which reports to the OnItemClickListener with either the bound
 * comment or the row's sub-comment.
 */
package com.zalviren.p.fkj.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zalviren.p.fkj.FkjApplication;
import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.adapter.OnItemClickListener;
import com.zalviren.p.fkj.bean.TalkComment;
import com.zalviren.p.fkj.bean.TalkSubComment;
import com.zalviren.p.fkj.utils.DisplayUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class TalkCommentView extends RelativeLayout implements View.OnClickListener {
    /**
     * Static, so rows freed by one TalkCommentView are reused by another. It holds rows that have
     * no parent and are ready for addView.
     */
    private static List<TextView> commentViewCache = new LinkedList<>();

    private SimpleDateFormat format = new SimpleDateFormat("yyy-MM-dd HH:mm", Locale.CHINA);
    private TextView nameView;
    private TextView timeView;
    private TextView contentView;
    private TextView commentView;
    private TextView delView;
    private View commentFrameView;
    private LinearLayout commentsView;
    private SimpleDraweeView headView;

    private LayoutInflater inflater;
    private OnItemClickListener<TalkComment> listener;

    private int attachmentMaxWidth;
    private int singleImgMaxHeight;
    private int mulImgWidth;
    private int margins5dp;

    private TalkComment comment;
    private List<TalkSubComment> comments;

    public TalkCommentView(Context context) {
        super(context);
        init(context, null);
    }

    public TalkCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TalkCommentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public TalkCommentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_talk_comment, this);
        // Worked example for the three-column width below: with attachmentMaxWidth at 855 px and
        // margins5dp at 15 px, (855 - 30) / 3 = 275 px per image, and integer division drops any
        // remainder.
        attachmentMaxWidth = FkjApplication.screenWidth - DisplayUtil.dip2px(context, 75);
        singleImgMaxHeight = DisplayUtil.dip2px(context, 200);
        margins5dp = DisplayUtil.dip2px(context, 5);
        // 多张图，中间5dp空隙
        mulImgWidth = (attachmentMaxWidth - margins5dp * 2) / 3;
        // 头像
        headView = findViewById(R.id.talk_comment_user_head);
        nameView = findViewById(R.id.talk_comment_user_name);
        // 内容
        contentView = findViewById(R.id.talk_comment_text);
        commentView = findViewById(R.id.talk_comment_comment);
        delView = findViewById(R.id.talk_comment_del);
        timeView = findViewById(R.id.talk_comment_time);
        commentView.setOnClickListener(this);
        delView.setOnClickListener(this);
        // 评论
        commentFrameView = findViewById(R.id.talk_comment_comment_frame);
        commentsView = findViewById(R.id.talk_comment_comments);
    }

    public void setComment(TalkComment comment) {
        this.comment = comment;
        // Rebinds every field, so one instance can be reused for another comment. The delete
        // button is hidden on each bind.
        headView.setImageURI(comment.getFullAvatar());
        nameView.setText(comment.nickname);
        contentView.setText(comment.content);
        // Date(long) reads publishDate as milliseconds since the epoch.
        timeView.setText(format.format(new Date(comment.publishDate)));
        setComments(comment.discussCommentList);
        delView.setVisibility(GONE);
    }

    public void setComments(List<TalkSubComment> comments) {
        this.comments = comments;
        // A null list and an empty list are treated the same way: the whole comment frame is
        // hidden.
        boolean hasComments = comments != null && comments.size() > 0;
        if (hasComments) {
            Log.d("dbg", "PostView comments:" + comments.size());
        }
        if (hasComments) {
            commentFrameView.setVisibility(VISIBLE);
            commentsView.setVisibility(VISIBLE);
            setCommentsUi();
        } else {
            commentFrameView.setVisibility(GONE);
        }
    }

    // 更新评论列表
    private void setCommentsUi() {
        // Always takes child 0 because removeView shifts the other children down. The loop empties
        // commentsView before the rows are rebuilt, and the cast holds because toCommentView adds
        // only TextViews.
        while (commentsView.getChildCount() > 0) {
            TextView view = (TextView) commentsView.getChildAt(0);
            commentsView.removeView(view);
            // A cached row holds no listener, so it keeps no comment view or screen alive.
            view.setOnClickListener(null);
            commentViewCache.add(view);
        }
        if(comments != null) {
            for (TalkSubComment comment : comments) {
                // Null entries are skipped, so they never produce an empty row.
                if (comment != null) {
                    View view = toCommentView(comment);
                    commentsView.addView(view);
                }
            }
        }
    }

    private View toCommentView(TalkSubComment subComment) {
        StringBuilder userContent = new StringBuilder();
        userContent.append(subComment.nickname);
        // The @ mention appears only when atUserId is positive and atUsername is not empty. For
        // nickname "Ann", atUsername "Bo" and content "hi", the text is "Ann@Bo: hi", namesLen is
        // 8, and the bold span covers "Ann@Bo: ".
        if (subComment.atUserId > 0 && !TextUtils.isEmpty(subComment.atUsername)) {
            userContent.append("@").append(subComment.atUsername);
        }
        userContent.append(": ");
        int namesLen = userContent.length();
        userContent.append(subComment.content);
        SpannableString spannableString = new SpannableString(userContent);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, namesLen, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        TextView view = popCommentView();
        view.setText(spannableString);
        // onClick reads this tag back to find out which sub-comment a row stands for.
        view.setTag(R.id.key_data, subComment);
        return view;
    }


    /**
     * Reuses a cached view when one exists. Only newly built views get the background and style
     * set here, and they are built with the application context. Every view handed out reports
     * its clicks to this view.
     */
    private TextView popCommentView() {
        TextView textView;
        if (commentViewCache.size() > 0) {
            textView = commentViewCache.remove(0);
        } else {
            // Using the application context lets a cached row outlive the screen that created it,
            // so any TalkCommentView can reuse it.
            textView = new TextView(getContext().getApplicationContext());
            StateListDrawable stateListDrawable = new StateListDrawable();
            Drawable pressed = new ColorDrawable(getResources().getColor(R.color.baseGrayBg));
            Drawable normal = new ColorDrawable(0xffffff);
            // The pressed state is added before the empty state set, because a StateListDrawable
            // uses the first entry that matches and the empty set matches any state.
            stateListDrawable.addState(new int[]{
                    android.R.attr.state_pressed
            }, pressed);
            stateListDrawable.addState(new int[]{
            }, normal);
            textView.setBackgroundDrawable(stateListDrawable);
            // This id sends clicks from pooled rows into the talk_sub_comment branch of onClick.
            textView.setId(R.id.talk_sub_comment);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView.setTextColor(0xff1c1c1c);
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        // Set on every pop because setCommentsUi cleared the listener when the row went into the
        // cache.
        textView.setOnClickListener(this);
        return textView;
    }

    @Override
    public void onClick(View view) {
        // comment is the TalkComment last passed to setComment, and it is null before the first
        // bind.
        switch (view.getId()){
            case R.id.talk_comment_comment:
                if(listener != null){
                    // The sub-comment item passes the TalkSubComment instead of the comment.
                    listener.onItemClick(OnItemClickListener.TYPE_VIEW_COMMENT_BTN, view, null, comment);
                }
                break;
            case R.id.talk_comment_del:
                if(listener != null){
                    listener.onItemClick(OnItemClickListener.TYPE_VIEW_DELETE, view, null, comment);
                }
                break;
            case R.id.talk_sub_comment:
                // A row whose tag is missing produces no callback.
                TalkSubComment subComment = (TalkSubComment) view.getTag(R.id.key_data);
                //评论子项
                if(listener != null && subComment != null){
                    listener.onItemClick(OnItemClickListener.TYPE_VIEW_COMMENT, view, null, subComment);
                }
                break;
        }
    }

    public void setListener(OnItemClickListener<TalkComment> listener){
        this.listener = listener;
    }
}

/*
 * Shows a talk as a list row or in full: title, optional body, reply count and publish date, all
 * bound from a Talk by setTalk. A click anywhere on the view reports TYPE_ITEM with the currently
 * bound Talk to the OnItemClickListener set through setListener.
 */
package com.zalviren.p.fkj.view;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.adapter.OnItemClickListener;
import com.zalviren.p.fkj.bean.Talk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TalkView extends RelativeLayout {
    private SimpleDraweeView headView;
    private TextView titleView;
    private TextView contentView;
    private TextView commentView;
    private TextView timeView;

    private LayoutInflater inflater;
    private OnItemClickListener<Talk> listener;

    private SimpleDateFormat format = new SimpleDateFormat("yyy-MM-dd", Locale.CHINA);
    private Talk talk;

    public TalkView(Context context) {
        super(context);
        init(context, null);
    }

    public TalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TalkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public TalkView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.item_talk, this);
        headView = findViewById(R.id.item_talk_user_head);
        titleView = findViewById(R.id.item_talk_title);
        contentView = findViewById(R.id.item_talk_content);
        commentView = findViewById(R.id.item_talk_comment);
        timeView = findViewById(R.id.item_talk_time);
        // The handler reads listener and talk only when a click happens, so setListener and
        // setTalk can be called in either order after construction. Before setTalk is called, it
        // passes a null talk.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    listener.onItemClick(OnItemClickListener.TYPE_ITEM, TalkView.this, null, talk);
                }
            }
        });
    }

    public void setListener(OnItemClickListener<Talk> listener){
        this.listener = listener;
    }

    public Talk getTalk() {
        return talk;
    }

    public void setTalk(Talk talk, boolean isItem) {
        this.talk = talk;
        titleView.setText(talk.title);
        // isItem true hides the body for use as a list row; false shows the body and fills it.
        if(isItem) {
            contentView.setVisibility(GONE);
        }else {
            contentView.setVisibility(VISIBLE);
            contentView.setText(talk.content);
        }
        commentView.setText(toComment(talk.commentCount));
        timeView.setText(format.format(new Date(talk.publishDate)));
    }

    /**
     * Caps the participant count in its label the same way toComment caps the reply count.
     */
    private String toCount(int count){
        return count < 1000 ? String.format(Locale.CHINA, "参与人数(%d)", count) : "参与人数(999+)";
    }

    /**
     * Counts of 1000 and above are capped in the label: 999 gives "跟帖(999)" and 1200 gives
     * "跟帖(999+)".
     */
    private String toComment(int count){
        return count < 1000 ? String.format(Locale.CHINA, "跟帖(%d)", count) : "跟帖(999+)";
    }

}

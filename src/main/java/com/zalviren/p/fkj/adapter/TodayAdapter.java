/*
 * Shows one talk, then a divider line and its comments, with a load-more row when more comments
 * exist, or a single placeholder when there is no talk. getItemCount works out which of four
 * layouts applies and stores it in status. getItemViewType and onBindViewHolder then branch on
 * that stored value, so both depend on getItemCount having run since the last setData. Comment
 * rows are TalkCommentViews that report clicks to this adapter, which forwards them to the
 * listener from setListener. The constructor only records the type it is given.
 */
package com.zalviren.p.fkj.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.bean.Talk;
import com.zalviren.p.fkj.bean.TalkComment;
import com.zalviren.p.fkj.view.TalkCommentView;
import com.zalviren.p.fkj.view.TalkView;

import java.util.List;

/** 话题及其评论的adapter */
public class TodayAdapter
    extends RecyclerView.Adapter<SimpleHolder<?, ?>> implements OnItemClickListener<TalkComment> {
    public static final int TYPE_OLD = 1;
    public static final int TYPE_TODAY = 2;
    public final int        type;

    public TodayAdapter(int type) {
        this.type = type;
    }

    /**
     * Layout states worked out by getItemCount, with status holding the latest. status starts at
     * 0, which matches none of them. Before the first count, getItemViewType therefore falls back
     * to TYPE_NO_TOPIC and onBindViewHolder binds nothing.
     */
    private static final int STA_NO_TOPIC = 1;
    private static final int STA_NO_COMMENT = 2;
    private static final int STA_HAS_COMMENT = 3;
    private static final int STA_MORE_COMMENT = 4;

    private Talk talk;
    private List<TalkComment> comments;
    private boolean hasMore;
    private OnItemClickListener<TalkComment> listener;
    private int status;

    public void setData(Talk talk, List<TalkComment> comments, boolean hasMore) {
        this.talk = talk;
        this.comments = comments;
        setHasMore(hasMore);
        notifyDataSetChanged();
    }

    private void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    /**
     * Worked counts: no talk gives 1 row. A talk with a null or empty comment list gives 3 rows:
     * talk, line and no-comment placeholder. A talk with 4 comments gives 6 rows, or 7 with
     * hasMore. hasMore is ignored when there are no comments.
     */
    @Override
    public int getItemCount() {
        int count = 0;
        if (talk == null) {
            status = STA_NO_TOPIC;
        } else if (comments == null || comments.size() == 0) {
            status = STA_NO_COMMENT;
        } else {
            if (hasMore) {
                status = STA_MORE_COMMENT; // 有更多消息
            } else {
                status = STA_HAS_COMMENT;   // 有评论
            }
        }
        switch (status) {
            case STA_NO_TOPIC:
                count = 1;
                break;
            case STA_NO_COMMENT:
                count = 3;
                break;
            case STA_HAS_COMMENT:
                count = comments.size() + 2; // 话题 && 横线
                break;
            case STA_MORE_COMMENT:
                count = comments.size() + 2 + 1; // 话题 && 横线 && 加载更多
                break;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // The default covers STA_NO_TOPIC, whose only row is the placeholder.
        int viewType = TYPE_NO_TOPIC;
        switch (status) {
            case STA_NO_COMMENT:
                if (position == 0) viewType = TYPE_TOPIC;
                else if (position == 1) viewType = TYPE_LINE;
                else viewType = TYPE_NO_COMMENT;
                break;
            case STA_HAS_COMMENT:
                if (position == 0) viewType = TYPE_TOPIC;
                else if (position == 1) viewType = TYPE_LINE;
                else viewType = TYPE_COMMENT;
                break;
            case STA_MORE_COMMENT:
                // With 3 comments and more to load, positions 2 to 4 are comments and position 5,
                // which is comments.size() + 2, is the load-more row.
                if (position == 0) viewType = TYPE_TOPIC;
                else if (position == 1) viewType = TYPE_LINE;
                else if (position == comments.size() + 2) viewType = TYPE_MORE;
                else viewType = TYPE_COMMENT;
                break;
        }
        return viewType;
    }

    @SuppressWarnings("unchecked")
    @Override
    public SimpleHolder<?, ?> onCreateViewHolder(ViewGroup parent, @OnItemClickListener.ViewType int viewType) {
        SimpleHolder<?, ?> holder = null;
        switch (viewType) {
            case TYPE_TOPIC:
                // The topic TalkView is given no listener, so its clicks are not relayed through
                // this adapter.
                TalkView talkView = new TalkView(parent.getContext());
                holder = new SimpleHolder(talkView, viewType);
                break;
            case TYPE_COMMENT:
                TalkCommentView commentView = new TalkCommentView(parent.getContext());
                commentView.setListener(this);
                holder = new SimpleHolder(commentView, viewType);
                break;
            case TYPE_MORE:
                View footView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_load_more, parent, false);
                holder = new SimpleHolder(footView, viewType);
                break;
            case TYPE_NO_TOPIC:
                View emptyView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_empty, parent, false);
                holder = new SimpleHolder(emptyView, viewType);
                break;
            case TYPE_NO_COMMENT:
                // This uses the same layout as TYPE_NO_TOPIC but a separate view type, so recycling
                // keeps the two apart.
                View noCommentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_empty, parent, false);
                holder = new SimpleHolder(noCommentView, viewType);
                break;
            case TYPE_LINE:
                View line = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_line, parent, false);
                holder = new SimpleHolder(line, viewType);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(SimpleHolder<?, ?> holder, int position) {
        // This branches on status rather than on holder.viewType. The two agree because
        // getItemViewType derived each position's type from the same status.
        switch (status) {
            case STA_NO_TOPIC: //do nothing
                break;
            case STA_NO_COMMENT:
                // Only the talk row needs data. The line and the no-comment placeholder are static
                // layouts.
                if (position == 0) setTalk(talk, holder);
                break;
            case STA_HAS_COMMENT:
                if (position == 0) {
                    setTalk(talk, holder);
                } else if (position == 1) {
                    /* nothing*/
                } else {
                    // Two rows come before the first comment, so row 2 maps to comments[0].
                    setComment(comments.get(position - 2), holder);
                }
                break;
            case STA_MORE_COMMENT:
                if (position == 0) {
                    setTalk(talk, holder);
                } else if (position == 1 || position == comments.size() + 2) {
                    // do nothing
                } else { //显示留言
                    // Same offset as in the case above, so position 3 shows comments[1].
                    setComment(comments.get(position - 2), holder);
                }
                break;
        }
    }

    public void setListener(OnItemClickListener<TalkComment> listener) {
        this.listener = listener;
    }

    /**
     * The cast relies on position 0 being TYPE_TOPIC, which getItemViewType assigns in every state
     * that has a talk.
     */
    private void setTalk(@NonNull Talk talk, SimpleHolder<?, ?> holder) {
        TalkView talkView = (TalkView) holder.itemView;
        talkView.setTalk(talk, false);
    }

    private void setComment(@NonNull TalkComment comment, SimpleHolder<?, ?> holder) {
        TalkCommentView commentView = (TalkCommentView) holder.itemView;
        commentView.setComment(comment);
    }

    /**
     * TalkCommentView rows call this method, because onCreateViewHolder registers the adapter on
     * each of them.
     */
    @Override
    public void onItemClick(@ViewType int type, View v, SimpleHolder<TalkComment, ?> holder, Object obj) {
        if (listener != null) listener.onItemClick(type, v, holder, obj);
    }
}

/*
 * Feeds a RecyclerView with talk rows drawn by TalkView, adds a load-more footer when hasMore is
 * set, or shows one placeholder row when the list is null or empty. Every TalkView reports its
 * clicks to this adapter, which forwards them to the listener from setItemClickListener. Binding
 * keeps holderMap in step, so each talk id maps to the holder last bound to it.
 */
package com.zalviren.p.fkj.adapter;

import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.bean.Talk;
import com.zalviren.p.fkj.utils.ASSERTS;
import com.zalviren.p.fkj.view.TalkView;

import java.util.List;

/** 话题list的adapter */
public class TalkAdapter extends RecyclerView.Adapter<SimpleHolder<Talk, ?>>
    implements OnItemClickListener<Talk> {

  private List<Talk> talks;
  private OnItemClickListener<Talk> listener;
  /**
   * Entries are added and removed only in onBindViewHolder. setData leaves them as they are.
   */
  private LongSparseArray<SimpleHolder<Talk, TalkView>> holderMap =
      new LongSparseArray<>();
  private boolean hasMore;

  public void setData(List<Talk> talks, boolean hasMore) {
    this.talks = talks;
    setHasMore(hasMore);
    notifyDataSetChanged();
  }

  private void setHasMore(boolean hasMore) {
    this.hasMore = hasMore;
  }

  /**
   * TYPE_EMPTY is the single empty row at position 0. TYPE_ITEM covers positions inside the list,
   * and TYPE_FOOT is the footer at position talks.size().
   */
  @SuppressWarnings("ConstantConditions") @OnItemClickListener.ViewType @Override
  public int getItemViewType(int position) {
    @OnItemClickListener.ViewType int viewType = TYPE_EMPTY;
    if (talks == null || talks.size() == 0) {
      ASSERTS.isTrue(position == 0);
      viewType = TYPE_EMPTY;
    } else if (position < talks.size()) {
      viewType = TYPE_ITEM;
    } else {
      ASSERTS.isTrue(position == talks.size());
      viewType = TYPE_FOOT;
    }
    return viewType;
  }

  @Override public int getItemCount() {
    if (talks == null || talks.size() == 0) {
      // Example: 5 talks with hasMore set give 6 rows, the last being the footer at position 5.
      // Without hasMore the same 5 talks give 5 rows.
      return 1;
    }
    if (hasMore) {
      return talks.size() + 1;
    }
    return talks.size();
  }

  @Override public SimpleHolder<Talk, ?> onCreateViewHolder(ViewGroup parent,
      @OnItemClickListener.ViewType int viewType) {
    SimpleHolder<Talk, ?> holder = null;
    switch (viewType) {
      case TYPE_ITEM:
        TalkView talkView = new TalkView(parent.getContext());
        // The adapter is the listener for every TalkView it creates, and it relays their clicks in
        // onItemClick.
        talkView.setListener(this);
        holder = new SimpleHolder<>(talkView, viewType);
        break;
      case TYPE_FOOT:
        View footView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.layout_load_more, parent, false);
        holder = new SimpleHolder<>(footView, viewType);
        break;
      case TYPE_EMPTY:
        View emptyView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.layout_empty, parent, false);
        holder = new SimpleHolder<>(emptyView, viewType);
        break;
      default:
        // getItemViewType only ever returns the three types handled above.
        break;
    }
    return holder;
  }

  @SuppressWarnings("unchecked")
  @Override public void onBindViewHolder(SimpleHolder<Talk, ?> holder,
      int position) {
    switch (holder.viewType) {
      case TYPE_ITEM:
        Talk talk = talks.get(position);
        TalkView talkView = (TalkView) holder.itemView;
        // The TalkView is filled before the holder's data changes, so getData below still returns
        // the talk this row showed before.
        talkView.setTalk(talk, true);

        Talk old = holder.getData();
        if (old != null) {
          // The previous talk's entry is dropped whichever holder it points to. The new talk is
          // then mapped to this holder, replacing any holder mapped to it before.
          holderMap.remove(old.id);
        }
        holder.bindData(talk);
        // The cast holds because only TYPE_ITEM holders reach this branch, and each of them wraps
        // a TalkView.
        holderMap.put(talk.id, (SimpleHolder<Talk, TalkView>) holder);
        break;
      default:
        break;
    }
  }

  public void setItemClickListener(OnItemClickListener<Talk> listener) {
    this.listener = listener;
  }

  @Override public void onItemClick(@OnItemClickListener.ViewType int type,
      View v, SimpleHolder<Talk, ?> holder, Object obj) {
    if (listener != null) listener.onItemClick(type, v, holder, obj);
  }
}

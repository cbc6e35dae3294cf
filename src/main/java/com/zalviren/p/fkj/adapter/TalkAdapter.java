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
   * Type 4 is the single empty row at position 0. Type 0 covers positions inside the list, and
   * type 1 is the footer at position talks.size().
   */
  @SuppressWarnings("ConstantConditions") @OnItemClickListener.ViewType @Override
  public int getItemViewType(int position) {
    @OnItemClickListener.ViewType int viewType = 4;
    if (talks == null || talks.size() == 0) {
      ASSERTS.isTrue(position == 0);
      viewType = 4;
    } else if (position < talks.size()) {
      viewType = 0;
    } else {
      ASSERTS.isTrue(position == talks.size());
      viewType = 1;
    }
    return viewType;
  }

  /**
   * For example, 3 talks with hasMore give 4 rows, and row 3 is the footer. With no talks there is
   * one placeholder row.
   */
  @Override public int getItemCount() {
    if (talks == null || talks.size() == 0) {
      return 1;
    }
    if (hasMore) {
      return talks.size() + 1;
    }
    return talks.size();
  }

  /**
   * These view types must stay in step with getItemViewType. Any other type leaves the holder
   * null.
   */
  @Override public SimpleHolder<Talk, ?> onCreateViewHolder(ViewGroup parent,
      @OnItemClickListener.ViewType int viewType) {
    SimpleHolder<Talk, ?> holder = null;
    switch (viewType) {
      case 0:
        TalkView talkView = new TalkView(parent.getContext());
        // TalkView clicks go through this adapter to whichever listener is set at click time.
        talkView.setListener(this);
        holder = new SimpleHolder<>(talkView, viewType);
        break;
      case 1:
        View footView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.layout_load_more, parent, false);
        holder = new SimpleHolder<>(footView, viewType);
        break;
      case 4:
        View emptyView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.layout_empty, parent, false);
        holder = new SimpleHolder<>(emptyView, viewType);
        break;
      default:
        break;
    }
    return holder;
  }

  @SuppressWarnings("unchecked")
  @Override public void onBindViewHolder(SimpleHolder<Talk, ?> holder,
      int position) {
    switch (holder.viewType) {
      case 0:
        Talk talk = talks.get(position);
        TalkView talkView = (TalkView) holder.itemView;
        talkView.setTalk(talk, true);

        Talk old = holder.getData();
        if (old != null) {
          holderMap.remove(old.id);
        }
        holder.bindData(talk);
        holderMap.put(talk.id, (SimpleHolder<Talk, TalkView>) holder);
        break;
      default:
        break;
    }
  }

  public void setItemClickListener(OnItemClickListener<Talk> listener) {
    this.listener = listener;
  }

  /**
   * Forwards a click to the item listener. It does nothing while no listener is set.
   */
  @Override public void onItemClick(@OnItemClickListener.ViewType int type,
      View v, SimpleHolder<Talk, ?> holder, Object obj) {
    if (listener != null) listener.onItemClick(type, v, holder, obj);
  }
}

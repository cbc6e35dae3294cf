/*
 * Feeds a RecyclerView with question rows inflated from a layout, adds a load-more footer when
 * hasMore is set, or shows one placeholder row when the list is null or empty. Every item view
 * shares one click listener. That listener finds the row's SimpleHolder through the view tag set
 * by SimpleHolder's constructor and hands it to the listener from setItemClickListener. Row text
 * is written straight into child views found through the holder's cached lookups.
 */
package com.zalviren.p.fkj.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.bean.Question;
import com.zalviren.p.fkj.utils.ASSERTS;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static com.zalviren.p.fkj.adapter.OnItemClickListener.TYPE_EMPTY;
import static com.zalviren.p.fkj.adapter.OnItemClickListener.TYPE_FOOT;
import static com.zalviren.p.fkj.adapter.OnItemClickListener.TYPE_ITEM;

public class QuestionListAdapter
    extends RecyclerView.Adapter<SimpleHolder<Question, View>> {

  private List<Question> dataList;
  /**
   * One formatter per adapter, used only while binding. It writes a four-digit year, month and day
   * joined by hyphens.
   */
  private SimpleDateFormat format =
      new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
  private boolean hasMore;
  private OnItemClickListener<Question> itemClickListener;
  private View.OnClickListener itemListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      // The tag is set in SimpleHolder's constructor, so every item view made in
      // onCreateViewHolder carries its holder. The object passed on is always null here.
      SimpleHolder<Question, View> holder =
          (SimpleHolder<Question, View>) v.getTag(R.id.item_key_holder);
      if (itemClickListener != null) {
        itemClickListener.onItemClick(holder.viewType, v, holder, null);
      }
    }
  };

  public void setData(List<Question> dataList, boolean hasMore) {
    this.dataList = dataList;
    setHasMore(hasMore);
    // A change in hasMore changes the row count by one, so the whole list is refreshed rather than
    // a range.
    notifyDataSetChanged();
  }

  private void setHasMore(boolean hasMore) {
    this.hasMore = hasMore;
  }

  @Override
  public SimpleHolder<Question, View> onCreateViewHolder(ViewGroup parent,
      @OnItemClickListener.ViewType int viewType) {
    SimpleHolder<Question, View> holder = null;
    switch (viewType) {
      case TYPE_ITEM:
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_question_list, parent, false);
        // The listener is set once, when the view is created. Recycled views keep it, so binding
        // never has to attach it again.
        view.setOnClickListener(itemListener);
        holder = new SimpleHolder<>(view, viewType);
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
    }
    return holder;
  }

  @Override public void onBindViewHolder(SimpleHolder<Question, View> holder,
      int position) {
    switch (holder.viewType) {
      case TYPE_ITEM:
        Question data = dataList.get(position);
        // Binding the question first lets a click handler read it back through holder.getData.
        holder.bindData(data);
        holder.getTextView(R.id.item_question_list_title).setText(data.title);
        holder.getTextView(R.id.item_question_list_profile)
            .setText(data.description);
        // Cleared on every bind so that a recycled row never keeps text left over from an earlier
        // question.
        holder.getTextView(R.id.item_question_list_src).setText("");
        holder.getTextView(R.id.item_question_list_time)
            .setText(format.format(new Date(data.publishDate)));
        break;
    }
  }

  @OnItemClickListener.ViewType @Override public int getItemViewType(
      int position) {
    // A null list falls through with TYPE_EMPTY, so it shows the single empty row at position 0.
    @OnItemClickListener.ViewType int viewType = TYPE_EMPTY;
    if (dataList != null) {
      if (dataList.size() == 0) {
        ASSERTS.isTrue(position == 0);
        viewType = TYPE_EMPTY;
      } else if (position < dataList.size()) {
        viewType = TYPE_ITEM;
      } else {
        ASSERTS.isTrue(position == dataList.size());
        viewType = TYPE_FOOT;
      }
    } else {
      ASSERTS.isTrue(position == 0);
    }
    return viewType;
  }

  @Override public int getItemCount() {
    // With hasMore false there is no footer row, even though getItemViewType would map position
    // size to TYPE_FOOT.
    if (dataList == null || dataList.size() == 0) return 1;
    if (hasMore) {
      return dataList.size() + 1;
    }
    return dataList.size();
  }

  public void setItemClickListener(OnItemClickListener<Question> listener) {
    this.itemClickListener = listener;
  }
}

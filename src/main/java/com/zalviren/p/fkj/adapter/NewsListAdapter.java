/*
 * Adapter for a paged list of news Abstracts. Each item row shows the title, intro, source and
 * publish date. A null or empty list shows a single empty-state row, and when hasMore is set a
 * load-more footer follows the items. All item rows share one click listener field, which reads
 * the holder from the row's view tag and reports its view type to the listener set with
 * setItemClickListener, passing a null tag.
 */
package com.zalviren.p.fkj.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.bean.Abstract;
import com.zalviren.p.fkj.utils.ASSERTS;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static com.zalviren.p.fkj.adapter.OnItemClickListener.TYPE_EMPTY;
import static com.zalviren.p.fkj.adapter.OnItemClickListener.TYPE_FOOT;
import static com.zalviren.p.fkj.adapter.OnItemClickListener.TYPE_ITEM;

public class NewsListAdapter extends RecyclerView.Adapter<SimpleHolder<Abstract, View>> {
    /**
     * Shows only the date part of publishDate, with no time of day.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    private List<Abstract> dataList;
    private boolean hasMore;
    private OnItemClickListener<Abstract> itemClickListener;

    /**
     * Keeps the caller's list reference; hasMore must be set before notifyDataSetChanged so the
     * new count includes or drops the footer.
     */
    public void setData(List<Abstract> dataList, boolean hasMore) {
        this.dataList = dataList;
        setHasMore(hasMore);
        notifyDataSetChanged();
    }

    @Override
    public SimpleHolder<Abstract, View> onCreateViewHolder(ViewGroup parent, int viewType) {
        SimpleHolder<Abstract, View> holder = null;
        switch (viewType) {
            case TYPE_ITEM: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_news_list, parent, false);
                // itemListener is assigned in its field initializer, which runs before any view
                // holder can be created, so it is set by this point.
                view.setOnClickListener(itemListener);
                holder = new SimpleHolder<>(view, viewType);
                break;
            }
            case TYPE_EMPTY: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_empty, parent, false);
                holder = new SimpleHolder<>(view, viewType);
                break;
            }
            case TYPE_FOOT: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_load_more, parent, false);
                holder = new SimpleHolder<>(view, viewType);
                break;
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(SimpleHolder<Abstract, View> holder, int position) {
        switch (holder.viewType) {
            case TYPE_ITEM: {
                // Positions index the list directly; the footer, if any, comes after the last
                // index.
                Abstract data = dataList.get(position);
                holder.bindData(data);
                holder.getTextView(R.id.item_news_list_title).setText(data.title);
                holder.getTextView(R.id.item_news_list_profile).setText(data.intro);
                holder.getTextView(R.id.item_news_list_src).setText(data.source);
                holder.getTextView(R.id.item_news_list_time).setText(format.format(new Date(data.publishDate)));
                break;
            }
            case TYPE_EMPTY:

                break;
            case TYPE_FOOT:
                break;
        }
    }

    private void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    @OnItemClickListener.ViewType
    @Override
    public int getItemViewType(int position) {
        int type = TYPE_ITEM;
        if (dataList == null || dataList.size() == 0) {
            ASSERTS.isTrue(position == 0);
            return TYPE_EMPTY;
        } else if (position >= dataList.size()) {
            ASSERTS.isTrue(position == dataList.size());
            type = TYPE_FOOT;
        }
        return type;
    }

    @Override
    public int getItemCount() {
        // Must match getItemViewType: 1 when empty, size + 1 with a footer, otherwise size.
        if (dataList == null || dataList.size() == 0) return 1;
        if (hasMore) return dataList.size() + 1;
        return dataList.size();
    }

    public void setItemClickListener(OnItemClickListener<Abstract> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    private View.OnClickListener itemListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SimpleHolder<Abstract, View> holder = (SimpleHolder<Abstract, View>) view.getTag(R.id.item_key_holder);
            // Does nothing when no listener is set; the item itself stays reachable through the
            // holder.
            if (itemClickListener != null) itemClickListener.onItemClick(holder.viewType, view, holder, null);
        }
    };
}

/*
 * Adapter for a home feed. An optional header view supplied by the caller takes position 0,
 * followed by one row per Abstract news item. Item rows show a type icon and name resolved through
 * NewsType.to, plus the intro, source and publish time; the item image is always hidden. The data
 * list and header are fixed at construction, and this class never calls a notify method itself.
 * Row clicks report the view type and holder to the listener set with setOnItemListener, with a
 * null tag.
 */
package com.zalviren.p.fkj.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.bean.Abstract;
import com.zalviren.p.fkj.bean.NewsType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static com.zalviren.p.fkj.adapter.OnItemClickListener.TYPE_HOME;
import static com.zalviren.p.fkj.adapter.OnItemClickListener.TYPE_ITEM;

public class HomeAdapter extends RecyclerView.Adapter<SimpleHolder<Abstract, View>> implements View.OnClickListener {
    /**
     * Formats publish times as year-month-day hour:minute.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
    /**
     * A single view instance serves as the header; it is only ever used for position 0.
     */
    private final View headView;
    private final List<Abstract> datas;
    private OnItemClickListener<Abstract> listener;

    public HomeAdapter(View headView, List<Abstract> datas) {
        this.headView = headView;
        this.datas = datas;
    }

    @OnItemClickListener.ViewType
    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header only when a header view was given; otherwise it is an ordinary
        // item.
        if (position == 0 && headView != null) {
            return TYPE_HOME;
        }
        return TYPE_ITEM;
    }

    @Override
    public SimpleHolder<Abstract, View> onCreateViewHolder(ViewGroup parent, @OnItemClickListener.ViewType int viewType) {
        SimpleHolder<Abstract, View> holder = null;
        switch (viewType) {
            case TYPE_HOME: {
                holder = new SimpleHolder<>(headView, viewType);
                break;
            }
            case TYPE_ITEM: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home, parent, false);
                holder = new SimpleHolder<>(view, viewType);
                view.setOnClickListener(this);
                break;
            }

            default:
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(SimpleHolder<Abstract, View> holder, int position) {
        switch (holder.viewType) {
            case TYPE_HOME:
                bindHomeView();
                break;
            case TYPE_ITEM:
                // With a header, data indexes lag positions by one: position 3 shows datas.get(2).
                if (headView == null) {
                    bindItemView(holder, datas.get(position));
                } else {
                    bindItemView(holder, datas.get(position - 1));
                }

                break;

            default:
                break;
        }
    }

    private void bindHomeView() {

    }

    private void bindItemView(SimpleHolder<Abstract, View> holder, Abstract data) {
        holder.bindData(data);
        NewsType type = NewsType.to(data.type);
        // The icon and label come from the NewsType matched to the item's type code.
        holder.getImageView(R.id.item_home_news_icon).setImageResource(type.iconResId);
        holder.getTextView(R.id.item_home_news_type).setText(type.nameResId);
        holder.getTextView(R.id.item_home_news_profile).setText(data.intro);
        holder.getTextView(R.id.item_home_news_src).setText(data.source);
        // publishDate is read as milliseconds since the epoch by the Date constructor.
        holder.getTextView(R.id.item_home_news_time).setText(format.format(new Date(data.publishDate)));
        holder.getImageView(R.id.item_home_news_img).setVisibility(View.GONE);
    }


    @Override
    public int getItemCount() {
        // Example: 5 items with a header give 6 rows and without one give 5; a null list gives 1
        // with a header and 0 without.
        return headView == null ? (datas == null ? 0 : datas.size()) : (datas == null ? 1 : datas.size() + 1);
    }

    public void setOnItemListener(OnItemClickListener<Abstract> listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Ignores clicks when no holder is found for the view or no listener is set.
        SimpleHolder<Abstract, View> holder = SimpleHolder.to(v, Abstract.class);
        if (listener != null && holder != null) {
            listener.onItemClick(holder.viewType, v, holder, null);
        }
    }
}

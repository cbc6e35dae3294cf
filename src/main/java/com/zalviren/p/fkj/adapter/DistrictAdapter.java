/*
 * Adapter that lists District names, one simple text row each, or a single empty-state row when
 * the list is null or empty. getItemViewType only yields TYPE_EMPTY or TYPE_ITEM, so no footer row
 * appears. Each item row uses this adapter as its click listener; on a click it reads the row's
 * holder from the view tag stored under item_key_holder and passes the holder's bound district to
 * the listener set with setItemClickListener.
 */
package com.zalviren.p.fkj.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.bean.District;

import java.util.List;

import static com.zalviren.p.fkj.adapter.OnItemClickListener.TYPE_EMPTY;
import static com.zalviren.p.fkj.adapter.OnItemClickListener.TYPE_FOOT;
import static com.zalviren.p.fkj.adapter.OnItemClickListener.TYPE_ITEM;

public class DistrictAdapter extends RecyclerView.Adapter<SimpleHolder<District, View>> implements View.OnClickListener {
    private List<District> districts;
    private OnItemClickListener<District> listener;

    /**
     * Keeps the caller's list reference and redraws all rows.
     */
    public void setData(List<District> districts) {
        this.districts = districts;
        notifyDataSetChanged();
    }

    @Override
    public SimpleHolder<District, View> onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case TYPE_ITEM: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_simple, parent, false);
                view.setOnClickListener(this);
                break;
            }
            case TYPE_EMPTY:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_empty, parent, false);
                break;
            case TYPE_FOOT:
                break;
        }
        return new SimpleHolder<>(view, viewType);
    }

    @Override
    public void onBindViewHolder(SimpleHolder<District, View> holder, int position) {
        switch (holder.viewType) {
            case TYPE_ITEM: {
                // Positions index the list directly, since there is no header row.
                District district = districts.get(position);
                setItem(holder, district);
                break;
            }
            case TYPE_FOOT:
                break;
            case TYPE_EMPTY:
                break;
        }
    }

    private void setItem(SimpleHolder<District, View> holder, @NonNull District district) {
        // Binding the district lets onClick read it back later through getData.
        holder.bindData(district);
        holder.getTextView(R.id.simple_name).setText(district.name);
    }

    @Override
    public int getItemCount() {
        // One row for the empty state, otherwise one row per district.
        return districts == null || districts.size() == 0 ? 1 : districts.size();
    }

    @Override
    public int getItemViewType(int position) {
        return (districts == null || districts.size() == 0) ? TYPE_EMPTY : TYPE_ITEM;
    }

    @Override
    public void onClick(View v) {
        // The holder comes from the clicked view's tag; if either that tag or the listener is
        // missing, the click is ignored.
        SimpleHolder<District, View> holder = (SimpleHolder<District, View>) v.getTag(R.id.item_key_holder);
        if (listener != null && holder != null) {
            listener.onItemClick(holder.viewType, v, holder, holder.getData());
        }
    }

    public void setItemClickListener(OnItemClickListener<District> listener) {
        this.listener = listener;
    }
}

/*
 * Adapter that lists UserGroups, each row showing the group name under an optional heading. The
 * heading shows the first character of the group's sort key, and only when that character differs,
 * ignoring case, from the previous row's, so consecutive groups sharing a letter sit under one
 * heading. A null or empty list shows a single empty-state row. Item clicks read the holder from
 * the row's view tag and pass its bound group to the listener set with setItemClickListener.
 */
package com.zalviren.p.fkj.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.bean.UserGroup;

import java.util.List;

import static com.zalviren.p.fkj.adapter.OnItemClickListener.TYPE_EMPTY;
import static com.zalviren.p.fkj.adapter.OnItemClickListener.TYPE_FOOT;
import static com.zalviren.p.fkj.adapter.OnItemClickListener.TYPE_ITEM;

public class GroupAdapter extends RecyclerView.Adapter<SimpleHolder<UserGroup, View>> implements View.OnClickListener {
    private List<UserGroup> data;
    private OnItemClickListener<UserGroup> listener;

    /**
     * Keeps the caller's list reference and redraws all rows.
     */
    public void setData(List<UserGroup> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        int type = TYPE_ITEM;
        // Only an empty or null list changes the type; every position of a non-empty list is an
        // item.
        if (data == null || data.size() == 0) return TYPE_EMPTY;
        return type;
    }

    @Override
    public SimpleHolder<UserGroup, View> onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case TYPE_ITEM: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group, parent, false);
                view.setOnClickListener(this);
                break;
            }
            case TYPE_FOOT:
                break;
            case TYPE_EMPTY: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_empty, parent, false);
                break;
            }
        }
        return new SimpleHolder<>(view, viewType);
    }

    @Override
    public void onBindViewHolder(SimpleHolder<UserGroup, View> holder, int position) {
        switch (holder.viewType) {
            case TYPE_ITEM: {
                // The previous group is needed to decide whether this row starts a new letter
                // heading; the first row has no predecessor.
                UserGroup group = data.get(position);
                if (position == 0) {
                    setItem(holder, group, null);
                } else {
                    setItem(holder, group, data.get(position - 1));
                }
                break;
            }
            case TYPE_FOOT:
                break;
            case TYPE_EMPTY:
                break;
        }
    }

    /**
     * Example with sort keys "Apple", "avocado", "Banana": row 0 shows heading "A"; row 1 hides it
     * because "a" equals "A" ignoring case; row 2 shows "B". If the current key is null or empty,
     * type stays null and equalsIgnoreCase(null) is false, so the heading is shown with null text.
     * If the previous key is null or empty, the heading is always shown.
     */
    private void setItem(@NonNull SimpleHolder<UserGroup, View> holder, @NonNull UserGroup group, UserGroup pre) {
        holder.bindData(group);
        String type = null;
        String sort = group.getSort();
        if (sort != null && sort.length() > 0) {
            type = sort.substring(0, 1);
        }
        boolean showPanel = true;
        if (pre == null) {
            showPanel = true;
        } else {
            String preSort = pre.getSort();
            if (preSort != null && preSort.length() > 0) {
                String preType = preSort.substring(0, 1);
                if (preType.equalsIgnoreCase(type)) {
                    showPanel = false;

                } else {
                    showPanel = true;
                }
            } else {
                showPanel = true;
            }

            Log.d("zzh", "pre:" + preSort);
        }
        // GONE rather than INVISIBLE removes the heading's space, so rows under the same letter
        // pack together.
        if (showPanel) {
            holder.getTextView(R.id.group_type).setVisibility(View.VISIBLE);
            holder.getTextView(R.id.group_type).setText(type);
        } else {
            holder.getTextView(R.id.group_type).setVisibility(View.GONE);
        }
        holder.getTextView(R.id.group_name).setText(group.name);
    }

    public void setItemClickListener(OnItemClickListener<UserGroup> listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // One row for the empty state, otherwise one row per group.
        return data == null || data.size() == 0 ? 1 : data.size();
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored if either the listener or the holder tag is missing.
        SimpleHolder<UserGroup, View> holder = (SimpleHolder<UserGroup, View>) v.getTag(R.id.item_key_holder);
        if (listener != null && holder != null) {
            listener.onItemClick(holder.viewType, v, holder, holder.getData());
        }
    }
}

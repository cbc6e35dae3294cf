/*
 * RecyclerView adapter that shows Demand entries in DemandView rows, taking each row's comment
 * list from the DemandDetailMgr given to the constructor. A null or empty list yields one
 * empty-state row, and when hasMore is set a load-more footer follows the items. Clicks inside a
 * DemandView reach this adapter, which is the view's listener, and are forwarded to the listener
 * set with setItemClickListener. On every item bind, holderMap is updated so that each demand id
 * maps to the holder currently showing it.
 */
package com.zalviren.p.fkj.adapter;

import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.bean.Demand;
import com.zalviren.p.fkj.bean.DemandComment;
import com.zalviren.p.fkj.utils.ASSERTS;
import com.zalviren.p.fkj.view.DemandView;

import java.util.List;

public class DemandAdapter extends RecyclerView.Adapter<SimpleHolder<Demand, ?>> implements OnItemClickListener<Demand> {
    private List<Demand> demands;
    private boolean hasMore;
    private OnItemClickListener<Demand> listener;
    /**
     * Maps demand id to the holder bound to it; a holder's old id is removed before it is rebound,
     * so each holder sits under at most one id.
     */
    private LongSparseArray<SimpleHolder<Demand, DemandView>> holderMap = new LongSparseArray<>();

    private final DemandDetailMgr demandDetailMgr;

    public DemandAdapter(DemandDetailMgr demandDetailMgr) {
        this.demandDetailMgr = demandDetailMgr;
    }

    /**
     * Keeps the caller's list reference and redraws every row; hasMore decides whether a footer
     * row is added after the items.
     */
    public void setData(List<Demand> demands, boolean hasMore) {
        this.demands = demands;
        setHasMore(hasMore);
        notifyDataSetChanged();
    }

    private void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    @Override
    public int getItemViewType(int position) {
        int type = TYPE_ITEM;
        if (demands == null || demands.size() == 0) {
            ASSERTS.isTrue(position == 0);
            return TYPE_EMPTY;
        } else if (position >= demands.size()) {
            ASSERTS.isTrue(position == demands.size());
            type = TYPE_FOOT;
        }
        return type;
    }

    @Override
    public int getItemCount() {
        // Must agree with getItemViewType: 1 when empty, size + 1 with a footer, otherwise size.
        if (demands == null || demands.size() == 0) return 1;
        if (hasMore) return demands.size() + 1;
        return demands.size();
    }

    @Override
    public SimpleHolder<Demand, ?> onCreateViewHolder(ViewGroup parent, @ViewType int viewType) {
        SimpleHolder<Demand, ?> holder = null;
        switch (viewType) {
            case TYPE_ITEM: {
                DemandView view = new DemandView(parent.getContext());
                // The adapter itself receives the view's clicks and forwards them in onItemClick.
                view.setListener(this);
                holder = new SimpleHolder<>(view, viewType);
                break;
            }
            case TYPE_FOOT: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_load_more, parent, false);
                holder = new SimpleHolder<>(view, viewType);
                break;
            }
            case TYPE_EMPTY: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_empty, parent, false);
                holder = new SimpleHolder<>(view, viewType);
                break;
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(SimpleHolder<Demand, ?> holder, int position) {
        switch (holder.viewType) {
            case TYPE_ITEM: {
                Demand demand = demands.get(position);
                DemandView view = (DemandView) holder.itemView;
                view.setDemand(demand);
                // The demand is passed as the tag alongside its id when asking for comments.
                view.setComments(demandDetailMgr.comments(demand.demandId, demand));

                // Example: a recycled holder that showed demand 7 is rebound to demand 9; entry 7
                // is removed before 9 is put, so 7 no longer points at a holder showing something
                // else.
                Demand oldDemand = holder.getData();
                if (oldDemand != null) holderMap.remove(oldDemand.demandId);
                holder.bindData(demand);
                //noinspection unchecked
                holderMap.put(demand.demandId, (SimpleHolder<Demand, DemandView>) holder);
                break;
            }
            default:
                break;
        }
    }

    public void setItemClickListener(OnItemClickListener<Demand> listener) {
        this.listener = listener;
    }

    @Override
    public void onItemClick(@ViewType int type, View view, SimpleHolder<Demand, ?> holder, Object data) {
        // Does nothing when no listener has been set.
        if (listener != null) listener.onItemClick(type, view, holder, data);
    }

    /**
     * Supplies the comments shown under a demand, looked up by its id, with the demand object
     * passed as the tag.
     */
    public interface DemandDetailMgr {
        List<DemandComment> comments(final long demandId, Object tag);
    }
}

/*
 * Scroll listener for a RecyclerView laid out by a LinearLayoutManager. On each scroll callback it
 * compares the last visible position with the adapter's last index, and on a match it calls the
 * subclass's loadMore().
 */
package com.zalviren.p.fkj.adapter;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls loadMore() whenever the list scrolls or lays out with its last item visible. It can fire
 * many times in a row, so loadMore() must guard against duplicate page requests.
 */
public abstract class LoadMoreListener extends RecyclerView.OnScrollListener {
    private final RecyclerView.Adapter<?> adapter;
    private final LinearLayoutManager layoutManager;

    public LoadMoreListener(RecyclerView.Adapter<?> adapter, LinearLayoutManager layoutManager) {
        this.adapter = adapter;
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // With 0 items both sides are -1 (NO_POSITION), so an empty list also calls loadMore().
        if (layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
            loadMore();
        }
    }

    public abstract void loadMore();
}

/*
 * Wraps a RecyclerView row view together with its view type and the item bound to it. The
 * constructor tags the view with the holder itself, which lets click handlers and the static to
 * method get the holder back from a bare view. getView caches child lookups by id, so repeated
 * binds of the same row skip findViewById.
 */
package com.zalviren.p.fkj.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalviren.p.fkj.R;

public class SimpleHolder<T, V extends View> extends RecyclerView.ViewHolder {

  private SparseArray<View> views = new SparseArray<>();

  @OnItemClickListener.ViewType
  public final int viewType;

  private T data;

  public SimpleHolder(V itemView, @OnItemClickListener.ViewType int viewType) {
    super(itemView);
    this.viewType = viewType;
    itemView.setTag(R.id.item_key_holder, this);
  }

  @NonNull
  public V getHoldView() {
    return (V) itemView;
  }

  public static <T, V extends View> SimpleHolder<T, V> to(@NonNull V view,
      Class<T> clazz) {
    SimpleHolder<T, V> holder =
        (SimpleHolder<T, V>) view.getTag(R.id.item_key_holder);
    // Returns null when the view carries no holder, or when the bound data is null or is not an
    // instance of the requested class.
    if (holder != null && clazz.isInstance(holder.data)) {
      return holder;
    }
    return null;
  }

  public void bindData(T data) {
    this.data = data;
  }

  public T getData() {
    return data;
  }

  public void onViewAttachedToWindow() {

  }

  public void onViewDetachedFromWindow() {

  }

  public TextView getTextView(int id) {
    return getView(id);
  }

  public ImageView getImageView(int id) {
    return getView(id);
  }

  public <T extends View> T getView(int id) {
    T view = null;
    try {
      view = (T) views.get(id);
      if (view == null) {
        view = (T) itemView.findViewById(id);
        // Failed lookups are not cached, so a missing id is searched again on every call.
        if (view != null) {
          views.put(id, view);
        }
      }
    } catch (ClassCastException e) {
      e.printStackTrace();
      view = null;
    }
    return view;
  }
}

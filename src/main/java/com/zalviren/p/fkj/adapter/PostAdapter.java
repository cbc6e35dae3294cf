/*
 * Feeds a RecyclerView with post rows, adds a load-more footer when hasMore is set, or shows one
 * placeholder row when the list is null or empty. Each post row is a PostView. At bind time it is
 * filled from the Post plus the love flag, lovers and comments that PostDetailMgr returns for that
 * post id. holderMap records which holder is currently bound to each post id, so the update
 * methods can refresh one visible row without rebinding the list. Clicks raised by a PostView come
 * back through this adapter's onItemClick and go on to the listener from setListener.
 */
package com.zalviren.p.fkj.adapter;

import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.bean.Comment;
import com.zalviren.p.fkj.bean.Post;
import com.zalviren.p.fkj.bean.UserInfo;
import com.zalviren.p.fkj.utils.ASSERTS;
import com.zalviren.p.fkj.view.PostView;

import java.util.List;

/** 动态list的adapter */
public class PostAdapter extends RecyclerView.Adapter<SimpleHolder<Post, ?>>
    implements OnItemClickListener<Post> {

  private List<Post> posts;
  private OnItemClickListener<Post> listener;
  private final PostDetailMgr postDetailMgr;
  private boolean isMy;
  private long myUserId;
  private boolean hasMore;

  /**
   * Maps a post id to the holder last bound to that post. Entries are only added in
   * onBindViewHolder.
   */
  private LongSparseArray<SimpleHolder<Post, PostView>> holderMap =
      new LongSparseArray<>();

  public PostAdapter(PostDetailMgr postDetailMgr, boolean isMy, long myUserId) {
    this.postDetailMgr = postDetailMgr;
    this.isMy = isMy;
    this.myUserId = myUserId;
  }

  public void setData(List<Post> posts, boolean hasMore) {
    this.posts = posts;
    setHasMore(hasMore);
    // The old entries refer to posts of the replaced list, so they are dropped. Until rows are
    // bound again, the update methods find no holder and do nothing.
    holderMap.clear();
    notifyDataSetChanged();
  }

  /**
   * View types are TYPE_ITEM for a post, TYPE_FOOT for the load-more footer and TYPE_EMPTY for the
   * empty placeholder. They must match getItemViewType.
   */
  @Override public SimpleHolder<Post, ?> onCreateViewHolder(ViewGroup parent,
      @OnItemClickListener.ViewType int viewType) {
    SimpleHolder<Post, ?> holder = null;
    switch (viewType) {
      case TYPE_ITEM:
        PostView postView = new PostView(parent.getContext());
        // isMy and myUserId are fixed at construction, so every PostView created here gets the
        // same pair. The adapter itself receives the view's clicks.
        postView.setMy(isMy, myUserId);
        postView.setListener(this);
        holder = new SimpleHolder<>(postView, viewType);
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

  @SuppressWarnings("unchecked")
  @Override public void onBindViewHolder(SimpleHolder<Post, ?> holder,
      int position) {
    switch (holder.viewType) {
      case TYPE_ITEM:
        Post post = posts.get(position);
        PostView postView = (PostView) holder.itemView;
        postView.setPost(post);
        postView.setLove(postDetailMgr.love(post.postId));
        postView.setLoversAndComments(postDetailMgr.lovers(post.postId),
            postDetailMgr.comments(post.postId));

        // When a recycled holder is rebound, its old post's entry is removed only if it still
        // points at this holder. Another holder may have been bound to that post since, and that
        // holder must keep its entry.
        Post old = holder.getData();
        if (old != null) {
          SimpleHolder<Post, PostView> postPostViewSimpleHolder =
              holderMap.get(old.postId);
          if (postPostViewSimpleHolder == holder) {
            holderMap.remove(old.postId);
          }
        }
        holder.bindData(post);
        holderMap.remove(post.postId);
        // The unchecked cast holds because only TYPE_ITEM holders reach this branch, and each of
        // them was built around a PostView.
        holderMap.put(post.postId, (SimpleHolder<Post, PostView>) holder);
        break;
    }
  }

  @SuppressWarnings("ConstantConditions") @OnItemClickListener.ViewType @Override
  public int getItemViewType(int position) {
    @OnItemClickListener.ViewType int viewType = TYPE_EMPTY;
    // Positions follow getItemCount. With 3 posts and hasMore set, positions 0 to 2 are items and
    // position 3 is the footer. With no posts, only position 0 exists.
    if (posts == null || posts.size() == 0) {
      ASSERTS.isTrue(position == 0);
      viewType = TYPE_EMPTY;
    } else if (position < posts.size()) {
      viewType = TYPE_ITEM;
    } else {
      ASSERTS.isTrue(position == posts.size());
      viewType = TYPE_FOOT;
    }
    return viewType;
  }

  private void setHasMore(boolean hasMore) {
    this.hasMore = hasMore;
  }

  public boolean isHasMore() {
    return hasMore;
  }

  @Override public int getItemCount() {
    if (posts == null || posts.size() == 0) {
      return 1;
    }
    if (hasMore) {
      return posts.size() + 1;
    }
    return posts.size();
  }

  public void setListener(OnItemClickListener<Post> listener) {
    this.listener = listener;
  }

  @Override public void onItemClick(@ViewType int type, View v,
      SimpleHolder<Post, ?> holder, Object obj) {
    if (listener != null) listener.onItemClick(type, v, holder, obj);
  }

  /**
   * Only a post whose row is bound right now is refreshed. Any other post reads its state from
   * PostDetailMgr the next time it is bound.
   */
  public void updatePostLove(long postId, boolean love) {
    SimpleHolder<Post, PostView> postSimpleHolder = holderMap.get(postId);
    if (postSimpleHolder != null) {
      postSimpleHolder.getHoldView()
          .updateLove(love, postDetailMgr.lovers(postId));
    }
  }

  /**
   * Unlike updatePostLove, this reads the love flag from PostDetailMgr as well as the lovers,
   * instead of taking the flag as an argument.
   */
  public void updateLovers(long postId) {
    SimpleHolder<Post, PostView> postSimpleHolder = holderMap.get(postId);
    if (postSimpleHolder != null) {
      postSimpleHolder.getHoldView().setLove(postDetailMgr.love(postId));
      postSimpleHolder.getHoldView().updateLovers(postDetailMgr.lovers(postId));
    }
  }

  public void updateComments(long postId) {
    SimpleHolder<Post, PostView> postSimpleHolder = holderMap.get(postId);
    if (postSimpleHolder != null) {
      postSimpleHolder.getHoldView()
          .updateComments(postDetailMgr.comments(postId));
    }
  }

  public interface PostDetailMgr {
    boolean love(long postId);

    List<UserInfo> lovers(long postId);

    List<Comment> comments(long postId);
  }
}

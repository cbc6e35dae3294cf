/*
 * Plain entity for one like, built by UserInfo.to from a post id and a liker, and turned back into
 * a UserInfo with an id and a name.
 */
package com.zalviren.p.fkj.db;

/**
 * Entity mapped to table "POST_LOVE": one user who liked one post.
 */
public class PostLove {

    /**
     * PostDbMgr.loverKey(postId, userId).
     */
    private String postIdUserId;
    /**
     * Boxed, so NULL columns read as null; UserInfo.to(PostLove) unboxes userId, so such a row
     * needs it set.
     */
    private Long postId;
    private Long userId;
    private String userName;

    public PostLove() {
    }

    /**
     * UserInfo.to passes the loverKey string first, then the post id, the user id and the
     * nickname.
     */
    public PostLove(String postIdUserId, Long postId, Long userId, String userName) {
        this.postIdUserId = postIdUserId;
        this.postId = postId;
        this.userId = userId;
        this.userName = userName;
    }

    public String getPostIdUserId() {
        return postIdUserId;
    }

    public void setPostIdUserId(String postIdUserId) {
        this.postIdUserId = postIdUserId;
    }

    public Long getPostId() {
        return postId;
    }

    public void setPostId(Long postId) {
        this.postId = postId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}

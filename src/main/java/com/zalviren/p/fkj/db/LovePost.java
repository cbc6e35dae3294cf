/*
 * Holds the id of one post liked by the current user.
 */
package com.zalviren.p.fkj.db;

/**
 * Entity mapped to table "LOVE_POST": a post the current user likes, keyed by its id.
 */
public class LovePost {

    /**
     * Boxed, so a null key lets SQLite pick the row id on insert.
     */
    private Long postId;

    public LovePost() {
    }

    public LovePost(Long postId) {
        this.postId = postId;
    }

    public Long getPostId() {
        return postId;
    }

    public void setPostId(Long postId) {
        this.postId = postId;
    }
}

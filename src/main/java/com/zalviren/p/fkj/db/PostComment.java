/*
 * Plain entity for one stored post comment, read and written by PostCommentDao; Comment.to
 * converts it to and from the Comment bean.
 */
package com.zalviren.p.fkj.db;

/**
 * Entity mapped to table "POST_COMMENT": a comment on a post, keyed by the server's comment id.
 * toUserId and toUserName name the mentioned user, if any.
 */
public class PostComment {

    /**
     * Boxed so a column read as NULL stays null; commentId is the primary key.
     */
    private Long commentId;
    private Long postId;
    private Long userId;
    private String userName;
    /**
     * Null when read from a NULL column; Comment.to turns that into 0 on the way to a Comment.
     */
    private Long toUserId;
    private String toUserName;
    private String content;

    public PostComment() {
    }

    /**
     * Argument order matches the column order, which readEntity relies on when it builds an entity
     * from a cursor.
     */
    public PostComment(Long commentId, Long postId, Long userId, String userName, Long toUserId,
                       String toUserName, String content) {
        this.commentId = commentId;
        this.postId = postId;
        this.userId = userId;
        this.userName = userName;
        this.toUserId = toUserId;
        this.toUserName = toUserName;
        this.content = content;
    }

    public Long getCommentId() {
        return commentId;
    }

    public void setCommentId(Long commentId) {
        this.commentId = commentId;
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

    public Long getToUserId() {
        return toUserId;
    }

    public void setToUserId(Long toUserId) {
        this.toUserId = toUserId;
    }

    public String getToUserName() {
        return toUserName;
    }

    public void setToUserName(String toUserName) {
        this.toUserName = toUserName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}

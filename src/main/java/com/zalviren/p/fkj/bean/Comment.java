/*
 * Comment on a post, with two converters between this plain form and the stored PostComment row.
 */
package com.zalviren.p.fkj.bean;

import com.zalviren.p.fkj.db.PostComment;

/**
 * A comment on a post. atUserId is 0 or below when the comment mentions no one.
 */
public class Comment {
    public long commentId;
    public long postId;
    public long publishUserId;
    public String publishUsername;
    public long atUserId;
    public String atUserName;
    public String content;

    public static Comment to(PostComment postComment) {
        Comment comment = new Comment();
        // The ids are unboxed into long fields, so commentId, postId and userId must be set on the
        // row.
        comment.commentId = postComment.getCommentId();
        comment.postId = postComment.getPostId();
        comment.publishUserId = postComment.getUserId();
        comment.publishUsername = postComment.getUserName();
        // A null mention id becomes 0, the no-mention value.
        comment.atUserId = postComment.getToUserId() == null ? 0 : postComment.getToUserId();
        comment.atUserName = postComment.getToUserName();
        comment.content = postComment.getContent();
        return comment;
    }

    public static PostComment to(Comment comment) {
        // atUserId is boxed as it is, so a no-mention 0 is stored as 0, not null.
        return new PostComment(comment.commentId, comment.postId, comment.publishUserId,
                comment.publishUsername, comment.atUserId, comment.atUserName, comment.content);
    }
}

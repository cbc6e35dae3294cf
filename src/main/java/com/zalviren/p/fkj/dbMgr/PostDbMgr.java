/*
 * Wraps the three post DAOs of one session and stores per-post LovePost rows, the users who liked
 * a post, and a post's comments, each looked up by post id. The constructor and
 * IDbMgr.updateSession both call onUpdateSession, which takes the DAOs from the session, so every
 * method uses the session set last. Replacing a post's comments and renaming a user across likes
 * and comments run inside runInTx, so each one is committed as a whole or not at all.
 */
package com.zalviren.p.fkj.dbMgr;

import android.util.Log;

import com.zalviren.p.fkj.db.DaoSession;
import com.zalviren.p.fkj.db.LovePost;
import com.zalviren.p.fkj.db.LovePostDao;
import com.zalviren.p.fkj.db.PostComment;
import com.zalviren.p.fkj.db.PostCommentDao;
import com.zalviren.p.fkj.db.PostLove;
import com.zalviren.p.fkj.db.PostLoveDao;
import com.zalviren.p.fkj.utils.ASSERTS;

import java.util.List;

public class PostDbMgr extends IDbMgr{

    private DaoSession session;

    /**
     * Package-private, so instances come from ZzhDBInterface.newPostDbMgr, which also records them
     * for later session switches.
     */
    PostDbMgr(DaoSession session) {
        onUpdateSession(session);
    }

    @Override
    protected void onUpdateSession(DaoSession newSession) {
        // The DAO fields are replaced together with the session; keeping the old DAOs would keep
        // working on the previous database.
        session = newSession;

        lovePostDao = session.getLovePostDao();
        postLoveDao = session.getPostLoveDao();
        postCommentDao = session.getPostCommentDao();
    }


    private LovePostDao lovePostDao;
    private PostLoveDao postLoveDao;
    private PostCommentDao postCommentDao;


    public LovePost lovePost(long postId) {
        List<LovePost> lovePosts = lovePostDao
                .queryBuilder()
                .where(LovePostDao.Properties.PostId.eq(postId))
                .list();

        // Only the first matching row is returned, and null means the post has no row.
        return lovePosts == null || lovePosts.size() == 0 ? null
                : lovePosts.get(0);
    }

    public boolean putLovePost(long postId) {
        // Only the post id is set here; insertOrReplace returns the row id, so success means a
        // positive id.
        LovePost lovePost = new LovePost();
        lovePost.setPostId(postId);

        return lovePostDao.insertOrReplace(lovePost) > 0;
    }

    public boolean removeLovePost(long postId) {
        // Deletes every row for the post in one SQL statement and leaves any already loaded
        // objects in the identity scope; true is returned even when nothing matched.
        lovePostDao.queryBuilder()
                .where(LovePostDao.Properties.PostId.eq(postId))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();

        return true;
    }

    public List<PostLove> postLovers(long postId) {

        return postLoveDao.queryBuilder()
                .where(PostLoveDao.Properties.PostId.eq(postId))
                .list();
    }

    /**
     * A like row's key. The "_" keeps the ids apart: postId 12, loverId 345 gives "12_345", which
     * postId 123, loverId 45 can't give.
     */
    public static String loverKey(long postId, long loverId) {
        return postId + "_" + loverId;
    }

    public boolean putPostLover(long postId, long loverId, String nickname) {
        PostLove postLove = new PostLove();
        // A key built from both ids means a second like by the same user on the same post replaces
        // the first row instead of adding another.
        postLove.setPostIdUserId(loverKey(postId, loverId));

        postLove.setPostId(postId);
        postLove.setUserId(loverId);
        postLove.setUserName(nickname);

        return postLoveDao.insertOrReplace(postLove) > 0;
    }

    public boolean removePostLover(long postId, long loverId) {
        // Matches on the two id columns rather than the text key, so it removes the user's rows
        // for the post whatever their key holds.
        postLoveDao.queryBuilder()
                .where(PostLoveDao.Properties.PostId.eq(postId),
                        PostLoveDao.Properties.UserId.eq(loverId))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();

        return true;
    }

    public void saveLovers(List<PostLove> loverList) {
        // Writes the whole list in one transaction and replaces rows whose key already exists.
        postLoveDao.insertOrReplaceInTx(loverList);
    }

    public boolean saveComment(long commentId, long postId, long senderId, String senderName, long targetId, String targetName, String content) {
        PostComment comment = new PostComment();

        comment.setCommentId(commentId);
        comment.setPostId(postId);
        comment.setUserId(senderId);
        comment.setUserName(senderName);
        comment.setToUserId(targetId);
        comment.setToUserName(targetName);
        comment.setContent(content);

        // Success means insertOrReplace returned a positive row id.
        return postCommentDao.insertOrReplace(comment) > 0;
    }

    public List<PostComment> postComments(long postId) {
        List<PostComment> cmtList = postCommentDao.queryBuilder()
                .where(PostCommentDao.Properties.PostId.eq(postId))
                .list();

        Log.d("zzh", "PostDbMgr postComments:" + cmtList.size());

        return cmtList;
    }

    /**
     * Replaces all stored comments of a post with the given list by a delete and then inserts in
     * one transaction; an empty list just clears the post's comments.
     */
    public void updateComments(final long postId, final List<PostComment> comments) {
        Log.d("zzh", "PostDbMgr updateComments:" + comments.size());

        DaoSession session = (DaoSession) postCommentDao.getSession();
        session.runInTx(new Runnable() {
            @Override
            public void run() {
                postCommentDao.queryBuilder()
                        .where(PostCommentDao.Properties.PostId.eq(postId))
                        .buildDelete()
                        .executeDeleteWithoutDetachingEntities();

                // Counts are re-read after the delete and after the inserts and checked with
                // ASSERTS.isTrue; for example, 3 comments given and 3 found after inserting
                // passes.
                List<PostComment> existComments = postComments(postId);
                ASSERTS.isTrue(existComments.size() == 0);

                for (PostComment comment : comments) {
                    // Uses plain insert rather than insertOrReplace, so a key that clashes with a
                    // stored row throws, and runInTx then ends without committing.
                    postCommentDao.insert(comment);
                }
                List<PostComment> newComments = postComments(postId);
                ASSERTS.isTrue(newComments.size() == comments.size());
            }
        });
    }

    /**
     * Sets the new name on each like row of the given user, one update per row, all in one
     * transaction.
     */
    public void updateMyName4Loves(final long userId, final String nickname) {
        DaoSession session = (DaoSession) postLoveDao.getSession();
        session.runInTx(new Runnable() {
            @Override
            public void run() {
                List<PostLove> loves = postLoveDao.queryBuilder()
                        .where(PostLoveDao.Properties.UserId.eq(userId))
                        .list();
                if (loves != null) {
                    for (PostLove love : loves) {
                        love.setUserName(nickname);
                        postLoveDao.update(love);
                    }
                }
            }
        });
    }

    public void updateMyName4Comment(final long userId, final String nickname) {
        postCommentDao.getSession().runInTx(new Runnable() {
            @Override
            public void run() {
                // Selects comments the user sent or was sent; each side is then checked on its own
                // because one comment can match both, and then both names change.
                List<PostComment> comments =
                        postCommentDao.queryBuilder()
                                .whereOr(
                                        PostCommentDao.Properties.UserId.eq(userId),
                                        PostCommentDao.Properties.ToUserId.eq(userId)
                                )
                                .list();
                if (comments != null) {
                    for (PostComment comment : comments) {
                        if (comment.getUserId() == userId) {
                            comment.setUserName(nickname);
                        }
                        // A comment can have no target id, so that id is checked for null before
                        // it is compared.
                        if (comment.getToUserId() != null && comment.getToUserId() == userId) {
                            comment.setToUserName(nickname);
                        }
                        // Each matched comment is written back, even when only one of its two
                        // names changed.
                        postCommentDao.update(comment);
                    }
                }
            }
        });
    }
}

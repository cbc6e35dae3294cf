/*
 * greenDAO mapping for POST_COMMENT, with seven columns keyed by COMMENT_ID. bindValues writes an
 * entity's fields into a statement by 1-based index, and the two readEntity methods and readKey
 * read them back by 0-based cursor offset. updateKeyAfterInsert copies the row id back into the
 * entity, and AbstractDao drives all of them.
 */
package com.zalviren.p.fkj.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Keyed by the server's comment id; a plain insert of an id already stored fails.
 */
public class PostCommentDao extends AbstractDao<PostComment, Long> {

    /**
     * Table name as used in the quoted SQL below.
     */
    public static final String TABLENAME = "POST_COMMENT";

    /**
     * Ordinals must match the column order in createTable, the 1-based bind indexes and the
     * 0-based cursor offsets.
     */
    public static class Properties {
        /**
         * Query code can build WHERE conditions from these properties, e.g. PostId.eq(id).
         */
        public static final Property CommentId = new Property(0, Long.class, "commentId", true, "COMMENT_ID");
        public static final Property PostId = new Property(1, Long.class, "postId", false, "POST_ID");
        public static final Property UserId = new Property(2, Long.class, "userId", false, "USER_ID");
        public static final Property UserName = new Property(3, String.class, "userName", false, "USER_NAME");
        /**
         * Written as 0, not NULL, when the row comes from a Comment with no mention.
         */
        public static final Property ToUserId = new Property(4, Long.class, "toUserId", false, "TO_USER_ID");
        public static final Property ToUserName = new Property(5, String.class, "toUserName", false, "TO_USER_NAME");
        public static final Property Content = new Property(6, String.class, "content", false, "CONTENT");
    }

    public PostCommentDao(DaoConfig config) {
        super(config);
    }

    public PostCommentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // IF NOT EXISTS turns creating an existing table into a no-op.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Only COMMENT_ID has a constraint; the other columns accept NULL and repeats, so many
        // comments can share a post or a user.
        db.execSQL("CREATE TABLE " + constraint + "\"POST_COMMENT\" (" + //
                "\"COMMENT_ID\" INTEGER PRIMARY KEY ," + // 0: commentId
                "\"POST_ID\" INTEGER," + // 1: postId
                "\"USER_ID\" INTEGER," + // 2: userId
                "\"USER_NAME\" TEXT," + // 3: userName
                "\"TO_USER_ID\" INTEGER," + // 4: toUserId
                "\"TO_USER_NAME\" TEXT," + // 5: toUserName
                "\"CONTENT\" TEXT);"); // 6: content
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"POST_COMMENT\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, PostComment entity) {
        // Clears values left from the previous entity on this reused statement, so a null field
        // goes in as NULL.
        stmt.clearBindings();

        Long commentId = entity.getCommentId();
        // A null commentId stays unbound, so SQLite assigns a new row id and updateKeyAfterInsert
        // copies it back.
        if (commentId != null) {
            // Bind indexes are 1-based: commentId, ordinal 0, binds at 1, and content, ordinal 6,
            // binds at 7.
            stmt.bindLong(1, commentId);
        }

        Long postId = entity.getPostId();
        if (postId != null) {
            stmt.bindLong(2, postId);
        }

        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(3, userId);
        }

        String userName = entity.getUserName();
        if (userName != null) {
            stmt.bindString(4, userName);
        }

        Long toUserId = entity.getToUserId();
        if (toUserId != null) {
            stmt.bindLong(5, toUserId);
        }

        String toUserName = entity.getToUserName();
        if (toUserName != null) {
            stmt.bindString(6, toUserName);
        }

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(7, content);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of this entity's block, at offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public PostComment readEntity(Cursor cursor, int offset) {
        // Each column is checked for NULL first, since getLong or getString on a NULL column would
        // not give null.
        PostComment entity = new PostComment( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // commentId
                cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // postId
                cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // userId
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // userName
                cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // toUserId
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // toUserName
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // content
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, PostComment entity, int offset) {
        // Refills an existing entity in place, using the same offsets as the constructor form.
        entity.setCommentId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPostId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setUserId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setUserName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setToUserId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setToUserName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setContent(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
    }

    @Override
    protected Long updateKeyAfterInsert(PostComment entity, long rowId) {
        // COMMENT_ID is the INTEGER PRIMARY KEY, so the row id is the comment id.
        entity.setCommentId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(PostComment entity) {
        // A null entity gives a null key rather than throwing.
        if (entity != null) {
            return entity.getCommentId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Must stay true for the update() calls in PostDbMgr.updateMyName4Comment.
        return true;
    }
}

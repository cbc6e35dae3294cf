/*
 * Maps PostLove entities to the POST_LOVE table for greenDAO, keyed by a text column rather than a
 * row id. Properties lists the four columns and their positions, and createTable and dropTable
 * issue the schema SQL. bindValues writes an entity into an insert or update statement, and
 * readKey and readEntity read a row back starting at a cursor offset. Because the key is a string
 * the caller sets, an insert never changes it.
 */
package com.zalviren.p.fkj.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class PostLoveDao extends AbstractDao<PostLove, String> {

    public static final String TABLENAME = "POST_LOVE";

    public static class Properties {
        /**
         * Ordinal 0 and the true flag mark the primary key; each ordinal must match the column
         * order in createTable and the positions used by bindValues and readEntity.
         */
        public static final Property PostIdUserId = new Property(0, String.class, "postIdUserId", true,
                "POST_ID_USER_ID");
        public static final Property PostId = new Property(1, Long.class, "postId", false, "POST_ID");
        public static final Property UserId = new Property(2, Long.class, "userId", false, "USER_ID");
        public static final Property UserName = new Property(3, String.class, "userName", false, "USER_NAME");
    }

    public PostLoveDao(DaoConfig config) {
        super(config);
    }

    public PostLoveDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it on
        // an existing table does nothing instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"POST_LOVE\" (" + //
                "\"POST_ID_USER_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: postIdUserId
                "\"POST_ID\" INTEGER," + // 1: postId
                "\"USER_ID\" INTEGER," + // 2: userId
                "\"USER_NAME\" TEXT);"); // 3: userName
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"POST_LOVE\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, PostLove entity) {
        // The statement is reused between entities, and a null field skips its bind, so clearing
        // first makes that column NULL instead of the previous entity's value.
        stmt.clearBindings();

        String postIdUserId = entity.getPostIdUserId();
        if (postIdUserId != null) {
            // Statement parameters are 1-based, so the property with ordinal n binds at index n +
            // 1.
            stmt.bindString(1, postIdUserId);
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
    }

    /**
     * @inheritdoc
     */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset lets this entity's columns start partway into a wider row; offset + 0 is the key
        // column.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public PostLove readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull before it is read, so a NULL column becomes a Java
        // null rather than a number or empty value.
        PostLove entity = new PostLove( //
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // postIdUserId
                cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // postId
                cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // userId
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // userName
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, PostLove entity, int offset) {
        // Overwrites every field of the given entity in place, the key included, from the same
        // column positions as the other readEntity.
        entity.setPostIdUserId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setPostId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setUserId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setUserName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected String updateKeyAfterInsert(PostLove entity, long rowId) {
        // Unchanged, entity already has key.
        return entity.getPostIdUserId();
    }

    /**
     * @inheritdoc
     */
    @Override
    public String getKey(PostLove entity) {
        // A null entity yields a null key instead of throwing.
        if (entity != null) {
            return entity.getPostIdUserId();
        } else {
            return null;
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets update() write changes to existing rows, matched by their text key.
        return true;
    }
}

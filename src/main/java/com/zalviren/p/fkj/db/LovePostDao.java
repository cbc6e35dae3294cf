/*
 * greenDAO mapping for LOVE_POST, whose only column, POST_ID, is the primary key. bindValues
 * writes an entity into an insert or update statement, and the readEntity and readKey methods
 * build entities back from a cursor; AbstractDao calls all of them.
 */
package com.zalviren.p.fkj.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Keyed by the post id itself, so insertOrReplace keeps one row per liked post.
 */
public class LovePostDao extends AbstractDao<LovePost, Long> {

    public static final String TABLENAME = "LOVE_POST";

    public static class Properties {
        /**
         * Ordinal 0, primary key, column POST_ID; the ordinal is the cursor offset and one less
         * than the bind index.
         */
        public static final Property PostId = new Property(0, Long.class, "postId", true, "POST_ID");
    }

    public LovePostDao(DaoConfig config) {
        super(config);
    }

    public LovePostDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // IF NOT EXISTS turns a create on an existing table into a no-op instead of an error.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"LOVE_POST\" (" + //
                "\"POST_ID\" INTEGER PRIMARY KEY );"); // 0: postId
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LOVE_POST\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, LovePost entity) {
        // Statements are reused, so old values are cleared first; a field left unbound then goes
        // in as NULL.
        stmt.clearBindings();

        Long postId = entity.getPostId();
        // A null id stays unbound, and SQLite then gives the INTEGER PRIMARY KEY a new row id.
        if (postId != null) {
            stmt.bindLong(1, postId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row; it is 0 unless other
        // columns come first.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public LovePost readEntity(Cursor cursor, int offset) {
        LovePost entity = new LovePost( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0) // postId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, LovePost entity, int offset) {
        entity.setPostId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
    }

    @Override
    protected Long updateKeyAfterInsert(LovePost entity, long rowId) {
        // POST_ID is the INTEGER PRIMARY KEY, so the row id is the post id.
        entity.setPostId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(LovePost entity) {
        if (entity != null) {
            return entity.getPostId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}

/*
 * greenDAO entry point for the three local tables LOVE_POST, POST_LOVE and POST_COMMENT. The
 * static helpers create or drop all the tables in one call, and OpenHelper runs the create on a
 * new file. A DaoMaster built on an open database hands out DaoSessions that share its registered
 * DAO configs.
 */
package com.zalviren.p.fkj.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Entry point to the database: registers every DAO class, whose configs each new DaoSession
 * copies.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to SQLiteOpenHelper; raising it makes Android call the subclass's onUpgrade on
     * existing files.
     */
    public static final int SCHEMA_VERSION = 1;

    /**
     * With ifNotExists false, a table that already exists makes execSQL throw.
     */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        LovePostDao.createTable(db, ifNotExists);
        PostLoveDao.createTable(db, ifNotExists);
        PostCommentDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        LovePostDao.dropTable(db, ifExists);
        PostLoveDao.dropTable(db, ifExists);
        PostCommentDao.dropTable(db, ifExists);
    }

    /**
     * Creates all tables when the file is new; subclasses decide what an upgrade does.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // false is enough here because onCreate runs only for a file that has no tables yet.
            createAllTables(db, false);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(LovePostDao.class);
        registerDaoClass(PostLoveDao.class);
        registerDaoClass(PostCommentDao.class);
    }

    public DaoSession newSession() {
        // Session scope caches loaded entities per session, so the same key gives the same object
        // within it.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
}

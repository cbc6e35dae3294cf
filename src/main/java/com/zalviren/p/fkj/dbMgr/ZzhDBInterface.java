/*
 * Keeps one process-wide DAO session over a per-user SQLite file named "fkj_" + userId + ".db",
 * opened lazily on first use. init switches users: when the id changes and a session is open, it
 * closes the database, drops the cached session, opens the new user's file and pushes the new
 * session to each manager created by newPostDbMgr. Those managers are held in a static list so
 * they can be reached on a switch, which keeps them alive for the life of the process.
 */
package com.zalviren.p.fkj.dbMgr;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zalviren.p.fkj.FkjApplication;
import com.zalviren.p.fkj.db.DaoMaster;
import com.zalviren.p.fkj.db.DaoSession;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class ZzhDBInterface {

    private static DaoSession daoSession;
    private static DaoMaster daoMaster;
    private static SQLiteDatabase db;

    private static List<IDbMgr> dbMgrs = new ArrayList<>();

    /**
     * synchronized so that threads opening the session at the same time share one; the null check
     * inside repeats the unsynchronized one in getSession for that reason.
     */
    private static synchronized DaoSession createSession(Context context, long userId) {
        if (daoSession != null) {
            return daoSession;
        }

        Log.d("zzh", "---open dp---> " + userId);
        ZzhOpenHelper helper = new ZzhOpenHelper(context.getApplicationContext(),
                "fkj_" + userId + ".db", null);
        db = helper.getWritableDatabase();
        daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();

        return daoSession;
    }

    private static DaoSession getSession(long userId) {
        if (daoSession == null) {
            daoSession = createSession(FkjApplication.getInstance(), userId);
        }
        return daoSession;
    }

    public static PostDbMgr newPostDbMgr() {
        // Uses the id from the last init call; before any call it is 0, which opens fkj_0.db.
        PostDbMgr postDbMgr = new PostDbMgr(getSession(ZzhDBInterface.userId));
        dbMgrs.add(postDbMgr);
        return postDbMgr;
    }

    public ZzhDBInterface() {
        QueryBuilder.LOG_SQL = false;
        QueryBuilder.LOG_VALUES = false;
    }

    private static long userId;

    public static void init(long newUserId) {
        // Nothing is reopened when the id is unchanged or no session is open yet; only userId is
        // stored, and the next getSession opens that user's file.
        if (userId != newUserId && daoSession != null) {
            if (db != null) {
                Log.d("zzh", "---close db---> " + userId);
                db.close();
            }
            db = null;
            daoMaster= null;
            daoSession = null;

            DaoSession session = getSession(newUserId);
            for (IDbMgr dbMgr : dbMgrs) {
                dbMgr.updateSession(session);
            }
        }

        userId = newUserId;
    }
}

/*
 * Passes construction straight to the DaoMaster.OpenHelper base and handles every schema version
 * change by rebuilding the tables rather than migrating them.
 */
package com.zalviren.p.fkj.dbMgr;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.util.Log;

import com.zalviren.p.fkj.db.DaoMaster;

/**
 * Opens one user's database. The tables only cache server data, so an upgrade drops and recreates
 * them.
 */
public class ZzhOpenHelper extends DaoMaster.OpenHelper {

    public ZzhOpenHelper(Context context, String name, CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("zzh", "Upgrading schema from version " + oldVersion + " to " + newVersion);
        // Every table is dropped first, so onCreate can rebuild the whole schema at the new
        // version; all cached rows are lost until the server sends them again.
        DaoMaster.dropAllTables(db, true);
        onCreate(db);
    }
}

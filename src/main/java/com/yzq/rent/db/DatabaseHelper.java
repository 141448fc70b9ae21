/*
 * Opens the greenDAO database through DaoMaster.OpenHelper and, on a schema version upgrade, logs
 * the old and new version numbers and passes the UserDao class to TableDropper.dropTable.
 */
package com.yzq.rent.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * 数据库升级帮助类
 */

public class DatabaseHelper extends DaoMaster.OpenHelper {

    public DatabaseHelper(Context context, String name) {
        super(context, name);
    }

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("SQLite", "数据库从" + oldVersion + "升级到" + newVersion);
        TableDropper.dropTable(db, UserDao.class);
    }
}

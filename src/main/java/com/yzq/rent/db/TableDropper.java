/*
 * Resets a DAO's table during a schema upgrade by calling its generated static dropTable and
 * createTable through reflection. The result is an empty table with the current structure.
 */
package com.yzq.rent.db;

import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.StandardDatabase;

/**
 * 升级时删除旧表，并按新结构建一张空表（旧数据不保留）
 */
public class TableDropper {

    /**
     * daoClass 须带有生成的静态方法 dropTable(Database, boolean) 与 createTable(Database, boolean)
     */
    public static void dropTable(SQLiteDatabase db, Class<? extends AbstractDao<?, ?>> daoClass) {
        Database database = new StandardDatabase(db);
        try {
            // A null receiver works because the method is static. Passing true adds IF EXISTS, so
            // a table that is already missing does not fail the drop.
            daoClass.getMethod("dropTable", Database.class, boolean.class).invoke(null, database, true);
            // Passing false means no IF NOT EXISTS. That is fine because the drop just removed the
            // table.
            daoClass.getMethod("createTable", Database.class, boolean.class).invoke(null, database, false);
        } catch (Exception e) {
            // Any failure is wrapped as unchecked, whether a missing method or an SQL error, so
            // the upgrade stops with the DAO's name in the message.
            throw new RuntimeException("升级表失败：" + daoClass.getSimpleName(), e);
        }
    }
}

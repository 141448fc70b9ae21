/*
 * Keeps one DatabaseHelper for the app's "rent.db" and gives out a new greenDAO session on each
 * request. getInstance rebuilds the manager when the application context changes.
 */
package com.yzq.rent.db;

import android.content.Context;

/**
 * 数据库管理类：单例，持有 DatabaseHelper，每次调用给出一个新的 DaoSession
 */
public class DatabaseManager {

    private static final String DB_NAME = "rent.db";

    private static DatabaseManager instance;

    private final Context context;
    private final DatabaseHelper helper;

    private DatabaseManager(Context context) {
        this.context = context;
        helper = new DatabaseHelper(context, DB_NAME, null);
    }

    /**
     * The instance belongs to one Application; a new Application (as each Robolectric test
     * brings) gets a new one.
     */
    public static synchronized DatabaseManager getInstance(Context context) {
        // Only the application context is kept, so the singleton never holds on to an activity.
        // The reference comparison detects a new Application.
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new DatabaseManager(app);
        }
        return instance;
    }

    /**
     * A new session each time, so no session's identity scope holds a user older than the table.
     */
    public DaoSession getWritableSession() {
        // A new DaoMaster and session are built on every call, so callers should keep one session
        // for a unit of work and not call this for each query.
        return new DaoMaster(helper.getWritableDatabase()).newSession();
    }

    public DaoSession getReadableSession() {
        return new DaoMaster(helper.getReadableDatabase()).newSession();
    }
}

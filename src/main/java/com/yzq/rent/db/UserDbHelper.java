/*
 * Wraps the UserDao in static helpers, taking writable or readable sessions from the
 * DatabaseManager singleton on each call. The four write methods catch any exception, print it and
 * return false, so a caller learns of failure only through the boolean. The two read methods have
 * no try block, and their exceptions reach the caller.
 */
package com.yzq.rent.db;

import android.content.Context;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * 用户数据库操作帮助类
 */

public class UserDbHelper {

    /**
     * 添加一个新用户
     */
    public static boolean saveUser(Context context, User user) {
        boolean isInserSuccess = false;
        try {
            DatabaseManager.getInstance(context).getWritableSession().getUserDao().insertOrReplace(user);
            // Runs only after insertOrReplace returns, so a failed insert leaves the stored
            // "user_id" unchanged.
            com.king.base.util.PrefsUtils.put(context, "user_id", user.getId());
            isInserSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isInserSuccess;
    }

    /**
     * 添加多个用户
     */
    public static boolean saveUsers(Context context, List<User> users) {
        boolean isInserSuccess = false;
        try {
            // A null or empty list returns false without touching the database.
            if (users != null && !users.isEmpty()) {
                // Writes the whole list in one transaction, replacing any rows with matching keys.
                DatabaseManager.getInstance(context).getWritableSession().getUserDao().insertOrReplaceInTx(users);
                isInserSuccess = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isInserSuccess;
    }

    /**
     * 删除一个用户
     */
    public static boolean deleteUser(Context context, User user) {
        boolean isDeleteSuccess = false;
        try {
            DatabaseManager.getInstance(context).getWritableSession().getUserDao().delete(user);
            isDeleteSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isDeleteSuccess;
    }

    /**
     * 修改一个用户
     */
    public static boolean updateUser(Context context, User user) {
        boolean isUpdateSuccess = false;
        try {
            DatabaseManager.getInstance(context).getWritableSession().getUserDao().update(user);
            isUpdateSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isUpdateSuccess;
    }

    /**
     * 查询所有用户
     */
    public static List<User> loadAllUsers(Context context) {
        return DatabaseManager.getInstance(context).getReadableSession().getUserDao().queryBuilder().list();
    }

    /**
     * 通过用户的Id查询该用户
     */
    public static User loadUserById(Context context, int userId) {
        QueryBuilder<User> query = DatabaseManager.getInstance(context).getReadableSession()
                .getUserDao().queryBuilder();
        query.where(UserDao.Properties.Id.eq(userId));
        // greenDAO's unique returns null when no row matches and throws if more than one row
        // matches.
        return query.unique();
    }
}

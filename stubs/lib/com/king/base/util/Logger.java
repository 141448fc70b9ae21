/* Stand-in for KingBase's log util (not served by any registry). */
package com.king.base.util;

import android.util.Log;

public class Logger {

    private static final String TAG = "KingBase";

    /** debug log */
    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    /** error log */
    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}

/* Stand-in for KingBase's SharedPreferences util (not served by any registry): a(...) puts, b(...) gets. */
package com.king.base.util;

import android.content.Context;
import android.content.SharedPreferences;

public class f {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static void a(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void a(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static int b(Context context, String key) {
        return b(context, key, 0);
    }

    public static int b(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static String b(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }
}

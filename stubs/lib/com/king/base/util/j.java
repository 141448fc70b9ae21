/* Stand-in for KingBase's toast util (not served by any registry). */
package com.king.base.util;

import android.content.Context;
import android.widget.Toast;

public class j {

    public static void a(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}

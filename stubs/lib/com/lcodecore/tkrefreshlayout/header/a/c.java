/* Stand-in for tkrefreshlayout's plain text header (not served by any registry): tells how far the
 * pull has gone and when it refreshes. */
package com.lcodecore.tkrefreshlayout.header.a;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class c extends TextView {

    public c(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.GRAY);
    }

    /** fraction 1 is the distance that refreshes on release */
    public void onPull(float fraction) {
        setText(fraction < 1 ? "下拉刷新" : "释放刷新");
    }

    public void onRefreshing() {
        setText("正在刷新...");
    }
}

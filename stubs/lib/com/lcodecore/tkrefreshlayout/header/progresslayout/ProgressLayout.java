/* Stand-in for tkrefreshlayout's ProgressLayout header (not served by any registry): tells in plain
 * text how far the pull has gone and when it refreshes. */
package com.lcodecore.tkrefreshlayout.header.progresslayout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class ProgressLayout extends TextView {

    public ProgressLayout(Context context) {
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

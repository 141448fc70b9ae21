/* Stand-in for ViewPagerIndicator's colour bar (not served by any registry): a bar of a colour and
 * height under the selected tab, as wide as d(width) or else as the tab. */
package com.shizhefei.view.indicator.a;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class a_2 {

    private final Paint paint = new Paint();
    private final int height;
    private int width;

    public a_2(Context context, int color, int height) {
        paint.setColor(color);
        this.height = height;
    }

    /** width of the bar */
    public void d(int width) {
        this.width = width;
    }

    public void draw(Canvas canvas, View tab, int bottom) {
        int w = width > 0 ? width : tab.getWidth();
        int left = tab.getLeft() + (tab.getWidth() - w) / 2;
        canvas.drawRect(left, bottom - height, left + w, bottom, paint);
    }
}

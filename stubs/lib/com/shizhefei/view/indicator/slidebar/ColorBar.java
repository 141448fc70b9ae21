/* Stand-in for ViewPagerIndicator's ColorBar (not served by any registry): a bar of a colour and
 * height under the selected tab, as wide as setWidth(width) or else as the tab. */
package com.shizhefei.view.indicator.slidebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class ColorBar {

    private final Paint paint = new Paint();
    private final int height;
    private int width;

    public ColorBar(Context context, int color, int height) {
        paint.setColor(color);
        this.height = height;
    }

    /** width of the bar */
    public void setWidth(int width) {
        this.width = width;
    }

    public void draw(Canvas canvas, View tab, int bottom) {
        int w = width > 0 ? width : tab.getWidth();
        int left = tab.getLeft() + (tab.getWidth() - w) / 2;
        canvas.drawRect(left, bottom - height, left + w, bottom, paint);
    }
}

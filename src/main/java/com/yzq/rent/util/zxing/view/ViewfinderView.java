/*
 * Paints the scan overlay in onDraw: a translucent black mask (alpha 0x60) around a centred
 * square, four L-shaped corner marks, and a horizontal scan line. drawViewfinder only invalidates
 * the view. The line's position is the only state kept between draws; it moves down one lineStep
 * per draw and wraps back to the top of the frame.
 */
package com.yzq.rent.util.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * 扫码取景框：框外半透明遮罩，框的四角和一条每次重画下移一步的扫描线
 */
public final class ViewfinderView extends View {

    private static final int MASK_COLOR = 0x60000000;
    private static final int CORNER_COLOR = Color.parseColor("#1E90FF");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int cornerLength, cornerWidth, lineStep;
    private int lineTop;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sizes are in dp: at density 3, the corners are 60 px long and 12 px thick, and the line
        // moves 9 px per draw.
        float density = context.getResources().getDisplayMetrics().density;
        cornerLength = (int) (20 * density);
        cornerWidth = (int) (4 * density);
        lineStep = (int) (3 * density);
    }

    /**
     * 重画取景框；解码每要一帧调用一次，扫描线随之下移一步
     */
    public void drawViewfinder() {
        invalidate();
    }

    /**
     * 居中的正方形，边长为短边的 3/5
     */
    private Rect frame() {
        // For a 1080 by 1920 view, the side is 648, left is 216 and top is 636.
        int side = Math.min(getWidth(), getHeight()) * 3 / 5;
        int left = (getWidth() - side) / 2;
        int top = (getHeight() - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect frame = frame();
        int width = getWidth();
        int height = getHeight();

        paint.setColor(MASK_COLOR);
        // The mask is drawn as four strips: full-width strips above and below the frame, and two
        // side strips only between frame.top and frame.bottom, so no area is painted twice.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        paint.setColor(CORNER_COLOR);
        // Each corner is two bars meeting at the frame corner, one horizontal and one vertical,
        // each cornerLength long and cornerWidth thick.
        canvas.drawRect(frame.left, frame.top, frame.left + cornerLength, frame.top + cornerWidth, paint);
        canvas.drawRect(frame.left, frame.top, frame.left + cornerWidth, frame.top + cornerLength, paint);
        canvas.drawRect(frame.right - cornerLength, frame.top, frame.right, frame.top + cornerWidth, paint);
        canvas.drawRect(frame.right - cornerWidth, frame.top, frame.right, frame.top + cornerLength, paint);
        canvas.drawRect(frame.left, frame.bottom - cornerWidth, frame.left + cornerLength, frame.bottom, paint);
        canvas.drawRect(frame.left, frame.bottom - cornerLength, frame.left + cornerWidth, frame.bottom, paint);
        canvas.drawRect(frame.right - cornerLength, frame.bottom - cornerWidth, frame.right, frame.bottom, paint);
        canvas.drawRect(frame.right - cornerWidth, frame.bottom - cornerLength, frame.right, frame.bottom, paint);

        // 扫描线从框顶移到框底，再回到框顶
        if (lineTop < frame.top || lineTop > frame.bottom - cornerWidth) {
            lineTop = frame.top;
        }
        // On the first draw or after a resize, lineTop lies outside the frame, which resets it to
        // the top. The line spans between the inner edges of the corner bars and is half a corner
        // bar thick.
        canvas.drawRect(frame.left + cornerWidth, lineTop, frame.right - cornerWidth, lineTop + cornerWidth / 2, paint);
        lineTop += lineStep;
    }
}

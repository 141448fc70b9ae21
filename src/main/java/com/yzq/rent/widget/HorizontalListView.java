/*
 * Lays out an adapter's items in a single horizontal row and scrolls them using the View scroll
 * offset. Every data change rebuilds all children from the adapter, with no view reuse. onMeasure
 * gives each child its natural width, and onLayout places the children left to right and records
 * contentWidth, which scrollTo uses to clamp the offset. Touches go to the children until a
 * horizontal move exceeds touchSlop, after which this view takes over and scrolls; a tap that no
 * child consumes becomes performItemClick on the child under it.
 */
package com.yzq.rent.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * 横向列表：把 adapter 的每一项从左到右排成一行，左右拖动滚动，点击某项时回调 OnItemClickListener。
 * 每项都建一个 View（列表很短），项内可点击的控件自己处理点击。
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    private final int touchSlop;
    /**
     * downX is where the finger went down, used for the slop test; lastX is the last position
     * already converted into scrolling.
     */
    private float downX, lastX;
    private boolean dragging;
    private int contentWidth;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillChildren();
        }

        @Override
        public void onInvalidated() {
            fillChildren();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            // The old adapter is unregistered so its changes no longer rebuild this view.
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        fillChildren();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    private void fillChildren() {
        removeAllViewsInLayout();
        for (int i = 0; i < adapter.getCount(); i++) {
            // No convert view is passed, so every item gets a fresh view on each rebuild.
            View child = adapter.getView(i, null, this);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params == null) {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            addViewInLayout(child, -1, params, true);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            // An UNSPECIFIED width lets each child take its own width, whatever this view's width
            // is.
            child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, params.width),
                    getChildMeasureSpec(heightMeasureSpec, verticalPadding, params.height));
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        // With an exact height spec, that size is used; otherwise the height is the tallest child
        // plus padding. For example, children 80 and 120 tall with 8 px padding on each side give
        // 136.
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : maxHeight + verticalPadding;
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        contentWidth = x + getPaddingRight();
        // This re-applies the clamp in scrollTo, so if the content shrank, the scroll offset moves
        // back inside the new range.
        scrollBy(0, 0);
    }

    /**
     * 横向滚动，限制在内容范围内
     */
    @Override
    public void scrollTo(int x, int y) {
        // For content 1000 wide in a 400-wide view, max is 600, so scrollTo(700) lands on 600.
        // Content narrower than the view gives max 0, so the row cannot scroll.
        int max = Math.max(0, contentWidth - getWidth());
        super.scrollTo(Math.max(0, Math.min(x, max)), 0);
    }

    /**
     * 手指横向移动超过 touchSlop 后由本控件接管，开始滚动
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once dragging is true, returning it sends the rest of the gesture to
                // onTouchEvent. lastX is set at takeover so the first scroll step leaves out the
                // slop distance: for a slop of 16, a down at 100 and a move to 120, scrolling
                // counts from 120.
                if (Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    lastX = ev.getX();
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // A finger moving left lowers x and raises the scroll offset, bringing later
                    // items into view.
                    scrollBy((int) (lastX - ev.getX()), 0);
                    lastX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    // Child bounds are in content coordinates, so the scroll offset is added to
                    // the touch x.
                    clickAt(ev.getX() + getScrollX(), ev.getY());
                }
                break;
        }
        return true;
    }

    private void clickAt(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The first child containing the point wins; a point in padding or between children
            // clicks nothing.
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                performItemClick(child, i, adapter.getItemId(i));
                return;
            }
        }
    }
}

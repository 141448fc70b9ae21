/* Stand-in for tkrefreshlayout's TwinklingRefreshLayout (not served by any registry): wraps one
 * scrolling child; a drag down while the child is at its top refreshes, a drag up at its end loads
 * more while load more is on. */
package com.lcodecore.tkrefreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.lcodecore.tkrefreshlayout.header.progresslayout.ProgressLayout;

public class TwinklingRefreshLayout extends FrameLayout {

    private final int touchSlop;
    private final int headerHeight;
    private ProgressLayout headerView;
    private RefreshListenerAdapter listener;
    private boolean enableLoadmore = true;
    private boolean refreshing;
    private boolean loadingMore;
    private float downY;
    /** 1 dragging down, -1 dragging up, 0 not dragging */
    private int dragging;

    public TwinklingRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headerHeight = (int) (60 * getResources().getDisplayMetrics().density);
    }

    public void setHeaderView(ProgressLayout header) {
        headerView = header;
        header.setVisibility(INVISIBLE);
        addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight, Gravity.TOP));
    }

    public void setEnableLoadmore(boolean enable) {
        enableLoadmore = enable;
    }

    public void setOnRefreshListener(RefreshListenerAdapter listener) {
        this.listener = listener;
    }

    /** end refreshing */
    public void finishRefreshing() {
        refreshing = false;
        // The content and header snap back at once, where the library animates them back.
        setOffset(0);
    }

    /** end loading more */
    public void finishLoadmore() {
        loadingMore = false;
        setOffset(0);
    }

    private View content() {
        return getChildAt(getChildCount() - 1);
    }

    private void setOffset(float offset) {
        content().setTranslationY(offset);
        if (headerView != null) {
            headerView.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
            headerView.setTranslationY(offset - headerHeight);
        }
    }

    private boolean startDrag(float dy) {
        if (refreshing || loadingMore) {
            return false;
        }
        if (dy > touchSlop && !content().canScrollVertically(-1)) {
            dragging = 1;
        } else if (dy < -touchSlop && enableLoadmore && !content().canScrollVertically(1)) {
            dragging = -1;
        }
        return dragging != 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            dragging = 0;
            return false;
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && startDrag(ev.getY() - downY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float offset = (ev.getY() - downY) / 2;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging == 0 && !startDrag(offset * 2)) {
                    return true;
                }
                if (dragging == 1) {
                    offset = Math.max(0, Math.min(offset, headerHeight * 2));
                    if (headerView != null) {
                        headerView.onPull(offset / headerHeight);
                    }
                } else {
                    offset = Math.min(0, Math.max(offset, -headerHeight));
                }
                setOffset(offset);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean release = ev.getActionMasked() == MotionEvent.ACTION_UP;
                if (release && dragging == 1 && offset >= headerHeight) {
                    refreshing = true;
                    setOffset(headerHeight);
                    if (headerView != null) {
                        headerView.onRefreshing();
                    }
                    listener.onRefresh(this);
                } else if (release && dragging == -1 && offset <= -headerHeight / 2) {
                    loadingMore = true;
                    // Load more shows no footer and the content springs straight back, unlike the
                    // library, which keeps a bottom view showing until finishLoadmore.
                    setOffset(0);
                    listener.onLoadMore(this);
                } else if (dragging != 0) {
                    setOffset(0);
                }
                dragging = 0;
                return true;
        }
        return true;
    }
}

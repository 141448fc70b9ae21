/* Stand-in for tkrefreshlayout's refresh listener adapter (not served by any registry). */
package com.lcodecore.tkrefreshlayout;

public abstract class RefreshListenerAdapter {

    /** pulled down at the top: refresh */
    public void onRefresh(TwinklingRefreshLayout refreshLayout) {
    }

    /** pulled up at the end: load more */
    public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
    }
}

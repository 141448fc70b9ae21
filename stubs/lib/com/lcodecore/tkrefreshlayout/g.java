/* Stand-in for tkrefreshlayout's refresh listener adapter (not served by any registry). */
package com.lcodecore.tkrefreshlayout;

public abstract class g {

    /** pulled down at the top: refresh */
    public void a(TwinklingRefreshLayout refreshLayout) {
    }

    /** pulled up at the end: load more */
    public void b(TwinklingRefreshLayout refreshLayout) {
    }
}

/*
 * Stand-in for SmartRefreshLayout's 1.0-era OnRefreshListener
 * (com.scwang.smartrefresh.layout.listener, not served under this package).
 */
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnRefreshListener {
    void onRefresh(RefreshLayout refreshlayout);
}

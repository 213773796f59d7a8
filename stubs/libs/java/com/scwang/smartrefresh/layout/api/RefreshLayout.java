/*
 * Stand-in for SmartRefreshLayout's 1.0-era RefreshLayout interface
 * (com.scwang.smartrefresh.layout.api, not served under this package): the layout as its
 * listeners see it.
 */
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {
    RefreshLayout finishRefresh();

    RefreshLayout finishLoadmore();

    boolean isRefreshing();

    boolean isLoading();
}

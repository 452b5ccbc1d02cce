// Stands in for SmartRefreshLayout 1.x RefreshKernel (com.scwang.smartrefresh.layout.api): the layout as its header sees it.
package com.scwang.smartrefresh.layout.api;

public interface RefreshKernel {
    RefreshLayout getRefreshLayout();
}

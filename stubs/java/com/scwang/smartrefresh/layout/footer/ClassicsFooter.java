// Stands in for SmartRefreshLayout 1.x ClassicsFooter (com.scwang.smartrefresh.layout.footer): spinner and text.
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.internal.InternalClassics;

public class ClassicsFooter extends InternalClassics implements RefreshFooter {
    private boolean noMoreData;

    public ClassicsFooter(Context context) {
        super(context);
        // The library's footer also shows an arrow while pulling; here only the title text
        // changes.
        title.setText("上拉加载更多");
    }

    @Override
    protected String textFor(RefreshState state) {
        if (noMoreData) return "没有更多数据了";
        switch (state) {
            case None:
            case PullUpToLoad:
                return "上拉加载更多";
            case ReleaseToLoad:
                return "释放立即加载";
            case Loading:
                return "正在加载...";
            case LoadFinish:
                return "加载完成";
            default:
                return null;
        }
    }

    @Override
    public boolean setNoMoreData(boolean noMoreData) {
        this.noMoreData = noMoreData;
        title.setText(textFor(RefreshState.None));
        return true;
    }
}

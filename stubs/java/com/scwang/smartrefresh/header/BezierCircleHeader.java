// Stands in for SmartRefreshHeader's BezierCircleHeader (com.scwang.smartrefresh.header): a plain spinner header.
package com.scwang.smartrefresh.header;

import android.content.Context;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.internal.InternalClassics;

public class BezierCircleHeader extends InternalClassics implements RefreshHeader {
    public BezierCircleHeader(Context context) {
        super(context);
    }

    @Override
    protected String textFor(RefreshState state) {
        // Blank text hides the title; the real header draws a circle.
        return "";
    }
}

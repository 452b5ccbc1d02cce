// Stands in for SmartRefreshLayout 1.x SpinnerStyle (com.scwang.smartrefresh.layout.constant); this layout always translates.
package com.scwang.smartrefresh.layout.constant;

public enum SpinnerStyle {
    Translate, Scale, FixedBehind, FixedFront, MatchLayout
}

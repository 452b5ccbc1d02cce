// Stands in for jianxiexpression (com.mabeijianxi.jianxiexpression.ExpressionGridFragment): the emoji click callbacks the hosting activity implements (grids are built by BaseInsideFragment).
package com.mabeijianxi.jianxiexpression;

import android.view.View;

public final class ExpressionGridFragment {

    private ExpressionGridFragment() {
    }

    public interface ExpressionClickListener {
        void expressionClick(String expression);
    }

    public interface ExpressionDeleteClickListener {
        void expressionDeleteClick(View view);
    }

    public interface ExpressionaddRecentListener {
        void expressionaddRecent(String expression);
    }
}

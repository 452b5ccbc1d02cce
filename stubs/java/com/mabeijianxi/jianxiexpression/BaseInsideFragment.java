// Stands in for jianxiexpression (com.mabeijianxi.jianxiexpression.BaseInsideFragment): base of the emoji pages; builds an emoji grid in code.
package com.mabeijianxi.jianxiexpression;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;

public abstract class BaseInsideFragment extends Fragment {

    private static final String DELETE = "\u232B";

    /** A 7-column grid of the given emoji followed by a delete cell; clicks go to the hosting activity's listeners. */
    protected GridView makeGrid(final List<String> items) {
        final float density = getResources().getDisplayMetrics().density;
        GridView grid = new GridView(getContext());
        grid.setNumColumns(7);
        grid.setAdapter(new BaseAdapter() {
            public int getCount() { return items.size() + 1; }

            public Object getItem(int position) { return position < items.size() ? items.get(position) : DELETE; }

            public long getItemId(int position) { return position; }

            public View getView(int position, View convertView, ViewGroup parent) {
                TextView cell = convertView != null ? (TextView) convertView : new TextView(parent.getContext());
                cell.setGravity(Gravity.CENTER);
                cell.setTextSize(24);
                cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (44 * density)));
                cell.setText((String) getItem(position));
                return cell;
            }
        });
        grid.setOnItemClickListener((parent, view, position, id) -> {
            Activity a = getActivity();
            if (position >= items.size()) {
                if (a instanceof ExpressionGridFragment.ExpressionDeleteClickListener)
                    ((ExpressionGridFragment.ExpressionDeleteClickListener) a).expressionDeleteClick(view);
                return;
            }
            String e = items.get(position);
            if (a instanceof ExpressionGridFragment.ExpressionClickListener)
                ((ExpressionGridFragment.ExpressionClickListener) a).expressionClick(e);
            if (a instanceof ExpressionGridFragment.ExpressionaddRecentListener)
                ((ExpressionGridFragment.ExpressionaddRecentListener) a).expressionaddRecent(e);
        });
        return grid;
    }
}

// Stands in for jianxiexpression (com.mabeijianxi.jianxiexpression.ExpressionRecentsFragment): the recently used emoji, kept in SharedPreferences.
package com.mabeijianxi.jianxiexpression;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExpressionRecentsFragment extends BaseInsideFragment {

    private static final int MAX = 20;
    private final List<String> recents = new ArrayList<>();
    private GridView grid;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        String saved = prefs().getString("recents", "");
        recents.clear();
        if (!TextUtils.isEmpty(saved)) recents.addAll(Arrays.asList(saved.split("\n")));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        grid = makeGrid(recents);
        return grid;
    }

    public void expressionaddRecent(String expression) {
        if (TextUtils.isEmpty(expression)) return;
        recents.remove(expression);
        recents.add(0, expression);
        while (recents.size() > MAX) recents.remove(MAX);
        if (getContext() != null) prefs().edit().putString("recents", TextUtils.join("\n", recents)).apply();
        if (grid != null) ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
    }

    private android.content.SharedPreferences prefs() {
        return requireContext().getSharedPreferences("expression_recents", Context.MODE_PRIVATE);
    }
}

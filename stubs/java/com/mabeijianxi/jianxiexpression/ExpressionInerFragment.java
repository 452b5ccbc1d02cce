// Stands in for jianxiexpression (com.mabeijianxi.jianxiexpression.ExpressionInerFragment): swipeable emoji pages, one grid per page array.
package com.mabeijianxi.jianxiexpression;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Arrays;

public class ExpressionInerFragment extends BaseInsideFragment {

    public static ExpressionInerFragment newInstance(String[][] pages) {
        ExpressionInerFragment f = new ExpressionInerFragment();
        Bundle args = new Bundle();
        args.putSerializable("pages", pages);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final String[][] pages = (String[][]) requireArguments().getSerializable("pages");
        ViewPager pager = new ViewPager(requireContext());
        pager.setAdapter(new PagerAdapter() {
            public int getCount() { return pages.length; }

            public boolean isViewFromObject(View view, Object object) { return view == object; }

            public Object instantiateItem(ViewGroup parent, int position) {
                View grid = makeGrid(Arrays.asList(pages[position]));
                parent.addView(grid);
                return grid;
            }

            public void destroyItem(ViewGroup parent, int position, Object object) {
                parent.removeView((View) object);
            }
        });
        return pager;
    }
}

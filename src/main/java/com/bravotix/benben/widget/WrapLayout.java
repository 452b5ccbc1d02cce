/*
 * Lays out children left to right and starts a new line when the next child would pass the
 * available width. onMeasure and onLayout use the same wrap test: wrap only when the line already
 * holds a child. In single-line mode, only the first line adds to the measured size, and later
 * children are laid out with zero size. A listener learns during measure whether the content needs
 * more than one line, even when single-line mode hides the extra lines.
 */
package com.bravotix.benben.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 流式布局：子控件一行放不下就换行。singleLine（xml: android:singleLine）时只显示第一行，
 * 监听器告知内容是否超过一行。
 */
public class WrapLayout extends ViewGroup {
    private boolean singleLine;
    /**
     * Last value sent to the listener; null forces the next measure to report.
     */
    private Boolean lastMult;
    private MultLineListener multLineListener;

    public WrapLayout(Context context) {
        this(context, null);
    }

    public WrapLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.singleLine});
        singleLine = a.getBoolean(0, false);
        a.recycle();
    }

    public boolean isSingleLine() {
        return singleLine;
    }

    public void setSingleLine(boolean singleLine) {
        this.singleLine = singleLine;
        // Remeasures so the new mode takes effect.
        requestLayout();
    }

    public void setMultLineListener(MultLineListener l) {
        multLineListener = l;
        // Clearing lastMult makes the new listener get the current state on the next measure.
        lastMult = null;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children may use the full width minus padding. An UNSPECIFIED width removes the limit,
        // so every child stays on one line.
        int maxW = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) maxW = Integer.MAX_VALUE;
        int x = 0, y = 0, lineH = 0, usedW = 0, lines = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c.getVisibility() == GONE) continue;
            // The width used is passed as 0, so each child is measured as if it had the whole
            // layout width to itself.
            measureChildWithMargins(c, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) c.getLayoutParams();
            int cw = c.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int ch = c.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            if (lines == 0) {
                lines = 1;
            } else if (x + cw > maxW && x > 0) {
                // The x > 0 test keeps a child wider than maxW on a line of its own instead of
                // wrapping before it.
                lines++;
                y += lineH;
                lineH = 0;
                x = 0;
            }
            x += cw;
            // In single-line mode only the first line counts towards the size.
            if (lines == 1 || !singleLine) {
                lineH = Math.max(lineH, ch);
                usedW = Math.max(usedW, x);
            }
        }
        int h = y + lineH;
        boolean mult = lines > 1;
        // The listener is called only when mult changes, or on the first measure after a listener
        // is set.
        if (multLineListener != null && (lastMult == null || lastMult != mult)) {
            lastMult = mult;
            multLineListener.onMultLine(mult);
        }
        setMeasuredDimension(resolveSize(usedW + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(h + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    /**
     * Uses the real width r - l instead of the measure spec, applying the same wrap rule as
     * onMeasure.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxX = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), lineH = 0, line = 1;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c.getVisibility() == GONE) continue;
            MarginLayoutParams lp = (MarginLayoutParams) c.getLayoutParams();
            int cw = c.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            if (x + cw > maxX && x > getPaddingLeft()) {
                x = getPaddingLeft();
                y += lineH;
                lineH = 0;
                line++;
            }
            if (singleLine && line > 1) {
                c.layout(0, 0, 0, 0);
                continue;
            }
            int cl = x + lp.leftMargin, ct = y + lp.topMargin;
            c.layout(cl, ct, cl + c.getMeasuredWidth(), ct + c.getMeasuredHeight());
            x += cw;
            lineH = Math.max(lineH, c.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
    }

    /**
     * Only MarginLayoutParams are accepted, because onMeasure and onLayout cast every child's
     * params to read its margins.
     */
    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    public interface MultLineListener {
        void onMultLine(boolean multLine);
    }
}

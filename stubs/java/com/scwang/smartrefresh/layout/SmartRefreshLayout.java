// Stands in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout.SmartRefreshLayout): one content view
// with a header above it and a footer below; pulling down past the header refreshes, pulling up (or
// scrolling to the end, with auto load-more) loads more.
package com.scwang.smartrefresh.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.core.content.ContextCompat;

import com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreator;
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {
    private static DefaultRefreshHeaderCreator headerCreator;
    private static DefaultRefreshFooterCreator footerCreator;

    private RefreshHeader header;
    private RefreshFooter footer;
    private View content;
    private int[] primaryColors;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean enableLoadMore = true, enableAutoLoadMore = true, noMoreData;
    private RefreshState state = RefreshState.None;
    private int spinner;
    private ValueAnimator animator;
    private final int touchSlop;
    private float downY;
    private boolean dragging;
    private final RefreshKernel kernel = () -> this;
    private final ViewTreeObserver.OnScrollChangedListener scrollWatcher = this::checkAutoLoadMore;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public static void setDefaultRefreshHeaderCreator(DefaultRefreshHeaderCreator creator) {
        headerCreator = creator;
    }

    public static void setDefaultRefreshFooterCreator(DefaultRefreshFooterCreator creator) {
        footerCreator = creator;
    }

    // ---- children ----
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setUp();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setUp();
        getViewTreeObserver().addOnScrollChangedListener(scrollWatcher);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(scrollWatcher);
        if (animator != null) animator.cancel();
        super.onDetachedFromWindow();
    }

    private void setUp() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RefreshHeader) header = (RefreshHeader) child;
            else if (child instanceof RefreshFooter) footer = (RefreshFooter) child;
            else if (content == null) content = child;
        }
        if (header == null) {
            // With no creator set this falls back to ClassicsHeader (and ClassicsFooter below),
            // whereas the library's own defaults are BezierRadarHeader and BallPulseFooter.
            header = headerCreator != null ? headerCreator.createRefreshHeader(getContext(), this) : new ClassicsHeader(getContext());
            addView(header.getView(), 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        if (footer == null) {
            footer = footerCreator != null ? footerCreator.createRefreshFooter(getContext(), this) : new ClassicsFooter(getContext());
            addView(footer.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        if (primaryColors != null) {
            header.setPrimaryColors(primaryColors);
            footer.setPrimaryColors(primaryColors);
        }
    }

    private int headerHeight() {
        return header == null ? 0 : header.getView().getMeasuredHeight();
    }

    private int footerHeight() {
        return footer == null ? 0 : footer.getView().getMeasuredHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int contentHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == content) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                contentHeight = child.getMeasuredHeight();
            } else {
                int h = MeasureSpec.getSize(heightMeasureSpec);
                LayoutParams lp = child.getLayoutParams();
                int hs = lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(h > 0 ? h : 0, h > 0 ? MeasureSpec.AT_MOST : MeasureSpec.UNSPECIFIED);
                child.measure(getChildMeasureSpec(widthMeasureSpec, 0, LayoutParams.MATCH_PARENT), hs);
            }
        }
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(contentHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l, height = b - t;
        if (content != null)
            content.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + content.getMeasuredWidth(),
                    getPaddingTop() + content.getMeasuredHeight());
        if (header != null) {
            header.getView().layout(0, -headerHeight(), width, 0);
            header.onInitialized(kernel, headerHeight(), maxDrag(headerHeight()));
        }
        if (footer != null) {
            footer.getView().layout(0, height, width, height + footerHeight());
            footer.onInitialized(kernel, footerHeight(), maxDrag(footerHeight()));
        }
        applySpinner();
    }

    private static int maxDrag(int height) {
        return height * 5 / 2;
    }

    // ---- spinner (how far the content is pulled; > 0 down, < 0 up) ----
    private void applySpinner() {
        // Header, footer and content all shift by the same offset whatever getSpinnerStyle
        // returns; the library places Scale, FixedBehind and the other styles differently.
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setTranslationY(spinner);
    }

    private void moveSpinner(int value, boolean isDragging) {
        spinner = value;
        applySpinner();
        if (value >= 0 && header != null && headerHeight() > 0)
            header.onMoving(isDragging, value / (float) headerHeight(), value, headerHeight(), maxDrag(headerHeight()));
        if (value <= 0 && footer != null && footerHeight() > 0)
            footer.onMoving(isDragging, -value / (float) footerHeight(), -value, footerHeight(), maxDrag(footerHeight()));
    }

    private void animateSpinner(int to, Runnable end) {
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofInt(spinner, to);
        // The rebound duration is fixed here, while the library lets it be changed with
        // setReboundDuration.
        animator.setDuration(250);
        animator.addUpdateListener(a -> moveSpinner((Integer) a.getAnimatedValue(), false));
        animator.addListener(new AnimatorListenerAdapter() {
            boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled && end != null) end.run();
            }
        });
        animator.start();
    }

    private void setState(RefreshState newState) {
        RefreshState old = state;
        if (old == newState) return;
        state = newState;
        if (header != null) header.onStateChanged(this, old, newState);
        if (footer != null) footer.onStateChanged(this, old, newState);
    }

    private void close() {
        animateSpinner(0, () -> setState(RefreshState.None));
    }

    private void startRefresh() {
        setState(RefreshState.Refreshing);
        header.onReleased(this, headerHeight(), maxDrag(headerHeight()));
        animateSpinner(headerHeight(), () -> {
            header.onStartAnimator(this, headerHeight(), maxDrag(headerHeight()));
            if (state == RefreshState.Refreshing && refreshListener != null) refreshListener.onRefresh(this);
        });
    }

    private void startLoadMore() {
        setState(RefreshState.Loading);
        footer.onReleased(this, footerHeight(), maxDrag(footerHeight()));
        animateSpinner(-footerHeight(), () -> {
            footer.onStartAnimator(this, footerHeight(), maxDrag(footerHeight()));
            if (state == RefreshState.Loading && loadMoreListener != null) loadMoreListener.onLoadMore(this);
        });
    }

    private boolean canLoadMore() {
        return enableLoadMore && !noMoreData && footer != null;
    }

    private void checkAutoLoadMore() {
        if (state == RefreshState.None && !dragging && enableAutoLoadMore && canLoadMore() && loadMoreListener != null
                && content != null && !canScroll(content, 1) && canScroll(content, -1)) {
            setState(RefreshState.PullUpToLoad);
            startLoadMore();
        }
    }

    private static boolean canScroll(View view, int direction) {
        if (view.getVisibility() != VISIBLE) return false;
        if (view.canScrollVertically(direction)) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (canScroll(group.getChildAt(i), direction)) return true;
        }
        return false;
    }

    // ---- touch ----
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Pulls are detected only from raw touch events here; the library also takes part in
        // nested scrolling, which this layout does not.
        if (content == null || header == null) return super.dispatchTouchEvent(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = e.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = e.getY() - downY;
                if (!dragging && state == RefreshState.None) {
                    if (dy > touchSlop && !canScroll(content, -1)) {
                        dragging = true;
                        downY += touchSlop;
                        setState(RefreshState.PullDownToRefresh);
                    } else if (dy < -touchSlop && canLoadMore() && !canScroll(content, 1)) {
                        dragging = true;
                        downY -= touchSlop;
                        setState(RefreshState.PullUpToLoad);
                    }
                    if (dragging) {
                        MotionEvent cancel = MotionEvent.obtain(e);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    }
                }
                if (dragging) {
                    drag(e.getY() - downY);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    release();
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(e);
    }

    private void drag(float dy) {
        boolean down = state == RefreshState.PullDownToRefresh || state == RefreshState.ReleaseToRefresh;
        if (down) {
            // The pull is plainly half the finger travel, cut off at 2.5 header heights; the
            // library eases the pull with a damping curve instead of a hard cap.
            int value = (int) Math.max(0, Math.min(dy / 2, maxDrag(headerHeight())));
            setState(value >= headerHeight() ? RefreshState.ReleaseToRefresh : RefreshState.PullDownToRefresh);
            moveSpinner(value, true);
        } else {
            int value = (int) Math.min(0, Math.max(dy / 2, -maxDrag(footerHeight())));
            setState(-value >= footerHeight() ? RefreshState.ReleaseToLoad : RefreshState.PullUpToLoad);
            moveSpinner(value, true);
        }
    }

    private void release() {
        switch (state) {
            case ReleaseToRefresh:
                startRefresh();
                break;
            case ReleaseToLoad:
                startLoadMore();
                break;
            case PullDownToRefresh:
                setState(RefreshState.PullDownCanceled);
                close();
                break;
            case PullUpToLoad:
                setState(RefreshState.PullUpCanceled);
                close();
                break;
            default:
        }
    }

    // ---- RefreshLayout ----
    @Override
    public ViewGroup getLayout() {
        return this;
    }

    @Override
    public RefreshLayout setPrimaryColorsId(int... primaryColorId) {
        int[] colors = new int[primaryColorId.length];
        for (int i = 0; i < colors.length; i++) colors[i] = ContextCompat.getColor(getContext(), primaryColorId[i]);
        primaryColors = colors;
        if (header != null) header.setPrimaryColors(colors);
        if (footer != null) footer.setPrimaryColors(colors);
        return this;
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setEnableLoadMore(boolean enabled) {
        enableLoadMore = enabled;
        return this;
    }

    @Override
    public RefreshLayout setEnableAutoLoadMore(boolean enabled) {
        enableAutoLoadMore = enabled;
        return this;
    }

    @Override
    public RefreshLayout finishRefresh() {
        if (state != RefreshState.Refreshing) return this;
        setNoMoreData(false);
        // The finished text stays only for onFinish's delay; the library's no-argument
        // finishRefresh and finishLoadMore also keep it open until about 300 ms have passed since
        // opening.
        int delay = header.onFinish(this, true);
        setState(RefreshState.RefreshFinish);
        postDelayed(() -> {
            if (state == RefreshState.RefreshFinish) close();
        }, Math.max(delay, 0));
        return this;
    }

    @Override
    public RefreshLayout finishLoadMore() {
        if (state != RefreshState.Loading) return this;
        int delay = footer.onFinish(this, true);
        setState(RefreshState.LoadFinish);
        postDelayed(() -> {
            if (state == RefreshState.LoadFinish) close();
        }, Math.max(delay, 0));
        return this;
    }

    @Override
    public RefreshLayout finishLoadMoreWithNoMoreData() {
        finishLoadMore();
        setNoMoreData(true);
        return this;
    }

    private void setNoMoreData(boolean value) {
        noMoreData = value;
        if (footer != null) footer.setNoMoreData(value);
    }

    @Override
    public boolean autoRefresh() {
        if (state != RefreshState.None || header == null) return false;
        setState(RefreshState.PullDownToRefresh);
        Runnable pull = () -> animateSpinner(headerHeight(), () -> {
            setState(RefreshState.ReleaseToRefresh);
            startRefresh();
        });
        if (headerHeight() == 0) post(pull);
        else pull.run();
        return true;
    }

    @Override
    public RefreshHeader getRefreshHeader() {
        return header;
    }
}

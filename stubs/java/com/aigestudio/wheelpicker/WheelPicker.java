// Stands in for WheelPicker (com.aigestudio.wheelpicker.WheelPicker): a vertical wheel of items, dragged or flung and snapped to the centre row.
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

public class WheelPicker extends View {

    public static final int SCROLL_STATE_IDLE = 0, SCROLL_STATE_DRAGGING = 1, SCROLL_STATE_SCROLLING = 2;
    private static final int VISIBLE_ITEMS = 5;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Scroller scroller;
    private final int itemHeight;
    private List<?> data = new ArrayList<>();
    private int selected;
    private int offset; // scroll position in px; item i is centred at offset == i * itemHeight
    private int state = SCROLL_STATE_IDLE;
    private float lastY;
    private VelocityTracker tracker;
    private OnWheelChangeListener listener;

    /**
     * Only View reads attrs here. Wheel attributes set in XML, such as text size or the visible
     * item count, have no effect in this stub, which always shows 5 rows at 18sp. The library's
     * WheelPicker applies them from its styleable attributes.
     */
    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
        itemHeight = (int) (paint.getTextSize() * 2.2f);
        scroller = new Scroller(context);
    }

    protected void setData(List<?> data) {
        this.data = data;
        setSelected(Math.min(selected, Math.max(data.size() - 1, 0)));
    }

    private void setSelected(int position) {
        selected = position;
        offset = position * itemHeight;
        invalidate();
    }

    public void setSelectedItemPosition(int position, boolean animated) {
        position = Math.max(0, Math.min(position, data.size() - 1));
        scroller.forceFinished(true);
        if (animated) {
            selected = position;
            scroller.startScroll(0, offset, 0, position * itemHeight - offset);
            setState(SCROLL_STATE_SCROLLING);
            invalidate();
        } else {
            setSelected(position);
        }
    }

    public int getSelectedItemPosition() {
        return selected;
    }

    public void setOnWheelChangeListener(OnWheelChangeListener l) {
        listener = l;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = (int) paint.measureText("0000") * 2;
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centreY = getHeight() / 2f;
        float x = getWidth() / 2f;
        float baseline = -(paint.ascent() + paint.descent()) / 2f;
        int first = Math.max(0, (offset - getHeight() / 2) / itemHeight - 1);
        for (int i = first; i < data.size(); i++) {
            float y = centreY + i * itemHeight - offset;
            if (y > getHeight() + itemHeight) break;
            float distance = Math.min(1f, Math.abs(y - centreY) / (getHeight() / 2f));
            paint.setColor(distance < 0.5f * itemHeight / (getHeight() / 2f) ? Color.BLACK : Color.GRAY);
            paint.setAlpha((int) (255 * (1f - 0.7f * distance)));
            canvas.drawText(String.valueOf(data.get(i)), x, y + baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data.isEmpty()) return false;
        if (tracker == null) tracker = VelocityTracker.obtain();
        tracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                scroller.forceFinished(true);
                lastY = event.getY();
                setState(SCROLL_STATE_DRAGGING);
                break;
            case MotionEvent.ACTION_MOVE:
                scrollTo(offset - (int) (event.getY() - lastY));
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracker.computeCurrentVelocity(1000);
                scroller.fling(0, offset, 0, (int) -tracker.getYVelocity(), 0, 0, 0, maxOffset());
                int target = Math.round(scroller.getFinalY() / (float) itemHeight) * itemHeight;
                if (scroller.getDuration() < 250) {
                    scroller.forceFinished(true);
                    scroller.startScroll(0, offset, 0, target - offset, 250);
                } else {
                    scroller.setFinalY(target);
                }
                tracker.recycle();
                tracker = null;
                setState(SCROLL_STATE_SCROLLING);
                invalidate();
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrY());
            invalidate();
        } else if (state == SCROLL_STATE_SCROLLING) {
            int position = Math.round(offset / (float) itemHeight);
            setSelected(position);
            setState(SCROLL_STATE_IDLE);
            if (listener != null) listener.onWheelSelected(position);
        }
    }

    private int maxOffset() {
        return Math.max(0, (data.size() - 1) * itemHeight);
    }

    private void scrollTo(int y) {
        offset = Math.max(0, Math.min(y, maxOffset()));
        if (listener != null) listener.onWheelScrolled(offset);
        invalidate();
    }

    private void setState(int s) {
        if (state == s) return;
        state = s;
        if (listener != null) listener.onWheelScrollStateChanged(s);
    }

    public interface OnWheelChangeListener {
        void onWheelScrolled(int offset);

        void onWheelSelected(int position);

        void onWheelScrollStateChanged(int state);
    }
}

/*
 * Draws a seven-day chart: one vertical line per day from three days before today to three days
 * after, with a day label under each. Only the four columns up to today get a sized dot, placed
 * high when the matching data entry is "high" and low otherwise, joined by line segments. setData
 * swaps the list and redraws; sizes come from onMeasure and the dates from init.
 */
package com.bravotix.benben.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.bravotix.benben.R;
import com.bravotix.benben.utils.DateUtils;
import com.bravotix.benben.utils.ScreenUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MyChartView extends View {
    int viewWidth = 0;
    int viewHeight = 0;
    int lineWidth = 2;
    Paint paint;
    Paint dataPain;
    Paint bgPain;

    Paint txtPaint;

    private List<String> data = new ArrayList<>();
    int colorMain = 0;
    int colorDe = 0;
    int coloC325 = 0;

    int day = 1;
    int monthLastDay = 30;
    int prevMonthLastDay = 30;

    public MyChartView(Context context) {
        super(context);
        init();
    }

    public MyChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        coloC325 = getResources().getColor(R.color.color_c325);
        lineWidth = ScreenUtil.dip2px(getContext(), 1);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeWidth(lineWidth);
        colorDe = getResources().getColor(R.color.color_de);
        paint.setColor(colorDe);

        dataPain = new Paint();
        dataPain.setAntiAlias(true);
        dataPain.setStrokeWidth(lineWidth);
        colorMain = getResources().getColor(R.color.mian_color);
        dataPain.setColor(colorMain);
        dataPain.setStyle(Paint.Style.STROKE);


        bgPain = new Paint();
        bgPain.setAntiAlias(true);
        bgPain.setStrokeWidth(lineWidth);
        bgPain.setColor(getResources().getColor(R.color.white));
        bgPain.setStyle(Paint.Style.FILL);

        txtPaint = new Paint();
        txtPaint.setStrokeWidth(lineWidth);
        txtPaint.setColor(coloC325);
        txtPaint.setTextSize(30);

        // The day and the lengths of this and the previous month are read once, so a view still
        // shown after midnight keeps the old day.
        day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        monthLastDay = DateUtils.getCurrentMonthLastDay();
        Calendar prev = Calendar.getInstance();
        // Going back day days from today lands on the last day of the previous month, whose day of
        // month is its length; on 5 March that is 28 or 29.
        prev.add(Calendar.DAY_OF_MONTH, -day);
        prevMonthLastDay = prev.get(Calendar.DAY_OF_MONTH);

    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int radius = ScreenUtil.dip2px(getContext(), 8);
        int bottomHeight = ScreenUtil.dip2px(getContext(), 30);
        //y轴分成10份
        int y_step = (viewHeight - bottomHeight) / 10;
        //x轴分成6份
        int left = 0, top = 0;

        //刻度
        for (int i = 0; i <= 6; i++) {
            RectF rectF = new RectF();
            // Columns are spaced by integer division of the width left after both line widths and
            // one dot; at 720 px with 3 px lines and 24 px dots the step is 115, so column 2
            // starts at 233.
            int start_x = lineWidth + (viewWidth - lineWidth * 2 - radius) / 6 * i;
            int center_x = start_x + radius / 2;
            //都用0-8刻度的高
            int start_y = y_step * (8);

            // The size check leaves columns past the end of the list low; entries in range must be
            // non-null.
            if (data.size()>i&&data.get(i).equals("high")) {
                dataPain.setStyle(Paint.Style.FILL_AND_STROKE);
                dataPain.setColor(coloC325);
                paint.setColor(coloC325);
                start_y = y_step;
            } else {
                dataPain.setStyle(Paint.Style.STROKE);
                dataPain.setColor(colorMain);
                paint.setColor(colorDe);
            }

            canvas.drawLine(center_x, 0, center_x, viewHeight - bottomHeight, paint);
            // Columns 4 to 6 keep the empty rectangle, so no dot is sized for days after today.
            if (i < 4) {
                rectF.set(start_x, start_y, start_x + radius, start_y + radius);
            }
            // The white fill drawn first hides the grid line inside a hollow dot before its
            // outline is stroked.
            canvas.drawOval(rectF, bgPain);

            canvas.drawOval(rectF, dataPain);


            // Days past the month's end wrap to the next month, and days before the 1st to the
            // previous one. For example, day 31 of a 31-day month gives 32, which becomes 1, and
            // day 1 after a 30-day month gives -2, which becomes 28.
            int date = day - (3 - i);


            String txt = "";
            if (date > monthLastDay) {
                date = date - monthLastDay;
                txt = "" + date;
            } else if (date < 1) {
                date = date + prevMonthLastDay;
                txt = "" + date;
            } else {
                txt = date == day ? "今天" : "" + date;
            }

            // Single-digit dates move right by radius/3 and today's label left by radius/7*4, so
            // +8 or -12 at a 24 px radius. The date check comes first, so today on the 5th still
            // moves right.
            int offset = date < 10 ? radius / 3 : date == day ? -radius / 7 * 4 : 0;
            canvas.drawText(txt, start_x + offset
                    , viewHeight - bottomHeight / 5 * 1, txtPaint);


            // Joins the previous dot's right edge to this dot's left middle for columns 1 to 3, in
            // the main color even after a high dot.
            if (0 < i && i < 4) {
                dataPain.setColor(colorMain);
                canvas.drawLine(left, top, start_x, start_y + radius / 2, dataPain);
            }
            left = start_x + radius;
            top = start_y + radius / 2;


        }


    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
    }

    public void setData(List<String> data) {
        this.data = data;
        invalidate();
    }
}

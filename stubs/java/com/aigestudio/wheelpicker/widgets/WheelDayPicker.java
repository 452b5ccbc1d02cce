// Stands in for WheelPicker (com.aigestudio.wheelpicker.widgets.WheelDayPicker): a wheel of the days of a given year and month.
package com.aigestudio.wheelpicker.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.aigestudio.wheelpicker.WheelPicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WheelDayPicker extends WheelPicker {

    private int year, month;

    public WheelDayPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        Calendar c = Calendar.getInstance();
        // The first day is selected here, unlike the library's WheelDayPicker, which starts on
        // today's day of the month.
        setYearAndMonth(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
    }

    public void setYearAndMonth(int year, int month) {
        this.year = year;
        this.month = month;
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        List<Integer> days = new ArrayList<>();
        for (int d = 1; d <= c.getActualMaximum(Calendar.DAY_OF_MONTH); d++) days.add(d);
        setData(days);
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        setYearAndMonth(year, month);
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        setYearAndMonth(year, month);
    }

    public int getSelectedDay() {
        return getSelectedItemPosition() + 1;
    }

    public void setSelectedDay(int day) {
        setSelectedItemPosition(day - 1, false);
    }
}

// Stands in for WheelPicker (com.aigestudio.wheelpicker.widgets.WheelYearPicker): a wheel of years.
package com.aigestudio.wheelpicker.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.aigestudio.wheelpicker.WheelPicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WheelYearPicker extends WheelPicker {

    public WheelYearPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        setYearFrame(1000, 3000);
        setSelectedItemPosition(year - 1000, false);
    }

    public void setYearFrame(int start, int end) {
        List<Integer> years = new ArrayList<>();
        for (int y = start; y <= end; y++) years.add(y);
        setData(years);
    }
}

// Stands in for WheelPicker (com.aigestudio.wheelpicker.widgets.WheelMonthPicker): a wheel of the months 1-12.
package com.aigestudio.wheelpicker.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.aigestudio.wheelpicker.WheelPicker;

import java.util.ArrayList;
import java.util.List;

public class WheelMonthPicker extends WheelPicker {

    public WheelMonthPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        List<Integer> months = new ArrayList<>();
        for (int m = 1; m <= 12; m++) months.add(m);
        // The wheel starts on January, unlike the library, which starts on the current month.
        setData(months);
    }

    public int getSelectedMonth() {
        return getSelectedItemPosition() + 1;
    }

    public void setSelectedMonth(int month) {
        setSelectedItemPosition(month - 1, false);
    }
}

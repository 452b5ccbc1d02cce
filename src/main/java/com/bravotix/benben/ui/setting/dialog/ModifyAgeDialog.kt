/*
 * Lets the user pick a birth date on three wheel pickers and keeps the choice in the public year,
 * month and day fields for callers to read. After sizing the window, onCreate limits the year
 * wheel and attaches listeners. Year and month changes are pushed into the day wheel so it shows
 * that month's days, and each listener turns a zero-based wheel position into a calendar value.
 */
package com.bravotix.benben.ui.setting.dialog

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import com.aigestudio.wheelpicker.WheelPicker
import com.bravotix.benben.R
import com.bravotix.benben.widget.dialog.BaseDialog
import kotlinx.android.synthetic.main.dlg_modify_age.*
import java.util.Calendar

/**
 * 修改年龄
 * */
class ModifyAgeDialog(context: Context, listenedItems: IntArray) :
    BaseDialog(context, R.layout.dlg_modify_age, listenedItems) {

    /**
     * These defaults match the year wheel's first selection and the day wheel's 2000/1 setup
     * below.
     */
    var year = 2000
    var month = 1
    var day = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window!!.let {
            it.setGravity(Gravity.CENTER)
            it.setWindowAnimations(R.style.bottom_menu_animation)
            val display = (context as Activity).windowManager.defaultDisplay
            val lp: WindowManager.LayoutParams = it.attributes
            lp.width = display.width
            it.attributes = lp
        }

        val cy = Calendar.getInstance().get(Calendar.YEAR)
        // Years run from 1949 to last year, so position p is year 1949 + p and the current year
        // cannot be chosen.
        dlg_modify_age_year.setYearFrame(1949, cy - 1)
        // Position 51 is 1949 + 51 = 2000, which matches the default year field.
        dlg_modify_age_year.setSelectedItemPosition(51, false)
        dlg_modify_age_day.setYearAndMonth(2000, 1)

        dlg_modify_age_year.setOnWheelChangeListener(object :
            WheelPicker.OnWheelChangeListener {
            override fun onWheelSelected(position: Int) {
                dlg_modify_age_day.year = position + 1949
                year = position + 1949
                day = dlg_modify_age_day.selectedItemPosition + 1
            }

            override fun onWheelScrollStateChanged(state: Int) {}
            override fun onWheelScrolled(offset: Int) {}
        });

        dlg_modify_age_month.setOnWheelChangeListener(object :
            WheelPicker.OnWheelChangeListener {
            override fun onWheelSelected(position: Int) {
                // Month positions start at 0, so position 0 is January (1). A shorter month can
                // clamp the day wheel, so the day is read back as after a year change.
                dlg_modify_age_day.month = position + 1
                month = position + 1
                day = dlg_modify_age_day.selectedItemPosition + 1
            }

            override fun onWheelScrollStateChanged(state: Int) {}
            override fun onWheelScrolled(offset: Int) {}
        });

        dlg_modify_age_day.setOnWheelChangeListener(object :
            WheelPicker.OnWheelChangeListener {
            override fun onWheelSelected(position: Int) {
                // Day positions start at 0, so position 0 is day 1.
                day = position + 1
            }

            override fun onWheelScrollStateChanged(state: Int) {}
            override fun onWheelScrolled(offset: Int) {}
        });
    }
}

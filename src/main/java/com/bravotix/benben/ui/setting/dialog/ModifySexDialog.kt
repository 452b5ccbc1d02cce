/*
 * A dialog for choosing between two sexes with two buttons, keeping the choice in sex as the
 * string 男 or 女. Callers use setSelSex to set the starting value before showing. onCreate sizes
 * the window, highlights the matching button and wires both buttons to selSex, which restyles the
 * pair and writes sex back. getSelSex returns the result.
 */
package com.bravotix.benben.ui.setting.dialog

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.bravotix.benben.R
import com.bravotix.benben.widget.dialog.BaseDialog
import kotlinx.android.synthetic.main.dlg_modify_sex.*

/**
 * 修改性别
 * */
class ModifySexDialog(context: Context, listenedItems: IntArray) :
    BaseDialog(context, R.layout.dlg_modify_sex, listenedItems) {

    // onCreate reads this value once, so a value set by setSelSex after onCreate changes the
    // returned string but not the highlighted button.
    var sex = "男"

    fun getSelSex(): String = sex

    fun setSelSex(sex:String){
        this.sex = sex
    }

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

        // Any value other than 男 highlights the girl button.
        if (sex == "男") {
            selSex(1)
        } else {
            selSex(0)
        }

        dlg_modify_sex_boy.setOnClickListener {
            selSex(1)
        }

        dlg_modify_sex_girl.setOnClickListener {
            selSex(0)
        }
    }

    // Index 0 selects girl and any other index selects boy. The chosen button gets white text, a
    // white icon and sex_sel_bg, while the other gets tv_333 text, a black icon and sex_unsel_bg.
    // If either view is missing, nothing changes, including sex.
    private fun selSex(index: Int) {
        if (dlg_modify_sex_boy != null && dlg_modify_sex_girl != null) {
            if (index == 0) {
                dlg_modify_sex_boy.setTextColor(ContextCompat.getColor(context!!, R.color.tv_333))
                dlg_modify_sex_boy.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    R.mipmap.ic_regist_boy_black,
                    0,
                    0
                )
                dlg_modify_sex_boy.background =
                    ContextCompat.getDrawable(this.context, R.drawable.sex_unsel_bg);

                dlg_modify_sex_girl.setTextColor(ContextCompat.getColor(context!!, R.color.white))
                dlg_modify_sex_girl.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    R.mipmap.ic_regist_girl_white,
                    0,
                    0
                )
                dlg_modify_sex_girl.background =
                    ContextCompat.getDrawable(this.context, R.drawable.sex_sel_bg);

                // sex changes here together with the styling, so clicks keep it in step with the
                // highlighted button.
                sex = "女"
            } else {
                dlg_modify_sex_boy.setTextColor(ContextCompat.getColor(context!!, R.color.white))
                dlg_modify_sex_boy.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    R.mipmap.ic_regist_boy_white,
                    0,
                    0
                )
                dlg_modify_sex_boy.background =
                    ContextCompat.getDrawable(this.context, R.drawable.sex_sel_bg);

                dlg_modify_sex_girl.setTextColor(ContextCompat.getColor(context!!, R.color.tv_333))
                dlg_modify_sex_girl.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    R.mipmap.ic_regist_girl_black,
                    0,
                    0
                )
                dlg_modify_sex_girl.background =
                    ContextCompat.getDrawable(this.context, R.drawable.sex_unsel_bg);

                sex = "男"
            }
        }
    }

}

/*
 * A vertical LinearLayout that renders one question as rows of text views. setAnswerData shows a
 * numbered question over a single plain answer row. setData shows the title numbered from qsPs +
 * 1, one row per option and a final custom-answer row. Every selectable row is recorded in
 * answViews, so a tap on any row repaints all of them, highlights only the tapped one and reports
 * it through onItemClickListener. Rows are only ever appended, so the caller decides what one
 * instance shows.
 */
package com.bravotix.benben.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.bravotix.benben.R
import com.bravotix.benben.utils.ScreenUtil
import com.bravotix.benben.widget.qz.QzTextView

class ChatQsView : LinearLayout{
    /**
     * Keys are option indices 0 to n - 1, with the custom-answer row stored under n.
     */
    private val answViews = hashMapOf<Int,TextView>()
    /**
     * The first two values are passed back unchanged from setData. The third is the tapped row's
     * key, and the last is true only for the custom-answer row.
     */
    var onItemClickListener:((ada: Int,qs: Int,asw: Int,end:Boolean)->Unit)? = null
    constructor(context: Context ) : super(context) {
        orientation = VERTICAL
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)   {
        orientation = VERTICAL
    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        orientation = VERTICAL
    }

    fun setData(){

    }
    fun setAnswerData(postion : Int,qs : String,answ: String){
        // Converted from dp: 40 for row height, 15 for side padding and 10 for the bottom margin.
        val view1Height  = ScreenUtil.dip2px(context, 40)
        val view1Padding  = ScreenUtil.dip2px(context, 15)
        val view1MT  = ScreenUtil.dip2px(context, 10)
        val params = LayoutParams(LayoutParams.MATCH_PARENT, view1Height)
        val view= QzTextView(context)
        view.setTextColor(ContextCompat.getColor(context, R.color.tv_666))
        view.textSize = 14f
        view.gravity = Gravity.CENTER_VERTICAL
        // The position goes in as given and is joined to the text with no separator, so 3 and "Q"
        // give "3Q".
        view.text = postion.toString() +qs
        view.layoutParams = params
        addView(view)

        val params1 = LayoutParams(LayoutParams.MATCH_PARENT, view1Height)
        params1.setMargins(0,0,0,view1MT)
        val view1= QzTextView(context)
        view1.setTextColor(ContextCompat.getColor(context, R.color.tv_333))
        view1.textSize = 12f
        view1.gravity = Gravity.CENTER_VERTICAL
        view1.setPadding(view1Padding,0,view1Padding,0)
        view1.background = ContextCompat.getDrawable(context, R.drawable.color_f6_rectangel_r20)
        view1.layoutParams = params1
        addView(view1)
        view1.text = answ
    }
    fun setData(data : List<String>,customAs : String?,title : String,adaPs : Int,qsPs : Int,selP : Int){
        val view1Height  = ScreenUtil.dip2px(context, 40)
        val view1Padding  = ScreenUtil.dip2px(context, 15)
        val view1MT  = ScreenUtil.dip2px(context, 10)
        val params = LayoutParams(LayoutParams.MATCH_PARENT, view1Height)
        val view= QzTextView(context)
        view.setTextColor(ContextCompat.getColor(context, R.color.tv_333))
        view.textSize = 14f
        view.gravity = Gravity.CENTER_VERTICAL
        // qsPs is zero-based here, so qsPs 0 gives "1" followed by the title.
        view.text = (qsPs+1).toString() +title
        view.layoutParams = params
        addView(view)
        // After the loop this equals data.size, the key of the custom row; with an empty list it
        // stays 0.
        var view1P = 0
        for ((index,i)in data.withIndex()) {
            view1P = index+1
            val params1 = LayoutParams(LayoutParams.MATCH_PARENT, view1Height)
            params1.setMargins(0,0,0,view1MT)
            val view1= QzTextView(context)
            view1.setTextColor(ContextCompat.getColor(context, R.color.tv_333))
            view1.textSize = 12f
            view1.gravity = Gravity.CENTER_VERTICAL
            view1.text = i
            view1.setPadding(view1Padding,0,view1Padding,0)
            // selP picks the initially highlighted option by index; a value matching no index
            // leaves every option unhighlighted.
            if (selP == index){
                view1.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,R.mipmap.ic_chatqs_sel,0)
                view1.background = ContextCompat.getDrawable(context, R.drawable.colore5e2_rectangel_r20)
            }else{
                view1.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,R.mipmap.ic_chatqs_usel,0)
                view1.background = ContextCompat.getDrawable(context, R.drawable.color_f6_rectangel_r20)
            }
            view1.layoutParams = params1
            answViews[index] = view1
            // The listener captures this row's index and repaints every stored row, so exactly one
            // row ends up highlighted.
            view1.setOnClickListener {
                for (i in answViews.keys){
                    val view = answViews[i]
                    if (i==index){
                        view?.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,R.mipmap.ic_chatqs_sel,0)
                        view?.background = ContextCompat.getDrawable(context, R.drawable.colore5e2_rectangel_r20)
                    }else{
                        view?.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,R.mipmap.ic_chatqs_usel,0)
                        view?.background = ContextCompat.getDrawable(context, R.drawable.color_f6_rectangel_r20)
                    }
                }
                onItemClickListener?.invoke(adaPs,qsPs, index,false)
            }
            addView(view1)

        }
        val params1 = LayoutParams(LayoutParams.MATCH_PARENT, view1Height)
        params1.setMargins(0,0,0,view1MT)
        val view1= QzTextView(context)
        view1.setTextColor(ContextCompat.getColor(context, R.color.tv_333))
        view1.textSize = 12f
        view1.gravity = Gravity.CENTER_VERTICAL
        view1.setPadding(view1Padding,0,view1Padding,0)
        // Only -2 preselects the custom row; any other selP leaves it unhighlighted.
        if (selP == -2){
            view1.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,R.mipmap.ic_chatqs_sel,0)
            view1.background = ContextCompat.getDrawable(context, R.drawable.colore5e2_rectangel_r20)
        }else{
            view1.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,R.mipmap.ic_chatqs_usel,0)
            view1.background = ContextCompat.getDrawable(context, R.drawable.color_f6_rectangel_r20)
        }
        view1.layoutParams = params1
        // With three options the keys are 0, 1 and 2, and this row takes 3.
        answViews[view1P] = view1
        view1.setOnClickListener {
            for (i in answViews.keys){
                val view = answViews[i]
                if (i==view1P){
                    view?.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,R.mipmap.ic_chatqs_sel,0)
                    view?.background = ContextCompat.getDrawable(context, R.drawable.colore5e2_rectangel_r20)
                }else{
                    view?.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,R.mipmap.ic_chatqs_usel,0)
                    view?.background = ContextCompat.getDrawable(context, R.drawable.color_f6_rectangel_r20)
                }
            }
            // Reports the custom row with its key view1P and end set to true, unlike the option
            // rows.
            onItemClickListener?.invoke(adaPs,qsPs, view1P,true)
        }
        addView(view1)
        // A null or empty custom answer shows a placeholder prompt asking the user to enter an
        // answer.
        if (customAs.isNullOrEmpty()){
            view1.text = "请在这里输入您的答案..."
        }else{
            view1.text = customAs

        }

    }

}

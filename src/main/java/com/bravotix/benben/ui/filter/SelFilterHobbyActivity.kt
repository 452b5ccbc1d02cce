/*
 * Builds a tappable tag for each interest on the logged-in user's entry, lets the user switch tags
 * on and off, and returns the chosen titles to the caller as one string. initView converts the
 * spacing sizes to pixels and fills the two background lists. initData then indexes those lists by
 * interest position, so initView has to run first. selLabels is the shared selection state: tag
 * clicks set up in initData edit it, and the confirm button wired in initEvent reads it. Both the
 * confirm path and the background tap leave through the overridden finish, which adds the closing
 * animation.
 */
package com.bravotix.benben.ui.filter

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.utils.ScreenUtil
import com.bravotix.benben.widget.WrapLayout
import com.bravotix.benben.widget.qz.QzTextView

class SelFilterHobbyActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_sel_filter_hobby
    /**
     * Pixel sizes converted from dp in initView; they stay 0 until initView runs.
     */
    var px15 = 0
    var px10 = 0
    var px7 = 0
    var px4 = 0

    /**
     * Parallel lists of four backgrounds, one list for selected and one for unselected. Position i
     * in one matches position i in the other, so a tag keeps the same color family when it is
     * switched.
     */
    private val lablesSelBg: ArrayList<Int> = arrayListOf()
    private val lablesUnSelBg: ArrayList<Int> = arrayListOf()

    override fun initView() {
        px15 = ScreenUtil.dip2px(mContext, 15)
        px10 = ScreenUtil.dip2px(mContext, 10)
        px7 = ScreenUtil.dip2px(mContext, 7)
        px4 = ScreenUtil.dip2px(mContext, 4)

        lablesSelBg.add(R.drawable.label1_select_bg)
        lablesSelBg.add(R.drawable.label2_select_bg)
        lablesSelBg.add(R.drawable.label3_select_bg)
        lablesSelBg.add(R.drawable.label4_select_bg)


        lablesUnSelBg.add(R.drawable.label1_unselect_bg)
        lablesUnSelBg.add(R.drawable.label2_unselect_bg)
        lablesUnSelBg.add(R.drawable.label3_unselect_bg)
        lablesUnSelBg.add(R.drawable.label4_unselect_bg)
    }

    override fun initData() {
        val loginEntry = application.loginEntry
        // No tags are built when there is no login entry or when it has no interest list.
        // Backgrounds cycle by index modulo the list size: with four entries, the sixth interest
        // (index 5) gets the second background. If the lists were still empty, the modulo would
        // divide by zero.
        loginEntry?.interest?.forEachIndexed { index, item ->
            val title = item.title
            val child = QzTextView(mContext)
            val layoutParams = ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Top and right margins space the tags inside the wrapping layout; the left and bottom
            // margins are 0.
            layoutParams.setMargins(0, px15, px15, 0)
            child.text = "#$title"
            child.setPadding(px10, px7, px10, px7)
            child.textSize = 14f
            child.setTextColor(ContextCompat.getColor(mContext, R.color.tv_666))
            child.background = ContextCompat.getDrawable(mContext, lablesUnSelBg[index % lablesUnSelBg.size])
            child.layoutParams = layoutParams

            // Toggle the label between selected and unselected
            child.setOnClickListener {
                // Selection is tracked by title, not by view, so two interests with the same title
                // switch one shared entry.
                if (selLabels.contains(title)) {
                    child.setTextColor(ContextCompat.getColor(mContext, R.color.tv_666))
                    child.background = ContextCompat.getDrawable(mContext, lablesUnSelBg[index % lablesUnSelBg.size])
                    selLabels.remove(title)
                } else {
                    selLabels.add(title)
                    child.setTextColor(ContextCompat.getColor(mContext, R.color.tv_333))
                    child.background = ContextCompat.getDrawable(mContext, lablesSelBg[index % lablesSelBg.size])
                }
            }
            // The container is looked up again for every interest.
            findViewById<WrapLayout>(R.id.sel_filter_hobby_gp).addView(child)
        }
    }

    /**
     * Titles are kept in the order they were tapped, and the result string keeps this order.
     */
    val selLabels: ArrayList<String> = arrayListOf()
    override fun initEvent() {
        findViewById<QzTextView>(R.id.sel_filter_hobby_sure).setOnClickListener {
            var data = ""
            // Joins titles with '^' and no trailing separator: ['a','b','c'] gives 'a^b^c'. With
            // nothing selected, the result is an empty string, and it is still sent with
            // RESULT_OK.
            selLabels.forEachIndexed { index, item ->
                data = data.plus(item)
                if (index != selLabels.size - 1) {
                    data = data.plus("^")
                }
            }
            val intent = Intent()
            intent.putExtra("data", data)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        // Tapping the background closes without setResult, so the caller receives the default
        // canceled result.
        findViewById<FrameLayout>(R.id.sel_filter_hobby_bg).setOnClickListener { finish() }
    }

    override fun finish() {
        super.finish()
        // Runs after super.finish so the closing transition replaces the default one. Every exit
        // path in this activity goes through here.
        overridePendingTransition(R.anim.finish_anim_enter, R.anim.finish_anim_exit)
    }
}

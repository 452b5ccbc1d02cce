/*
 * Shows a picker for one filter type over a tappable background and hands the picked value back to
 * whoever launched it. initView reads the required "from" extra, a type key like those handled in
 * FilterInfoAdapter, and switchFt adds the matching fragment into filter_select_ft. onSelectClick
 * stores the chosen data in the intent, sets RESULT_OK and closes. Tapping the background closes
 * without setting a result, so the caller sees Android's default RESULT_CANCELED. Every close goes
 * through the overridden finish, which applies the exit animation.
 */
package com.bravotix.benben.ui.filter

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.ui.filter.fragment.FSelectAimFt
import com.bravotix.benben.ui.filter.fragment.FSelectHeightFt

class FilterSelectActivity : BaseActivity() {
    override fun getLayoutId(): Int = R.layout.activity_filter_select

    override fun initData() {

    }

    override fun initView() {
        // The "from" extra is required: if it is missing, the !! operator throws and the activity
        // fails to start.
        val from = intent.getStringExtra("from")!!

        switchFt(from)
    }

    override fun initEvent() {
        // Tapping outside the picker area dismisses the picker with no result.
        findViewById<FrameLayout>(R.id.filter_select_bg).setOnClickListener { finish() }
    }

    private fun switchFt(from: String) {
        // "height" gets its own FSelectHeightFt. Every other known key opens FSelectAimFt with a
        // short code in its "from" argument, for example "constellation" maps to "xz". An unknown
        // key adds no fragment, which leaves an empty picker.
        when (from) {
            "constellation" -> supportFragmentManager.beginTransaction()
                .add(
                    R.id.filter_select_ft, FSelectAimFt.newInstance(Bundle().apply {
                        putString("from", "xz")
                    })
                ).commit()
            "height" -> supportFragmentManager.beginTransaction()
                .add(R.id.filter_select_ft, FSelectHeightFt()).commit()
            "object" -> supportFragmentManager.beginTransaction()
                .add(
                    R.id.filter_select_ft, FSelectAimFt.newInstance(Bundle().apply {
                        putString("from", "aim")
                    })
                ).commit()
            "sexorientation" -> supportFragmentManager.beginTransaction()
                .add(
                    R.id.filter_select_ft, FSelectAimFt.newInstance(Bundle().apply {
                        putString("from", "xqx")
                    })
                ).commit()
            "relation" -> supportFragmentManager.beginTransaction()
                .add(
                    R.id.filter_select_ft, FSelectAimFt.newInstance(Bundle().apply {
                        putString("from", "lazt")
                    })
                ).commit()
            "education" -> supportFragmentManager.beginTransaction()
                .add(
                    R.id.filter_select_ft, FSelectAimFt.newInstance(Bundle().apply {
                        putString("from", "jycd")
                    })
                ).commit()
            "pet" -> supportFragmentManager.beginTransaction()
                .add(
                    R.id.filter_select_ft, FSelectAimFt.newInstance(Bundle().apply {
                        putString("from", "cw")
                    })
                ).commit()
            "child" -> supportFragmentManager.beginTransaction()
                .add(
                    R.id.filter_select_ft, FSelectAimFt.newInstance(Bundle().apply {
                        putString("from", "nzqk")
                    })
                ).commit()
            "drink" -> supportFragmentManager.beginTransaction()
                .add(
                    R.id.filter_select_ft, FSelectAimFt.newInstance(Bundle().apply {
                        putString("from", "yj")
                    })
                ).commit()
            "smoke" -> supportFragmentManager.beginTransaction()
                .add(
                    R.id.filter_select_ft, FSelectAimFt.newInstance(Bundle().apply {
                        putString("from", "xyyf")
                    })
                ).commit()
            "character" -> supportFragmentManager.beginTransaction()
                .add(
                    R.id.filter_select_ft, FSelectAimFt.newInstance(Bundle().apply {
                        putString("from", "xg")
                    })
                ).commit()
        }
    }

    override fun finish() {
        super.finish()
        // Applying the transition after super.finish covers both the background tap and
        // onSelectClick, since both paths end here.
        overridePendingTransition(R.anim.finish_anim_enter, R.anim.finish_anim_exit)
    }

    fun onSelectClick(data:String){
        // The activity's own launch intent is reused as the result, so its original extras,
        // including "from", return to the caller alongside "data".
        intent.putExtra("data",data)
        setResult(Activity.RESULT_OK,intent)
        finish()
    }
}

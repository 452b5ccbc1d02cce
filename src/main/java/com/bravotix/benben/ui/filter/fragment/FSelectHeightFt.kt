/*
 * Lets the user pick a height range with a two-thumb seek bar and hands it to the hosting
 * FilterSelectActivity as 'left-right'. The seek bar listener keeps leftS and rightS current and
 * rewrites the label, and the confirm button only reads them.
 */
package com.bravotix.benben.ui.filter.fragment

import com.bravotix.benben.R
import com.bravotix.benben.base.BaseFragment
import com.bravotix.benben.ui.filter.FilterSelectActivity
import com.bravotix.benben.widget.MySeekBar
import com.bravotix.benben.widget.qz.QzTextView

class FSelectHeightFt : BaseFragment() {
    override fun getLayoutId(): Int = R.layout.ft_fsel_height

    override fun initData() {
    }

    override fun initView() {
    }

    /**
     * These defaults are sent if the bar is never moved, giving '140-190'.
     */
    var leftS= 140
    var rightS=190
    override fun initEvent() {

        requireView().findViewById<MySeekBar>(R.id.ft_fsel_height_seekbar)
            .setListener { leftseekbar, rightseekbar ->
                val lmark = leftseekbar.point.mark
                val rmark = rightseekbar.point.mark
                leftS=lmark
                rightS=rmark
                // Exactly 140 to 190 counts as no limit and shows a fixed label. Any other pair,
                // such as 150 and 175, shows both marks in centimeters.
                if (lmark == 140 && rmark == 190) {
                    requireView().findViewById<QzTextView>(R.id.ft_fsel_height_txt).text = "不介意身高"
                } else {
                    requireView().findViewById<QzTextView>(R.id.ft_fsel_height_txt).text = "${lmark}cm到${rmark}cm之间"
                }
            }

        // Sends a value such as '150-175'. The cast fails if any other activity hosts this
        // fragment.
        requireView().findViewById<QzTextView>(R.id.ft_fsel_height_sure)
            .setOnClickListener {
                (activity as FilterSelectActivity).onSelectClick("$leftS-$rightS")
            }
    }
}

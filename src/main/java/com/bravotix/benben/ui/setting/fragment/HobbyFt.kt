/*
 * Shows one page of hobby choices for SelectHobbyActivity and keeps that activity's selection for
 * the page in step with the list. The page index p comes from the "p" argument, and the options
 * come from the "data" argument. initView reads p, builds the adapter and adds a footer. initData
 * then seeds the adapter's selection from the activity's selData[p] and loads the options. After
 * that, every selection change in the adapter is copied back into selData[p]. Page -1 gets a title
 * header and an empty view, and other pages drop labels that are already taken.
 */
package com.bravotix.benben.ui.setting.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bravotix.benben.R
import com.bravotix.benben.base.BaseFragment
import com.bravotix.benben.ui.setting.SelectHobbyActivity
import com.bravotix.benben.ui.setting.adapter.HobbyAdapter
import com.bravotix.benben.utils.ScreenUtil
import com.bravotix.benben.widget.qz.QzTextView

class HobbyFt : BaseFragment() {
    lateinit var adapter: HobbyAdapter
    /**
     * Stays -1 until initView reads the "p" argument, and -1 then selects the
     * header-and-empty-view branch of initData.
     */
    var p = -1
    lateinit var emptyView: View
    override fun initView() {
        // Inflated with a null root, so the layout's own root layout params are not applied; it is
        // only attached when page -1 has no data.
        emptyView = LayoutInflater.from(mContext).inflate(R.layout.layout_hobby_empty, null, false)
        // The arguments bundle must be set, because the !! throws if newInstance was given a null
        // bundle.
        p = arguments!!.getInt("p", -1)
        adapter = HobbyAdapter(mContext!!, null)
        adapter.index = p
        requireView().findViewById<RecyclerView>(R.id.ft_hobby_ry).layoutManager = LinearLayoutManager(mContext)
        requireView().findViewById<RecyclerView>(R.id.ft_hobby_ry).adapter = adapter
        // A blank frame that is 60dp tall, used as a footer so the last row can scroll clear of
        // the bottom edge.
        val foot = FrameLayout(mContext!!)
        val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtil.dip2px(mContext, 60))
        foot.layoutParams = layoutParams
        adapter.setFooterView(foot)
    }

    override fun initEvent() {
        // Replaces the whole entry for p with the adapter's current selection on every change,
        // using clear then addAll so that no old picks remain. If the activity has no entry for p,
        // the safe calls skip both steps and nothing is stored.
        adapter.onSelectListener = { view, position ->
            val selHobbyAct = activity as SelectHobbyActivity
            val selected = selHobbyAct.selData[p]
            selected?.clear()
            selected?.addAll(adapter.selData)
        }
    }

    override fun getLayoutId(): Int = R.layout.ft_hobby

    override fun initData() {
        if (p == -1) {
            val selHobbyAct = activity as SelectHobbyActivity
            val selected = selHobbyAct.selData[p]


            val data = arguments?.getStringArrayList("data")

            // A bold, centred, 80dp-tall title ("your hobbies") that is added only on page -1.
            val headView = QzTextView(mContext!!)
            val layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtil.dip2px(mContext, 80))
            headView.setTextColor(ContextCompat.getColor(mContext!!, R.color.tv_333))
            headView.text = "您的兴趣爱好"
            headView.gravity = Gravity.CENTER
            headView.textSize = 20F
            headView.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            headView.layoutParams = layoutParams
            adapter.setHeaderView(headView)

            // Seeds the adapter with the hobbies already chosen on this page, so the rows open in
            // their selected state.
            val list = adapter.selData
            // selected!! throws unless selData already holds an entry for p before initData runs.
            list.addAll(selected!!)
            // The empty view is set only when there are no options; otherwise setNewData below
            // fills the list.
            if (data == null || data.isEmpty()) {
                adapter.setHeaderAndEmpty(true)
                adapter.setEmptyView(emptyView)
            }

            adapter.setNewData(data)
        } else {
            val selHobbyAct = activity as SelectHobbyActivity
            val selected = selHobbyAct.selData[p]  //选中的




            val data = arguments?.getStringArrayList("data")
            val from = arguments?.getString("from")
            var filter = arguments?.getString("filter")
            // Removing labels is skipped for a null or empty list, and in that case data is passed
            // to setNewData unchanged.
            if (data!=null&&!data.isEmpty()){
                val userEntry = application.userEntry
                var label: String? = null
                if (userEntry != null) {
                    label = userEntry.label
                }
                // Unless the page was opened with from == "filter", the "filter" argument is
                // replaced by the user's own label string, which can be null. In that case nothing
                // is removed.
                if (from != "filter") {
                    filter = label
                }
                if (filter != null && filter.isNotEmpty()) {
                    // Labels are joined with "^". For example, with filter "a^b" and data
                    // ["a","c"], "a" is removed and "b" is not in the list, so ["c"] is left.
                    val lables = filter.split("^")
                    for (lable in lables) {
                        if (data.contains(lable)) {
                            data.remove(lable)
                        }
                    }
                }
            }

            val list = adapter.selData
            list.addAll(selected!!)//选中的添加到相应容器
            adapter.setNewData(data)
        }
    }

    companion object {
        fun newInstance(bundle: Bundle?): HobbyFt {
            // A null bundle leaves arguments unset, and initView then fails on arguments!!.
            val f = HobbyFt()
            if (bundle != null) {
                f.arguments = bundle
            }
            return f
        }
    }

}

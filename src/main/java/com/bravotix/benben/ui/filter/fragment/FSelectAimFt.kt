/*
 * Shows one multi-select list of fixed options, chosen by the 'from' argument, and passes the
 * selected options to the hosting FilterSelectActivity as one '^'-joined string. initView creates
 * the adapter in multi mode and attaches it to the RecyclerView. initData then fills the adapter
 * and sets the title, and initEvent wires the confirm button. Because adapter is lateinit,
 * initView has to run before the other two. The selection itself lives in the adapter's
 * selectItems, not in this fragment.
 */
package com.bravotix.benben.ui.filter.fragment

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravotix.benben.ui.main.fragment.DividerLinearItemDecoration
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseFragment
import com.bravotix.benben.ui.filter.FilterSelectActivity
import com.bravotix.benben.utils.ScreenUtil
import com.bravotix.benben.utils.TipsUtil
import com.bravotix.benben.widget.qz.QzTextView

class FSelectAimFt : BaseFragment() {

    override fun getLayoutId(): Int = R.layout.ft_fsel_aim

    override fun initData() {
        // Each known key loads its own option list. Every key except 'aim' also overwrites the
        // title view, so 'aim' keeps the title set in the layout. A missing argument or an unknown
        // key matches no branch and leaves the list empty.
        when (arguments?.getString("from")) {
            "aim" -> {//关系目标
                adapter.setNewData(
                    arrayListOf(
                        "想聊天",
                        "想约会",
                        "寻找一段长期关系"
                    )
                )
            }
            "xz" -> {//星座
                adapter.setNewData(
                    arrayListOf(
                        "白羊座",
                        "金牛座",
                        "双子座",
                        "巨蟹座",
                        "狮子座",
                        "处女座",
                        "天枰座",
                        "天蝎座",
                        "射手座",
                        "摩羯座",
                        "水瓶座",
                        "双鱼座"
                    )
                )
                // requireView throws if the fragment's view does not exist yet, so initData
                // depends on running after the view is created.
                this.requireView().findViewById<QzTextView>(R.id.ft_sel_aim_title).text = "星座"
            }
            "yj" -> {//饮酒
                adapter.setNewData(
                    arrayListOf(
                        "只在社交场合",
                        "从不",
                        "经常",
                        "戒酒"
                    )
                )
                this.requireView().findViewById<QzTextView>(R.id.ft_sel_aim_title).text = "饮酒"
            }
            "jycd" -> {//教育程度
                adapter.setNewData(
                    arrayListOf(
                        "高中",
                        "在上大学",
                        "本科",
                        "读研究生",
                        "硕士以上"
                    )
                )
                this.requireView().findViewById<QzTextView>(R.id.ft_sel_aim_title).text = "教育程度"
            }
            "lazt" -> {//恋爱状态
                adapter.setNewData(
                    arrayListOf(
                        "单身",
                        "心有所属",
                        "开放式"
                    )
                )
                this.requireView().findViewById<QzTextView>(R.id.ft_sel_aim_title).text = "恋爱状态"
            }
            "cw" -> {//宠物
                adapter.setNewData(
                    arrayListOf(
                        "猫",
                        "狗",
                        "猫和狗",
                        "其他动物",
                        "不养宠物"
                    )
                )
                this.requireView().findViewById<QzTextView>(R.id.ft_sel_aim_title).text = "宠物"
            }
            "xg" -> {//性格
                adapter.setNewData(
                    arrayListOf(
                        "外向",
                        "内向",
                        "两者之间"
                    )
                )
                this.requireView().findViewById<QzTextView>(R.id.ft_sel_aim_title).text = "性格"
            }
            "nzqk" -> {//子女情况
                adapter.setNewData(
                    arrayListOf(
                        "希望有孩子",
                        "已有子女",
                      "不想要孩子"
                    )
                )
                this.requireView().findViewById<QzTextView>(R.id.ft_sel_aim_title).text = "子女情况"
            }
            "xyyf" -> {//吸烟与否
                adapter.setNewData(
                    arrayListOf(
                        "不吸烟",
                        "吸烟"
                    )
                )
                this.requireView().findViewById<QzTextView>(R.id.ft_sel_aim_title).text = "吸烟与否"
            }
            "xqx" -> {//性取向
                adapter.setNewData(
                    arrayListOf(
                        "我爱异性",
                        "我都不介意",
                        "我男女都爱",
                        "我爱同性"
                    )
                )
                this.requireView().findViewById<QzTextView>(R.id.ft_sel_aim_title).text = "性取向"
            }
        }
    }


    /**
     * Created in initView; reading it before that throws UninitializedPropertyAccessException.
     */
    lateinit var adapter: FSelectAdapter
    override fun initView() {
        adapter = FSelectAdapter(null)
        // In multi mode, taps switch entries in selectItems instead of replacing a single choice.
        adapter.singleModel = false
        requireView()?.findViewById<RecyclerView>(R.id.ft_sel_aim_ry)
            ?.layoutManager = LinearLayoutManager(mContext)

        requireView()?.findViewById<RecyclerView>(R.id.ft_sel_aim_ry)?.adapter = adapter
        // Adds 10 dp of white divider spacing between rows.
        requireView().findViewById<RecyclerView>(R.id.ft_sel_aim_ry)?.addItemDecoration(
            DividerLinearItemDecoration(
                ScreenUtil.dip2px(mContext, 10),
                ContextCompat.getColor(mContext!!, R.color.white)
            )
        )
    }

    override fun initEvent() {
        adapter.setOnItemClickListener { adapter, view, position ->

        }

        requireView().findViewById<QzTextView>(R.id.ft_sel_aim_sure)
            .setOnClickListener {
                val selectItems = adapter.selectItems
                // An empty selection shows a toast and keeps the fragment open instead of
                // reporting an empty string.
                if (selectItems.isEmpty()) {
                    TipsUtil.showToast(mContext, "请选择")
                    return@setOnClickListener
                }
                // Joins items in tap order with '^' between them: ['x','y'] gives 'x^y', and a
                // single item is sent on its own. The cast to FilterSelectActivity throws
                // ClassCastException if any other activity hosts this fragment.
                var data = ""
                selectItems.forEachIndexed { index, item ->
                    if (index != selectItems.size-1) {
                        data+=item+"^"
                    }else{
                        data+=item
                    }
                }
                (activity as FilterSelectActivity).onSelectClick(data)
            }
    }

    companion object {
        /**
         * A null bundle leaves arguments unset, so initData finds no 'from' key and shows an empty
         * list.
         */
        fun newInstance(bundle: Bundle?): FSelectAimFt {
            val ft = FSelectAimFt()
            bundle?.let { ft.arguments = it }
            return ft
        }
    }

}

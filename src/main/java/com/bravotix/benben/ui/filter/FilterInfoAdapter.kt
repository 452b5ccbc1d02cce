/*
 * Renders the rows of a filter list, where each MultEntry<String> carries a filter type key, and
 * sometimes its chosen value, in its bean. Rows of type 110 hold "type&&value" and show the value
 * with a delete icon. Rows of type 111 hold just the type key and show a fixed placeholder text.
 * Rows of type 112 use a hint layout that convert leaves untouched. setSelectData fills the value
 * text and icon first, then the when block sets the type label and its icon, and rewrites the
 * value text for height. A delete tap reports the row's type key through onItemDelClickListener.
 */
package com.bravotix.benben.ui.filter

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bravotix.benben.R
import com.bravotix.benben.entry.MultEntry
import com.bravotix.benben.widget.qz.QzTextView
import android.widget.ImageView

class FilterInfoAdapter(data: List<MultEntry<String>>?)
    : BaseMultiItemQuickAdapter<MultEntry<String>, BaseViewHolder>(data) {

    /**
     * Called with the row's type key, such as "height", when the close icon of a row holding a
     * value is tapped. A null listener makes the tap do nothing.
     */
    var onItemDelClickListener: ((String) -> Unit)? = null

    init {
        // Types 110 and 111 share one layout and differ only in how convert reads the bean. Type
        // 112 gets its own hint layout.
        addItemType(110, R.layout.layout_filter_aim)
        addItemType(111, R.layout.layout_filter_aim)
        addItemType(112, R.layout.layout_filter_hint)
    }

    override fun convert(helper: BaseViewHolder, item: MultEntry<String>) {
        if (helper.itemViewType == 110) {
            // bean holds "type&&values"
            val bean: String = item.bean
            // Splitting "height&&150-180" gives the type "height" and the value "150-180". The
            // bean must contain "&&", because the value is read from index 1.
            val strings = bean.split("&&")
            setSelectData(strings[0], strings[1], helper,true)
        } else if (helper.itemViewType == 111) {
            val bean: String = item.bean
            // These rows carry no value, so an empty string is passed and select is false. That
            // puts the placeholder text in place of a value.
            setSelectData(bean, "", helper,false)
        }

    }

    private fun setSelectData(
        type: String,
        value: String,
        helper: BaseViewHolder,
        select: Boolean
    ) {
        // Turns stored separators into display text. For example, "a^b#" becomes "a,b": each "^"
        // becomes a comma and each "#" is removed.
        val sdata = value.replace("^", ",").replace("#", "")
        if (select) {
            // Height is skipped here because its text is built from the range further down in the
            // height branch.
            if (type != "height") {
                helper.itemView.findViewById<QzTextView>(R.id.ap_filter_txt).setText(sdata)
            }

            // A non-empty value shows the close icon and wires delete for this type; an empty
            // value shows the arrow instead, and a recycled row drops the delete it had, so a tap
            // on the arrow reaches the row.
            if (sdata.isNotEmpty()) {
                helper.itemView.findViewById<ImageView>(R.id.ap_filter_img)
                    .setImageResource(R.mipmap.ic_close_del)
                helper.itemView.findViewById<ImageView>(R.id.ap_filter_img).setOnClickListener {
                    onItemDelClickListener?.invoke(type)
                }
            } else {
                helper.itemView.findViewById<ImageView>(R.id.ap_filter_img)
                    .setImageResource(R.mipmap.ic_arrow_b)
                helper.itemView.findViewById<ImageView>(R.id.ap_filter_img).setOnClickListener(null)
                // The listener is cleared with null, but Android's setOnClickListener marks a view
                // clickable even in that case. This line resets that, so the arrow no longer
                // swallows taps.
                helper.itemView.findViewById<ImageView>(R.id.ap_filter_img).isClickable = false
            }
        } else {
            helper.itemView.findViewById<QzTextView>(R.id.ap_filter_txt).setText("回答")
        }

        // Each known type key sets its label and left icon on ap_filter_type. Any other key leaves
        // both as they were.
        when (type) {
            "constellation" -> {
                helper.itemView.findViewById<QzTextView>(R.id.ap_filter_type).setText("星座")

                helper.itemView.findViewById<QzTextView>(R.id.ap_filter_type)
                    .setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_setinfo_xz, 0, 0, 0)
            }
            "height" -> {
                helper.itemView.findViewById<QzTextView>(R.id.ap_filter_type).setText("身高")
                if (select) {
                    if (sdata.isNotEmpty()) {
                        // The value is expected as "min-max" in centimetres. A value that does not
                        // split into exactly two parts leaves the text unchanged. Both parts must
                        // parse as integers, or toInt throws.
                        val list = sdata.split("-")
                        if (list.size == 2) {
                            val min = list[0].toInt()
                            val max = list[1].toInt()

                            // For "140-190", max is at least 190 and min at most 140, so the
                            // no-preference label is shown. For "160-200", the text becomes
                            // "160cm" plus the "and above" suffix. For "150-180", max is below
                            // 190, so it shows "150cm-180cm".
                            if (max >= 190) {
                                if (min <= 140) {
                                    helper.itemView.findViewById<QzTextView>(R.id.ap_filter_txt)
                                        .setText("不介意身高")
                                } else {
                                    helper.itemView.findViewById<QzTextView>(R.id.ap_filter_txt)
                                        .setText(min.toString() + "cm以上")

                                }
                            } else {
                                helper.itemView.findViewById<QzTextView>(R.id.ap_filter_txt)
                                    .setText(min.toString() + "cm-" + max.toString() + "cm")

                            }
                        }
                    } else {
                        // An empty height value clears the text. The earlier shared branch skipped
                        // height, so nothing else would overwrite stale text on a recycled row.
                        helper.itemView.findViewById<QzTextView>(R.id.ap_filter_txt)
                            .setText("")
                    }


                }
                helper.itemView.findViewById<QzTextView>(R.id.ap_filter_type)
                    .setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_setinfo_sg, 0, 0, 0)
            }
            "object" -> {
                helper.itemView.findViewById<QzTextView>(R.id.ap_filter_type).setText("目的")
                helper.itemView.findViewById<QzTextView>(R.id.ap_filter_type)
                    .setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_setinfo_aim, 0, 0, 0)
            }
            "sexorientation" -> {
                helper.itemView.findViewById<QzTextView>(R.id.ap_filter_type).setText("性取向")
                helper.itemView.findViewById<QzTextView>(R.id.ap_filter_type)
                    .setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_setifo_xqx, 0, 0, 0)
            }
            "relation" -> {
                helper.itemView.findViewById<QzTextView>(R.id.ap_filter_type).setText("恋爱状态")
                helper.itemView.findViewById<QzTextView>(R.id.ap_filter_type)
                    .setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_setinfo_lazt, 0, 0, 0)
            }
            "education" -> {
                helper.itemView.findViewById<QzTextView>(R.id.ap_filter_type).setText("教育程度")
                helper.itemView.findViewById<QzTextView>(R.id.ap_filter_type)
                    .setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_setinfo_jycd, 0, 0, 0)
            }
            "pet" -> {
                helper.itemView.findViewById<QzTextView>(R.id.ap_filter_type).setText("宠物")
                helper.itemView.findViewById<QzTextView>(R.id.ap_filter_type)
                    .setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_setinfo_cw, 0, 0, 0)
            }
            "child" -> {
                helper.itemView.findViewById<QzTextView>(R.id.ap_filter_type).setText("子女情况")
                helper.itemView.findViewById<QzTextView>(R.id.ap_filter_type)
                    .setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_setinfo_nzqk, 0, 0, 0)
            }
            "drink" -> {
                helper.itemView.findViewById<QzTextView>(R.id.ap_filter_type).setText("饮酒")
                helper.itemView.findViewById<QzTextView>(R.id.ap_filter_type)
                    .setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_setinfo_yj, 0, 0, 0)
            }
            "smoke" -> {
                helper.itemView.findViewById<QzTextView>(R.id.ap_filter_type).setText("吸烟与否")
                helper.itemView.findViewById<QzTextView>(R.id.ap_filter_type)
                    .setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_setinfo_xuyf, 0, 0, 0)
            }
            "character" -> {
                helper.itemView.findViewById<QzTextView>(R.id.ap_filter_type).setText("性格")
                helper.itemView.findViewById<QzTextView>(R.id.ap_filter_type)
                    .setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_setinfo_xg, 0, 0, 0)
            }
            else -> {
            }
        }
    }
}

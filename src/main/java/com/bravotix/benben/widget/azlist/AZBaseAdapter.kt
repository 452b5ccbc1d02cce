/*
 * Holds the A–Z list data for a RecyclerView and exposes each item's sort letter, which
 * AZTitleDecoration reads to find where each letter group starts. Subclasses supply the view
 * holders and binding.
 */
package com.bravotix.benben.widget.azlist

import androidx.recyclerview.widget.RecyclerView
import java.util.Collections

/**
 * A-Z列表的适配器基类，AZTitleDecoration 通过 getSortLetters 给每组画标题
 */
abstract class AZBaseAdapter<T, VH : RecyclerView.ViewHolder>(dataList: List<AZItemEntity<T>>?) : RecyclerView.Adapter<VH>() {
    /**
     * Copied into a new mutable list; null becomes an empty list.
     */
    protected var mDataList: MutableList<AZItemEntity<T>> = dataList?.toMutableList() ?: ArrayList()

    /** sort 为 true 时先按首字母排序 */
    fun setDataList(dataList: List<AZItemEntity<T>>?, sort: Boolean) {
        // Sorting with PinyinComparator groups items by letter and puts # last, which the
        // decoration needs so that each letter forms one group.
        mDataList = dataList?.toMutableList() ?: ArrayList()
        if (sort) Collections.sort(mDataList, PinyinComparator())
        notifyDataSetChanged()
    }

    /**
     * Returns null for any position outside the list, such as one past the end.
     */
    fun getSortLetters(position: Int): String? = mDataList.getOrNull(position)?.sortLetters

    override fun getItemCount() = mDataList.size
}

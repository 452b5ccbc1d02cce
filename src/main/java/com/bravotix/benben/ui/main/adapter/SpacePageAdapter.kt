/*
 * Serves OSpaceFt pages that callers place in list, returned by position; the count follows list
 * size, and only the current page is resumed.
 */
package com.bravotix.benben.ui.main.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.bravotix.benben.ui.main.fragment.OSpaceFt

/**
 * 他人空间的翻页，每页一个 OSpaceFt（页面取自 list）
 */
class SpacePageAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    val list: MutableList<OSpaceFt> = ArrayList()

    override fun getItem(position: Int): Fragment = list[position]

    override fun getCount() = list.size
}

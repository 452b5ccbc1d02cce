/*
 * Fragment pager over fixed lists. getPageTitle() indexes titles by the same position as
 * fragments, so titles needs at least as many entries.
 */
package com.bravotix.benben.ui.setting.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * 兴趣标签的分页，标题取自 titles
 */
class SelHobbyAdapter(fm: FragmentManager, private val fragments: List<Fragment>, private val titles: List<String>) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount() = fragments.size

    override fun getPageTitle(position: Int): CharSequence = titles[position]
}

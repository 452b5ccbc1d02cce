/*
 * Orders items by letter, with null treated as # and placed after every other letter; items with
 * the same letter are ordered by their value's string form.
 */
package com.bravotix.benben.widget.azlist

/**
 * 按首字母排序，# 排在最后；同字母按值排序
 */
class PinyinComparator : Comparator<AZItemEntity<*>> {
    override fun compare(o1: AZItemEntity<*>, o2: AZItemEntity<*>): Int {
        val l1 = o1.sortLetters ?: "#"
        val l2 = o2.sortLetters ?: "#"
        // Letters other than # are ordered by String.compareTo, so A comes before B.
        if (l1 != l2) return if (l1 == "#") 1 else if (l2 == "#") -1 else l1.compareTo(l2)
        return o1.value.toString().compareTo(o2.value.toString())
    }
}

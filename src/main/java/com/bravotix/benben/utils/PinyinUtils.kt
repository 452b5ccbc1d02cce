package com.bravotix.benben.utils

import android.icu.text.Transliterator

object PinyinUtils {
    private val toLatin: Transliterator? by lazy {
        try {
            Transliterator.getInstance("Han-Latin; Latin-ASCII")
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 汉字转拼音(不带声调, 无空格), 如 "北京" -> "beijing"; 非汉字原样保留
     */
    @JvmStatic
    fun getPingYin(src: String?): String {
        src ?: return ""
        val latin = toLatin?.transliterate(src) ?: src
        return latin.replace(" ", "").lowercase()
    }
}

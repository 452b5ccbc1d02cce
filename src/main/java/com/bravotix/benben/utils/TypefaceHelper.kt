package com.bravotix.benben.utils

import android.content.Context
import android.graphics.Typeface

/**
 * assets 字体缓存, 每个字体只加载一次; 读取失败时用默认字体
 */
object TypefaceHelper {
    private val cache = HashMap<String, Typeface>()

    @JvmStatic
    fun get(context: Context, assetPath: String): Typeface {
        synchronized(cache) {
            cache[assetPath]?.let { return it }
            return try {
                Typeface.createFromAsset(context.assets, assetPath).also { cache[assetPath] = it }
            } catch (e: Exception) {
                Typeface.DEFAULT
            }
        }
    }
}

package com.bravotix.benben.utils.exoplayer

import android.content.Context
import com.danikula.videocache.HttpProxyCacheServer
import java.io.File

/**
 * 视频边下边播缓存: Application 实现 AppWrapper 持有唯一的 HttpProxyCacheServer
 */
object VideoCacheProxy {

    interface AppWrapper {
        fun getVideoCacheProxy(): HttpProxyCacheServer
    }

    @JvmStatic
    fun getVideoCacheDir(context: Context): File {
        return File(context.externalCacheDir ?: context.cacheDir, "video-cache")
    }

    /**
     * 网络地址换成本地代理地址, 其他地址原样返回
     */
    @JvmStatic
    fun getProxyUrl(context: Context, url: String): String {
        val app = context.applicationContext
        if (app is AppWrapper && url.startsWith("http")) {
            return app.getVideoCacheProxy().getProxyUrl(url)
        }
        return url
    }
}

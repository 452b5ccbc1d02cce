package com.bravotix.benben.utils

import android.content.Context
import android.media.MediaMetadataRetriever

object MediaUtils {
    /**
     * 截取视频首帧保存为jpg(视频封面), 返回图片路径; 截取失败返回空串
     */
    @JvmStatic
    fun getVideoAlbmPath(context: Context?, path: String): String {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            val frame = retriever.frameAtTime ?: return ""
            val img = FileUtils.getChatFilePath(context) + System.currentTimeMillis() + ".jpg"
            BitmapUtils.saveSmallBitmap2SDCard(frame, img)
            img
        } catch (e: RuntimeException) {
            ""
        } finally {
            retriever.release()
        }
    }
}

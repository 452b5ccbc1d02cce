package com.bravotix.benben.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.view.View
import com.bravotix.benben.ui.main.ExoPlayerActivity
import com.bravotix.benben.widget.ninegridImage.ImageInfo
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia

/**
 * 聊天/动态中图片和视频的点击预览
 */
object PrevUtils {

    private fun activityOf(context: Context?): Activity? {
        var c = context
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }

    /**
     * 从第 index 张开始大图预览 list(ImageInfo) 中的图片
     */
    @JvmStatic
    fun onImageItemClick(context: Context?, view: View?, index: Int, list: List<*>?) {
        val activity = activityOf(context ?: view?.context) ?: return
        val medias = ArrayList<LocalMedia>()
        list?.forEach {
            val info = it as? ImageInfo ?: return@forEach
            val media = LocalMedia()
            media.path = info.bigImageUrl ?: info.thumbnailUrl
            media.mimeType = "image/jpeg"
            medias.add(media)
        }
        if (medias.isEmpty()) return
        PictureSelector.create(activity)
            .themeStyle(com.luck.picture.lib.R.style.picture_default_style)
            .imageEngine(GlideEngine.createGlideEngine())
            .openExternalPreview(index.coerceIn(0, medias.size - 1), medias)
    }

    /**
     * 全屏播放视频(ExoPlayerActivity), posterUrl 为封面
     */
    @JvmStatic
    fun onVideoItemClick(context: Context?, view: View?, videoUrl: String?, posterUrl: String?) {
        val ctx = context ?: view?.context ?: return
        if (videoUrl.isNullOrEmpty()) return
        val intent = Intent(ctx, ExoPlayerActivity::class.java).putExtra("data", videoUrl)
        if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
    }
}

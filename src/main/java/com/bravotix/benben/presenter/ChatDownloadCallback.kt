/*
 * Takes the result of a chat file download, writes the local path into the ChatEntry according to
 * its type, and saves the entry back through ChatDBManager. Errors and progress are ignored, so a
 * failed download leaves the stored entry unchanged.
 */
package com.bravotix.benben.presenter

import android.content.Context
import android.media.MediaMetadataRetriever
import android.text.TextUtils

import com.bravotix.benben.greendao.entry.ChatEntry
import com.bravotix.benben.greendao.utils.ChatDBManager
import com.bravotix.benben.utils.BitmapUtils
import com.bravotix.benben.utils.FileUtils

class ChatDownloadCallback constructor(private val bean: ChatEntry, private val context: Context) : FileUtils.DownloadFileCallback {
    override fun onSuccess(filePath: String) {
        if (TextUtils.equals(bean.type, "bpic")) {
            bean.content = filePath
        } else if (TextUtils.equals(bean.type, "baudio")) {
            bean.content = filePath
        } else if (TextUtils.equals(bean.type, "bvideo")) {
            // For video, one frame is saved as a small jpg in the chat file folder, and extra
            // becomes the thumbnail path and the duration in milliseconds, for example
            // "/chat/123.jpg&&5230".
            bean.content = filePath
            val media = MediaMetadataRetriever()
            media.setDataSource(filePath)
            val bm = media.frameAtTime
            val sdCardPath = FileUtils.getChatFilePath(context) + System.currentTimeMillis() + ".jpg"
            BitmapUtils.saveSmallBitmap2SDCard(bm, sdCardPath)
            val duration = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            media.release()
            bean.extra = sdCardPath + "&&" + duration!!.toInt()
        } else if (TextUtils.equals(bean.type, "btxt")) {
            // Text entries keep their content and put the downloaded file path in extra.
            bean.extra = filePath
        }
        ChatDBManager.getInstance(context).updateUser(bean)
    }

    override fun onError(message: String) {
        // no-op
    }

    override fun onProgress(progress: Float?) {
        // no-op
    }
}

package com.bravotix.benben.utils

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object FileUtils {
    private val client by lazy { OkHttpClient() }
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    interface DownloadFileCallback {
        fun onSuccess(filePath: String)
        fun onError(message: String)
        fun onProgress(progress: Float?)
    }

    @JvmStatic
    fun readFromAssets(name: String, context: Context?): String {
        return context?.assets?.open(name)?.bufferedReader()?.use { it.readText() } ?: ""
    }

    /**
     * 聊天文件目录, 以分隔符结尾
     */
    @JvmStatic
    fun getChatFilePath(context: Context?): String {
        val root = context?.getExternalFilesDir(null) ?: context?.filesDir
        val dir = File(root, "chat")
        dir.mkdirs()
        return dir.absolutePath + File.separator
    }

    @JvmStatic
    fun getVersion(context: Context?): String {
        context ?: return ""
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    @JvmStatic
    fun saveImageToSystemAlbum(bitmap: Bitmap, context: Context?) {
        context ?: return
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "benben_${System.currentTimeMillis()}.jpg")
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        val out = uri?.let { context.contentResolver.openOutputStream(it) }
        if (out == null) {
            TipsUtil.showToast(context, "保存失败")
            return
        }
        out.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        TipsUtil.showToast(context, "已保存到相册")
    }

    /**
     * 下载url到 聊天目录/relativeUrl/name, 回调在主线程
     */
    @JvmStatic
    fun downloadFile(context: Context, url: String, name: String, relativeUrl: String, callback: DownloadFileCallback) {
        val dir = File(getChatFilePath(context), relativeUrl)
        dir.mkdirs()
        val target = File(dir, name)
        val request = try {
            Request.Builder().url(url).build()
        } catch (e: IllegalArgumentException) {
            callback.onError(e.message ?: url)
            return
        }
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mainHandler.post { callback.onError(e.message ?: "下载失败") }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val body = response.body()
                    if (!response.isSuccessful || body == null) throw IOException("HTTP " + response.code())
                    val total = body.contentLength()
                    var done = 0L
                    val buf = ByteArray(8192)
                    body.byteStream().use { input ->
                        FileOutputStream(target).use { out ->
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                out.write(buf, 0, n)
                                done += n
                                if (total > 0) {
                                    val p = done * 1f / total
                                    mainHandler.post { callback.onProgress(p) }
                                }
                            }
                        }
                    }
                    mainHandler.post { callback.onSuccess(target.absolutePath) }
                } catch (e: IOException) {
                    target.delete()
                    mainHandler.post { callback.onError(e.message ?: "下载失败") }
                } finally {
                    response.close()
                }
            }
        })
    }
}

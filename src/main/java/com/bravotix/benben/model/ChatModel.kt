/*
 * Sends the chat screen's requests through OkGo. Each method posts form parameters to a URL from
 * API and groups the request under the caller as its OkGo tag. Most methods hand the reply to the
 * caller's callback. The exception is getId, which parses the reply itself and stores the message
 * id on the application object. The class holds no state of its own.
 */
package com.bravotix.benben.model

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.Response
import com.bravotix.benben.QzApplication
import com.bravotix.benben.contract.ChatContract
import com.bravotix.benben.entry.AiEntry
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.model.callback.JsonCallback
import org.json.JSONException
import org.json.JSONObject
import java.io.File

class ChatModel : ChatContract.Model {
    override fun uploadMedia(
        tag: Activity,
        extra: String,
        filePaths: ArrayList<String>,
        callback: StringCallback
    ) {
        // The extra value is sent only when it is non-empty. Each path adds its own "file[]" part,
        // so two paths give two parts and an empty list sends no files. Paths are wrapped in File
        // without any check that the file exists.
        val upload = OkGo.post<String>(API.UPLOAD_MEDIA)
            .tag(tag)
        if (!TextUtils.isEmpty(extra)) {
            upload.params("e", extra)
        }
        if (filePaths.isNotEmpty()) {
            for (path in filePaths) {
                upload.params("file[]", File(path))
            }
        }
        upload.execute(callback)
    }

    /**
     * QzApplication's msgUUID changes only when stat is "ok" and an id is present. A different
     * stat, a missing key or a non-JSON body leaves the old value, because getString and the
     * JSONObject constructor throw JSONException, which is caught and only printed.
     */
    fun getId(tag: Any) {
        OkGo.post<String>(API.GET_ID)
            .tag(tag)
            .execute(object : StringCallback() {
                override fun onSuccess(response: Response<String>) {
                    if (response.isSuccessful) {
                        Log.i("getid", "success")
                        try {
                            val json = JSONObject(response.body())
                            val stat = json.getString("stat")
                            if (TextUtils.equals(stat, "ok")) {
                                val id = json.getString("id")
                                QzApplication.get().msgUUID = id
                            }

                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                    }
                }

                override fun onError(response: Response<String>?) {
                    super.onError(response)
                    Log.i("getid", "error" + response!!.message())
                }
            })
    }

    // 拉黑
    fun addblack(tag: Any, uid: String, callback: JsonCallback<BaseEntry<*>>) {
        // The caller's JsonCallback decides how the reply is parsed into BaseEntry; this method
        // only picks the URL and the "u" parameter.
        OkGo.post<BaseEntry<*>>(API.ADD_BLACK)
            .tag(tag)
            .params("u", uid)
            .execute(callback)
    }

    // 拉黑+举报
    fun addBlackAndReport(tag: Any, uid: String, txt: String, callback: JsonCallback<BaseEntry<*>>) {
        // The text goes under "t" next to the same "u" uid that addblack sends, and both are
        // posted in one request.
        OkGo.post<BaseEntry<*>>(API.ADD_BLACK_REPROT)
            .tag(tag)
            .params("u", uid)
            .params("t", txt)
            .execute(callback)
    }

    // 取消关注
    fun delLove(tag: Any, uid: String, callback: JsonCallback<BaseEntry<*>>) {
        OkGo.post<BaseEntry<*>>(API.DEL_LOVE)
            .tag(tag)
            .params("u", uid)
            .execute(callback)
    }

    /**
     * The uid is posted as a Long under "u", with "type" fixed to "talk". The request is tagged
     * with the passed Context instead of an Activity.
     */
    fun getAiMsg(mContext: Context, uid: Long, callback: JsonCallback<BaseEntry<AiEntry>>) {
        Log.i("getaimsg", "------model:------api:" + API.GET_AI)
        OkGo.post<BaseEntry<AiEntry>>(API.GET_AI)
            .tag(mContext)
            .params("u", uid)
            .params("type", "talk")
            .execute(callback)
    }
}

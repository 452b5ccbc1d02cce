/*
 * Implements the main screen's model. getMsgUUID fetches a message id and stores it on the
 * application object, and getYoung hands a StartTimeEntry to the caller's callback. getMsgUUID
 * returns nothing and reports no failure, so callers read QzApplication.get().msgUUID later
 * without knowing when it was set.
 */
package com.bravotix.benben.model

import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.Response
import com.bravotix.benben.QzApplication
import com.bravotix.benben.contract.MainContract
import com.bravotix.benben.entry.StartTimeEntry
import com.bravotix.benben.model.callback.JsonCallback
import android.text.TextUtils
import org.json.JSONException
import org.json.JSONObject

class MainModel:MainContract.Model {

    override fun getMsgUUID(tag:Any) {
        OkGo.post<String>(API.GET_ID)
            .tag(tag)
            .execute(object : StringCallback() {
                override fun onSuccess(response: Response<String>) {
                    if (response.isSuccessful) {
                        try {
                            val json = JSONObject(response.body())
                            // The id is stored only when "stat" equals "ok". A missing key or a
                            // malformed body throws JSONException, which is only printed, and
                            // msgUUID keeps its previous value.
                            if (TextUtils.equals(json.getString("stat"), "ok")) {
                                QzApplication.get().msgUUID = json.getString("id")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                    }
                }
            })
    }

    override fun getYoung(tag: Any, callback: JsonCallback<StartTimeEntry>) {
        OkGo.post<StartTimeEntry>(API.GET_YOUNG)
                .tag(tag)
                .execute(callback)
    }
}

/*
 * Registers a push token with the server, choosing the endpoint from the push provider's name. The
 * request has no tag and no caller callback, so it cannot be cancelled by tag, and its outcome is
 * only logged.
 */
package com.bravotix.benben.model

import android.util.Log
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.model.callback.JsonCallback

object PushModel {
    fun setToken(type:String,token:String){
        var api = ""
        // Only "huawei", "vivo", "oppo" and "umeng" map to an endpoint. Any other type leaves api
        // empty, and the check below then sends nothing.
        when(type){
            "huawei"->api = API.SET_HUAWEI_TOKEN
            "vivo"->api = API.SET_VIVO_TOKEN
            "oppo"->api = API.SET_OPPO_TOKEN
            "umeng"->api = API.SET_UMENG_TOKEN
        }
        if (api.isNotEmpty()){
            OkGo.post<BaseEntry<*>>(api)
                .params("token",token)
                .execute(object :JsonCallback<BaseEntry<*>>(){
                    override fun onSuccess(response: Response<BaseEntry<*>>?) {
                        if (!response!!.isSuccessful){
                            Log.i("PushModel","-------------- error")
                        }
                    }

                    override fun onError(response: Response<BaseEntry<*>>?) {
                        super.onError(response)
                        Log.i("PushModel","--------------onError")
                    }
                })

        }


    }
}

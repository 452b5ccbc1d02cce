/*
 * Shows a report-and-block success toast only when the HTTP call succeeded and the body's stat
 * equals "ok"; any other reply is silent.
 */
package com.bravotix.benben.presenter

import androidx.appcompat.app.AppCompatActivity

import com.lzy.okgo.model.Response
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.model.callback.JsonCallback
import com.bravotix.benben.utils.TipsUtil

class AddBlackAndReportCallback(private val activity: AppCompatActivity) : JsonCallback<BaseEntry<*>>() {
        override fun onSuccess(response: Response<BaseEntry<*>>?) {
            // The response is force-unwrapped, so a null response throws here.
            if(response!!.isSuccessful&&response.body().stat == "ok"){
                TipsUtil.showToast(activity, "举报并阻止成功")
            }
        }
    }

/*
 * Handles the block request's JSON reply and shows a success toast only when the HTTP call
 * succeeded and the body's stat is "ok"; failures show nothing.
 */
package com.bravotix.benben.presenter

import androidx.appcompat.app.AppCompatActivity

import com.lzy.okgo.model.Response
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.model.callback.JsonCallback
import com.bravotix.benben.utils.TipsUtil

class AddBlackCallback(private val activity: AppCompatActivity) : JsonCallback<BaseEntry<*>>() {
        override fun onSuccess(response: Response<BaseEntry<*>>?) {
            if(response!!.isSuccessful&&response.body().stat == "ok"){
                TipsUtil.showToast(activity, "阻止成功")
            }
        }

    }

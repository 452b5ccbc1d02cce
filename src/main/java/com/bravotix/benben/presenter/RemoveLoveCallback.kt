/*
 * After the server confirms removal from favourites (HTTP success and stat "ok"), shows a toast
 * and sets the presenter's conversation row type to "temporal". It saves that row through
 * MainDBManager and copies the type into maininfoType.
 */
package com.bravotix.benben.presenter

import androidx.appcompat.app.AppCompatActivity

import com.lzy.okgo.model.Response
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.greendao.utils.MainDBManager
import com.bravotix.benben.model.callback.JsonCallback
import com.bravotix.benben.utils.TipsUtil

class RemoveLoveCallback(private val activity: AppCompatActivity, private val presenter: ChatPresenter) : JsonCallback<BaseEntry<*>>() {
        override fun onSuccess(response: Response<BaseEntry<*>>?) {
            if(response!!.isSuccessful&&response.body().stat == "ok"){
                TipsUtil.showToast(activity, "成功移除最爱")
                // mainInfoBean is force-unwrapped, so the presenter must already hold a
                // conversation row.
                presenter.mainInfoBean!!.type="temporal"
                MainDBManager.getInstance(activity).updateUser(presenter.mainInfoBean)
                presenter.maininfoType = "temporal"
            }
        }
    }

/*
 * Presenter for the main screen. startWebService starts the web socket service with an explicit
 * Intent. A repeated call reaches the running service's onStartCommand again instead of creating a
 * second instance.
 */
package com.bravotix.benben.presenter

import android.content.Context
import android.content.Intent
import com.bravotix.benben.base.BasePresenter
import com.bravotix.benben.contract.MainContract
import com.bravotix.benben.model.MainModel
import com.bravotix.benben.socket.WebSocketService

class MainPresenter : BasePresenter<MainContract.View>(), MainContract.Presenter {
    var model: MainModel = MainModel()

    override fun startWebService(context: Context) {
        context.startService(Intent(context, WebSocketService::class.java))
    }
}

/*
 * Presenter for the ChatAv contract that passes getId straight to a ChatModel it creates itself,
 * with no logic of its own.
 */
package com.bravotix.benben.presenter

import androidx.appcompat.app.AppCompatActivity

import com.bravotix.benben.base.BasePresenter
import com.bravotix.benben.contract.ChatAvContract
import com.bravotix.benben.model.ChatModel

class ChatAvPresenter : BasePresenter<ChatAvContract.View>(), ChatAvContract.Presenter {
    var model: ChatModel = ChatModel()

    override fun getId(activity: AppCompatActivity) {
        model.getId(activity)
    }
}

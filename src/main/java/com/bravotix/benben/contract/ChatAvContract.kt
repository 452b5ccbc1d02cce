package com.bravotix.benben.contract

import com.bravotix.benben.base.BaseView

/**
 * Model declares no members and Presenter only getId; View adds nothing beyond BaseView.
 */
interface ChatAvContract {

    interface Model


    interface Presenter {
        fun getId(activity: androidx.appcompat.app.AppCompatActivity)
    }

    interface View : BaseView;
}

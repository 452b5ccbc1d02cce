/*
 * MVP contract for the main screen: the Model requests a message UUID and a StartTimeEntry, both
 * keyed by a tag, and the Presenter starts a web service.
 */
package com.bravotix.benben.contract

import android.content.Context
import com.bravotix.benben.base.BaseView
import com.bravotix.benben.entry.StartTimeEntry
import com.bravotix.benben.model.callback.JsonCallback

interface MainContract {

    interface Model {
        fun getMsgUUID(tag: Any)
        fun getYoung(tag: Any, callback: JsonCallback<StartTimeEntry>)
    }


    interface Presenter {

        fun startWebService(context: Context)

    }

    interface View : BaseView
}

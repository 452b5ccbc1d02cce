package com.bravotix.benben.contract

import com.eggplant.qiezisocial.base.BaseView

/**
 * Model and Presenter declare no members; View adds nothing beyond BaseView.
 */
interface ChatAvContract {

    interface Model


    interface Presenter

    interface View : BaseView;
}

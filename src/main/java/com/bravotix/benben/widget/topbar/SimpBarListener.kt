/*
 * Both callbacks do nothing, and the class is open so a subclass overrides only the one it needs.
 */
package com.bravotix.benben.widget.topbar

/**
 * TopBarListener的空实现，只需覆写用到的方法
 */
open class SimpBarListener : TopBarListener {
    override fun onReturn() {}
    override fun onTxtClick() {}
}

/*
 * Topbar calls onReturn when its back icon is clicked and onTxtClick when its right text is
 * clicked.
 */
package com.bravotix.benben.widget.topbar

/**
 * Topbar的点击回调：返回键、右侧文字
 */
interface TopBarListener {
    fun onReturn()
    fun onTxtClick()
}

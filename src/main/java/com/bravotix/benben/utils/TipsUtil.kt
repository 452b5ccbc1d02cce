/*
 * Shows short toasts through a single reused Toast instance, replacing its text when the message
 * changes rather than making a new toast.
 */
package com.bravotix.benben.utils

import android.content.Context
import android.widget.Toast

object TipsUtil {
    private var toast: Toast? = null
    private var oldMsg: String? = null
    private var oneTime: Long = 0
    private var twoTime: Long = 0

    fun showToast(context: Context?, message: String?) {
        if (toast == null) {
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT)
            toast!!.show()
            oneTime = System.currentTimeMillis()
        } else {
            twoTime = System.currentTimeMillis()
            if (message == oldMsg) {
                // Toast.LENGTH_SHORT is the constant 0, not a duration, so any positive gap in
                // milliseconds re-shows the same message.
                if (twoTime - oneTime > Toast.LENGTH_SHORT) {
                    toast!!.show()
                }
            } else {
                oldMsg = message
                toast!!.setText(message)
                toast!!.show()
            }
        }
        oneTime = twoTime
    }

}

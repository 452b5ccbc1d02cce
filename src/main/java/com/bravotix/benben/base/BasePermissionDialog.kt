/*
 * A full-width, top-anchored permission dialog that swaps its explanation text by model. Calling
 * show(model) stores the mode and then shows the dialog. show() sets the text after the base
 * dialog is displayed, so the content view already exists.
 */
package com.bravotix.benben.base

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import com.bravotix.benben.R
import com.bravotix.benben.widget.dialog.BaseDialog
import com.bravotix.benben.widget.qz.QzTextView

class BasePermissionDialog(context: Context,
                           listenedItems: IntArray?)
    : BaseDialog(context, R.style.dialog_custom_translation, R.layout.dlg_permission, listenedItems) {

    /**
     * Defaults to MODEL_RW. The value persists, so a plain show() reuses the last model.
     */
    var model = MODEL_RW

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window!!.setGravity(Gravity.TOP)
        window!!.setWindowAnimations(R.style.top_menu_animation)
        // The cast requires an Activity context, which BaseActivity supplies.
        val display = (context as Activity).windowManager.defaultDisplay
        val params = window!!.attributes
        // The dialog spans the full display width.
        params.width = display.width
        window!!.attributes = params
        setCanceledOnTouchOutside(true)
    }

    override fun show() {
        // super.show runs first because it triggers onCreate, which inflates the view that
        // setModel looks up.
        super.show()
        setModel()
    }

    fun show(model:Int){
        this.model=model
        show()
    }

    private fun setModel(){
        // A model other than the three constants leaves the layout's text unchanged.
        when(model){
            MODEL_RW -> findViewById<QzTextView>(R.id.dlg_psermission_content)?.setText(R.string.perimssion_rw)
            MODEL_AV -> findViewById<QzTextView>(R.id.dlg_psermission_content)?.setText(R.string.perimssion_av)
            MODEL_CALL -> findViewById<QzTextView>(R.id.dlg_psermission_content)?.setText(R.string.perimssion_call)
        }
    }

    companion object{
        val MODEL_RW =0x65
        val MODEL_AV =0x66
        val MODEL_CALL = 0x67
    }
}

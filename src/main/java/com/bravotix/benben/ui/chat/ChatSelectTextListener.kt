/*
 * Handles the multi-select and delete actions from the text-selection menu of one chat row,
 * working on the ChatActivity's adapter and dialogs. Both actions record the row in the adapter's
 * multSelectList as its adapter position in string form.
 */
package com.bravotix.benben.ui.chat

import com.bravotix.benben.R
import com.bravotix.benben.utils.selectabletxt.OnSelectTextClickListener
import com.bravotix.benben.widget.keyboard.EmojiEmoticonsKeyBoard

class ChatSelectTextListener(activity: ChatActivity,position: Int): OnSelectTextClickListener {

    private val position = position
    private val activity = activity

    override fun onMultSelectClick(selectedText: CharSequence?) {
        activity?.apply {
            adapter?.multModel = true
            // The stored key adds the adapter's header count, so row 3 under one header is stored
            // as "4".
            adapter?.multSelectList?.add((position + adapter?.headerLayoutCount!!).toString())
            adapter?.notifyDataSetChanged()
            setMultSelectModel(true)
        }
    }

    override fun onDelClick() {
        activity?.apply {
            adapter?.multSelectList?.add((position + adapter?.headerLayoutCount!!).toString())
            // The keyboard is reset before the delete dialog is shown.
            findViewById<EmojiEmoticonsKeyBoard>(R.id.chat_keyboard).reset()
            delDlg.show()
        }
    }
}

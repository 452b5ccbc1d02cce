/*
 * When Glide delivers the Bitmap for img, builds an outgoing picture ChatEntry from it and the
 * presenter's ids and saves it to the chat database. If the save works, it updates the
 * conversation summary row and appends the item to the view. It then sends the message over the
 * socket.
 */
package com.bravotix.benben.presenter

import android.content.Context
import android.graphics.Bitmap

import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.bravotix.benben.QzApplication
import com.bravotix.benben.entry.ChatMultiEntry
import com.bravotix.benben.greendao.entry.ChatEntry
import com.bravotix.benben.greendao.utils.ChatDBManager
import com.bravotix.benben.greendao.utils.MainDBManager

class AddAiImgTarget constructor(private val img:String, private val presenter: ChatPresenter, private val context: Context) : SimpleTarget<Bitmap>() {

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        val entry = ChatEntry()
        entry.content = img
        // Stores the bitmap size as height then width joined by "&&", so a 480-high, 640-wide
        // image gives "480&&640"; the same string is sent as the socket payload's extra.
        entry.extra = resource.height.toString() + "&&" + resource.width
        entry.created = System.currentTimeMillis().toString()
        entry.from = presenter.myid!!.toLong()
        entry.to = presenter.uid
        entry.face = presenter.myface
        entry.type = "bpic"
        entry.msgId = System.currentTimeMillis().toString()
        entry.chatId = presenter.uid
        entry.msgStat = 0
        entry.userId = presenter.myid!!.toLong()
        val result = ChatDBManager.getInstance(context).insertUser(entry)
        if (result) {
            presenter.mainInfoBean?.msg = "[图片]"
            presenter.mainInfoBean?.created = System.currentTimeMillis()
            presenter.mainInfoBean?.newMsgTime = System.currentTimeMillis()
            presenter.mainInfoBean?.msgType = "pic"
            MainDBManager.getInstance(context).updateUser(presenter.mainInfoBean)
            val multiEntry = ChatMultiEntry(110, entry)
            presenter.getMView()?.addItem(multiEntry)
            presenter.getMView()?.smoothScrollBottom()
        }
        // The UUID is read before it is reset to "0" and before getMsgId is called, so the socket
        // message carries the value pending at this point; this block runs whether or not the
        // database insert succeeded.
        val msgUUID = QzApplication.get().msgUUID
        QzApplication.get().msgUUID = "0"
        presenter.getMsgId(context)
        presenter.getMView()?.sendSocketMessage(
            presenter.getSendMsg(entry.type,msgUUID,presenter.myid.toString(),presenter.uid.toString(),img,entry.extra))
    }
}
